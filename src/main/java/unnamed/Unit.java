/*
 * Simulates and draws one mobile board unit: its stats, orders, movement, combat, damage, shield
 * and death. A unit goes through release, readSaveState, loadTypeStats and spawn before it joins
 * the game; tick then runs it once per game tick. Orders chosen with setOrder ask PathFinder for
 * paths through moveTowardTile, wait in step 5, and walk the returned waypoints in step 1. Shots
 * go tryFire, then step 7, then launchAttack; incoming hits go through applyDamage, which can
 * start dying (step 3) and then removal (step 4). Board's 64-slot entity table, unit counts and
 * stat tables are shared with every other unit.
 */
package unnamed;

import java.io.IOException;

/**
 * A board entity of kind 5 (set in release). Other code checks kind 5 before casting to Unit. Team
 * 0 and team 1 are tallied separately in Board.playerUnitCount and Board.enemyUnitCount.
 */
public final class Unit extends GameEntity {
    /**
     * Damage multipliers in 64ths, indexed [damageType][armorType]: 64 is full damage, 32 half, 16
     * a quarter, 0 none. damageType must be 0..4 and armorType 0..3. In row 4 only armour column 0
     * takes damage; applyDamage() also kills many types outright on that damage type.
     */
    public static final int[][] damageFactors = {{64, 32, 16, 16}, {32, 64, 32, 64}, {16, 64, 32, 16}, {64, 64, 64, 64}, {64, 0, 0, 0}};
    /**
     * Row of the 28-short record in Board.unitTable, and the selector for the many per-type
     * switches below. release sets it to -1, so loadTypeStats must not run until a real type has
     * been read.
     */
    public byte type;
    /**
     * Team 0 and team 1 feed separate counters and stat slots. Team 2 units cannot be crushed and
     * get their own health-bar colour.
     */
    public byte team;
    public short health;
    public short maxHealth;
    public short speed;
    public int visionRange;
    public int leashRange;
    public int searchRange;
    /**
     * Ticks between shots: tryFire needs charge above this value. loadTypeStats copies slot 5, and
     * applyRank recomputes it from stat 5 minus the rank cut.
     */
    public int chargeTime;
    /**
     * Damage passed to launchAttack. loadTypeStats reads it from slot 6, and applyRank rebuilds it
     * from weapon stat 0, so a loaded unit shows its unranked value until applyRank runs.
     */
    public int shotDamage;
    public int weaponId;
    public byte rank;
    /**
     * Multiplier on the 14-tick heal period in tick. release sets it to 1 and loadTypeStats reads
     * slot 17.
     */
    public byte healInterval;
    public int xpThreshold;
    /**
     * Kill reward total counted by addXp. Reaching xpThreshold raises the rank, up to 2, and sets
     * xp back to 0.
     */
    public int xp;
    public short rankDamagePercent;
    public short rankChargeCutPercent;
    /**
     * healRate is added twice per heal; healRank is the rank from which heal works without a
     * kind-13 site.
     */
    public short healRate;
    public short healRank;
    /**
     * Read from the save and handed to Board.joinSquad. Modes 1 and 2 also pick their own
     * selection-ring colours.
     */
    public byte mode;
    public boolean isRanged;
    /**
     * Allows firing while walking and the target scans in move and route orders. loadTypeStats
     * sets it false for types 4, 8, 10, 11, 13 and 14.
     */
    public boolean isAutoTarget;
    public boolean isSelected;
    public boolean isHovered;
    public boolean hasTurret;
    public boolean isBodyHidden = false;
    /**
     * Direction 0..7 of the turret layer, turned one step per call toward a wanted direction with
     * turnToward, independent of the body facing.
     */
    public byte turretFacing;
    /**
     * Bits 0..2 are draw flags for drawTurret. Bit 32 marks that the turret animation reached its
     * end, bit 2048 holds the last frame instead of looping, and with both set advanceTurretAnim
     * stops advancing.
     */
    public int turretAnimFlags;
    public int turretSpriteSet;
    public int turretAnimId;
    public int turretFrame;
    public int turretAnimTimer;
    public boolean isCrushed = false;
    public int[] frameBounds;
    /**
     * Collision radius: 5, or 8 for types 1, 3, 8, 11, 13 and 14. repathAroundUnits treats two
     * units as overlapping when they are closer than twice the sum of their radii.
     */
    public byte hitRadius;
    /**
     * Entity id, -1 for none. It is looked up again through Board.entityById on each use, so a
     * target that left the board shows up as null.
     */
    public int targetId;
    public boolean showOrderLines = false;
    /**
     * Pairs of tile coordinates filled by PathFinder.readPath. Pairs are walked from pathIndex
     * downward to index 0, so waypoints[0..1] is the end of the path.
     */
    public byte[] waypoints;
    public int pathId;
    public int pathIndex;
    /**
     * 1 hold (also the result of 0 and unknown values), 2 move, 3 attack, 4 contact, 5 dying, 6
     * sabotage, 7 unload, 8 route. Once it is 5, setOrder ignores every later order.
     */
    public int orderType;
    public short orderX;
    public short orderY;
    public boolean wasAttacked;
    /**
     * Set to 30 when a team 0 unit is hit and -1 by release and loadTypeStats. A hit arriving
     * while it is negative clears wasAttacked first.
     */
    public byte alertTimer;
    public byte alertLevel;
    /**
     * Countdown between target scans: reset to 2 after a scan, to 6 after a target is lost, and to
     * 0 by new orders so the first scan comes at once.
     */
    public short searchTimer;
    public short healTicks;
    /**
     * Type 5 builds this up to 16 while idle to turn camouflaged. Hits, walking, attack and death
     * all set it back to 0.
     */
    public short camouflageTicks;
    /**
     * Counts up once per tick up to twice chargeTime, and is set to -1 (or 0 for type 11) when a
     * shot is released. Burst types 3 and 8 time their extra shots on it.
     */
    public short charge;
    /**
     * While above 0, walking speed is halved. tick lowers it by one per tick and stops at 0.
     */
    public short regenCooldown;
    public boolean firesWhileMoving;
    /**
     * -1 while the unit is free. Any other value hides it from draw and from canSelect.
     */
    public int carrierId;
    public short produceTime;
    /**
     * Result of findRelay: an ally id, -2 when this unit can hit the target itself, or -1 when
     * neither holds.
     */
    public int relayId;
    /**
     * Damage banked from hits by same-team type 11 allies; it is added to the next shot and then
     * cleared.
     */
    public int carryAmount;
    /**
     * applyDamage sets slowTimer to 64 on a heavy hit. It only counts down while slowLock is 0.
     * While it runs, speed drops to 30%, slowed animation bases are used, auto-fire and scans
     * stop, and damage taken is cut.
     */
    public short slowTimer;
    public byte slowLock;
    /**
     * Draws the banner overlay and shields the unit from crushEnemies.
     */
    public boolean hasDelivered;
    public boolean isGuarding;
    /**
     * Set by setState from the step being left. It makes the selection ring blink and picks type
     * 12's other death and removal animations.
     */
    public boolean isAtPost;
    /**
     * shieldPoints soaks damage before health; -1 means no shield and 30 is the cap. shieldTick
     * counts toward the next +3, and every hit resets it.
     */
    public byte shieldPoints;
    public byte shieldTimer;
    public byte shieldTick;
    /**
     * Set to 4 by a normal hit. drawShield counts it down once per drawn frame and shows shield
     * frame 2 instead of 3 while it is positive.
     */
    public byte flashTimer;
    public int capabilityFlags;
    public short chainPercent;
    public int routeRecordId;
    /**
     * Route wait budget copied from slot 4 of the route record. updateRoute spends one per tick at
     * the destination before going on to the next record.
     */
    public int waitCount;
    public boolean isRevealed;
    public boolean warpSelected;
    public int lastHitType;

    /**
     * Runs release, so a new object starts in the same state as a released one.
     */
    public Unit(int id) {
        super(id);
        this.release();
    }

    /**
     * Puts the unit back into its empty pre-load state: type -1, no order, target, path or shield,
     * and new arrays. The three arrays are set to null before System.gc() is called, so the old
     * ones are unreachable by then, and they are allocated again afterwards.
     */
    public final void release() {
        this.key = 0;
        this.type = -1;
        this.team = 0;
        this.facing = 0;
        this.wasAttacked = false;
        this.alertTimer = -1;
        this.health = 0;
        this.maxHealth = 0;
        this.speed = 0;
        this.hasTurret = false;
        this.isAutoTarget = false;
        this.isSelected = false;
        this.mode = 0;
        this.turretSpriteSet = -1;
        this.turretAnimId = -1;
        this.turretFrame = -1;
        this.turretAnimTimer = -1;
        this.kind = 5;
        this.frameBounds = null;
        this.shortData = null;
        this.waypoints = null;
        System.gc();
        // frameBounds holds the frame bounds from updateFrameBounds: [0]/[2] horizontal extent,
        // [1] top. shortData[0..1] is the current step goal, [2..3] the anchor. waypoints holds up
        // to 32 tile pairs.
        this.frameBounds = new int[4];
        this.shortData = new short[4];
        this.firesWhileMoving = false;
        this.targetId = -1;
        this.orderType = 0;
        this.waypoints = new byte[64];
        this.pathId = -1;
        this.pathIndex = -1;
        this.orderX = -1;
        this.orderY = -1;
        this.carrierId = -1;
        this.rank = 0;
        this.healInterval = 1;
        this.xpThreshold = 1;
        this.xp = 0;
        this.rankDamagePercent = 0;
        this.rankChargeCutPercent = 0;
        this.healRate = 0;
        this.healRank = 0;
        this.healTicks = 0;
        this.isRanged = false;
        this.produceTime = 0;
        this.charge = 0;
        this.relayId = -1;
        this.carryAmount = 0;
        this.slowTimer = 0;
        this.slowLock = 0;
        this.hasDelivered = false;
        this.isAtPost = false;
        this.isGuarding = false;
        // -1 means no shield. 42 is the value tickShield stops at, so a fresh unit has no shield.
        this.shieldPoints = -1;
        this.shieldTimer = 42;
        this.shieldTick = 0;
        this.flashTimer = 0;
        this.capabilityFlags = 0;
        this.flags = 0;
        this.routeRecordId = -1;
        this.waitCount = 0;
    }

    /**
     * Clears rank, xp, charge and relay state only. shotDamage and chargeTime keep their ranked
     * values until applyRank or loadTypeStats runs again.
     */
    public final void resetCombat() {
        this.rank = 0;
        this.xp = 0;
        this.charge = 0;
        this.relayId = -1;
        this.hasDelivered = false;
        this.capabilityFlags = 0;
    }

    /**
     * Reads five bytes in a fixed order: type, team, facing, mode, rank. Values above 127
     * wrap negative after the byte cast.
     */
    public final void readSaveState(DataReader reader) throws IOException {
        // Clears selection first, so a loaded unit does not start selected. The reader is read in
        // exactly this order; a stream written in another order shifts every field.
        this.isSelected = false;
        this.type = (byte)(reader.read() & 255);
        this.team = (byte)(reader.read() & 255);
        this.facing = (byte)(reader.read() & 255);
        this.mode = (byte)(reader.read() & 255);
        this.rank = (byte)(reader.read() & 255);
    }

