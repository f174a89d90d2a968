/*
 * Keeps the battle's global state in static fields and runs a level from loading through play to
 * its end. A fixed pool of 416 entity objects is split into unit, building and other-entity slot
 * ranges, with ids that carry a generation so stale references fail. loadLevel reads a level's map
 * stream into per-block linked lists of 5-byte tile records, and tick advances every subsystem
 * once per frame. render merges sorted tile records and entities back to front. resetBoard (for
 * typeCounts and cooldowns) and allocateEntities (for the pool) must both have run before
 * loadLevel. Squads, per-team type counters, fog reveal, music switching, support powers, the warp
 * special and end-of-level progress bits all work on this shared state.
 */
package unnamed;

import java.io.IOException;

public final class Board {

    /**
     * Per-level resource ids for levels 0-18: A feeds loadMapObjects, B feeds TileMap.loadTiles and
     * C feeds TileMap.loadCells.
     */
    public static final short[] levelMapIds = {152, 155, 173, 158, 161, 164, 167, 170, 176, 179, 182, 185, 188, 191, 194, 197, 200, 203, 206};
    /**
     * Entry i of each of the three id arrays belongs to level i, and loadLevel accepts only
     * indices 0-18, which matches their length of 19.
     */
    public static final short[] levelTileIds = {150, 153, 171, 156, 159, 162, 165, 168, 174, 177, 180, 183, 186, 189, 192, 195, 198, 201, 204};
    public static final short[] levelCellIds = {151, 154, 172, 157, 160, 163, 166, 169, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 205};
    /**
     * Holds -1 until loadLevel reaches stage 9, and is reset to -1 when stage 0 gets a level
     * outside 0-18; tick and endLevel use it as the row of levelSettings and as the bit position
     * for progress flags.
     */
    public static int selectedIndex = -1;
    // View state that Game resets when a level starts and loads.
    public static int phase, scale, targetScale;
    public static boolean gameOver;
    public static int playerFaction;
    public static int enemyFaction;
    /**
     * A value of 2 makes loadLevel pick 0 or 1 at random for members; non-members ignore both
     * choices and take factions from levelSettings.
     */
    public static int playerFactionChoice;
    public static int enemyFactionChoice;
    /**
     * Changes how factions are chosen, whether stage 1 loads scripts, which progress bits endLevel
     * sets and whether casting a power calls MenuScreen.markPowerUsed.
     */
    public static boolean isMember;
    /**
     * When true, stage 9 starts no level script and activateTeamBuildings does nothing, while tick
     * allows the key-256 script restart.
     */
    public static boolean isLoggedIn;
    /**
     * Power, money, count and limit pairs per side; loadLevel zeroes the power and count fields
     * and fills money and limits from levelSettings columns 2-7.
     */
    public static int playerPowerProduced;
    public static int playerPowerUsed;
    public static int playerMoney;
    public static int playerUnitCount;
    public static int playerUnitLimit;
    public static int playerBuildingCount;
    public static int playerBuildingLimit;
    public static int enemyPowerProduced;
    public static int enemyPowerUsed;
    public static int enemyMoney;
    public static int enemyUnitCount;
    public static int enemyUnitLimit;
    public static int enemyBuildingCount;
    public static int enemyBuildingLimit;
    /**
     * Loaded from levelSettings columns 13-15, keeping only their low 16 bits.
     */
    public static int disabledBuildingMask;
    public static int disabledUnitMask;
    public static int disabledPowerMask;
    /**
     * 0 means no group is active; 1 and 2 index squadLeaderIds and are the only values joinSquad
     * and spawnUnit treat as groups.
     */
    public static int activeSquad;
    /**
     * Each entry holds a packed entity id in the format entityById reads, or -1 when the group has
     * no leader.
     */
    public static int[] squadLeaderIds = new int[3];
    /**
     * Sum of getUptime differences since stage 0 of loadLevel, kept by tick and by the pause loop.
     */
    public static int elapsedTicks;
    public static long lastTimeMillis;
    /**
     * Advances only on frames where pauseTicks is 0, so it counts simulated frames rather than
     * wall time.
     */
    public static int tickCounter;
    /**
     * While nonzero, entity updates, music, cooldown decay and tickCounter stop, but scripts,
     * triggers, the camera, particles and fades still run.
     */
    public static int pauseTicks = 0;
    /**
     * Slots 4-7 are inputs to computeStatPercents, which writes its two results into slots 8 and
     * 9.
     */
    public static int[] statCounters = new int[10];
    /**
     * Bits that endLevel set during this session alongside Game.savedProgress; getUnlockMask adds
     * cheat bits on top.
     */
    public static int unlockFlags = 0;
    public static boolean isPaused = false;
    /**
     * Pause state machine for updatePauseState: 0 running, 1 fading out, 2 running the simulation
     * without drawing, 3 fading back in.
     */
    public static int pauseState = 0;
    public static boolean pauseRequested = false;
    // Pool slots: 0-63 units, 64-159 buildings, 160-415 other entities
    public static GameEntity[] entities;
    /**
     * 1 marks a live slot and 0 a free one; every loop over entities tests this before touching
     * the object, since slot objects persist while free.
     */
    public static byte[] entityActive;
    public static int[] typeCounts;
    /**
     * Three rows of ten countdowns; decayCooldowns lowers each positive value by one per simulated
     * frame, and hasPower reads column 1 of rows 0 and 1.
     */
    public static short[][] cooldowns;
    /**
     * Five-byte records: a packed flags-and-layer byte, x and y within the 64-pixel block, then
     * either a sprite and frame index or the high and low bytes of an entity slot when flag 128 is
     * set.
     */
    public static byte[] tileData = null;
    // Head/tail pair per map block, followed by linked list nodes
    public static short[] tileLinks = null;
    /**
     * Index of the next free list node; nodes start right after the head/tail area, at twice the
     * block count.
     */
    public static int tileLinkTail = 0;
    public static int tileDataSize = 0;
    public static int tileDataCount = 0;
    /**
     * Head/tail index of the block that addTileLink last appended to.
     */
    public static int lastTileIndex = 0;
    /**
     * Inclusive block-coordinate bounds, set by setRegionBounds and read by collectVisibleTiles.
     */
    public static int regionMinX;
    public static int regionMinY;
    public static int regionMaxX;
    public static int regionMaxY;
    /**
     * Room for 320 key/value pairs; startSpecial also uses these two arrays as scratch for its
     * distance sort.
     */
    public static int[] tileSortKeys = new int[320];
    public static int[] tileSortValues = new int[320];
    public static int tileSortCount = 0;
    /**
     * Same capacity and key format as the tile sort arrays, so renderWorld can merge the two lists
     * by comparing keys directly.
     */
    public static int[] entitySortKeys = new int[320];
    public static int[] entitySortValues = new int[320];
    public static int entitySortCount = 0;
    /**
     * Filled by loadDataTables; the getters below fix each row width: 20 shorts per building, 8
     * bytes per weapon, 28 shorts per unit, 11 per power and 17 per level.
     */
    public static short[] buildingTable1;
    public static short[] buildingTable0;
    public static byte[] weaponTable;
    public static short[] unitTable;
    public static byte[] targetWeights;
    public static byte[] soundTable;
    public static short[] powerTable;
    public static short[] levelSettings;
    /**
     * Outputs of setSoundFromAction and setSoundFromSkill: the two bytes of the chosen soundTable
     * pair.
     */
    public static int soundIdA;
    public static int soundIdB;
    /**
     * Four shorts per footprint (x offset, y offset, width, height), so 23 footprints need 92
     * entries; footprintCells holds the unpacked width-by-height cell values.
     */
    public static short[] footprintTable = new short[92];
    public static byte[][] footprintCells = new byte[23][];
    /**
     * Written by findUnitsCenter; both stay -1 when no unit matched.
     */
    public static int unitsCenterX;
    public static int unitsCenterY;
    /**
     * Number of units that startSpecial marked warpSelected.
     */
    public static int selectedCount = 0;
    /**
     * 0 after startSpecial, 1 while the spread timer runs, 2 after units have moved; updateSpecial
     * acts only on 1 and 2.
     */
    public static int specialMode = 0;
    public static int specialTimer = 0;
    public static int specialX = 0;
    public static int specialY = 0;
    public static int specialRadius = 0;
    public static boolean specialActive = false;

    /**
     * Allocates per-team counts (3 teams × 28) and cooldowns. initRound and loadLevel clear their
     * contents later.
     */
    public static final void resetBoard() {
        TileMap.initialize();
        activeSquad = 1;
        unlockFlags = 0;
        // typeCounts and cooldowns exist only after this call, so loadLevel, clearCooldowns,
        // decayCooldowns and every type-count method depend on resetBoard having run first.
        typeCounts = new int[84];
        cooldowns = new short[3][10];
        isPaused = false;
        pauseState = 0;
        pauseRequested = false;
    }

    /**
     * Empties per-round state across the other subsystems; loadLevel calls it in stage 0 before
     * any new tiles or objects are read, so nothing from the previous level survives into the new
     * lists.
     */
    public static final void initRound() {
        ResourceTable.reset();
        clearCooldowns();
        clearStatCounters();
        TileMap.clearTiles();
        TileMap.clearCells();
        GameUtil.resetFade();
        BattleScreen.clearSelections();
        // Needs the pool from allocateEntities, since it walks every slot object.
        releaseEntities();
        Triggers.reset();
        Triggers.clearQueue();
        Triggers.clearTriggers();
        ScriptState.reset();
        ActionQueue.resetSlots();
        GameUtil.stopParticles();
    }

