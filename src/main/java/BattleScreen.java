/*
 * Runs a turn-based battle on a grid of 24-pixel tiles. handleKey moves between the numbered
 * states kept in menuState, and tick draws the field each frame and advances the timed states: the
 * turn banner, effects playback, the enemy turn and the result banners. A hero's turn goes cursor
 * (3), walk field (1), walk (2), action menu (5), a target or a list, then effects (11).
 * playEffects then removes the dead, and endAction either picks the next hero or calls endTurn,
 * which hands play to nextEnemy. The steps share units, activeUnit, targets and the static
 * Unit.reachableTiles, which computeMovementField must fill before reachable or pathTo is used.
 * load must run before any key or frame, because battleMap and units start out null.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The battle screen (phase 4): the party against the battle map's enemy units, turn by turn. It
 * also shows the camp's messages (state 96) and runs the camp's extras list (state 97), which
 * GameScreen2 hands to it.
 *
 * States: 0 turn banner, 1 choosing where to walk, 2 walking, 3 the cursor, 5 the action menu,
 * 6 attack target, 7 skills, 8 skill target, 9 items, 10 item target, 11 effects playing,
 * 12 details, 13 battle menu, 14 enemy turn, 15 victory, 16 defeat, 43 too tired, 99 dialogue,
 * -14 save slots.
 */
public final class BattleScreen extends GameScreen {
    /**
     * Images drawn by tick: topImage is the turn banner, middleImage the victory banner,
     * bottomImage the defeat banner, frameImage the menu frame, rightImage the menu arrow and
     * cursorImage the tile cursor.
     */
    Image topImage, middleImage, bottomImage, leftImage, rightImage, cursorImage, frameImage;
    /** The prologue's tutorial dialogue is showing; stepIndex counts the dialogues shown. */
    boolean started;
    int stepIndex;
    /** The units are in place, a new battle's or a save's. */
    boolean loaded;
    /**
     * Starts at 1 in a new battle and goes up by one each time every enemy has acted; the turn
     * banner shows it and save writes it.
     */
    int turnNumber;
    /** The cursor's tile. */
    int viewX, viewY;
    /**
     * A new battle holds the heroes first and then the enemies. Order matters: endTurn starts from
     * element 0, and endAction and nextEnemy take the first unit in list order that has not acted.
     */
    Vector<Unit> units;
    /**
     * Wrapped lines that state 96 shows.
     */
    String[] pendingText;
    /** The cursor of the skill, item, target and battle menus. */
    int lineIndex;
    boolean finished;
    /**
     * The state restored when the dialogue in state 99 ends.
     */
    byte nextState;
    /**
     * After load this is the same Vector object as units, so a change made through either one
     * shows in both.
     */
    Vector candidates = new Vector();
    /**
     * Emptied on every frame once the units have been drawn.
     */
    Vector hitMarkers = new Vector();
    /**
     * The hero picked in state 3, or the enemy that nextEnemy is moving; attacks, skills and walks
     * start from it.
     */
    Unit activeUnit;
    Level battleMap;
    /**
     * Units that can be picked in states 6, 8 and 10; lineIndex indexes it, and the red outlines
     * are drawn on their tiles.
     */
    private Vector targets = new Vector();
    /**
     * A frame counter shared by the timed states. It counts up to 20 in states 0 and 43, down from
     * 50 and on past zero to -13 in state 11, and down from 40 in states 15 and 16.
     */
    private int delay;

    /**
     * Rows of the action menu, indexed by FlagStore.pendingAction: row 0 attacks, 1 opens skills,
     * 2 opens items, and any other row ends the unit's action (see chooseAction).
     */
    private static String[] actionNames = {"\u653b\u51fb", "\u6280\u80fd", "\u9053\u5177", "\u5f85\u547d"};
    /**
     * Rows of the battle menu: row 0 ends the turn and row 1 opens the save slots.
     */
    private static String[] commandNames = {"\u7ed3\u675f\u56de\u5408", "\u4fdd\u5b58\u8fdb\u5ea6"};

    public BattleScreen() {
        // save writes this phase value into the record.
        phase = 4;
    }

    /**
     * Only stores the canvas and its Graphics; the battle state is not reset here.
     */
    public void enter(FontHolder canvas) {
        gameCanvas = canvas;
        graphics = canvas.graphics;
    }

    /**
     * All per-frame work is in tick, which FontHolder.run calls before render on every frame.
     */
    public void update() {
    }

    public void render() {
    }