    /**
     * Copies the type's record from Board.unitTable into fields and resets counters for a new
     * life, with health starting at maxHealth. It then joins the squad for mode and sets the
     * sprite set, turret and hit radius per type. Slots read: 0 health, 1 speed, 2 vision, 3
     * leash, 4 search, 5 charge time, 6 shot damage, 8 weapon, 12..17 rank and heal values, 18
     * ranged, 22 produce time, 26 capability, 27 chain. applyDamage reads slot 7, the armour type.
     */
    public final void loadTypeStats() {
        // Each type has 28 shorts in Board.unitTable: type 3 starts at 84. type must be loaded
        // (not release's -1) before calling.
        int offset = this.type * 28;
        this.maxHealth = this.health = Board.unitTable[offset + 0];
        this.speed = Board.unitTable[offset + 1];
        this.visionRange = Board.unitTable[offset + 2];
        this.leashRange = Board.unitTable[offset + 3];
        this.searchRange = Board.unitTable[offset + 4];
        this.chargeTime = Board.unitTable[offset + 5];
        this.weaponId = Board.unitTable[offset + 8];
        this.shotDamage = Board.unitTable[offset + 6];
        this.xp = 0;
        this.xpThreshold = Board.unitTable[offset + 12];
        this.rankDamagePercent = Board.unitTable[offset + 13];
        this.rankChargeCutPercent = Board.unitTable[offset + 14];
        this.healRate = Board.unitTable[offset + 15];
        this.healRank = Board.unitTable[offset + 16];
        this.healInterval = (byte)Board.unitTable[offset + 17];
        this.produceTime = Board.unitTable[offset + 22];
        this.capabilityFlags = Board.unitTable[offset + 26];
        // Slot 18 equal to 1 marks a ranged unit. Every canReach check then uses reach 16 instead
        // of 10.
        this.isRanged = Board.unitTable[offset + 18] == 1;
        this.chainPercent = Board.unitTable[offset + 27];
        this.cooldown = 0;
        this.searchTimer = 0;
        this.healTicks = 0;
        this.camouflageTicks = 0;
        this.regenCooldown = 0;
        this.hasTurret = false;
        this.isAutoTarget = true;
        this.isSelected = false;
        this.hitRadius = 5;
        this.isGuarding = false;
        this.showOrderLines = false;
        this.carrierId = -1;
        // Registers the unit with its squad under mode. applyDamage's death path and successful
        // type 4 recruitment call Board.leaveSquad.
        Board.joinSquad(this, this.mode);
        // Turret types 1 and 3 get a second animation layer whose turret starts aligned with the
        // body. Types outside 0..14 keep their previous sprite set.
        switch (this.type) {
            case 0:
                this.spriteSetIndex = 9;
                break;
            case 1:
                this.hasTurret = true;
                this.spriteSetIndex = 10;
                this.turretSpriteSet = 10;
                this.turretFacing = this.facing;
                this.hitRadius = 8;
                break;
            case 2:
                this.spriteSetIndex = 17;
                break;
            case 3:
                this.hasTurret = true;
                this.spriteSetIndex = 21;
                this.turretSpriteSet = 21;
                this.turretFacing = this.facing;
                this.hitRadius = 8;
                break;
            case 4:
                this.isAutoTarget = false;
                this.spriteSetIndex = 16;
                break;
            case 5:
                this.spriteSetIndex = 18;
                break;
            case 6:
                this.spriteSetIndex = 19;
                break;
            case 7:
                this.spriteSetIndex = 20;
                break;
            case 8:
                this.spriteSetIndex = 22;
                this.isAutoTarget = false;
                this.hitRadius = 8;
                break;
            case 9:
                this.spriteSetIndex = 28;
                break;
            case 10:
                this.spriteSetIndex = 31;
                this.isAutoTarget = false;
                break;
            case 11:
                this.spriteSetIndex = 33;
                this.isAutoTarget = false;
                this.relayId = -1;
                this.hitRadius = 8;
                break;
            case 12:
                this.spriteSetIndex = 34;
                break;
            case 13:
                this.spriteSetIndex = 35;
                this.isAutoTarget = false;
                this.hitRadius = 8;
                break;
            case 14:
                this.spriteSetIndex = 38;
                this.isAutoTarget = false;
                this.relayId = -1;
                this.hitRadius = 8;
                break;
        }
        this.isHovered = false;
        this.pathId = -1;
        this.pathIndex = -1;
        this.wasAttacked = false;
        this.alertTimer = -1;
        this.firesWhileMoving = false;
        // Starts above chargeTime so tryFire can fire on the first chance. chargeTime + 1 is also
        // the exact value type 11 checks for.
        this.charge = (short)(this.chargeTime + 1);
        this.relayId = -1;
        this.carryAmount = 0;
        this.slowTimer = 0;
        this.slowLock = 0;
        this.hasDelivered = false;
        this.isAtPost = false;
        this.isBodyHidden = false;
        this.isCrushed = false;
    }

    public final void spawn() {
        // orderType -1 makes the switch in setOrder match no case, so there is no old anchor to
        // clear and flag 16 is not touched before the hold order is set.
        this.orderType = -1;
        // Counted by kind 5, type and team. setState(4), updateContact and orderContact undo this
        // with removeTypeCount.
        Board.addTypeCount(5, this.type, this.team);
        if (this.team == 0) {
            ++Board.playerUnitCount;
        }

        if (this.team == 1) {
            ++Board.enemyUnitCount;
        }

        // Order 0 falls through to hold, which anchors the unit at its spawn position; updateHold
        // leashes to that point and returns to it.
        this.setOrder(0, -1, -1, -1);
        this.revealTile();
        Triggers.updateOccupancy(this, this.posX, this.posY);
        // Shield state is reset again here, so a unit spawned from a loaded slot starts without a
        // shield.
        this.shieldPoints = -1;
        this.shieldTimer = 42;
        this.shieldTick = 0;
        this.flashTimer = 0;
        // With Board.isLoggedIn, vision is doubled (60 -> 120), search matches it, and leashRange
        // 0 makes the hold-order leash fire as soon as the unit walks off its anchor.
        if (Board.isLoggedIn) {
            this.visionRange <<= 1;
            this.searchRange = this.visionRange;
            this.leashRange = 0;
        }

        this.isRevealed = true;
    }

    /**
     * One simulation step. Counters update first, then the action-step handler, then the body and
     * turret frames advance, and last the order handler runs, so an order sees the step left by
     * this tick's movement or shot.
     */
    public final void tick() {
        // Team 0 is always in range; other teams need measureRevealedPercent of their rect to reach 40.
        if (this.team == 0) {
            this.isRevealed = true;
        } else if (Board.measureRevealedPercent(this.getRect()) >= 40) {
            this.isRevealed = true;
        } else {
            this.isRevealed = false;
        }

        // Flag 8 skips the whole update, although isRevealed above is still refreshed.
        if ((this.flags & 8) == 0) {
            // Dying (3) and removal (4) skip the counters, so dead units do not charge, heal, lose
            // slow or grow a shield.
            if (this.actionStep != 3 && this.actionStep != 4) {
                ++this.charge;
                // Charge is capped at twice chargeTime: chargeTime 20 caps at 40.
                if (this.charge > this.chargeTime * 2) {
                    this.charge = (short) (this.chargeTime * 2);
                }

                ++this.healTicks;
                // Heals every 14 * healInterval + 1 ticks, e.g. 15 ticks for healInterval 1.
                // applyDamage() resets healTicks, so each hit restarts the wait.
                if (this.healTicks > 14 * this.healInterval) {
                    this.heal();
                    this.healTicks = 0;
                }

                // The chain of && lowers the timer only while it runs and slowLock is 0. On the
                // tick it reaches 0 the animation is chosen again, so the slowed bases 40 and 60
                // switch back.
                if (this.slowTimer > 0 && this.slowLock == 0 && --this.slowTimer == 0) {
                    this.resetAnim();
                }

                --this.regenCooldown;
                if (this.regenCooldown < 0) {
                    this.regenCooldown = 0;
                }

                this.tickShield();
                // shieldAllies sets shieldTimer to 0 in every same-team unit within range, so a
                // type 13 unit pulses again once its own timer passes 7. That is about every 8
                // ticks when it is inside its own scan.
                if (this.type == 13 && this.shieldTimer > 7) {
                    this.shieldAllies();
                }
            }

            // Steps without a handler do nothing here. 5 waits for a path, 6 is sabotage, 7 firing
            // and 8 unloading.
            switch(this.actionStep) {
                case 0:
                    this.updateIdle();
                    break;
                case 1:
                    this.updateWalk();
                    break;
                case 2:
                    this.updateAttack();
                    break;
                case 3:
                    this.updateDying();
                    break;
                case 4:
                    this.updateRemoval();
                    break;
                case 5:
                    this.updatePathWait();
                    break;
                case 6:
                    this.updateSabotageStep();
                    break;
                case 7:
                    this.updateFiring();
                    break;
                case 8:
                    this.updateUnloadStep();
            }

            if (this.spriteSetIndex >= 0) {
                this.advanceFrame();
            }

            if (this.hasTurret && this.turretSpriteSet >= 0) {
                this.advanceTurretAnim();
            }

            // Orders 0 and 5 have no handler; a dying unit moves on through action steps 3 and 4
            // alone.
            switch(this.orderType) {
                case 1:
                    this.updateHold();
                    break;
                case 2:
                    this.updateMove();
                    break;
                case 3:
                    this.updateChasing();
                    break;
                case 4:
                    this.updateContact();
                    break;
                case 6:
                    this.updateSabotage();
                    break;
                case 7:
                    this.updateUnload();
                    break;
                case 8:
                    this.updateRoute();
            }

        }
    }

    /**
     * Draws lines only for team 0 units with showOrderLines set, outside BattleScreen state 5: one
     * to orderX/orderY while a selected unit has a move order, one to the current target. World
     * points become screen points by subtracting CameraController.cur and adding the Game offsets.
     */
    public final void drawTargetLines(GraphicsWrapper graphics) {
        if (this.health > 0) {
            if (this.showOrderLines) {
                GameEntity target;
                if (this.isSelected && this.orderType == 2 && this.orderX != -1 && this.orderY != -1 && this.team == 0 && BattleScreen.state != 5) {
                    graphics.setColor(16777215);
                    graphics.drawLine(Game.offsetX + this.posX - CameraController.curX, Game.topBarHeight + this.posY - CameraController.curY, Game.offsetX + this.orderX - CameraController.curX, Game.topBarHeight + this.orderY - CameraController.curY);
                }

                if ((target = Board.entityById(this.targetId)) != null && this.team == 0 && BattleScreen.state != 5) {
                    graphics.setColor(16711680);
                    graphics.drawLine(Game.offsetX + this.posX - CameraController.curX, Game.topBarHeight + this.posY - CameraController.curY, Game.offsetX + target.posX - CameraController.curX, Game.topBarHeight + target.posY - CameraController.curY);
                }

            }
        }
    }

    public final void draw(GraphicsWrapper graphics) {
        // Units with carrierId set or flag 16 are not drawn at all.
        if (this.carrierId != -1 || (this.flags & 16) != 0) {
            return;
        }
        // The ring is drawn first so the body sprite covers it. applyPalette must run before
        // drawSprite, because it writes imageIndex on the shared Sprite in GameData.sprites, which
        // every unit using that set reads.
        this.drawSelectionRing(graphics);
        this.applyPalette(GameData.sprites[this.spriteSetIndex]);
        // isBodyHidden hides the body while turret, bars and badges still draw.
        if (!this.isBodyHidden) {
            this.drawSprite(graphics);
        }

        if (this.hasTurret) {
            this.drawTurret(graphics);
        }

        if (this.isSelected || this.isHovered) {
            this.drawHealthBar(graphics);
        }

        // A type 5 unit at full camouflage gets overlay frame 1 of sprite set 36 drawn at its
        // position.
        if (this.type == 5 && this.camouflageTicks >= 16) {
            GameData.sprites[36].drawAnchored(1, Game.offsetX + this.posX - CameraController.curX, Game.topBarHeight + this.posY - CameraController.curY, 0, 17);
        }

        if (this.rank != 0) {
            this.drawRankIcon(graphics);
        }

        if (this.hasDelivered) {
            this.drawBanner(graphics);
        }

        if (this.shieldPoints >= 0) {
            this.drawShield(graphics);
        }

        // isHovered shows the bars for a single frame.
        this.isHovered = false;
    }

    /**
     * Examples: a team 1 type 4 unit with Board.enemyFaction 1 gets variant 1 whatever the player
     * faction is; a type 5 unit gets variant 1 only at 16 camouflage ticks, on any team; a team 2
     * unit of any other type gets variant 0.
     */
    private void applyPalette(Sprite sprite) {
        byte palette = 0;
        if (this.team == 0) {
            palette = 0;
        } else if (this.team == 1) {
            // Team 1 uses variant 1 only when Board.playerFaction equals Board.enemyFaction. Types 5
            // and 4 override this below; team 2 stays 0.
            if (Board.playerFaction != Board.enemyFaction) {
                palette = 0;
            } else {
                palette = 1;
            }
        }

        if (this.type == 5) {
            if (this.camouflageTicks < 16) {
                palette = 0;
            } else {
                palette = 1;
            }
        } else if (this.type == 4) {
            if (this.team == 0) {
                if (Board.playerFaction == 1) {
                    palette = 1;
                } else {
                    palette = 0;
                }
            }
            else
            {
                if (Board.enemyFaction == 1)
                {
                    palette = 1;
                }
                else
                {
                    palette = 0;
                }
            }
        }

        sprite.imageIndex = palette;
    }

