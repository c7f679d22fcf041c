/*
 * Shared base for the game's screens. It keeps static state that every screen reads: the canvas,
 * the graphics target, image caches, menu state, the list scroll offset and the music players. It
 * also offers helpers that subclasses call from their render and key handlers, while the
 * subclasses supply enter, update, handleKey, render and tick. loadRecord rebuilds the party and
 * inventory from one RecordStore record, and for a save whose mode is not 0 also the map and unit
 * list, loading any sprites and portraits those units need. The drawing helpers pick a 13 px row
 * or a digit glyph by offsetting an image strip under a narrow clip, so loadImages and an assigned
 * graphics must come before any helper that draws.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Screens share nearly everything through the static fields below, so switching screens keeps
 * images, party data and the scroll offset. Only phase and textLines belong to one instance.
 */
abstract class GameScreen {
    /**
     * Canvas whose battle object loadRecord fills and whose animTick drawDetails uses to jitter
     * its arrows. It must be set before either of them runs.
     */
    static FontHolder gameCanvas;
    /**
     * Shared draw target. Helpers that use it change its clip without restoring it, so code that
     * draws after them should set its own clip first.
     */
    static Graphics graphics;

    /**
     * In this class it is written only by setState. drawDetails stops early when it holds -8.
     */
    static byte menuState;

    static byte mode;

    static int animTick;
    static int frameCount;
    /**
     * Restored from the second field of a save record, stored as an 8-byte long.
     */
    static long playTime;
    /**
     * Screen size is copied from FontHolder once, when this class initializes. The drawing code
     * below uses the literal 240 and 320 instead.
     */
    static int screenWidth = FontHolder.width;
    static int screenHeight = FontHolder.height;
    static int centerX = screenWidth / 2;

    /**
     * First byte of a save record. drawMenuButtons uses it to pick which 13 px row of images[61]
     * shows, row n being drawn n * 13 px higher.
     */
    public static byte scrollIndex = 0;
    /**
     * Restored from a save record, right after the stage byte.
     */
    public static byte level = 0;
    public static int selectedIndex, pageIndex = 0, optionIndex;

    /**
     * Filled once by loadImages with 100 slots, each indexed by the number in its "/8/" file name.
     * The skipped slots, and any file that fails to load, stay null.
     */
    static Image[] images = null;
    /**
     * Portrait cache indexed by portrait id and filled on demand by loadRecord. Ids 0 to 28 fit
     * the array.
     */
    static Image[] portraits = new Image[29];
    static Image[] thumbnails = null;

    /**
     * Created by loadSprites, each from a .clx file paired with the .bmp image of the same number.
     */
    static Sprite titleSprite, iconSprite;

    /**
     * When false, playMusic returns at once and leaves any playing track alone.
     */
    public static boolean soundEnabled;

    static byte playingTrack = -1;
    static byte musicTrack = -1;
    public byte phase;

    public static byte difficulty;

    public static Trigger[] entries;

    /**
     * First visible row of the list that moveCursor steps through. It moves only when the cursor
     * would leave the visible window or wraps around.
     */
    static int scrollOffset;

    /**
     * Replaced with a new GameDataLoader on each loadLevel call.
     */
    public static GameDataLoader loader = null;
    /**
     * Up to six cached players, indexed by song id. playMusic with an id of 6 or more stops the
     * current music and then fails inside its try, so nothing plays.
     */
    private static int maxPlayers = 6;
    private static Player[] players = new Player[6];
    /**
     * Song id of the player that playMusic last set up, or -1 when there is none. The next
     * playMusic call closes that player and empties its slot.
     */
    private static int currentPlayer = -1;
    public String[] textLines;

    public GameScreen() {
    }

    public abstract void enter(FontHolder canvas);

    public abstract void update();

    /**
     * Once the array exists, later calls do nothing, so the images are loaded only on the first
     * call.
     */
    public static void loadImages() {
        if (GameScreen.images == null) {
            GameScreen.images = new Image[100];

            for (int index = 0; index < GameScreen.images.length; ++index) {
                // These sixteen slots are never loaded and stay null, so no drawing code may use
                // them.
                if (index != 0x11 && index != 0x13 && index != 0x1c && index != 0x1d && index != 0x1e
                        && index != 0x1f && index != 0x20 && index != 0x23 && index != 0x25 && index != 0x30
                        && index != 0x31 && index != 0x34 && index != 0x35 && index != 0x37 && index != 0x3a
                        && index != 0x47) {
                    GameScreen.images[index] = loadResourceImage("/8/" + index + ".bmp", 0L);
                }
            }
        }
    }

    public static void loadSprites() {
        // Both sprites and their images are rebuilt on every call; nothing is reused between
        // calls.
        GameScreen.titleSprite = new Sprite("/3/0.clx", loadResourceImage("/3/0.bmp", 0L));
        GameScreen.iconSprite = new Sprite("/3/1.clx", loadResourceImage("/3/1.bmp", 0L));
    }

    public abstract void handleKey(int keyCode);

    public abstract void render();

    /**
     * Steps a list cursor and returns the new index. count is the item count, rows is the visible
     * row count and index is the current index. The first key group advances and the second
     * retreats, both wrapping around. A count of zero, or any other key, returns index unchanged.
     * Example with 5 items and 3 rows: moving forward from 3 to 4 sets scrollOffset to 5 - 3 = 2,
     * and moving forward from 4 wraps to 0 and resets scrollOffset to 0. When the list is shorter
     * than the window, scrollOffset stays 0.
     */
    public static int moveCursor(int key, int count, int rows, int index) {
        switch (key) {
        case -4:
        case -2:
        case 1:
            if (count > 0) {
                // Modulo wraps the last item back to 0, so the index == 0 branch below then resets
                // the window to the top.
                index = (index + 1) % count;

                // Landing on the last item shows the final rows. Example: with count 10 and rows 4
                // the offset becomes 6, so items 6 to 9 are visible.
                if (index == count - 1) {
                    GameScreen.scrollOffset = (byte) (count - rows);

                    if (count < rows) {
                        GameScreen.scrollOffset = 0;
                    }
                } else if (index == 0) {
                    GameScreen.scrollOffset = 0;
                } else if (index > rows - 2 && GameScreen.scrollOffset < count - rows) {
                    GameScreen.scrollOffset++;
                }
            }
            break;
        case -3:
        case -1:
        case 0:
            if (count > 0) {
                // Adding count before subtracting keeps the operand non-negative, so stepping back
                // from 0 with 5 items gives 4, not -1.
                index = (index + count - 1) % count;

                if (index == 0) {
                    GameScreen.scrollOffset = 0;
                } else if (index == count - 1) {
                    GameScreen.scrollOffset = (byte) (count - rows);

                    if (count < rows) {
                        GameScreen.scrollOffset = 0;
                    }
                } else if (index == (rows < 3 ? GameScreen.scrollOffset - 1 : GameScreen.scrollOffset)
                        && GameScreen.scrollOffset > 0) {
                    GameScreen.scrollOffset--;
                }
            }
            break;
        default:
            break;
        }

        return index;
    }

    public abstract void tick();

    public static void setState(byte state) {
        menuState = state;
    }

    /**
     * The new loader is built from the level at once, and the previous one is dropped.
     */
    public static void loadLevel(int level) {
        loader = new GameDataLoader(level);
    }