    /**
     * Reads the battle map (Level's layout). A new battle places the party's heroes on the map's
     * start tiles and the map's enemy units; a battle loaded from a save keeps its units.
     */
    final void load(DataInputStream in) {
        // The map is read every time, even when the units come from a save.
        battleMap = new Level(in);
        if (!loaded) {
            units = new Vector<Unit>();
            // scrollIndex picks the party group. Each byte is an index into GameScreen2.party, and
            // the i-th hero starts on entries[i], so entries needs at least as many elements as
            // the group.
            byte[] group = GameData.partyGroups[scrollIndex];
            for (int i = 0; i < group.length; i++) {
                Unit hero = new Unit(GameScreen2.party.elementAt(group[i]));
                hero.tileX = entries[i].tileX;
                hero.tileY = entries[i].tileY;
                // State 5 is also the state playEffects gives a unit that survives and the state
                // set at the start of each player turn. Facing 4 is the value attackAt uses when
                // the target is not to the left.
                hero.facing = 4;
                hero.state = 5;
                // Each sprite id is loaded once into the shared cache, and every unit with that id
                // reuses it.
                if (SpriteCache.sprites[hero.spriteId] == null) {
                    SpriteCache.sprites[hero.spriteId] = new Sprite("/9/" + hero.spriteId + ".clx",
                            loadResourceImage("/9/" + hero.spriteId + ".bmp", 0L));
                }
                units.addElement(hero);
            }
            // Each row of Trigger.rules adds one more unit, built from the row's first five
            // values.
            for (int i = 0; i < Trigger.rules.length; i++) {
                short[] rule = Trigger.rules[i];
                units.addElement(new Unit((byte) rule[0], (byte) rule[1], rule[2], (byte) rule[3], (byte) rule[4]));
            }
            turnNumber = 1;
            // Side 0 is the player's turn. endTurn sets side 1, and nextEnemy sets it back to 0.
            FlagStore.turnSide = 0;
            viewX = entries[0].tileX;
            viewY = entries[0].tileY;
            delay = 0;
            // Set so that a later load keeps these units; endBattle clears it again.
            loaded = true;
        }
        FlagStore.hudVisible = true;
        candidates = units;
        // Called only after battleMap is set, because centerOn clamps against the map's pixel
        // size.
        centerOn(viewX, viewY);
    }

    /**
     * Restores a battle save's story scene: its map (GameScreen2.world), and its level's script
     * and texts, which the loader reads before a prologue battle.
     */
    final void load(short id) {
        gameCanvas.gameScreen.loadChapter(id);
        loadLevel(level);
    }

    /** Writes the battle after a save's head, in the layout GameScreen.loadRecord reads. */
    final void save(DataOutputStream out) throws IOException {
        // Tile flags and heights come first, one entry per element of the TileData arrays, so the
        // reader must use the same array lengths.
        for (int i = 0; i < TileData.walkable.length; i++) {
            out.writeBoolean(TileData.walkable[i]);
        }
        for (int i = 0; i < TileData.heights.length; i++) {
            out.writeShort(TileData.heights[i]);
        }
        out.writeInt(turnNumber);
        out.writeInt(viewX);
        out.writeInt(viewY);
        out.writeByte(FlagStore.turnSide);
        out.writeByte(phase);
        // The unit count comes first, then one record per unit in list order.
        out.writeInt(units.size());
        for (int i = 0; i < units.size(); i++) {
            Unit unit = units.elementAt(i);
            out.writeByte(unit.tileX);
            out.writeByte(unit.tileY);
            out.writeInt(unit.kind);
            out.writeByte(unit.facing);
            out.writeByte(unit.team);
            out.writeInt(unit.state);
            // Player-side units store only hp and mana. Every other unit stores six bytes,
            // fourteen shorts, its abilityIds bytes and its ability count, which is 35 bytes plus
            // the length of abilityIds.
            if (unit.team == Unit.playerSide) {
                out.writeShort(unit.hp);
                out.writeShort(unit.mana);
            } else {
                byte[] bytes = {unit.level, unit.portraitId, unit.spriteId, unit.unitType, unit.elementId, unit.rank};
                out.write(bytes);
                short[] shorts = {unit.hp, unit.mana, unit.stamina, unit.experience, unit.maxExperience, unit.maxHp, unit.maxMana,
                    unit.maxStamina, unit.attack, unit.defense, unit.speed, unit.magic, unit.spirit, unit.luck};
                for (int s = 0; s < shorts.length; s++) {
                    out.writeShort(shorts[s]);
                }
                out.write(unit.abilityIds);
                out.writeByte(unit.abilityCount);
            }
        }
    }