    public final boolean canSelect(boolean playerOnly) {
        // Dead units, units with carrierId set, and units with flag 1024 or 16 are never
        // selectable. Without playerOnly, team 1 units are excluded only while flag 32768 is set.
        if (this.health > 0 && this.carrierId == -1) {
            if ((this.flags & 1024) != 0) {
                return false;
            } else if ((this.flags & 16) != 0) {
                return false;
            } else if (playerOnly) {
                return this.team == 0;
            } else {
                return this.team != 1 || (this.flags & 32768) == 0;
            }
        } else {
            return false;
        }
    }

    /**
     * Does nothing when the step is unchanged, so animations and counters run once per transition.
     * isAtPost is set from the step being left: leaving 0 clears it, leaving 1 sets it, leaving 2
     * sets it only while firesWhileMoving is set.
     */
    public final void setState(int newStep) {
        if (this.actionStep == newStep) {
            return;
        }

        switch(this.actionStep) {
            case 0:
                this.isAtPost = false;
                break;
            case 1:
                this.isAtPost = true;
                break;
            case 2:
                if (this.firesWhileMoving) {
                    this.isAtPost = true;
                }
        }

        // Each transition resets drawLayer to 3 (removal then lowers it to 1) and clears bit 2048
        // on both layers, the bit that makes the turret layer hold its last frame. Steps 3, 4 and
        // 6 set it again through their animation code or directly.
        this.drawLayer = 3;
        this.flags &= -2049;
        this.turretAnimFlags &= -2049;
        switch(newStep) {
            case 0:
            case 5:
                this.setIdleAnim();
                // Idle cooldown starts at -100 to -200 and counts up in updateIdle. The recover
                // animation plays at 50, i.e. 150 to 250 idle ticks later.
                this.cooldown = -GameUtil.nextRandomRange(100, 200);
                break;
            case 1:
                this.setWalkAnim();
                this.camouflageTicks = 0;
                break;
            case 2:
                this.setIdleAnim();
                this.camouflageTicks = 0;
                break;
            case 3:
                // Health is forced to 0 on entering step 3, so a unit dying through setOrder(5)
                // reads as dead to every health check, whatever its health was before.
                this.health = 0;
                this.setDeathAnim();
                this.camouflageTicks = 0;
                this.regenCooldown = 0;
                // Deaths are counted in stat slot 7 for team 0 and slot 6 for team 1. Team 2
                // deaths are not counted.
                if (this.team == 0) {
                    Board.statCounters[7]++;
                } else if (this.team == 1) {
                    Board.statCounters[6]++;
                }
                break;
            case 4:
                // Removal undoes spawn's bookkeeping (type count, playerUnitCount or enemyUnitCount), so every
                // spawned unit is decremented exactly once.
                Triggers.updateOccupancy(this, this.posX, this.posY);
                this.drawLayer = 1;
                // Stat 9 is the removal delay counted down by updateRemoval. The entity leaves the
                // board only when the delay is below 0 and the frame is done.
                this.cooldown = Board.getUnitStat(this.type, 9);
                this.setRemovalAnim();
                Board.removeTypeCount(5, this.type, this.team);
                if (this.team == 0) {
                    --Board.playerUnitCount;
                }

                if (this.team == 1) {
                    --Board.enemyUnitCount;
                }
                break;
            // Step 6 returns early but repeats the shared tail below, updateFrameBounds and then the
            // step assignment.
            case 6:
                this.flags |= 2048;
                this.camouflageTicks = 0;
                switch(this.type) {
                    case 5:
                    case 6:
                        if ((this.flags & 256) == 0) {
                            this.setAnimation(60 + this.facing);
                        }
                        this.updateFrameBounds();
                        this.actionStep = newStep;
                        return;
                    default:
                        this.updateFrameBounds();
                        this.actionStep = newStep;
                        return;
                }
            // Flag 16 hides the unit from draw and canSelect; updateUnloadStep acts after 20 ticks.
            case 8:
                this.flags |= 16;
                this.cooldown = 20;
        }

        this.updateFrameBounds();
        this.actionStep = newStep;
    }

    /**
     * Stores the current frame rectangle in frameBounds, passing the old array to
     * GameUtil.copyBounds. The health bar, rank icon, banner, shield bar and selection ring read
     * BOUND_MIN_Y and the X bounds, and setState, setWalkAnim, setAttackAnim and relocate refresh
     * them.
     */
    public final void updateFrameBounds() {
        this.frameBounds = GameUtil.copyBounds(this.frameBounds, this.getFrameRect());
    }

    /**
     * Handles one incoming hit in this order: alert and attacked bookkeeping, the cheat and
     * hidden-body exits, armour scaling, the slow trigger, the type 4 kill or the slow reduction,
     * shield, health, xp, kill records, and finally the death order.
     */
    public final void applyDamage(int damage, int damageType, int attackerId) {
        GameEntity attacker;
        // Type 11 hit by a same-team type 11 takes no damage. The amount is banked in carryAmount
        // and passed straight on through launchAttack when a relay id is set; otherwise it waits
        // until updateFiring adds it to the next shot.
        if (this.type == 11 && (attacker = Board.entityById(attackerId)) != null && attacker.kind == 5 && ((Unit)attacker).team == this.team && ((Unit)attacker).type == 11) {
            this.carryAmount += damage;
            if (this.relayId > 0) {
                launchAttack(this.team, this.weaponId, this.carryAmount, this.relayId, this.posX, this.posY);
                this.carryAmount = 0;
            }

        } else {
            // Any hit restarts the heal, camouflage and shield-growth counters. This includes a
            // hit cancelled by cheat 3 or absorbed by the shield, because the resets come before
            // those checks.
            this.healTicks = 0;
            this.camouflageTicks = 0;
            this.shieldTick = 0;
            // On team 0, a hit while alertTimer is negative clears wasAttacked before the 30-tick
            // alert is armed. Other teams just set wasAttacked.
            if (this.team == 0) {
                if (this.alertTimer < 0) {
                    this.wasAttacked = false;
                }

                this.alertTimer = 30;
                if (Game.isCheatActive(3)) {
                    return;
                }
            } else {
                this.wasAttacked = true;
            }

            if (this.isBodyHidden) {
                return;
            }

            short armorType = Board.unitTable[this.type * 28 + 7];
            // Armour scaling: damageFactors values are 64ths, so damage 30 against an entry of 32
            // gives 30 * 32 >> 6 = 15, and 16 gives 7. The armour column comes from slot 7 of this
            // type's 28-value record.
            int finalDamage = damage * damageFactors[damageType][armorType] >> 6;
            int slowThreshold;
            // Stat 23 is the slow threshold, and -1 turns it off. While slowLock is non-zero a
            // slow can neither start nor refresh. Example with threshold 20: a scaled hit of 20
            // sets slowTimer to 64, and resetAnim runs only if the timer was not running already.
            if ((slowThreshold = Board.getUnitStat(this.type, 23)) != -1 && finalDamage >= slowThreshold && this.slowLock == 0) {
                if (this.slowTimer <= 0) {
                    this.slowTimer = 64;
                    this.resetAnim();
                }

                this.slowTimer = 64;
            }

            // Damage type 4 kills these unit types outright and bypasses the shield
            boolean normalHit = true;
            GameEntity source;
            if (damageType == 4) {
                switch(this.type) {
                    case 0:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 12:
                        finalDamage = this.health;
                        normalHit = false;
                    case 1:
                    case 3:
                    case 8:
                    case 11:
                    case 13:
                    case 14:
                    default:
                        break;
                }
            } else if (this.slowTimer > 0) {
                // The slow that this same hit may have started above already counts here. Example:
                // 40 scaled damage becomes 40 * 70 / 100 = 28, or 40 * 20 / 100 = 8 for a type 10
                // unit hit by a military unit.
                int percent = 70;
                if ((source = Board.entityById(attackerId)) != null && source.kind == 5 && ((Unit)source).isMilitary() && this.type == 10) {
                    percent = 20;
                }

                finalDamage = finalDamage * percent / 100;
            }

            if (normalHit) {
                // A flashTimer of 4 makes drawShield show the hit frame for three drawn frames,
                // because it counts down before it tests the value.
                this.flashTimer = 4;
            }

            if (this.health > 0) {
                // The shield soaks damage first. Shield 10 against 15 damage leaves shield 0 and
                // takes 5 from health; 8 damage leaves shield 2 and health unchanged. Type 4 kills
                // skip the shield.
                if (normalHit && this.shieldPoints > 0) {
                    if (finalDamage <= this.shieldPoints) {
                        this.shieldPoints -= finalDamage;
                    } else {
                        this.health -= finalDamage - this.shieldPoints;
                        this.shieldPoints = 0;
                    }
                } else {
                    this.health -= finalDamage;
                }

                // addXp receives the health left after this hit, so only the killing blow earns
                // xp, and only attackers of kind 5 gain any.
                if ((source = Board.entityById(attackerId)) != null && source.kind == 5) {
                    ((Unit)source).addXp(this.health, finalDamage, 0, 5, this.type);
                }

                if (this.health <= 0) {
                    this.health = 0;
                    GameEntity killer;
                    // Kill records by killer: team 0 type 2 units record a hit, other team 0 units
                    // at half health or below record a wounded kill; kinds 114 and 106 killing a
                    // team 1 unit call recordSideTap, and kind 7 killing one calls
                    // recordBarrelKill.
                    if ((killer = Board.entityById(attackerId)) != null && killer.kind == 5) {
                        if (((Unit)killer).team == 0) {
                            if (((Unit)killer).type == 2) {
                                MenuScreen.recordHit();
                            } else if (((Unit)killer).health <= ((Unit)killer).maxHealth / 2) {
                                MenuScreen.recordWoundedKill();
                            }
                        }
                    } else if (killer != null && (killer.kind == 114 || killer.kind == 106)) {
                        if (this.team == 1) {
                            MenuScreen.recordSideTap(true);
                        }
                    } else if (killer != null && killer.kind == 7 && this.team == 1) {
                        MenuScreen.recordBarrelKill();
                    }

                    // For these types a kill by a type 2 or 11 unit, or by a type 5 building, sets
                    // isBodyHidden. That hides the body sprite, blocks further damage and makes
                    // setDeathAnim spawn an effect instead of an animation. Every case then falls
                    // into the dying order.
                    switch(this.type) {
                        case 0:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 9:
                        case 10:
                            if (killer != null && killer.kind == 5) {
                                if (((Unit)killer).type == 2 || ((Unit)killer).type == 11) {
                                    this.isBodyHidden = true;
                                }
                            } else if (killer != null && killer.kind == 6 && ((Building)killer).type == 5) {
                                this.isBodyHidden = true;
                            }
                        case 1:
                        case 3:
                        case 7:
                        case 8:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        default:
                            // Reached only when health was positive before this hit, so the death
                            // order and leaveSquad run once per kill.
                            this.setOrder(5, -1, -1, -1);
                            Board.leaveSquad(this);
                    }
                }

            }
        }
    }

    /**
     * Starts the turret layer at frame 0 with that frame's duration and clears done-bit 32.
     * isTurretAnimDone then stays false until the new animation ends, unless the duration is 0.
     */
    public final void playTurretAnim(int anim) {
        this.turretAnimId = anim;
        this.turretFrame = 0;
        this.turretAnimTimer = GameData.sprites[this.turretSpriteSet].getFrameDuration(this.turretAnimId, this.turretFrame);
        this.turretAnimFlags &= -33;
    }

    /**
     * A timer of 0 stops the layer, and a held animation with bits 2048 and 32 both set stays
     * frozen. Otherwise the timer counts down, and at 0 the frame steps on. Past the end the frame
     * is held (bit 2048) or wraps to 0, with bit 32 set either way. Example with 3 frames: frame 2
     * ends, frame becomes 3, then it is held at 2 or wrapped to 0.
     */
    private void advanceTurretAnim() {
        if (this.turretAnimTimer != 0 && (this.turretAnimFlags & 2080) != 2080) {
            // Bit 32 is cleared on every tick that advances, so a looping animation shows it for
            // one tick only. Step handlers read it before the next advance clears it.
            this.turretAnimFlags &= -33;
            --this.turretAnimTimer;
            if (this.turretAnimTimer <= 0) {
                Sprite sprite;
                if (++this.turretFrame >= (sprite = GameData.sprites[this.turretSpriteSet]).getFrameCount(this.turretAnimId)) {
                    if ((this.turretAnimFlags & 2048) != 0) {
                        --this.turretFrame;
                    } else {
                        this.turretFrame = 0;
                    }

                    this.turretAnimFlags |= 32;
                }

                this.turretAnimTimer = sprite.getFrameDuration(this.turretAnimId, this.turretFrame);
            }

        }
    }