    public static final void clearCooldowns() {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 10; col++) {
                cooldowns[row][col] = 0;
            }
        }
    }

    public static final void clearStatCounters() {
        for (int idx = 0; idx < 10; idx++) {
            statCounters[idx] = 0;
        }
    }

    /**
     * Values at 0 or below stay as they are; tick calls this once per simulated frame, so a
     * cooldown of 14 clears after 14 frames.
     */
    public static final void decayCooldowns() {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 10; col++) {
                if (cooldowns[row][col] > 0) {
                    cooldowns[row][col]--;
                }
            }
        }
    }

    /**
     * Loading runs in stages. Stage 0 loads the level and sets Game.loadingStage to 1. Stages 1-8
     * only set Game.loadingStage to 9; stage 1 also loads scripts for members. Stage 9 starts play
     * and sets Game.loadingStage to 10. Only stages 9 and above reach the build tier and
     * sprite-frame steps at the end.
     */
    public static final void loadLevel(int level, int stage) {
        // Every stage starts by clearing the pause fields, so a pause request from the previous
        // level cannot carry over.
        System.gc();
        isPaused = false;
        pauseState = 0;
        pauseRequested = false;
        if (stage == 0) {
            // A level outside 0-18 loads nothing and leaves Game.loadingStage unchanged, only
            // marking selectedIndex as -1.
            if (level >= 0 && level < 19) {
                // Baseline for the elapsed-time sum that tick accumulates.
                lastTimeMillis = Game.canvas.getUptime();
                elapsedTicks = 0;
                tickCounter = 0;
                initRound();
                Game.clearCheat(2);
                Game.clearCheat(1);
                Game.clearCheat(4);
                // loadMapObjects below sizes its lists from TileMap.blockCols and TileMap.blockRows.
                TileMap.loadTiles(levelTileIds[level]);
                TileMap.loadCells(levelCellIds[level]);
                // For members, a faction choice of 2 means 0 or 1 is picked at random; any other value
                // is used as is. Non-members take both values from the level's row of
                // levelSettings.
                if (isMember) {
                    if (playerFactionChoice == 2) {
                        if (GameUtil.nextRandom() % 2 == 0) {
                            playerFaction = 0;
                        } else {
                            playerFaction = 1;
                        }
                    } else {
                        playerFaction = playerFactionChoice;
                    }
                    if (enemyFactionChoice == 2) {
                        if (GameUtil.nextRandom() % 2 == 0) {
                            enemyFaction = 0;
                        } else {
                            enemyFaction = 1;
                        }
                    } else {
                        enemyFaction = enemyFactionChoice;
                    }
                } else {
                    playerFaction = getLevelSetting(level, 0);
                    enemyFaction = getLevelSetting(level, 1);
                }
                // loadLevel starts with no active group; stage 9 then activates group 1 or 2 if
                // the map gave it a leader.
                activeSquad = 0;
                BattleScreen.selectedSlot = 1;
                // Clears all 84 counters, covering three teams of 28.
                for (int idx = 0; idx < 84; idx++) {
                    typeCounts[idx] = 0;
                }
                // Leader slots are emptied before any map unit is created.
                clearSquadLeaders();
                playerPowerProduced = 0;
                playerPowerUsed = 0;
                enemyPowerProduced = 0;
                enemyPowerUsed = 0;
                // Money comes from levelSettings columns 2 and 3 and the unit and building limits
                // from columns 4-7 of the level's 17-column row.
                playerMoney = getLevelSetting(level, 2);
                enemyMoney = getLevelSetting(level, 3);
                playerUnitCount = 0;
                playerBuildingCount = 0;
                enemyUnitCount = 0;
                enemyBuildingCount = 0;
                playerUnitLimit = getLevelSetting(level, 4);
                enemyUnitLimit = getLevelSetting(level, 5);
                playerBuildingLimit = getLevelSetting(level, 6);
                enemyBuildingLimit = getLevelSetting(level, 7);
                // Masking with 65535 keeps the short's low 16 bits unsigned, so a stored -1
                // becomes 65535 instead of the sign-extended -1.
                disabledBuildingMask = getLevelSetting(level, 13) & 65535;
                disabledUnitMask = getLevelSetting(level, 14) & 65535;
                disabledPowerMask = getLevelSetting(level, 15) & 65535;
                BattleScreen.reset();
                PathFinder.reset();
                loadMapObjects(levelMapIds[level]);
                // Frees cached resource data once all level resources have been read.
                DataReader.releaseCache();
                System.gc();
                if (isMember) {
                    // Team-0 buildings take playerFaction as their state and team-1 buildings take
                    // enemyFaction, so the picks made above reach the loaded map.
                    for (int idx = 64; idx < 160; idx++) {
                        if (entityActive[idx] == 1) {
                            Building building;
                            // The cast holds because allocateEntities filled slots 64-159 with
                            // Building objects.
                            if ((building = (Building) entities[idx]).team == 0) {
                                building.level = (byte) playerFaction;
                            }
                            if (building.team == 1) {
                                building.level = (byte) enemyFaction;
                            }
                        }
                    }
                }
                // startAction runs only after the whole map stream is read, so entities listed
                // later in the stream already occupy their slots when earlier ones start.
                for (int idx = 0; idx < 416; idx++) {
                    if (entityActive[idx] == 1) {
                        entities[idx].startAction();
                    }
                }
                Game.loadingStage = 1;
                return;
            }
            selectedIndex = -1;
            return;
        }
        // Only member games load a script bank here, keyed by selectedIndex.
        if (stage == 1 && isMember) {
            ScriptState.init();
            ScriptState.loadBank(selectedIndex);
            ScriptState.activate(selectedIndex);
        }
        // Stages 1-8 all end here, moving loading straight to stage 9.
        if (stage <= 8) {
            Game.loadingStage = 9;
            return;
        }
        if (stage == 9) {
            // Sprite set 11 shows the image that matches the player's faction.
            GameData.sprites[11].imageIndex = playerFaction;
            // onEnter runs for every live entity, including those created by startAction during
            // stage 0.
            for (int idx = 0; idx < 416; idx++) {
                if (entityActive[idx] == 1) {
                    entities[idx].onEnter();
                }
            }
            ResourceTable.attackResponseEnabled = true;
            ResourceTable.scriptEnabled = true;
            CameraController.resetSpeed();
            SelectionController.resetSelection();
            CameraController.setMode(0);
            // Column 8 of the level row gives the auto-script started for every game.
            ScriptState.startAutoScript(getLevelSetting(level, 8), 0, 0, 0, 0);
            // Column 9 is the base offset of the level script; members then add 0-3 to it below.
            int stageOffset = getLevelSetting(level, 9);
            // For members, enemy faction 0 adds 0 or 1 to the script offset, and any other adds 2 or
            // 3, chosen at random.
            if (!isLoggedIn) {
                if (isMember) {
                    int rnd = GameUtil.nextRandom();
                    if (enemyFaction == 0) {
                        if (rnd % 2 == 0) {
                            stageOffset += 0;
                        } else {
                            stageOffset++;
                        }
                    } else if (rnd % 2 == 0) {
                        stageOffset += 2;
                    } else {
                        stageOffset += 3;
                    }
                }
                // When logged in this is skipped, and tick's key-256 path starts the column-9
                // script instead, one higher when enemyFaction is 1.
                ResourceTable.scriptContext = ScriptState.startScript(stageOffset, 0, 0, 0, 0);
            }
            selectedIndex = level;
            // render draws nothing while this flag stays set.
            TileMap.redrawPending = true;
            // The leader of group 1 is preferred, then the leader of group 2. With neither,
            // activeSquad is left unchanged.
            if (getSquadLeader(1) != -1) {
                activeSquad = 1;
            } else if (getSquadLeader(2) != -1) {
                activeSquad = 2;
            }
            GameEntity entity;
            // entityById returns null for -1, so with no leader in the active group the camera and
            // cursor are left where they were.
            if ((entity = (Unit) entityById(getSquadLeader(activeSquad))) != null) {
                // The camera is centred on the leader and then clamped to the map. Example: leader
                // x 50 with usableWidth 176 gives 50 - 88 = -38, clamped to 0.
                int cx = entity.posX - (Game.usableWidth >> 1);
                int cy = entity.posY - (Game.usableHeight >> 1);
                if (cx < 0) {
                    cx = 0;
                }
                // The right-edge clamp runs after the left one, so on a map narrower than the view
                // it wins and cx ends negative.
                if (cx > TileMap.pixelWidth - Game.usableWidth) {
                    cx = TileMap.pixelWidth - Game.usableWidth;
                }
                if (cy < 0) {
                    cy = 0;
                }
                if (cy > TileMap.pixelHeight - Game.usableHeight) {
                    cy = TileMap.pixelHeight - Game.usableHeight;
                }
                CameraController.setTarget(cx, cy);
                CameraController.curX = cx;
                CameraController.curY = cy;
                int dx = SelectionController.cursorX - cx;
                int dy = SelectionController.cursorY - cy;
                SelectionController.cursorX = CameraController.curX + dx;
                SelectionController.cursorY = CameraController.curY + dy;
                SelectionController.clamp();
                GameScreen.resetKeys(1);
            }
            Game.loadingStage = 10;
        }
        // getTypeCount(6, 8, 0) reads typeCounts[23]: kind 6, index 8, team 0.
        if (getTypeCount(6, 8, 0) > 0) {
            BattleScreen.phase = 1;
        } else {
            BattleScreen.phase = 4;
        }
        // Runs after onEnter, so entities that set their animation there get a frame within that
        // animation.
        refreshSprites();
        System.gc();
    }

    /**
     * Starts at slot 64, so units keep their frames; the frame count is checked to be positive
     * first, so an empty animation is never given a random range.
     */
    public static final void refreshSprites() {
        for (int idx = 64; idx < 416; idx++) {
            Sprite sprite;
            if (entityActive[idx] == 1 && entities[idx].spriteSetIndex > 0 && (sprite = GameData.sprites[entities[idx].spriteSetIndex]).getFrameCount(entities[idx].animId) > 0) {
                entities[idx].animFrame = (short) GameUtil.nextRandomRange(0, sprite.getFrameCount(entities[idx].animId));
            }
        }
    }

    /**
     * Reads the map stream as a sequence of records, each led by one opcode byte: 0, 8 and 9
     * become tile-list records, a few opcodes go to triggers, save slots or pathfinding, and every
     * other value is created as an entity of that kind.
     */
    public static final void loadMapObjects(int resId) {
        try {
            // blockCols and blockRows come from TileMap.loadTiles, which loadLevel runs first.
            int cellCount = TileMap.blockCols * TileMap.blockRows;
            tileData = null;
            tileLinks = null;
            System.gc();
            // 5000 bytes hold 1000 five-byte records.
            tileData = new byte[5000];
            // The first 2 * cellCount shorts are head/tail pairs, one per block, and the rest
            // holds cellCount + 1000 two-short nodes. Example: 10 by 8 blocks gives 80 cells, 4320
            // shorts, and nodes starting at index 160.
            tileLinks = new short[(cellCount * 2 + 1000) * 2];
            // -1 is the empty marker for heads, tails and next links, so every block starts with
            // an empty list.
            GameUtil.fillShorts(tileLinks, (short) -1);
            tileDataSize = 0;
            tileLinkTail = cellCount * 2;
            DataReader reader = null;
            try {
                reader = new DataReader(resId);
                while (reader.available() > 0) {
                    int op;
                    // Masking with 255 turns the signed byte into an opcode in 0-255.
                    if (isLinkTile(op = reader.read() & 255)) {
                        readTileRecord(reader, op);
                        tileDataCount++;
                        continue;
                    }
                    switch (op) {
                        case 4:
                            Triggers.readTrigger(reader);
                            continue;
                        case 12:
                            Triggers.readArea(reader);
                            continue;
                        case 101:
                            SaveSlots.readMarker(reader);
                            continue;
                        case 102:
                            SaveSlots.readPath(reader);
                            continue;
                        case 108:
                            Triggers.readVariables(reader);
                            continue;
                        case 116:
                            PathFinder.readRegion(reader);
                            continue;
                        default:
                            {
                                // The opcode itself becomes the entity kind, and the new entity
                                // reads its own fields from the stream.
                                allocateEntity(op).readState(reader);
                                continue;
                            }
                    }
                }
            } catch (Exception ex) {
            }
            // Any exception in the read loop, including running out of data, lands in the inner
            // catch, and the objects read so far stay loaded before the reader is closed.
            reader.close();
            DataReader.releaseCache();
            System.gc();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Reports combat while any live unit has a target, or any live entity of kind 106, 110, 111 or
     * 115 exists; those are the kinds created by four of the cast methods.
     */
    public static final boolean isCombatActive() {
        for (int idx = 0; idx < 64; idx++) {
            if (entityActive[idx] == 1 && ((Unit) entities[idx]).targetId != -1) {
                return true;
            }
        }
        for (int idx = 160; idx < 416; idx++) {
            if (entityActive[idx] == 1 && (entities[idx].kind == 110 || entities[idx].kind == 111 || entities[idx].kind == 115 || entities[idx].kind == 106)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Battle music starts in two calls: the first in peaceful state records alertFrame, and a call
     * at least 18 frames later starts looping track 33. Nothing happens while either fade is
     * running.
     */
    public static final void noteCombat() {
        if (BattleScreen.fadeOffset > 0) {
            return;
        }
        if (GameUtil.fadeCounter > 0) {
            return;
        }
        if (Game.peaceful && Game.alertFrame == 0) {
            Game.alertFrame = Game.tickCounter;
            Game.battleMusic = false;
            Game.peaceful = false;
            return;
        }
        // Example: alertFrame 100 lets the switch happen at Game.tickCounter 118 or later;
        // alertFrame is then cleared so the switch does not repeat.
        if (Game.alertFrame > 0 && Game.tickCounter - Game.alertFrame >= 18) {
            Game.battleMusic = true;
            Game.peaceful = false;
            Game.battleFrame = Game.tickCounter;
            if (Game.sfxOn) {
                Game.player.stop();
                Game.player.setLoop(-1);
                // Volume is set only below 100, so the player keeps its default at full volume.
                if (Settings.getVolume() < 100) {
                    Game.player.setVolume(Settings.getVolume());
                }
                Game.player.play(33);
            }
            Game.alertFrame = 0;
            return;
        }
        // Each later call during battle music refreshes battleFrame, which restarts updateMusic's
        // quiet-period count.
        if (Game.battleMusic) {
            Game.battleFrame = Game.tickCounter;
        }
    }

    /**
     * Battle music ends once more than 37 frames have passed since battleFrame with no hostile
     * present, and track 32 starts. Outside battle, a hostile triggers noteCombat. Otherwise
     * peaceful is set 18 frames after alertFrame, or as soon as Game.tickCounter reaches 18 when
     * alertFrame is 0.
     */
    public static final void updateMusic() {
        if (BattleScreen.fadeOffset > 0) {
            return;
        }
        if (GameUtil.fadeCounter > 0) {
            return;
        }
        boolean inCombat = isCombatActive();
        if (Game.battleMusic) {
            // Example: battleFrame 200 allows the switch back at Game.tickCounter 238 at the
            // earliest, and only with no combat found.
            if (Game.tickCounter - Game.battleFrame > 37 && !inCombat) {
                Game.battleMusic = false;
                Game.peaceful = true;
                Game.battleFrame = 0;
                Game.player.stop();
                if (Game.sfxOn) {
                    Game.player.setLoop(-1);
                    if (Settings.getVolume() < 100) {
                        Game.player.setVolume(Settings.getVolume());
                    }
                    Game.player.play(32);
                    return;
                }
            }
        } else {
            if (inCombat) {
                noteCombat();
                return;
            }
            if (Game.tickCounter - Game.alertFrame >= 18) {
                Game.peaceful = true;
                Game.alertFrame = 0;
            }
        }
    }

    /**
     * Runs one frame: while a pause is in progress only the pause machine runs, otherwise every
     * subsystem is advanced in a fixed order, with entity updates gated by pauseTicks.
     */
    public static final void tick() {
        if (pauseState > 0) {
            updatePauseState();
            return;
        }
        // With key 256 pressed while logged in, and no kind-5 counts left for team 1, the level's
        // script from column 9 is restarted. The offset is one higher when enemyFaction is 1.
        if (isLoggedIn && GameScreen.isPressed(256)) {
            int total = 0;
            // Adds the 15 kind-5 counters of team 1, typeCounts indices 28-42.
            for (int col = 0; col < 15; col++) {
                total += getTypeCount(5, col, 1);
            }
            if (total == 0) {
                int scriptOffset = getLevelSetting(selectedIndex, 9);
                if (enemyFaction == 1) {
                    scriptOffset++;
                }
                ScriptState.stopScript(scriptOffset);
                ScriptState.startAutoScript(scriptOffset, 0, 0, 0, 0);
            }
        }
        long now = Game.canvas.getUptime();
        // Accumulates the difference between getUptime readings, truncated to int.
        elapsedTicks = (int) (elapsedTicks + (now - lastTimeMillis));
        lastTimeMillis = now;
        // An exception anywhere in the frame skips its remaining steps; the next call starts over.
        try {
            BattleScreen.update();
            ActionQueue.tickSlots();
            ResourceTable.tick();
            Triggers.updateTimers();
            CameraController.update();
            // Music, entity actions, cooldown decay and the frame counter stop while pauseTicks is
            // nonzero.
            if (pauseTicks == 0) {
                if (Game.sfxOn) {
                    updateMusic();
                }
                updateEntities();
                decayCooldowns();
                tickCounter++;
            }
            // Triggers, scripts, the tile map, pathfinding, the warp special, particles and the
            // fade keep running regardless of pauseTicks.
            Triggers.update();
            ScriptState.update();
            TileMap.update();
            TileMap.updateAnimations();
            PathFinder.step();
            updateSpecial();
            GameUtil.updateParticles();
            GameUtil.fadeStep();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Slots run in index order, units first, then buildings, then other entities; an entity
     * allocated during the pass into a higher slot gets its first tickAction in the same pass.
     */
    public static final void updateEntities() {
        for (int idx = 0; idx < 416; idx++) {
            if (entityActive[idx] == 1) {
                entities[idx].tickAction();
            }
        }
    }

    /**
     * Draws the map, the clipped world, particles, fog, the target overlay, the HUD and fade bars
     * in that order. Nothing is drawn while a map redraw is pending or while the pause loop is
     * running.
     */
    public static final void render(GraphicsWrapper gfx) {
        if (TileMap.redrawPending) {
            return;
        }
        if (pauseState == 2) {
            return;
        }
        try {
            TileMap.draw(gfx);
            // The world pass is clipped to the play area, and the clip is widened again for the
            // overlays drawn after it.
            gfx.setClip(Game.offsetX, Game.topBarHeight, Game.usableWidth, Game.usableHeight);
            renderWorld(gfx);
            gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            GameUtil.drawParticles(gfx);
            if (Game.fogOfWar) {
                drawFogOverlay(gfx);
            }
            GameEntity entity;
            if ((entity = entityById(SelectionController.targetIndex)) != null) {
                entity.drawOverlay(gfx);
            }
            // The HUD is left out while GameMenu.screen is 10.
            if (GameMenu.screen != 10) {
                BattleScreen.render(gfx);
            }
            GameUtil.drawFadeBars(gfx);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Collects visible world tile records and free entities with the same key format (layer << 24
     * | y << 12 | x), sorts both and merges them. Example: layer 1, y 130, x 40 gives 16777216 +
     * 532480 + 40 = 17309736.
     */
    public static final void renderWorld(GraphicsWrapper gfx) {
        Sprite.prepare(gfx);
        setRegionBounds(CameraController.curX, CameraController.curY, Game.usableWidth, Game.usableHeight);
        resetTileSort();
        collectVisibleTiles(false);
        GameUtil.quickSortPairs(tileSortKeys, tileSortValues, 0, tileSortCount - 1);
        resetEntitySort();
        collectVisibleEntities();
        GameUtil.quickSortPairs(entitySortKeys, entitySortValues, 0, entitySortCount - 1);
        int tilePos = 0;
        int entityPos = 0;
        int skipped = 0;
        // Merge the sorted tiles and entities so they are drawn back to front
        while (tileSortCount > 0 && entitySortCount > 0) {
            // Masking with -1 leaves the key unchanged, so keys compare as signed ints; on equal
            // keys the entity is drawn first.
            if ((tileSortKeys[tilePos] & -1) < (entitySortKeys[entityPos] & -1)) {
                drawTile(gfx, tileSortValues[tilePos], true);
                tilePos++;
                tileSortCount--;
                continue;
            }
            entities[entitySortValues[entityPos]].render(gfx);
            entityPos++;
            entitySortCount--;
        }
        while (tileSortCount > 0) {
            drawTile(gfx, tileSortValues[tilePos], true);
            tilePos++;
            tileSortCount--;
        }
        while (entitySortCount > 0) {
            entities[entitySortValues[entityPos]].render(gfx);
            entityPos++;
            entitySortCount--;
        }
        // Order lines are drawn after the whole world, so they sit above every sprite; only kind-5
        // slots draw them, and only with Game.orderLinesOn.
        for (int idx = 0; idx < 64; idx++) {
            GameEntity entity;
            if (entityActive[idx] == 1 && (entity = entities[idx]).kind == 5 && Game.orderLinesOn) {
                ((Unit) entity).drawTargetLines(gfx);
            }
        }
    }

    /**
     * Draws flag-64 records ordered by layer, then by load order. It uses the block region left by
     * the last setRegionBounds call and draws without the view offsets.
     */
    public static final void renderGroundRecords(GraphicsWrapper gfx) {
        resetTileSort();
        collectVisibleTiles(true);
        GameUtil.quickSortPairs(tileSortKeys, tileSortValues, 0, tileSortCount - 1);
        for (int idx = 0; idx < tileSortCount; idx++) {
            drawTile(null, tileSortValues[idx], false);
        }
    }

    public static final void clearSquadLeaders() {
        for (int idx = 0; idx < 3; idx++) {
            squadLeaderIds[idx] = -1;
        }
    }

    /**
     * Only team-0 units join groups. The first unit into an empty group becomes its leader. A unit
     * joining the active group is also selected. Squad 0 or -1 leaves the unit ungrouped.
     */
    public static final void joinSquad(Unit unit, int squad) {
        if (unit.team != 0) {
            return;
        }
        // mode is set even for squad 0 or -1, which leaves the unit outside every group.
        unit.mode = (byte) squad;
        if (squad != -1 && squad != 0) {
            // An existing leader is kept; only an empty slot is claimed.
            if (squadLeaderIds[squad] == -1) {
                squadLeaderIds[squad] = unit.getId();
            }
            if (activeSquad == squad) {
                unit.isSelected = true;
            }
        }
    }

    public static final void leaveSquad(Unit unit) {
        if (unit.team != 0) {
            return;
        }
        byte released = -1;
        // Only the group's leader frees the slot; other members leave it alone.
        if (unit.mode != 0 && squadLeaderIds[unit.mode] == unit.getId()) {
            released = unit.mode;
            squadLeaderIds[unit.mode] = -1;
        }
        // The unit is deselected only when it was in the active group.
        if (activeSquad == unit.mode) {
            unit.isSelected = false;
        }
        // group is reset before pickSquadLeader runs, so the departing unit cannot be picked as the
        // new leader.
        unit.mode = 0;
        if (released != -1) {
            pickSquadLeader(released);
        }
    }

    /**
     * Moves every selected unit into squad. A leader leaving its group gives up that group's slot.
     * The new leader is chosen only after all moves, so units just moved out are not picked.
     */
    public static final void moveSelectedToSquad(int squad) {
        byte released = -1;
        for (int idx = 0; idx < 64; idx++) {
            Unit unit;
            if (entityActive[idx] == 1 && (unit = (Unit) entities[idx]).isSelected) {
                // A leader moving into a different group frees its old slot. Example: the leader
                // of group 1 moving to group 2 clears slot 1, joins group 2 and claims it if
                // empty, and group 1 then gets a new leader.
                if (squad != unit.mode && unit.getId() == squadLeaderIds[unit.mode]) {
                    released = unit.mode;
                    squadLeaderIds[unit.mode] = -1;
                }
                joinSquad(unit, squad);
            }
        }
        if (released != -1) {
            pickSquadLeader(released);
        }
    }

    /**
     * Selects the team-0 members of the squad that lack flag 1024, deselects every other active
     * unit, and returns whether any unit was selected. Squad 0 or -1 only clears activeSquad
     * and leaves the selection as it is.
     */
    public static final boolean selectSquad(int squad) {
        if (squad != 0 && squad != -1) {
            boolean found = false;
            for (int idx = 0; idx < 64; idx++) {
                if (entityActive[idx] == 1) {
                    Unit unit;
                    // Units carrying flag 1024 are deselected even when they belong to the group.
                    if ((unit = (Unit) entities[idx]).mode == squad && unit.team == 0 && (unit.flags & 1024) == 0) {
                        unit.isSelected = true;
                        found = true;
                    } else {
                        unit.isSelected = false;
                    }
                }
            }
            activeSquad = squad;
            return found;
        }
        activeSquad = 0;
        return false;
    }

    /**
     * Squad 0 or -1 gives -1 without reading the array.
     */
    public static final int getSquadLeader(int squad) {
        if (squad != -1 && squad != 0) {
            return squadLeaderIds[squad];
        }
        return -1;
    }

    /**
     * Picks the first living team-0 member as the new leader. With none left and the group active,
     * activeSquad drops to 0.
     */
    public static final void pickSquadLeader(int squad) {
        squadLeaderIds[squad] = -1;
        for (int idx = 0; idx < 64; idx++) {
            Unit unit;
            // Only living team-0 members qualify; the lowest slot wins.
            if (entityActive[idx] == 1 && (unit = (Unit) entities[idx]).mode == squad && unit.team == 0 && unit.health > 0) {
                squadLeaderIds[squad] = unit.getId();
                break;
            }
        }
        if (squadLeaderIds[squad] == -1 && activeSquad == squad) {
            activeSquad = 0;
        }
    }

    /**
     * Returns null when all 64 unit slots are taken. Units of team 0 in squad 1 or 2 join that
     * group. The first one becomes the leader, and later ones are ordered to the leader.
     */
    public static final Unit spawnUnit(int type, int posX, int posY, int team, int facing, byte squad) {
        Unit unit;
        if ((unit = (Unit) allocateEntity(5)) != null) {
            unit.type = (byte) type;
            unit.team = (byte) team;
            unit.posX = posX;
            unit.posY = posY;
            unit.facing = (byte) facing;
            unit.mode = squad;
            unit.rank = 0;
            // A unit starts at rank 1 instead of 0 when its team has a nonzero kind-13 type-1
            // count.
            if (getTypeCount(13, 1, team) > 0) {
                unit.rank++;
            }
            // Stats load only after type and team are set, so they match the new values.
            unit.loadTypeStats();
            unit.spawn();
            // The first order sends the unit to its own position; group members get a second order
            // below.
            unit.setOrder(2, -1, posX, posY);
            if ((squad == 1 || squad == 2) && team == 0) {
                Unit leader;
                if ((leader = (Unit) entityById(getSquadLeader(squad))) == null) {
                    squadLeaderIds[squad] = unit.getId();
                    leader = unit;
                }
                if (leader != unit) {
                    int leaderX = leader.posX;
                    int leaderY = leader.posY;
                    // When the leader is following a path, members head for its first waypoint,
                    // stored in 6-pixel cells. Example: waypoint 20, 15 becomes pixel 120, 90.
                    if (leader.pathIndex > 0) {
                        leaderX = leader.waypoints[0] * 6;
                        leaderY = leader.waypoints[1] * 6;
                    }
                    unit.setOrder(2, -1, leaderX, leaderY);
                }
            }
        }
        return unit;
    }

    /**
     * Creates and places a building, then pushes living units off its cells marked 12. Returns
     * null when slots 64-159 are all taken.
     */
    public static final Building spawnBuilding(int type, int posX, int posY, int team, int faction) {
        Building building;
        if ((building = (Building) allocateEntity(6)) != null) {
            building.type = (byte) type;
            building.setPosition(posX, posY);
            building.team = (byte) team;
            building.level = (byte) faction;
            building.loadTypeStats();
            building.spawn();
            int offset = 0;
            // When playerFaction is 1, footprints 10 entries higher are used.
            if (playerFaction == 1) {
                offset = 10;
            }
            byte[] cells = getFootprintCells(offset + type);
            int minCellX = getFootprintValue(offset + type, 0);
            int minCellY = getFootprintValue(offset + type, 1);
            int cellsW = getFootprintValue(offset + type, 2);
            int cellsH = getFootprintValue(offset + type, 3);
            // Pixel positions become 6-pixel cells. Example: posX 100 with x offset -12 gives cell
            // 88 / 6 = 14.
            int cellX = (posX + minCellX) / 6;
            int cellY = (posY + minCellY) / 6;
            int cellIdx = 0;
            // Push living units off the footprint cells marked 12
            for (int row = 0; row < cellsH; row++) {
                int col = 0;
                while (col < cellsW) {
                    if (cells[cellIdx] == 12) {
                        int px = (cellX + col) * 6;
                        int py = (cellY + row) * 6;
                        for (int idx = 0; idx < 64; idx++) {
                            Unit unit;
                            // The test window spans px - 6 to px + 12 exclusive. Example: cell
                            // pixel 84 catches units with x from 79 to 95 and a matching y.
                            if (entityActive[idx] == 1 && (unit = (Unit) entities[idx]).health > 0 && unit.posX > px - 6 && unit.posX < px + 6 + 6 && unit.posY > py - 6 && unit.posY < py + 6 + 6) {
                                unit.relocate();
                            }
                        }
                    }
                    col++;
                    cellIdx++;
                }
            }
            return building;
        }
        return building;
    }

    /**
     * Uses a slot in 160-415 as kind 105 and returns null when none is free.
     */
    public static final GameEntity spawnBanner(int style, int posX, int posY, int lifetime, int textId, int alignment) {
        GameEntity entity;
        if ((entity = allocateEntity(105)) != null) {
            entity.initBanner(style, posX, posY, lifetime, textId, alignment);
        }
        return entity;
    }

    public static final Building findBuildingWithAbility(int type, int team) {
        for (int idx = 64; idx < 160; idx++) {
            Building building;
            // productionMask holds one bit per type. Example: type 3 tests bit 8; the first
            // matching building in slot order is returned.
            if (entityActive[idx] == 1 && (building = (Building) entities[idx]).team == team && (building.productionMask & 1 << type) != 0) {
                return building;
            }
        }
        return null;
    }

    /**
     * Each slot gets one object for the life of the pool; allocation and release only flip
     * entityActive and reinitialise the object, and each object receives its own slot index.
     */
    public static final void allocateEntities() {
        entityActive = new byte[416];
        entities = new GameEntity[416];
        for (int idx = 0; idx < 64; idx++) {
            entities[idx] = new Unit(idx);
            entityActive[idx] = 0;
        }
        for (int idx = 64; idx < 160; idx++) {
            entities[idx] = new Building(idx);
            entityActive[idx] = 0;
        }
        for (int idx = 160; idx < 416; idx++) {
            entities[idx] = new GameEntity(idx);
            entityActive[idx] = 0;
        }
    }

    /**
     * Units and buildings are released only when live, while every other-entity slot is reset
     * whether live or not.
     */
    public static final void releaseEntities() {
        for (int idx = 0; idx < 64; idx++) {
            if (entityActive[idx] == 1) {
                entityActive[idx] = 0;
                ((Unit) entities[idx]).release();
            }
        }
        for (int idx = 64; idx < 160; idx++) {
            if (entityActive[idx] == 1) {
                entityActive[idx] = 0;
                ((Building) entities[idx]).release();
            }
        }
        for (int idx = 160; idx < 416; idx++) {
            entityActive[idx] = 0;
            entities[idx].reset();
        }
    }

    /**
     * Returns the first free slot in the kind's range, or -1 when the range is full.
     */
    public static final int findFreeSlot(int kind) {
        if (kind == 5) {
            for (int idx = 0; idx < 64; idx++) {
                if (entityActive[idx] == 0) {
                    return idx;
                }
            }
            return -1;
        }
        if (kind == 6) {
            for (int idx = 64; idx < 160; idx++) {
                if (entityActive[idx] == 0) {
                    return idx;
                }
            }
            return -1;
        }
        // Prefer a free slot that last held the same kind
        int firstFree = -1;
        // Example: with slot 165 free after kind 10 and slot 170 free after kind 2, asking for
        // kind 2 returns 170 and asking for kind 7 returns 165.
        for (int idx = 160; idx < 416; idx++) {
            if (entityActive[idx] == 0) {
                if (firstFree == -1) {
                    firstFree = idx;
                }
                if (entities[idx].kind == kind) {
                    return idx;
                }
            }
        }
        return firstFree;
    }

    /**
     * Indexes the pool directly without checking entityActive, so it can return a free slot's
     * object.
     */
    public static final GameEntity entityAt(int index) {
        return entities[index];
    }

    // Ids hold the generation in the high 16 bits and the slot in the low 16 bits
    public static final GameEntity entityById(int id) {
        if (id < 0) {
            return null;
        }
        int slot = id & 65535;
        // A reused slot gets a new idHigh from allocateEntity, so an old id fails here. Example:
        // id 196613 is slot 5, generation 3.
        if (entityActive[slot] == 1 && entities[slot].idHigh == id >> 16) {
            return entities[slot];
        }
        return null;
    }

    /**
     * The kind filter applies only to the unit and building ranges; the other-entity range is
     * searched for every kind, so kind 5 can still return a non-unit.
     */
    public static final GameEntity findEntityByKey(int kind, int key) {
        if (key == -1) {
            return null;
        }
        if (kind == -1 || kind == 5) {
            for (int idx = 0; idx < 64; idx++) {
                if (entityActive[idx] == 1 && entities[idx].key == key) {
                    return entities[idx];
                }
            }
        }
        if (kind == -1 || kind == 6) {
            for (int idx = 64; idx < 160; idx++) {
                if (entityActive[idx] == 1 && entities[idx].key == key) {
                    return entities[idx];
                }
            }
        }
        for (int idx = 160; idx < 416; idx++) {
            if (entityActive[idx] == 1 && entities[idx].key == key) {
                return entities[idx];
            }
        }
        return null;
    }

    public static final void removeEntityById(int id) {
        removeEntity(entityById(id));
    }

    public static final void removeEntity(GameEntity entity) {
        if (entity == null) {
            return;
        }
        int id = entity.getId();
        short idLow = entity.idLow;
        if (SelectionController.targetIndex == id) {
            SelectionController.targetIndex = -1;
        }
        Unit unit;
        // For a team-1 unit in a group, the group's first ResourceTable count drops by one but
        // never below 0.
        if (entity.kind == 5 && (unit = (Unit) entity).mode > 0 && unit.team == 1) {
            byte mode = unit.mode;
            if (ResourceTable.groups[mode][0] > 0) {
                ResourceTable.groups[mode][0]--;
            }
        }
        // idLow is the slot index, so the slot is freed before destroy runs.
        entityActive[idLow] = 0;
        entity.destroy();
    }

    /**
     * Each allocation gets a fresh generation before setKind, so ids taken from this slot's
     * previous occupant stop resolving.
     */
    public static final GameEntity allocateEntity(int kind) {
        int slot;
        if ((slot = findFreeSlot(kind)) < 0) {
            return null;
        }
        GameEntity entity;
        (entity = entities[slot]).idHigh = GameEntity.nextId();
        entity.setKind(kind);
        entityActive[slot] = 1;
        return entity;
    }

    /**
     * typeCounts holds 28 counters per team, 84 for three teams. Kind 5 uses indices 0-14, kind 6
     * uses 15-24 and kind 13 uses 25-27. Example: kind 6, type 2, team 1 is index 45. Other kinds are
     * ignored. A type outside its kind's range spills into the next kind's counters.
     */
    public static final void addTypeCount(int kind, int type, int team) {
        if (kind == 6) {
            typeCounts[team * 28 + (15 + type)]++;
            return;
        }
        if (kind == 5) {
            typeCounts[team * 28 + (0 + type)]++;
            return;
        }
        if (kind == 13) {
            typeCounts[team * 28 + (25 + type)]++;
        }
    }

    /**
     * Uses the same indices as addTypeCount, so each add must pair with a remove of the same kind,
     * type and team.
     */
    public static final void removeTypeCount(int kind, int type, int team) {
        if (kind == 6) {
            typeCounts[team * 28 + (15 + type)]--;
            return;
        }
        if (kind == 5) {
            typeCounts[team * 28 + (0 + type)]--;
            return;
        }
        if (kind == 13) {
            typeCounts[team * 28 + (25 + type)]--;
        }
    }

    /**
     * Returns -1 for other kinds, which every check written as > 0 treats the same as zero.
     */
    public static final int getTypeCount(int kind, int type, int team) {
        if (kind == 6) {
            return typeCounts[team * 28 + (15 + type)];
        }
        if (kind == 5) {
            return typeCounts[team * 28 + (0 + type)];
        }
        if (kind == 13) {
            return typeCounts[team * 28 + (25 + type)];
        }
        return -1;
    }

    /**
     * These are the opcodes that loadMapObjects turns into tile-list records.
     */
    public static final boolean isLinkTile(int op) {
        if (op != 0 && op != 8 && op != 9) {
            return false;
        }
        return true;
    }

    /**
     * A ground entity has draw layer 2 or below and one of the kinds isLinkTile accepts, matching
     * the layer rule readTileRecord uses for static records.
     */
    public static final boolean isGroundEntity(GameEntity entity) {
        if (entity.drawLayer > 2) {
            return false;
        }
        if (entity.kind != 0 && entity.kind != 8 && entity.kind != 9) {
            return false;
        }
        return true;
    }

    /**
     * Stores a 5-byte record and appends it to its block's list. The flags keep bits 0-2, 6 and 7,
     * and the layer goes into bits 3-5. Example: flags 192 with layer 2 packs to 208; x 130, y 70
     * with 10 block columns gives block (2, 1) and head index 24.
     */
    public static final int addTileLink(int x, int y, int a, int b, int flags, int layer) {
        int packed = (flags & 199) | ((layer & 7) << 3);
        int base = tileDataSize;
        tileData[base + 0] = (byte) (packed & 255);
        tileData[base + 1] = (byte) (x & 63);
        tileData[base + 2] = (byte) (y & 63);
        tileData[base + 3] = (byte) a;
        tileData[base + 4] = (byte) b;
        tileDataSize += 5;
        lastTileIndex = ((y >> 6) * TileMap.blockCols + (x >> 6)) << 1;
        return linkTileData(lastTileIndex, base);
    }

    /**
     * The record holds the entity's slot split into high and low bytes, and flag 128 makes
     * drawTile render the entity. Entity flag 4096 (plus 8192 for ground entities) keeps
     * collectVisibleEntities from adding it a second time.
     */
    public static final int markEntityTile(GameEntity entity) {
        short packed;
        int slotHigh = (packed = entity.idLow) >> 8 & 255;
        int slotLow = packed & 255;
        int flags = 128;
        entity.flags |= 4096;
        if (isGroundEntity(entity)) {
            entity.flags |= 8192;
            flags = 192;
        }
        return addTileLink(entity.posX, entity.posY, slotHigh, slotLow, flags, entity.drawLayer);
    }

    /**
     * Appends a node [next, value] at the block's tail and returns the node index. Example: an
     * empty block's first node sets both head and tail to it; a second node is linked from the old
     * tail's next field.
     */
    public static final int linkTileData(int index, int value) {
        tileLinks[tileLinkTail + 0] = -1;
        tileLinks[tileLinkTail + 1] = (short) value;
        short prevHead = tileLinks[index + 0];
        short prevTail = tileLinks[index + 1];
        if (prevHead == -1) {
            tileLinks[index + 0] = (short) tileLinkTail;
        }
        if (prevTail != -1) {
            tileLinks[prevTail + 0] = (short) tileLinkTail;
        }
        tileLinks[index + 1] = (short) tileLinkTail;
        tileLinkTail += 2;
        return tileLinkTail - 2;
    }

    /**
     * Opcode 0 is a static sprite record, and 8 or 9 create an entity of that kind that is listed
     * by position.
     */
    public static final void readTileRecord(DataReader reader, int op) throws IOException {
        if (op == 0) {
            readTileRecord(reader);
            return;
        }
        readTileEntry(reader, op);
    }

    /**
     * After the opcode the record holds a skipped short, x and y shorts, then sprite, frame, flags
     * and layer bytes, ten bytes in all.
     */
    public static final void readTileRecord(DataReader reader) throws IOException {
        reader.readShort();
        short x = reader.readShort();
        short y = reader.readShort();
        int spriteIndex = reader.read();
        int frameIndex = reader.read();
        int flags = reader.read() & 255;
        int layer;
        // Records on layer 2 or below get flag 64, which keeps them out of the world pass and puts
        // them in the ground pass.
        if ((layer = reader.read() & 255) <= 2) {
            flags |= 64;
        }
        addTileLink(x, y, spriteIndex, frameIndex, flags, layer);
    }

    /**
     * The new entity reads its own fields before markEntityTile uses its position and draw layer.
     */
    public static final void readTileEntry(DataReader reader, int kind) throws IOException {
        GameEntity entity;
        (entity = allocateEntity(kind)).readState(reader);
        markEntityTile(entity);
    }

    /**
     * Widens the view by 70 pixels left, 53 up, 93 right and 100 down, then converts to 64-pixel
     * blocks. Example: x 200, w 176 gives right block (200 + 176 + 93) >> 6 = 7; x 0 gives -2,
     * clamped to 0.
     */
    public static final void setRegionBounds(int x, int y, int w, int h) {
        regionMinX = x - 70 >> 6;
        regionMinY = y - 53 >> 6;
        regionMaxX = x + w + 93 >> 6;
        regionMaxY = y + h + 100 >> 6;
        if (regionMinX < 0) {
            regionMinX = 0;
        }
        if (regionMinY < 0) {
            regionMinY = 0;
        }
        if (regionMaxX >= TileMap.blockCols) {
            regionMaxX = TileMap.blockCols - 1;
        }
        if (regionMaxY >= TileMap.blockRows) {
            regionMaxY = TileMap.blockRows - 1;
        }
    }

    public static final void resetTileSort() {
        tileSortCount = 0;
    }

    /**
     * Collects the tile records of every block in the region. With flagged set, only records
     * carrying flag 64 are taken; without it, only records lacking it. The ground pass and the
     * world pass therefore never draw the same record.
     */
    public static final void collectVisibleTiles(boolean flagged) {
        for (int row = regionMinY; row <= regionMaxY; row++) {
            for (int col = regionMinX; col <= regionMaxX; col++) {
                int cell = (row * TileMap.blockCols + col) * 2;
                short link = tileLinks[cell + 0];
                while (link != -1) {
                    short off = tileLinks[link + 1];
                    byte flagByte;
                    int layer = ((flagByte = tileData[off + 0]) >> 3) & 7;
                    int sortKey;
                    if (flagged && (flagByte & 64) != 0) {
                        // In the ground order, records sort by layer and then by load order,
                        // through their offset in tileData.
                        sortKey = ((layer & 7) << 16) | off;
                    } else {
                        if (flagged || (flagByte & 64) != 0) {
                            link = tileLinks[link + 0];
                            continue;
                        }
                        // tileX is the absolute pixel x; within-block values are 0-63, so the
                        // signed byte is never negative.
                        int tileX = (col << 6) + tileData[off + 1];
                        // Example: block row 2, col 1, x 10, y 20, layer 3 gives tileX 74, y 148
                        // and key (3 << 24) | (148 << 12) | 74, the same format
                        // collectVisibleEntities uses.
                        sortKey = ((layer & 7) << 24) | ((((row << 6) + tileData[off + 2]) & 4095) << 12) | (tileX & 4095);
                    }
                    // Packs block row, block column and the record offset so drawTile can rebuild
                    // absolute coordinates.
                    int packedPos = ((row & 255) << 24) | ((col & 255) << 16) | (off & 65535);
                    tileSortKeys[tileSortCount] = sortKey;
                    tileSortValues[tileSortCount] = packedPos;
                    tileSortCount++;
                    link = tileLinks[link + 0];
                }
            }
        }
    }

    /**
     * Draws one record packed by collectVisibleTiles: a static sprite at its block position minus
     * the camera, or for flag-128 records the entity named by the two stored bytes.
     */
    public static final void drawTile(GraphicsWrapper gfx, int packed, boolean offsetByView) {
        int off = packed & 65535;
        byte flags = tileData[off + 0];
        byte spriteIdx = tileData[off + 3];
        byte frameIdx = tileData[off + 4];
        if ((flags & 128) == 0) {
            int baseY = ((packed >> 24) & 255) << 6;
            int px = (tileData[off + 1] & 255) + (((packed >> 16) & 255) << 6) - CameraController.curX;
            int py = (tileData[off + 2] & 255) + baseY - CameraController.curY;
            if (offsetByView) {
                px += Game.offsetX;
                py += Game.topBarHeight;
            }
            // The low three flag bits are passed to the sprite as its draw mode.
            GameData.sprites[spriteIdx].draw(frameIdx, px, py, flags & 7);
            return;
        }
        // Example: slot 300 was stored as bytes 1 and 44, and (1 << 8) | 44 rebuilds 300.
        entityAt(((spriteIdx & 255) << 8) | (frameIdx & 255)).render(gfx);
    }

    public static final void resetEntitySort() {
        entitySortCount = 0;
    }

    /**
     * Uses the same margins as setRegionBounds, and skips entities flagged 4096 or 8192, since
     * those are already drawn through the tile lists.
     */
    public static final void collectVisibleEntities() {
        GameUtil.setBounds(GameUtil.bounds, CameraController.curX - 70, CameraController.curY - 53, Game.usableWidth + 70 + 93, Game.usableHeight + 53 + 100);
        for (int idx = 0; idx < 416; idx++) {
            GameEntity entity;
            if (entityActive[idx] == 1 && ((entity = entities[idx]).flags & 12288) == 0 && GameUtil.boundsContains(GameUtil.bounds, entity.posX, entity.posY)) {
                int key = ((entity.drawLayer & 7) << 24) | ((entity.posY & 4095) << 12) | (entity.posX & 4095);
                entitySortKeys[entitySortCount] = key;
                entitySortValues[entitySortCount] = idx;
                entitySortCount++;
            }
        }
    }

    /**
     * Reads the fixed tables from resources 21-28. The short counts match the row widths: 200 is
     * 10 buildings of 20, 420 is 15 units of 28, 165 is 15 powers of 11 and 323 is 19 levels of
     * 17.
     */
    public static final void loadDataTables() {
        try {
            DataReader reader1 = new DataReader(21);
            buildingTable0 = null;
            buildingTable0 = GameUtil.readShorts(reader1, 200, buildingTable0, 0);
            reader1.close();
            DataReader reader2 = new DataReader(22);
            buildingTable1 = null;
            buildingTable1 = GameUtil.readShorts(reader2, 200, buildingTable1, 0);
            reader2.close();
            weaponTable = DataReader.loadBytes(23);
            DataReader reader3 = new DataReader(24);
            unitTable = null;
            unitTable = GameUtil.readShorts(reader3, 420, unitTable, 0);
            reader3.close();
            targetWeights = DataReader.loadBytes(25);
            System.gc();
            soundTable = DataReader.loadBytes(26);
            System.gc();
            DataReader reader4 = new DataReader(27);
            powerTable = null;
            powerTable = GameUtil.readShorts(reader4, 165, powerTable, 0);
            reader4.close();
            DataReader reader5 = new DataReader(28);
            levelSettings = null;
            levelSettings = GameUtil.readShorts(reader5, 323, levelSettings, 0);
            reader5.close();
            DataReader.releaseCache();
            System.gc();
            return;
        } catch (IOException ex) {
            return;
        }
    }

    /**
     * Muzzle offsets, an x,y pair per facing: unit type t at t * 16, the aircraft trail at 256 and
     * building footprint f (level * 10 + type) at 272 + f * 16. No resource holds them, so shots
     * leave from the sprite origin.
     */
    public static short[] offsetTable = new short[592];
    /**
     * Outputs of computeUnitOffset and computeBuildingOffset.
     */
    public static int muzzleX;
    public static int muzzleY;

    /**
     * Each type has 16 shorts, an x,y pair for each of 8 facings. Example: type 2, facing 3 reads
     * entries 38 and 39.
     */
    public static final void computeUnitOffset(int type, int facing) {
        muzzleX = offsetTable[(type << 4) + (facing << 1)];
        muzzleY = offsetTable[(type << 4) + (facing << 1) + 1];
    }

    /**
     * Example: level 1, type 4, facing 2 reads 272 + (14 << 4) + 4 = 500 and 501; the 592-entry
     * table ends after 20 such footprints.
     */
    public static final void computeBuildingOffset(int type, int level, int facing) {
        int offset = 272 + ((level * 10 + type) << 4) + (facing << 1);
        muzzleX = offsetTable[offset];
        muzzleY = offsetTable[offset + 1];
    }

    /**
     * weaponTable has 8 bytes per weapon.
     */
    public static final int getWeaponStat(int weapon, int stat) {
        return weaponTable[weapon * 8 + stat];
    }

    /**
     * Rows are 20 shorts wide. Faction 0 selects buildingTable0, and any other value selects
     * buildingTable1.
     */
    public static final int getBuildingStat(int faction, int type, int column) {
        return (faction == 0 ? buildingTable0 : buildingTable1)[type * 20 + column];
    }

    /**
     * Example: type 3, stat 5 reads unitTable[89].
     */
    public static final int getUnitStat(int type, int stat) {
        return unitTable[type * 28 + stat];
    }

    /**
     * Example: power 4, stat 3, the warp radius startSpecial uses, reads powerTable[47].
     */
    public static final int getPowerStat(int power, int stat) {
        return powerTable[power * 11 + stat];
    }

    /**
     * Example: level 2, column 9 reads levelSettings[43]; 19 rows of 17 fill the 323 shorts
     * loaded.
     */
    public static final int getLevelSetting(int level, int column) {
        return levelSettings[level * 17 + column];
    }

    public static final void setSoundFromAction(int kind, int a, int b) {
        int sound = 0;
        // Kind 5 picks row 6 when a is 0 and row 19 otherwise; kind 6 picks row 5.
        switch (kind) {
            case 5:
                if (a == 0) {
                    sound = 6;
                    break;
                }
                sound = 19;
                break;
            case 6:
                sound = 5;
                break;
        }
        // soundTable rows are 16 bytes, holding 8 pairs of sound ids, and b picks the pair.
        // Example: sound 6 with b 2 reads bytes 100 and 101. Kinds other than 5 and 6 use row 0.
        soundIdA = soundTable[(sound << 4) + (b << 1)];
        soundIdB = soundTable[(sound << 4) + (b << 1) + 1];
    }

    /**
     * Maps a skill to a soundTable row, with b replaced by a as the pair index; skill 4 and
     * unlisted skills fall to row 0, and skill 8 picks row 10 or 11 at random.
     */
    public static final void setSoundFromSkill(int skill, int a) {
        int sound = 0;
        switch (skill) {
            case 0:
                sound = 1;
                break;
            case 1:
                sound = 2;
                break;
            case 2:
                sound = 3;
                break;
            case 3:
                sound = 4;
                break;
            case 5:
                sound = 7;
                break;
            case 6:
                sound = 8;
                break;
            case 7:
                sound = 9;
                break;
            case 8:
                sound = GameUtil.nextRandomBelow(2) == 0 ? 10 : 11;
                break;
            case 9:
                sound = 12;
                break;
            case 10:
                sound = 13;
                break;
            case 11:
                sound = 14;
                break;
            case 12:
                sound = 15;
                break;
            case 13:
                sound = 17;
                break;
            case 14:
                sound = 18;
                break;
        }
        soundIdA = soundTable[(sound << 4) + (a << 1)];
        soundIdB = soundTable[(sound << 4) + (a << 1) + 1];
    }

    /**
     * Resources 347 to 369 fill footprints 0 to 22 in order.
     */
    public static final void loadFootprints() {
        for (int idx = 0; idx < 23; idx++) {
            loadFootprint(347 + idx, idx);
        }
        DataReader.releaseCache();
        System.gc();
    }

    public static final int getFootprintValue(int footprint, int field) {
        return footprintTable[footprint * 4 + field];
    }

    /**
     * The header holds x and y offset shorts and width and height bytes, and the cells follow as
     * 4-bit values.
     */
    public static final void loadFootprint(int resId, int footprint) {
        try {
            DataReader reader;
            short offX = (reader = new DataReader(resId)).readShort();
            short offY = reader.readShort();
            int w = reader.read() & 255;
            int h = reader.read() & 255;
            int area = w * h;
            int base = footprint * 4;
            footprintTable[base + 0] = offX;
            footprintTable[base + 1] = offY;
            footprintTable[base + 2] = (short) w;
            footprintTable[base + 3] = (short) h;
            byte[] cells = footprintCells[footprint] = new byte[area];
            int outIdx = 0;
            int bits = 0;
            int row = 0;
            // Two 4-bit cells are packed into each byte
            while (row < h) {
                // Each row starts on a fresh byte with the low nibble first, so an odd width
                // leaves the last byte's high nibble unread. Example: width 3 with bytes 0x21,
                // 0x03 gives cells 1, 2, 3.
                int nibbleFlag = 1;
                for (int col = 0; col < w; col++) {
                    if (nibbleFlag != 0) {
                        bits = reader.read();
                    }
                    nibbleFlag = nibbleFlag != 0 ? 0 : 1;
                    cells[outIdx + col] = (byte) (bits & 15);
                    bits >>= 4;
                }
                row++;
                outIdx += w;
            }
            reader.close();
            System.gc();
            return;
        } catch (Exception ex) {
            new StringBuffer("Exception on LoadBuildingCollisionMap(").append(footprint).append("):").toString();
            return;
        }
    }

    public static final byte[] getFootprintCells(int footprint) {
        return footprintCells[footprint];
    }

    /**
     * Writes the value of each non-zero footprint cell into TileMap, starting at the building's
     * cell origin.
     */
    public static final void stampFootprint(int startX, int startY, int footprint) {
        int ox = getFootprintValue(footprint, 0);
        int oy = getFootprintValue(footprint, 1);
        int w = getFootprintValue(footprint, 2);
        int h = getFootprintValue(footprint, 3);
        byte[] cells = getFootprintCells(footprint);
        // Uses the same cell origin as spawnBuilding: (position + offset) / 6.
        int tx = (startX + ox) / 6;
        int ty = (startY + oy) / 6;
        int cellIndex = 0;
        for (int row = 0; row < h; row++) {
            int col = 0;
            while (col < w) {
                if (cells[cellIndex] != 0) {
                    TileMap.setCell(tx + col, ty + row, cells[cellIndex]);
                }
                col++;
                cellIndex++;
            }
        }
    }

    /**
     * Marks the same cells as stampFootprint, but writes value into each of them.
     */
    public static final void fillFootprint(int startX, int startY, int footprint, int value) {
        int ox = getFootprintValue(footprint, 0);
        int oy = getFootprintValue(footprint, 1);
        int w = getFootprintValue(footprint, 2);
        int h = getFootprintValue(footprint, 3);
        byte[] cells = getFootprintCells(footprint);
        int tx = (startX + ox) / 6;
        int ty = (startY + oy) / 6;
        int cellIndex = 0;
        for (int row = 0; row < h; row++) {
            int col = 0;
            while (col < w) {
                if (cells[cellIndex] != 0) {
                    TileMap.setCell(tx + col, ty + row, value);
                }
                col++;
                cellIndex++;
            }
        }
    }

    /**
     * Covers the view in 24-pixel fog tiles: bit 8 of each tile's second byte in TileMap.tileBytes
     * marks it revealed. Unrevealed tiles get frame 9, and revealed tiles get edge and corner
     * frames chosen from their eight neighbours.
     */
    public static final void drawFog(GraphicsWrapper gfx) {
        int x0 = CameraController.curX / 24;
        int y0 = CameraController.curY / 24;
        int x1 = (CameraController.curX + Game.usableWidth) / 24;
        int y1 = (CameraController.curY + Game.usableHeight) / 24;
        if (x0 < 0) {
            x0 = 0;
        }
        if (y0 < 0) {
            y0 = 0;
        }
        if (x1 >= TileMap.tileCols) {
            x1 = TileMap.tileCols - 1;
        }
        if (y1 >= TileMap.tileRows) {
            y1 = TileMap.tileRows - 1;
        }
        Sprite sprite = GameData.sprites[42];
        // Two bytes per tile, so one tile row is twice tileCols bytes.
        int rowStride = TileMap.tileCols << 1;
        int ty = y0;
        int py = y0 * 24 - CameraController.curY + Game.topBarHeight;
        // Unrevealed tiles are covered; revealed ones get edge and corner pieces next to covered neighbours
        while (ty <= y1) {
            int tx = x0;
            int px = x0 * 24 - CameraController.curX + Game.offsetX;
            int tileIdx = ((ty * TileMap.tileCols + x0) << 1) + 1;
            while (tx <= x1) {
                if ((TileMap.tileBytes[tileIdx] & 8) == 0) {
                    sprite.draw(9, px, py, 0);
                } else {
                    int openLeft = 0;
                    int openRight = 0;
                    int openUp = 0;
                    int openDown = 0;
                    if (ty > 0 && (TileMap.tileBytes[tileIdx - rowStride] & 8) == 0) {
                        openUp = 1;
                    }
                    if (ty < TileMap.tileRows - 1 && (TileMap.tileBytes[tileIdx + rowStride] & 8) == 0) {
                        openDown = 1;
                    }
                    if (tx > 0 && (TileMap.tileBytes[tileIdx - 2] & 8) == 0) {
                        openLeft = 1;
                    }
                    if (tx < TileMap.tileCols - 1 && (TileMap.tileBytes[tileIdx + 2] & 8) == 0) {
                        openRight = 1;
                    }
                    int cornerUpLeft = 0;
                    int cornerUpRight = 0;
                    int cornerDownRight = 0;
                    int cornerDownLeft = 0;
                    if (tx > 0 && ty > 0 && (TileMap.tileBytes[(tileIdx - rowStride) - 2] & 8) == 0) {
                        cornerUpLeft = 1;
                    }
                    if (tx < TileMap.tileCols - 1 && ty > 0 && (TileMap.tileBytes[(tileIdx - rowStride) + 2] & 8) == 0) {
                        cornerUpRight = 1;
                    }
                    if (tx < TileMap.tileCols - 1 && ty < TileMap.tileRows - 1 && (TileMap.tileBytes[(tileIdx + rowStride) + 2] & 8) == 0) {
                        cornerDownRight = 1;
                    }
                    if (tx > 0 && ty < TileMap.tileRows - 1 && (TileMap.tileBytes[(tileIdx + rowStride) - 2] & 8) == 0) {
                        cornerDownLeft = 1;
                    }
                    // Frames 10-13 mark a covered neighbour to the left, right, top or bottom.
                    if (openLeft != 0) {
                        sprite.draw(10, px, py, 0);
                    }
                    if (openRight != 0) {
                        sprite.draw(11, px, py, 0);
                    }
                    if (openUp != 0) {
                        sprite.draw(12, px, py, 0);
                    }
                    if (openDown != 0) {
                        sprite.draw(13, px, py, 0);
                    }
                    // Frames 14-17 draw a corner where only the diagonal neighbour is covered.
                    // Example: covered left and up-left tiles with the tile above revealed give
                    // frames 10 and 18.
                    if (cornerUpLeft != 0 && openUp == 0 && openLeft == 0) {
                        sprite.draw(14, px, py, 0);
                    }
                    if (cornerUpRight != 0 && openUp == 0 && openRight == 0) {
                        sprite.draw(15, px, py, 0);
                    }
                    if (cornerDownRight != 0 && openDown == 0 && openRight == 0) {
                        sprite.draw(16, px, py, 0);
                    }
                    if (cornerDownLeft != 0 && openDown == 0 && openLeft == 0) {
                        sprite.draw(17, px, py, 0);
                    }
                    if (cornerUpLeft != 0 && openUp == 0 && openLeft != 0) {
                        sprite.draw(18, px, py, 0);
                    }
                    if (cornerUpLeft != 0 && openUp != 0 && openLeft == 0) {
                        sprite.draw(20, px, py, 0);
                    }
                    if (cornerUpRight != 0 && openUp == 0 && openRight != 0) {
                        sprite.draw(19, px, py, 0);
                    }
                    if (cornerDownLeft != 0 && openDown != 0 && openLeft == 0) {
                        sprite.draw(21, px, py, 0);
                    }
                }
                tx++;
                tileIdx += 2;
                px += 24;
            }
            ty++;
            py += 24;
        }
    }

    public static final void drawFogOverlay(GraphicsWrapper gfx) {
        drawFog(gfx);
    }

    /**
     * Reveals tiles whose squared distance from the centre is at most r * r, in tile units.
     * Example: centre 5, 5 with r 2 reveals 7, 5 (4 <= 4) but not 7, 6 (5 > 4).
     */
    public static final void revealCircle(int cx, int cy, int r) {
        int minX = cx - r;
        int minY = cy - r;
        int maxX = cx + r;
        int maxY = cy + r;
        if (r <= 0) {
            return;
        }
        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (maxX >= TileMap.tileCols) {
            maxX = TileMap.tileCols - 1;
        }
        if (maxY >= TileMap.tileRows) {
            maxY = TileMap.tileRows - 1;
        }
        for (int y = minY; y <= maxY; y++) {
            int x = minX;
            int idx = ((y * TileMap.tileCols + minX) << 1) + 1;
            while (x <= maxX) {
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) {
                    TileMap.tileBytes[idx] |= 8;
                }
                x++;
                idx += 2;
            }
        }
    }

    /**
     * Integer division makes any radius under 24 pixels become 0, which revealCircle ignores; a
     * 30-pixel radius becomes 1 tile.
     */
    public static final void revealCirclePixels(int x, int y, int r) {
        revealCircle(x / 24, y / 24, r / 24);
    }

    /**
     * Bounds are inclusive tile coordinates, and nothing is revealed when x0 > x1 or y0 > y1.
     */
    public static final void revealRect(int x0, int y0, int x1, int y1) {
        if (x0 < 0) {
            x0 = 0;
        }
        if (y0 < 0) {
            y0 = 0;
        }
        if (x1 >= TileMap.tileCols) {
            x1 = TileMap.tileCols - 1;
        }
        if (y1 >= TileMap.tileRows) {
            y1 = TileMap.tileRows - 1;
        }
        for (int y = y0; y <= y1; y++) {
            int x = x0;
            int idx = ((y * TileMap.tileCols + x0) << 1) + 1;
            while (x <= x1) {
                TileMap.tileBytes[idx] |= 8;
                x++;
                idx += 2;
            }
        }
    }

    public static final void revealRectPixels(int x0, int y0, int x1, int y1) {
        revealRect(x0 / 24, y0 / 24, x1 / 24, y1 / 24);
    }

    /**
     * True when the tile's flag byte, the second of its two bytes in TileMap.tileBytes, has bit 8 set.
     * Points outside the map give false.
     */
    public static final boolean isRevealedAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < TileMap.pixelWidth && y < TileMap.pixelHeight) {
            if ((TileMap.tileBytes[((y / 24 * TileMap.tileCols + x / 24) << 1) + 1] & 8) == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Takes a pixel rectangle {x0, y0, x1, y1} and walks it in pieces cut at 24-pixel fog-tile
     * borders. Each piece is revealed or not by its midpoint's tile and is weighted by its area;
     * the result is an integer percent, and an empty rectangle counts as 100.
     */
    public static final int measureRevealedPercent(int[] rect) {
        int x0 = rect[0];
        int y0 = rect[1];
        int w = rect[2] - rect[0];
        int h = rect[3] - rect[1];
        int total = 0;
        int revealed = 0;
        int cellX = x0 / 24;
        int cellY = y0 / 24;
        int curX = x0;
        int curY = y0;
        int nextX = (cellX + 1) * 24;
        int nextY = (cellY + 1) * 24;
        if (nextX > x0 + w) {
            nextX = x0 + w;
        }
        if (nextY > y0 + h) {
            nextY = y0 + h;
        }
        while (curY < y0 + h) {
            total += (nextX - curX) * (nextY - curY);
            if (isRevealedAt((curX + nextX) / 2, (curY + nextY) / 2)) {
                revealed += (nextX - curX) * (nextY - curY);
            }
            if ((curX = nextX + 1) >= x0 + w) {
                curX = x0;
                if ((nextX = (cellX + 1) * 24) > x0 + w) {
                    nextX = x0 + w;
                }
                curY = nextY + 1;
                nextY += 24;
                if (nextY > y0 + h) {
                    nextY = y0 + h;
                }
                continue;
            }
            nextX += 24;
            if (nextX > x0 + w) {
                nextX = x0 + w;
            }
        }
        if (total == 0) {
            return 100;
        }
        return revealed * 100 / total;
    }

    /**
     * Does nothing when logged in; otherwise every live building of the team is set revealed.
     */
    public static final void activateTeamBuildings(int team) {
        for (int idx = 64; idx < 160; idx++) {
            Building building;
            if (entityActive[idx] == 1 && (building = (Building) entities[idx]).team == team && !isLoggedIn) {
                building.setRevealed(true);
            }
        }
    }

    /**
     * Track 35 follows a win and 36 a loss, and nothing plays with sound off.
     */
    public static final void playEndTrack(boolean won) {
        if (Game.sfxOn) {
            Game.player.stop();
            Game.player.setLoop(1);
            if (Settings.getVolume() < 100) {
                Game.player.setVolume(Settings.getVolume());
            }
            if (won) {
                Game.player.play(35);
                return;
            }
            Game.player.play(36);
        }
    }

    /**
     * Result 0 counts as a win: it sets Game.missionWon and plays the win track.
     */
    public static final void endLevel(int result) {
        isPaused = false;
        pauseState = 0;
        pauseRequested = false;
        Game.missionWon = result == 0;
        // A member win sets its progress bit only once, and only while MenuScreen.noPowerUsed
        // holds.
        if (isMember && result == 0) {
            if (MenuScreen.noPowerUsed && (Game.savedProgress & 33554432) == 0) {
                Game.savedProgress |= 33554432;
                unlockFlags |= 33554432;
            }
        } else if (!isMember && result == 1) {
            MenuScreen.markMissionLost();
            Game.saveGame();
        }
        if (Game.missionWon && !isMember) {
            if (MenuScreen.noMissionLost) {
                MenuScreen.levelsWonWithoutLoss |= 1 << selectedIndex;
            }
            if (MenuScreen.fullscreenEnabled) {
                MenuScreen.hintIndexSecond |= 1 << selectedIndex;
            }
            if (MenuScreen.vibrateEnabled && (selectedIndex == 0 || selectedIndex == 3 || selectedIndex == 7)) {
                MenuScreen.hintIndexThird |= 1 << selectedIndex;
            }
            // allBits ends as 32767, bits 0-14.
            int allBits = 0;
            for (int bit = 0; bit < 15; bit++) {
                allBits |= 1 << bit;
            }
            if (selectedIndex < 14) {
                // Levels 7 and 13 never set their own bit here; the rest of levels 0-13 set it
                // once.
                if (selectedIndex != 7 && selectedIndex != 13 && selectedIndex != 14 && (Game.savedProgress & 1 << selectedIndex) == 0) {
                    Game.savedProgress |= 1 << selectedIndex;
                    unlockFlags |= 1 << selectedIndex;
                }
                // Example: finishing level 4 stores 5, which the campaign maxima below compare
                // against.
                Game.lastCompletedLevel = selectedIndex + 1;
                switch (selectedIndex) {
                    case 2:
                        if (Game.bestScoreTier < 16) {
                            Game.bestScoreTier = 16;
                        }
                        break;
                    case 3:
                        if (Game.maxLevelSecondCampaign < 8) {
                            Game.maxLevelSecondCampaign = 8;
                        }
                        break;
                    case 6:
                        if (Game.bestScoreTier < 17) {
                            Game.bestScoreTier = 17;
                        }
                        break;
                    case 7:
                        // 137 is bits 0, 3 and 7, exactly the levels that set hintIndexThird above.
                        if (MenuScreen.vibrateEnabled && MenuScreen.hintIndexThird == 137 && (Game.savedProgress & 67108864) == 0) {
                            Game.savedProgress |= 67108864;
                            unlockFlags |= 67108864;
                        }
                        break;
                    case 10:
                        if (Game.bestScoreTier < 18) {
                            Game.bestScoreTier = 18;
                        }
                        break;
                }
                // Levels 0-6 feed Game.maxLevelFirstCampaign, and levels 7-13 feed
                // Game.maxLevelSecondCampaign.
                if (selectedIndex < 7) {
                    if (Game.maxLevelFirstCampaign < Game.lastCompletedLevel) {
                        Game.maxLevelFirstCampaign = Game.lastCompletedLevel;
                    }
                } else if (selectedIndex < 14 && Game.maxLevelSecondCampaign < Game.lastCompletedLevel) {
                    Game.maxLevelSecondCampaign = Game.lastCompletedLevel;
                }
                Game.saveGame();
            } else {
                // Levels 14-18 take this branch, where a nonzero kind-13 type-2 count for team 1
                // or 2 turns fullscreen off.
                if (getTypeCount(13, 2, 2) != 0 || getTypeCount(13, 2, 1) != 0) {
                    MenuScreen.disableFullscreen();
                }
                // Needs every bit 0-14 of levelsWonWithoutLoss set, which is all 15 levels won
                // without a loss.
                if (MenuScreen.noMissionLost && MenuScreen.levelsWonWithoutLoss == allBits && (Game.savedProgress & 1048576) == 0) {
                    Game.savedProgress |= 1048576;
                    unlockFlags |= 1048576;
                }
                if (MenuScreen.fullscreenEnabled && MenuScreen.hintIndexSecond == allBits && (Game.savedProgress & 134217728) == 0) {
                    Game.savedProgress |= 134217728;
                    unlockFlags |= 134217728;
                }
                Game.saveGame();
            }
        }
        playEndTrack(Game.missionWon);
        // Game state 9 is entered after the end track starts.
        Game.setState(9);
    }

    /**
     * selector -1 averages the selected units; any other value averages that group. With no match
     * the center stays at -1, -1.
     */
    public static final void findUnitsCenter(int selector, int team) {
        unitsCenterX = -1;
        unitsCenterY = -1;
        int count = 0;
        int sumX = 0;
        int sumY = 0;
        for (int idx = 0; idx < 64; idx++) {
            Unit unit;
            if (entityActive[idx] == 1 && (unit = (Unit) entities[idx]).team == team && unit.health > 0 && (selector == -1 && unit.isSelected || selector != -1 && unit.mode == selector)) {
                count++;
                sumX += unit.posX;
                sumY += unit.posY;
            }
        }
        if (count > 0) {
            // Integer averages truncate. Example: x 10 and 15 give 12.
            unitsCenterX = sumX / count;
            unitsCenterY = sumY / count;
        }
    }

    /**
     * Returns the closest live kind-10 entity by Manhattan distance strictly under maxDist, or
     * null; on equal distances the lower slot wins.
     */
    public static final GameEntity findNearestOre(int x, int y, int maxDist) {
        GameEntity nearest = null;
        int bestDist = 0;
        for (int idx = 160; idx < 416; idx++) {
            GameEntity candidate;
            int dist;
            if (entityActive[idx] == 1 && (candidate = entities[idx]).kind == 10 && (dist = Math.abs(x - candidate.posX) + Math.abs(y - candidate.posY)) < maxDist && (nearest == null || dist < bestDist)) {
                nearest = candidate;
                bestDist = dist;
            }
        }
        return nearest;
    }

    /**
     * For team 0, BattleScreen.cooldowns is written only when its current value is 0-10. For team 1,
     * ResourceTable.cooldowns is always written. The length is 14 times column 0 of the power's row.
     */
    public static final void startPowerCooldown(int team, int power) {
        if (team == 0) {
            if (BattleScreen.cooldowns[power] <= 10 && BattleScreen.cooldowns[power] >= 0) {
                // Example: a column-0 value of 30 gives a cooldown of 420.
                BattleScreen.cooldowns[power] = 14 * getPowerStat(power, 0);
                return;
            }
        } else if (team == 1) {
            ResourceTable.cooldowns[power] = 14 * getPowerStat(power, 0);
        }
    }

    /**
     * Powers map to powerTable rows as follows: kind 106 to row 0, 110 to 1, 112 to 2, 111 to 3 and 115
     * to 5. Row 4 belongs to the warp special.
     */
    public static final void castFirstPower(int action, int arg1, int arg2) {
        // action also serves as the team for the cooldown, and only a member's team-0 cast calls
        // MenuScreen.markPowerUsed.
        if (isMember && action == 0) {
            MenuScreen.markPowerUsed();
        }
        // The new kind-106 entity starts its own effect before the cooldown is set.
        allocateEntity(106).startDrop(action, arg1, arg2);
        startPowerCooldown(action, 0);
    }

    public static final void castSecondPower(int action, int arg1, int arg2) {
        if (isMember && action == 0) {
            MenuScreen.markPowerUsed();
        }
        allocateEntity(110).startCharge(action, arg1, arg2);
        startPowerCooldown(action, 1);
    }

    public static final void castFourthPower(int action, int arg1, int arg2) {
        if (isMember && action == 0) {
            MenuScreen.markPowerUsed();
        }
        allocateEntity(111).startTurn(action, arg1, arg2);
        startPowerCooldown(action, 3);
    }

    public static final void castThirdPower(int action, int arg1, int arg2) {
        if (isMember && action == 0) {
            MenuScreen.markPowerUsed();
        }
        allocateEntity(112).startRepair(action, arg1, arg2);
        startPowerCooldown(action, 2);
    }

    public static final void castSixthPower(int action, int arg1, int arg2) {
        if (isMember && action == 0) {
            MenuScreen.markPowerUsed();
        }
        allocateEntity(115).startSlide(action, arg1, arg2);
        startPowerCooldown(action, 5);
    }

    /**
     * Hits every live entity of any team whose Manhattan distance from the centre is under range.
     */
    public static final void damageArea(int cx, int cy, int range, int damage, int damageType, int sourceId) {
        for (int idx = 0; idx < 416; idx++) {
            GameEntity entity;
            if (entityActive[idx] == 1 && Math.abs((entity = entities[idx]).posX - cx) + Math.abs(entity.posY - cy) < range) {
                entity.takeDamage(damage, damageType, sourceId);
            }
        }
    }

    /**
     * Runs every frame from tick, outside the pauseTicks gate, counting down the timer set from
     * power row 4, column 5 in modes 1 and 2.
     */
    public static final void updateSpecial() {
        if (!specialActive) {
            return;
        }
        switch (specialMode) {
            case 1:
                specialTimer--;
                if (specialTimer <= 0) {
                    completeSpecialMove();
                    return;
                }
                break;
            case 2:
                specialTimer--;
                if (specialTimer <= 0) {
                    endSpecial();
                }
                break;
        }
    }

    /**
     * Marks up to the power's limit of nearest eligible units inside its radius as warpSelected.
     * Team-0 units and type-6 units of any team qualify unless their type is 0-3, 5, 7 or 8.
     */
    public static final void startSpecial(int x, int y) {
        if (isMember) {
            MenuScreen.markPowerUsed();
        }
        specialActive = true;
        specialMode = 0;
        selectedCount = 0;
        specialRadius = getPowerStat(4, 3);
        int radiusSq = specialRadius * specialRadius;
        for (int idx = 0; idx < 64; idx++) {
            if (entityActive[idx] == 1) {
                Unit unit;
                (unit = (Unit) entities[idx]).warpSelected = false;
                if (unit.team == 0 || unit.type == 6) {
                    switch (unit.type) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 7:
                        case 8:
                            break;
                        default:
                            {
                                int dx = x - unit.posX;
                                int dy = y - unit.posY;
                                int dist2;
                                if ((dist2 = dx * dx + dy * dy) <= radiusSq) {
                                    // Squared distances and slot indices go into the tile sort
                                    // arrays, appended after tileSortCount.
                                    tileSortKeys[tileSortCount] = dist2;
                                    tileSortValues[tileSortCount] = unit.idLow;
                                    tileSortCount++;
                                }
                                break;
                            }
                    }
                }
            }
        }
        // Pick the closest units up to the limit
        GameUtil.quickSortPairs(tileSortKeys, tileSortValues, 0, tileSortCount - 1);
        // Column 4 of power row 4 caps how many of the nearest candidates get selected.
        int limit = getPowerStat(4, 4);
        for (int idx = 0; idx < tileSortCount && idx < limit; idx++) {
            ((Unit) entities[tileSortValues[idx]]).warpSelected = true;
            selectedCount++;
        }
    }

    /**
     * Records the destination, starts the mode-1 timer, spawns a kind-2 effect at each selected
     * unit and starts the team-0 cooldown for power row 4.
     */
    public static final void beginSpecialSpread(int x, int y) {
        specialMode = 1;
        specialX = x;
        specialY = y;
        specialTimer = getPowerStat(4, 5);
        for (int idx = 0; idx < 64; idx++) {
            if (entityActive[idx] == 1) {
                Unit unit = (Unit) entities[idx];
                if (unit.warpSelected) {
                    allocateEntity(2).loadFullState(unit.posX, unit.posY, 36, 7, 512, 6, -1, 0);
                }
            }
        }
        startPowerCooldown(0, 4);
    }

    /**
     * Finds a free cell within 7 of the destination in 6-pixel cells. Without one the special is
     * cancelled and flag 16 cleared (& -17 removes only that bit); otherwise each selected unit is
     * placed at the cell's centre and nudged until repathAroundUnits succeeds or 30 tries run out.
     */
    private static void completeSpecialMove() {
        specialMode = 2;
        specialTimer = getPowerStat(4, 5);
        if (!TileMap.findFreeCell(specialX / 6, specialY / 6, 7)) {
            specialActive = false;
            for (int idx = 0; idx < 64; idx++) {
                Unit unit;
                if (entityActive[idx] == 1 && (unit = (Unit) entities[idx]).warpSelected) {
                    unit.warpSelected = false;
                    unit.flags &= -17;
                }
            }
            return;
        }
        // Example: found cell 20, 15 gives pixel 123, 93, the cell's centre.
        specialX = TileMap.foundX * 6 + 3;
        specialY = TileMap.foundY * 6 + 3;
        for (int idx = 0; idx < 64; idx++) {
            Unit unit;
            if (entityActive[idx] == 1 && (unit = (Unit) entities[idx]).warpSelected) {
                int steps = 30;
                unit.setPosition(specialX, specialY);
                for (; steps > 0 && !unit.repathAroundUnits(); steps--) {
                    // A failed try moves the unit to the position held in shortData[0] and
                    // shortData[1] before trying again.
                    unit.setPosition(unit.shortData[0], unit.shortData[1]);
                }
                unit.setOrder(1, -1, -1, -1);
                unit.revealTile();
                unit.flags |= 16;
                unit.updateFrameBounds();
                allocateEntity(2).loadFullState(unit.posX, unit.posY, 36, 8, 512, 6, -1, 0);
            }
        }
    }

    /**
     * Runs when the mode-2 timer expires, clearing the selection and flag 16 set on arrival.
     */
    private static void endSpecial() {
        specialActive = false;
        for (int idx = 0; idx < 64; idx++) {
            Unit unit;
            if (entityActive[idx] == 1 && (unit = (Unit) entities[idx]).warpSelected) {
                unit.warpSelected = false;
                unit.flags &= -17;
            }
        }
    }

    /**
     * Same clearing as endSpecial, available outside this class.
     */
    public static final void clearSpecialFlags() {
        specialActive = false;
        for (int idx = 0; idx < 64; idx++) {
            Unit unit;
            if (entityActive[idx] == 1 && (unit = (Unit) entities[idx]).warpSelected) {
                unit.warpSelected = false;
                unit.flags &= -17;
            }
        }
    }

    /**
     * Turns two ratios into percentages. pctA is ten times (counter 4 + 6) / (counter 5 + 7) and
     * pctB its inverse; 10 or more gives 100, 1 or less gives 0, and values between are multiplied
     * by 10. Example: 7 and 10 give 70 and 100.
     */
    public static final void computeStatPercents() {
        int pctA;
        // A zero divisor uses ten times the numerator instead.
        if (statCounters[5] + statCounters[7] != 0) {
            pctA = (statCounters[4] + statCounters[6]) * 10 / (statCounters[5] + statCounters[7]);
        } else {
            pctA = (statCounters[4] + statCounters[6]) * 10;
        }
        int pctB;
        if (statCounters[4] + statCounters[6] != 0) {
            pctB = (statCounters[5] + statCounters[7]) * 10 / (statCounters[4] + statCounters[6]);
        } else {
            pctB = (statCounters[5] + statCounters[7]) * 10;
        }
        if (pctA >= 10) {
            statCounters[8] = 100;
        } else if (pctA * 10 <= 10) {
            statCounters[8] = 0;
        } else {
            statCounters[8] = pctA * 100 / 10;
        }
        if (pctB >= 10) {
            statCounters[9] = 100;
            return;
        }
        if (pctB * 10 <= 10) {
            statCounters[9] = 0;
            return;
        }
        statCounters[9] = pctB * 100 / 10;
    }

    /**
     * Team 0 needs playerPowerUsed below playerPowerProduced and cooldowns[0][1] expired. Team 1
     * needs enemyPowerUsed below enemyPowerProduced and cooldowns[1][1] expired. Any other team
     * always has power.
     */
    public static final boolean hasPower(int team) {
        if (team == 0) {
            if (playerPowerUsed < playerPowerProduced && cooldowns[0][1] <= 0) {
                return true;
            }
            return false;
        }
        if (team == 1) {
            if (enemyPowerUsed < enemyPowerProduced && cooldowns[1][1] <= 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Cheat 5 adds bits 16-27 to the session's unlock flags without changing them.
     */
    public static final int getUnlockMask() {
        if (Game.isCheatActive(5)) {
            int mask = 0;
            for (int bit = 0; bit < 12; bit++) {
                mask |= 1 << (bit + 16);
            }
            return mask | unlockFlags;
        }
        return unlockFlags;
    }

    /**
     * State 1 fades out until GameUtil.fadeLength is reached, then moves to 2. State 2 runs the simulation
     * inside this call without rendering, and it does not return until one of the updates in the
     * loop changes pauseState. State 3 fades back in and returns to 0.
     */
    public static final void updatePauseState() {
        switch (pauseState) {
            case 1:
                GameUtil.fadeStep();
                if (GameUtil.fadeCounter >= GameUtil.fadeLength) {
                    pauseState = 2;
                    return;
                }
                break;
            case 2:
                // The loop repeats the tick steps without music or drawing, catching exceptions
                // each round, until a trigger or script update changes pauseState.
                while (pauseState == 2) {
                    try {
                        long now = Game.canvas.getUptime();
                        elapsedTicks = (int) (elapsedTicks + (now - lastTimeMillis));
                        lastTimeMillis = now;
                        BattleScreen.update();
                        ActionQueue.tickSlots();
                        Triggers.updateTimers();
                        ResourceTable.tick();
                        CameraController.update();
                        if (pauseTicks == 0) {
                            updateEntities();
                            decayCooldowns();
                            tickCounter++;
                        }
                        Triggers.update();
                        ScriptState.update();
                        // When the state leaves 2 inside this round, tiles are refreshed and the
                        // fade back in starts.
                        if (pauseState != 2) {
                            TileMap.update();
                            TileMap.updateAnimations();
                            GameUtil.setFade(false, 20, true);
                        }
                        PathFinder.step();
                        updateSpecial();
                        GameUtil.updateParticles();
                    } catch (Exception ex) {
                    }
                }
                return;
            case 3:
                GameUtil.fadeStep();
                if (GameUtil.fadeCounter <= 0) {
                    pauseState = 0;
                }
                break;
        }
    }

    /**
     * Takes effect only when isPaused is set and no pause is in progress, starting a 20-step fade
     * out.
     */
    public static final void requestPause() {
        if (isPaused && pauseState == 0) {
            GameUtil.setFade(true, 20, true);
            pauseState = 1;
            pauseRequested = true;
        }
    }
}