    /**
     * Restores one save slot. The record id is slot + 1 because RecordStore ids start at 1. The
     * method returns false when the store is missing, holds no records or the record does not read
     * in full. The reads below must follow the writer's field order and sizes exactly, because one
     * extra or missing byte shifts every later field.
     */
    public static boolean loadRecord(int slot) {
        RecordStore store = null;
        byte[] record;

        try {
            // Opened without creating it, so a missing store raises a RecordStoreException and the
            // method returns false.
            store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", false);

            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }

            // The record is copied into memory and the store closed before any parsing, so a parse
            // error never leaves the store open. A record id that does not exist also raises a
            // RecordStoreException.
            record = store.getRecord(slot + 1);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // Close errors are ignored, and the result is false either way.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException closed) {
            }
            return false;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);
        // A fresh Camera replaces the old one before parsing, and each field is assigned as soon
        // as it is read. A record that fails midway therefore returns false with the fields read
        // so far already applied.
        GameScreen2.camera = new Camera();

        try {
            int index;

            // Header: the scrollIndex byte, the play time long, and the slot's level byte, which
            // goes into GameMenu.slotLevels.
            GameScreen.scrollIndex = dis.readByte();
            GameScreen.playTime = dis.readLong();
            GameMenu.slotLevels[slot] = dis.readByte();

            for (index = 0; index < 7; ++index) {
                boolean flag = dis.readBoolean();

                // flags 0, 4 and 5 are only ever switched on by a save
                if (index == 0 || index == 4 || index == 5) {
                    if (flag) {
                        FlagStore.flags[index] = flag;
                    }
                } else {
                    // The other four flags take the saved value as it is, false included.
                    FlagStore.flags[index] = flag;
                }
            }

            // Next come the progress, stage, level and saveMode bytes, then the camera's lastTile
            // as one byte widened to short, its tile as a full short, its scale byte, the world id
            // byte and the money int. world must already exist, because only its id is set here.
            FlagStore.progress = dis.readByte();
            FlagStore.stage = dis.readByte();
            GameScreen.level = dis.readByte();
            GameScreen2.saveMode = dis.readByte();
            GameScreen2.camera.lastTile = (short) dis.readByte();
            GameScreen2.camera.tile = dis.readShort();
            GameScreen2.camera.scale = dis.readByte();
            GameScreen2.world.id = (short) dis.readByte();
            Unit.money = dis.readInt();
            // The party is always rebuilt from scratch. A negative hero count reads as zero
            // heroes.
            GameScreen2.party = new Vector<Hero>();
            byte size = dis.readByte();
            Hero hero;

            for (index = 0; index < size; ++index) {
                // Each hero takes 53 bytes: ten bytes, two shorts for hp and stamina, eight stat
                // shorts, fifteen bytes and four slot shorts.
                hero = new Hero();
                hero.heroId = dis.readByte();
                hero.classId = dis.readByte();
                hero.level = dis.readByte();
                hero.portraitId = dis.readByte();
                hero.spriteId = dis.readByte();
                hero.elementId = dis.readByte();
                hero.rank = dis.readByte();
                hero.armorType = dis.readByte();
                hero.accessoryType = dis.readByte();
                hero.unitType = dis.readByte();
                hero.hp = dis.readShort();
                hero.stamina = dis.readShort();

                // The stamina short has already been consumed, so the stream stays aligned when
                // flag 3 overrides it.
                if (FlagStore.flags[3]) {
                    hero.stamina = 999;
                }

                hero.attack = dis.readShort();
                hero.experience = dis.readShort();
                hero.defense = dis.readShort();
                hero.speed = dis.readShort();
                hero.magic = dis.readShort();
                hero.spirit = dis.readShort();
                hero.luck = dis.readShort();
                hero.mana = dis.readShort();
                hero.ability1 = dis.readByte();
                hero.ability2 = dis.readByte();
                hero.ability3 = dis.readByte();
                hero.ability4 = dis.readByte();
                hero.ability5 = dis.readByte();
                hero.unlockLevel1 = dis.readByte();
                hero.unlockLevel2 = dis.readByte();
                hero.unlockLevel3 = dis.readByte();
                hero.unlockLevel4 = dis.readByte();
                hero.unlockLevel5 = dis.readByte();
                hero.extraAbility1 = dis.readByte();
                hero.mount = dis.readByte();
                hero.extraAbility2 = dis.readByte();
                hero.charmId = dis.readByte();
                hero.statusCount = dis.readByte();
                hero.weaponSlot = dis.readShort();
                hero.armorSlot = dis.readShort();
                hero.accessorySlot = dis.readShort();
                hero.charmSlot = dis.readShort();
                GameScreen2.party.addElement(hero);
            }

            // An existing inventory vector is cleared in place, so anything that holds the same
            // vector sees the loaded items. Each item takes three bytes: an id short and a count
            // byte.
            short elementCount = dis.readShort();

            if (GameScreen2.inventory != null) {
                GameScreen2.inventory.removeAllElements();
            } else {
                GameScreen2.inventory = new Vector<Battle>();
            }

            for (index = 0; index < elementCount; ++index) {
                Battle loot = new Battle();
                loot.itemId = dis.readShort();
                loot.count = dis.readByte();
                GameScreen2.inventory.addElement(loot);
            }

            // saveMode, read earlier in the record, decides which tail follows. Mode 0 stores two
            // bytes, and any other mode stores the full map and unit state.
            if (GameScreen2.saveMode == 0) {
                GameScreen2.backgroundIndex = dis.readByte();
                GameScreen2.labelIndex = dis.readByte();
            } else {
                // The map tail holds one boolean per TileData.walkable entry, then one short per
                // TileData.heights entry. The record lines up only while those arrays keep the
                // sizes they had when it was written.
                for (index = 0; index < TileData.walkable.length; ++index) {
                    TileData.walkable[index] = dis.readBoolean();
                }

                for (index = 0; index < TileData.heights.length; ++index) {
                    TileData.heights[index] = dis.readShort();
                }

                // load runs before the battle fields are read, so the turn, view and phase values
                // read next overwrite anything load set for them.
                gameCanvas.battle.load(GameScreen2.world.id);
                GameScreen2.camera.centerOnTile(GameScreen2.camera.tile);
                FlagStore.hudVisible = true;
                gameCanvas.battle.loaded = true;
                gameCanvas.battle.turnNumber = dis.readInt();
                gameCanvas.battle.viewX = dis.readInt();
                gameCanvas.battle.viewY = dis.readInt();
                FlagStore.turnSide = dis.readByte();
                gameCanvas.battle.phase = dis.readByte();
                // A count of zero leaves an empty unit list.
                int unitCount = dis.readInt();

                // The saved units replace whatever the battle screen held before.
                gameCanvas.battle.units = new Vector<Unit>();

                for (index = 0; index < unitCount; ++index) {
                    // Every unit starts with 12 bytes: the x and y bytes, the direction int, the
                    // owner and team bytes and the state int. A player-side unit adds 4 bytes for
                    // hp and mana, and any other unit adds 42.
                    byte x = dis.readByte();
                    byte y = dis.readByte();
                    int direction = dis.readInt();
                    byte unitOwner = dis.readByte();
                    byte team = dis.readByte();
                    Unit unit = new Unit(x, y, direction, unitOwner, team);
                    unit.state = dis.readInt();

                    // Player-side units store only hp and mana. Their other fields keep whatever
                    // the Unit constructor gave them.
                    if (team == Unit.playerSide) {
                        unit.hp = dis.readShort();
                        unit.mana = dis.readShort();
                    } else {
                        unit.level = dis.readByte();
                        unit.portraitId = dis.readByte();
                        unit.spriteId = dis.readByte();
                        unit.unitType = dis.readByte();
                        unit.elementId = dis.readByte();
                        unit.rank = dis.readByte();
                        unit.hp = dis.readShort();
                        unit.mana = dis.readShort();
                        unit.stamina = dis.readShort();
                        unit.experience = dis.readShort();
                        unit.maxExperience = dis.readShort();
                        unit.maxHp = dis.readShort();
                        unit.maxMana = dis.readShort();
                        unit.maxStamina = dis.readShort();
                        unit.attack = dis.readShort();
                        unit.defense = dis.readShort();
                        unit.speed = dis.readShort();
                        unit.magic = dis.readShort();
                        unit.spirit = dis.readShort();
                        unit.luck = dis.readShort();
                        // Seven ability bytes are always read, whatever the abilityCount that
                        // follows says.
                        unit.abilityIds = new byte[7];

                        for (int key = 0; key < unit.abilityIds.length; ++key) {
                            unit.abilityIds[key] = dis.readByte();
                        }

                        unit.abilityCount = dis.readByte();

                        // Each sprite id is loaded once and then kept in SpriteCache for later
                        // units.
                        if (SpriteCache.sprites[unit.spriteId] == null) {
                            // Ids 6 to 35 whose (id - 1) % 10 is below 5 reuse the .clx of id - 5
                            // with their own .bmp. Example: id 12 gives (12 - 1) % 10 = 1, so it
                            // loads "/9/7.clx" with "/9/12.bmp", while id 17 gives 6 and loads its
                            // own pair of files.
                            if (unit.spriteId > 5 && unit.spriteId < 36 && (unit.spriteId - 1) % 10 < 5) {
                                SpriteCache.sprites[unit.spriteId] = new Sprite(
                                        "/9/" + (unit.spriteId - 5) + ".clx",
                                        loadResourceImage("/9/" + unit.spriteId + ".bmp", 0L));
                            } else {
                                SpriteCache.sprites[unit.spriteId] = new Sprite("/9/" + unit.spriteId + ".clx",
                                        loadResourceImage("/9/" + unit.spriteId + ".bmp", 0L));
                            }
                        }

                        // Portraits are cached per portrait id, where the unit panels read them.
                        if (GameScreen.portraits[unit.portraitId] == null) {
                            GameScreen.portraits[unit.portraitId] = loadResourceImage(
                                    "/5/" + unit.portraitId + ".bmp", 0L);
                        }
                    }

                    gameCanvas.battle.units.addElement(unit);
                }
            }
        } catch (Exception ex) {
            // A record shorter than the reads above ends in an exception here and yields false.
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Draws the menu frame, then one of three button layouts chosen by scrollMode; any other mode
     * draws only the frame. images[46] and images[61] are strips of 13 px rows, and each draw
     * shows row n by placing the image n * 13 px above a 13 px clip.
     */
    public final void drawMenuButtons(int select, int yOffset, int scrollMode) {
        GameScreen2.drawFrame(4, 103, 232, 100);
        // Modes 2 and 3 draw under this clip. Mode 2 shows row 2 of images[46] and mode 3 shows
        // row 3, because the image is drawn 26 or 39 px above the clip.
        GameScreen.graphics.setClip(18, yOffset + 12, GameScreen.images[46].getWidth(), 13);

        if (scrollMode == 1) {
            GameScreen.graphics.setClip(85, yOffset + 13, GameScreen.images[61].getWidth(), 13);
            GameScreen.graphics.drawImage(GameScreen.images[61], 85, yOffset + 13 - GameScreen.scrollIndex * 13, 0);
            // Mode 1 then adds two fixed rows of images[46]. The clip at y 135 with the image at
            // 135 shows row 0, and the clip at y 160 with the image at 147 shows row 1.
            GameScreen.graphics.setClip(17, 160 - 25, GameScreen.images[46].getWidth(), 13);
            GameScreen.graphics.drawImage(GameScreen.images[46], 17, 135, 0);
            GameScreen.graphics.setClip(17, 160, GameScreen.images[46].getWidth(), 13);
            GameScreen.graphics.drawImage(GameScreen.images[46], 17, 135 + 12, 0);
            return;
        } else if (scrollMode == 2) {
            GameScreen.graphics.drawImage(GameScreen.images[46], 18, yOffset + 12 - 13 * 2, 0);
            return;
        } else if (scrollMode == 3) {
            GameScreen.graphics.drawImage(GameScreen.images[46], 18, yOffset + 12 - 13 * 3, 0);
            // The clip is widened to the full screen for the images[34] label and the money figure
            // beside it.
            GameScreen.graphics.setClip(0, 0, 240, 320);
            GameScreen.graphics.drawImage(GameScreen.images[34], 18, yOffset + 49, 0);
            drawNumber(Unit.money, 37, yOffset + 48, 0, GameScreen.images[0], GameScreen.graphics);
        }
    }

    /**
     * Renders the unit side panel with level, stats, and status bar
     */
    public final void drawUnitPanel(Unit unit) {
        if (unit != null && FlagStore.hudVisible) {
            // The frame is clipped to the top GameData.viewHeight px of the screen.
            GameScreen.graphics.setClip(0, 0, 240, GameData.viewHeight);
            // Each position is written as a * (1 - team) + b * team, which picks a for team 0 and
            // b for team 1. Example: the frame y is 320 - 73 = 247 for team 0 and 320 - 308 = 12
            // for team 1, so team 0's panel sits at the bottom and team 1's at the top.
            GameScreen2.drawFrame(unit.team * 34,
                    320 - 73 * (1 - unit.team) - 308 * unit.team,
                    unit.team == 0 ? 210 : 207, unit.team == 0 ? 73 : 71);

            if (unit.team == 0) {
                // The empty experience bar comes from row 0 of images[94], and the filled part
                // below draws the same segments from its row at y 32. A maxExperience of 0 makes
                // the division below throw ArithmeticException.
                GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 44, 240, 66, 8, 0, 0);
                GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 110, 240, 63, 8, 3, 0);
                GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 173, 240, 11, 8, 58, 0);

                // The experience bar is 140 px wide, built from segments of 66, 63 and 11 px.
                // Example: experience 50 of maxExperience 100 gives 70 px, which is drawn as the
                // full first segment plus 70 - 67 = 3 px of the second.
                if (unit.experience * 140 / unit.maxExperience < 67) {
                    GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 44, 240, unit.experience * 140 / unit.maxExperience, 8, 0, 32);
                } else if (unit.experience * 140 / unit.maxExperience < 130) {
                    GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 44, 240, 66, 8, 0, 32);
                    GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 110, 240, unit.experience * 140 / unit.maxExperience - 67, 8, 3, 32);
                } else {
                    GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 44, 240, 66, 8, 0, 32);
                    GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 110, 240, 63, 8, 3, 32);
                    GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 173, 240, unit.experience * 140 / unit.maxExperience - 129, 8, 58, 32);
                }
            }

            // Team 0's portrait is drawn unchanged at the bottom left. A player-side unit's
            // portrait is mirrored with transform 2 and placed by its entry in
            // GameData.portraitOffsets. Any other team gets no portrait.
            if (unit.team == 0) {
                GameScreen.graphics.setClip(10, 214, 73, 103);
                GameScreen.graphics.drawImage(GameScreen.portraits[unit.portraitId], 10, 214, 0);
            } else if (unit.team == Unit.playerSide) {
                GameScreen.graphics.setClip(163 + GameData.portraitOffsets[unit.portraitId][0], -26, 73, 106);
                GameScreen.graphics.drawRegion(GameScreen.portraits[unit.portraitId], 0, 0,
                        GameScreen.portraits[unit.portraitId].getWidth(),
                        GameScreen.portraits[unit.portraitId].getHeight(),
                        2, 163 + GameData.portraitOffsets[unit.portraitId][0],
                        GameData.portraitOffsets[unit.portraitId][1] - 26, 0);
            }

            // images[3] and images[4] are strips of 13 px level rows, one strip per team. Example
            // for team 0 at level 2: the clip is at y 305 and the image is drawn at 305 - 26 =
            // 279, so row 2 shows.
            GameScreen.graphics.setClip(15 + 164 * unit.team,
                    320 - (1 - unit.team) * 15 - unit.team * 257,
                    GameScreen.images[3 + unit.team].getWidth(), 13);
            GameScreen.graphics.drawImage(GameScreen.images[3 + unit.team],
                    15 + 164 * unit.team,
                    320 - (1 - unit.team) * 15 - unit.team * 257 - unit.level * 13, 0);
            GameScreen.graphics.setClip(0, 0, 240, 320);
            // images[1] is a label, and the rank number is drawn to its right from the images[2]
            // digit strip.
            GameScreen.graphics.drawImage(GameScreen.images[1],
                    240 - 162 * (1 - unit.team) - 186 * unit.team,
                    320 - 67 * (1 - unit.team) - 295 * unit.team, 0);
            drawNumber(unit.rank,
                    240 - 126 * (1 - unit.team) - 154 * unit.team,
                    320 - 65 * (1 - unit.team) - 293 * unit.team, 0, GameScreen.images[2], GameScreen.graphics);

            // images[7] holds four equal frames side by side, and elementId picks one by shifting
            // the image left under a one-frame clip.
            if (unit.team == 0 && GameScreen2.party.elementAt(unit.kind).weaponSlot >= 0) {
                // For team 0 this runs only when the party hero at index unit.kind has weaponSlot
                // >= 0, so unit.kind must be a valid party index here.
                GameScreen.graphics.setClip(240 - 73 * (1 - unit.team) - 107 * unit.team,
                        320 - 67 * (1 - unit.team) - 295 * unit.team,
                        GameScreen.images[7].getWidth() / 4, GameScreen.images[7].getHeight());
                GameScreen.graphics.drawImage(GameScreen.images[7],
                        240 - 73 * (1 - unit.team) - 107 * unit.team - unit.elementId * GameScreen.images[7].getWidth() / 4,
                        320 - 67 * (1 - unit.team) - 295 * unit.team, 0);
            } else if (unit.team == Unit.playerSide) {
                GameScreen.graphics.setClip(240 - 73 * (1 - unit.team) - 107 * unit.team,
                        320 - 67 * (1 - unit.team) - 295 * unit.team,
                        GameScreen.images[7].getWidth() / 4, GameScreen.images[7].getHeight());
                GameScreen.graphics.drawImage(GameScreen.images[7],
                        240 - 73 * (1 - unit.team) - 107 * unit.team - unit.elementId * GameScreen.images[7].getWidth() / 4,
                        320 - 67 * (1 - unit.team) - 295 * unit.team, 0);
            }

            // Team 0 draws three bars (hp, mana and stamina) and team 1 draws two, each 16 px
            // below the last. The fill width truncates to a whole percent before it is scaled to
            // 69 px: hp 37 of 50 gives 74, then 74 * 69 / 100 = 51 px. Rows 8, 16 and 24 of
            // images[94] give each bar its fill.
            for (int row = 0; row < 3 - unit.team; ++row) {
                GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94],
                        240 - 119 * (1 - unit.team) - unit.team * 144,
                        320 - 47 * (1 - unit.team) - 273 * unit.team + (row << 4),
                        69, 8, 0, 0);

                switch (row) {
                case 0:
                    GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94],
                            240 - 119 * (1 - unit.team) - unit.team * 144,
                            320 - 47 * (1 - unit.team) - 273 * unit.team + (row << 4),
                            unit.hp * 100 / unit.maxHp * 69 / 100, 8, 0, 8 * (row + 1));
                    break;

                case 1:
                    GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94],
                            240 - 119 * (1 - unit.team) - unit.team * 144,
                            320 - 47 * (1 - unit.team) - 273 * unit.team + (row << 4),
                            unit.mana * 100 / unit.maxMana * 69 / 100, 8, 0, 8 * (row + 1));
                    break;

                case 2:
                    GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94],
                            240 - 119 * (1 - unit.team) - unit.team * 144,
                            320 - 47 * (1 - unit.team) - 273 * unit.team + (row << 4),
                            unit.stamina * 100 / unit.maxStamina * 69 / 100, 8, 0, 8 * (row + 1));
                }

                // The clip is one third of images[6]'s height and moves 16 px per row, while the
                // image moves only 3 px. Per row the image sits 13 px further above its clip, so
                // row n shows the n-th of the three stacked labels.
                GameScreen.graphics.setClip(
                        240 - 162 * (1 - unit.team) - 186 * unit.team,
                        320 - 51 * (1 - unit.team) - 277 * unit.team + (row << 4),
                        GameScreen.images[6].getWidth(), GameScreen.images[6].getHeight() / 3);
                GameScreen.graphics.drawImage(GameScreen.images[6],
                        240 - 162 * (1 - unit.team) - 186 * unit.team,
                        320 - 51 * (1 - unit.team) - 277 * unit.team + row * 3, 0);
                // images[8] is drawn whole in the gap between the current value and the maximum on
                // each bar row.
                GameScreen.graphics.setClip(
                        240 - 87 * (1 - unit.team) - 113 * unit.team,
                        320 - 53 * (1 - unit.team) - 277 * unit.team + (row << 4),
                        GameScreen.images[8].getWidth(), GameScreen.images[8].getHeight());
                GameScreen.graphics.drawImage(GameScreen.images[8],
                        240 - 87 * (1 - unit.team) - 113 * unit.team,
                        320 - 53 * (1 - unit.team) - 277 * unit.team + (row << 4), 0);
            }

            // Current hp and mana are right-aligned to end at the given x, and their maximums
            // start just to the right of it. Only team 0 shows stamina numbers.
            drawNumberRightAligned(unit.hp, 240 - 88 * (1 - unit.team) - unit.team * 113,
                    320 - 53 * (1 - unit.team) - 279 * unit.team, 0, GameScreen.images[0], GameScreen.graphics);
            drawNumber(unit.maxHp, 240 - 79 * (1 - unit.team) - unit.team * 105,
                    320 - 53 * (1 - unit.team) - 279 * unit.team, 0, GameScreen.images[0], GameScreen.graphics);
            drawNumberRightAligned(unit.mana, 240 - 88 * (1 - unit.team) - unit.team * 113,
                    320 - 38 * (1 - unit.team) - 262 * unit.team, 0, GameScreen.images[0], GameScreen.graphics);
            drawNumber(unit.maxMana, 240 - 79 * (1 - unit.team) - unit.team * 105,
                    320 - 38 * (1 - unit.team) - 262 * unit.team, 0, GameScreen.images[0], GameScreen.graphics);

            if (unit.team == 0) {
                drawNumberRightAligned(unit.stamina, 152, 299, 0, GameScreen.images[0], GameScreen.graphics);
                drawNumber(unit.maxStamina, 161, 299, 0, GameScreen.images[0], GameScreen.graphics);
            }
        }
    }

    /**
     * Whatever rectangle is passed, it tiles images[36] over the whole 240 by 320 screen. One
     * extra row and column cover the remainder: a 32 px tile gives 320 / 32 + 1 = 11 rows and 240
     * / 32 + 1 = 8 columns.
     */
    public static void drawTiledBackground(int x, int y, int width, int height) {
        GameScreen.graphics.setClip(0, 0, 240, 320);

        for (int row = 0; row < 320 / GameScreen.images[36].getHeight() + 1; ++row) {
            for (int column = 0; column < 240 / GameScreen.images[36].getWidth() + 1; ++column) {
                GameScreen.graphics.drawImage(GameScreen.images[36], 0 + column * GameScreen.images[36].getWidth(), 0 + row * GameScreen.images[36].getHeight(), 0);
            }
        }
    }

    /**
     * Two columns of three stats, each with a 32 by 13 px label cut from rows 5 to 10 of
     * images[21] and its value 50 or 52 px to the right. Attack, speed and spirit go on the left;
     * defense, magic and luck go on the right.
     */
    public final void drawStats(Unit unit) {
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[21], 31, 206, 32, 13, 0, 13 * 5);
        drawNumber(unit.attack, 81, 206, 0, GameScreen.images[0], GameScreen.graphics);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[21], 31, 230, 32, 13, 0, 13 * 7);
        drawNumber(unit.speed, 81, 230, 0, GameScreen.images[0], GameScreen.graphics);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[21], 31, 252, 32, 13, 0, 13 * 9);
        drawNumber(unit.spirit, 81, 252, 0, GameScreen.images[0], GameScreen.graphics);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[21], 125, 206, 32, 13, 0, 13 * 6);
        drawNumber(unit.defense, 177, 206, 0, GameScreen.images[0], GameScreen.graphics);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[21], 125, 230, 32, 13, 0, 13 * 8);
        drawNumber(unit.magic, 177, 230, 0, GameScreen.images[0], GameScreen.graphics);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[21], 125, 252, 32, 13, 0, 13 * 10);
        drawNumber(unit.luck, 177, 252, 0, GameScreen.images[0], GameScreen.graphics);
    }

    /**
     * Draws the header from row 4 of images[21] (source y 52), then each ability as a 49 by 13 px
     * row of images[15] chosen by its id, in a grid three wide. Columns step 64 px (index % 3 <<
     * 6) and rows 19 px, so index 4 lands at x 26 + 64 = 90, y 222 + 19 = 241. With abilityCount 0
     * only the header shows.
     */
    public static void drawAbilities(Unit unit) {
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[21], 23, 202, 56, 13, 0, 52);

        for (int index = 0; index < unit.abilityCount; ++index) {
            GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[15],
                    26 + (index % 3 << 6), 222 + index / 3 * 19,
                    49, 13, 0, unit.abilityIds[index] * 13);
        }
    }

    /**
     * Builds the full unit details page from top to bottom. First comes the title row with name,
     * rank and two jittering arrows, then the framed portrait beside level, element, type and the
     * three stat bars, then the experience bar and an empty lower frame.
     */
    public final void drawDetails(Unit unit) {
        GameScreen2.drawFullBackground(0, 0, 240, 320);
        GameScreen2.drawTitleBar(120, 2, 234);
        // animTick / 3 % 2 flips between 0 and 1 every three ticks, nudging the left arrow 1 px
        // left and the right arrow 1 px right.
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[92], 18 - gameCanvas.animTick / 3 % 2, 9, 10, 14, 0, 0);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[92], 87 + gameCanvas.animTick / 3 % 2, 9, 10, 14, 10, 0);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[20], 31, 9, 49, 13, 0, unit.kind * 13);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[1], 174, 9, 25, 13, 0, 0);
        drawNumber(unit.rank, 204, 11, 0, GameScreen.images[2], GameScreen.graphics);
        GameScreen2.drawFrame(4, 27, 232, 131);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.portraits[unit.portraitId], 22, 39, 73, 106, 0, 0);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[21], 99, 45, 32, 13, 0, 26);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[65], 141, 45, 31, 13, 0, unit.level * 13);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[21], 99, 62, 32, 13, 0, 208);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[7], 141, 62, 13, 13, unit.elementId * 13, 0);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[21], 99, 79, 56, 13, 0, 39);
        // The type image is 26 px wide for kind below 4 and 13 px otherwise, and its source x is
        // (kind / 2) * 2 * 13. Example: kind 3 reads from 26 and kind 5 from 52.
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[59], 165, 79, 13 * (unit.kind < 4 ? 2 : 1), 13, ((unit.kind / 2) << 1) * 13, 0);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[6], 99, 96, 32, 13, 0, 0);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 143, 101, 69, 8, 0, 0);
        // Bar fills use the same truncated-percent width as the unit panel, taken from rows 8, 16
        // and 24 of images[94] for hp, mana and stamina.
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 143, 101, unit.hp * 100 / unit.maxHp * 69 / 100, 8, 0, 8);
        drawNumberRightAligned(unit.hp, 173, 95, 0, GameScreen.images[0], GameScreen.graphics);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[8], 175, 96, 6, 9, 0, 0);
        drawNumber(unit.maxHp, 183, 95, 0, GameScreen.images[0], GameScreen.graphics);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[6], 99, 113, 32, 13, 0, 13);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 143, 117, 69, 8, 0, 0);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 143, 117, unit.mana * 100 / unit.maxMana * 69 / 100, 8, 0, 16);
        drawNumberRightAligned(unit.mana, 173, 111, 0, GameScreen.images[0], GameScreen.graphics);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[8], 175, 112, 6, 9, 0, 0);
        drawNumber(unit.maxMana, 183, 111, 0, GameScreen.images[0], GameScreen.graphics);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[6], 99, 130, 32, 13, 0, 26);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 143, 133, 69, 8, 0, 0);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 143, 133, unit.stamina * 100 / unit.maxStamina * 69 / 100, 8, 0, 24);
        drawNumberRightAligned(unit.stamina, 173, 127, 0, GameScreen.images[0], GameScreen.graphics);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[8], 175, 128, 6, 9, 0, 0);
        drawNumber(unit.maxStamina, 183, 127, 0, GameScreen.images[0], GameScreen.graphics);
        GameScreen2.drawTitleBar(120, 157, 234);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[21], 33, 164, 25, 13, 0, 13 * 11);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 74, 167, 66, 8, 0, 0);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 140, 167, 63, 8, 3, 0);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 203, 167, 11, 8, 58, 0);

        // In menu state -8 the page stops here. The experience bar stays empty, and the experience
        // numbers, the lower frame and the bottom title bar are not drawn.
        if (-8 == GameScreen.menuState) {
            return;
        }

        // The same three-segment fill as in drawUnitPanel, shifted 30 px to the right.
        if (unit.experience * 140 / unit.maxExperience < 67) {
            GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 74, 167, unit.experience * 140 / unit.maxExperience, 8, 0, 32);
        } else if (unit.experience * 140 / unit.maxExperience < 130) {
            GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 74, 167, 66, 8, 0, 32);
            GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 140, 167, unit.experience * 140 / unit.maxExperience - 67, 8, 3, 32);
        } else {
            GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 74, 167, 66, 8, 0, 32);
            GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 140, 167, 63, 8, 3, 32);
            GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[94], 203, 167, unit.experience * 140 / unit.maxExperience - 129, 8, 58, 32);
        }

        drawNumberRightAligned(unit.experience, 133, 162, 0, GameScreen.images[0], GameScreen.graphics);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[8], 137, 163, 6, 9, 0, 0);
        drawNumber(unit.maxExperience, 145, 162, 0, GameScreen.images[0], GameScreen.graphics);
        // The lower frame spans y 182 to 293 and is left empty here.
        GameScreen2.drawFrame(4, 182, 232, 111);
        GameScreen2.drawTitleBar(120, 293, 234);
    }

    /**
     * A negative item id draws nothing. A negative ability id shows images[68] instead of an
     * ability row.
     */
    public static void drawItemDescription(int itemId) {
        if (itemId >= 0) {
            // The clip at y 234 with the image drawn at 182 shows row 52 / 13 = 4 of images[21].
            GameScreen.graphics.setClip(17, 234, GameScreen.images[21].getWidth(), 13);
            GameScreen.graphics.drawImage(GameScreen.images[21], 17, 182, 0);

            if (GameData.items[itemId].firstAbility >= 0) {
                GameScreen.graphics.setClip(85, 234, GameScreen.images[15].getWidth(), 13);
                // The ability id picks the row of images[15] shown at x 85. The second ability
                // uses the same strip at x 150.
                GameScreen.graphics.drawImage(GameScreen.images[15], 85, 234 - GameData.items[itemId].firstAbility * 13, 0);
            } else {
                GameScreen.graphics.setClip(0, 0, 240, 320);
                GameScreen.graphics.drawImage(GameScreen.images[68], 85, 234, 0);
            }

            if (GameData.items[itemId].secondAbility >= 0) {
                GameScreen.graphics.setClip(150, 234, GameScreen.images[15].getWidth(), 13);
                GameScreen.graphics.drawImage(GameScreen.images[15], 150, 234 - GameData.items[itemId].secondAbility * 13, 0);
            } else {
                GameScreen.graphics.setClip(0, 0, 240, 320);
                GameScreen.graphics.drawImage(GameScreen.images[68], 150, 234, 0);
            }
        }
    }

    /**
     * An active call draws the left key. An inactive call, or active with num 0, draws the right
     * key. drawSoftKeys therefore maps key 0 to right only, key 1 to left only and key 2 to both.
     */
    private static void drawSoftKey(int num, boolean active) {
        if (active) {
            GameScreen2.drawCursorArrow(20, 296);
            GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[39], 40, 298, 25, 13, 0, 0);

            if (num > 0) {
                return;
            }
        }

        // The right key uses the second 13 px row of images[39], and the left key the first.
        GameScreen2.drawCursorArrow(182, 296);
        GameScreen2.drawClippedImage(GameScreen.graphics, GameScreen.images[39], 200, 298, 25, 13, 0, 13);
    }

    public final void drawSoftKeys(int key, int keynum) {
        // Key values other than 0, 1 and 2 draw nothing.
        if (key == 0) {
            drawSoftKey(0, false);
        } else if (key == 1) {
            drawSoftKey(1, true);
        } else if (key == 2) {
            drawSoftKey(0, true);
        }
    }

    public final void drawItemStats(int itemId, int y, int index) {
        // Six triples, each starting at -1. Only the first count triples are filled and drawn.
        int empty = -1;
        // triples of (bonus value, label image, label row)
        int[] bonuses = new int[] {
            empty, empty, empty, empty, empty, empty, empty, empty, empty, empty, empty, empty, empty, empty, empty,
            empty, empty, empty
        };

        int[] tab = new int[] { 0, 0, 0 };
        tab[0] = itemId;
        // resolveItemImage rewrites tab in place. After the call, tab[0] selects the name image (34
        // is added) and tab[1] selects the 13 px row within it. Example: 60 becomes tab[0] = 43 and
        // tab[1] = 8, so row 8 of images[77] is used.
        resolveItemImage(tab);
        int count = 0;

        int bonusCount = 0;
        // Positive bonuses are appended in a fixed order, and zero or negative ones are skipped.
        // hp, mana and stamina take rows 0 to 2 of images[6]; attack through luck take rows 5 to
        // 10 of images[21], the same rows drawStats uses.
        if (GameData.items[itemId].hpBonus > 0) {
            bonuses[count * 3] = GameData.items[itemId].hpBonus;
            bonuses[count * 3 + 1] = 6;
            bonuses[count * 3 + 2] = 0;
            ++count;
        }

        if (GameData.items[itemId].manaBonus > 0) {
            bonuses[count * 3] = GameData.items[itemId].manaBonus;
            bonuses[count * 3 + 1] = 6;
            bonuses[count * 3 + 2] = 1;
            ++count;
        }

        if (GameData.items[itemId].staminaBonus > 0) {
            bonuses[count * 3] = GameData.items[itemId].staminaBonus;
            bonuses[count * 3 + 1] = 6;
            bonuses[count * 3 + 2] = 2;
            ++count;
        }

        if (GameData.items[itemId].attackBonus > 0) {
            bonuses[count * 3] = GameData.items[itemId].attackBonus;
            bonuses[count * 3 + 1] = 21;
            bonuses[count * 3 + 2] = 5;
            ++count;
        }

        if (GameData.items[itemId].defenseBonus > 0) {
            bonuses[count * 3] = GameData.items[itemId].defenseBonus;
            bonuses[count * 3 + 1] = 21;
            bonuses[count * 3 + 2] = 6;
            ++count;
        }

        if (GameData.items[itemId].speedBonus > 0) {
            bonuses[count * 3] = GameData.items[itemId].speedBonus;
            bonuses[count * 3 + 1] = 21;
            bonuses[count * 3 + 2] = 7;
            ++count;
        }

        if (GameData.items[itemId].magicBonus > 0) {
            bonuses[count * 3] = GameData.items[itemId].magicBonus;
            bonuses[count * 3 + 1] = 21;
            bonuses[count * 3 + 2] = 8;
            ++count;
        }

        if (GameData.items[itemId].spiritBonus > 0) {
            bonuses[count * 3] = GameData.items[itemId].spiritBonus;
            bonuses[count * 3 + 1] = 21;
            bonuses[count * 3 + 2] = 9;
            ++count;
        }

        if (GameData.items[itemId].luckBonus > 0) {
            bonuses[count * 3] = GameData.items[itemId].luckBonus;
            bonuses[count * 3 + 1] = 21;
            bonuses[count * 3 + 2] = 10;
            ++count;
        }

        // Header bar / section title
        bonusCount = count;
        GameScreen.graphics.setClip(0, y + 279 + index, 240, 13);
        // Anchor 17 centers the name on x 120 with y as its top. The 13 px clip at y + 279 + index
        // shows row tab[1] of the name image.
        GameScreen.graphics.drawImage(GameScreen.images[tab[0] + 34], 240 / 2, 279 - tab[1] * 13 + y + index, 17);

        // Columns are 70 px apart and centered for up to three of them: two bonuses start at (240
        // - 140) / 2 = 50. With more than three, the first three rise 20 px and the rest form a
        // second row at the base line, reusing columns 0 to 2 from startX.
        int startX = (240 - 70 * (bonusCount > 3 ? 3 : bonusCount)) / 2;
        int rowOffset = bonusCount > 3 ? 20 : 0;

        for (int descY = 0; descY < bonusCount; ++descY) {
            rowOffset = descY >= 3 ? 0 : rowOffset;
            GameScreen.graphics.setClip(startX + descY % 3 * 70, 255 - rowOffset + y, 28, 13);
            // The label is drawn at 255 - 13 * row under a clip at 255. Label row 7 is drawn at
            // 164, so the clip shows the strip 91 px (seven rows) down.
            GameScreen.graphics.drawImage(GameScreen.images[bonuses[descY * 3 + 1]],
                    startX + descY % 3 * 70, 320 - (65 + 13 * bonuses[descY * 3 + 2]) - rowOffset + y, 0);
            GameScreen.graphics.setClip(0, 0, 240, 320);
            // images[82] sits 30 px into the column, and the value starts 39 px in.
            GameScreen.graphics.drawImage(GameScreen.images[82], startX + (descY % 3 * 70 + 30), 258 - rowOffset + y, 0);
            drawNumber(bonuses[descY * 3], startX + (descY % 3 * 70 + 39), 255 - rowOffset + y, 0, GameScreen.images[0], GameScreen.graphics);
        }
    }

    /**
     * The digit strip holds ten equal glyphs ordered 1 to 9 and then 0, so digit d sits at (d - 1)
     * * width and 0 at 9 * width. Digits are drawn from the ones place leftward, each ending where
     * the previous one began, so x is the right edge. Example with 8 px glyphs and value 205: 5 at
     * x - 8, 0 at x - 16 and 2 at x - 24.
     */
    public static void drawNumberRightAligned(int value, int x, int y, int align, Image image, Graphics graphics) {
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();

        // Zero alone is drawn at x - 6 rather than at x - width.
        if (value == 0) {
            graphics.setClip(x - 6, y, digitWidth, height);
            graphics.drawImage(image, x - 6 - digitWidth * 9, y, 0x14);
        } else {
            // A negative value never enters this loop and draws nothing.
            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                x -= digitWidth;
                graphics.setClip(x, y, digitWidth, height);

                if (digit != 0) {
                    // Anchor 0x14 is top-left. Shifting the strip left by (digit - 1) glyphs puts
                    // that glyph inside the one-glyph clip.
                    graphics.drawImage(image, x - (digit - 1) * digitWidth, y, 0x14);
                } else {
                    graphics.drawImage(image, x - digitWidth * 9, y, 0x14);
                }
            }
        }
    }

    /**
     * Left-aligned version of the same strip: x first moves right by the digit count times the
     * glyph width, then digits are drawn leftward from there. Example with 8 px glyphs and 205: x
     * grows by 24, giving 5 at x + 16, 0 at x + 8 and 2 at x. A negative value counts as one digit
     * but draws nothing.
     */
    static void drawNumber(int value, int x, int y, int align, Image image, Graphics graphics) {
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        int digits = countDigits(value);

        if (value == 0) {
            graphics.setClip(x, y, digitWidth, height);
            graphics.drawImage(image, x - digitWidth * 9, y, 0);
        } else {
            x += digits * digitWidth;

            while (value > 0) {
                int digit = value % 10;
                value /= 10;
                x -= digitWidth;
                graphics.setClip(x, y, digitWidth, height);

                if (digit != 0) {
                    graphics.drawImage(image, x - (digit - 1) * digitWidth, y, 0x14);
                } else {
                    graphics.drawImage(image, x - digitWidth * 9, y, 0x14);
                }
            }
        }
    }

    /**
     * Counts decimal digits by repeated division. 0 and negative values return 1, and 1000 returns
     * 4.
     */
    private static int countDigits(int value) {
        int count;
        for (count = 0; value > 0; ++count) {
            value /= 10;
        }

        return count == 0 ? 1 : count;
    }

    /**
     * Draws a number of one to three digits that bounces over x, y; a number of four or more
     * digits draws nothing. This strip is ordered 0 to 9 and width / 20 is half a glyph, so
     * drawing at x - (2d + 1) half-glyphs centers glyph d on x. Example: 7 is drawn 7.5 glyphs
     * left of x under a clip that starts half a glyph left of x.
     */
    public static void drawBouncingNumber(int value, int x, int y, Image image, Graphics graphics, int frame) {
        if (countDigits(value) == 1) {
            // Halving makes each pose last two frames. Poses 0 to 10 draw, so frames 0 to 21 show
            // the number and later frames draw nothing. The ones digit rises to -38 at pose 2,
            // dips to -22 at pose 4 and rests at -26.
            frame /= 2;
            if (frame == 0) {
                graphics.setClip(x - image.getWidth() / 20, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20, y - 26, 0);
            } else if (frame == 1) {
                graphics.setClip(x - image.getWidth() / 20, y - 32, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20, y - 32, 0);
            } else if (frame == 2) {
                graphics.setClip(x - image.getWidth() / 20, y - 38, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20, y - 38, 0);
            } else if (frame == 3) {
                graphics.setClip(x - image.getWidth() / 20, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20, y - 26, 0);
            } else if (frame == 4) {
                graphics.setClip(x - image.getWidth() / 20, y - 22, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20, y - 22, 0);
            } else if (frame == 5) {
                graphics.setClip(x - image.getWidth() / 20, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20, y - 26, 0);
            } else if (frame == 6) {
                graphics.setClip(x - image.getWidth() / 20, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20, y - 26, 0);
            } else if (frame == 7 || frame == 8 || frame == 9 || frame == 10) {
                graphics.setClip(x - image.getWidth() / 20, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20, y - 26, 0);
            }
        } else if (countDigits(value) == 2) {
            // A shift of half a glyph centers the pair on x: the ones glyph starts at x and the
            // tens glyph one glyph to its left. The tens digit joins at pose 1, follows its own
            // path and rests at -26 from pose 7.
            int shift = image.getWidth() / 20;
            frame /= 2;
            if (frame == 0) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 26, 0);
            } else if (frame == 1) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 32, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 32, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 20, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value / 10 % 10 << 1) + 3) * image.getWidth() / 20 + shift, y - 20, 0);
            } else if (frame == 2) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 38, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 38, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 30, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value / 10 % 10 << 1) + 3) * image.getWidth() / 20 + shift, y - 30, 0);
            } else if (frame == 3) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 36, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value / 10 % 10 << 1) + 3) * image.getWidth() / 20 + shift, y - 36, 0);
            } else if (frame == 4) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 22, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 22, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 30, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value / 10 % 10 << 1) + 3) * image.getWidth() / 20 + shift, y - 30, 0);
            } else if (frame == 5) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 20, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value / 10 % 10 << 1) + 3) * image.getWidth() / 20 + shift, y - 20, 0);
            } else if (frame == 6) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 32, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value / 10 % 10 << 1) + 3) * image.getWidth() / 20 + shift, y - 32, 0);
            } else if (frame == 7 || frame == 8 || frame == 9 || frame == 10) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image,  x - ((value / 10 % 10 << 1) + 3) * image.getWidth() / 20 + shift, y - 26, 0);
            }
        } else if (countDigits(value) == 3) {
            // A one-glyph shift centers the group: ones from x + half a glyph, tens from x - half
            // a glyph, hundreds from x - 1.5 glyphs. Each higher digit joins one pose later, with
            // the hundreds, read as value / 100, joining at pose 2.
            int shift = image.getWidth() / 10;
            frame /= 2;
            if (frame == 0) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 26, 0);
            } else if (frame == 1) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 32, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 32, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 20, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value / 10 % 10 << 1) + 3) * image.getWidth() / 20 + shift, y - 20, 0);
            } else if (frame == 2) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 38, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 38, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 30, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value / 10 % 10 << 1) + 3) * image.getWidth() / 20 + shift, y - 30, 0);
                graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 22, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value / 100 << 1) + 5) * image.getWidth() / 20 + shift, y - 22, 0);
            } else if (frame == 3) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 36, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value / 10 % 10 << 1) + 3) * image.getWidth() / 20 + shift, y - 36, 0);
                graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value / 100 << 1) + 5) * image.getWidth() / 20 + shift, y - 26, 0);
            } else if (frame == 4) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 22, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 22, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 30, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value / 10 % 10 << 1) + 3) * image.getWidth() / 20 + shift, y - 30, 0);
                graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 36, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value / 100 << 1) + 5) * image.getWidth() / 20 + shift, y - 36, 0);
            } else if (frame == 5) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 20, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value / 10 % 10 << 1) + 3) * image.getWidth() / 20 + shift, y - 20, 0);
                graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value / 100 << 1) + 5) * image.getWidth() / 20 + shift, y - 26, 0);
            } else if (frame == 6) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 32, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value / 10 % 10 << 1) + 3) * image.getWidth() / 20 + shift, y - 32, 0);
                graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 20, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value / 100 << 1) + 5) * image.getWidth() / 20 + shift, y - 20, 0);
            } else if (frame == 7 || frame == 8 || frame == 9 || frame == 10) {
                graphics.setClip(x - image.getWidth() / 20 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value % 10 << 1) + 1) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 3 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value / 10 % 10 << 1) + 3) * image.getWidth() / 20 + shift, y - 26, 0);
                graphics.setClip(x - image.getWidth() / 20 * 5 + shift, y - 26, image.getWidth() / 10, image.getHeight());
                graphics.drawImage(image, x - ((value / 100 << 1) + 5) * image.getWidth() / 20 + shift, y - 26, 0);
            }
        }
    }

    /**
     * Bounces one 32 px wide image. frame is halved like the frame in drawBouncingNumber. Poses 1,
     * 2 and 4 lift or drop the image, poses 0, 3 and 5 to 10 draw it at the rest height of -26,
     * and any other pose draws nothing.
     */
    public static void drawBouncingImage(int x, int y, Image image, Graphics graphics, int frame) {
        frame /= 2;
        if (frame != 0) {
            if (frame == 1) {
                graphics.setClip(x - 8, y - 32, 32, image.getHeight());
                graphics.drawImage(image, x - 8, y - 32, 0);
                return;
            }
            if (frame == 2) {
                graphics.setClip(x - 8, y - 38, 32, image.getHeight());
                graphics.drawImage(image, x - 8, y - 38, 0);
                return;
            }
            if (frame != 3) {
                if (frame == 4) {
                    graphics.setClip(x - 8, y - 22, 32, image.getHeight());
                    graphics.drawImage(image, x - 8, y - 22, 0);
                    return;
                }
                if (frame != 5 && frame != 6 && frame != 7 && frame != 8 && frame != 9 && frame != 10) {
                    return;
                }
            }
        }
        // The 32 px clip starts 8 px left of x whatever the image width, so a wider image is cut
        // off at the right.
        graphics.setClip(x - 8, y - 26, 32, image.getHeight());
        graphics.drawImage(image, x - 8, y - 26, 0);
    }

    /**
     * Draws horizontally centered text with a one-pixel outline
     */
    public static void drawText(String text, int outlineColor, int textColor, int x, int y, int width, Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(GameData.font);
        graphics.setColor(outlineColor);
        // Text is centered on x 120 whatever x and width are passed. Four copies in outlineColor,
        // offset 1 px left, right, up and down, form the outline before the text is drawn over
        // them in textColor. Anchor 17 puts y at the top of the text.
        graphics.drawString(text, 120 - 1, y, 17);
        graphics.drawString(text, 120 + 1, y, 17);
        graphics.drawString(text, 120, y - 1, 17);
        graphics.drawString(text, 120, y + 1, 17);
        graphics.setColor(textColor);
        graphics.drawString(text, 120, y, 17);
    }

    /**
     * Returns the item's row within its category's range. Anything at 96 or above, or below 0, is
     * reduced by 96.
     */
    static int categoryRow(int itemId) {
        // The ranges 0 to 51, 52 to 72, 73 to 85 and 86 to 95 each count from their own start.
        // Example: 60 gives 8, 90 gives 4 and 100 gives 4.
        if (itemId >= 0 && itemId <= 51) {
            return itemId;
        } else if (itemId >= 52 && itemId <= 72) {
            return itemId - 52;
        } else if (itemId >= 73 && itemId <= 85) {
            return itemId - 73;
        } else {
            return itemId >= 86 && itemId <= 95 ? itemId - 86 : itemId - 96;
        }
    }

    /**
     * Splits an item id into its category's name image and the row within it, working in place on
     * item and returning the same array. Values outside 0 to 101 are left untouched.
     */
    static int[] resolveItemImage(int[] item) {
        // For ids 0 to 101, item[1] ends up equal to categoryRow(id). Ids 96 to 101 map to image
        // 41, ahead of the other four categories' 42 to 45.
        if (item[0] >= 0 && item[0] <= 51) {
            item[1] = item[0];
            item[0] = 42;
        } else if (item[0] >= 52 && item[0] <= 72) {
            item[1] = item[0] - 52;
            item[0] = 43;
        } else if (item[0] >= 73 && item[0] <= 85) {
            item[1] = item[0] - 73;
            item[0] = 44;
        } else if (item[0] >= 86 && item[0] <= 95) {
            item[1] = item[0] - 86;
            item[0] = 45;
        } else if (item[0] >= 96 && item[0] <= 101) {
            item[1] = item[0] - 96;
            item[0] = 41;
        }

        return item;
    }

    public static void stopAllPlayers() {
        try {
            for (int track = 0; track < maxPlayers; ++track) {
                // State 400 is Player.STARTED, so only running players are stopped; they stay in
                // their slots for reuse. Any exception ends the loop and leaves the later slots
                // untouched.
                if (players[track] != null && players[track].getState() == 400) {
                    players[track].stop();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays the given MIDI track; every track loops except track 5
     */
    public final void playMusic(int songId) {
        if (!soundEnabled) {
            return;
        }

        // Every running player is stopped first. Then only the previous track's player is closed
        // and its slot emptied, so playing the same song again builds a fresh player.
        stopAllPlayers();

        if (currentPlayer >= 0) {
            if (players[currentPlayer] != null) {
                players[currentPlayer].close();
            }

            players[currentPlayer] = null;
            currentPlayer = -1;
        }

        try {
            // Other slots keep their player and reuse it. A song id of 6 or more, or a null from
            // createPlayer, throws inside this try; the exception is dropped and nothing plays.
            if (players[songId] == null) {
                players[songId] = createPlayer("/11/" + songId + ".mid", "audio/midi");
            }

            players[songId].realize();
            players[songId].prefetch();
            // currentPlayer is set before start, so the next call closes this player even if
            // starting it fails.
            currentPlayer = songId;

            if (players[songId] != null) {
                if (songId == 5) {
                    // Music track 5: play once only
                    players[songId].setLoopCount(1);
                } else {
                    // A loop count of -1 repeats the track without end.
                    players[songId].setLoopCount(-1);
                }

                players[songId].start();
            }
        } catch (Exception e) {
        }
    }

    private Player createPlayer(String path, String type) {
        // The MIDI file is read from the jar through this object's class. IO and media failures
        // print a trace and return null.
        InputStream is = this.getClass().getResourceAsStream(path);

        try {
            return Manager.createPlayer(is, type);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static Image loadResourceImage(String path, long offset) {
        byte[] data;

        try {
            InputStream is = path.getClass().getResourceAsStream(path);
            // Resources are resolved through String's class, so the paths passed here must be
            // absolute. A missing resource gives a null stream, which fails on this call and makes
            // the method return null.
            is.skip(0L);

            // the image bytes are preceded by a 4-byte big-endian length
            data = new byte[(is.read() & 255) << 24 | (is.read() & 255) << 16 | (is.read() & 255) << 8 | is.read() & 255];
            // The stream is closed before decoding, so the image is built only from the buffer.
            new DataInputStream(is).readFully(data, 0, data.length);
            // readFully fills the whole buffer or throws EOFException, which also returns null.
            // Example: length bytes 00 00 01 00 read as 256, so 256 image bytes follow.
            is.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            return null;
        }

        // Decoding sits outside the try, so a corrupt image throws to the caller instead of
        // returning null.
        return Image.createImage(data, 0, data.length);
    }

    public static Image loadImage(String path) {
        Image image = null;

        try {
            // Unlike loadResourceImage, this reads the file directly with no length prefix. Only
            // IOException is caught, and it gives null.
            image = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Wraps a string into lines of max 240 px using the given font's char widths
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        int lineCount = 0;
        int charIndex = 0;
        int length = text.length();

        // Lines are measured against a fixed 240 px whatever maxWidth is passed, and they break
        // between any two characters, not at word boundaries. The do loop makes empty text yield
        // one empty line.
        do {
            int lineWidth = 0;
            boolean isNewLine = false;
            int lineStart = charIndex;

            while (charIndex < length) {
                // A newline ends the line and is consumed, and the substring below drops it
                // through charIndex - 1. Example: "ab\ncd" yields "ab" and "cd", and a trailing
                // newline adds no empty line.
                if (text.charAt(charIndex) == '\n') {
                    ++charIndex;
                    isNewLine = true;
                    break;
                }

                lineWidth += font.charWidth(text.charAt(charIndex));

                // The character that pushes the width past 240 is not consumed, so it starts the
                // next line.
                if (lineWidth > 240) {
                    break;
                }

                ++charIndex;
            }

            ++lineCount;

            if (!isNewLine) {
                lines.addElement(text.substring(lineStart, charIndex));
            } else {
                lines.addElement(text.substring(lineStart, charIndex - 1));
            }
        } while (charIndex < length);

        // lineCount matches the number of lines added, so the array is filled exactly.
        String[] resultArray = new String[lineCount];
        lines.copyInto(resultArray);
        return resultArray;
    }
}