    private boolean isTurretAnimDone() {
        return this.turretAnimTimer == 0 || (this.turretAnimFlags & 32) != 0;
    }

    /**
     * Flag 8192 draws in camera space without the screen offsets. The low three bits of
     * turretAnimFlags go to drawAnimFrame.
     */
    private void drawTurret(GraphicsWrapper graphics) {
        int x = this.posX - CameraController.curX;
        int y = this.posY - CameraController.curY;
        if ((this.flags & 8192) == 0) {
            x += Game.offsetX;
            y += Game.topBarHeight;
        }

        GameData.sprites[this.turretSpriteSet].drawAnimFrame(this.turretAnimId, this.turretFrame, x, y, this.turretAnimFlags & 7);
    }

    /**
     * The bar is 20 by 3 pixels, starting 10 left of posX. Its scale is the larger of maxHealth
     * and health, so overhealed units show a full bar. Example: health 30 of 60 fills 30 * 20 / 60
     * = 10 pixels. A zero scale skips the fill and outline width.
     */
    private void drawHealthBar(GraphicsWrapper graphics) {
        if (this.health <= 0) {
            return;
        }
        int x = this.posX - 10 - CameraController.curX + Game.offsetX;
        // Bars sit 4 pixels above the frame top, units with a turret 6 higher.
        int y = this.frameBounds[GameUtil.BOUND_MIN_Y] - 3 - 1 - CameraController.curY + Game.topBarHeight;
        if (this.hasTurret) {
            y -= 6;
        }

        short scale = this.maxHealth;
        if (this.health > scale) {
            scale = this.health;
        }

        if (this.team == 0) {
            graphics.setColor(700682);
        } else if (this.team == 2) {
            graphics.setColor(16776960);
        } else {
            graphics.setColor(16711680);
        }

        if (scale != 0) {
            graphics.fillRect(x, y, this.health * 20 / scale, 3);
        }

        if (this.team == 0) {
            graphics.setColor(354565);
        } else if (this.team == 2) {
            graphics.setColor(16776960);
        } else {
            graphics.setColor(9830400);
        }

        graphics.drawRect(x, y, 20, 3);
        if (scale != 0) {
            graphics.drawRect(x, y, this.health * 20 / scale, 3);
        }
    }

    /**
     * Draws icon frame 63 for rank 1 or 76 for rank 2 from sprite set 11, 5 pixels left of the
     * health bar. draw skips the call at rank 0.
     */
    private void drawRankIcon(GraphicsWrapper graphics) {
        if (this.health <= 0) {
            return;
        }

        int x = this.posX - 10 - CameraController.curX + Game.offsetX - 5;
        int y = this.frameBounds[GameUtil.BOUND_MIN_Y] - 3 - 1 - CameraController.curY + Game.topBarHeight;
        Sprite icons = GameData.sprites[11];
        if (rank == 1) {
            icons.draw(63, x, y, 0);
        } else if (rank == 2) {
            icons.draw(76, x, y, 0);
        }
    }

    /**
     * Draws banner frame 0 of set 36 at the unit. When the unit is selected it also draws a
     * 20-pixel bar 3 pixels above the health bar, showing BattleScreen.repairTicksLeft against 14
     * times power stat (2, 5). Example: a stat of 3 gives 42, and 21 ticks left fill 10 pixels.
     */
    private void drawBanner(GraphicsWrapper graphics) {
        if (this.health <= 0) {
            return;
        }
        int x = this.posX + Game.offsetX - CameraController.curX;
        int y = this.posY + Game.topBarHeight - CameraController.curY;
        Sprite sprite = GameData.sprites[36];
        int value = 0;
        sprite.draw(value, x, y, this.flags & 7);
        x = this.posX - 10 - CameraController.curX + Game.offsetX;
        y = this.frameBounds[GameUtil.BOUND_MIN_Y] - 6 - 1 - CameraController.curY + Game.topBarHeight;
        if (this.isSelected) {
            graphics.setColor(16711680);
            graphics.drawRect(x, y, 20, 3);
            value = 14 * Board.getPowerStat(2, 5);
            graphics.fillRect(x, y, BattleScreen.repairTicksLeft * 20 / value, 3);
        }
    }

    public final void drawSelectionRing(GraphicsWrapper graphics) {
        // Steady while selected and not at post. At post it blinks whether selected or not: shown
        // while tickCounter / 5 is odd, so 5 ticks on, 5 off.
        if (this.isSelected && !this.isAtPost || this.isAtPost && Game.tickCounter / 5 % 2 != 0) {
            if (this.health <= 0) {
                return;
            } else if ((this.flags & 16) != 0) {
                return;
            } else {
                int x = this.posX - CameraController.curX + Game.offsetX;
                int y = this.posY - CameraController.curY + Game.topBarHeight;
                int height = 20;
                int top = y - 5;
                int width = 50;
                // The small 25 by 10 ring is used when twice the frame width is under 50, for type
                // 7, or for military types; otherwise the ring is 50 by 20. Subtraction binds
                // before the shift, so a frame 20 wide gives 40 and the small ring.
                if (50 > this.frameBounds[GameUtil.BOUND_MAX_X] - this.frameBounds[GameUtil.BOUND_MIN_X] << 1 || this.type == 7 || this.isMilitary()) {
                    height = 10;
                    width = 25;
                }

                x -= width >> 1;
                int midColor;
                // Three nested ellipses 1 pixel apart, coloured edge, middle, edge. Modes 1 and 2
                // replace the default colour pair.
                int edgeColor = midColor = 16777215;
                if (this.mode == 1) {
                    edgeColor = 184645;
                    midColor = 10222532;
                }

                if (this.mode == 2) {
                    edgeColor = 15596056;
                    midColor = 16507139;
                }

                graphics.setColor(edgeColor);
                graphics.drawArc(x, top, width, height, 0, 360);
                graphics.setColor(midColor);
                graphics.drawArc(x - 1, top - 1, width + 2, height + 2, 0, 360);
                graphics.setColor(edgeColor);
                graphics.drawArc(x - 2, top - 2, width + 4, height + 4, 0, 360);
            }
        }
    }

    private void drawShield(GraphicsWrapper graphics) {
        if (this.health <= 0) {
            return;
        }
        if (this.shieldPoints < 0) {
            return;
        }

        int x = this.posX - CameraController.curX + Game.offsetX;
        int y = this.posY - CameraController.curY + Game.topBarHeight;
        Sprite sprite = GameData.sprites[36];
        if (this.flashTimer > 0) {
            --this.flashTimer;
        }

        boolean visible = true;
        // Once shieldTimer passes 14 the shield overlay alternates 4 frames hidden and 4 shown.
        // That covers the last ticks before tickShield removes it at 42.
        if (this.shieldTimer > 14 && this.shieldTimer % 8 < 4) {
            visible = false;
        }

        if (visible) {
            if (this.flashTimer > 0) {
                sprite.draw(2, x, y, this.flags & 7);
            } else {
                sprite.draw(3, x, y, this.flags & 7);
            }
        }

        // The shield bar sits above the health bar and is scaled against 30, the cap set in
        // tickShield: 15 points fill 10 pixels.
        if (this.isSelected || this.isHovered) {
            x = this.posX - 10 - CameraController.curX + Game.offsetX;
            y = this.frameBounds[GameUtil.BOUND_MIN_Y] - 6 - 2 - CameraController.curY + Game.topBarHeight;
            graphics.setColor(1973920);
            graphics.drawRect(x, y, 20, 3);
            graphics.fillRect(x, y, this.shieldPoints * 20 / 30, 3);
            graphics.setColor(96);
            graphics.drawRect(x, y, 20, 3);
            if (this.shieldPoints != 0) {
                graphics.drawRect(x, y, this.shieldPoints * 20 / 30, 3);
            }

        }
    }

    /**
     * shortData[0..1] is the point stepDirect walks to; stepAlongPath sets it to (-1, -1) after
     * the last waypoint.
     */
    private void setGoal(int x, int y) {
        this.shortData[0] = (short)x;
        this.shortData[1] = (short)y;
    }

    /**
     * Turns the tile pair at index into the pixel centre of the tile: tile 7 becomes 7 * 6 + 3 =
     * 45. index points at the x byte, so index + 1 has to stay below 64.
     */
    private void setGoalToWaypoint(int index) {
        this.shortData[0] = (short)(this.waypoints[index] * 6 + 3);
        this.shortData[1] = (short)(this.waypoints[index + 1] * 6 + 3);
    }

    /**
     * The anchor is what hold leashes to and returns to. setOrder sets it to (-1, -1) when the
     * unit leaves hold.
     */
    private void setAnchor(int x, int y) {
        this.shortData[2] = (short)x;
        this.shortData[3] = (short)y;
    }

    /**
     * orderX/orderY feed the move line in drawTargetLines. setOrder sets them back to -1, so a
     * setOrder call made afterwards erases them.
     */
    public final void setOrderTarget(int x, int y) {
        this.orderX = (short)x;
        this.orderY = (short)y;
    }

    /**
     * Clamps the point into 1..pixelWidth-1 and 1..pixelHeight-1, so x 0 becomes 1 and x equal to
     * pixelWidth becomes pixelWidth - 1. It then updates a pending request with setRequest or
     * queues a new one. An id of -1 drops the unit back to hold; otherwise it waits in step 5
     * until updatePathWait reads the path.
     */
    private void moveTowardTile(int x, int y) {
        if (x >= TileMap.pixelWidth) {
            x = TileMap.pixelWidth - 1;
        }

        if (x <= 0) {
            x = 1;
        }

        if (y >= TileMap.pixelHeight) {
            y = TileMap.pixelHeight - 1;
        }

        if (y <= 0) {
            y = 1;
        }

        if (this.pathId != -1) {
            this.pathId = PathFinder.setRequest(this.pathId, this.posX, this.posY, x, y);
        } else {
            this.pathId = PathFinder.enqueueRequest(this.posX, this.posY, x, y);
        }

        if (this.pathId == -1) {
            this.setOrder(0, -1, -1, -1);
        } else {
            this.setState(5);
        }
    }

    /**
     * Turns the turret one step toward the body facing and switches it to walk animation 50 plus
     * its facing. updateIdle and updateWalk call this each tick until the two line up.
     */
    private void alignTurret() {
        if (this.hasTurret && this.facing != this.turretFacing) {
            this.turretFacing = turnToward(this.facing, this.turretFacing);
            if (this.turretAnimId != 50 + this.turretFacing) {
                this.playTurretAnim(50 + this.turretFacing);
            }

        }
    }

    /**
     * Called once the unit faces its target. With enough charge it spends it, picks the shot
     * animation by type, records whether the shot is fired on the move, and enters step 7, where
     * updateFiring releases the attack on a frame set by the stats. With too little charge it
     * clears relayId instead.
     */
    private void tryFire(boolean whileMoving) {
        // Fires only when the charge exceeds chargeTime. Resetting to -1 makes the next shot wait
        // until it exceeds chargeTime again: with chargeTime 20, 22 ticks.
        if (this.charge > this.chargeTime) {
            if (this.type == 11) {
                this.findRelay();
                if (this.relayId < 0) {
                    // With no relay found, a charge of exactly chargeTime + 1 holds the shot for
                    // this tick. On any later tick the charge restarts from 0 instead of -1.
                    if (this.charge == this.chargeTime + 1) {
                        return;
                    }

                    this.charge = 0;
                } else {
                    // With a relay, this unit fires only once the leader at the end of the relay
                    // chain has charge above its own chargeTime.
                    Unit leader;
                    if ((leader = (Unit)Board.entityById(this.findLeader())).charge <= leader.chargeTime) {
                        return;
                    }

                    this.charge = -1;
                }
            } else {
                this.charge = -1;
            }

            // 58 stays for turret types 1 and 3, which fire on the turret layer at 58 plus
            // turretFacing. Types 0, 2, 4, 5, 6, 7, 9, 10 and 12 use 24 standing, 32 moving, or 48
            // when slowed with auto-targeting on; types 8, 11, 13 and 14 use 24.
            byte animBase = 58;
            switch(this.type) {
                case 0:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 12:
                    if (whileMoving) {
                        animBase = 32;
                    } else {
                        animBase = 24;
                    }

                    if (this.isAutoTarget && this.slowTimer > 0) {
                        animBase = 48;
                    }
                    break;
                case 8:
                case 11:
                case 13:
                case 14:
                    animBase = 24;
                case 1:
                case 3:
                default:
                    break;
            }

            // firesWhileMoving tells updateFiring to keep walking and which step to go back to,
            // and setState reads it to set isAtPost.
            this.firesWhileMoving = whileMoving;
            this.healTicks = 0;
            if (this.hasTurret) {
                if ((this.flags & 256) == 0) {
                    this.playTurretAnim(animBase + this.turretFacing);
                }
            } else if ((this.flags & 256) == 0) {
                this.setAnimation(animBase + this.facing);
            }

            this.setState(7);
        } else {
            this.relayId = -1;
        }
    }