    /**
     * The row count is pixelHeight / 24. For example, a map 480 pixels high has 20 rows, so y runs
     * from 0 to 19.
     */
    final boolean isInBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < battleMap.columns && y < battleMap.pixelHeight / 24;
    }

    /**
     * Returns the first unit in list order on the tile, or null when the tile is empty.
     */
    final Unit unitAt(int x, int y) {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = units.elementAt(i);
            if (unit.tileX == x && unit.tileY == y) {
                return unit;
            }
        }
        return null;
    }

    /** The active unit attacks the unit at (x, y); the effects then play (state 11). */
    final void attackAt(int x, int y) {
        // Faces 3 when the target's column is smaller and 4 otherwise, including when it is in the
        // same column.
        activeUnit.facing = (byte) (x < activeUnit.tileX ? 3 : 4);
        activeUnit.performAttack(unitAt(x, y));
        showEffects();
    }

    public void handleKey(int key) {
        // Both -5 and -6 confirm, and -7 goes back. moveView reads -1 and -2 as up and down and -3
        // and -4 as left and right.
        boolean fire = key == -5 || key == -6;
        switch (menuState) {
        case 96:
            // Any key except 0 closes the message, restores frameCount from selectedIndex and
            // returns to mode.
            if (key != 0) {
                frameCount = selectedIndex;
                setState(mode);
            }
            return;
        case 97:
            if (key == -2) {
                // The seven extras wrap around: adding 6 modulo 7 steps back by one, so 0 goes to
                // 6.
                frameCount = (frameCount + 1) % 7;
            } else if (key == -1) {
                frameCount = (frameCount + 6) % 7;
            } else if (key == -7) {
                // Leaving the list restores frameCount and sets transition 22 before returning to
                // mode.
                frameCount = selectedIndex;
                GameScreen2.transition = 22;
                setState(mode);
            } else if (fire && !FlagStore.flags[frameCount]) {
                // an extra is unlocked only when the billing service reports it paid
                if (Billing.pay(frameCount)) {
                    FlagStore.flags[frameCount] = true;
                } else {
                    // A failed payment shows the extra's name, wrapped to 240 pixels, as a
                    // message.
                    pendingText = wrapText(FlagStore.flagNames[frameCount], 240, GameData.font);
                    setState((byte) 96);
                }
            }
            return;
        case 99:
            // the dialogue keys of the story screen (its state 2); its state 10 means the dialogue ended
            setState((byte) 2);
            gameCanvas.gameScreen.handleKey(key);
            // Checked after the delegated handler has run.
            if (menuState == 10) {
                // Resets the text position, script index and portraits so the next dialogue starts
                // fresh.
                started = false;
                stepIndex++;
                GameScreen2.textPos = -2;
                GameScreen2.scriptIndex = 0;
                gameCanvas.gameScreen.leftPortrait = -1;
                gameCanvas.gameScreen.rightPortrait = -1;
                gameCanvas.gameScreen.portraitMode = -1;
                setState(nextState);
            } else {
                // The dialogue is still running, so the next key also goes to state 99.
                setState((byte) 99);
            }
            return;
        case 3: {
            // Read before the cursor moves; if the key moves the cursor, the method returns
            // without using it.
            Unit unit = unitAt(viewX, viewY);
            if (moveView(key)) {
                return;
            }
            // Only side-0 units that have not acted can be picked. Confirming on any other tile,
            // whether empty, an enemy or a spent hero, opens the battle menu.
            if (fire && unit != null && unit.team == 0 && !unit.actionDone) {
                activeUnit = unit;
                // Fills Unit.reachableTiles, which the state-1 outlines, reachable and pathTo all
                // read.
                unit.computeMovementField();
                setState((byte) 1);
            } else if (fire) {
                lineIndex = 0;
                setState((byte) 13);
            } else if (key == -7 && unit != null && unit.team == 0) {
                setState((byte) 12);
            }
            return;
        }
        case 1:
            if (moveView(key)) {
                return;
            }
            // The target tile must be in the field, and either empty or the unit's own tile, in
            // which case the unit stays put.
            if (fire && reachable(viewX, viewY) && (unitAt(viewX, viewY) == null || unitAt(viewX, viewY) == activeUnit)) {
                int[][] path = pathTo(viewX, viewY);
                // The path includes the start tile, so each step after it costs 5 stamina. A
                // 4-tile path costs 15, staying put costs 0, and stamina never drops below 0.
                activeUnit.stamina = (short) Math.max(0, activeUnit.stamina - 5 * (path.length - 1));
                activeUnit.setPath(path);
                FlagStore.pendingAction = 0;
                setState((byte) 2);
            } else if (key == -7) {
                // Going back leaves the unit where it stands and returns the cursor to it.
                viewX = activeUnit.tileX;
                viewY = activeUnit.tileY;
                setState((byte) 3);
            }
            return;
        case 5:
            if (key == -1 || key == -2) {
                // Adding 3 modulo 4 steps back by one, so row 0 goes up to row 3.
                FlagStore.pendingAction = (FlagStore.pendingAction + (key == -2 ? 1 : 3)) % 4;
            } else if (fire) {
                chooseAction();
            }
            return;
        case 6:
        case 8:
        case 10:
            // Adding size - 1 instead of subtracting 1 keeps the index non-negative. The list is
            // never empty here, because pickTarget only enters these states when it has targets.
            if (key == -1 || key == -3) {
                lineIndex = (lineIndex + targets.size() - 1) % targets.size();
            } else if (key == -2 || key == -4) {
                lineIndex = (lineIndex + 1) % targets.size();
            } else if (key == -7) {
                // Going back leads from 6 to the action menu, from 8 to the skill list (7) and
                // from 10 to the item list (9).
                setState((byte) (menuState == 6 ? 5 : menuState - 1));
                return;
            } else if (fire) {
                act((Unit) targets.elementAt(lineIndex));
                return;
            }
            // The cursor follows the selected target.
            viewX = ((Unit) targets.elementAt(lineIndex)).tileX;
            viewY = ((Unit) targets.elementAt(lineIndex)).tileY;
            return;
        case 7:
            if (key == -1 || key == -2) {
                // abilityCount is above zero here, because chooseAction opens this list only then.
                // A confirm with too little mana does nothing.
                lineIndex = (lineIndex + (key == -2 ? 1 : activeUnit.abilityCount - 1)) % activeUnit.abilityCount;
            } else if (key == -7) {
                setState((byte) 5);
            } else if (fire && activeUnit.mana >= Effects.effects[activeUnit.abilityIds[lineIndex]].cost) {
                // Stored in a static field, which act and Combat.resolve read.
                Unit.skillIndex = activeUnit.abilityIds[lineIndex];
                Effects skill = Effects.effects[Unit.skillIndex];
                // damage reaches the other side, heal and buff the unit's own side
                collectTargets(activeUnit.collectSkillTiles(), skill.attackStyle == 0);
                // If no unit is in range, the skill list stays open.
                pickTarget((byte) 8);
            }
            return;
        case 9:
            if (key == -1 || key == -2) {
                frameCount = (frameCount + (key == -2 ? 1 : GameScreen2.shownItems.size() - 1)) % GameScreen2.shownItems.size();
            } else if (key == -7) {
                setState((byte) 5);
            } else if (fire) {
                // Items reach only units of the active unit's own side on the tiles
                // collectAdjacentTiles returns.
                collectTargets(activeUnit.collectAdjacentTiles(), false);
                pickTarget((byte) 10);
            }
            return;
        case 12:
            if (key != 0) {
                setState((byte) 3);
            }
            return;
        case 13:
            if (key == -1 || key == -2) {
                lineIndex = (lineIndex + 1) % 2;
            } else if (key == -7) {
                setState((byte) 3);
            } else if (fire && lineIndex == 0) {
                endTurn();
            } else if (fire) {
                // The slot cursor starts on the current slot.
                frameCount = GameMenu.currentSlot;
                setState((byte) -14);
            }
            return;
        case -14:
            if (key == -2) {
                frameCount = (frameCount + 1) % 3;
            } else if (key == -1) {
                frameCount = (frameCount + 2) % 3;
            } else if (key == -7) {
                setState((byte) 3);
            } else if (fire) {
                // The chosen slot becomes the current slot before the save, and play then returns
                // to the cursor.
                GameMenu.currentSlot = (byte) frameCount;
                GameScreen2.saveMode = 1;
                GameScreen2.saveGame(frameCount);
                setState((byte) 3);
            }
            return;
        default:
            return;
        }
    }

    public void tick() {
        switch (menuState) {
        // These three states draw the whole screen themselves, without the field.
        case 96:
            drawMessage(pendingText);
            return;
        case 12:
            drawDetails(unitAt(viewX, viewY));
            return;
        case -14:
            GameScreen2.drawFullBackground(0, 0, 240, 320);
            gameCanvas.gameScreen.drawTabs();
            return;
        default:
            break;
        }
        drawField();
        switch (menuState) {
        case 0:
            drawBanner(topImage);
            drawNumber(turnNumber, 116, 156, 0, images[2], graphics);
            // The banner stays for 20 frames, about one second at the canvas's 50 ms frame pace.
            if (++delay >= 20) {
                delay = 0;
                setState((byte) 3);
            }
            return;
        case 1:
        case 3:
            // unitAt returns null on an empty tile, so the panel may get null.
            drawUnitPanel(unitAt(viewX, viewY));
            return;
        case 5:
            drawMenu(actionNames, FlagStore.pendingAction);
            return;
        case 6:
        case 8:
        case 10:
            drawUnitPanel((Unit) targets.elementAt(lineIndex));
            return;
        case 7:
            drawFrame();
            for (int i = 0; i < activeUnit.abilityCount; i++) {
                // Each skill name is a 13-pixel row of images[15], chosen by ability id; id 3, for
                // example, starts at y 39. Rows sit 16 pixels apart, with the mana cost at the
                // right.
                GameScreen2.drawClippedImage(graphics, images[15], 160, 114 + i * 16, 49, 13, 0, activeUnit.abilityIds[i] * 13);
                drawNumber(Effects.effects[activeUnit.abilityIds[i]].cost, 212, 116 + i * 16, 0, images[0], graphics);
            }
            drawArrow(lineIndex);
            return;
        case 9:
            drawFrame();
            for (int i = 0; i < GameScreen2.shownItems.size(); i++) {
                Battle item = (Battle) GameScreen2.shownItems.elementAt(i);
                // The item name row is chosen by the item's nameFrame, in the same 13-pixel layout
                // as the skill rows.
                GameScreen2.drawClippedImage(graphics, images[41], 160, 114 + i * 16, 49, 13, 0, GameData.items[item.itemId].nameFrame * 13);
                drawNumber(item.count, 212, 116 + i * 16, 0, images[0], graphics);
            }
            drawArrow(frameCount);
            return;
        case 11:
            playEffects();
            return;
        case 13:
            drawMenu(commandNames, lineIndex);
            return;
        case 14:
            // nextEnemy is called again on every frame unless the active unit is an enemy whose
            // state is 4.
            if (activeUnit.team != 1 || activeUnit.state != 4) {
                nextEnemy();
            }
            return;
        case 15:
        case 16:
            drawBanner(menuState == 15 ? middleImage : bottomImage);
            // Counts down from the 40 that playEffects set.
            if (--delay <= 0) {
                endBattle();
            }
            return;
        case 43:
            drawMessage(new String[] {"\u4f53\u529b\u4e0d\u8db3"});
            if (++delay >= 20) {
                delay = 0;
                endAction();
            }
            return;
        case 99:
            gameCanvas.gameScreen.drawDialogue();
            return;
        default:
            return;
        }
    }

    /** The map, the walking field or the targets, the units and the cursor. */
    private void drawField() {
        // Clears the screen to black first.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        int columns = battleMap.columns;
        // Tile i sits at column i % columns and row i / columns; its source x is tileMap[i] * 24.
        // With 10 columns, tile 23 is drawn at column 3, row 2.
        for (int i = 0; i < battleMap.tileMap.length; i++) {
            GameScreen2.drawClippedImage(graphics, GameData.tileImages[0], i % columns * 24 - Camera.scrollX,
                    i / columns * 24 - Camera.scrollY, 24, 24, battleMap.tileMap[i] * 24, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        if (menuState == 1) {
            // State 1 outlines the reachable tiles in blue; the target states outline the targets'
            // tiles in red. Each outline is 21 pixels wide and inset by 1 pixel.
            graphics.setColor(0x3050f0);
            for (int i = 0; i < Unit.reachableTiles.size(); i++) {
                int[] tile = (int[]) Unit.reachableTiles.elementAt(i);
                graphics.drawRect(tile[0] * 24 - Camera.scrollX + 1, tile[1] * 24 - Camera.scrollY + 1, 21, 21);
            }
        } else if (menuState == 6 || menuState == 8 || menuState == 10) {
            graphics.setColor(0xf03030);
            for (int i = 0; i < targets.size(); i++) {
                Unit target = (Unit) targets.elementAt(i);
                graphics.drawRect(target.tileX * 24 - Camera.scrollX + 1, target.tileY * 24 - Camera.scrollY + 1, 21, 21);
            }
        }
        // Units draw in map coordinates. The next translate subtracts the current offset, which
        // brings the translation back to zero.
        graphics.translate(-Camera.scrollX, -Camera.scrollY);
        for (int i = 0; i < units.size(); i++) {
            units.elementAt(i).updateAndDraw(graphics);
        }
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        hitMarkers.removeAllElements();
        graphics.setClip(0, 0, 240, 320);
        // The cursor is drawn only in the states where it can move or pick a target.
        if (menuState == 1 || menuState == 3 || menuState == 6 || menuState == 8 || menuState == 10) {
            graphics.drawImage(cursorImage, viewX * 24 - Camera.scrollX, viewY * 24 - Camera.scrollY, 0);
        }
    }

    private void drawBanner(Image image) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(image, 120, 160, 3);
    }

    private void drawFrame() {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(frameImage, 136, 104, 0);
    }

    private void drawArrow(int row) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(rightImage, 146, 113 + row * 16, 0);
    }

    private void drawMenu(String[] names, int selected) {
        drawFrame();
        graphics.setFont(GameData.font);
        graphics.setColor(0);
        for (int i = 0; i < names.length; i++) {
            graphics.drawString(names[i], 196, 112 + i * 16, 17);
        }
        drawArrow(selected);
    }

    private void drawMessage(String[] lines) {
        // The box is centred on y 160, and the text starts 8 pixels below its top. With 2 lines
        // and a font height of 20, the box is 56 high at y 132 and the first line is at y 140.
        int height = lines.length * GameData.fontHeight + 16;
        GameScreen2.drawFrame(0, 160 - height / 2, 240, height);
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(GameData.font);
        graphics.setColor(0xffffff);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 120, 168 - height / 2 + i * GameData.fontHeight, 17);
        }
    }

    private boolean moveView(int key) {
        // Keys that are not arrows leave x and y unchanged, so the method returns false and the
        // caller handles the key itself.
        int x = viewX + (key == -3 ? -1 : key == -4 ? 1 : 0);
        int y = viewY + (key == -1 ? -1 : key == -2 ? 1 : 0);
        if ((x == viewX && y == viewY) || !isInBounds(x, y)) {
            return false;
        }
        viewX = x;
        viewY = y;
        centerOn(x, y);
        return true;
    }

    private void centerOn(int x, int y) {
        // Puts the tile's 24-pixel square at the screen centre (120 - 12 = 108, 160 - 12 = 148),
        // clamped so the view stays inside the map. For x = 2, 48 - 108 = -60, which clamps to 0.
        // A map narrower than the screen also ends at 0, because max is applied last.
        Camera.scrollX = (short) Math.max(0, Math.min(battleMap.pixelWidth - 240, x * 24 - 108));
        Camera.scrollY = (short) Math.max(0, Math.min(battleMap.pixelHeight - 320, y * 24 - 148));
    }

    private boolean reachable(int x, int y) {
        return reachableAt(x, y) != null;
    }

    private int[] reachableAt(int x, int y) {
        // Each entry is {x, y, movement left}, as pathTo reads it.
        for (int i = 0; i < Unit.reachableTiles.size(); i++) {
            int[] tile = (int[]) Unit.reachableTiles.elementAt(i);
            if (tile[0] == x && tile[1] == y) {
                return tile;
            }
        }
        return null;
    }

    /**
     * The walk from the active unit to (x, y) through its movement field: back from (x, y), each
     * step goes to the neighbour with one more movement left.
     */
    private int[][] pathTo(int x, int y) {
        Vector steps = new Vector();
        int[] at = reachableAt(x, y);
        steps.addElement(at);
        while (at[0] != activeUnit.tileX || at[1] != activeUnit.tileY) {
            for (int i = 0; i < Unit.reachableTiles.size(); i++) {
                int[] tile = (int[]) Unit.reachableTiles.elementAt(i);
                if (Math.abs(tile[0] - at[0]) + Math.abs(tile[1] - at[1]) == 1 && tile[2] == at[2] + 1) {
                    at = tile;
                    break;
                }
            }
            // Inserting at the front makes the path run from the unit's tile to the goal. For
            // example, with the unit at (2,2) holding 3 and the goal (2,4) holding 1, the step
            // back finds (2,3) holding 2 and then (2,2), giving [(2,2), (2,3), (2,4)].
            steps.insertElementAt(at, 0);
        }
        int[][] path = new int[steps.size()][];
        steps.copyInto(path);
        return path;
    }

    private void chooseAction() {
        switch (FlagStore.pendingAction) {
        case 0:
            // Targets are the units on the attack tiles that canAttackUnit accepts. When there are
            // none, pickTarget leaves the menu open.
            targets.removeAllElements();
            Vector tiles = activeUnit.collectAttackTiles();
            for (int i = 0; i < tiles.size(); i++) {
                int[] tile = (int[]) tiles.elementAt(i);
                Unit unit = unitAt(tile[0], tile[1]);
                if (unit != null && activeUnit.canAttackUnit(unit)) {
                    targets.addElement(unit);
                }
            }
            pickTarget((byte) 6);
            return;
        case 1:
            if (activeUnit.abilityCount > 0) {
                lineIndex = 0;
                setState((byte) 7);
            }
            return;
        case 2:
            // Fills GameScreen2.shownItems; when it is empty, the menu stays open.
            GameScreen2.filterConsumables();
            if (!GameScreen2.shownItems.isEmpty()) {
                frameCount = 0;
                setState((byte) 9);
            }
            return;
        default:
            endAction();
            return;
        }
    }

    /** The units on the tiles, of the other side or of the active unit's own side. */
    private void collectTargets(Vector tiles, boolean otherSide) {
        targets.removeAllElements();
        for (int i = 0; i < tiles.size(); i++) {
            int[] tile = (int[]) tiles.elementAt(i);
            Unit unit = unitAt(tile[0], tile[1]);
            // With otherSide true, only units of another team are kept. With it false, only the
            // active unit's own team is kept, which can include the active unit itself if its tile
            // is in the list.
            if (unit != null && (unit.team != activeUnit.team) == otherSide) {
                targets.addElement(unit);
            }
        }
    }

    private void pickTarget(byte state) {
        // The cursor jumps to the first target. An empty list leaves the state unchanged.
        if (!targets.isEmpty()) {
            lineIndex = 0;
            viewX = ((Unit) targets.elementAt(0)).tileX;
            viewY = ((Unit) targets.elementAt(0)).tileY;
            setState(state);
        }
    }

    private void act(Unit target) {
        if (menuState == 6) {
            attackAt(target.tileX, target.tileY);
            return;
        }
        if (menuState == 8) {
            // Mana is paid only on confirmation; state 7 already checked that it covers the cost.
            activeUnit.mana -= Effects.effects[Unit.skillIndex].cost;
            Unit.itemEffect = false;
            SpriteCache.currentSprite = titleSprite;
            SpriteCache.currentIndex = Frames.count;
            activeUnit.performSkill(target);
        } else {
            // pendingDamage is cleared before the item applies. frameCount still indexes the item
            // chosen in state 9, and that item's id is removed.
            target.pendingDamage = 0;
            Unit.applyItemEffect(target);
            GameScreen2.removeItem(((Battle) GameScreen2.shownItems.elementAt(frameCount)).itemId);
            Unit.itemEffect = true;
            SpriteCache.currentIndex = 0;
            // State 8 is one of the states that playEffects resolves once the effects end.
            target.state = 8;
            target.animFrame = 0;
        }
        showEffects();
    }

    private void showEffects() {
        // playEffects counts this value down once per frame.
        delay = 50;
        setState((byte) 11);
    }

    /**
     * Lets the hit, heal and death effects play, then takes the dead off the field and decides
     * what comes next: victory, defeat, the next enemy or the player's next unit.
     */
    private void playEffects() {
        // On the 50th frame, units in states 6, 8 or 9 become 7 if their hp is 0 or below, or 5
        // otherwise. Thirteen frames later, once delay reaches -13, the next branch runs.
        if (--delay == 0) {
            for (int i = 0; i < units.size(); i++) {
                Unit unit = units.elementAt(i);
                if (unit.state == 6 || unit.state == 8 || unit.state == 9) {
                    unit.state = unit.hp <= 0 ? 7 : 5;
                    unit.animFrame = 0;
                }
            }
        } else if (delay < -12) {
            boolean heroes = false, enemies = false;
            // The loop walks backwards so that removing a unit does not skip the one after it.
            for (int i = units.size() - 1; i >= 0; i--) {
                Unit unit = units.elementAt(i);
                if (unit.state == 7) {
                    units.removeElementAt(i);
                } else {
                    heroes |= unit.team == 0;
                    enemies |= unit.team == 1;
                }
            }
            if (!enemies || !heroes) {
                delay = 40;
                // Defeat (16) comes only when enemies remain and no hero does. When both sides are
                // empty, the result is victory (15).
                setState((byte) (enemies ? 16 : 15));
            } else if (FlagStore.turnSide == 1) {
                // During the enemy turn, play goes back to state 14 so the next enemy moves.
                setState((byte) 14);
            } else {
                endAction();
            }
        }
    }

    /** The active hero has acted; the next one is chosen, or the enemies' turn begins. */
    private void endAction() {
        // Heroes are taken in list order, and the first one that has not acted gets the cursor.
        activeUnit.actionDone = true;
        activeUnit.state = 3;
        for (int i = 0; i < units.size(); i++) {
            Unit unit = units.elementAt(i);
            if (unit.team == 0 && !unit.actionDone) {
                viewX = unit.tileX;
                viewY = unit.tileY;
                centerOn(viewX, viewY);
                setState((byte) 3);
                return;
            }
        }
        endTurn();
    }

    private void endTurn() {
        FlagStore.turnSide = 1;
        for (int i = 0; i < units.size(); i++) {
            // Resets every unit, including the enemies that are about to act.
            units.elementAt(i).actionDone = false;
        }
        // If element 0 is a hero, state 14's check calls nextEnemy at once.
        activeUnit = units.elementAt(0);
        setState((byte) 14);
    }

    /**
     * The next enemy moves toward the party within its field, then attacks what it reaches
     * (Unit's walk ends in findBestTarget and attackAt). After the last one the player's turn begins.
     */
    private void nextEnemy() {
        for (int i = 0; i < units.size(); i++) {
            Unit enemy = units.elementAt(i);
            // Heroes and enemies that have already acted are skipped; each call moves at most one
            // enemy.
            if (enemy.team != 1 || enemy.actionDone) {
                continue;
            }
            activeUnit = enemy;
            enemy.computeMovementField();
            int[] goal = {enemy.tileX, enemy.tileY};
            // The enemy looks for a closer tile only when findBestTarget's third value is 0 or
            // below and findFreeTile's first value is 0 or above; otherwise the goal stays its own
            // tile.
            if (enemy.findBestTarget(units)[2] <= 0 && Unit.findFreeTile()[0] >= 0) {
                int best = distanceToParty(enemy.tileX, enemy.tileY);
                for (int t = 0; t < Unit.reachableTiles.size(); t++) {
                    int[] tile = (int[]) Unit.reachableTiles.elementAt(t);
                    // Keeps the free reachable tile that is strictly closer to the nearest hero,
                    // so on a tie the earlier tile wins. For example, from a distance of 5, a tile
                    // at distance 3 replaces the goal and a later tile at distance 3 does not.
                    if (unitAt(tile[0], tile[1]) == null && distanceToParty(tile[0], tile[1]) < best) {
                        best = distanceToParty(tile[0], tile[1]);
                        goal = tile;
                    }
                }
            }
            centerOn(goal[0], goal[1]);
            // A goal on the enemy's own tile gives a path of one tile.
            enemy.setPath(pathTo(goal[0], goal[1]));
            enemy.actionDone = true;
            return;
        }
        // Reached only when every enemy has acted.
        turnNumber++;
        FlagStore.turnSide = 0;
        for (int i = 0; i < units.size(); i++) {
            Unit unit = units.elementAt(i);
            unit.actionDone = false;
            unit.state = 5;
            if (unit.team == 0) {
                // Heroes get back 10 stamina, capped at maxStamina. activeUnit ends up as the last
                // hero in list order.
                unit.stamina = (short) Math.min(unit.maxStamina, unit.stamina + 10);
                activeUnit = unit;
            }
        }
        viewX = activeUnit.tileX;
        viewY = activeUnit.tileY;
        centerOn(viewX, viewY);
        setState((byte) 0);
    }

    private int distanceToParty(int x, int y) {
        // The smallest Manhattan distance from (x, y) to any side-0 unit, or Integer.MAX_VALUE
        // when there is no hero.
        int nearest = Integer.MAX_VALUE;
        for (int i = 0; i < units.size(); i++) {
            Unit unit = units.elementAt(i);
            if (unit.team == 0) {
                nearest = Math.min(nearest, Math.abs(unit.tileX - x) + Math.abs(unit.tileY - y));
            }
        }
        return nearest;
    }

    /**
     * Victory goes on to the next chapter's story: after the prologue with the chapter's heroes
     * from its first level, otherwise at the level after the one that led to the battle. Defeat
     * goes back to the title.
     */
    private void endBattle() {
        GameScreen2.resetScriptState();
        if (menuState == 16) {
            GameScreen2.resetSession();
            GameScreen2.world.level = null;
        } else if (scrollIndex++ == 0) {
            GameScreen2.party = null;
            level = 0;
        } else {
            level++;
        }
        // Cleared so that the next load builds new units.
        loaded = false;
        units = null;
        activeUnit = null;
        FlagStore.hudVisible = false;
        frameCount = 0;
        if (menuState == 16) {
            // Defeat opens the menu with mode 3; victory opens the story screen with mode 1.
            gameCanvas.sceneLoader.startWithMode(this, gameCanvas.menu, (byte) 3);
        } else {
            gameCanvas.sceneLoader.startWithMode(this, gameCanvas.gameScreen, (byte) 1);
        }
    }
}
