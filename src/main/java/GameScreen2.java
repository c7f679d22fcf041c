/*
 * Runs the story, menu, shop, equipment and save screens: handleKey changes state for each key
 * code according to menuState, and tick, called once per frame, draws that state and advances its
 * animation or switches state when a counter runs out. The static fields party, inventory,
 * shownItems, selectedItem, script and transition are shared by both paths and by the static
 * helpers, which rebuild shownItems from inventory by item-id range and reset selectedItem to
 * null. State 1 steps through GameDataLoader.actions and hands off to dialogue, captions, titles,
 * credits or the main menu; dialogue, captions and titles return to 1 when they finish. Menus
 * slide in while transition counts from 22 down to 0, and act on the chosen row only after a key
 * sets transition to -1 and it has counted down to -22. enter has to run before any drawing,
 * because the draw methods use the static graphics field it copies from the canvas.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen2 extends GameScreen {

	// Layout of the two-line dialogue text box
	private static int charsPerLine = 220 / GameData.fontHeight;
	/**
	 * Centres a row of charsPerLine glyphs, each taken as fontHeight pixels wide, in the 240-pixel
	 * screen: with fontHeight 12, charsPerLine is 220 / 12 = 18 and textX is (240 - 216) / 2 = 12.
	 */
	private static int textX = (240 - GameScreen2.charsPerLine * GameData.fontHeight) / 2;
	/**
	 * Top of the first text line, two font heights above a baseline 47 pixels up from 307: with
	 * fontHeight 12 it is 307 - 24 - 47 = 236, and drawDialogue draws the second line fontHeight +
	 * 3 pixels lower.
	 */
	private static int textY = 307 - (GameData.fontHeight << 1) - 47;
	/**
	 * Only ever cleared, in releaseImages.
	 */
	private Image[][] frameImages;
	/**
	 * Drawn centred by drawDialogFrame when it is called with side 2; while it is null that call
	 * draws nothing.
	 */
	public Image overlayImage;
	/**
	 * Indexed by backgroundIndex in drawBackdrop and drawHeaderArt; drawHeaderArt allocates an
	 * empty six-slot array when this is null.
	 */
	static Image[] backgroundImages = null;
	/**
	 * Set from an action of kind 7 and written into the save record when saveMode is 0.
	 */
	public static byte backgroundIndex;
	/**
	 * Selects the 13-pixel-high row of images[51] that drawSideSlot and drawHeaderArt show as the
	 * location label.
	 */
	public static byte labelIndex;
	/**
	 * 0 makes saveGame write the two backdrop bytes; any other value makes it store the battle's
	 * state. After loadRecord a value of 1 resumes in the battle screen, and releaseImages keeps
	 * the portraits while it is -1.
	 */
	public static byte saveMode;
	/**
	 * Row of script being shown in dialogue or title states; handleKey advances it and it is reset
	 * to 0 when a script ends.
	 */
	static byte scriptIndex = 0;
	/**
	 * Shared counter: number of revealed characters in dialogue, fade step 0 to 14 in caption
	 * states, a two-frame delay from -2 in the title state, and the closing frame in state 10.
	 */
	static short textPos = -2;
	/**
	 * Set by drawDialogue once a full page or the whole line is revealed; dialogue keys are
	 * ignored until it is true.
	 */
	static boolean textDone;
	/**
	 * For dialogue each row is a numeric code string followed by the text; for the caption states
	 * each row is the list of lines shown together.
	 */
	static String[][] script = null;
	static String[][] sceneScript;
	private String[] credits;
	/**
	 * Becomes true once the ending text has scrolled past the top, after which any key leaves the
	 * credits.
	 */
	private boolean creditsDone = false;
	public static Vector<Hero> party;
	private static Hero selectedHero;
	/**
	 * Unit built from selectedHero for drawing; it is rebuilt after every hero change and every
	 * equip so the shown stats match.
	 */
	private static Unit heroState;
	/**
	 * Entries are Battle objects carrying itemId and a count capped at 99 by the add helpers.
	 */
	public static Vector inventory = null;
	/**
	 * Reused by every filter: each clears it and refills it from inventory or the shop table, so a
	 * list in use is replaced whenever another filter runs.
	 */
	public static Vector shownItems = new Vector();
	private static Enumeration itemIterator;
	/**
	 * Also the loop variable of the inventory helpers, which set it to null when they finish, so a
	 * caller cannot rely on it surviving one of those calls.
	 */
	public static Battle selectedItem;
	/**
	 * Units chosen in the buy or sell dialog; reset to 0 on confirm and on back.
	 */
	public int quantity = 0;
	/**
	 * Menu slide counter: a positive value counts down to 0 while the menu slides in; a key sets
	 * -1, tick counts on to -22, then resets it to 0 and acts on frameCount or, with selectedIndex
	 * -3, goes back.
	 */
	public static int transition = 10;
	public static Entity world;
	public static Camera camera = new Camera();
	/**
	 * Speaker id (the thousands part of a line's code) whose portrait stands on the left, or -1
	 * for none; rightPortrait is the same for the right side.
	 */
	byte leftPortrait = -1;
	byte rightPortrait = -1;
	/**
	 * 0 and 1 slide a new speaker in on the left or right, 2 and 3 mean the left or right speaker
	 * is shown and text is revealed, -1 means no dialogue.
	 */
	byte portraitMode = -1;
	/**
	 * Counts the first two frames of a dialogue line, during which drawDialogue only calls
	 * drawDialogFrame with side 3 and then 2.
	 */
	private byte openStep = 0;
	/**
	 * Caption colour: each fade step adds 986895 (0x0F0F0F), raising every channel by 15, so 14
	 * steps from black reach 0xD2D2D2 in the low 24 bits used for drawing.
	 */
	private int fadeColor;
	/**
	 * Second colour for state 9, raised by 263172 (0x040404) per step alongside fadeColor and
	 * passed to drawText.
	 */
	private int fadeOffset;
	/**
	 * Set by a key in states 3 and 9 to make the current caption fade back out.
	 */
	private boolean fadeOutScript;
	/**
	 * Row of script shown by the caption states; after the last row they reset it to 0 and return
	 * to state 1.
	 */
	private int captionIndex;

	/**
	 * The world Entity is created here with a reference back to this screen; menuState and phase
	 * start at 0, where neither handleKey nor tick does anything.
	 */
	public GameScreen2() {
		world = new Entity(this);
		this.menuState = 0;
		this.phase = 0;
	}

	/**
	 * Copies the canvas and its Graphics into the static fields that handleKey, tick and all draw
	 * helpers use.
	 */
	public final void enter(FontHolder canvas) {
		GameScreen2.gameCanvas = canvas;
		graphics = canvas.graphics;
	}

	/**
	 * Clearing world.level first makes the null check always pass, so the chapter's level is
	 * reloaded from "/6/<chapter>.pak" on every call; the camera is centred on tile 93 only while
	 * its tile is still 0.
	 */
	public final void loadChapter(short chapter) {
		world.level = null;
		world.id = chapter;
		if (world.level == null) {
			world.level = new Level("/6/" + chapter + ".pak", world.id);
			if (camera.tile == 0) {
				camera.centerOnTile((short) 93);
			}
		}
	}

	/**
	 * Drops image references so they can be reclaimed. Portraits are rebuilt as 30 empty slots
	 * unless saveMode is -1.
	 */
	public final void releaseImages() {
		if (backgroundImages != null) {
			for (int i = 0; i < backgroundImages.length; i++) {
				if (backgroundImages[i] != null) {
					backgroundImages[i] = null;
				}
			}
		}
		backgroundImages = null;
		frameImages = null;
		overlayImage = null;
		// With saveMode -1 the existing portraits array and its images are left in place.
		if (saveMode != -1) {
			if (portraits != null) {
				for (int i = 0; i < portraits.length; i++) {
					portraits[i] = null;
				}
			}
			portraits = null;
			portraits = new Image[30];
		}
	}

	/**
	 * Key codes used throughout: -6 confirms, -7 goes back, -2 and -1 move a row forward and
	 * backward, -4 and -3 move a category or hero forward and backward, and 0 counts as no key in
	 * the story states.
	 */
	public final void handleKey(int key) {
		switch (this.menuState) {
		// Trade message: a confirm returns at once to the list stored in mode instead of waiting
		// for drawTradeDone's counter.
		case -19:
			if (key == -6) {
				animTick = 0;
				setState(mode);
			}
			return;
		// No input while the no-money message, the save animation or the saved confirmation is
		// showing.
		case -18:
		case -17:
		case -16:
			return;
		case -15:
			handleLoadKey(key);
			return;
		case -14:
			handleSaveKey(key);
			return;
		case -13:
			// Sound on / off
			switch (key) {
			// Back starts the slide-out with selectedIndex -3, which tick turns into a return to
			// the system menu.
			case -7:
				transition = -1;
				selectedIndex = -3;
				break;
			case -6:
				// Row 0 turns sound on and starts track 1, row 1 turns it off and stops all
				// players; choosing the current setting does nothing.
				switch (frameCount) {
				case 0:
					if (!soundEnabled) {
						soundEnabled = true;
						this.musicTrack = 1;
						this.playMusic(this.musicTrack);
					}
					break;
				case 1:
					if (soundEnabled) {
						soundEnabled = false;
						this.stopAllPlayers();
					}
					break;
				}
				break;
			case -2:
				frameCount = (frameCount + 1) % 2;
				break;
			case -1:
				frameCount = (frameCount + 1) % 2;
				break;
			}
			return;
		case -12:
			// Buy / sell quantity dialog
			switch (key) {
			case -7:
				quantity = 0;
				setState(mode);
				break;
			case -6:
				// Buying subtracts the full price of what the stack of 99 takes, and selling adds a
				// quarter of it. Integer division floors per unit, so a price of 10 sells for 2 each.
				if (mode == -10 && quantity > 0) {
					// If the item is already held, quantity is lowered so the stack stays at 99,
					// and only that amount is paid for: holding 95 and buying 10 charges for 4.
					for (int i = 0; i < inventory.size(); i++) {
						Battle held = (Battle) inventory.elementAt(i);
						if (held.itemId == selectedItem.itemId && quantity > 99 - held.count) {
							quantity = 99 - held.count;
						}
					}
					Unit.money -= GameData.items[selectedItem.itemId].price * quantity;
					addItemCount(selectedItem.itemId, quantity);
					animTick = 30;
					setState((byte) -19);
				} else if (mode == -11 && quantity > 0) {
					Unit.money += GameData.items[selectedItem.itemId].price / 4 * quantity;
					// After the stack shrinks or disappears, selectCategory rebuilds the sell list
					// for the tab in frameCount.
					consumeItem(selectedItem.itemId, 0, quantity);
					selectCategory(frameCount);
					animTick = 30;
					setState((byte) -19);
				}
				quantity = 0;
				// Keeps the cursor on the last row when a sold-out entry has vanished from the
				// list.
				if (this.pageIndex >= shownItems.size()) {
					this.pageIndex = shownItems.size() - 1;
				}
				break;
			case -4:
				if (mode == -10) {
					// A buy step is allowed only while one more unit is affordable and under 99:
					// at price 30 with 100 money quantity stops at 3, since 4 units would cost
					// 120.
					if (GameData.items[selectedItem.itemId].price * (quantity + 1) <= Unit.money
							&& quantity < 99) {
						quantity++;
					}
				} else if (mode == -11 && selectedItem.count > quantity) {
					quantity++;
				}
				break;
			case -3:
				if (quantity > 0) {
					quantity--;
				}
				break;
			}
			return;
		case -11:
			// Sell list
			switch (key) {
			case -7:
				// frameCount takes back the shop-menu row saved in selectedIndex, and transition
				// 22 slides the shop menu in again.
				frameCount = selectedIndex;
				selectedItem = null;
				shownItems.removeAllElements();
				transition = 22;
				setState((byte) -6);
				break;
			case -6:
				if (!shownItems.isEmpty()) {
					// mode records which list opened the dialog, so setState(mode) returns to it
					// afterwards.
					mode = -11;
					selectedItem = (Battle) shownItems.elementAt(pageIndex);
					setState((byte) -12);
				}
				break;
			case -4:
				// Five tabs wrap around: from tab 4, the next key gives (4 + 1) % 5 = 0, and from
				// tab 0, the previous key gives (0 + 4) % 5 = 4.
				frameCount = (frameCount + 1) % 5;
				selectCategory(frameCount);
				break;
			case -3:
				frameCount = (frameCount + 4) % 5;
				selectCategory(frameCount);
				break;
			case -2:
				if (!shownItems.isEmpty()) {
					// Seven is the number of rows drawShop shows at once.
					pageIndex = moveCursor(1, shownItems.size(), 7, pageIndex);
				}
				break;
			case -1:
				if (!shownItems.isEmpty()) {
					pageIndex = moveCursor(0, shownItems.size(), 7, pageIndex);
				}
				break;
			}
			return;
		case -10:
			// Buy list
			switch (key) {
			case -7:
				frameCount = selectedIndex;
				shownItems.removeAllElements();
				selectedItem = null;
				transition = 22;
				setState((byte) -6);
				break;
			case -6:
				if (!shownItems.isEmpty()) {
					selectedItem = (Battle) shownItems.elementAt(pageIndex);
					mode = -10;
					// When even one unit costs more than the money held, the no-money message
					// shows for 20 frames instead of the dialog.
					if (GameData.items[selectedItem.itemId].price > Unit.money) {
						selectedItem = null;
						animTick = 20;
						setState((byte) -18);
					} else {
						setState((byte) -12);
					}
				}
				break;
			case -4:
				pageIndex = 0;
				scrollOffset = 0;
				// loadShopStock replaces the list with fresh entries of count 1 from the shop
				// table for the new tab.
				loadShopStock(frameCount = (frameCount + 1) % 5);
				break;
			case -3:
				pageIndex = 0;
				scrollOffset = 0;
				loadShopStock(frameCount = (frameCount + 4) % 5);
				break;
			case -2:
				if (!shownItems.isEmpty()) {
					pageIndex = moveCursor(1, shownItems.size(), 7, pageIndex);
				}
				break;
			case -1:
				if (!shownItems.isEmpty()) {
					pageIndex = moveCursor(0, shownItems.size(), 7, pageIndex);
				}
				break;
			}
			return;
		case -9:
			// Any key dismisses the "nothing to equip" message and returns to the hero's slots.
			setState((byte) -4);
			return;
		case -8:
			// Choose an item to equip
			switch (key) {
			case -6: {
				// Ids 0-51 are weapons, 52-72 armour, 73-85 accessories and 86-95 charms; for an
				// occupied slot a temporary one-unit entry for the old id is unequipped first,
				// taking its bonuses off and returning it to inventory, before the new item is
				// equipped and removed from inventory.
				selectedItem = (Battle) shownItems.elementAt(frameCount);
				Battle item = (Battle) shownItems.elementAt(frameCount);
				Hero hero = selectedHero;
				if (item.itemId >= 0 && item.itemId <= 51) {
					if (hero.weaponSlot == -1) {
						equip(hero, item, false);
					} else {
						Battle old = new Battle();
						old.itemId = hero.weaponSlot;
						old.count = 1;
						old.flag = 0;
						equip(hero, old, true);
						equip(hero, item, false);
					}
					hero.weaponSlot = item.itemId;
				} else if (item.itemId >= 52 && item.itemId <= 72) {
					if (hero.armorSlot == -1) {
						equip(hero, item, false);
					} else {
						Battle old = new Battle();
						old.itemId = hero.armorSlot;
						old.count = 1;
						old.flag = 0;
						equip(hero, old, true);
						equip(hero, item, false);
					}
					hero.armorSlot = item.itemId;
				} else if (item.itemId >= 73 && item.itemId <= 85) {
					if (hero.accessorySlot == -1) {
						equip(hero, item, false);
					} else {
						Battle old = new Battle();
						old.itemId = hero.accessorySlot;
						old.count = 1;
						old.flag = 0;
						equip(hero, old, true);
						equip(hero, item, false);
					}
					hero.accessorySlot = item.itemId;
				} else if (item.itemId >= 86 && item.itemId <= 95) {
					if (hero.charmSlot == -1) {
						equip(hero, item, false);
					} else {
						Battle old = new Battle();
						old.itemId = hero.charmSlot;
						old.count = 1;
						old.flag = 0;
						equip(hero, old, true);
						equip(hero, item, false);
					}
					hero.charmSlot = item.itemId;
				}
				// Rebuilt so the details panel shows the hero's new stats.
				heroState = new Unit(selectedHero);
			}
			// after equipping, leave the list like the back key does
			case -7:
				scrollOffset = 0;
				selectedItem = null;
				shownItems.removeAllElements();
				frameCount = selectedIndex;
				setState((byte) -4);
				break;
			case -2:
				// Four is the number of rows the equip list draws; selectedItem follows the cursor
				// so the stats panel describes it.
				frameCount = moveCursor(1, shownItems.size(), 4, frameCount);
				selectedItem = (Battle) shownItems.elementAt(frameCount);
				break;
			case -1:
				frameCount = moveCursor(0, shownItems.size(), 4, frameCount);
				selectedItem = (Battle) shownItems.elementAt(frameCount);
				break;
			}
			return;
		case -7:
			// System menu
			if (transition == 0) {
				switch (key) {
				case -7:
					transition = -1;
					selectedIndex = -3;
					break;
				case -6:
					switch (frameCount) {
					case 0:
						// Row 0 slides out and tick then opens the sound menu.
						selectedIndex = frameCount;
						transition = -1;
						break;
					case 1:
						selectedIndex = frameCount;
						// Rows 1 and 2 act on GameMenu.currentSlot at once instead of opening the
						// slot list: loading resumes the game directly, and saving starts the save
						// animation.
						frameCount = GameMenu.currentSlot;
						handleLoadKey(-6);
						break;
					case 2:
						selectedIndex = frameCount;
						frameCount = GameMenu.currentSlot;
						handleSaveKey(-6);
						setState((byte) -16);
						break;
					case 3:
						// Row 3 slides out and tick then resets the session and returns to the
						// title menu.
						transition = -1;
						break;
					}
					break;
				case -2:
					frameCount = (frameCount + 1) % 4;
					break;
				case -1:
					frameCount = (frameCount + 3) % 4;
					break;
				}
			}
			return;
		case -6:
			// Shop menu: buy / sell
			if (transition == 0) {
				switch (key) {
				case -7:
					transition = -1;
					selectedIndex = -3;
					break;
				case -6:
					// Confirm slides out; tick then opens the buy list for row 0 or the sell list
					// for row 1.
					transition = -1;
					break;
				case -2:
				case -1:
					frameCount = (frameCount + 1) % 2;
					break;
				}
			}
			return;
		case -5:
			// Item list
			switch (key) {
			case -7:
				// Back returns to the main menu with its cursor on row 3, the item entry.
				frameCount = 3;
				transition = 22;
				setState((byte) -1);
				break;
			case -6:
				break;
			case -4:
				frameCount = (frameCount + 1) % 5;
				selectCategory(frameCount);
				break;
			case -3:
				frameCount = (frameCount + 4) % 5;
				selectCategory(frameCount);
				break;
			case -2:
				if (!shownItems.isEmpty()) {
					pageIndex = moveCursor(1, shownItems.size(), 7, pageIndex);
				}
				break;
			case -1:
				if (!shownItems.isEmpty()) {
					pageIndex = moveCursor(0, shownItems.size(), 7, pageIndex);
				}
				break;
			}
			return;
		case -4:
			// Equipment slots of a hero
			switch (key) {
			case -7:
				frameCount = 2;
				pageIndex = 0;
				selectedHero = null;
				heroState = null;
				transition = 22;
				setState((byte) -1);
				break;
			case -6:
				// pageIndex is the highlighted slot: 0 weapon, 1 armour, 2 accessory, 3 charm;
				// each builds shownItems from inventory with what this hero may wear.
				switch (pageIndex) {
				case 0: {
					byte rank = selectedHero.rank;
					if (shownItems == null) {
						shownItems = new Vector();
					} else if (!shownItems.isEmpty()) {
						shownItems.removeAllElements();
					}
					itemIterator = inventory.elements();
					while (itemIterator.hasMoreElements()) {
						selectedItem = (Battle) itemIterator.nextElement();
						// Weapons are split by the hero's rank: rank 0 takes ids 0-19, rank 1 ids
						// 20-39, rank 2 ids 40-51; any other rank lists none.
						switch (rank) {
						case 0:
							if (selectedItem.itemId <= 19)
								shownItems.addElement(selectedItem);
							break;
						case 1:
							if (selectedItem.itemId >= 20 && selectedItem.itemId <= 39)
								shownItems.addElement(selectedItem);
							break;
						case 2:
							if (selectedItem.itemId >= 40 && selectedItem.itemId <= 51)
								shownItems.addElement(selectedItem);
							break;
						}
					}
					selectedItem = null;
					break;
				}
				case 1:
					filterArmorOfType(selectedHero.armorType);
					break;
				case 2:
					filterAccessoriesOfType(selectedHero.accessoryType);
					break;
				case 3:
					filterCharmSlot(8);
					break;
				}
				// An empty list shows the "nothing to equip" message instead of the equip list.
				if (shownItems.size() <= 0) {
					setState((byte) -9);
					break;
				}
				scrollOffset = 0;
				selectedItem = (Battle) shownItems.elementAt(0);
				// The hero position in frameCount is kept in selectedIndex while frameCount
				// becomes the list cursor, and both leave paths of the equip list restore it.
				selectedIndex = frameCount;
				frameCount = 0;
				setState((byte) -8);
				break;
			case -4:
				// Heroes cycle only among the party indices listed in partyGroups[scrollIndex]:
				// with three entries, moving forward from 2 gives 0 and moving back from 0 gives
				// (0 + 3 - 1) % 3 = 2.
				frameCount = (frameCount + 1) % GameData.partyGroups[scrollIndex].length;
				selectedHero = party.elementAt(GameData.partyGroups[scrollIndex][frameCount]);
				heroState = new Unit(selectedHero);
				break;
			case -3:
				frameCount = (frameCount + GameData.partyGroups[scrollIndex].length - 1)
						% GameData.partyGroups[scrollIndex].length;
				selectedHero = party.elementAt(GameData.partyGroups[scrollIndex][frameCount]);
				heroState = new Unit(selectedHero);
				break;
			case -2:
				pageIndex = (pageIndex + 1) % 4;
				break;
			case -1:
				pageIndex = (pageIndex + 3) % 4;
				break;
			}
			return;
		case -3:
			switch (key) {
			// Back from the details view returns to the main menu with row 1 highlighted.
			case -7:
				frameCount = 1;
				selectedHero = null;
				heroState = null;
				transition = 22;
				setState((byte) -1);
				break;
			case -6:
			case -2:
			case -1:
				break;
			case -4:
				frameCount = (frameCount + 1) % GameData.partyGroups[scrollIndex].length;
				selectedHero = party.elementAt(GameData.partyGroups[scrollIndex][frameCount]);
				heroState = new Unit(selectedHero);
				break;
			case -3:
				frameCount = (frameCount + GameData.partyGroups[scrollIndex].length - 1)
						% GameData.partyGroups[scrollIndex].length;
				selectedHero = party.elementAt(GameData.partyGroups[scrollIndex][frameCount]);
				heroState = new Unit(selectedHero);
				break;
			}
			return;
		case -2:
			return;
		case -1:
			// Main menu
			if (transition == 0) {
				switch (key) {
				case -7:
					// Back opens the flag menu (state 97) and stores -1 in mode, the state it
					// returns to.
					selectedIndex = 5;
					mode = -1;
					setState((byte) 97);
					break;
				case -6:
					scrollOffset = 0;
					// With scrollIndex 1, row 0 is held back until flag 0 is set: its name is
					// wrapped to 240 pixels and shown by the battle screen's message state
					// instead.
					if (scrollIndex == 1 && frameCount == 0 && !FlagStore.flags[0]) {
						selectedIndex = 5;
						mode = -1;
						gameCanvas.battle.pendingText = wrapText(FlagStore.flagNames[frameCount], 240,
								GameData.font);
						setState((byte) 96);
						break;
					}
					transition = -1;
					break;
				case -2:
					frameCount = (frameCount + 1) % 7;
					break;
				case -1:
					frameCount = (frameCount + 6) % 7;
					break;
				}
			}
			return;
		case 2:
			// Dialogue: reveal text, then advance to the next line
			if (textDone && key != 0) {
				// A key at a full page moves textPos one past the page boundary, so drawDialogue
				// reveals the next page: with 18 characters per line, textPos 36 becomes 37 and
				// the text from character 36 starts to appear.
				if (textPos < script[scriptIndex][1].length()) {
					textPos++;
					return;
				}
				// After the last line, state 10 closes the box; animTick -10 drives the portrait
				// slide-out there.
				if (++scriptIndex >= script.length) {
					textPos = 0;
					animTick = -10;
					setState((byte) 10);
				} else {
					// A line's code holds the speaker in its thousands and the side in its
					// hundreds: 2105 is speaker 2, side 1; a speaker already standing on a side
					// keeps it, with no slide-in.
					int code = Integer.parseInt(script[scriptIndex][0]);
					if (leftPortrait == code / 1000) {
						portraitMode = 2;
					} else if (rightPortrait == code / 1000) {
						portraitMode = 3;
					} else {
						if (portraitMode == 2 || portraitMode == 3) {
							// animTick is reset only when a speaker was already shown, so the new
							// slide starts from its first frame.
							animTick = 0;
						}
						portraitMode = (byte) (code % 1000 / 100);
					}
					textPos = 0;
				}
				textDone = false;
			}
			return;
		case 3:
			if (key != 0) {
				fadeOutScript = true;
			}
			return;
		case 4:
			if (key != 0) {
				textPos = -2;
				scriptIndex = 0;
				setState((byte) 1);
			}
			return;
		case 8:
			// Once the credits have scrolled off, any key clears the script, the session and the
			// level, and returns to the title menu in its mode 1.
			if (key != 0 && creditsDone) {
				resetScriptState();
				resetSession();
				scrollIndex = 0;
				level = 0;
				world.level = null;
				frameCount = 0;
				gameCanvas.menu.mode = 1;
				gameCanvas.sceneLoader.startWithMode(this, gameCanvas.menu, (byte) 3);
			}
			return;
		case 9:
			if (key != 0) {
				fadeOutScript = true;
			}
			return;
		case 11:
			if (key != 0) {
				animTick = 0;
				textPos = -2;
				scriptIndex = 0;
				setState((byte) 1);
			}
			return;
		case 12:
			if (transition == 0) {
				switch (key) {
				case -7:
					transition = -1;
					selectedIndex = -3;
					break;
				case -6:
					transition = -1;
					break;
				case -2:
				case -1:
					frameCount = (frameCount + 1) % 2;
					break;
				}
			}
			return;
		case 13:
			switch (key) {
			case -7:
				frameCount = 1;
				transition = 22;
				// Back from the abilities view returns to the status menu on row 1; from the stats
				// view, on row 0.
				setState((byte) 12);
				break;
			case -6:
			case -2:
			case -1:
				break;
			case -4:
				frameCount = (frameCount + 1) % GameData.partyGroups[scrollIndex].length;
				selectedHero = party.elementAt(GameData.partyGroups[scrollIndex][frameCount]);
				heroState = new Unit(selectedHero);
				break;
			case -3:
				frameCount = (frameCount + GameData.partyGroups[scrollIndex].length - 1)
						% GameData.partyGroups[scrollIndex].length;
				selectedHero = party.elementAt(GameData.partyGroups[scrollIndex][frameCount]);
				heroState = new Unit(selectedHero);
				break;
			}
			return;
		case 14:
			switch (key) {
			case -7:
				frameCount = 0;
				transition = 22;
				setState((byte) 12);
				break;
			case -6:
			case -2:
			case -1:
				break;
			case -4:
				frameCount = (frameCount + 1) % GameData.partyGroups[scrollIndex].length;
				selectedHero = party.elementAt(GameData.partyGroups[scrollIndex][frameCount]);
				heroState = new Unit(selectedHero);
				break;
			case -3:
				frameCount = (frameCount + GameData.partyGroups[scrollIndex].length - 1)
						% GameData.partyGroups[scrollIndex].length;
				selectedHero = party.elementAt(GameData.partyGroups[scrollIndex][frameCount]);
				heroState = new Unit(selectedHero);
				break;
			}
			return;
		case 94:
		case 95:
		case 96:
		case 97:
			// These states belong to the battle screen's message and flag views, so keys go to it.
			gameCanvas.battle.handleKey(key);
			return;
		default:
			break;
		}
	}

	public final void pause() {
	}

	public final void render() {
	}

	public final void update() {
	}

	/**
	 * The title bar is skipped in the listed menu states and in 97; both branches then draw the
	 * same two arrows and the two 13-pixel labels of images[39].
	 */
	static void drawBottomBar(int x, int y, int width) {
		if (menuState != 12 && menuState != -6 && menuState != -7 && menuState != -13 && menuState != -14
				&& menuState != -15 && menuState != 97) {
			drawTitleBar(x, y, width);
		}
		if (menuState != 12 && menuState != -6 && menuState != -7 && menuState != -13 && menuState != -14
				&& menuState != -15) {
			drawCursorArrow(21, y + 4);
			drawCursorArrow(181, y + 4);
			drawClippedImage(graphics, images[39], 41, y + 6, 25, 13, 0, 0);
			drawClippedImage(graphics, images[39], 199, y + 6, 25, 13, 0, 13);
			return;
		}
		drawCursorArrow(21, y + 4);
		drawCursorArrow(181, y + 4);
		drawClippedImage(graphics, images[39], 41, y + 6, 25, 13, 0, 0);
		drawClippedImage(graphics, images[39], 199, y + 6, 25, 13, 0, 13);
	}

	/**
	 * Used by detail views that only offer going back: one arrow and the lower label of
	 * images[39].
	 */
	static void drawBackBar(int x, int y, int width) {
		drawTitleBar(x, y, width);
		drawCursorArrow(181, y + 4);
		drawClippedImage(graphics, images[39], 199, y + 6, 25, 13, 0, 13);
	}

	/**
	 * Draws the current state once per frame and advances its counters; the state changes made
	 * here take effect on the next frame.
	 */
	public final void tick() {
		switch (this.menuState) {
		case -19:
			drawTradeDone();
			return;
		case -18:
			drawNoMoney();
			return;
		case -17:
			drawBackdrop();
			// After the save, the confirmation stays 20 frames, then the system menu returns.
			if (--animTick <= 0) {
				setState((byte) -7);
			}
			// Two 26-pixel slices of images[26]: its columns 0-25 at x 94 and, drawn at 82, its
			// columns 38-63 at x 120.
			graphics.setClip(94, 304, 26, images[26].getHeight());
			graphics.drawImage(images[26], 94, 304, 0);
			graphics.setClip(120, 304, 26, images[26].getHeight());
			graphics.drawImage(images[26], 82, 304, 0);
			return;
		case -16:
			// Saving animation, then write the slot
			drawBackdrop();
			// The slot is written only when the 20-frame animation ends, into GameMenu.currentSlot
			// rather than the highlighted row.
			if (--animTick <= 0) {
				animTick = 20;
				saveGame(GameMenu.currentSlot);
				setState((byte) -17);
			}
			graphics.setClip(101, 304, 38, images[26].getHeight());
			graphics.drawImage(images[26], 101, 304, 0);
			// Zero to two dots cycle every 6 frames: at animTick 13 there are 13 / 6 % 3 = 2.
			for (int i = 0; i < animTick / 6 % 3; i++) {
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(images[27], 140 + i * 5, 312, 0);
			}
			return;
		case -15:
		case -14:
			drawBackdrop();
			drawSideSlot(transition);
			drawTabs();
			drawSoftKeys(2, 0);
			// Slide-in takes 22 frames counting down; slide-out counts from -1 to -22, and with
			// selectedIndex -3 (back) the system menu slides in again with row 0 selected.
			if (transition != 0) {
				if (transition > 0) {
					transition--;
					return;
				}
				if (--transition <= -22) {
					transition = 0;
					if (selectedIndex == -3) {
						transition = 22;
						frameCount = 0;
						setState((byte) -7);
					}
					return;
				}
			}
			return;
		case -13: {
			drawBackdrop();
			drawSideSlot(transition);
			// Each row starts 12 pixels further along than the one before, and Math.min keeps it
			// from passing x -6: at transition 0 every row sits at -6, at transition 5 the rows
			// start at -32 and -44.
			int offset = 28 - Math.abs(transition) * 12;
			for (int i = 0; i < 2; i++) {
				// While sliding out the rows are drawn bottom first, so the bottom row leads.
				int row = transition < 0 ? 1 - i : i;
				int x = Math.min(offset, -6);
				boolean selected = row == frameCount;
				int y = 215 + row * 26;
				int shift = 0;
				if (selected) {
					shift = 30;
				}
				// The selected row is 112 pixels wide and uses the upper half of images[14];
				// others are 78 wide and show its lower half by drawing the image 24 pixels
				// higher.
				graphics.setClip(x, y, selected ? 112 : 78, 24);
				graphics.drawImage(images[14], x, y - (selected ? 0 : 24), 0);
				graphics.setClip(x + shift + 10, y + 7, 49, 13);
				graphics.drawImage(images[70], x + shift + 10, y + 7 - row * 13, 0);
				if (selected) {
					drawCursorArrow(x + 6, y + 4);
				}
				offset -= (transition > 0 ? 1 : -1) * 12;
			}
			drawSoftKeys(2, 0);
			if (transition != 0) {
				if (transition > 0) {
					transition--;
					return;
				}
				if (--transition <= -22) {
					transition = 0;
					if (selectedIndex == -3) {
						transition = 22;
						selectedIndex = 0;
						frameCount = 0;
						setState((byte) -7);
					}
					return;
				}
			}
			return;
		}
		case -12:
			drawPriceDialog();
			return;
		case -11:
		case -10:
		case -5:
			drawShop();
			return;
		case -9:
			drawFrame(0, 145, 240, 30);
			// Centred message; anchor 17 is HCENTER | TOP, so x 120 is the centre of the text.
			graphics.setColor(16777215);
			graphics.setFont(GameData.font);
			graphics.setClip(0, 0, 240, 320);
			graphics.drawString("\u65e0\u53ef\u66f4\u6362\u88c5\u5907", 120, (320 - GameData.fontHeight) / 2, 17);
			return;
		case -8: {
			drawEquipPanel(heroState);
			graphics.setClip(0, 0, 240, 320);
			drawPanelBackground(graphics, 16, 248, 209, 40);
			int[] image = new int[2];
			if (!shownItems.isEmpty()) {
				for (int i = 0; i < shownItems.size(); i++) {
					// The highlight band marks the row whose list position equals the cursor in
					// frameCount.
					if (scrollOffset + i == frameCount) {
						graphics.setClip(12, 164 + i * 15, 216, 13);
						graphics.setColor(9983846);
						graphics.fillRect(12, 164 + i * 15, 216, 13);
					}
				}
				Battle item = (Battle) shownItems.elementAt(frameCount);
				drawItemStats(item.itemId, 0, -7);
				drawItemDescription(item.itemId);
			}
			for (int i = 0; i < shownItems.size(); i++) {
				Battle item = (Battle) shownItems.elementAt(scrollOffset + i);
				image[0] = item.itemId;
				// The two-element array is filled in by the call; its first element is then used
				// as an index into images and its second as the 13-pixel row of that image.
				resolveItemImage(image);
				graphics.setClip(70, 164 + i * 15, 13, 13);
				graphics.drawImage(images[59], 70 - GameData.items[item.itemId].iconFrame * 13, 164 + i * 15, 0);
				graphics.setClip(94, 164 + i * 15, images[image[0]].getWidth(), 13);
				graphics.drawImage(images[image[0]], 94, 164 + i * 15 - image[1] * 13, 0);
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(images[64], 190, 169 + i * 15, 0);
				drawNumber(item.count, 203, 166 + i * 15, 0, images[0], graphics);
				// Element icons exist only for weapons, ids below 52.
				if (item.itemId < 52) {
					graphics.setClip(165, 164 + i * 15, 14, 14);
					graphics.drawImage(images[83], 165 - GameData.items[item.itemId].element * 14, 164 + i * 15, 0);
				}
				// At most four rows are drawn.
				if (i == 3) {
					break;
				}
			}
			drawBottomBar(120, 292, 238);
			return;
		}
		case -7: {
			drawBackdrop();
			drawSideSlot(transition);
			int offset = 28 - Math.abs(transition) * 12;
			for (int i = 0; i < 4; i++) {
				int row = transition < 0 ? 3 - i : i;
				int x = Math.min(offset, -6);
				boolean selected = row == frameCount;
				int y = 165 + row * 26;
				int shift = 0;
				if (selected) {
					shift = 20;
				}
				graphics.setClip(x, y, selected ? 112 : 78, 24);
				graphics.drawImage(images[14], x, y - (selected ? 0 : 24), 0);
				graphics.setClip(x + shift + 10, y + 7, 49, 13);
				graphics.drawImage(images[24], x + 10 + shift, y + 7 - row * 13, 0);
				if (selected) {
					drawCursorArrow(x + 6, y + 4);
				}
				offset -= (transition > 0 ? 1 : -1) * 12;
			}
			drawSoftKeys(2, 0);
			if (transition != 0) {
				if (transition > 0) {
					transition--;
					return;
				}
				if (--transition <= -22) {
					transition = 0;
					if (selectedIndex == -3) {
						transition = 22;
						frameCount = 6;
						setState((byte) -1);
						return;
					}
					// After the slide-out, rows 0, 1 and 2 open the sound menu, the load slots and
					// the save slots with a fresh slide-in, and row 3 clears the session and
					// returns to the title menu.
					switch (frameCount) {
					case 0:
						frameCount = 0;
						transition = 22;
						setState((byte) -13);
						break;
					case 1:
						frameCount = 0;
						transition = 22;
						setState((byte) -15);
						break;
					case 2:
						frameCount = 0;
						transition = 22;
						setState((byte) -14);
						break;
					case 3:
						resetSession();
						resetScriptState();
						frameCount = 0;
						gameCanvas.menu.mode = 0;
						gameCanvas.sceneLoader.startWithMode(this, gameCanvas.menu, (byte) 3);
						break;
					}
					return;
				}
			}
			return;
		}
		case -6:
			drawBackdrop();
			drawSideSlot(transition);
			drawIconMenu(2, transition, 220, 87, 88);
			drawSoftKeys(2, 0);
			if (transition != 0) {
				if (transition > 0) {
					transition--;
					return;
				}
				if (--transition <= -22) {
					transition = 0;
					if (selectedIndex == -3) {
						transition = 22;
						frameCount = 4;
						setState((byte) -1);
						return;
					}
					switch (frameCount) {
					case 0:
						selectedIndex = frameCount;
						frameCount = 0;
						pageIndex = 0;
						scrollOffset = 0;
						loadShopStock(0);
						// The buy list opens on tab 0 with its first item selected; the stock
						// table's first tab is assumed to have an entry.
						selectedItem = (Battle) shownItems.elementAt(0);
						setState((byte) -10);
						break;
					case 1:
						// The sell list opens on the consumables, the same list selectCategory
						// builds for tab 0, with no item selected when none is held.
						filterConsumables();
						selectedItem = null;
						if (!shownItems.isEmpty()) {
							selectedItem = (Battle) shownItems.elementAt(0);
						}
						selectedIndex = frameCount;
						frameCount = 0;
						pageIndex = 0;
						scrollOffset = 0;
						setState((byte) -11);
						break;
					}
					return;
				}
			}
			return;
		case -4: {
			drawEquipPanel(heroState);
			drawBottomBar(120, 292, 238);
			short[] equipped = new short[4];
			// kind is used as the party index of the displayed hero.
			equipped[0] = party.elementAt(heroState.kind).weaponSlot;
			equipped[1] = party.elementAt(heroState.kind).armorSlot;
			equipped[2] = party.elementAt(heroState.kind).accessorySlot;
			equipped[3] = party.elementAt(heroState.kind).charmSlot;
			graphics.setClip(0, 0, 240, 320);
			drawPanelBackground(graphics, 16, 248, 209, 40);
			// 9983846 (0x985766) is the highlight colour used by every list.
			graphics.setClip(12, 164 + pageIndex * 15, 216, 13);
			graphics.setColor(9983846);
			graphics.fillRect(12, 164 + pageIndex * 15, 216, 13);
			for (int i = 0; i < 4; i++) {
				graphics.setClip(24, 164 + i * 15, images[25].getWidth(), 13);
				// Slot labels are rows 1 to 4 of images[25], so slot i shifts the image up (i + 1)
				// * 13 pixels.
				graphics.drawImage(images[25], 24, 164 + i * 15 - (i + 1) * 13, 0);
				// A negative slot means nothing equipped and shows the images[68] placeholder;
				// otherwise the item's icon frame and its name row from images[42 + i] are drawn.
				if (equipped[i] >= 0) {
					graphics.setClip(70, 164 + i * 15, 13, 13);
					graphics.drawImage(images[59], 70 - GameData.items[equipped[i]].iconFrame * 13, 164 + i * 15, 0);
					graphics.setClip(93, 164 + i * 15, images[i + 42].getWidth(), 13);
					graphics.drawImage(images[i + 42], 93, 164 + i * 15 - GameData.items[equipped[i]].nameFrame * 13, 0);
					if (i == pageIndex) {
						drawItemStats(equipped[i], 0, -7);
					}
				} else {
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(images[68], 120, 164 + i * 15, 0);
				}
			}
			return;
		}
		case -3:
			drawDetails(heroState);
			drawBackBar(120, 292, 238);
			return;
		case -2:
			// Starts the battle screen with mode 99 when scrollIndex is 0, else with mode 0, and
			// switches to track 2.
			gameCanvas.sceneLoader.startWithMode(this, gameCanvas.battle, scrollIndex == 0 ? (byte) 99 : (byte) 0);
			playMusic(2);
			frameCount = 0;
			FlagStore.pendingAction = 0;
			gameCanvas.battle.lineIndex = 0;
			return;
		case -1:
			drawBackdrop();
			drawSideSlot(transition);
			drawIconMenu(7, transition, 93, 86, 23);
			graphics.setClip(0, 0, 240, 320);
			// Portrait 0, mirrored (transform 2), slides in from the right: x is 240 - (22 -
			// |transition|) * 73 / 22, which is 240 at transition 22 and 167 at 0.
			graphics.drawRegion(portraits[0], 0, 0, 73, 106, 2, 240 - (22 - Math.abs(transition)) * 73 / 22, 167, 0);
			drawSoftKeys(1, 0);
			drawCursorArrow(182, 296);
			graphics.setClip(200, 298, 31, 13);
			graphics.drawImage(images[99], 200, 298, 0);
			if (transition != 0) {
				if (transition > 0) {
					transition--;
					return;
				}
				if (--transition <= -22) {
					transition = 0;
					// Main menu rows: 0 battle, 1 status menu, 2 equipment of the first hero, 3
					// items, 4 shop, 5 flag menu, 6 system menu.
					switch (frameCount) {
					case 0:
						selectedIndex = 0;
						frameCount = 0;
						setState((byte) -2);
						break;
					case 1:
						selectedIndex = frameCount;
						frameCount = 0;
						transition = 22;
						setState((byte) 12);
						break;
					case 2:
						frameCount = 0;
						pageIndex = 0;
						transition = 22;
						selectedHero = party.elementAt(0);
						heroState = new Unit(selectedHero);
						setState((byte) -4);
						break;
					case 3:
						frameCount = 0;
						pageIndex = 0;
						scrollOffset = 0;
						filterConsumables();
						setState((byte) -5);
						break;
					case 4:
						selectedIndex = frameCount;
						frameCount = 0;
						pageIndex = 0;
						scrollOffset = 0;
						transition = 22;
						setState((byte) -6);
						break;
					case 5:
						transition = 22;
						frameCount = 0;
						selectedIndex = 5;
						mode = -1;
						setState((byte) 97);
						break;
					case 6:
						selectedIndex = frameCount;
						transition = 22;
						frameCount = 0;
						setState((byte) -7);
						break;
					}
					return;
				}
			}
			return;
		case 0:
			return;
		case 1:
			// Script event runner
			animTick = 0;
			// When the level's actions are finished, the script is cleared and the next level
			// loaded, staying in state 1 to run it.
			if (GameDataLoader.complete) {
				resetScriptState();
				loadLevel(++level);
				setState((byte) 1);
				return;
			}
			try {
				GameDataLoader.runActions();
				if (GameDataLoader.complete) {
					return;
				}
				byte type;
				// With pendingAdvance the type is read from the last action of the grouped step
				// (index + step - 1) instead of the current one.
				if (GameDataLoader.pendingAdvance) {
					type = GameDataLoader.actions[GameDataLoader.actionIndex + GameDataLoader.actionStep - 1].kind;
				} else {
					type = GameDataLoader.actions[GameDataLoader.actionIndex].kind;
				}
				switch (type) {
				case 0:
					if (script != null) {
						animTick = 0;
						// The first speaker's side is taken from the hundreds digit of the current
						// line's code before the dialogue state starts.
						portraitMode = (byte) (Integer.parseInt(script[scriptIndex][0]) % 1000 / 100);
						setState((byte) 2);
					}
					break;
				case 4:
					// Fires only while camera.lastTile is within the action's fromStep..toStep
					// range; scrollIndex 0 goes straight to the battle state instead of the main
					// menu.
					if (camera.lastTile >= GameDataLoader.actions[GameDataLoader.actionIndex].fromStep
							&& camera.lastTile <= GameDataLoader.actions[GameDataLoader.actionIndex].toStep) {
						this.musicTrack = 2;
						this.playMusic(this.musicTrack);
						transition = 22;
						if (scrollIndex == 0) {
							frameCount = 0;
							transition = 0;
							setState((byte) -2);
							break;
						}
						setState((byte) -1);
					}
					break;
				case 7:
					backgroundIndex = (byte) GameDataLoader.actions[GameDataLoader.actionIndex].imageIndex;
					labelIndex = (byte) GameDataLoader.actions[GameDataLoader.actionIndex].labelIndex;
					// State 11 with animTick 5 shows the new backdrop for five frames before the
					// script continues.
					animTick = 5;
					setState((byte) 11);
					break;
				case 8: {
					// This kind advances past itself here, because the branch returns before the
					// common advance further down.
					if (GameDataLoader.pendingAdvance) {
						GameDataLoader.actionIndex += GameDataLoader.actionStep;
						GameDataLoader.actionStep = 1;
						GameDataLoader.pendingAdvance = false;
					} else {
						GameDataLoader.actionIndex++;
					}
					short nextTile = GameDataLoader.actions[GameDataLoader.actionIndex - 1].startTile;
					// Portraits are dropped before the chapter loads; the camera is centred on the
					// action's start tile and the scene loader restarts this screen in mode 7,
					// which resumes the script.
					for (int i = 0; i < portraits.length; i++) {
						portraits[i] = null;
					}
					portraits = null;
					portraits = new Image[30];
					loadChapter(GameDataLoader.actions[GameDataLoader.actionIndex - 1].chapterId);
					byte param = GameDataLoader.actions[GameDataLoader.actionIndex - 1].tileType;
					camera.centerOnTile(nextTile);
					gameCanvas.sceneLoader.startWithMode(this, gameCanvas.gameScreen, (byte) 7);
					// The frame is painted black so nothing of the old scene shows during the
					// switch.
					graphics.setColor(0);
					graphics.setClip(0, 0, 240, 320);
					graphics.fillRect(0, 0, 240, 320);
					return;
				}
				case 10:
					if (script != null) {
						setState((byte) 4);
					}
					break;
				case 11:
					// Ending text
					this.credits = new String[10];
					this.credits[0] = "";
					this.credits[1] = "";
					this.credits[2] = "\u949f\u9997\u5316\u4e3a\u6cf0\u5c71\u4ee5\u540e";
					this.credits[3] = "\u767e\u59d3\u7686\u4ee5\u6cf0\u5c71\u77f3\u8f9f\u90aa";
					this.credits[4] = "\u62d3\u74b1\u83ba\u4e3a\u957f\u4f34\u949f\u9997";
					this.credits[5] = "\u72ec\u5c45\u6cf0\u5c71\u4e4b\u5dc5\u2026\u2026";
					this.credits[6] = "";
					this.credits[7] = "";
					this.credits[8] = "";
					this.credits[9] = "";
					animTick = 0;
					playMusic(0);
					setState((byte) 8);
					return;
				case 16:
					if (script != null) {
						// With lastTile 0 the captions fade from opaque black and the action is
						// stepped past at once, grouped step included; otherwise the colour starts
						// at 0x0F000000, whose low 24 bits are also black, and only the index
						// advances.
						if (camera.lastTile == 0) {
							setState((byte) 3);
							fadeColor = -16777216;
							if (GameDataLoader.pendingAdvance) {
								GameDataLoader.actionIndex += GameDataLoader.actionStep;
								GameDataLoader.actionStep = 1;
								GameDataLoader.pendingAdvance = false;
							} else {
								GameDataLoader.actionIndex++;
							}
							graphics.setColor(0);
							graphics.setClip(0, 0, 240, 320);
							graphics.fillRect(0, 0, 240, 320);
							return;
						}
						setState((byte) 3);
						fadeColor = 251658240;
						GameDataLoader.actionIndex++;
					}
					break;
				case 20:
					if (script != null) {
						if (camera.lastTile == 0) {
							setState((byte) 9);
							fadeColor = 0;
							fadeOffset = 0;
							if (GameDataLoader.pendingAdvance) {
								GameDataLoader.actionIndex += GameDataLoader.actionStep;
								GameDataLoader.actionStep = 1;
								GameDataLoader.pendingAdvance = false;
							} else {
								GameDataLoader.actionIndex++;
							}
							graphics.setColor(0);
							graphics.setClip(0, 0, 240, 320);
							graphics.fillRect(0, 0, 240, 320);
							return;
						}
						setState((byte) 9);
						fadeColor = 251658240;
						GameDataLoader.actionIndex++;
					}
					break;
				case 21:
					this.musicTrack = GameDataLoader.actions[GameDataLoader.actionIndex].music;
					playMusic(this.musicTrack);
					setState((byte) 1);
					break;
				default:
					break;
				}
				// A grouped step moves on only when every action in it reports done: with
				// actionStep 3, actions index, index + 1 and index + 2 must all be done before the
				// index rises by 3; the step size is reset either way.
				if (GameDataLoader.pendingAdvance) {
					boolean allDone = true;
					for (int i = 0; i < GameDataLoader.actionStep; i++) {
						allDone &= GameDataLoader.actions[GameDataLoader.actionIndex + i].done;
					}
					if (allDone) {
						GameDataLoader.actionIndex += GameDataLoader.actionStep;
					}
					GameDataLoader.actionStep = 1;
					GameDataLoader.pendingAdvance = false;
				} else if (GameDataLoader.actions[GameDataLoader.actionIndex].done) {
					GameDataLoader.actionIndex++;
				}
				// Setting complete makes the next tick load the following level.
				if (GameDataLoader.actionIndex >= GameDataLoader.actions.length) {
					GameDataLoader.complete = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		case 2:
			drawHeaderArt();
			drawDialogue();
			return;
		case 3:
			// Fading caption text
			graphics.setColor(0);
			graphics.setClip(0, 0, 240, 320);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0);
			if (!fadeOutScript) {
				// Fades in over 14 frames, then holds until a key sets fadeOutScript; fading out
				// retraces the same 14 steps.
				if (textPos < 14) {
					textPos++;
					fadeColor += 986895;
				}
				graphics.setColor(fadeColor);
				graphics.setFont(FontHolder.textFont);
				for (int i = 0; i < script[captionIndex].length; i++) {
					// The lines are centred on y 160 with fontHeight + 2 spacing: with fontHeight
					// 12 and three lines they start at 160 - 6 - 7 * 2 = 140, then 154 and 168.
					graphics.drawString(script[captionIndex][i], 120,
							160 - GameData.fontHeight / 2 - (GameData.fontHeight + 2) / 2 * (script[captionIndex].length - 1)
									+ i * (GameData.fontHeight + 2), 17);
				}
				return;
			}
			if (textPos > 0) {
				textPos--;
				fadeColor -= 986895;
				graphics.setColor(fadeColor);
				graphics.setFont(FontHolder.textFont);
				for (int i = 0; i < script[captionIndex].length; i++) {
					graphics.drawString(script[captionIndex][i], 120,
							160 - GameData.fontHeight / 2 - (GameData.fontHeight + 2) / 2 * (script[captionIndex].length - 1)
									+ i * (GameData.fontHeight + 2), 17);
				}
				return;
			}
			fadeOutScript = false;
			captionIndex++;
			// After the last caption group the colour, index and text counter are reset for the
			// next caption action.
			if (captionIndex >= script.length) {
				fadeColor = -16777216;
				captionIndex = 0;
				textPos = -2;
				setState((byte) 1);
			}
			return;
		case 4: {
			// Two empty frames (textPos -2 and -1) pass before the title is drawn.
			if (textPos < -1) {
				textPos++;
				return;
			}
			if (textPos < 0) {
				textPos++;
				return;
			}
			drawHeaderArt();
			drawFrame(0, 145, 240, 30);
			graphics.setClip(0, 0, 240, 320);
			graphics.setFont(FontHolder.textFont);
			// Centres the text vertically in the 30-pixel frame at y 145 using the font's width
			// for that character as the glyph height.
			int top = (25 - FontHolder.textFont.charWidth('\u6b63')) / 2;
			graphics.setColor(16777215);
			graphics.drawString(script[scriptIndex][0], 120, top + 146, 17);
			return;
		}
		case 5:
			setState((byte) 6);
			animTick = 0;
			return;
		case 6:
			graphics.setClip(0, 0, 240, 320);
			gameCanvas.animTick = 0;
			transition = 8;
			// The battle screen is started in mode 1, with transition set to 8 for the return.
			gameCanvas.sceneLoader.startWithMode(this, gameCanvas.battle, (byte) 1);
			return;
		case 7:
			textPos = -2;
			// On return to this screen the runner resumes if actions remain; otherwise the script
			// is marked complete, cleared, and the screen goes idle in state 0.
			if (GameDataLoader.actions != null) {
				if (GameDataLoader.actionIndex < GameDataLoader.actions.length) {
					setState((byte) 1);
					return;
				}
				GameDataLoader.complete = true;
				resetScriptState();
			}
			setState((byte) 0);
			return;
		case 8:
			// Scrolling ending text, then a blinking prompt
			if (!creditsDone) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.setFont(Font.getFont(0, 0, 8));
				for (int i = 0; i < this.credits.length; i++) {
					graphics.drawString(this.credits[i], 120,
							320 - (animTick << 1) + i * FontHolder.textFont.getHeight() + 4, 17);
				}
				if (320 - (animTick << 1) < -327) {
					creditsDone = true;
				} else {
					creditsDone = false;
				}
			} else {
				// The prompt blinks by switching between white and black on alternate frames.
				if (animTick % 2 == 0) {
					graphics.setColor(16777215);
				} else {
					graphics.setColor(0);
				}
				graphics.setFont(Font.getFont(0, 0, 8));
				graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de...", centerX, 190, 17);
			}
			animTick++;
			return;
		case 9:
			graphics.setColor(0);
			graphics.setClip(0, 0, 240, 320);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0);
			if (!fadeOutScript) {
				if (textPos < 14) {
					textPos++;
					fadeColor += 986895;
					fadeOffset += 263172;
				}
				graphics.setColor(fadeColor);
				graphics.setFont(FontHolder.textFont);
				for (int i = 0; i < script[captionIndex].length; i++) {
					// Same fade as state 3, centred 10 pixels higher, with fadeOffset passed to
					// drawText as a second colour.
					drawText(script[captionIndex][i], fadeOffset, fadeColor, 120,
							150 - GameData.fontHeight / 2 - (GameData.fontHeight + 2) / 2 * (script[captionIndex].length - 1)
									+ i * (GameData.fontHeight + 2), 17, graphics);
				}
				return;
			}
			if (textPos > 0) {
				textPos--;
				fadeColor -= 986895;
				fadeOffset -= 263172;
				graphics.setColor(fadeColor);
				graphics.setFont(FontHolder.textFont);
				for (int i = 0; i < script[captionIndex].length; i++) {
					drawText(script[captionIndex][i], fadeOffset, fadeColor, 120,
							160 - GameData.fontHeight / 2 - 10
									- (GameData.fontHeight + 2) / 2 * (script[captionIndex].length - 1)
									+ i * (GameData.fontHeight + 2), 17, graphics);
				}
				return;
			}
			fadeOutScript = false;
			captionIndex++;
			if (captionIndex >= script.length) {
				fadeColor = -16777216;
				captionIndex = 0;
				textPos = -2;
				setState((byte) 1);
			}
			return;
		case 10:
			// Dialogue box closes and portraits slide out
			drawHeaderArt();
			graphics.setClip(0, 0, 240, 320);
			// For the first four frames the portraits stay in place; textPos 1 and 2 pass side 2
			// to drawDialogFrame, which draws only the overlay image, and 3 and 4 pass side 3,
			// which draws nothing.
			if (textPos < 4) {
				textPos++;
				if (leftPortrait >= 0) {
					graphics.drawImage(portraits[GameData.portraitIndex[leftPortrait]], 0, 115, 0);
				}
				if (rightPortrait >= 0) {
					graphics.drawRegion(portraits[GameData.portraitIndex[rightPortrait]], 0, 0, 73, 106, 2, 167, 115, 0);
				}
				drawDialogFrame(240 / ((2 - textPos / 3) * 3), 290 - 5 * (2 - textPos / 3),
						240 * (2 - textPos / 3) / 3, 10 * (2 - textPos / 3), 2 + textPos / 3);
				return;
			}
			// From animTick -10 the portraits slide off: at animTick -9 the left one is at (-10 +
			// 4) * 11 = -66 and the right one at 240 - 4 * 7 = 212; at 0 they reach -110 and 240.
			if (animTick < 0) {
				animTick++;
				if (leftPortrait >= 0) {
					graphics.drawImage(portraits[GameData.portraitIndex[leftPortrait]], (-10 - animTick / 2) * 11, 115, 0);
				}
				if (rightPortrait >= 0) {
					graphics.drawRegion(portraits[GameData.portraitIndex[rightPortrait]], 0, 0, 73, 106, 2,
							240 + animTick / 2 * 7, 115, 0);
					return;
				}
			} else {
				if (animTick == 0) {
					animTick++;
					return;
				}
				// All dialogue state is cleared for the next script line set; animTick -20 is
				// overwritten when state 1 runs.
				textPos = -2;
				scriptIndex = 0;
				leftPortrait = -1;
				rightPortrait = -1;
				portraitMode = -1;
				animTick = -20;
				openStep = 0;
				setState((byte) 1);
			}
			return;
		case 11:
			// Values above 10 first show black frames down to 10; action kind 7 starts at 5, so
			// only the backdrop frames run.
			if (animTick > 10) {
				animTick--;
				graphics.setColor(0);
				graphics.setClip(0, 0, 240, 320);
				graphics.fillRect(0, 0, 240, 320);
				return;
			}
			if (animTick > 0) {
				animTick--;
				drawHeaderArt();
				return;
			}
			animTick = 0;
			textPos = -2;
			scriptIndex = 0;
			setState((byte) 1);
			return;
		case 12:
			drawBackdrop();
			drawSideSlot(transition);
			drawIconMenu(2, transition, 220, 87, 90);
			drawSoftKeys(2, 0);
			if (transition != 0) {
				if (transition > 0) {
					transition--;
					return;
				}
				if (--transition <= -22) {
					transition = 0;
					if (selectedIndex == -3) {
						transition = 22;
						frameCount = 1;
						setState((byte) -1);
						return;
					}
					// Row 0 opens the stats view and row 1 the abilities view, both starting with
					// the first party member.
					switch (frameCount) {
					case 0:
						frameCount = 0;
						selectedHero = party.elementAt(0);
						heroState = new Unit(selectedHero);
						setState((byte) 14);
						break;
					case 1:
						frameCount = 0;
						selectedHero = party.elementAt(0);
						heroState = new Unit(selectedHero);
						setState((byte) 13);
						break;
					}
					return;
				}
			}
			return;
		case 13:
			drawDetails(heroState);
			drawBackBar(120, 292, 238);
			drawAbilities(heroState);
			return;
		case 14:
			drawDetails(heroState);
			drawBackBar(120, 292, 238);
			drawStats(heroState);
			return;
		case 94:
		case 95:
		case 96:
			gameCanvas.battle.tick();
			return;
		case 97:
			drawBackdrop();
			drawSideSlot(transition);
			drawFlagMenu(7, transition, 93, 97);
			drawSoftKeys(2, 0);
			if (transition != 0) {
				if (transition > 0) {
					transition--;
					return;
				}
				if (--transition <= -22) {
					transition = 0;
					return;
				}
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Same layout as drawIconMenu, one row per flag. Each row's graphic is frame imageIndex or the
	 * one after it, depending on whether its flag is set.
	 */
	public final void drawFlagMenu(int count, int offset, int top, int imageIndex) {
		int x0 = 28 - Math.abs(offset) * 12;
		for (int i = 0; i < count; i++) {
			int row = offset < 0 ? count - 1 - i : i;
			int x = Math.min(x0, -6);
			boolean selected = row == frameCount;
			int y = top + row * 26;
			int shift = 0;
			if (selected) {
				shift = 20;
			}
			graphics.setClip(x, y, selected ? 112 : 78, 24);
			graphics.drawImage(images[14], x, y - (selected ? 0 : 24), 0);
			graphics.setClip(x + 10 + shift, y + 7, selected ? 112 : 78, 13);
			// Each row shows graphic imageIndex + 1 when its flag is set, so count may not exceed
			// the flags array length.
			graphics.drawImage(images[FlagStore.flags[row] ? imageIndex + 1 : imageIndex], x + 10 + shift, y + 7 - row * 13, 0);
			if (selected) {
				drawCursorArrow(x + 6, y + 4);
			}
			x0 -= (offset > 0 ? 1 : -1) * 12;
		}
	}

	/**
	 * Draws the three save slots at 49-pixel spacing from y 86; a slot state of 0 or more means
	 * occupied and selects its label row in images[61] and the stored level, a negative one shows
	 * the images[68] placeholder.
	 */
	public final void drawTabs() {
		for (int i = 0; i < 3; i++) {
			drawFrame(36, 86 + i * 49, 166, 49);
			if (i == frameCount) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(9983846);
				graphics.fillRoundRect(47, 86 + 49 * frameCount + 5, 144, 40, 3, 3);
			}
			drawClippedImage(graphics, images[54], 52, 86 + i * 49 + 8, 37, 13, 0, i * 13);
			if (GameMenu.slotStates[i] >= 0) {
				drawClippedImage(graphics, images[20], 46, 86 + i * 49 + 28, 49, 13, 0, 0);
				drawClippedImage(graphics, images[61], 100, 86 + i * 49 + 8, 73, 13, 0, 13 * GameMenu.slotStates[i]);
				drawClippedImage(graphics, images[1], 116, 86 + i * 49 + 28, 25, 13, 0, 0);
				drawClippedImage(graphics, images[60], 145, 86 + i * 49 + 34, 3, 6, 0, 0);
				drawNumber(GameMenu.slotLevels[i], 153, 86 + i * 49 + 30, 0, images[2], graphics);
			} else {
				drawClippedImage(graphics, images[68], 69, 86 + i * 49 + 28, 13, 13, 0, 0);
			}
		}
		// The soft-key bar is drawn only when the battle screen is the current screen.
		if (gameCanvas.currentScreen == gameCanvas.battle) {
			drawBottomBar(120, 296, 238);
		}
	}

	/**
	 * Stats panel above an item frame from y 157 to 293, capped by a title bar at its bottom edge.
	 */
	private void drawEquipPanel(Unit unit) {
		drawDetails(unit);
		drawFrame(4, 157, 232, 136);
		drawTitleBar(120, 293, 234);
	}

	public final void drawShop() {
		drawFullBackground(0, 0, 240, 320);
		drawTitleBar(120, 2, 234);
		drawClippedImage(graphics, images[87], 19, 3, 24, 24, 0, 0);
		// Header label: row 0 of images[88] for the buy list, row 13 for the sell list, and row 39
		// of images[23] for the plain item list.
		if (menuState == -10) {
			drawClippedImage(graphics, images[88], 49, 9, 31, 13, 0, 0);
		} else if (menuState == -11) {
			drawClippedImage(graphics, images[88], 49, 9, 31, 13, 0, 13);
		} else {
			drawClippedImage(graphics, images[23], 49, 9, 31, 13, 0, 39);
		}
		drawClippedImage(graphics, images[88], 133, 10, 30, 13, 0, 26);
		drawNumber(Unit.money, 172, 11, 0, images[0], graphics);
		drawFrame(4, 27, 232, 265);
		graphics.setClip(12, 33, 216, 13);
		graphics.setColor(9983846);
		graphics.fillRect(12, 33, 216, 13);
		for (int i = 0; i < 5; i++) {
			graphics.setClip(30 + i * 36, 33, 25, 13);
			// Five tabs at 36-pixel spacing; the selected tab uses the lower five rows of
			// images[25], 65 pixels further down.
			graphics.drawImage(images[25], 30 + i * 36, 33 - i * 13 - (frameCount == i ? 65 : 0), 0);
		}
		graphics.setClip(0, 0, 240, 320);
		if (!shownItems.isEmpty()) {
			for (int i = 0; i < 7; i++) {
				if (scrollOffset + i == pageIndex) {
					graphics.setClip(12, 65 + i * 24, 216, 13);
					graphics.setColor(9983846);
					graphics.fillRect(12, 65 + i * 24, 216, 13);
				}
				if (scrollOffset + i >= shownItems.size()) {
					break;
				}
				Battle item = (Battle) shownItems.elementAt(scrollOffset + i);
				graphics.setClip(35, 64 + i * 24, 13, 13);
				graphics.drawImage(images[59], 35 - GameData.items[item.itemId].iconFrame * 13, 64 + i * 24, 0);
				// The category tab in frameCount selects the strip of item names,
				// images[frameCount + 41], centred on x 80.
				graphics.setClip(80 - images[frameCount + 41].getWidth() / 2, 64 + i * 24,
						images[frameCount + 41].getWidth(), 13);
				graphics.drawImage(images[frameCount + 41], 80, 64 + i * 24 - GameData.items[item.itemId].nameFrame * 13, 17);
				// Price column: full price in the buy lists (states -10 and 49), a quarter in the
				// sell list, none in the plain item list.
				if (menuState != -10 && menuState != 49) {
					if (menuState == -11) {
						drawNumber(GameData.items[item.itemId].price / 4, 115, 64 + i * 24, 0, images[0], graphics);
					}
				} else {
					drawNumber(GameData.items[item.itemId].price, 115, 64 + i * 24, 0, images[0], graphics);
				}
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(images[64], 165, 68 + i * 24, 0);
				drawNumber(item.count, 178, 65 + i * 24, 0, images[0], graphics);
			}
			Battle item = (Battle) shownItems.elementAt(pageIndex);
			graphics.setClip(0, 0, 240, 320);
			drawPanelBackground(graphics, 16, 244, 209, 40);
			drawItemStats(item.itemId, -10, 0);
		}
		if (scrollOffset > 0) {
			// Scroll arrows come from images[92] rotated by transform 6; the up arrow shows once
			// the list has scrolled.
			graphics.drawRegion(images[92], 10, 0, 10, 14, 6, 210, 46, 20);
		}
		// The down arrow is shown when more than the 7 drawn rows remain past scrollOffset.
		if (scrollOffset + 7 < shownItems.size()) {
			graphics.drawRegion(images[92], 0, 0, 10, 14, 6, 210, 230, 20);
		}
		drawBottomBar(120, 292, 238);
	}

	private static void drawPanelBackground(Graphics g, int x, int y, int w, int h) {
		g.setColor(9983846);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Nine-slice frame from images[95]: 14-pixel corners, 6-pixel tiles along the top and bottom,
	 * 17-pixel tiles down the sides, and one partial tile for the remainder; for width 240 that is
	 * 35 tiles of 6 plus a 2-pixel piece.
	 */
	static void drawFrame(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
		graphics.setColor(15117454);
		graphics.fillRect(x, y + 5, w, h - 10);
		int tiles = (w - 28) / 6;
		for (int i = 0; i < tiles; i++) {
			drawClippedImage(graphics, images[95], x + 14 + i * 6, y, 6, 14, 11, 0);
			drawClippedImage(graphics, images[95], x + 14 + i * 6, y + h - 14, 6, 14, 11, 14);
		}
		if (w - 28 > 0) {
			drawClippedImage(graphics, images[95], x + w - 14 - (w - 28) % 6, y, (w - 28) % 6, 14, 11, 0);
			drawClippedImage(graphics, images[95], x + w - 14 - (w - 28) % 6, y + h - 14, (w - 28) % 6, 14, 11, 14);
		}
		tiles = (h - 28) / 17;
		for (int i = 0; i < tiles; i++) {
			drawClippedImage(graphics, images[95], x, y + 14 + i * 17, 14, 17, 0, 5);
			drawClippedImage(graphics, images[95], x + w - 14, y + 14 + i * 17, 14, 17, 14, 5);
		}
		if (h - 28 > 0) {
			drawClippedImage(graphics, images[95], x, y + h - 14 - (h - 28) % 17, 14, (h - 28) % 17, 0, 5);
			drawClippedImage(graphics, images[95], x + w - 14, y + h - 14 - (h - 28) % 17, 14, (h - 28) % 17, 14, 5);
		}
		drawClippedImage(graphics, images[95], x, y, 14, 14, 0, 0);
		drawClippedImage(graphics, images[95], x + w - 14, y, 14, 14, 14, 0);
		drawClippedImage(graphics, images[95], x, y + h - 14, 14, 14, 0, 14);
		drawClippedImage(graphics, images[95], x + w - 14, y + h - 14, 14, 14, 14, 14);
	}

	/**
	 * Fills the whole 240 by 320 screen whatever its arguments, then draws three nested border
	 * rectangles.
	 */
	static void drawFullBackground(int cx, int cy, int w, int h) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16444129);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(13472385);
		graphics.drawRect(2, 2, 236, 316);
		graphics.setColor(10905450);
		graphics.drawRect(1, 1, 238, 318);
		graphics.setColor(5257786);
		graphics.drawRect(0, 0, 240, 320);
	}

	private void handleSaveKey(int key) {
		// Input waits for any slide to finish; back slides out to the system menu.
		if (transition != 0)
			return;
		switch (key) {
		case -7:
			transition = -1;
			selectedIndex = -3;
			break;
		case -6:
			// saveMode 0 makes the record store backdrop bytes rather than battle state.
			animTick = 20;
			saveMode = 0;
			setState((byte) -16);
			return;
		case -2:
			// Three slots wrap: (2 + 1) % 3 = 0 and (0 + 2) % 3 = 2.
			frameCount = (frameCount + 1) % 3;
			return;
		case -1:
			frameCount = (frameCount + 2) % 3;
			return;
		}
	}

	private void handleLoadKey(int key) {
		if (transition != 0)
			return;
		switch (key) {
		case -7:
			transition = -1;
			selectedIndex = -3;
			break;
		case -6:
			// Only occupied slots load. The session is cleared before loadRecord so nothing from the
			// old game remains.
			if (GameMenu.slotStates[frameCount] >= 0) {
				resetScriptState();
				resetSession();
				inventory.removeAllElements();
				releaseImages();
				// frameCount is the slot being loaded; the cursor is reset only after loadRecord
				// has used it.
				loadRecord(frameCount);
				this.frameCount = 0;
				// saveMode 1 resumes in the battle screen. Otherwise loading resumes on the main
				// screen.
				if (saveMode == 1) {
					saveMode = -1;
					gameCanvas.sceneLoader.startWithMode(this, gameCanvas.battle, (byte) 3);
					this.musicTrack = 2;
				} else {
					gameCanvas.sceneLoader.startWithMode(this, gameCanvas.gameScreen, (byte) -1);
					animTick = 10;
					this.musicTrack = 1;
				}
				this.playMusic(this.musicTrack);
				return;
			}
			break;
		case -2:
			frameCount = (frameCount + 1) % 3;
			return;
		case -1:
			frameCount = (frameCount + 2) % 3;
			return;
		}
	}

	/**
	 * The upper half of images[18] forms the top band; the same image drawn at y 226 inside the
	 * clip from 273 shows its rows from 47 down as the bottom band, with the backdrop in between.
	 */
	private static void drawBackdrop() {
		graphics.setClip(0, 0, 240, images[18].getHeight() / 2);
		graphics.drawImage(images[18], 0, 0, 0);
		graphics.setClip(0, 273, 240, 47);
		graphics.drawImage(images[18], 0, 226, 0);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(backgroundImages[backgroundIndex], 0, 47, 0);
	}

	public final void drawPriceDialog() {
		drawTitleBar(120, 135, 238);
		drawClippedImage(graphics, images[92], 139, 141, 10, 14, 0, 0);
		drawClippedImage(graphics, images[92], 190, 141, 10, 14, 10, 0);
		// One-digit quantities are drawn 4 pixels further right so the number stays centred
		// between the arrows.
		if (quantity < 10) {
			drawNumber(quantity, 163, 141, 0, images[0], graphics);
		} else {
			drawNumber(quantity, 159, 141, 0, images[0], graphics);
		}
		graphics.setClip(0, 0, 240, 320);
		drawPanelBackground(graphics, 16, 244, 209, 40);
		// The total uses the same pricing as the trade: at price 30 and quantity 3, buying shows
		// 90 and selling shows 30 / 4 * 3 = 21.
		if (mode != -10 && mode != 49) {
			if (mode == -11) {
				drawClippedImage(graphics, images[84], 49, 142, 51, 13, 0, 0);
				drawClippedImage(graphics, images[46], 72, 258, 56, 13, 0, 39);
				drawNumber(GameData.items[selectedItem.itemId].price / 4 * quantity, 135, 258, 0, images[0], graphics);
			}
		} else {
			drawClippedImage(graphics, images[21], 49, 142, 49, 13, 0, 182);
			drawClippedImage(graphics, images[21], 72, 258, 56, 13, 0, 195);
			drawNumber(GameData.items[selectedItem.itemId].price * quantity, 135, 258, 0, images[0], graphics);
		}
		drawBottomBar(120, 292, 238);
	}

	public final void drawTradeDone() {
		// Counts down the 30 frames set by the trade, then returns to the list stored in mode; the
		// message is still drawn on that last frame.
		if (--animTick < 0) {
			animTick = 0;
			setState(mode);
		}
		drawFrame(0, 145, 240, 30);
		graphics.setColor(0);
		graphics.setFont(GameData.font);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawString("\u4ea4\u6613\u6210\u529f", 120, (320 - GameData.fontHeight) / 2, 17);
	}

	public final void drawNoMoney() {
		// After 20 frames it returns to state 49 when the battle screen is current, otherwise to
		// the buy list.
		if (--animTick <= 0) {
			if (gameCanvas.currentScreen == gameCanvas.battle) {
				setState((byte) 49);
			} else {
				setState((byte) -10);
			}
		}
		drawFrame(0, 145, 240, 30);
		graphics.setColor(16777215);
		graphics.setFont(GameData.font);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawString("\u91d1\u94b1\u4e0d\u8db3", 120, (320 - GameData.fontHeight) / 2, 17);
	}

	// side 0/1 draws the speaker name tag on the left/right, 2 draws the overlay image
	private void drawDialogFrame(int x, int y, int width, int height, int side) {
		graphics.setClip(0, 0, 240, 320);
		if (side != 0 && side != 1) {
			if (side == 2) {
				if (overlayImage == null) {
					return;
				}
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(overlayImage, (240 - overlayImage.getWidth()) / 2,
						320 - overlayImage.getHeight() * 3 / 2 - 47, 0);
				return;
			}
			if (side > 2) {
				return;
			}
		} else {
			graphics.setColor(16444129);
			// The name tag sits 71 pixels above y, at the left edge for side 0 or flush right for
			// side 1, and shows the speaker's row of images[50].
			graphics.fillRect(side * (240 - images[50].getWidth() - 21), y - 23 - 48, images[50].getWidth() + 20, 20);
			graphics.setColor(9195572);
			graphics.drawRect(side * (240 - images[50].getWidth() - 21), y - 23 - 48, images[50].getWidth() + 20, 18);
			graphics.setColor(10905450);
			graphics.drawRect(side * (240 - images[50].getWidth() - 21) + 1, y - 22 - 48, images[50].getWidth() + 18, 16);
			graphics.setClip(side * (240 - images[50].getWidth() - 10) + (1 - side) * 10, y - 23 + 4 - 48,
					images[50].getWidth(), 13);
			if (side == 0) {
				graphics.drawImage(images[50], 10 + images[50].getWidth() / 2, y - 23 - 48 + 4 - leftPortrait * 13, 17);
			} else {
				graphics.drawImage(images[50], side * (240 - images[50].getWidth() - 10) + images[50].getWidth() / 2,
						y - 23 - 48 + 4 - rightPortrait * 13, 17);
			}
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16444129);
		// The box itself is drawn 52 pixels above y: in drawDialogue, with fontHeight 12, y is 320
		// - 46 - 1 = 273, so the box top is 221.
		graphics.fillRect(x, y - 52, width, height + 4);
		graphics.setColor(9195572);
		graphics.drawRect(x, y - 52, width - 1, height + 4);
		graphics.setColor(10905450);
		graphics.drawRect(x + 1, y + 1 - 52, width - 3, height + 2);
	}

	public final void drawDialogue() {
		int code = Integer.parseInt(script[scriptIndex][0]);
		// A line with text first spends two frames on drawDialogFrame with side 3, then side 2,
		// before the portraits and text appear.
		if (openStep < 2 && script[scriptIndex].length > 1) {
			openStep++;
			drawDialogFrame(0, 0, 0, 0, 3 - openStep / 2);
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		if (portraitMode == 0) {
			// left speaker slides in
			if (rightPortrait >= 0) {
				graphics.drawRegion(portraits[GameData.portraitIndex[rightPortrait]], 0, 0, 73, 106, 2, 167, 115, 0);
			}
			// A negative animTick first slides the old left portrait off from x 0; otherwise the
			// new one slides in from -70 and reaches 0 at animTick 10, for example x is (-10 + 5)
			// * 7 = -35 at animTick 5.
			if (leftPortrait >= 0 && animTick < 0) {
				graphics.drawImage(portraits[GameData.portraitIndex[leftPortrait]], (-10 - animTick) * 7, 115, 0);
			} else if (animTick < 11) {
				graphics.drawImage(portraits[GameData.portraitIndex[code / 1000]], (-10 + animTick) * 7, 115, 0);
				if (animTick == 10) {
					// Once in place the speaker is recorded for that side and the mode switches to
					// showing text.
					leftPortrait = (byte) (code / 1000);
					portraitMode = 2;
					animTick = -10;
				}
			}
			drawDialogFrame(0, 320 - ((GameData.fontHeight << 1) + 22) - 1, 240, (GameData.fontHeight << 1) + 23, -1);
			animTick++;
			return;
		}
		if (portraitMode == 1) {
			// right speaker slides in
			if (leftPortrait >= 0) {
				graphics.drawImage(portraits[GameData.portraitIndex[leftPortrait]], 0, 115, 0);
			}
			if (rightPortrait >= 0 && animTick < 0) {
				graphics.drawRegion(portraits[GameData.portraitIndex[rightPortrait]], 0, 0, 73, 106, 2,
						240 + animTick * 73 / 10, 115, 0);
			} else if (animTick < 11) {
				// The right portrait, mirrored, slides from x 240 to 240 - 10 * 73 / 10 = 167, the
				// position used when it stands still.
				graphics.drawRegion(portraits[GameData.portraitIndex[code / 1000]], 0, 0, 73, 106, 2,
						240 - animTick * 73 / 10, 115, 0);
				if (animTick == 10) {
					rightPortrait = (byte) (code / 1000);
					portraitMode = 3;
					animTick = -10;
				}
			}
			drawDialogFrame(0, 320 - ((GameData.fontHeight << 1) + 22) - 1, 240, (GameData.fontHeight << 1) + 23, -1);
			animTick++;
			return;
		}
		graphics.setClip(0, 0, 240, 320);
		if (leftPortrait >= 0) {
			graphics.drawImage(portraits[GameData.portraitIndex[leftPortrait]], 0, 115, 0);
		}
		if (rightPortrait >= 0) {
			graphics.drawRegion(portraits[GameData.portraitIndex[rightPortrait]], 0, 0, 73, 106, 2, 167, 115, 0);
		}
		if (textPos < 0) {
			textPos = 0;
		}
		// Reveals one character per frame, pausing at each page boundary (a multiple of two lines)
		// and at the end of the text until a key moves on.
		if (textPos == 0 || textPos % (2 * charsPerLine) != 0 && textPos < script[scriptIndex][1].length()) {
			textPos++;
		}
		if (scriptIndex == -1) {
			scriptIndex = 0;
		}
		drawDialogFrame(0, 320 - ((GameData.fontHeight << 1) + 22) - 1, 240, (GameData.fontHeight << 1) + 23,
				code % 1000 / 100);
		graphics.setClip(223, 255, 14, 16);
		graphics.drawImage(images[72], 223 - gameCanvas.animTick / 3 % 2 * 14, 255, 0);
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(FontHolder.textFont);
		graphics.setColor(0);
		// two lines per page, revealed one character at a time
		if ((textPos - 1) % (2 * charsPerLine) < charsPerLine) {
			// With 18 characters per line and textPos 25, the first line shows characters 0-17 and
			// the second shows 7 characters from 18; at textPos 40, page 2 starts at 36 and its
			// first line shows 4 characters.
			graphics.drawSubstring(script[scriptIndex][1], (textPos - 1) / (2 * charsPerLine) * (2 * charsPerLine),
					(textPos - 1) % (2 * charsPerLine) + 1, textX, textY, 0);
		} else {
			graphics.drawSubstring(script[scriptIndex][1], (textPos - 1) / (2 * charsPerLine) * (2 * charsPerLine),
					charsPerLine, textX, textY, 0);
		}
		if ((textPos - 1) % (2 * charsPerLine) >= charsPerLine) {
			graphics.drawSubstring(script[scriptIndex][1],
					(textPos - 1) / (2 * charsPerLine) * (2 * charsPerLine) + charsPerLine,
					(textPos - 1) % (2 * charsPerLine) + 1 - charsPerLine, textX, textY + GameData.fontHeight + 3, 0);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Text counts as done at a page boundary or at the end of the line, which is what lets
		// handleKey react.
		if (textPos % (2 * charsPerLine) != 0 && textPos != script[scriptIndex][1].length()) {
			textDone = false;
			return;
		}
		textDone = true;
	}

	/**
	 * Clears the loaded actions and the scripts so the runner starts from action 0 of whatever
	 * level loads next.
	 */
	static void resetScriptState() {
		GameDataLoader.actionIndex = 0;
		GameDataLoader.complete = false;
		GameDataLoader.buffer = null;
		GameDataLoader.actions = null;
		script = null;
		sceneScript = null;
	}

	public static void resetSession() {
		camera.lastTile = 0;
		level = 0;
		scrollIndex = 0;
		shownItems.removeAllElements();
		inventory.removeAllElements();
		party.removeAllElements();
		// The 400 scene trigger flags and states are cleared, along with the party, the inventory
		// and the shown list.
		for (int i = 0; i < 400; i++) {
			SceneFlags.triggered[i] = false;
			SceneFlags.states[i] = -1;
		}
	}

	/**
	 * The record layout is fixed: header, flags, position, money, then per-hero fields, inventory,
	 * and background or battle. A loader has to read the same order and widths.
	 */
	static void saveGame(int slotNumber) {
		byte[] record = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// The slot summary in GameMenu is updated before writing, so the slot list shows the
			// new save even if the write fails.
			GameMenu.slotStates[slotNumber] = scrollIndex;
			GameMenu.slotTimes[slotNumber] = playTime;
			GameMenu.slotLevels[slotNumber] = party.elementAt(0).level;
			// Byte fields keep only their low 8 bits; money is a full int, the camera tile and the
			// hero stats are shorts.
			dos.writeByte(scrollIndex);
			dos.writeLong(playTime);
			dos.writeByte(GameMenu.slotLevels[slotNumber]);
			for (int i = 0; i < 7; i++) {
				dos.writeBoolean(FlagStore.flags[i]);
			}
			dos.writeByte(FlagStore.progress);
			System.out.println("---------------------- =" + FlagStore.progress);
			dos.writeByte(FlagStore.stage);
			dos.writeByte(level);
			dos.writeByte(saveMode);
			dos.writeByte(camera.lastTile);
			dos.writeShort(camera.tile);
			dos.writeByte(camera.scale);
			dos.writeByte(world.id);
			dos.writeInt(Unit.money);
			dos.writeByte(party.size());
			for (int i = 0; i < party.size(); i++) {
				dos.writeByte(party.elementAt(i).heroId);
				dos.writeByte(party.elementAt(i).classId);
				dos.writeByte(party.elementAt(i).level);
				dos.writeByte(party.elementAt(i).portraitId);
				dos.writeByte(party.elementAt(i).spriteId);
				dos.writeByte(party.elementAt(i).elementId);
				dos.writeByte(party.elementAt(i).rank);
				dos.writeByte(party.elementAt(i).armorType);
				dos.writeByte(party.elementAt(i).accessoryType);
				dos.writeByte(party.elementAt(i).unitType);
				dos.writeShort(party.elementAt(i).hp);
				dos.writeShort(party.elementAt(i).stamina);
				dos.writeShort(party.elementAt(i).attack);
				dos.writeShort(party.elementAt(i).experience);
				dos.writeShort(party.elementAt(i).defense);
				dos.writeShort(party.elementAt(i).speed);
				dos.writeShort(party.elementAt(i).magic);
				dos.writeShort(party.elementAt(i).spirit);
				dos.writeShort(party.elementAt(i).luck);
				dos.writeShort(party.elementAt(i).mana);
				dos.writeByte(party.elementAt(i).ability1);
				dos.writeByte(party.elementAt(i).ability2);
				dos.writeByte(party.elementAt(i).ability3);
				dos.writeByte(party.elementAt(i).ability4);
				dos.writeByte(party.elementAt(i).ability5);
				dos.writeByte(party.elementAt(i).unlockLevel1);
				dos.writeByte(party.elementAt(i).unlockLevel2);
				dos.writeByte(party.elementAt(i).unlockLevel3);
				dos.writeByte(party.elementAt(i).unlockLevel4);
				dos.writeByte(party.elementAt(i).unlockLevel5);
				dos.writeByte(party.elementAt(i).extraAbility1);
				dos.writeByte(party.elementAt(i).mount);
				dos.writeByte(party.elementAt(i).extraAbility2);
				dos.writeByte(party.elementAt(i).charmId);
				dos.writeByte(party.elementAt(i).statusCount);
				dos.writeShort(party.elementAt(i).weaponSlot);
				dos.writeShort(party.elementAt(i).armorSlot);
				dos.writeShort(party.elementAt(i).accessorySlot);
				dos.writeShort(party.elementAt(i).charmSlot);
			}
			short itemCount = (short) inventory.size();
			dos.writeShort(itemCount);
			for (int i = 0; i < itemCount; i++) {
				Battle item = (Battle) inventory.elementAt(i);
				dos.writeShort(item.itemId);
				dos.writeByte(item.count);
			}
			// the two backdrop bytes, or the battle's state for a save taken in battle
			if (saveMode == 0) {
				dos.writeByte(backgroundIndex);
				dos.writeByte(labelIndex);
			} else {
				gameCanvas.battle.save(dos);
			}
			// If building the record fails it stays null, and the write below then fails and is
			// printed inside the second try.
			record = baos.toByteArray();
			dos.close();
			baos.close();
		} catch (Exception ex) {
		}
		try {
			RecordStore store = RecordStore.openRecordStore("DR_DEVILDOM_RMS_GR", true);
			// Record ids in a RecordStore start at 1, hence slotNumber + 1; setRecord replaces an
			// existing record and fails if that id was never added.
			store.setRecord(slotNumber + 1, record, 0, record.length);
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds one unit, merging with an existing entry whose count stays capped at 99, or appends a
	 * new entry of count 1.
	 */
	public static void addItem(short itemId) {
		boolean isNew = true;
		if (inventory.size() != 0) {
			itemIterator = inventory.elements();
			while (itemIterator.hasMoreElements()) {
				selectedItem = (Battle) itemIterator.nextElement();
				if (itemId == selectedItem.itemId) {
					isNew = false;
					if (selectedItem.count < 99) {
						selectedItem.count += 1;
					}
					break;
				}
			}
			if (isNew) {
				selectedItem = new Battle();
				selectedItem.itemId = itemId;
				selectedItem.count = 1;
				inventory.addElement(selectedItem);
			}
		} else {
			// With an empty inventory a new Vector replaces it before the first entry is added.
			inventory = new Vector();
			selectedItem = new Battle();
			selectedItem.itemId = itemId;
			selectedItem.count = 1;
			inventory.addElement(selectedItem);
		}
		selectedItem = null;
	}

	public static void addItemCount(short itemId, int amount) {
		boolean isNew = true;
		if (inventory.size() != 0) {
			itemIterator = inventory.elements();
			while (itemIterator.hasMoreElements()) {
				selectedItem = (Battle) itemIterator.nextElement();
				if (itemId == selectedItem.itemId) {
					isNew = false;
					// The sum is capped at 99: holding 95 and adding 10 leaves 99; a new entry
					// takes the amount cast to a byte.
					if (selectedItem.count <= 99 - amount) {
						selectedItem.count += amount;
					} else {
						selectedItem.count = 99;
					}
					break;
				}
			}
			if (isNew) {
				selectedItem = new Battle();
				selectedItem.itemId = itemId;
				selectedItem.count = (byte) amount;
				inventory.addElement(selectedItem);
			}
		} else {
			inventory = new Vector();
			selectedItem = new Battle();
			selectedItem.itemId = itemId;
			selectedItem.count = (byte) amount;
			inventory.addElement(selectedItem);
		}
		selectedItem = null;
	}

	/**
	 * Takes one unit from the first entry with this id and removes the entry when it reaches 0;
	 * the loop stops right after, so the enumeration is not used after the removal.
	 */
	public static void removeItem(short itemId) {
		itemIterator = inventory.elements();
		while (itemIterator.hasMoreElements()) {
			selectedItem = (Battle) itemIterator.nextElement();
			if (itemId == selectedItem.itemId) {
				selectedItem.count -= 1;
				if (selectedItem.count == 0) {
					inventory.removeElement(selectedItem);
				}
				break;
			}
		}
		selectedItem = null;
	}

	/**
	 * Subtracts count from the matching entry and drops it at 0 or below; the second argument is
	 * not read.
	 */
	private static void consumeItem(short itemId, int t, int count) {
		itemIterator = inventory.elements();
		while (itemIterator.hasMoreElements()) {
			selectedItem = (Battle) itemIterator.nextElement();
			if (itemId == selectedItem.itemId) {
				selectedItem.count -= count;
				if (selectedItem.count <= 0) {
					inventory.removeElement(selectedItem);
				}
				break;
			}
		}
		selectedItem = null;
	}

	/**
	 * Armour is ids 52-72, accessories 73-85 and charms 86-95; filterConsumables takes 96-101.
	 */
	private static void filterArmor() {
		if (shownItems == null) {
			shownItems = new Vector();
		} else if (!shownItems.isEmpty()) {
			shownItems.removeAllElements();
		}
		itemIterator = inventory.elements();
		while (itemIterator.hasMoreElements()) {
			selectedItem = (Battle) itemIterator
					.nextElement();
			if (selectedItem.itemId < 73 && selectedItem.itemId >= 52) {
				shownItems.addElement(selectedItem);
			}
		}
		selectedItem = null;
	}

	private static void filterAccessories() {
		if (shownItems == null) {
			shownItems = new Vector();
		} else if (!shownItems.isEmpty()) {
			shownItems.removeAllElements();
		}
		itemIterator = inventory.elements();
		while (itemIterator.hasMoreElements()) {
			selectedItem = (Battle) itemIterator
					.nextElement();
			if (selectedItem.itemId < 86 && selectedItem.itemId >= 73) {
				shownItems.addElement(selectedItem);
			}
		}
		selectedItem = null;
	}

	private static void filterCharms() {
		if (shownItems == null) {
			shownItems = new Vector();
		} else if (!shownItems.isEmpty()) {
			shownItems.removeAllElements();
		}
		itemIterator = inventory.elements();
		while (itemIterator.hasMoreElements()) {
			selectedItem = (Battle) itemIterator
					.nextElement();
			if (selectedItem.itemId < 96 && selectedItem.itemId >= 86) {
				shownItems.addElement(selectedItem);
			}
		}
		selectedItem = null;
	}

	public static void filterConsumables() {
		if (shownItems == null) {
			shownItems = new Vector();
		} else if (!shownItems.isEmpty()) {
			shownItems.removeAllElements();
		}
		itemIterator = inventory.elements();
		while (itemIterator.hasMoreElements()) {
			selectedItem = (Battle) itemIterator
					.nextElement();
			if (selectedItem.itemId <= 101 && selectedItem.itemId >= 96) {
				shownItems.addElement(selectedItem);
			}
		}
		selectedItem = null;
	}

	/**
	 * Tab order of the item and sell lists: 0 consumables, 1 weapons (ids 0-51), 2 armour, 3
	 * accessories, 4 charms; each call also returns the cursor and scroll to the top.
	 */
	private void selectCategory(int category) {
		pageIndex = 0;
		scrollOffset = 0;
		switch (category) {
		case 0:
			filterConsumables();
			break;
		case 1:
			if (shownItems == null) {
				shownItems = new Vector();
			} else if (!shownItems.isEmpty()) {
				shownItems.removeAllElements();
			}
			itemIterator = inventory.elements();
			while (itemIterator.hasMoreElements()) {
				selectedItem = (Battle) itemIterator
						.nextElement();
				if (selectedItem.itemId <= 51 && selectedItem.itemId >= 0) {
					shownItems.addElement(selectedItem);
				}
			}
			selectedItem = null;
			break;
		case 2:
			filterArmor();
			break;
		case 3:
			filterAccessories();
			break;
		case 4:
			filterCharms();
			break;
		}
	}

	/**
	 * Armour types 3, 4 and 5 map to ids 52-58, 59-65 and 66-72; any other type leaves the list
	 * empty.
	 */
	private static void filterArmorOfType(int armorType) {
		if (shownItems == null) {
			shownItems = new Vector();
		} else if (!shownItems.isEmpty()) {
			shownItems.removeAllElements();
		}
		itemIterator = inventory.elements();
		while (itemIterator.hasMoreElements()) {
			selectedItem = (Battle) itemIterator
					.nextElement();
			switch (armorType) {
			case 3:
				if (selectedItem.itemId <= 58 && selectedItem.itemId >= 52) {
					shownItems.addElement(selectedItem);
				}
				break;
			case 4:
				if (selectedItem.itemId <= 65 && selectedItem.itemId >= 59) {
					shownItems.addElement(selectedItem);
				}
				break;
			case 5:
				if (selectedItem.itemId <= 72 && selectedItem.itemId >= 66) {
					shownItems.addElement(selectedItem);
				}
				break;
			}
		}
		selectedItem = null;
	}

	/**
	 * Accessory type 6 lists ids 73-78 and type 7 ids 79-85; other types list nothing.
	 */
	private static void filterAccessoriesOfType(int accessoryType) {
		if (shownItems == null) {
			shownItems = new Vector();
		} else if (!shownItems.isEmpty()) {
			shownItems.removeAllElements();
		}
		itemIterator = inventory.elements();
		while (itemIterator.hasMoreElements()) {
			selectedItem = (Battle) itemIterator
					.nextElement();
			switch (accessoryType) {
			case 6:
				if (selectedItem.itemId <= 78 && selectedItem.itemId >= 73) {
					shownItems.addElement(selectedItem);
				}
				break;
			case 7:
				if (selectedItem.itemId <= 85 && selectedItem.itemId >= 79) {
					shownItems.addElement(selectedItem);
				}
				break;
			}
		}
		selectedItem = null;
	}

	/**
	 * Lists every charm, ids 86-95, whatever the argument.
	 */
	private static void filterCharmSlot(int subType) {
		if (shownItems == null) {
			shownItems = new Vector();
		} else if (!shownItems.isEmpty()) {
			shownItems.removeAllElements();
		}
		itemIterator = inventory.elements();
		while (itemIterator.hasMoreElements()) {
			selectedItem = (Battle) itemIterator
					.nextElement();
			if (selectedItem.itemId <= 95 && selectedItem.itemId >= 86) {
				shownItems.addElement(selectedItem);
			}
		}
		selectedItem = null;
	}

	public static void loadShopStock(int category) {
		if (shownItems == null) {
			shownItems = new Vector();
		} else if (!shownItems.isEmpty()) {
			shownItems.removeAllElements();
		}
		// The shop table has two groups: scrollIndex above 9 uses group 1, so scrollIndex 12 shows
		// group 1 stock and anything up to 9 shows group 0.
		int shopGroup = 0;
		if (scrollIndex > 9) {
			shopGroup = 1;
		} else if (scrollIndex >= 0) {
			shopGroup = 0;
		}
		for (int i = 0; i < GameData.shopStock[shopGroup][category].length; i++) {
			selectedItem = new Battle();
			selectedItem.itemId = GameData.shopStock[shopGroup][category][i];
			selectedItem.count = 1;
			selectedItem.flag = 0;
			shownItems.addElement(selectedItem);
		}
		selectedItem = null;
	}

	/**
	 * Unequipping takes the bonuses off and returns the item to inventory; equipping adds the
	 * bonuses and takes one unit out of inventory.
	 */
	private void equip(Hero hero, Battle item, boolean unequip) {
		if (unequip) {
			attachItem(hero, item, false);
			addItem(item.itemId);
			return;
		}
		attachItem(hero, item, true);
		removeItem(item.itemId);
	}

	private static void attachItem(Hero hero, Battle item, boolean attach) {
		if (attach) {
			// Item types below 3 also give the hero their element and up to two extra abilities,
			// each counted in statusCount.
			if (GameData.items[item.itemId].type < 3) {
				hero.elementId = GameData.items[item.itemId].element;
				if (GameData.items[item.itemId].firstAbility > 0) {
					hero.extraAbility1 = GameData.items[item.itemId].firstAbility;
					hero.statusCount++;
				}

				if (GameData.items[item.itemId].secondAbility > 0) {
					hero.extraAbility2 = GameData.items[item.itemId].secondAbility;
					hero.statusCount++;
				}
			}

			hero.hp += GameData.items[item.itemId].hpBonus;
			hero.stamina += GameData.items[item.itemId].staminaBonus;
			// Stamina is capped at 999 on equip. Unequip subtracts the full bonus, so a capped
			// value can end lower than before.
			hero.stamina = (short) Math.min(999, hero.stamina);
			hero.mana += GameData.items[item.itemId].manaBonus;
			hero.attack += GameData.items[item.itemId].attackBonus;
			hero.defense += GameData.items[item.itemId].defenseBonus;
			hero.magic += GameData.items[item.itemId].magicBonus;
			hero.spirit += GameData.items[item.itemId].spiritBonus;
			hero.luck += GameData.items[item.itemId].luckBonus;
			hero.speed += GameData.items[item.itemId].speedBonus;
		} else {
			// Removing such an item sets element and both extra abilities back to -1 without
			// checking what they were before.
			if (GameData.items[item.itemId].type < 3) {
				hero.elementId = -1;
				hero.extraAbility1 = -1;
				if (GameData.items[item.itemId].firstAbility > 0)
					hero.statusCount--;

				hero.extraAbility2 = -1;
				if (GameData.items[item.itemId].secondAbility > 0)
					hero.statusCount--;
			}

			hero.hp -= GameData.items[item.itemId].hpBonus;
			hero.stamina -= GameData.items[item.itemId].staminaBonus;
			hero.mana -= GameData.items[item.itemId].manaBonus;
			hero.attack -= GameData.items[item.itemId].attackBonus;
			hero.defense -= GameData.items[item.itemId].defenseBonus;
			hero.magic -= GameData.items[item.itemId].magicBonus;
			hero.spirit -= GameData.items[item.itemId].spiritBonus;
			hero.luck -= GameData.items[item.itemId].luckBonus;
			hero.speed -= GameData.items[item.itemId].speedBonus;
		}
	}

	/**
	 * Shows the w by h region starting at (srcX, srcY) of the image at (x, y), anchored top-left
	 * (20); the clip is left set, so later draws reset it themselves.
	 */
	static void drawClippedImage(Graphics g, Image image, int x, int y, int w, int h, int srcX, int srcY) {
		g.setClip(x, y, w, h);
		g.drawImage(image, x - srcX, y - srcY, 20);
	}

	static void drawTitleBar(int centerX, int y, int width) {
		// Caps are 14 pixels from images[96] (left from column 0, right from column 26) and the
		// middle repeats its 12-pixel piece at column 14: width 238 gives 17 tiles plus a 6-pixel
		// remainder.
		int capWidth = Math.min(width / 2, 14);
		int count = (width - 28) / 12;
		int left = centerX - width / 2 + 14;
		for (int i = 0; i < count; i++) {
			drawClippedImage(graphics, images[96], left + i * 12, y, 12, 24, 14, 0);
		}
		if (width - 28 > 0) {
			drawClippedImage(graphics, images[96], centerX + width / 2 - 14 - (width - 28) % 12, y, (width - 28) % 12,
					24, 14, 0);
		}
		drawClippedImage(graphics, images[96], centerX - width / 2, y, capWidth, 24, 0, 0);
		drawClippedImage(graphics, images[96], centerX + width / 2 - 14, y, capWidth, 24, 26, 0);
	}

	/**
	 * Same slide layout as the system menu, with a 24-pixel icon per row taken from
	 * images[iconImage] and a 13-pixel text row from images[textImage].
	 */
	private void drawIconMenu(int count, int offset, int top, int iconImage, int textImage) {
		int x0 = 28 - Math.abs(offset) * 12;
		for (int i = 0; i < count; i++) {
			int row = offset < 0 ? count - 1 - i : i;
			int x = Math.min(x0, -6);
			boolean selected = row == frameCount;
			int y = top + row * 26;
			int shift = 0;
			if (selected) {
				shift = 20;
			}
			graphics.setClip(x, y, selected ? 112 : 78, 24);
			graphics.drawImage(images[14], x, y - (selected ? 0 : 24), 0);
			graphics.setClip(x + 31 + shift, y + 7, selected ? 112 : 31, 13);
			graphics.drawImage(images[textImage], x + 31 + shift, y + 7 - row * 13, 0);
			graphics.setClip(x + 6 + shift, y + 2, 24, 24);
			graphics.drawImage(images[iconImage], x + 6 - row * 24 + shift, y + 2, 0);
			if (selected) {
				drawCursorArrow(x + 6, y + 4);
			}
			x0 -= (offset > 0 ? 1 : -1) * 12;
		}
	}

	static void drawCursorArrow(int x, int y) {
		graphics.setClip(x, y, 14, 16);
		// Alternates between two 14-pixel frames every 3 ticks of the canvas counter: ticks 0-2
		// show the first, 3-5 the second.
		graphics.drawImage(images[72], x - gameCanvas.animTick / 3 % 2 * 14, y, 0);
	}

	private static void drawSideSlot(int offset) {
		// Moves 10 pixels left per transition step, from -25 when still to -245 at transition 22.
		int x = -25 - Math.abs(offset) * 10;
		graphics.setClip(x, 44, 112, 24);
		graphics.drawImage(images[14], x, 44, 0);
		graphics.setClip(x + 36, 51, 49, 13);
		graphics.drawImage(images[51], x + 36, 51 - 13 * labelIndex, 0);
	}

	private static void drawHeaderArt() {
		graphics.setClip(0, 0, 240, 47);
		graphics.drawImage(images[18], 0, 0, 0);
		graphics.setClip(0, 0, 240, 320);
		// Allocates an empty six-slot array when none exists, so the backdrop index can be read.
		if (backgroundImages == null) {
			backgroundImages = new Image[6];
		}
		graphics.drawImage(backgroundImages[backgroundIndex], 0, 47, 0);
		graphics.setClip(0, 273, 240, 47);
		graphics.drawImage(images[18], 0, 226, 0);
		graphics.setClip(0, 0, 240, 320);
		graphics.setClip(0, 44, 112, 24);
		graphics.drawImage(images[14], 0, 44, 0);
		graphics.setClip(23, 51, 64, 13);
		graphics.drawImage(images[51], 23, 51 - 13 * labelIndex, 0);
	}
}