    /**
     * Returns 0 while moving or after switching to the next waypoint, 1 when the pair at index 0
     * is reached and the goal is cleared, and 2 when stepDirect refuses a blocked goal, leaving
     * pathIndex as it was. Pairs are used downward by 2: pathIndex 4 visits 4, 2, then 0.
     */
    public final int stepAlongPath(int step) {
        int result;
        if ((result = this.stepDirect(step)) == 2) {
            return 2;
        } else if (result == 1) {
            if ((this.pathIndex -= 2) >= 0) {
                this.setGoalToWaypoint(this.pathIndex);
                return 0;
            } else {
                this.setGoal(-1, -1);
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Moves up to step pixels toward shortData[0..1], scaled by the larger axis. Distance is
     * Manhattan. Within 4 pixels, or within step, it snaps onto the goal unless the goal terrain
     * is above 4 while the current cell's is not, which returns 2. Example: dx 30, dy 10, step 6
     * gives maxAxis 30 and a move of 6 and 2.
     */
    public final int stepDirect(int step) {
        short goalX = this.shortData[0];
        short goalY = this.shortData[1];
        int dx = goalX - this.posX;
        int dy = goalY - this.posY;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int distance = absX + absY;
        boolean onBlocked = false;
        // A unit already standing on terrain above 4 may snap to any goal, whatever terrain lies
        // there.
        if (TileMap.terrainAt(this.posX, this.posY) > 4) {
            onBlocked = true;
        }

        if (distance <= 4) {
            if (onBlocked || TileMap.terrainAt(goalX, goalY) <= 4) {
                this.posX = goalX;
                this.posY = goalY;
                return 1;
            } else {
                return 2;
            }
        } else {
            // Facing changes only when more than 4 pixels remain, so a unit snapping onto its goal
            // keeps its facing.
            this.facing = directionOf(dx, dy);
            if (distance <= step) {
                if (onBlocked || TileMap.terrainAt(goalX, goalY) <= 4) {
                    this.posX = goalX;
                    this.posY = goalY;
                    return 1;
                } else {
                    return 2;
                }
            } else {
                int maxAxis = absX > absY ? absX : absY;
                int moveX = dx * step / maxAxis;
                int moveY = dy * step / maxAxis;
                this.posX += moveX;
                this.posY += moveY;
                return 0;
            }
        }
    }

    /**
     * Spreads idle units apart. If another idle (step 0) unit is closer than twice the summed hit
     * radii, it picks one of 8 random directions, sets a goal spacing minus hitRadius table steps
     * away, starts walking, and returns false. Up to 30 tries look for terrain 4 or lower, and the
     * 30th is taken regardless. Example: radii 5 and 8 give spacing 26 and an offset of 21. It
     * returns true when nothing overlaps, and callers then end their order.
     */
    public final boolean repathAroundUnits() {
        for(int index = 0; index < 64; ++index) {
            GameEntity other;
            if (Board.entityActive[index] == 1 && (other = Board.entities[index]) != this && other.kind == 5 && other.actionStep == 0) {
                int spacing;
                if (Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY) < (spacing = this.hitRadius + ((Unit)other).hitRadius << 1)) {
                    int attempts = 30;

                    do {
                        byte direction = (byte)(GameUtil.nextRandomBelow(64) & 7);
                        int candidateX = this.posX + GameUtil.dirTableX[direction] * (spacing - this.hitRadius);
                        int candidateY = this.posY + GameUtil.dirTableY[direction] * (spacing - this.hitRadius);
                        --attempts;
                        if (TileMap.terrainAt(candidateX, candidateY) <= 4 || attempts <= 0) {
                            this.setGoal(candidateX, candidateY);
                            this.setState(1);
                            return false;
                        }
                    } while(true);
                }
            }
        }

        return true;
    }

    /**
     * Wreck frame in sprite set 2 that updateRemoval stamps; only turret types 1 and 3 leave one.
     */
    public final int getWreckFrame() {
        switch(this.type) {
            case 1:
                return 8;
            case 3:
                return 9;
            default:
                return -1;
        }
    }

    public final boolean isWorker() {
        return this.type == 0 || this.type == 9;
    }

    /**
     * Types 0, 2, 9 and 10. This decides applyDamage's 20% case for type 10 targets and the small
     * selection ring.
     */
    public final boolean isMilitary() {
        return this.type == 0 || this.type == 2 || this.type == 10 || this.type == 9;
    }

    /**
     * Clears fog only for team 0 and only while Game.fogOfWar is on. It is called on spawn and on
     * every movement tick.
     */
    public final void revealTile() {
        if (Game.fogOfWar && this.team == 0) {
            Board.revealCirclePixels(this.posX, this.posY, this.visionRange);
        }
    }

    /**
     * cooldown climbs from the negative value given by setState. While slowed it stands still, so
     * the recover animation waits. After the recover plays and its frame ends, a new random wait
     * starts with the idle animation.
     */
    private void updateIdle() {
        switch(this.type) {
            case 5:
                if ((this.flags & 256) == 0) {
                    ++this.camouflageTicks;
                    // Type 5 builds camouflageTicks up to 16 while flag 256 is clear. At 16 it
                    // switches palette and draws the overlay; the case then falls into the shared
                    // idle handling.
                    if (this.camouflageTicks > 16) {
                        this.camouflageTicks = 16;
                    }
                }
            default:
                this.alignTurret();
                if (this.slowTimer == 0) {
                    ++this.cooldown;
                    if (this.cooldown == 50) {
                        this.startRecover();
                    } else if (this.cooldown > 50 && this.isFrameDone()) {
                        this.cooldown = -GameUtil.nextRandomRange(100, 200);
                        this.setIdleAnim();
                    }

                }
        }
    }

    /**
     * Walks first, then fires at the target if it is in reach. A turret unit first turns its body
     * to the goal, one step per tick, and moves only once it faces it.
     */
    private void updateWalk() {
        // Rotate to target
        boolean canMove = true;
        int dx;
        int dy;
        byte direction;
        if (this.hasTurret) {
            dx = this.shortData[0] - this.posX;
            dy = this.shortData[1] - this.posY;
            // A body with a turret turns one step per tick and moves only once it faces the goal.
            if (Math.abs(dx) + Math.abs(dy) > 4 && (direction = directionOf(dx, dy)) != this.facing) {
                this.facing = turnToward(direction, this.facing);
                this.setWalkAnim();
                if (direction != this.facing) {
                    canMove = false;
                }
            }
        }

        if (canMove) {
            // Move to target
            this.revealTile();
            dx = this.posX;
            dy = this.posY;
            // Slow gives 30% speed; an active regenCooldown gives 50% and wins when both apply.
            // Example: speed 10 gives 3 or 5.
            int step = this.speed;
            if (this.slowTimer > 0) {
                step = this.speed * 30 / 100;
            }

            if (this.regenCooldown > 0) {
                step = this.speed * 50 / 100;
            }

            // A non-zero result (arrived or blocked) ends the walk in idle. Occupancy is updated
            // from the position before the step.
            if (this.stepAlongPath(step) != 0) {
                this.setState(0);
                this.crushEnemies();
                Triggers.updateOccupancy(this, dx, dy);
                return;
            }

            this.setWalkAnim();
            this.crushEnemies();
            Triggers.updateOccupancy(this, dx, dy);
        }

        // Fire at the current target while moving
        if (this.isAutoTarget && this.slowTimer == 0 && this.targetId != -1) {
            GameEntity target;
            if ((target = Board.entityById(this.targetId)) == null || target.getHealth() <= 0) {
                return;
            }
            int targetDx = target.posX - this.posX;
            int targetDy = target.posY - this.posY;
            int distance = Math.abs(targetDx) + Math.abs(targetDy);
            // Reach passed to TileMap.canReach: 16 for ranged units, 10 for melee.
            int reach = this.isRanged ? 16 : 10;
            if (distance <= this.searchRange && TileMap.canReach(this, target, reach)) {
                if ((direction = directionOf(targetDx, targetDy)) != this.facing || this.hasTurret && direction != this.turretFacing) {
                    if (this.hasTurret) {
                        this.turretFacing = turnToward(direction, this.turretFacing);
                        this.setWalkAnim();
                    } else if (Math.abs(this.facing - direction) > 2) {
                        return;
                    }
                }

                if (this.isFrameDone()) {
                    if (!this.hasTurret) {
                        this.tryFire(true);
                    } else if (this.turretFacing == direction) {
                        this.tryFire(true);
                    }
                }
            } else if (canMove) {
                this.alignTurret();
            }
        } else if (canMove) {
            this.alignTurret();
        }

    }

    private void updateAttack() {
        // Check if unit becomes invalid
        GameEntity target;
        if ((target = Board.entityById(this.targetId)) == null || target.getHealth() <= 0) {
            this.targetId = -1;
            this.setState(0);
            return;
        }
        int dx = target.posX - this.posX;
        int dy = target.posY - this.posY;
        int reach = this.isRanged ? 16 : 10;
        // Try attacking unit
        if (Math.abs(dx) + Math.abs(dy) <= this.searchRange && TileMap.canReach(this, target, reach)) {
            byte direction;
            // Turns one step per tick and fires only once aligned (the turret, if any).
            // Leaving range or sight returns to idle.
            if ((direction = directionOf(dx, dy)) != this.facing || this.hasTurret && direction != this.turretFacing) {
                if (this.hasTurret) {
                    this.turretFacing = turnToward(direction, this.turretFacing);
                } else {
                    this.facing = turnToward(direction, this.facing);
                }

                // The attack animation is set only while turning. Once aligned, tryFire moves to
                // step 7; with too little charge the unit stays in step 2 and tries again next
                // tick.
                this.setAttackAnim();
            }

            if (this.hasTurret) {
                if (this.turretFacing == direction) {
                    this.tryFire(false);
                    return;
                }
            } else if (this.facing == direction) {
                this.tryFire(false);
                return;
            }

        } else {
            this.setState(0);
        }
    }

    /**
     * Crushed units stamp their remains while animFrame is 1. The direction is turned around
     * (facing + 4, wrapping past 7, so 6 becomes 2) and gives frame 12 to 19 of sprite set 2,
     * added as a tile link and stamped into the tile map. setDeathAnim has usually set facing to
     * 0, which gives frame 16.
     */
    private void updateDying() {
        if (this.isCrushed && this.animFrame == 1) {
            int direction;
            if ((direction = this.facing + 4) > 7) {
                direction = direction - 7 - 1;
            }

            int frame = 12 + direction;
            Board.addTileLink(this.posX, this.posY, 2, frame, 0, 1);
            (GameData.sprites[2]).measureFrame(frame, this.posX, this.posY, 0);
            TileMap.applyStamp(Sprite.stampBounds);
        }

        // Moves on to removal only when the body animation, and for units with a turret also the
        // turret layer, has finished.
        if (this.isFrameDone() && (!this.hasTurret || this.hasTurret && this.isTurretAnimDone())) {
            this.setState(4);
        }

    }

    /**
     * Removes the entity once the removal frame is done and the delay is below 0. Types 1 and 3
     * then leave a wreck stamped into the tile map.
     */
    private void updateRemoval() {
        --this.cooldown;
        if (this.isFrameDone() && this.cooldown < 0) {
            Board.removeEntity(this);
            int wreckFrame;
            if ((wreckFrame = this.getWreckFrame()) != -1) {
                Board.addTileLink(this.posX, this.posY, 2, wreckFrame, 0, 1);
                (GameData.sprites[2]).measureFrame(wreckFrame, this.posX, this.posY, 0);
                TileMap.applyStamp(Sprite.stampBounds);
            }

        }
    }

    /**
     * Polls the PathFinder. State 2 means the path is ready: the waypoints are copied in,
     * pathIndex points at the last pair, and walking starts there. A negative index means no
     * waypoints and the unit idles. State -1 drops to hold, and any other state keeps waiting.
     */
    private void updatePathWait() {
        int state;
        if ((state = PathFinder.getRequestState(this.pathId)) == 2) {
            this.pathIndex = PathFinder.readPath(this.pathId, this.waypoints);
            this.pathId = -1;
            if (this.pathIndex >= 0) {
                this.setGoalToWaypoint(this.pathIndex);
                this.setState(1);
            } else {
                this.setState(0);
            }
        } else {
            if (state == -1) {
                this.setOrder(1, -1, -1, -1);
            }
        }
    }

    /**
     * Step 6: waits for the sabotage animation to finish, then calls tryRecruit on the target and
     * returns to hold. If the target is gone, the unit first checks it is not overlapping others.
     */
    private void updateSabotageStep() {
        GameEntity target;
        if ((target = Board.entityById(this.targetId)) == null) {
            this.targetId = -1;
            if (this.repathAroundUnits()) {
                this.setOrder(0, -1, -1, -1);
            }

        } else {
            if (this.isFrameDone()) {
                target.tryRecruit(this);
                this.setState(0);
                this.setOrder(0, -1, -1, -1);
            }

        }
    }

    private void updateFiring() {
        int targetForShot;
        // Set by tryFire(true): the unit keeps stepping along its path while the shot animation
        // plays.
        if (this.firesWhileMoving) {
            this.revealTile();
            int oldX = this.posX;
            int oldY = this.posY;
            int step = this.speed;
            if (this.slowTimer > 0) {
                step = this.speed * 30 / 100;
            }

            if (this.regenCooldown > 0) {
                step = this.speed * 50 / 100;
            }

            if (this.stepAlongPath(step) != 0) {
                this.firesWhileMoving = false;
            }

            this.crushEnemies();
            Triggers.updateOccupancy(this, oldX, oldY);
        }

        boolean finished = false;
        if (this.type == 3) {
            // Type 3 fires at charge 0 and again at 2, then finishes. charge counts up from
            // -1 set in tryFire.
            if (this.charge == 2 || this.charge == 0) {
                if (this.turretAnimId != 58 + this.turretFacing && (this.flags & 256) == 0) {
                    this.playTurretAnim(58 + this.turretFacing);
                }

                launchAttack(this.team, this.weaponId, this.shotDamage, this.targetId, this.posX, this.posY);
                if (this.charge == 2) {
                    finished = true;
                }
            }
        } else if (this.type == 8) {
            // Type 8 fires three shots, at charge 0, 5 and 10 counted from tryFire's -1, and
            // finishes on the last.
            if (this.charge == 5 || this.charge == 10 || this.charge == 0) {
                if (this.animId != 24 + this.facing && (this.flags & 256) == 0) {
                    this.setAnimation(24 + this.facing);
                }

                launchAttack(this.team, this.weaponId, this.shotDamage, this.targetId, this.posX, this.posY);
                if (this.charge == 10) {
                    finished = true;
                }
            }
        } else if (this.type == 11) {
            // Type 11 sends its shot plus the banked carryAmount to its relay if findRelay found
            // one (relayId 0 or more, so -2 does not count), otherwise to its target.
            int fireFrame;
            if ((fireFrame = Board.getUnitStat(this.type, 21)) < 0) {
                fireFrame = 0;
            }

            if (this.animFrame == fireFrame) {
                targetForShot = this.targetId;
                if (this.relayId >= 0) {
                    targetForShot = this.relayId;
                }

                launchAttack(this.team, this.weaponId, this.shotDamage + this.carryAmount, targetForShot, this.posX, this.posY);
                this.relayId = -1;
                this.carryAmount = 0;
            }

            if (this.isFrameDone()) {
                finished = true;
            }
        } else {
            // Units with a turret time the shot on the turret layer's frame, others on the body frame.
            int fireFrame = Board.getUnitStat(this.type, 21);
            if (this.hasTurret) {
                if (fireFrame < 0) {
                    fireFrame = 0;
                }

                if (this.turretFrame == fireFrame) {
                    launchAttack(this.team, this.weaponId, this.shotDamage, this.targetId, this.posX, this.posY);
                }
            } else {
                if (fireFrame < 0) {
                    fireFrame = 0;
                }

                if (this.animFrame == fireFrame) {
                    launchAttack(this.team, this.weaponId, this.shotDamage, this.targetId, this.posX, this.posY);
                }
            }

            if (this.isFrameDone() && !this.hasTurret || this.isTurretAnimDone() && this.hasTurret) {
                finished = true;
            }
        }

        if (finished) {
            short savedCharge = this.charge;
            // A moving shot goes back to walking and a standing one to attacking, where the next
            // tryFire waits for charge.
            if (this.firesWhileMoving) {
                this.setState(1);
            } else {
                this.setState(2);
            }

            this.charge = savedCharge;
        }

    }

    /**
     * Step 8, entered from updateUnload: after 20 ticks a living target unloads everything, then
     * the unit takes a hold order. Leaving order 7 makes setOrder clear flag 16, so the unit is
     * drawn and selectable again.
     */
    private void updateUnloadStep() {
        --this.cooldown;
        if (this.cooldown <= 0) {
            GameEntity target;
            if ((target = Board.entityById(this.targetId)) != null && target.getHealth() > 0) {
                target.unloadAll();
            }

            this.setOrder(1, -1, -1, -1);
        }
    }

    /**
     * Move order. While idle with a path left, which happens after a blocked step, it asks again
     * for a path to waypoints[0..1], the path's end. With no path left, once it overlaps no one it
     * turns into hold on the spot. While moving it scans every 2 ticks over the smaller of search
     * and vision range, and a new target hides the order lines.
     */
    private void updateMove() {
        if (this.actionStep == 5) {
            return;
        }

        if (this.actionStep == 0) {
            if (this.pathIndex >= 0) {
                this.moveTowardTile(this.waypoints[0] * 6 + 3, this.waypoints[1] * 6 + 3);
                return;
            }

            if (this.repathAroundUnits()) {
                this.setOrder(1, -1, -1, -1);
                return;
            }
        } else if (this.isAutoTarget && this.slowTimer == 0) {
            --this.searchTimer;
            if (this.searchTimer <= 0) {
                this.searchTimer = 2;
                int reach = this.isRanged ? 16 : 10;
                int scanRange = this.searchRange > this.visionRange ? this.visionRange : this.searchRange;
                GameEntity found;
                if ((this.flags & 16384) == 0 && (found = this.findTarget(this.team, scanRange, this.searchRange, this.type, reach)) != null && this.targetId != found.getId()) {
                    this.targetId = found.getId();
                    this.showOrderLines = false;
                }

            }
        }
    }

    /**
     * Attack order. A target in range and reachable starts step 2; in range but not reachable, or
     * out of range while idle, the unit paths toward it. While walking within vision, if the
     * path's end is more than 24 to 47 pixels from where the target now is, the unit stops, so the
     * next tick paths again.
     */
    private void updateChasing() {
        if (this.targetId == -1) {
            if (this.actionStep == 0 && this.repathAroundUnits()) {
                this.setOrder(0, -1, -1, -1);
            }

            this.showOrderLines = false;
        } else {
            GameEntity target;
            if ((target = Board.entityById(this.targetId)) != null && target.getHealth() > 0) {
                if (this.actionStep != 2 && this.actionStep != 7 && Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange) {
                    int reach = this.isRanged ? 16 : 10;
                    if (TileMap.canReach(this, target, reach)) {
                        this.setState(2);
                    } else if (this.actionStep != 5 && this.actionStep != 1) {
                        this.moveTowardTile(target.posX, target.posY);
                    }
                } else if (this.actionStep == 0) {
                    this.moveTowardTile(target.posX, target.posY);
                } else if (this.actionStep == 1) {
                    int dx = this.posX - target.posX;
                    int dy = this.posY - target.posY;
                    if (Math.abs(dx) + Math.abs(dy) < this.visionRange) {
                        dx = this.shortData[0] - target.posX;
                        dy = this.shortData[1] - target.posY;

                        // Measure from the final waypoint of the path
                        int index = this.pathIndex;
                        // When this loop ends, dx and dy hold the pair at index 0; when pathIndex
                        // is 0 or below they keep the current goal.
                        while (index >= 0) {
                            index -= 2;
                            if (index >= 0) {
                                dx = this.waypoints[index] * 6 + 3 - target.posX;
                                dy = this.waypoints[index + 1] * 6 + 3 - target.posY;
                            }
                        }

                        if (Math.abs(dx) + Math.abs(dy) > 24 + GameUtil.nextRandomBelow(24)) {
                            this.setState(0);
                        }
                    }
                }

            } else {
                this.targetId = -1;
                this.setState(0);
                this.showOrderLines = false;
            }
        }
    }

    private void updateHold() {
        GameEntity target;
        if (this.targetId != -1) {
            // Leash: while walking, a unit more than leashRange from its anchor drops the target
            // and goes idle. The searchTimer of 6 delays the next scan.
            if (this.actionStep == 1 && Math.abs(this.shortData[2] - this.posX) + Math.abs(this.shortData[3] - this.posY) > this.leashRange) {
                this.targetId = -1;
                this.searchTimer = 6;
                this.setState(0);
                return;
            }

            if ((target = Board.entityById(this.targetId)) != null && target.getHealth() > 0) {
                if (this.actionStep != 2 && this.actionStep != 7 && Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange) {
                    int reach = this.isRanged ? 16 : 10;
                    if (TileMap.canReach(this, target, reach)) {
                        this.setState(2);
                    } else if (this.actionStep != 5 && this.actionStep != 1) {
                        this.moveTowardTile(target.posX, target.posY);
                    }
                } else if (this.actionStep == 0) {
                    this.moveTowardTile(target.posX, target.posY);
                }
            } else {
                this.targetId = -1;
                this.setState(0);
                this.searchTimer = 6;
                return;
            }
        } else {
            // Without a target the unit goes back to its anchor (shortData[2..3]) once more than
            // half leashRange away. It waits while searchTimer is above 4, so a dropped target's
            // 6-tick timer delays the return.
            if (this.actionStep == 0 && Math.abs(this.posX - this.shortData[2]) + Math.abs(this.posY - this.shortData[3]) > this.leashRange >> 1 && this.searchTimer <= 4) {
                this.moveTowardTile(this.shortData[2], this.shortData[3]);
            }
        }

        --this.searchTimer;
        if (this.searchTimer <= 0) {
            this.searchTimer = 2;
            int reach = this.isRanged ? 16 : 10;
            if ((this.flags & 16384) == 0) {
                // The scan radius shrinks by the distance from the anchor: vision 60 at 20 pixels
                // away scans 40. At or beyond vision range from the anchor it is 0 or negative.
                int scanRange = this.visionRange - (Math.abs(this.shortData[2] - this.posX) + Math.abs(this.shortData[3] - this.posY));
                if ((target = this.findTarget(this.team, scanRange, this.searchRange, this.type, reach)) != null) {
                    this.targetId = target.getId();
                }

            }
        }
    }

    /**
     * Contact order. Within searchRange the target's handleContact decides. On true, the unit
     * leaves the board at once, its counts undone and no death animation played; on false it goes
     * back to hold. Out of range and idle, it paths to the target.
     */
    private void updateContact() {
        GameEntity target;
        if ((target = Board.entityById(this.targetId)) == null) {
            this.targetId = -1;
            if (this.actionStep == 0 && this.repathAroundUnits()) {
                this.setOrder(0, -1, -1, -1);
            }

        } else {
            if (Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange) {
                if (target.handleContact(this)) {
                    Board.removeTypeCount(5, this.type, this.team);
                    if (this.team == 0) {
                        --Board.playerUnitCount;
                    }

                    if (this.team == 1) {
                        --Board.enemyUnitCount;
                    }

                    this.health = 0;
                    Triggers.updateOccupancy(this, this.posX, this.posY);
                    Board.removeEntity(this);
                } else {
                    this.setOrder(0, -1, -1, -1);
                }
            } else if (this.actionStep == 0) {
                this.moveTowardTile(target.posX, target.posY);
            }

        }
    }

    /**
     * Ranges per type: type 4 works within searchRange and leaves the board when the recruit
     * succeeds. Type 5 needs half the range and reach 10, type 6 a quarter, and both then enter
     * step 6. Example: searchRange 40 gives 20 and 10. Other types do nothing.
     */
    private void updateSabotage() {
        GameEntity target;
        if ((target = Board.entityById(this.targetId)) == null) {
            this.targetId = -1;
            if (this.actionStep == 0 && this.repathAroundUnits()) {
                this.setOrder(0, -1, -1, -1);
            }

        } else {
            switch(this.type) {
                case 4:
                    if (Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange) {
                        if (target.tryRecruit(this)) {
                            if (this.team == 0) {
                                --Board.playerUnitCount;
                            }

                            if (this.team == 1) {
                                --Board.enemyUnitCount;
                            }

                            Board.leaveSquad(this);
                            Board.removeEntity(this);
                        } else {
                            this.setOrder(0, -1, -1, -1);
                        }
                    } else if (this.actionStep == 0) {
                        this.moveTowardTile(target.posX, target.posY);
                    }
                    break;
                case 5:
                    if (Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange >> 1 && TileMap.canReach(this, target, 10)) {
                        if (this.actionStep != 6) {
                            this.setState(6);
                        }
                    } else if (this.actionStep == 0) {
                        this.moveTowardTile(target.posX, target.posY);
                    }
                    break;
                case 6:
                    if (Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange >> 2) {
                        if (this.actionStep != 6) {
                            this.setState(6);
                        }
                    } else if (this.actionStep == 0) {
                        this.moveTowardTile(target.posX, target.posY);
                    }
                default:
            }
        }
    }

    /**
     * Moves until the target is within searchRange, then enters step 8.
     */
    private void updateUnload() {
        GameEntity target;
        if ((target = Board.entityById(this.targetId)) == null) {
            this.targetId = -1;
            if (this.actionStep == 0 && this.repathAroundUnits()) {
                this.setOrder(0, -1, -1, -1);
            }

        } else {
            if (Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange) {
                this.setState(8);
            } else if (this.actionStep == 0) {
                this.moveTowardTile(target.posX, target.posY);
            }
        }
    }

    /**
     * Route order. It follows a chain of SaveSlots.paths records: slots 1 and 2 are the
     * destination, slot 3 the next record (negative ends the chain), slot 4 the wait count. At the
     * destination it spends waitCount ticks fighting targets in reach, then follows the next
     * record or falls back to hold.
     */
    private void updateRoute() {
        if (this.actionStep == 5) {
            return;
        }
        GameEntity target;
        int scanRange;
        // When logged in, walking clears the target and skips scanning. Otherwise, any non-idle
        // step scans every 2 ticks.
        if (Board.isLoggedIn && this.actionStep == 1) {
            this.targetId = -1;
        } else if (this.actionStep != 0 && (!Board.isLoggedIn || this.actionStep == 1)) {
            if (this.isAutoTarget && this.slowTimer == 0) {
                --this.searchTimer;
                if (this.searchTimer <= 0) {
                    this.searchTimer = 2;
                    int reach = this.isRanged ? 16 : 10;
                    scanRange = this.searchRange > this.visionRange ? this.visionRange : this.searchRange;
                    if ((this.flags & 16384) == 0 && (target = this.findTarget(this.team, scanRange, this.searchRange, this.type, reach)) != null && this.targetId != target.getId()) {
                        this.targetId = target.getId();
                    }

                }
            }
        } else {
            // The waiting branch runs while idle and, with Board.isLoggedIn, also during steps
            // such as attack and firing.
            if (this.pathIndex >= 0) {
                this.moveTowardTile(this.waypoints[0] * 6 + 3, this.waypoints[1] * 6 + 3);
                return;
            }

            if (this.waitCount <= 0) {
                int recordIndex;
                if ((recordIndex = SaveSlots.findPath(this.routeRecordId)) >= 0) {
                    short nextRecord;
                    if ((nextRecord = SaveSlots.paths[recordIndex + 3]) >= 0) {
                        this.setOrder(8, nextRecord, -1, -1);
                    } else {
                        this.setOrder(1, -1, -1, -1);
                    }
                    return;
                }

                this.setOrder(1, -1, -1, -1);
            } else {
                --this.waitCount;
                if (this.targetId != -1) {
                    if ((target = Board.entityById(this.targetId)) != null && target.getHealth() > 0) {
                        // A target beyond searchRange is dropped. While logged in, a target
                        // already being fought (steps 2 and 7) is kept.
                        if (this.actionStep == 2 || this.actionStep == 7 || Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) > this.searchRange) {
                            if (!Board.isLoggedIn) {
                                this.targetId = -1;
                                return;
                            }

                            if (Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) > this.searchRange) {
                                this.targetId = -1;
                                return;
                            }
                        } else {
                            int reach = this.isRanged ? 16 : 10;
                            if (TileMap.canReach(this, target, reach)) {
                                this.setState(2);
                            } else {
                                this.targetId = -1;
                                return;
                            }
                        }
                    } else {
                        this.targetId = -1;
                        this.searchTimer = 6;
                        return;
                    }
                } else {
                    --this.searchTimer;
                    if (this.searchTimer <= 0) {
                        this.searchTimer = 2;
                        int reach = this.isRanged ? 16 : 10;
                        if ((this.flags & 16384) == 0 && (target = this.findTarget(this.team, this.visionRange, this.searchRange, this.type, reach)) != null) {
                            this.targetId = target.getId();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Cleanup for the order being left runs first: hold clears its anchor, unload clears flag 16,
     * and dying (5) is final, so no new order replaces it. Order 0 and unknown orders become hold.
     * orderType is set before the helper runs, and each helper returns early for dead units, so
     * the new type stays even then.
     */
    public final void setOrder(int order, int target, int x, int y) {
        switch(this.orderType) {
            case 1:
                this.setAnchor(-1, -1);
                break;
            case 5:
                return;
            case 7:
                this.flags &= -17;
        }

        this.orderX = -1;
        this.orderY = -1;
        this.orderType = order;
        switch(order) {
            case 2:
                this.moveTo(x, y);
                return;
            case 3:
                this.orderAttack(target, x, y);
                return;
            case 4:
                this.orderContact(target);
                return;
            case 5:
                this.targetId = -1;
                this.setState(3);
                return;
            case 6:
                this.orderSabotage(target);
                return;
            case 7:
                this.orderUnload(target);
                return;
            case 8:
                this.orderRoute(target);
                return;
            default:
                this.orderType = 1;
                this.orderHold();
        }
    }

    /**
     * Anchors the unit where it stands. searchTimer 0 lets updateHold scan on the next tick.
     */
    private void orderHold() {
        if (this.health <= 0) {
            return;
        }

        this.targetId = -1;
        this.searchTimer = 0;
        this.pathIndex = -1;
        this.setState(0);
        this.setAnchor(this.posX, this.posY);
    }

    private void moveTo(int x, int y) {
        if (this.health <= 0) {
            return;
        }

        this.targetId = -1;
        this.searchTimer = 0;
        this.moveTowardTile(x, y);
    }

    /**
     * A target that GameEntity.canAttack rejects becomes a move order to (x, y). A reachable
     * target within searchRange is attacked at once. Otherwise the unit paths to (x, y), or to the
     * target when both are -1.
     */
    private void orderAttack(int entityId, int x, int y) {
        if (this.health <= 0) {
            return;
        }
        int reach = this.isRanged ? 16 : 10;
        GameEntity target;
        if ((target = Board.entityById(entityId)) == null) {
            this.setOrder(0, -1, -1, -1);
        } else if (!GameEntity.canAttack(target, this)) {
            this.setOrder(2, -1, x, y);
        } else {
            this.targetId = entityId;
            if (Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange && TileMap.canReach(this, target, reach)) {
                this.setState(2);
            } else {
                if (x == -1 && y == -1) {
                    x = target.posX;
                    y = target.posY;
                }

                this.moveTowardTile(x, y);
            }
        }
    }

    /**
     * Same test as updateContact, but it acts at once and paths toward an out-of-range target
     * whatever the current step.
     */
    private void orderContact(int entityId) {
        if (this.health <= 0) {
            return;
        }
        GameEntity target;
        if ((target = Board.entityById(entityId)) == null) {
            this.setOrder(0, -1, -1, -1);
        } else {
            this.targetId = entityId;
            if (Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange) {
                if (target.handleContact(this)) {
                    Board.removeTypeCount(5, this.type, this.team);
                    if (this.team == 0) {
                        --Board.playerUnitCount;
                    }

                    if (this.team == 1) {
                        --Board.enemyUnitCount;
                    }

                    this.health = 0;
                    Triggers.updateOccupancy(this, this.posX, this.posY);
                    Board.removeEntity(this);
                } else {
                    this.setOrder(0, -1, -1, -1);
                }
            } else {
                this.moveTowardTile(target.posX, target.posY);
            }

        }
    }

    /**
     * Same ranges as updateSabotage, except that type 5 skips the reach check here, and
     * out-of-range units path whatever their step.
     */
    private void orderSabotage(int entityId) {
        if (this.health <= 0) {
            return;
        }
        GameEntity target;
        if ((target = Board.entityById(entityId)) == null) {
            this.setOrder(0, -1, -1, -1);
        } else {
            this.targetId = entityId;
            switch(this.type) {
                case 4:
                    if (Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange) {
                        if (target.tryRecruit(this)) {
                            if (this.team == 0) {
                                --Board.playerUnitCount;
                            }

                            if (this.team == 1) {
                                --Board.enemyUnitCount;
                            }

                            Board.leaveSquad(this);
                            Board.removeEntity(this);
                        } else {
                            this.setOrder(0, -1, -1, -1);
                        }
                    } else {
                        this.moveTowardTile(target.posX, target.posY);
                    }
                    break;
                case 5:
                    if (Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange >> 1) {
                        if (this.actionStep != 6) {
                            this.setState(6);
                        }
                    } else {
                        this.moveTowardTile(target.posX, target.posY);
                    }
                    return;
                case 6:
                    if (Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange >> 2) {
                        if (this.actionStep != 6) {
                            this.setState(6);
                        }
                    } else {
                        this.moveTowardTile(target.posX, target.posY);
                    }
            }

        }
    }

    /**
     * Runs updateUnload at once, so a unit already in range enters step 8 on the tick the order is
     * given.
     */
    private void orderUnload(int entityId) {
        if (this.health <= 0) {
            return;
        }
        this.targetId = entityId;
        this.updateUnload();
    }

    /**
     * Example record at index r: paths[r + 1] and paths[r + 2] give the destination in pixels, and
     * paths[r + 4] gives waitCount.
     */
    private void orderRoute(int recordId) {
        if (this.health <= 0) {
            return;
        }
        this.targetId = -1;
        this.searchTimer = 0;
        int recordIndex = SaveSlots.findPath(recordId);
        // routeRecordId is kept even when the record is missing; updateRoute looks it up again to
        // find the next record.
        this.routeRecordId = recordId;
        if (recordIndex < 0) {
            this.setOrder(0, -1, -1, -1);
        } else {
            this.waitCount = SaveSlots.paths[recordIndex + 4];
            this.moveTowardTile(SaveSlots.paths[recordIndex + 1], SaveSlots.paths[recordIndex + 2]);
        }
    }

    /**
     * Animation ids are a base plus direction 0..7: idle is 0, or 60 when slowed. Flag 256 blocks
     * the change.
     */
    private void setIdleAnim() {
        if ((this.flags & 256) != 0) {
            return;
        }
        this.flags &= -2049;
        this.turretAnimFlags &= -2049;
        switch(this.type) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 12:
                this.setAnimation(0 + this.facing);
                if (this.slowTimer > 0) {
                    this.setAnimation(60 + this.facing);
                }
                break;
            case 1:
            case 3:
                this.setAnimation(0 + this.facing);
                // Turret types idle the body and turret separately.
                this.playTurretAnim(34 + this.turretFacing);
                break;
            case 8:
            case 11:
            case 13:
            case 14:
                this.setAnimation(0 + this.facing);
        }

    }

    /**
     * Plays animation 11 with bit 2048 for every type except 1, 3 and 13, which skip it. Flag 256
     * blocks it.
     */
    private void startRecover() {
        if ((this.flags & 256) != 0) {
            return;
        }
        switch(this.type) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
                this.flags |= 2048;
                GameUtil.nextRandomBelow(2);
                this.setAnimation(11);
            case 1:
            case 3:
            case 13:
            default:
        }
    }

    /**
     * The body walks at 16, or 40 when slowed, plus facing; other types also walk the turret at 50
     * plus turretFacing. An animation already running is not set again, so its frames keep going
     * instead of restarting.
     */
    private void setWalkAnim() {
        if ((this.flags & 256) != 0) {
            return;
        }
        this.flags &= -2049;
        this.turretAnimFlags &= -2049;
        int turretBase = 0;
        int bodyBase;
        switch(this.type) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 12:
                bodyBase = 16;
                if (this.slowTimer > 0) {
                    bodyBase = 40;
                }
                break;
            default:
                bodyBase = 16;
                turretBase = 50;
                break;
        }

        if (this.animId != bodyBase + this.facing) {
            this.setAnimation(bodyBase + this.facing);
        }

        if (this.hasTurret && this.turretAnimId != turretBase + this.turretFacing) {
            this.playTurretAnim(turretBase + this.turretFacing);
        }

        this.updateFrameBounds();
    }

    /**
     * The attack stance uses idle-style bases: 0, or 60 when slowed, for body types; 34 on the
     * turret layer for types 1 and 3.
     */
    private void setAttackAnim() {
        if ((this.flags & 256) != 0) {
            return;
        }
        byte animBase = 0;
        switch(this.type) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 12:
                animBase = 0;
                if (this.slowTimer > 0) {
                    animBase = 60;
                }
                break;
            case 1:
            case 3:
                animBase = 34;
                break;
            case 8:
            case 13:
                animBase = 0;
                break;
            case 11:
            case 14:
                animBase = 0;
            default:
        }

        if (this.hasTurret) {
            if (this.turretAnimId != animBase + this.turretFacing) {
                this.playTurretAnim(animBase + this.turretFacing);
            }
        } else {
            if (this.animId != animBase + this.facing) {
                this.setAnimation(animBase + this.facing);
            }

            this.updateFrameBounds();
        }
    }

    /**
     * Sets facing to 0, so death animations use direction 0. Body types with isBodyHidden spawn an
     * effect entity instead. Types 1 and 3 play turret death 66 and fall through to the case for
     * 8, 11, 13 and 14, which spawns an effect 10 pixels lower and plays body 32. Type 12 uses 60
     * at post, otherwise 56.
     */
    private void setDeathAnim() {
        if ((this.flags & 256) != 0) {
            return;
        }
        this.flags |= 2048;
        this.turretAnimFlags |= 2048;
        this.facing = 0;
        this.turretFacing = 0;
        switch(this.type) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
                if (this.isBodyHidden) {
                    Board.allocateEntity(2).loadFullState(this.posX, this.posY, 15, 1, 512, 4, -1, 0);
                    return;
                }

                this.setAnimation(56 + this.facing);
                return;
            case 1:
            case 3:
                this.playTurretAnim(66 + this.turretFacing);
            case 8:
            case 11:
            case 13:
            case 14:
                Board.allocateEntity(2).loadFullState(this.posX, this.posY + 10, 15, 0, 512, 4, -1, 0);
                this.setAnimation(32 + this.facing);
                break;
            case 7:
                this.setAnimation(56 + this.facing);
                break;
            case 12:
                if (this.isAtPost) {
                    this.setAnimation(60 + this.facing);
                } else {
                    this.setAnimation(56 + this.facing);
                }
        }

    }

    /**
     * Removal bases: 59 for body types (none when the body is hidden), 61 for type 12 at post, 33
     * on the body and 67 on the turret for types 1 and 3, 33 for type 13. Types 7, 8, 10, 11 and
     * 14 keep their last animation.
     */
    private void setRemovalAnim() {
        if ((this.flags & 256) != 0) {
            return;
        }
        this.flags |= 2048;
        this.turretAnimFlags |= 2048;
        this.facing = 0;
        switch(this.type) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
            case 9:
                if (!this.isBodyHidden) {
                    this.setAnimation(59 + this.facing);
                }
                break;
            case 1:
            case 3:
                this.setAnimation(33 + this.facing);
                this.playTurretAnim(67 + this.turretFacing);
                break;
            case 7:
            case 8:
            case 11:
            case 14:
                break;
            case 12:
                if (this.isAtPost) {
                    this.setAnimation(61 + this.facing);
                } else {
                    this.setAnimation(59 + this.facing);
                }
                break;
            case 13:
                this.setAnimation(33 + this.facing);
            case 10:
            default:
        }

    }

