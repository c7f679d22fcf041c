/*
 * Runs the game's title flow: two timed splash logos, a sound prompt, the main menu, save-slot
 * selection, scrolling help and about pages, a sound setting, a two-page promotion screen and an
 * overwrite prompt. The single menuState value picks the branch in both handleKey, which reacts to
 * negative key codes, and tick, which draws the current screen and advances its timers; render
 * only stops text scrolling. loadRecords fills the static slot arrays from a record store holding
 * three slot records and one settings record, and saveGame writes the chosen slot before starting
 * a new game. loadHero parses one fixed-size hero row from a resource file into the shared party
 * and then applies its equipped item bonuses through applyItemBonus.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMenu extends GameScreen {
   /**
    * Highlighted entry; its range depends on the state: 0..7 in the main menu, 0..2 on the slot
    * screen, 0..1 on the two sound screens.
    */
   public byte cursor = 0;
   /**
    * Main-menu position kept while the slot screen (5) or the sound page (7) is open, and put back
    * into cursor when they are left.
    */
   private byte savedCursor = 0;
   private int tickCounter = 0;
   /**
    * Holds the big-endian int built from bytes 1..4 of each slot record, minus one; it is filled
    * only for records longer than one byte.
    */
   private static int[] slotScores = new int[3];
   public Image background;
   public Image frontImage;
   public Image backImage;
   public Image leftArrow;
   public Image rightArrow;
   public Image spareImage;
   public Image selectedSlot;
   public Image selectedSlotSide;
   public Image slotSide;
   private Image moreImage;
   private Image shareImage;
   /**
    * Five lines drawn on promotion page 0, that is, when frameCount is 0.
    */
   private String[] titles = {"\u5e7b\u4e16\u897f\u6e38", "\u5e7b\u4e16\u5927\u4f5c\u4e0d\u5e73\u51e1",
         "\u7206\u7b11\u6076\u641e\u7b11\u6210\u56e2", "\u5510\u4e09\u5c0f\u59b9\u663e\u8eab\u624b",
         "\u7a81\u7834\u7ecf\u5178\u6c38\u6d41\u4f20"};
   /**
    * Six lines drawn on promotion page 1.
    */
   private String[] introLines = {"\u5bfb\u79e6\u5e7b\u4e16\u5f55", "\u697c\u5170\u53e4\u57ce\u518d\u73b0,",
         "\u5343\u5e74\u5deb\u5973\u53ec\u5524\u3002", "\u7a7f\u8d8a\u5e7b\u4e16\u60c5\u4ec7,",
         "\u63ed\u6653\u9f99\u5e1d\u4e4b\u8c1c\u3002", "2009\u7a7f\u8d8a\u5de8\u4f5c!"};
   private Image logoImage = null;
   /**
    * Pixels added to textOffset on each tick of the help and about pages; up and down keys set it
    * to +5 or -5.
    */
   private int scrollSpeed = 0;
   /**
    * Slot picked on the slot screen; saveGame writes record currentSlot + 1 because record ids
    * start at 1.
    */
   static byte currentSlot = 0;
   /**
    * First byte of each slot record; a negative value marks an empty slot, and loadRecords starts
    * every entry at -1.
    */
   static byte[] slotStates = new byte[3];
   static long[] slotTimes = new long[3];
   /**
    * Level byte read from each used slot and drawn in the slot screen's footer; it stays -1 for
    * slots that were not read.
    */
   static byte[] slotLevels = new byte[3];
   private int scrollLimit;
   /**
    * Y position of the first text line on the help and about pages; both pages start it at 40, the
    * top of their clip area.
    */
   private int textOffset;
   /**
    * Last 52-byte hero row read by loadHero; loadHero parses the stats from this buffer after
    * reading it.
    */
   private byte[] rowData;

   /**
    * menuState -1 matches no branch in handleKey or tick, so the menu neither draws nor reacts
    * until loadLogo moves it to state 0.
    */
   public GameMenu() {
      this.menuState = -1;
      this.phase = 1;
   }

   /**
    * In every state, -6 and -5 confirm and -7 backs out. -3 and -4 step left and right. -1 and -2
    * only steer the scrolling text pages.
    */
   public final void handleKey(int key) {
      switch (this.menuState) {
         case 3:
            switch (key) {
               case -6:
               case -5:
                  animTick = 0;
                  switch (this.cursor) {
                     case 0:
                        // Mode 0 makes the slot screen's confirm branch start a new game in the
                        // chosen slot instead of loading it.
                        mode = 0;
                        this.setState((byte)5);
                        return;
                     case 1:
                        mode = 1;
                        // The slot arrays are refreshed before state 5 draws them, and the menu
                        // position is kept so that -7 on the slot screen returns to this entry.
                        loadRecords();
                        this.savedCursor = this.cursor;
                        this.cursor = 0;
                        this.menuState = 5;
                        return;
                     case 2:
                        try {
                           // Opens the address given by an application property; if the platform
                           // cannot handle it, the exception is only printed and the menu stays.
                           gameCanvas.midlet.platformRequest(gameCanvas.midlet.getAppProperty("QQGameUrl"));
                        } catch (ConnectionNotFoundException e) {
                           e.printStackTrace();
                        }
                        return;
                     case 3:
                        this.savedCursor = this.cursor;
                        this.cursor = 0;
                        this.menuState = 7;
                        return;
                     case 4:
                        this.textOffset = 40;
                        this.scrollSpeed = 0;
                        // The scroll range is the full height of the help lines plus a 20 px
                        // margin, each line being fontHeight + 1 px tall.
                        this.scrollLimit = GameData.helpLines.length * (GameData.fontHeight + 1) + 20;
                        this.menuState = 4;
                        return;
                     case 5:
                        this.textOffset = 40;
                        this.scrollSpeed = 0;
                        this.scrollLimit = GameData.helpLines.length * (GameData.fontHeight + 1) + 20;
                        this.menuState = 6;
                        return;
                     case 6:
                        // frameCount doubles as the promotion page index, starting at page 0; the
                        // two page images are loaded the first time only and then kept.
                        frameCount = 0;
                        if(this.moreImage == null) {
                           this.moreImage = loadImage("/mo.png");
                        }

                        if(this.shareImage == null) {
                           this.shareImage = loadImage("/sh.png");
                        }

                        this.menuState = 8;
                        return;
                     case 7:
                        gameCanvas.exitRequested = true;
                        return;
                     default:
                        return;
                  }
               case -4:
                  this.cursor = (byte)moveCursor(1, 8, 3, this.cursor);
                  return;
               case -3:
                  this.cursor = (byte)moveCursor(0, 8, 3, this.cursor);
                  return;
               default:
                  return;
            }
         case 4:
            switch (key) {
               case -7:
               case -6:
               case -5:
                  this.menuState = 3;
                  return;
               case -2:
                  // A negative speed lowers textOffset, so the lines move up and later text comes
                  // into view.
                  this.scrollSpeed = -5;
                  return;
               case -1:
                  this.scrollSpeed = 5;
               default:
                  return;
            }
         case 5:
            switch (key) {
               case -7:
                  this.cursor = this.savedCursor;
                  this.menuState = 3;
                  return;
               case -6:
               case -5:
                  currentSlot = this.cursor;
                  // Mode is cleared first; an occupied slot then goes to the overwrite prompt
                  // (state 11), while an empty slot is written at once as if -6 had been pressed
                  // there.
                  if(mode == 0) {
                     mode = -1;
                     if(slotStates[currentSlot] >= 0) {
                        this.setState((byte)11);
                     } else {
                        this.saveGame(-6);
                     }
                  } else {
                     // In load mode an empty slot does nothing beyond loading sprites, so the slot
                     // screen stays open.
                     loadSprites();
                     if(slotStates[this.cursor] >= 0) {
                        loadRecord(this.cursor);
                        frameCount = 0;
                        // The saveMode restored by loadRecord decides the destination: 1 opens the
                        // battle scene with mode 3 and music track 2, and anything else opens the
                        // game screen with mode -1 and track 1.
                        if(GameScreen2.saveMode == 1) {
                           gameCanvas.sceneLoader.startWithMode(this, gameCanvas.battle, (byte)3);
                           musicTrack = 2;
                        } else {
                           gameCanvas.sceneLoader.startWithMode(this, gameCanvas.gameScreen, (byte)-1);
                           musicTrack = 1;
                        }

                        this.playMusic(musicTrack);
                     }
                  }
                  break;
               case -4:
                  ++this.cursor;
                  this.cursor = (byte)(this.cursor % 3);
                  return;
               case -3:
                  // Adding 2 and taking the rest mod 3 steps back one place without going
                  // negative: 0 becomes 2 and 1 becomes 0.
                  this.cursor = (byte)(this.cursor + 2);
                  this.cursor = (byte)(this.cursor % 3);
            }

            return;
         case 6:
            switch (key) {
               case -7:
               case -6:
               case -5:
                  this.menuState = 3;
                  return;
               case -2:
                  this.scrollSpeed = -5;
                  return;
               case -1:
                  this.scrollSpeed = 5;
               default:
                  return;
            }
         case 7:
            switch (key) {
               case -6:
               case -5:
                  // Cursor 0 turns sound on and starts track 0 only if sound was off, so music
                  // already playing is not restarted; the other option turns sound off and stops
                  // the players.
                  if(this.cursor == 0) {
                     if(!soundEnabled) {
                        soundEnabled = true;
                        this.playMusic(0);
                     }
                  } else {
                     soundEnabled = false;
                     stopAllPlayers();
                  }

                  this.cursor = this.savedCursor;
                  this.menuState = 3;
                  return;
               case -7:
                  this.cursor = this.savedCursor;
                  this.menuState = 3;
               default:
                  return;
               case -4:
               case -3:
                  ++this.cursor;
                  this.cursor = (byte)(this.cursor % 2);
                  return;
            }
         case 8:
            switch (key) {
               case -7:
                  this.menuState = 3;
                  return;
               case -6:
               case -5:
                  try {
                     // The page on show picks which application property supplies the address:
                     // page 0 uses Tj1Url and page 1 uses Tj2Url.
                     if(frameCount == 0) {
                        gameCanvas.midlet.platformRequest(gameCanvas.midlet.getAppProperty("Tj1Url"));
                     } else {
                        gameCanvas.midlet.platformRequest(gameCanvas.midlet.getAppProperty("Tj2Url"));
                     }

                     return;
                  } catch (ConnectionNotFoundException e) {
                     e.printStackTrace();
                     return;
                  }
               case -4:
               case -3:
                  // Both left and right toggle between the two pages, 0 and 1.
                  frameCount = (frameCount + 1) % 2;
            }

            return;
         case 9:
            // Any key in the sound prompt first sets animTick to -64.
            animTick = -64;
            switch (key) {
               // -7 turns sound off and returns to the main menu without starting the scene
               // loader, then falls through to return; -5 does nothing in this state.
               case -7:
                  soundEnabled = false;
                  stopAllPlayers();
                  this.cursor = 0;
                  this.menuState = 3;
               case -5:
               default:
                  return;
               case -6:
                  // Both choices reset cursor to 0 and select state 3, then the scene loader is
                  // started with the menu screen and mode 3.
                  if(this.cursor == 0) {
                     soundEnabled = true;
                     this.playMusic(0);
                     this.cursor = 0;
                     this.menuState = 3;
                  } else {
                     soundEnabled = false;
                     stopAllPlayers();
                     this.cursor = 0;
                     this.menuState = 3;
                  }

                  gameCanvas.sceneLoader.startWithMode(this, gameCanvas.menu, (byte)3);
                  return;
               case -4:
                  this.cursor = (byte)((this.cursor + 1) % 2);
                  return;
               case -3:
                  this.cursor = (byte)((this.cursor + 1) % 2);
                  return;
            }
         case 10:
            this.menuState = 3;
            return;
         case 11:
            // Only -7 and -6 have effect in saveGame; any other key falls through and does
            // nothing.
            this.saveGame(key);
         case 0:
         case 1:
         case 2:
         default:
      }
   }

   /**
    * Draws the screen for the current state each frame and advances its counters; it uses the
    * graphics stored by enter, so enter must run first.
    */
   public final void tick() {
      ++this.tickCounter;

      switch (this.menuState) {
         case 0:
            graphics.setColor(16748544);
            graphics.fillRect(0, 0, 240, 320);
            // Centring example: a 100 px wide logo is drawn at x = (240 - 100) / 2 = 70.
            graphics.drawImage(this.logoImage, (240 - this.logoImage.getWidth()) / 2, (320 - this.logoImage.getHeight()) / 2, 0);
            ++animTick;
            // After 50 ticks the first logo is swapped for the second, the slot records are read
            // and the second splash (state 1) begins.
            if(animTick == 50) {
               animTick = 0;
               this.logoImage = null;
               this.logoImage = loadImage("/logo.png");
               loadRecords();
               this.menuState = 1;
            }

            return;
         case 1:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(this.logoImage, (240 - this.logoImage.getWidth()) / 2, (320 - this.logoImage.getHeight()) / 2, 0);
            ++animTick;
            // After another 50 ticks the logo reference is dropped and the sound prompt (state 9)
            // opens while the scene loader starts on the menu.
            if(animTick == 50) {
               animTick = 0;
               this.logoImage = null;
               this.cursor = 0;
               this.menuState = 9;
               gameCanvas.sceneLoader.start(this, gameCanvas.menu);
            }

            return;
         case 2:
         default:
            return;
         case 3:
            this.drawBackground();
            this.drawSlots(3, 95);
            this.drawSoftKeys(1, 0);
            return;
         case 4:
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(this.background, 0, 0, 0);
            drawTiledBackground(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.setFont(GameData.font);
            // Clipping to y 40..279 cuts off lines scrolled above or below the text area.
            graphics.setClip(0, 40, 240, 240);

            for(int i = 0; i < GameData.helpLines.length; ++i) {
               String line = GameData.helpLines[i];
               graphics.drawString(line, 120, this.textOffset + i * (GameData.fontHeight + 1), 17);
            }

            // Example: 30 lines at fontHeight 12 give scrollLimit 410, so pressing down can lower
            // the offset from 40 to 320 - 410 - 80 = -170 but no further.
            this.textOffset += this.scrollSpeed;
            // This clamps the offset so the text can move up to 40 px at most and down no further
            // than the end of the help text.
            this.textOffset = Math.min(40, Math.max(320 - this.scrollLimit - 80, this.textOffset));
            this.drawSoftKeys(2, 0);
            return;
         case 5:
            this.drawBackground();
            this.drawSlots(3, 95);
            // The footer differs by slot: an empty slot shows one image, and a used slot shows
            // three images plus its level number.
            GameScreen2.drawTitleBar(120, 289, 238);
            if(slotStates[this.cursor] < 0) {
               GameScreen2.drawClippedImage(graphics, images[68], 66, 296, 13, 13, 0, 0);
            } else {
               GameScreen2.drawClippedImage(graphics, images[20], 22, 296, 49, 13, 0, 0);
               GameScreen2.drawClippedImage(graphics, images[1], 66, 296, 25, 13, 0, 0);
               GameScreen2.drawClippedImage(graphics, images[60], 94, 300, 3, 6, 0, 0);
               drawNumber(slotLevels[this.cursor], 102, 298, 0, images[2], graphics);
            }

            return;
         case 6:
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(this.background, 0, 0, 0);
            drawTiledBackground(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.setFont(GameData.font);
            graphics.setClip(0, 40, 240, 240);

            for(int i = 0; i < GameData.aboutLines.length; ++i) {
               String line = GameData.aboutLines[i];
               graphics.drawString(line, 120, this.textOffset + i * (GameData.fontHeight + 1), 17);
            }

            this.textOffset += this.scrollSpeed;
            // The about page clamps against -scrollLimit + 80, but scrollLimit comes from the help
            // lines, so it follows the help text's length rather than aboutLines.
            this.textOffset = Math.min(40, Math.max(-this.scrollLimit + 80, this.textOffset));
            this.drawSoftKeys(2, 0);
            return;
         case 7:
            this.drawBackground();
            // The sound page reuses the slot graphics with two columns, one for each option.
            this.drawSlots(2, 95);
            this.drawSoftKeys(2, 0);
            return;
         case 8:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // animTick / 3 % 4 gives a 0..3 px offset that changes every three ticks, so the
            // arrows bob outward and back.
            graphics.drawImage(this.leftArrow, 5 - gameCanvas.animTick / 3 % 4, 154, 0);
            graphics.drawImage(this.rightArrow, 200 + gameCanvas.animTick / 3 % 4, 154, 0);
            // Page 0 shows shareImage above titles, and page 1 shows moreImage above introLines.
            graphics.drawImage(frameCount == 0?this.shareImage:this.moreImage, 120, 16, 17);
            graphics.setColor(16777215);
            graphics.setFont(GameData.font);

            for(int i = 0; i < (frameCount == 0?this.titles.length:this.introLines.length); ++i) {
               String line = frameCount == 0?this.titles[i]:this.introLines[i];
               // Text lines start at y 110 and are 20 px apart.
               graphics.drawString(line, 120, 110 + i * 20, 17);
            }

            graphics.setColor(65280);
            graphics.drawString("\u514d\u8d39\u4e0b\u8f7d", 0, 300, 0);
            // The right soft label is placed 2 * fontHeight px from the right edge of the screen.
            graphics.drawString("\u8fd4\u56de", 240 - (GameData.fontHeight << 1), 300, 0);
            return;
         case 9:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // The startup sound prompt draws its two options on a black screen.
            this.drawSlots(2, 0);
            this.drawSoftKeys(2, 0);
            return;
         case 10:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // State 10 shows only a black screen while frameCount counts frames; any key leaves
            // it.
            ++frameCount;
            return;
         case 11:
            this.drawBackground();
            GameScreen2.drawFrame(0, 145, 240, 30);
            // The question is centred vertically at (320 - fontHeight) / 2, inside the frame drawn
            // from y 145 to 175.
            drawText("\u662f\u5426\u8986\u76d6\u5f53\u524d\u5b58\u6863", 5257786, 16777215, 120, (320 - GameData.fontHeight) / 2, 17, graphics);
            this.drawSoftKeys(2, 0);
      }
   }

   public final void render() {
      switch (this.menuState) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 5:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         default:
            break;
         case 4:
         case 6:
            // States 4 and 6 stop the scroll each frame, so a key press moves the text by only one
            // step.
            this.scrollSpeed = 0;
            break;
      }

   }

   public final void enter(FontHolder canvas) {
      // Keeps the canvas and its graphics; tick draws only through this graphics reference.
      this.gameCanvas = canvas;
      this.graphics = canvas.graphics;
   }

   public final void update() {
      // Drops the menu images so their memory can be reclaimed; every drawing state that uses them
      // needs them assigned again before it runs.
      this.background = null;
      this.frontImage = null;
      this.backImage = null;
      this.slotSide = null;
      this.selectedSlotSide = null;
      this.selectedSlot = null;
      this.leftArrow = null;
      this.rightArrow = null;
      this.spareImage = null;
   }

   /**
    * Starts the first splash: the logo loaded here is what state 0 draws, and animTick is reset so
    * the 50-tick count starts from zero.
    */
   public final void loadLogo() {
      try {
         this.logoImage = Image.createImage("/qqlogo.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      animTick = 0;
      this.menuState = 0;
   }

   private void saveGame(int key) {
      switch (key) {
         case -7:
            this.setState((byte)3);
            break;
         case -6:
            try {
               // The store is opened without creating it; if opening fails, the exception is
               // printed and the new game is still started below.
               RecordStore store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", false);
               // Only an occupied slot is rewritten. Its state byte becomes -1, followed by
               // playTime, level 0, seven flag booleans and progress, 18 bytes in all.
               if(slotStates[currentSlot] >= 0) {
                  slotStates[currentSlot] = -1;
                  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                  DataOutputStream out = new DataOutputStream(bytes);
                  out.writeByte(-1);
                  out.writeLong(playTime);
                  out.writeByte(0);

                  for(int i = 0; i < 7; ++i) {
                     out.writeBoolean(FlagStore.flags[i]);
                  }

                  out.writeByte(FlagStore.progress);
                  byte[] data = bytes.toByteArray();
                  // Record ids start at 1, so slot 0 is stored in record 1.
                  store.setRecord(currentSlot + 1, data, 0, data.length);
               }

               store.closeRecordStore();
            } catch (Exception e) {
               e.printStackTrace();
            }

            // Flags 1, 2, 3 and 6 and progress are cleared for the new game; flags 0, 4 and 5 keep
            // their values, which loadRecords gathers from every slot.
            FlagStore.flags[1] = false;
            FlagStore.flags[2] = false;
            FlagStore.flags[3] = false;
            FlagStore.flags[6] = false;
            FlagStore.progress = 0;
            stopAllPlayers();
            frameCount = 0;
            GameScreen2.inventory = null;
            GameScreen2.party = null;
            scrollIndex = 0;
            level = 0;
            // The game screen opens with mode 1 after the inventory, party, scrollIndex and level
            // have been cleared.
            gameCanvas.sceneLoader.startWithMode(this, gameCanvas.gameScreen, (byte)1);
            animTick = 10;
         case -4:
         case -3:
      }
   }

   private static void loadRecords() {
      // Every slot starts as empty, so any slot that cannot be read stays shown as empty.
      for(int i = 0; i < slotStates.length; ++i) {
         slotStates[i] = -1;
         slotLevels[i] = -1;
      }

      RecordStore store;
      try {
         // Passing true creates the store if it does not exist yet.
         store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", true);
         if(store.getNumRecords() == 0) {
            // first run: three empty save slots followed by one settings record
            for(int i = 0; i < 3; ++i) {
               byte[] emptySlot = new byte[]{-1};
               store.addRecord(emptySlot, 0, emptySlot.length);
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The settings record holds a single int, 1.
            out.writeInt(1);
            byte[] data = bytes.toByteArray();
            bytes.close();
            out.close();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return;
         }
      } catch (Exception e) {
         // If the store cannot be opened or set up, every slot stays marked empty.
         return;
      }

      try {
         for(int i = 0; i < 3; ++i) {
            byte[] record = store.getRecord(i + 1);
            slotStates[i] = record[0];
            // Only records longer than the one-byte empty marker are parsed, in saveGame's order:
            // state, time, level, then seven booleans.
            if(record.length > 1) {
               ByteArrayInputStream bytes = new ByteArrayInputStream(record);
               DataInputStream in = new DataInputStream(bytes);
               in.skipBytes(1);
               slotTimes[i] = in.readLong();
               slotLevels[i] = in.readByte();
               // Of the seven booleans, only flags 0, 4 and 5 are read, and the others are
               // skipped. Flags are only ever set to true, so a flag that is set in any slot stays
               // set.
               if(in.readBoolean()) {
                  FlagStore.flags[0] = true;
               }

               in.skipBytes(3);
               if(in.readBoolean()) {
                  FlagStore.flags[4] = true;
               }

               if(in.readBoolean()) {
                  FlagStore.flags[5] = true;
               }

               in.skipBytes(1);
               byte savedProgress = in.readByte();
               // Progress keeps the highest value over all slots; for example, slots holding 2 and
               // 5 leave it at 5.
               if(FlagStore.progress < savedProgress) {
                  FlagStore.progress = savedProgress;
               }

               in.close();
            }

            if(record.length != 1) {
               // Bytes 1..4 are the top four bytes of the stored time; for example, 0, 0, 1, 0
               // gives 256 - 1 = 255.
               slotScores[i] = (record[1] << 24 | record[2] << 16 | record[3] << 8 | record[4] & 255) - 1;
            }
         }

         // The settings record is read, but its value is not used.
         store.getRecord(4);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Also counts frames in frameCount, which state 8 uses as its page index; state 8 does not call
    * this method, so its page index is left alone.
    */
   private void drawBackground() {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(this.background, 0, 0, 0);
      ++frameCount;
   }

   /**
    * Draws count columns 39 px apart and 19 px wide, each clipped so that it shows a different 19
    * px slice of a shared strip image. For example, with i = 1 the image is drawn at x 129 - 19 =
    * 110, so the clip exposes strip pixels 19..37.
    */
   private void drawSlots(int count, int y) {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(this.leftArrow, 30 - gameCanvas.animTick / 3 % 4, y + 141, 0);
      graphics.drawImage(this.rightArrow, 178 + gameCanvas.animTick / 3 % 4, y + 141, 0);
      if(this.menuState == 9 || this.menuState == 7) {
         for(int i = 0; i < count; ++i) {
            if(this.cursor == i) {
               // The selected column gets a taller clip, 106 px from y + 93, while other columns
               // get 76 px from y + 108.
               graphics.setClip(90 + i * 39, y + 141 - 48, 19, 106);
               graphics.drawImage(this.selectedSlot, 90 + i * 39, y + 141 - 48, 0);
               graphics.setClip(90 + i * 39, y + 141 - 33, 19, 76);
               graphics.drawImage(this.selectedSlotSide, 90 + i * 39 - i * 19, y + 141 - 33, 0);
            } else {
               graphics.setClip(90 + i * 39, y + 141 - 33, 19, 76);
               graphics.drawImage(this.slotSide, 90 + i * 39 - i * 19, y + 141 - 33, 0);
            }
         }
      }

      if(this.menuState == 3) {
         // The main menu shows three columns; column cursor - selectedIndex is highlighted and
         // column i shows slice i + selectedIndex. For example, cursor 4 with selectedIndex 3
         // highlights column 1 at x 109.
         graphics.setClip(70 + (this.cursor - selectedIndex) * 39, y + 141 - 48, 19, 106);
         graphics.drawImage(this.selectedSlot, 70 + (this.cursor - selectedIndex) * 39, y + 141 - 48, 0);
         for(int i = 0; i < 3; ++i) {
            if(i == this.cursor - selectedIndex) {
               graphics.setClip(70 + i * 39, y + 141 - 33, 19, 76);
               graphics.drawImage(this.frontImage, 70 + i * 39 - (i + selectedIndex) * 19, y + 141 - 33, 0);
            } else {
               graphics.setClip(70 + i * 39, y + 141 - 33, 19, 76);
               graphics.drawImage(this.backImage, 70 + i * 39 - (i + selectedIndex) * 19, y + 141 - 33, 0);
            }
         }
      }

      // The slot screen starts at x 70 and uses slices i + 2, so its three columns show slices
      // 2..4 of the strip.
      if(this.menuState == 5) {
         for(int i = 0; i < count; ++i) {
            if(this.cursor == i) {
               graphics.setClip(70 + i * 39, y + 141 - 48, 19, 106);
               graphics.drawImage(this.selectedSlot, 70 + i * 39, y + 141 - 48, 0);
               graphics.setClip(70 + i * 39, y + 141 - 33, 19, 76);
               graphics.drawImage(this.selectedSlotSide, 70 + i * 39 - (i + 2) * 19, y + 141 - 33, 0);
            } else {
               graphics.setClip(70 + i * 39, y + 141 - 33, 19, 76);
               graphics.drawImage(this.slotSide, 70 + i * 39 - (i + 2) * 19, y + 141 - 33, 0);
            }
         }

         GameScreen2.drawCursorArrow(181, 296);
         GameScreen2.drawClippedImage(graphics, images[39], 199, 298, 25, 13, 0, 13);
      }

   }

   public final void loadHero(int index) {
      DataInputStream in;
      // scrollIndex 0 reads heroes from lj99.dat; any other value reads them from lj.dat.
      if(scrollIndex == 0) {
         in = new DataInputStream(this.getClass().getResourceAsStream("/lj99.dat"));
      } else {
         in = new DataInputStream(this.getClass().getResourceAsStream("/lj.dat"));
      }

      // each hero entry is a fixed 52-byte row after a one-byte header
      try {
         in.readByte();
         // Row index starts after the header byte; for example, index 3 begins at byte 1 + 3 * 52
         // = 157.
         in.skipBytes(index * 52);
         this.rowData = new byte[52];
         in.readFully(this.rowData, 0, this.rowData.length);
         in.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      DataInputStream data = new DataInputStream(new ByteArrayInputStream(this.rowData));
      if(GameScreen2.party == null) {
         GameScreen2.party = new Vector();
      }

      // The fields below use exactly 52 bytes: 9 bytes, 10 shorts, 10 ability and unlock bytes, 5
      // more bytes and 4 equipment shorts.
      Hero hero = new Hero();

      try {
         // heroId is later used as the hero's position in the party, so heroes must be added in
         // index order into an empty party for the bonuses to reach the right hero.
         hero.heroId = (byte)index;
         hero.classId = data.readByte();
         hero.level = data.readByte();
         hero.portraitId = data.readByte();
         hero.spriteId = data.readByte();
         hero.elementId = data.readByte();
         hero.rank = data.readByte();
         hero.armorType = data.readByte();
         hero.accessoryType = data.readByte();
         hero.unitType = data.readByte();
         hero.hp = data.readShort();
         hero.stamina = data.readShort();
         // Flag 3 forces stamina to 999, the same cap that applyItemBonus keeps.
         if(FlagStore.flags[3]) {
            hero.stamina = 999;
         }

         hero.attack = data.readShort();
         hero.experience = data.readShort();
         // Experience is read only to move the stream forward; every hero starts with none.
         hero.experience = 0;
         hero.defense = data.readShort();
         hero.speed = data.readShort();
         hero.magic = data.readShort();
         hero.spirit = data.readShort();
         hero.luck = data.readShort();
         hero.mana = data.readShort();
         hero.ability1 = data.readByte();
         hero.ability2 = data.readByte();
         hero.ability3 = data.readByte();
         hero.ability4 = data.readByte();
         hero.ability5 = data.readByte();
         hero.unlockLevel1 = data.readByte();
         hero.unlockLevel2 = data.readByte();
         hero.unlockLevel3 = data.readByte();
         hero.unlockLevel4 = data.readByte();
         hero.unlockLevel5 = data.readByte();
         hero.extraAbility1 = data.readByte();
         hero.mount = data.readByte();
         hero.extraAbility2 = data.readByte();
         hero.charmId = data.readByte();
         hero.statusCount = data.readByte();
         hero.weaponSlot = data.readShort();
         hero.armorSlot = data.readShort();
         hero.accessorySlot = data.readShort();
         hero.charmSlot = data.readShort();
         // The hero is added to the party before the bonuses are applied, because applyItemBonus
         // finds the hero in the party by position.
         GameScreen2.party.addElement(hero);
         applyItemBonus(hero.heroId, hero.weaponSlot);
         applyItemBonus(hero.heroId, hero.armorSlot);
         applyItemBonus(hero.heroId, hero.accessorySlot);
         applyItemBonus(hero.heroId, hero.charmSlot);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Adds one equipped item's stat bonuses to the party member at heroIndex; only positive bonuses
    * are added.
    */
   private static void applyItemBonus(int heroIndex, int itemId) {
      // A negative id means the equipment slot is empty.
      if(itemId < 0) {
         return;
      }

      // ids 0..51 are weapons
      if(itemId >= 0 && itemId <= 51) {
         // A weapon replaces the hero's element, and replaces an extra ability only when the
         // weapon defines one above zero.
         GameScreen2.party.elementAt(heroIndex).elementId = GameData.items[itemId].element;
         if(GameData.items[itemId].firstAbility > 0) {
            GameScreen2.party.elementAt(heroIndex).extraAbility1 = GameData.items[itemId].firstAbility;
         }

         if(GameData.items[itemId].secondAbility > 0) {
            GameScreen2.party.elementAt(heroIndex).extraAbility2 = GameData.items[itemId].secondAbility;
         }
      }

      if(GameData.items[itemId].hpBonus > 0) {
         GameScreen2.party.elementAt(heroIndex).hp += GameData.items[itemId].hpBonus;
      }

      if(GameData.items[itemId].staminaBonus > 0) {
         GameScreen2.party.elementAt(heroIndex).stamina += GameData.items[itemId].staminaBonus;
         // Stamina is capped at 999; for example, 990 plus a bonus of 20 gives 999. The other
         // stats have no cap here.
         GameScreen2.party.elementAt(heroIndex).stamina = (short)Math.min(999, GameScreen2.party.elementAt(heroIndex).stamina);
      }

      if(GameData.items[itemId].attackBonus > 0) {
         GameScreen2.party.elementAt(heroIndex).attack += GameData.items[itemId].attackBonus;
      }

      if(GameData.items[itemId].defenseBonus > 0) {
         GameScreen2.party.elementAt(heroIndex).defense += GameData.items[itemId].defenseBonus;
      }

      if(GameData.items[itemId].speedBonus > 0) {
         GameScreen2.party.elementAt(heroIndex).speed += GameData.items[itemId].speedBonus;
      }

      if(GameData.items[itemId].magicBonus > 0) {
         GameScreen2.party.elementAt(heroIndex).magic += GameData.items[itemId].magicBonus;
      }

      if(GameData.items[itemId].spiritBonus > 0) {
         GameScreen2.party.elementAt(heroIndex).spirit += GameData.items[itemId].spiritBonus;
      }

      if(GameData.items[itemId].luckBonus > 0) {
         GameScreen2.party.elementAt(heroIndex).luck += GameData.items[itemId].luckBonus;
      }

      if(GameData.items[itemId].manaBonus > 0) {
         GameScreen2.party.elementAt(heroIndex).mana += GameData.items[itemId].manaBonus;
      }

   }

   public static void resetGame() {
      // A new game gets 3 of item 101 and 1000 money.
      GameScreen2.addItemCount((short)101, 3);
      Unit.money = 1000;
   }
}
