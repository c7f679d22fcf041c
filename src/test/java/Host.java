/*
 * Runs the game's MIDlet inside MicroEmulator with no display window. Tests press keys through the
 * display access, read and write game fields and call game methods by reflection, and poll with
 * time limits. Every reflective lookup loads the class by name from the current MIDlet's class
 * loader, so it works only while the game MIDlet is current. start launches the MIDlet, tests
 * drive it with key and wait with waitFor or playStoryUntil, and stop ends it. URLs passed to
 * platformRequest are recorded in requests rather than opened.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the game's MIDlet in MicroEmulator, headless, with the JAD, presses keys as the host
 * sends them, and reads the game's fields (its classes live in the host's MIDlet class loader).
 */
final class Host {
    /**
     * Collects each URL the game passes to platformRequest, in order. TitleMenuTest clears it and
     * compares the whole list.
     */
    static final List<String> requests = new Vector<>();

    static void start() {
        // The context has no visible display. Resources are read through the current MIDlet's
        // class, so paths resolve in the game's class loader.
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // Returning false tells the MIDlet, under MIDP, that it need not exit before the
            // request is served.
            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        Common emulator = new Common(context);
        // RMS is kept in memory, properties come from game.jad, and GameMIDlet is the class to
        // run. The list is copied into a mutable ArrayList because List.of is unmodifiable.
        List<String> args = new ArrayList<>(List.of("--rms", "memory", "--propertiesjad", "game.jad", "GameMIDlet"));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
    }

    /** Ends the running game's loop, as its exit does. */
    static void stop() {
        // Does nothing unless GameMIDlet is current, so a test that never started the game or
        // already exited passes through. Otherwise it sets exitRequested on the canvas and waits
        // until another MIDlet is current.
        MIDlet midlet = midlet();
        if (midlet != null && midlet.getClass().getName().equals("GameMIDlet")) {
            set(canvas(), "FontHolder", "exitRequested", true);
            waitFor("the game to end", () -> !midlet().getClass().getName().equals("GameMIDlet"));
        }
    }

    /** Starts the game and answers the sound prompt with sound off, reaching the main menu. */
    static void toMainMenu() {
        start();
        waitFor("the sound prompt", () -> menuState() == 9 && screen().equals("GameMenu"));
        // The game answers with sound on when the prompt gets -6 alone, as
        // startShowsLogosLoadsAndReachesTheMenu checks. The -4 first leaves soundEnabled false.
        key(-4);
        key(-6);
        waitFor("the main menu", () -> menuState() == 3 && screen().equals("GameMenu"));
    }

    /** Presses fire while the story waits on a key (dialogue, captions, title card), until done. */
    static void playStoryUntil(String what, BooleanSupplier done) {
        // Allows 60 s, against 30 s in waitFor. Each pass checks done first, then presses -6 only
        // on GameScreen2 in states 2, 3, 4, 8 or 9. Other screens, such as SceneLoader or
        // BattleScreen, are waited out without input. A pass with a key takes about 180 ms: 120 in
        // key and 60 here.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out playing the story until " + what + " (menuState " + menuState() + ")");
            }
            int state = menuState();
            if (screen().equals("GameScreen2") && (state == 2 || state == 3 || state == 4 || state == 8 || state == 9)) {
                key(-6);
            }
            pause(60);
        }
    }

    /** Fills the save slots as the game does on its first run, with slot 0 holding a save of chapter 1. */
    static void seedOccupiedSlot() throws Exception {
        // With the in-memory RMS, these records exist only for this emulator run. The store is
        // created if absent.
        RecordStore store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", true);
        // Records 1 to 3 get one byte each: 1 for slot 0 and -1 for slots 1 and 2. Record 4 gets
        // four bytes ending in 1. Record 1 is then replaced by an 18-byte array whose byte 0 is 1,
        // byte 9 is 4 and the rest are 0.
        for (int i = 0; i < 3; i++) {
            store.addRecord(new byte[] {i == 0 ? 1 : (byte) -1}, 0, 1);
        }
        store.addRecord(new byte[] {0, 0, 0, 1}, 0, 4);
        byte[] save = new byte[18];
        save[0] = 1;
        save[9] = 4;
        store.setRecord(1, save, 0, save.length);
        store.closeRecordStore();
    }

    static byte[] record(int slot) throws Exception {
        // Slot n is record ID n+1 because record IDs in a new store start at 1. Opening without
        // create throws if the store does not exist yet.
        RecordStore store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", false);
        byte[] data = store.getRecord(slot + 1);
        store.closeRecordStore();
        return data;
    }

    /** The count of an item in the inventory, 0 when absent. */
    static int itemCount(int itemId) {
        // Returns the count of the first stack with a matching itemId, so a later stack with the
        // same id is not added in.
        for (Object stack : (java.util.Vector<?>) get("GameScreen2", "inventory")) {
            if (((Number) get(stack, "Battle", "itemId")).intValue() == itemId) {
                return ((Number) get(stack, "Battle", "count")).intValue();
            }
        }
        return 0;
    }

    static int number(String className, String field) {
        return ((Number) get(className, field)).intValue();
    }

    static Object canvas() {
        return get(midlet(), "GameMIDlet", "canvas");
    }

    static String screen() {
        // Tests tell GameMenu, GameScreen2, SceneLoader and BattleScreen apart by the class name
        // of currentScreen.
        return get(canvas(), "FontHolder", "currentScreen").getClass().getName();
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object get(String className, String field) {
        // A null target reads a static field.
        return get(null, className, field);
    }

    static Object get(Object target, String className, String field) {
        try {
            // Any lookup or access failure becomes an AssertionError, so callers declare no
            // checked exceptions.
            Field f = midlet().getClass().getClassLoader().loadClass(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String className, String field, Object value) {
        try {
            Field f = midlet().getClass().getClassLoader().loadClass(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a game method by name (the first declared with that many parameters). */
    static Object call(Object target, String className, String method, Object... args) {
        try {
            for (java.lang.reflect.Method m : midlet().getClass().getClassLoader().loadClass(className).getDeclaredMethods()) {
                // Parameter types are not compared, so only the name and the argument count pick
                // the method. An exception thrown inside the game method reaches the test as an
                // AssertionError wrapping InvocationTargetException.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
            throw new AssertionError("no method " + className + "." + method);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int menuState() {
        return ((Number) get("GameScreen", "menuState")).intValue();
    }

    static void key(int code) {
        // Sleeps 120 ms after the press so the game can react. Tests assert menuState straight
        // after key with no waitFor and rely on that pause.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        pause(120);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 30 s. The timeout message includes menuState to show where
        // the game stopped.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (menuState " + menuState() + ")");
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            // An interrupt ends the test with an AssertionError instead of going on after a
            // shorter wait.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