    /**
     * Crushing: with stat 19 above 0, each living enemy unit (not team 2, not hasDelivered) whose
     * stat 20 is positive is killed outright within 16 pixels. The kill is credited as xp and the
     * unit is marked isCrushed so updateDying stamps its remains.
     */
    public final void crushEnemies() {
        int crushPower;
        if ((crushPower = Board.getUnitStat(this.type, 19)) > 0) {
            for(int index = 0; index < 64; ++index) {
                GameEntity entity;
                Unit other;
                if (Board.entityActive[index] == 1 && (entity = Board.entities[index]).kind == 5 && (other = (Unit)entity).team != this.team && other.team != 2 && other.health > 0 && !other.hasDelivered) {
                    int crushable = Board.getUnitStat(other.type, 20);
                    // Cheat 3 protects team 0 units, and flag 16 units cannot be crushed.
                    if (Game.isCheatActive(3) && other.team == 0) {
                        crushable = 0;
                    }

                    if ((other.flags & 16) != 0) {
                        crushable = 0;
                    }

                    if (crushable > 0 && Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY) <= 16) {
                        this.addXp(0, other.health, 0, 5, other.type);
                        other.health = 0;
                        // The victim is killed directly, not through applyDamage, so no shield,
                        // slow or kill-record logic runs for it apart from recordCrushKill.
                        other.setOrder(5, -1, 0, 0);
                        if (other.team == 1) {
                            MenuScreen.recordCrushKill();
                        }

                        other.isCrushed = true;
                    }
                }
            }

        }
    }

    /**
     * A positive targetHealth adds nothing, so only kills count. Unit kills give stat 10 of the
     * victim type; building kills give building stat 15 at targetLevel. Rank stops at 2, and extra
     * xp is dropped: with threshold 10, xp reaching 13 goes back to 0.
     */
    public final void addXp(int targetHealth, int damage, int targetLevel, int targetKind, int targetType) {
        if (targetHealth <= 0) {
            if (targetKind == 5) {
                this.xp += Board.getUnitStat(targetType, 10);
            } else if (targetKind == 6) {
                this.xp += Board.getBuildingStat(targetLevel, targetType, 15);
            }

            if (this.xp >= this.xpThreshold && this.rank < 2) {
                ++this.rank;
                this.xp = 0;
                this.applyRank();
            }
        }
    }

    public final void heal() {
        if ((this.rank >= this.healRank || Board.getTypeCount(13, 2, this.team) > 0) && this.health < this.maxHealth && this.health > 0) {
            // Adds twice healRate, e.g. 3 -> +6, capped at maxHealth. Requires the rank to
            // reach healRank or the team to count a kind-13 site of type 2, and the unit to be alive.
            this.health += this.healRate << 1;
            if (this.health > this.maxHealth) {
                this.health = this.maxHealth;
            }
        }
    }

    public final void applyRank() {
        // Both values are rebuilt from base stats, so repeated calls do not compound.
        this.shotDamage = Board.getWeaponStat(this.weaponId, 0);
        // Each rank scales the effect amount up by rankDamagePercent and chargeTime down by
        // rankChargeCutPercent (both in percent). Rank 2 with 10 and 10 turns 20 into 24 and 30
        // into 24.
        this.shotDamage = this.shotDamage * (100 + this.rank * this.rankDamagePercent) / 100;
        this.chargeTime = Board.getUnitStat(this.type, 5);
        this.chargeTime = this.chargeTime * (100 - this.rank * this.rankChargeCutPercent) / 100;
    }

    /**
     * Chooses the idle or walk animation again after slow starts or ends; other steps keep their
     * animation.
     */
    public final void resetAnim() {
        switch(this.actionStep) {
            case 0:
                this.setIdleAnim();
                return;
            case 1:
                this.setWalkAnim();
            default:
        }
    }

    public final void findRelay() {
        // Only type 11 relays; every other unit keeps relayId at -1.
        if (this.type != 11) {
            this.relayId = -1;
        } else if (this.targetId == -1) {
            this.relayId = -1;
        } else {
            GameEntity target;
            if ((target = Board.entityById(this.targetId)) == null) {
                this.relayId = -1;
            } else {
                if (target.kind == 5) {
                    if (((Unit)target).health <= 0) {
                        this.relayId = -1;
                        return;
                    }
                } else if (target.kind == 6 && ((Building)target).health <= 0) {
                    this.relayId = -1;
                    return;
                }

                // Relay search: picks the same-type, same-team ally aimed at the same target that
                // stands strictly closer to it, lies within half of stat 4 of this unit, can see
                // the target and has a link of its own. The recursive findRelay always moves to
                // a unit nearer the target, so the recursion ends.
                int bestDistance = Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY);
                int bestId = -1;

                for(int index = 0; index < 64; ++index) {
                    Unit ally;
                    // Example: this unit is 100 from the target, ally A 60 and ally B 40, both in
                    // range and relaying. B wins whatever the scan order, because only a strictly
                    // closer distance replaces the best.
                    if (Board.entityActive[index] == 1 && (ally = (Unit)Board.entityAt(index)).type == this.type && ally.targetId == this.targetId && ally.team == this.team) {
                        int allyToTarget = Math.abs(target.posX - ally.posX) + Math.abs(target.posY - ally.posY);
                        int allyToSelf = Math.abs(this.posX - ally.posX) + Math.abs(this.posY - ally.posY);
                        if (allyToSelf <= Board.getUnitStat(this.type, 4) / 2 && allyToTarget < bestDistance && TileMap.canReach(ally, target, 10) && ally.getId() != this.getId()) {
                            ally.findRelay();
                            if (ally.relayId != -1) {
                                bestDistance = allyToTarget;
                                bestId = ally.getId();
                            }
                        }
                    }
                }

                // relayId ends as an ally id, as -2 when no relay exists but this unit can
                // reach and see the target itself, or as -1 when neither holds. Callers test "> 0"
                // or ">= 0", so -2 never counts as a relay.
                this.relayId = bestId;
                if (this.relayId == -1 && Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange && TileMap.canReach(this, target, 10)) {
                    this.relayId = -2;
                }

            }
        }
    }

    /**
     * Follows relayId links from this unit while the linked units are alive, and returns the id at
     * the end of the chain. Without a relay, or when the chain reaches a dead or missing unit, it
     * returns this unit's own id.
     */
    public final int findLeader() {
        this.findRelay();
        int leaderId = this.getId();
        Unit current = this;
        if (this.relayId > 0) {
            leaderId = this.relayId;
            current = (Unit)Board.entityById(this.relayId);
        }

        if (current == null) {
            return this.getId();
        } else {
            do {
                if (current.relayId <= 0) {
                    return leaderId;
                }

                if (current == null) {
                    leaderId = this.getId();
                    break;
                }

                if (leaderId == this.getId()) {
                    return leaderId;
                }

                leaderId = current.relayId;
                current = (Unit)Board.entityById(current.relayId);
            } while(current != null && current.health > 0);

            leaderId = this.getId();
            return leaderId;
        }
    }

    /**
     * shieldTimer climbs to 42 and stops there. Any value below 42 means a shield exists, at least
     * 0; reaching 42 removes it (-1). Shield grows 3 every 14 ticks up to 30, so a single reset
     * with no refresh yields at most 9 points before it expires.
     */
    public final void tickShield() {
        if (this.shieldTimer < 42) {
            ++this.shieldTimer;
        }

        if (this.shieldPoints >= 0) {
            if (this.shieldTimer == 42) {
                this.shieldPoints = -1;
            }
        } else if (this.shieldTimer < 42) {
            this.shieldPoints = 0;
        }

        ++this.shieldTick;
        if (this.shieldTick >= 14 && this.shieldPoints >= 0) {
            this.shieldPoints += 3;
            if (this.shieldPoints > 30) {
                this.shieldPoints = 30;
            }

            this.shieldTick = 0;
        }

    }

    /**
     * A squared distance under 10000 means within 100 pixels in a straight line, unlike the
     * Manhattan checks elsewhere. The caster passes its own test and renews itself too.
     */
    public final void shieldAllies() {
        byte index = 0;
        while(index < 64) {
            Unit ally;
            if (Board.entityActive[index] == 1 && (ally = (Unit)Board.entityAt(index)) != null && ally.health > 0 && ally.team == this.team && (this.posX - ally.posX) * (this.posX - ally.posX) + (this.posY - ally.posY) * (this.posY - ally.posY) < 10000) {
                ally.renewShield();
            }

            ++index;
        }

    }

    /**
     * Setting the timer to 0 gives 42 ticks before the shield lapses; points already stored are
     * kept.
     */
    public final void renewShield() {
        this.shieldTimer = 0;
    }

    /**
     * Looks within 16 cells of the current 6-pixel cell for a free one and moves to its centre:
     * cell (4, 9) becomes pixel (27, 57). If none is found, the unit stays where it is.
     */
    public final void relocate() {
        if (TileMap.findFreeCell(this.posX / 6, this.posY / 6, 16)) {
            this.setPosition(TileMap.foundX * 6 + 3, TileMap.foundY * 6 + 3);
            this.updateFrameBounds();
        }

    }
}
