/*
 * Models one combatant on a tile-based battle map, with its stats, equipment bonuses, abilities
 * and its drawing and movement state. A unit is built from another unit, from a 40-byte record in
 * a data file, or from a Hero. Each frame, updateAndDraw advances the unit's state: state 4 walks
 * the waypoints given by setPath and drags the Camera along, and the other states choose a sprite
 * sequence, an overlay effect and a bouncing number. computeMovementField fills the static
 * reachableTiles list through movementCost, and findFreeTile reads that list. performAttack,
 * performSkill and applyItemEffect set the target's pending numbers and state for later frames to
 * show, and inSkillRange and performSkill read the static skillIndex, which must be set first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {

    /**
     * For player-side units this is also the record index that loadRecord uses, and the Hero
     * constructor fills it from heroId.
     */
    byte kind;
    byte level;
    /**
     * Index into GameScreen.portraits; the record constructor loads that image only when the slot
     * is still null.
     */
    byte portraitId;
    /**
     * Index into the shared SpriteCache.sprites array, which every body-drawing state paints, so
     * the slot must be loaded before updateAndDraw runs.
     */
    byte spriteId;
    /**
     * Picks the attack pattern in inAttackRange; values outside 0 to 14 fall back to pattern 0.
     */
    byte unitType;
    byte elementId;
    byte rank;
    short hp;
    short maxHp;
    short mana;
    short maxMana;
    short attack;
    short defense;
    short speed;
    short magic;
    short spirit;
    /**
     * Apart from its stat role, computeMovementField uses this value as the movement budget, in
     * orthogonal steps.
     */
    short luck;
    byte weapon;
    byte armor;
    byte helmet;
    byte ring;
    byte charm;
    byte boots;
    byte shield;
    short bonusAttack;
    byte bonusDefense;
    short bonusMagic;
    byte bonusSpeed;
    short bonusLuck;
    byte bonusHp;
    short bonusMana;
    /**
     * performAttack runs the second resolve only when a 0 to 100 roll is at most this value.
     */
    byte critChance;
    /**
     * Seven slots filled from index 0 by the Hero constructor; unused slots hold -1, and
     * abilityCount gives how many are valid.
     */
    byte[] abilityIds;
    /**
     * Shared index into Effects.effects, read by inSkillRange and performSkill; it must be set
     * before either one is called.
     */
    static byte skillIndex;
    static byte stage;
    /**
     * Added to 3 to choose the sprite sequence drawn in state 2.
     */
    static byte extraFrames;
    byte abilityCount;
    short stamina;
    short maxStamina;
    short experience;
    short maxExperience;
    short cost;
    // Battle stats
    boolean actionDone = false;
    /**
     * Drives updateAndDraw: 4 walks the path, 5 is idle, 6 shows a hit, 8 and 9 show skill
     * effects, 7 shows only an icon animation, 10 draws nothing, and 1 to 3 are other body poses.
     */
    int state;
    int stepCount;
    int tileX;
    int tileY;
    /**
     * Counted down by one each frame until it reaches 0.
     */
    int flashTimer;
    /**
     * Shared by all units and filled by computeMovementField, with each entry as {x, y, remaining
     * steps}.
     */
    static Vector reachableTiles;
    /**
     * Per-unit frame counter used for sprite frames and effect timing; hit and skill actions reset
     * it to 0 so that their overlays start from the first frame.
     */
    int animFrame;
    /**
     * Team 0 is the side that player-side units cannot walk through and that findBestTarget aims
     * at.
     */
    byte team;
    /**
     * 3 draws the sprite mirrored, and 4 is set while walking right; after an action, 1 and 2 are
     * replaced by idleFacing.
     */
    byte facing;
    byte idleFacing;
    /**
     * The number shown over the unit after a hit or skill; applyItemEffect stores the HP actually
     * restored here.
     */
    public int pendingDamage;
    public int pendingHeal;
    /**
     * Pixel offset within the current step, moved 4 per frame; reaching plus or minus 24 commits
     * the move to the next tile.
     */
    private byte offsetX;
    private byte offsetY;
    /**
     * Raw 40-byte record read by loadRecord and parsed field by field in the record constructor.
     */
    private byte[] record;
    /**
     * Rows of {x, y, ...}; walking starts at row 1, so row 0 is never walked to.
     */
    private int[][] waypoints;
    private int waypointIndex;
    /**
     * Returned by every collect method and cleared at the start of each call, so a caller must use
     * the result before the next such call.
     */
    private static Vector scratchList = new Vector();
    private int[] scratchPoint;
    /**
     * Set as a side effect of each movementCost call to the unit on the tested tile, or null.
     */
    private static Unit targetUnit;
    /**
     * itemEffect makes state 8 show the restored HP or mana instead of skill damage.
     */
    public static boolean autoBattle, itemEffect;
    /**
     * FIFO queue of the flood fill in computeMovementField; it is empty again when that method
     * returns.
     */
    private Vector pathQueue = new Vector();
    private PathNode currentNode;
    /**
     * Mana actually restored by an item, shown in state 8 when no HP number applies.
     */
    private short pendingBuff;
    public static boolean selectionActive;
    public static int money;
    public static int selectedTileY;
    /**
     * Only the playerSide value triggers record loading in the tile constructor and counts as
     * friendly in movementCost.
     */
    static byte neutralSide = 0, playerSide = 1;
    static Image hitImage;
    static Image skillImage;
    static Image deathImage;

    /**
     * Copies only identity and base stats; level, sprite, equipment, bonuses and abilities keep
     * their default zero or null values.
     */
    Unit(Unit hero) {
        kind = hero.kind;
        portraitId = hero.portraitId;
        hp = hero.hp;
        maxHp = hero.maxHp;
        mana = hero.mana;
        maxMana = hero.maxMana;
        rank = hero.rank;
        attack = hero.attack;
        defense = hero.defense;
        speed = hero.speed;
        magic = hero.magic;
        spirit = hero.spirit;
        luck = hero.luck;
    }

    /**
     * Starts idle (state 5); only player-side units load stats, so units of any other team keep
     * zero stats and sprite 0.
     */
    Unit(byte tileX, byte tileY, int kind, byte facing, byte team) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.kind = (byte) kind;
        this.facing = facing;
        this.team = team;
        this.state = 5;
        if (team == playerSide) {
            loadRecord(this.kind);
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.record));
            try {
                // The reads follow the 40-byte layout exactly: 6 bytes, 8 shorts (16 bytes), 7
                // equipment bytes and 11 bonus bytes (alternating short and byte), which totals
                // 40.
                this.level = dataInputStream.readByte();
                this.portraitId = dataInputStream.readByte();
                this.spriteId = dataInputStream.readByte();
                this.unitType = dataInputStream.readByte();
                this.elementId = dataInputStream.readByte();
                this.rank = dataInputStream.readByte();
                this.hp = this.maxHp = dataInputStream.readShort();
                this.mana = this.maxMana = dataInputStream.readShort();
                this.maxStamina = 100;
                this.stamina = 100;
                this.attack = dataInputStream.readShort();
                this.defense = dataInputStream.readShort();
                this.speed = dataInputStream.readShort();
                this.magic = dataInputStream.readShort();
                this.spirit = dataInputStream.readShort();
                this.luck = dataInputStream.readShort();
                this.weapon = dataInputStream.readByte();
                this.armor = dataInputStream.readByte();
                this.helmet = dataInputStream.readByte();
                this.ring = dataInputStream.readByte();
                this.charm = dataInputStream.readByte();
                this.boots = dataInputStream.readByte();
                this.shield = dataInputStream.readByte();
                this.bonusAttack = dataInputStream.readShort();
                this.bonusDefense = dataInputStream.readByte();
                this.bonusMagic = dataInputStream.readShort();
                this.bonusSpeed = dataInputStream.readByte();
                this.bonusLuck = dataInputStream.readShort();
                this.bonusHp = dataInputStream.readByte();
                this.bonusMana = dataInputStream.readShort();
                // Sprites and portraits are cached once per id in shared arrays, so later units
                // with the same ids reuse them.
                if (SpriteCache.sprites[this.spriteId] == null) {
                    SpriteCache.sprites[this.spriteId] = new Sprite("/9/" + this.spriteId + ".clx", GameScreen.loadResourceImage("/9/" + this.spriteId + ".bmp", 0L));
                }
                if (GameScreen.portraits[this.portraitId] == null) {
                    GameScreen.portraits[this.portraitId] = GameScreen.loadResourceImage("/5/" + this.portraitId + ".bmp", 0L);
                }
                return;
            } catch (Exception ex) {
                // If the record is missing or short, the unit keeps the fields read before the
                // failure and construction still finishes.
                ex.printStackTrace();
                return;
            }
        }
    }

    Unit(Hero hero) {
        kind = hero.heroId;
        level = hero.level;
        portraitId = hero.portraitId;
        spriteId = hero.spriteId;
        unitType = hero.unitType;
        elementId = hero.elementId;
        rank = hero.rank;
        hp = maxHp = hero.hp;
        mana = maxMana = hero.mana;
        stamina = maxStamina = hero.stamina;
        experience = hero.experience;
        // The experience cap grows with rank, so rank 4 gives 100 + 60 = 160.
        maxExperience = (short) (100 + rank * 15);
        attack = hero.attack;
        defense = hero.defense;
        speed = hero.speed;
        magic = hero.magic;
        spirit = hero.spirit;
        luck = hero.luck;
        abilityIds = new byte[7];
        for (int i = 0; i < 7; ++i) {
            abilityIds[i] = -1;
        }
        byte count = 0;
        // Each of the five abilities joins when rank reaches its unlock level and is packed at the
        // next free slot, so rank 3 with unlock levels 1, 3 and 5 for the first three gives two
        // abilities at indices 0 and 1.
        if (rank >= hero.unlockLevel1) {
            abilityIds[0] = hero.ability1;
            count++;
        }
        if (rank >= hero.unlockLevel2) {
            abilityIds[count] = hero.ability2;
            count++;
        }
        if (rank >= hero.unlockLevel3) {
            abilityIds[count] = hero.ability3;
            count++;
        }
        if (rank >= hero.unlockLevel4) {
            abilityIds[count] = hero.ability4;
            count++;
        }
        if (rank >= hero.unlockLevel5) {
            abilityIds[count] = hero.ability5;
            count++;
        }
        // extra abilities are only added when not already learned
        if (hero.extraAbility1 > 0) {
            // An extra ability is added only when its id is positive and not already in the packed
            // list, so at most 7 entries fill the array.
            boolean alreadyKnown = false;
            for (int j = 0; j < count; j++) {
                if (abilityIds[j] == hero.extraAbility1) {
                    alreadyKnown = true;
                }
            }
            if (!alreadyKnown) {
                abilityIds[count] = hero.extraAbility1;
                count++;
            }
        }
        if (hero.extraAbility2 > 0) {
            boolean alreadyKnown = false;
            for (int j = 0; j < count; j++) {
                if (abilityIds[j] == hero.extraAbility2) {
                    alreadyKnown = true;
                }
            }
            if (!alreadyKnown) {
                abilityIds[count] = hero.extraAbility2;
                count++;
            }
        }
        // The count is written back to the hero as well.
        hero.abilityCount = count;
        abilityCount = count;
    }

    // reads the 40-byte unit record at the given index
    private void loadRecord(int index) {
        // GameScreen.scrollIndex chooses which data file supplies the record.
        DataInputStream dataInputStream;
        if (GameScreen.scrollIndex == 0) {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/ml99.dat"));
        } else {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/ml.dat"));
        }
        try {
            // A leading short is skipped, so record n starts at byte 2 + 40n; record 3, for
            // example, starts at byte 122.
            dataInputStream.readShort();
            dataInputStream.skipBytes(index * 40);
            this.record = new byte[40];
            // Any exception here is swallowed, leaving record null or partly filled, and the
            // constructor's stream over it then fails inside its own try block.
            dataInputStream.readFully(this.record, 0, this.record.length);
            dataInputStream.close();
        } catch (Exception ex) {
        }
    }

    final void updateAndDraw(Graphics g) {
        if (flashTimer > 0) {
            --flashTimer;
        }
        // Walking moves 4 pixels per frame on each axis that differs from the waypoint, so one
        // tile step takes six frames, and a diagonal waypoint moves both axes at once.
        if (this.state == 4) {
            if (this.waypointIndex < this.waypoints.length) {
                // step towards the next waypoint and keep the camera on the unit
                if (this.waypoints[this.waypointIndex][0] > this.tileX) {
                    this.facing = 4;
                    this.offsetX += 4;
                    // With a 240 by 320 view and 24-pixel tiles, the centre is column 5 and row 6:
                    // when the unit is centred, the camera scrolls at the unit's speed of 4, and
                    // when the unit is past the centre it scrolls 6 to catch up.
                    if (tileX - Camera.scrollX / 24 == 240 / 24 / 2) {
                        Camera.scrollX += 4;
                    } else if (tileX - Camera.scrollX / 24 > 240 / 24 / 2) {
                        Camera.scrollX += 6;
                    }
                    // Scrolling is clamped so the view never passes the map's pixel edge or goes
                    // below 0.
                    if (Camera.scrollX > GameScreen.gameCanvas.battle.battleMap.pixelWidth - 240) {
                        Camera.scrollX = (short) (GameScreen.gameCanvas.battle.battleMap.pixelWidth - 240);
                    }
                } else if (this.waypoints[this.waypointIndex][0] < this.tileX) {
                    this.facing = 3;
                    this.offsetX -= 4;
                    if (tileX - Camera.scrollX / 24 == 240 / 24 / 2) {
                        Camera.scrollX -= 4;
                    } else if (tileX - Camera.scrollX / 24 < 240 / 24 / 2) {
                        Camera.scrollX -= 6;
                    }
                    if (Camera.scrollX < 0) {
                        Camera.scrollX = 0;
                    }
                }
                if (this.waypoints[this.waypointIndex][1] > this.tileY) {
                    this.offsetY += 4;
                    if (tileY - Camera.scrollY / 24 == 320 / 24 / 2) {
                        Camera.scrollY += 4;
                    } else if (tileY - Camera.scrollY / 24 > 320 / 24 / 2) {
                        Camera.scrollY += 6;
                    }
                    if (Camera.scrollY > GameScreen.gameCanvas.battle.battleMap.pixelHeight - 320) {
                        Camera.scrollY = (short) (GameScreen.gameCanvas.battle.battleMap.pixelHeight - 320);
                    }
                } else if (this.waypoints[this.waypointIndex][1] < this.tileY) {
                    this.offsetY -= 4;
                    if (tileY - Camera.scrollY / 24 == 320 / 24 / 2) {
                        Camera.scrollY -= 4;
                    } else if (tileY - Camera.scrollY / 24 < 320 / 24 / 2) {
                        Camera.scrollY -= 6;
                    }
                    if (Camera.scrollY < 0) {
                        Camera.scrollY = 0;
                    }
                }
                // Both offsets are cleared together, so the tile moves to the waypoint and the
                // pixel offsets start again from the new tile.
                if (this.offsetX == -24 || this.offsetX == 24 || this.offsetY == -24 || this.offsetY == 24) {
                    this.offsetX = 0;
                    this.offsetY = 0;
                    this.tileX = this.waypoints[this.waypointIndex][0];
                    this.tileY = this.waypoints[this.waypointIndex][1];
                    ++this.waypointIndex;
                }
            } else if (this.team == 0) {
                this.state = 5;
                if (this.team == playerSide) {
                    actionDone = true;
                } else {
                    if (GameScreen.gameCanvas.battle.finished) {
                        GameScreen.gameCanvas.battle.nextState = 5;
                        GameScreen.setState((byte) 99);
                    } else {
                        GameScreen.menuState = 5;
                    }
                    if (stamina < minStamina) {
                        GameScreen.menuState = 43;
                        actionDone = true;
                    }
                }
            } else {
                final int[] bestTarget;
                // Any other team attacks the best target in range after moving; findBestTarget
                // returns a score of -5000 when nothing qualifies, and the unit then takes state
                // 3.
                if ((bestTarget = this.findBestTarget(GameScreen.gameCanvas.battle.candidates))[2] > 0) {
                    GameScreen.gameCanvas.battle.attackAt(bestTarget[0], bestTarget[1]);
                } else {
                    this.state = 3;
                }
            }
        } else {
            // Outside walking, the offsets are forced to 0, so every other state draws at the tile
            // origin.
            this.offsetX = (byte) (this.offsetY = 0);
        }
        if (this.state == 1) {
            // Each body-drawing state first paints image 66 clipped to a 20 by 9 box inside the
            // tile.
            g.setClip(this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6, 20, 9);
            g.drawImage(GameScreen.images[66], this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6, 20);
            SpriteCache.sprites[this.spriteId].setSequence(2);
            SpriteCache.sprites[this.spriteId].setFrame(this.animFrame % SpriteCache.sprites[this.spriteId].getFrameCount());
            drawBody(g);
        } else if (this.state == 2) {
            g.setClip(this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6, 20, 9);
            g.drawImage(GameScreen.images[66], this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6, 20);
            SpriteCache.sprites[this.spriteId].setSequence(Unit.extraFrames + 3);
            SpriteCache.sprites[this.spriteId].setFrame(this.animFrame % SpriteCache.sprites[this.spriteId].getFrameCount());
            drawBody(g);
        } else if (this.state == 3) {
            g.setClip(this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6, 20, 9);
            g.drawImage(GameScreen.images[66], this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6, 20);
            SpriteCache.sprites[this.spriteId].reset(0);
            SpriteCache.sprites[this.spriteId].setFrame(0);
            drawBody(g);
        } else if (this.state == 4) {
            g.setClip(this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6 + this.offsetY, 20, 9);
            g.drawImage(GameScreen.images[66], this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6 + this.offsetY, 20);
            SpriteCache.sprites[this.spriteId].setSequence(1);
            SpriteCache.sprites[this.spriteId].setFrame(this.animFrame % SpriteCache.sprites[this.spriteId].getFrameCount());
            drawBody(g);
            // Every third walking frame adds a marker at the unit's current pixel position to the
            // battle's hitMarkers list.
            if (this.animFrame % 3 == 0) {
                GameScreen.gameCanvas.battle.hitMarkers.addElement(new IntPair(this.tileX * 24 + this.offsetX, this.tileY * 24 + this.offsetY + 24));
            }
        } else if (this.state == 5) {
            g.setClip(this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6, 20, 9);
            g.drawImage(GameScreen.images[66], this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6, 20);
            SpriteCache.sprites[this.spriteId].setSequence(0);
            SpriteCache.sprites[this.spriteId].setFrame(this.animFrame % SpriteCache.sprites[this.spriteId].getFrameCount());
            drawBody(g);
        } else if (this.state == 6) {
            g.setClip(this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6, 20, 9);
            g.drawImage(GameScreen.images[66], this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6, 20);
            SpriteCache.sprites[this.spriteId].reset(0);
            SpriteCache.sprites[this.spriteId].setFrame(this.animFrame % SpriteCache.sprites[this.spriteId].getFrameCount());
            drawBody(g);
            // During the first Frames.count frames the hit animation plays over the unit; after
            // that, the damage number or, at zero damage, the death image bounces, with its phase
            // moving once every two frames.
            if (this.animFrame < Frames.count) {
                g.translate(this.tileX * 24 + this.offsetX + 2, this.tileY * 24 + 24 - 5 + this.offsetY);
                GameScreen.titleSprite.setFrame(this.animFrame);
                GameScreen.titleSprite.paint(g);
                g.translate(-this.tileX * 24 - this.offsetX - 2, -this.tileY * 24 - 24 + 5 - this.offsetY);
            } else if (this.pendingDamage > 0) {
                GameScreen.drawBouncingNumber(this.pendingDamage, this.tileX * 24 + this.offsetX + 12, this.tileY * 24 - 5 + this.offsetY, Unit.hitImage, g, (this.animFrame - Frames.count) / 2);
            } else {
                GameScreen.drawBouncingImage(this.tileX * 24 + this.offsetX + 5, this.tileY * 24 - 5 + this.offsetY, Unit.deathImage, g, (this.animFrame - Frames.count) / 2);
            }
        } else if (this.state == 9) {
            g.setClip(this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6, 20, 9);
            g.drawImage(GameScreen.images[66], this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6, 20);
            SpriteCache.sprites[this.spriteId].reset(0);
            SpriteCache.sprites[this.spriteId].setFrame(this.animFrame % SpriteCache.sprites[this.spriteId].getFrameCount());
            drawBody(g);
            // Same timing as state 6, but the overlay is the current skill sprite from SpriteCache
            // and its length is SpriteCache.currentIndex.
            if (this.animFrame < SpriteCache.currentIndex) {
                g.translate(this.tileX * 24 + this.offsetX, this.tileY * 24 + 24 + this.offsetY);
                SpriteCache.currentSprite.setFrame(this.animFrame);
                SpriteCache.currentSprite.paint(g);
                g.translate(-this.tileX * 24 - this.offsetX, -this.tileY * 24 - 24 - this.offsetY);
            } else if (this.pendingDamage > 0) {
                GameScreen.drawBouncingNumber(this.pendingDamage, this.tileX * 24 + this.offsetX + 12, this.tileY * 24 - 5 + this.offsetY, Unit.hitImage, g, (this.animFrame - SpriteCache.currentIndex) / 2);
            } else {
                GameScreen.drawBouncingImage(this.tileX * 24 + this.offsetX + 5, this.tileY * 24 - 5 + this.offsetY, Unit.deathImage, g, (this.animFrame - SpriteCache.currentIndex) / 2);
            }
        } else if (this.state == 7) {
            // Only the icon animation is painted here, and it stops after its last frame; the body
            // is not drawn.
            if (this.animFrame < GameScreen.iconSprite.getFrameCount()) {
                g.translate(this.tileX * 24 + this.offsetX, this.tileY * 24 + 24 - 5 + this.offsetY);
                GameScreen.iconSprite.setFrame(this.animFrame);
                GameScreen.iconSprite.paint(g);
                g.translate(-this.tileX * 24 - this.offsetX, -this.tileY * 24 - 24 + 5 - this.offsetY);
            }
        } else if (this.state == 10) {
        } else if (this.state == 8) {
            g.setClip(this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6, 20, 9);
            g.drawImage(GameScreen.images[66], this.tileX * 24 + 2 + this.offsetX, this.tileY * 24 + 6, 20);
            SpriteCache.sprites[this.spriteId].setSequence(0);
            SpriteCache.sprites[this.spriteId].setFrame(this.animFrame % SpriteCache.sprites[this.spriteId].getFrameCount());
            drawBody(g);
            if (this.animFrame < SpriteCache.currentIndex) {
                g.translate(this.tileX * 24 + this.offsetX, this.tileY * 24 + 24 + this.offsetY);
                SpriteCache.currentSprite.setFrame(this.animFrame);
                SpriteCache.currentSprite.paint(g);
                g.translate(-this.tileX * 24 - this.offsetX, -this.tileY * 24 - 24 - this.offsetY);
            } else if (itemEffect) {
                if (this.pendingDamage > 0) {
                    GameScreen.drawBouncingNumber(this.pendingDamage, this.tileX * 24 + this.offsetX + 12, this.tileY * 24 - 5 + this.offsetY, Unit.skillImage, g, (this.animFrame - SpriteCache.currentIndex) / 2);
                } else if (this.pendingBuff > 0) {
                    GameScreen.drawBouncingNumber(this.pendingBuff, this.tileX * 24 + this.offsetX + 12, this.tileY * 24 - 5 + this.offsetY, Unit.skillImage, g, (this.animFrame - SpriteCache.currentIndex) / 2);
                }
            } else if (this.pendingDamage > 0) {
                GameScreen.drawBouncingNumber(this.pendingDamage, this.tileX * 24 + this.offsetX + 12, this.tileY * 24 - 5 + this.offsetY, Unit.skillImage, g, (this.animFrame - SpriteCache.currentIndex) / 2);
            }
        }
        ++this.animFrame;
        // Wrapping before overflow keeps animFrame non-negative, so the modulo sprite frames stay
        // valid.
        if (this.animFrame == Integer.MAX_VALUE) {
            this.animFrame = 0;
        }
    }

    private void drawBody(Graphics g) {
        // The sprite is mirrored for facing 3, and also for poses 1 and 2 when the unit faces 1 or
        // 2 but its resting direction is 3.
        if (this.facing == 3 || (this.idleFacing == 3 && (this.facing == 1 || this.facing == 2) && (this.state == 1 || this.state == 2))) {
            // mirrored sprite
            g.translate(this.tileX * 24 + 24 + this.offsetX, this.tileY * 24 + 24 + this.offsetY);
            // The mirrored draw is anchored 24 pixels to the right; the shared sprite is
            // transformed before painting and again after it, because every unit with this
            // spriteId draws the same object.
            SpriteCache.sprites[this.spriteId].transform();
            SpriteCache.sprites[this.spriteId].paint(g);
            SpriteCache.sprites[this.spriteId].transform();
            g.translate(-this.tileX * 24 - 24 - this.offsetX, -(this.tileY * 24 + 24) - this.offsetY);
        } else {
            g.translate(this.tileX * 24 + this.offsetX, this.tileY * 24 + 24 + this.offsetY);
            SpriteCache.sprites[this.spriteId].paint(g);
            g.translate(-this.tileX * 24 - this.offsetX, -(this.tileY * 24 + 24) - this.offsetY);
        }
    }

    /**
     * Only team-0 units that canAttackUnit accepts count, and nearer ones score higher: with dx 1
     * and dy 0 the score is 10000 + 9900 + 10000 = 29900. Ties keep the first unit found, and the
     * result is {x, y, score}.
     */
    public final int[] findBestTarget(final Vector vector) {
        final int[] best = new int[3];
        best[2] = -5000;
        final Enumeration elements = vector.elements();
        while (elements.hasMoreElements()) {
            final Unit unit;
            if ((unit = (Unit) elements.nextElement()).team == 0 && this.canAttackUnit(unit)) {
                // closer targets score higher
                final int score = 10000 + 100 * (100 - Math.abs(this.tileX - unit.tileX)) + 100 * (100 - Math.abs(this.tileY - unit.tileY));
                if (score > best[2]) {
                    best[0] = unit.tileX;
                    best[1] = unit.tileY;
                    best[2] = score;
                }
            }
        }
        return best;
    }

    final void setPath(final int[][] path) {
        this.actionDone = false;
        // System.arraycopy copies row references, so the waypoint rows are the caller's arrays and
        // not copies.
        this.waypoints = new int[path.length][3];
        System.arraycopy(path, 0, this.waypoints, 0, path.length);
        this.offsetX = (byte) (this.offsetY = 0);
        this.waypointIndex = 1;
        this.state = 4;
    }

    /**
     * Flood fill over a (2·luck+1)-square grid centred on the unit, where each cell holds the
     * steps left on arrival and -1 means unreached; with luck 3 the grid is 7 by 7 and the centre
     * holds 3.
     */
    public final void computeMovementField() {
        Unit.reachableTiles.removeAllElements();
        final int tileX = this.tileX;
        final int tileY = this.tileY;
        final byte[][] costs = new byte[(this.luck << 1) + 1][(this.luck << 1) + 1];
        for (int i = 0; i < costs.length; ++i) {
            for (int j = 0; j < costs[i].length; ++j) {
                costs[i][j] = -1;
            }
        }
        this.pathQueue.addElement(this.currentNode = new PathNode(tileX, tileY, this.luck));
        costs[this.luck][this.luck] = (byte) this.luck;
        // breadth-first flood fill of the tiles reachable within the movement range
        while (!this.pathQueue.isEmpty()) {
            this.currentNode = (PathNode) this.pathQueue.elementAt(0);
            // A neighbour is queued only if it is passable and this route leaves more steps than
            // recorded before. Since steps fall by one per move, a cell with c steps left is at
            // most luck − c from the centre, so every index stays inside the grid.
            if (this.currentNode.cost > 0) {
                if (movementCost(this.currentNode.x - 1, this.currentNode.y) == 1 && this.currentNode.cost - 1 > costs[this.currentNode.y - this.tileY + this.luck][this.currentNode.x - this.tileX + this.luck - 1]) {
                    costs[this.currentNode.y - this.tileY + this.luck][this.currentNode.x - this.tileX + this.luck - 1] = (byte) (this.currentNode.cost - 1);
                    this.pathQueue.addElement(new PathNode(this.currentNode.x - 1, this.currentNode.y, this.currentNode.cost - 1));
                }
                if (movementCost(this.currentNode.x + 1, this.currentNode.y) == 1 && this.currentNode.cost - 1 > costs[this.currentNode.y - this.tileY + this.luck][this.currentNode.x - this.tileX + this.luck + 1]) {
                    costs[this.currentNode.y - this.tileY + this.luck][this.currentNode.x - this.tileX + this.luck + 1] = (byte) (this.currentNode.cost - 1);
                    this.pathQueue.addElement(new PathNode(this.currentNode.x + 1, this.currentNode.y, this.currentNode.cost - 1));
                }
                if (movementCost(this.currentNode.x, this.currentNode.y - 1) == 1 && this.currentNode.cost - 1 > costs[this.currentNode.y - this.tileY + this.luck - 1][this.currentNode.x - this.tileX + this.luck]) {
                    costs[this.currentNode.y - this.tileY + this.luck - 1][this.currentNode.x - this.tileX + this.luck] = (byte) (this.currentNode.cost - 1);
                    this.pathQueue.addElement(new PathNode(this.currentNode.x, this.currentNode.y - 1, this.currentNode.cost - 1));
                }
                if (movementCost(this.currentNode.x, this.currentNode.y + 1) == 1 && this.currentNode.cost - 1 > costs[this.currentNode.y - this.tileY + this.luck + 1][this.currentNode.x - this.tileX + this.luck]) {
                    costs[this.currentNode.y - this.tileY + this.luck + 1][this.currentNode.x - this.tileX + this.luck] = (byte) (this.currentNode.cost - 1);
                    this.pathQueue.addElement(new PathNode(this.currentNode.x, this.currentNode.y + 1, this.currentNode.cost - 1));
                }
            }
            this.pathQueue.removeElementAt(0);
        }
        // Reached cells become {x, y, steps left} in row-major order; the start tile is included,
        // with steps left equal to luck.
        for (int row = 0; row < costs.length; ++row) {
            for (int col = 0; col < costs[row].length; ++col) {
                if (costs[row][col] >= 0) {
                    (this.scratchPoint = new int[3])[0] = this.tileX - this.luck + col;
                    this.scratchPoint[1] = this.tileY - this.luck + row;
                    this.scratchPoint[2] = costs[row][col];
                    Unit.reachableTiles.addElement(this.scratchPoint);
                }
            }
        }
    }

    /**
     * Returns 1000 for off-map tiles and for tiles held by the other side, and 1 otherwise. Tiles
     * held by allies count as passable, so reachableTiles can contain occupied tiles.
     */
    public static int movementCost(final int x, final int y) {
        if (!GameScreen.gameCanvas.battle.isInBounds(x, y)) {
            return 1000;
        }
        if ((Unit.targetUnit = GameScreen.gameCanvas.battle.unitAt(x, y)) != null) {
            if (GameScreen.gameCanvas.battle.activeUnit.team == Unit.playerSide) {
                if (Unit.targetUnit.team == 0) {
                    return 1000;
                }
            } else if (GameScreen.gameCanvas.battle.activeUnit.team == 0 && Unit.targetUnit.team == Unit.playerSide) {
                return 1000;
            }
        }
        return 1;
    }

    public final boolean canAttackUnit(final Unit unit) {
        // A unit in state 7 cannot attack, and a unit never targets its own team.
        if (state == 7) {
            return false;
        }
        if (team != unit.team) {
            return this.inAttackRange(unit.tileX, unit.tileY);
        }
        return false;
    }

    public final Vector collectAttackTiles() {
        Unit.scratchList.removeAllElements();
        // Scans x and y from −5 to +4 around the unit, which covers every attack pattern, since
        // the widest reaches 3; the third slot of each point stays 0.
        for (int x = this.tileX - 5; x < this.tileX + 5; ++x) {
            for (int y = this.tileY - 5; y < this.tileY + 5; ++y) {
                if (this.inAttackRange(x, y)) {
                    (this.scratchPoint = new int[3])[0] = x;
                    this.scratchPoint[1] = y;
                    Unit.scratchList.addElement(this.scratchPoint);
                }
            }
        }
        return Unit.scratchList;
    }

    public final Vector collectSkillTiles() {
        Unit.scratchList.removeAllElements();
        // Same scan window as the attack tiles; skill ranges reach at most 4, so the window covers
        // them.
        for (int x = this.tileX - 5; x < this.tileX + 5; ++x) {
            for (int y = this.tileY - 5; y < this.tileY + 5; ++y) {
                if (this.inSkillRange(x, y)) {
                    (this.scratchPoint = new int[3])[0] = x;
                    this.scratchPoint[1] = y;
                    Unit.scratchList.addElement(this.scratchPoint);
                }
            }
        }
        return Unit.scratchList;
    }

    public final Vector collectAdjacentTiles() {
        Unit.scratchList.removeAllElements();
        // The 3 by 3 box filtered by isAdjacent leaves the unit's own tile and its four orthogonal
        // neighbours.
        for (int x = this.tileX - 1; x < this.tileX + 2; ++x) {
            for (int y = this.tileY - 1; y < this.tileY + 2; ++y) {
                if (this.isAdjacent(x, y)) {
                    (this.scratchPoint = new int[3])[0] = x;
                    this.scratchPoint[1] = y;
                    Unit.scratchList.addElement(this.scratchPoint);
                }
            }
        }
        return Unit.scratchList;
    }

    /**
     * Tests the attack pattern for the unit type: type 0 covers the eight surrounding tiles, type 1
     * a straight line up to 2, type 2 a diamond of radius 3, and type 3 the four orthogonal tiles.
     * Types not listed fall back to pattern 0.
     */
    public final boolean inAttackRange(final int x, final int y) {
        if (!GameScreen.gameCanvas.battle.isInBounds(x, y)) {
            return false;
        }
        // range pattern depends on the unit type
        int rangeType = 0;
        switch (this.unitType) {
            case 0:
            case 2:
            case 4:
            case 6:
            case 7: {
                rangeType = 0;
                break;
            }
            case 1:
            case 12:
            case 13:
            case 14: {
                rangeType = 3;
                break;
            }
            case 3:
            case 5: {
                rangeType = 1;
                break;
            }
            case 8:
            case 9:
            case 10:
            case 11: {
                rangeType = 2;
                break;
            }
        }
        int inRange = 0;
        if (rangeType == 0) {
            // Pattern 0 accepts a Manhattan distance of at most 1 or |dx|·|dy| = 1, which gives
            // the 3 by 3 box including the unit's own tile.
            if (Math.abs(this.tileX - x) + Math.abs(this.tileY - y) <= 1 || Math.abs(this.tileX - x) * Math.abs(this.tileY - y) == 1) {
                inRange = 1;
            }
        } else if (rangeType == 1) {
            // A zero product keeps the target on the same row or column, so (2, 0) passes and (1,
            // 1) fails.
            if (Math.abs(this.tileX - x) + Math.abs(this.tileY - y) <= 2 && Math.abs(this.tileX - x) * Math.abs(this.tileY - y) == 0) {
                inRange = 1;
            }
        } else if (rangeType == 2) {
            if (Math.abs(this.tileX - x) + Math.abs(this.tileY - y) <= 3) {
                inRange = 1;
            }
        } else if (rangeType == 3 && Math.abs(this.tileX - x) + Math.abs(this.tileY - y) <= 1) {
            inRange = 1;
        }
        return inRange != 0;
    }

    public final boolean inSkillRange(final int x, final int y) {
        if (!GameScreen.gameCanvas.battle.isInBounds(x, y)) {
            return false;
        }
        int inRange = 0;
        // The skill selected through the static skillIndex sets the shape of the target area,
        // so that index must be set before this is called.
        if (Effects.effects[Unit.skillIndex].range == 0) {
            // Range values fall into buckets: 0 is the own tile only, 1 to 2 adds the four
            // orthogonal neighbours, 3 to 4 adds the diagonals for a 3 by 3 box, 5 to 7 are
            // straight lines of 2 and 3, 8 to 11 are diamonds of radius 3 and 4, and larger values
            // match nothing.
            if (Math.abs(this.tileX - x) + Math.abs(this.tileY - y) == 0) {
                inRange = 1;
            }
        } else if (Effects.effects[Unit.skillIndex].range <= 2) {
            if (Math.abs(this.tileX - x) + Math.abs(this.tileY - y) <= 1) {
                inRange = 1;
            }
        } else if (Effects.effects[Unit.skillIndex].range <= 4) {
            if (Math.abs(this.tileX - x) + Math.abs(this.tileY - y) <= 1 || (Math.abs(this.tileX - x) + Math.abs(this.tileY - y) == 2 && Math.abs(this.tileX - x) * Math.abs(this.tileY - y) != 0)) {
                inRange = 1;
            }
        } else if (Effects.effects[Unit.skillIndex].range <= 6) {
            if (Math.abs(this.tileX - x) + Math.abs(this.tileY - y) <= 2 && Math.abs(this.tileX - x) * Math.abs(this.tileY - y) == 0) {
                inRange = 1;
            }
        } else if (Effects.effects[Unit.skillIndex].range <= 7) {
            if (Math.abs(this.tileX - x) + Math.abs(this.tileY - y) <= 3 && Math.abs(this.tileX - x) * Math.abs(this.tileY - y) == 0) {
                inRange = 1;
            }
        } else if (Effects.effects[Unit.skillIndex].range <= 9) {
            if (Math.abs(this.tileX - x) + Math.abs(this.tileY - y) <= 3) {
                inRange = 1;
            }
        } else if (Effects.effects[Unit.skillIndex].range <= 11 && Math.abs(this.tileX - x) + Math.abs(this.tileY - y) <= 4) {
            inRange = 1;
        }
        return inRange != 0;
    }

    public final boolean isAdjacent(final int x, final int y) {
        if (!GameScreen.gameCanvas.battle.isInBounds(x, y)) {
            return false;
        }
        if (Math.abs(this.tileX - x) + Math.abs(this.tileY - y) <= 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the last unoccupied entry of reachableTiles, which in row-major order is the lowest,
     * rightmost one, or {-1, 0, 0} when every reachable tile is occupied. computeMovementField
     * must have run first.
     */
    public static int[] findFreeTile() {
        final int[] result = new int[3];
        result[0] = -1;
        final Enumeration elements = Unit.reachableTiles.elements();
        while (elements.hasMoreElements()) {
            final int[] tile = (int[]) elements.nextElement();
            if (GameScreen.gameCanvas.battle.unitAt(tile[0], tile[1]) == null) {
                System.arraycopy(tile, 0, result, 0, 3);
            }
        }
        return result;
    }

    public final void performAttack(final Unit unit) {
        // Combat.resolve with mode 7 always runs; mode 0 follows only when the roll succeeds, and
        // otherwise pendingDamage is cleared, so state 6 shows the death image instead of a
        // number.
        Combat.resolve(7, this, unit);
        if (FontHolder.randomInt(0, 100) <= this.critChance) {
            Combat.resolve(0, this, unit);
            this.state = 5;
            // The target enters state 6 from frame 0, so its hit animation starts over.
            unit.state = 6;
            unit.animFrame = 0;
            if (this.facing == 1 || this.facing == 2) {
                this.facing = this.idleFacing;
            }
        } else {
            unit.pendingDamage = 0;
            this.state = 5;
            unit.state = 6;
            unit.animFrame = 0;
            if (this.facing == 1 || this.facing == 2) {
                this.facing = this.idleFacing;
            }
        }
    }

    public final void performSkill(final Unit unit) {
        this.state = 5;
        // The skill's attackStyle picks the resolve mode and the target's display state; with any
        // other style, the target's state is left as it was and only its frame counter is reset.
        if (Effects.effects[Unit.skillIndex].attackStyle == 0) {
            Combat.resolve(1, this, unit);
            unit.state = 9;
        } else if (Effects.effects[Unit.skillIndex].attackStyle == 1) {
            Combat.resolve(2, this, unit);
            unit.state = 8;
        } else if (Effects.effects[Unit.skillIndex].attackStyle == 2) {
            Combat.resolve(3, this, unit);
            unit.state = 9;
        }
        unit.animFrame = 0;
        if (this.facing == 1 || this.facing == 2) {
            this.facing = this.idleFacing;
        }
    }

    public static void applyItemEffect(final Unit unit) {
        // The item is the entry of GameScreen2.shownItems at GameScreen.frameCount. Ids 96 and 97
        // restore HP, 98 and 99 restore mana, 100 and 101 restore both, and any other id changes
        // nothing.
        final Battle battle = (Battle) GameScreen2.shownItems.elementAt(GameScreen.frameCount);
        if (battle.itemId != 96 && battle.itemId != 97) {
            if (battle.itemId == 98 || battle.itemId == 99) {
                unit.pendingBuff = GameData.items[battle.itemId].manaBonus;
                unit.mana += unit.pendingBuff;
                // Overflow is clamped, and the pending number becomes the amount actually
                // restored: with mana 80 of 100 and a bonus of 50, mana becomes 100 and
                // pendingBuff becomes 20.
                if (unit.mana > unit.maxMana) {
                    unit.pendingBuff -= unit.mana - unit.maxMana;
                    unit.mana = unit.maxMana;
                }
            } else if (battle.itemId == 100 || battle.itemId == 101) {
                unit.pendingDamage = GameData.items[battle.itemId].hpBonus;
                unit.hp += unit.pendingDamage;
                if (unit.hp > unit.maxHp) {
                    unit.pendingDamage -= unit.hp - unit.maxHp;
                    unit.hp = unit.maxHp;
                }
                unit.pendingBuff = GameData.items[battle.itemId].manaBonus;
                unit.mana += unit.pendingBuff;
                if (unit.mana > unit.maxMana) {
                    unit.pendingBuff -= unit.mana - unit.maxMana;
                    unit.mana = unit.maxMana;
                }
            }
        } else {
            unit.pendingDamage = GameData.items[battle.itemId].hpBonus;
            unit.hp += unit.pendingDamage;
            if (unit.hp > unit.maxHp) {
                unit.pendingDamage -= unit.hp - unit.maxHp;
                unit.hp = unit.maxHp;
            }
        }
    }

    static {
        // Created once at class load and shared by all units; computeMovementField empties it
        // before refilling it.
        Unit.reachableTiles = new Vector();
    }

    /**
     * After a team-0 unit finishes moving, stamina below this value switches the menu to state 43.
     */
    static byte minStamina = 20;
}
