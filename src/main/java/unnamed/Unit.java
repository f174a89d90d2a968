package unnamed;

import java.io.IOException;

/**
 * A board entity of kind 5 (set in reset2). Other code checks kind 5 before casting to Unit. Team
 * 0 and team 1 are tallied separately in Board.counterN and Board.targetX.
 */
public final class Unit extends GameEntity {
    /**
     * Damage multipliers in 64ths, indexed [damageType][armorType]: 64 is full damage, 32 half, 16
     * a quarter, 0 none. damageType must be 0..4 and armorType 0..3. In row 4 only armour column 0
     * takes damage; attack() also kills many types outright on that damage type.
     */
    public static final int[][] terrainCosts = {{64, 32, 16, 16}, {32, 64, 32, 64}, {16, 64, 32, 16}, {64, 64, 64, 64}, {64, 0, 0, 0}};
    public byte type;
    public byte team;
    public short health;
    public short maxHealth;
    public short speed;
    public int visionRange;
    public int attackRange;
    public int searchRange;
    public int maxEnergy;
    public int upgradeCooldown;
    public int upgradeId;
    public byte upgradeStage;
    public byte xpRate;
    public int xpThreshold;
    public int xp;
    public short healthGrowth;
    public short speedPenalty;
    public short damageGrowth;
    public short levelStep;
    public byte mode;
    public boolean isRanged;
    public boolean isAutoTarget;
    public boolean isSelected;
    public boolean needsRedraw;
    public boolean isMounted;
    public boolean isHoldingFire = false;
    public byte mountFacing;
    public int animFlags;
    public int animSet;
    public int animId2;
    public int animIndex;
    public int animTimer2;
    public boolean isRetreating = false;
    public int[] path;
    public byte hitRadius;
    public int targetId;
    public boolean isVisible = false;
    public byte[] waypoints;
    public int pathId;
    public int pathIndex;
    public int orderType;
    public short orderX;
    public short orderY;
    public boolean wasAttacked;
    public byte alertTimer;
    public byte alertLevel;
    public short searchTimer;
    public short idleTicks;
    public short workTicks;
    public short moraleTicks;
    public short regenCooldown;
    public boolean isPatrolling;
    public int stateTimer;
    public short produceTime;
    public int linkedTarget;
    public int carryAmount;
    public short fleeTimer;
    public byte isFleeing;
    public boolean hasDelivered;
    public boolean isGuarding;
    public boolean isAtPost;
    public byte shieldPoints;
    public byte regenTimer;
    public byte idleTick;
    public byte flashTimer;
    public int buildTime;
    public short productId;
    public int orderTarget;
    public int waitCount;
    public boolean isInRange;
    public boolean warpSelected;
    public int lastHitType;

    public Unit(int id) {
        super(id);
        this.reset2();
    }

    public final void reset2() {
        this.phase = 0;
        this.type = -1;
        this.team = 0;
        this.facing = 0;
        this.wasAttacked = false;
        this.alertTimer = -1;
        this.health = 0;
        this.maxHealth = 0;
        this.speed = 0;
        this.isMounted = false;
        this.isAutoTarget = false;
        this.isSelected = false;
        this.mode = 0;
        this.animSet = -1;
        this.animId2 = -1;
        this.animIndex = -1;
        this.animTimer2 = -1;
        this.kind = 5;
        this.path = null;
        this.shortData = null;
        this.waypoints = null;
        // The old buffers are dropped before the collection request so they can be reclaimed
        // before the new ones are allocated.
        System.gc();
        // path holds the frame bounds from updatePath: [0]/[2] horizontal extent, [1] top.
        // shortData[0..1] is the current step goal, [2..3] the anchor. waypoints holds up to 32
        // tile pairs.
        this.path = new int[4];
        this.shortData = new short[4];
        this.isPatrolling = false;
        this.targetId = -1;
        this.orderType = 0;
        this.waypoints = new byte[64];
        this.pathId = -1;
        this.pathIndex = -1;
        this.orderX = -1;
        this.orderY = -1;
        this.stateTimer = -1;
        this.upgradeStage = (byte)0;
        this.xpRate = (byte)1;
        this.xpThreshold = 1;
        this.xp = 0;
        this.healthGrowth = 0;
        this.speedPenalty = 0;
        this.damageGrowth = 0;
        this.levelStep = 0;
        this.idleTicks = 0;
        this.isRanged = false;
        this.produceTime = 0;
        this.moraleTicks = 0;
        this.linkedTarget = -1;
        this.carryAmount = 0;
        this.fleeTimer = 0;
        this.isFleeing = 0;
        this.hasDelivered = false;
        this.isAtPost = false;
        this.isGuarding = false;
        // -1 means no shield. 42 is the value tickRegen stops at, so a fresh unit has no shield.
        this.shieldPoints = -1;
        this.regenTimer = 42;
        this.idleTick = 0;
        this.flashTimer = 0;
        this.buildTime = 0;
        this.flags = 0;
        this.orderTarget = -1;
        this.waitCount = 0;
    }

    /**
     * Clears rank, xp and charge without touching health or position.
     */
    public final void resetCombat() {
        this.upgradeStage = 0;
        this.xp = 0;
        this.moraleTicks = 0;
        this.linkedTarget = -1;
        this.hasDelivered = false;
        this.buildTime = 0;
    }

    /**
     * Reads five bytes in a fixed order: type, team, facing, mode, upgradeStage. Values above 127
     * wrap negative after the byte cast.
     */
    public final void readSaveState(DataReader reader) throws IOException {
        this.isSelected = false;
        this.type = (byte)(reader.read() & 255);
        this.team = (byte)(reader.read() & 255);
        this.facing = (byte)(reader.read() & 255);
        this.mode = (byte)(reader.read() & 255);
        this.upgradeStage = (byte)(reader.read() & 255);
    }

    public final void loadTypeStats() {
        // Each type has 28 shorts in Board.npcDefData: type 3 starts at 84. type must be loaded
        // (not reset2's -1) before calling.
        int offset = this.type * 28;
        this.maxHealth = this.health = Board.npcDefData[offset + 0];
        this.speed = Board.npcDefData[offset + 1];
        this.visionRange = Board.npcDefData[offset + 2];
        this.attackRange = Board.npcDefData[offset + 3];
        this.searchRange = Board.npcDefData[offset + 4];
        this.maxEnergy = Board.npcDefData[offset + 5];
        this.upgradeId = Board.npcDefData[offset + 8];
        this.upgradeCooldown = Board.npcDefData[offset + 6];
        this.xp = 0;
        this.xpThreshold = Board.npcDefData[offset + 12];
        this.healthGrowth = Board.npcDefData[offset + 13];
        this.speedPenalty = Board.npcDefData[offset + 14];
        this.damageGrowth = Board.npcDefData[offset + 15];
        this.levelStep = Board.npcDefData[offset + 16];
        this.xpRate = (byte)Board.npcDefData[offset + 17];
        this.produceTime = Board.npcDefData[offset + 22];
        this.buildTime = Board.npcDefData[offset + 26];
        this.isRanged = Board.npcDefData[offset + 18] == 1;
        this.productId = Board.npcDefData[offset + 27];
        this.cooldown = 0;
        this.searchTimer = 0;
        this.idleTicks = 0;
        this.workTicks = 0;
        this.regenCooldown = 0;
        this.isMounted = false;
        this.isAutoTarget = true;
        this.isSelected = false;
        this.hitRadius = 5;
        this.isGuarding = false;
        this.isVisible = false;
        this.stateTimer = -1;
        Board.setEntityTarget(this, this.mode);
        // Mounted types 1 and 3 get a second animation layer whose turret starts aligned with the
        // body. Types outside 0..14 keep their previous sprite set.
        switch (this.type) {
            case 0:
                this.spriteSetIndex = 9;
                break;
            case 1:
                this.isMounted = true;
                this.spriteSetIndex = 10;
                this.animSet = 10;
                this.mountFacing = this.facing;
                this.hitRadius = 8;
                break;
            case 2:
                this.spriteSetIndex = 17;
                break;
            case 3:
                this.isMounted = true;
                this.spriteSetIndex = 21;
                this.animSet = 21;
                this.mountFacing = this.facing;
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
                this.linkedTarget = -1;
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
                this.linkedTarget = -1;
                this.hitRadius = 8;
                break;
        }
        this.needsRedraw = false;
        this.pathId = -1;
        this.pathIndex = -1;
        this.wasAttacked = false;
        this.alertTimer = -1;
        this.isPatrolling = false;
        // Starts above maxEnergy so tryOrder can fire on the first chance. maxEnergy + 1 is also
        // the exact value type 11 checks for.
        this.moraleTicks = (short)(this.maxEnergy + 1);
        this.linkedTarget = -1;
        this.carryAmount = 0;
        this.fleeTimer = 0;
        this.isFleeing = 0;
        this.hasDelivered = false;
        this.isAtPost = false;
        this.isHoldingFire = false;
        this.isRetreating = false;
    }

    public final void spawn() {
        // Sets orderType to -1 so setOrder's clean-up switch matches nothing. A leftover 5 would
        // make setOrder return early and the idle order would never be set.
        this.orderType = -1;
        // Counts must be undone on every removal path (setState(4), contact, recruit).
        Board.addTileFlag(5, this.type, this.team);
        if (this.team == 0) {
            ++Board.counterN;
        }

        if (this.team == 1) {
            ++Board.targetX;
        }

        this.setOrder(0, -1, -1, -1);
        this.revealTile();
        Triggers.updateOccupancy(this, this.posX, this.posY);
        this.shieldPoints = -1;
        this.regenTimer = 42;
        this.idleTick = 0;
        this.flashTimer = 0;
        // With Board.isLoggedIn, vision is doubled (60 -> 120), search matches it, and attackRange
        // 0 makes the hold-order leash fire as soon as the unit walks off its anchor.
        if (Board.isLoggedIn) {
            this.visionRange <<= 1;
            this.searchRange = this.visionRange;
            this.attackRange = 0;
        }

        this.isInRange = true;
    }

    public final void update2() {
        // Team 0 is always in range; other teams need loadMapTiles over their rect to reach 40.
        if (this.team == 0) {
            this.isInRange = true;
        } else if (Board.measureFreeRatio(this.getRect()) >= 40) {
            this.isInRange = true;
        } else {
            this.isInRange = false;
        }

        // Flag 8 skips the whole tick: timers, steps, animations and orders.
        if ((this.flags & 8) == 0) {
            // Steps 3 and 4 follow death (setState(3) zeroes health), so timers, healing and
            // shields freeze there.
            if (this.actionStep != 3 && this.actionStep != 4) {
                ++this.moraleTicks;
                // Charge is capped at twice maxEnergy: maxEnergy 20 caps at 40.
                if (this.moraleTicks > this.maxEnergy * 2) {
                    this.moraleTicks = (short) (this.maxEnergy * 2);
                }

                ++this.idleTicks;
                // Heals every 14 * xpRate + 1 ticks, e.g. 15 ticks for xpRate 1. attack() resets
                // idleTicks, so each hit restarts the wait.
                if (this.idleTicks > 14 * this.xpRate) {
                    this.heal();
                    this.idleTicks = 0;
                }

                // The decrement runs only when the first two tests pass. The slowed animation is
                // swapped back exactly on the tick the timer reaches 0.
                if (this.fleeTimer > 0 && this.isFleeing == 0 && --this.fleeTimer == 0) {
                    this.resetAnim();
                }

                --this.regenCooldown;
                if (this.regenCooldown < 0) {
                    this.regenCooldown = 0;
                }

                this.tickRegen();
                // rallyAllies sets regenTimer to 0 in every same-team unit within range, so a type
                // 13 unit pulses again once its own timer passes 7. That is about every 8 ticks
                // when it is inside its own scan.
                if (this.type == 13 && this.regenTimer > 7) {
                    this.rallyAllies();
                }
            }

            // The step handler runs before the animation advance and before the order handler.
            // Orders 0 and 5 have no handler.
            switch(this.actionStep) {
                case 0:
                    this.updateFade();
                    break;
                case 1:
                    this.updateDeploy();
                    break;
                case 2:
                    this.updateRing();
                    break;
                case 3:
                    this.updateSlide();
                    break;
                case 4:
                    this.clearLoad();
                    break;
                case 5:
                    this.onCreated();
                    break;
                case 6:
                    this.updateStepCollect();
                    break;
                case 7:
                    this.refreshSprite();
                    break;
                case 8:
                    this.updateDeparting();
            }

            if (this.spriteSetIndex >= 0) {
                this.advanceFrame();
            }

            if (this.isMounted && this.animSet >= 0) {
                this.updateShot();
            }

            switch(this.orderType) {
                case 1:
                    this.updateMoving();
                    break;
                case 2:
                    this.updateSeeking();
                    break;
                case 3:
                    this.updateChasing();
                    break;
                case 4:
                    this.updateDeliver();
                    break;
                case 6:
                    this.updateHarvest();
                    break;
                case 7:
                    this.updateAttackMove();
                    break;
                case 8:
                    this.updateRally();
            }

        }
    }

    public final void drawTargetLines(GraphicsWrapper graphics) {
        if (this.health > 0) {
            if (this.isVisible) {
                GameEntity target;
                // The order line needs setOrderTarget after setOrder, since setOrder resets
                // orderX/orderY to -1.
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
        // Units with stateTimer set or flag 16 are not drawn at all.
        if (this.stateTimer != -1 || (this.flags & 16) != 0) {
            return;
        }
        this.drawSelectionRing(graphics);
        this.updateSprite(GameData.nodes[this.spriteSetIndex]);
        // isHoldingFire hides the body while turret, bars and badges still draw.
        if (!this.isHoldingFire) {
            this.drawSprite(graphics);
        }

        if (this.isMounted) {
            this.drawAction(graphics);
        }

        if (this.isSelected || this.needsRedraw) {
            this.drawWait(graphics);
        }

        Sprite overlay;
        if (this.type == 5 && this.workTicks >= 16) {
            (overlay = GameData.nodes[36]).drawAnchored(1, Game.offsetX + this.posX - CameraController.curX, Game.topBarHeight + this.posY - CameraController.curY, 0, 17);
        }

        if (this.upgradeStage != 0) {
            this.drawBeam(graphics);
        }

        if (this.hasDelivered) {
            this.drawBanner(graphics);
        }

        if (this.shieldPoints >= 0) {
            this.drawDeploy(graphics);
        }

        // needsRedraw shows the bars for a single frame.
        this.needsRedraw = false;
    }

    private void updateSprite(Sprite sprite) {
        byte palette = 0;
        if (this.team == 0) {
            palette = 0;
        } else if (this.team == 1) {
            // Team 1 uses variant 1 only when Board.playerGender equals Board.playerLook. Types 5
            // and 4 override this below; team 2 stays 0.
            if (Board.playerGender != Board.playerLook) {
                palette = 0;
            } else {
                palette = 1;
            }
        }

        if (this.type == 5) {
            if (this.workTicks < 16) {
                palette = 0;
            } else {
                palette = 1;
            }
        } else if (this.type == 4) {
            if (this.team == 0) {
                if (Board.playerGender == 1) {
                    palette = 1;
                } else {
                    palette = 0;
                }
            }
            else
            {
                if (Board.playerLook == 1)
                {
                    palette = 1;
                }
                else
                {
                    palette = 0;
                }
            }
        }

        sprite.frame = palette;
    }

    public final boolean canSelect(boolean playerOnly) {
        // Dead units, units with stateTimer set, and units with flag 1024 or 16 are never
        // selectable. Without playerOnly, team 1 units are excluded only while flag 32768 is set.
        if (this.health > 0 && this.stateTimer == -1) {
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
     * sets it only while patrolling.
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
                if (this.isPatrolling) {
                    this.isAtPost = true;
                }
        }

        this.actionType = 3;
        this.flags &= -2049;
        this.animFlags &= -2049;
        switch(newStep) {
            case 0:
            case 5:
                this.setIdleAnim();
                // Idle cooldown starts at -100 to -200 and counts up in updateFade. The recover
                // animation plays at 50, i.e. 150 to 250 idle ticks later.
                this.cooldown = -GameUtil.nextRandomRange(100, 200);
                break;
            case 1:
                this.setWalkAnim();
                this.workTicks = 0;
                break;
            case 2:
                this.setIdleAnim();
                this.workTicks = 0;
                break;
            case 3:
                // Entering step 3 is death: health is forced to 0 and the team's loss counter (7
                // for team 0, 6 for team 1) is bumped.
                this.health = 0;
                this.setBuildAnim();
                this.workTicks = 0;
                this.regenCooldown = 0;
                if (this.team == 0) {
                    Board.statCounters[7]++;
                } else if (this.team == 1) {
                    Board.statCounters[6]++;
                }
                break;
            case 4:
                // Removal undoes spawn's bookkeeping (tile flag, counterN or targetX), so every
                // spawned unit is decremented exactly once.
                Triggers.updateOccupancy(this, this.posX, this.posY);
                this.actionType = 1;
                this.cooldown = Board.getNpcStat(this.type, 9);
                this.setHarvestAnim();
                Board.removeTileFlag(5, this.type, this.team);
                if (this.team == 0) {
                    --Board.counterN;
                }

                if (this.team == 1) {
                    --Board.targetX;
                }
                break;
            // Step 6 returns early but repeats the shared tail below, updatePath and then the step
            // assignment.
            case 6:
                this.flags |= 2048;
                this.workTicks = 0;
                switch(this.type) {
                    case 5:
                    case 6:
                        if ((this.flags & 256) == 0) {
                            this.setAnimation(60 + this.facing);
                        }
                        this.updatePath();
                        this.actionStep = newStep;
                        return;
                    default:
                        this.updatePath();
                        this.actionStep = newStep;
                        return;
                }
            // Flag 16 hides the unit from draw and canSelect; updateDeparting acts after 20 ticks.
            case 8:
                this.flags |= 16;
                this.cooldown = 20;
        }

        // Frame bounds are refreshed after the animation change. actionStep is written last so the
        // isAtPost switch above saw the old step.
        this.updatePath();
        this.actionStep = newStep;
    }

    public final void updatePath() {
        this.path = GameUtil.copyBounds(this.path, this.getFrameRect());
    }

    public final void attack(int damage, int damageType, int attackerId) {
        GameEntity attacker;
        // Type 11 hit by a same-team type 11 takes no damage. The amount is banked in carryAmount
        // and passed straight on through applyEffect when a relay id is set; otherwise it waits
        // until refreshSprite adds it to the next shot.
        if (this.type == 11 && (attacker = Board.entityById(attackerId)) != null && attacker.kind == 5 && ((Unit)attacker).team == this.team && ((Unit)attacker).type == 11) {
            this.carryAmount += damage;
            if (this.linkedTarget > 0) {
                launchAttack(this.team, this.upgradeId, this.carryAmount, this.linkedTarget, this.posX, this.posY);
                this.carryAmount = 0;
            }

        } else {
            this.idleTicks = 0;
            this.workTicks = 0;
            this.idleTick = 0;
            if (this.team == 0) {
                // A player unit clears wasAttacked only when no alert is running, then (re)starts
                // the 30-tick alert. isCheatActive(3) returns before any damage.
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

            if (this.isHoldingFire) {
                return;
            }

            short armorType = Board.npcDefData[this.type * 28 + 7];
            // Armour scaling: terrainCosts values are 64ths, so damage 30 against an entry of 32
            // gives 30 * 32 >> 6 = 15, and 16 gives 7. The armour column comes from slot 7 of this
            // type's 28-value record.
            int finalDamage = damage * terrainCosts[damageType][armorType] >> 6;
            int fleeThreshold;
            // Stat 23 of -1 disables slowing. A post-armour hit at or above it sets a 64-tick
            // slow; the animation is reset only when the slow starts, and later hits just refresh
            // it to 64.
            if ((fleeThreshold = Board.getNpcStat(this.type, 23)) != -1 && finalDamage >= fleeThreshold && this.isFleeing == 0) {
                if (this.fleeTimer <= 0) {
                    this.fleeTimer = 64;
                    this.resetAnim();
                }

                this.fleeTimer = 64;
            }

            // Damage type 4 kills these unit types outright and bypasses the shield
            boolean normalHit = true;
            GameEntity source;
            // The listed types take their full remaining health and skip the flash and shield.
            // Their fall-through into the other cases only reaches break; unlisted types take
            // row-4 damage normally.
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
            } else if (this.fleeTimer > 0) {
                int percent = 70;
                if ((source = Board.entityById(attackerId)) != null && source.kind == 5 && ((Unit)source).isMilitary() && this.type == 10) {
                    percent = 20;
                }

                finalDamage = finalDamage * percent / 100;
            }

            if (normalHit) {
                this.flashTimer = 4;
            }

            if (this.health > 0) {
                // The shield absorbs first and the rest reaches health: 12 damage on 9 shield
                // leaves shield 0 and costs 3 health.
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

                // Passes the post-hit health, so addXp credits the attacker only when this hit
                // kills.
                if ((source = Board.entityById(attackerId)) != null && source.kind == 5) {
                    ((Unit)source).addXp(this.health, finalDamage, 0, 5, this.type);
                }

                if (this.health <= 0) {
                    this.health = 0;
                    GameEntity killer;
                    if ((killer = Board.entityById(attackerId)) != null && killer.kind == 5) {
                        if (((Unit)killer).team == 0) {
                            if (((Unit)killer).type == 2) {
                                MenuScreen.recordHit();
                            } else if (((Unit)killer).health <= ((Unit)killer).maxHealth / 2) {
                                MenuScreen.recordPause();
                            }
                        }
                    } else if (killer != null && (killer.kind == 114 || killer.kind == 106)) {
                        if (this.team == 1) {
                            MenuScreen.recordSideTap(true);
                        }
                    } else if (killer != null && killer.kind == 7 && this.team == 1) {
                        MenuScreen.recordFirstTap();
                    }

                    // For these types a kill by a type 2 or 11 unit, or by a type 5 building, sets
                    // isHoldingFire. That hides the body sprite, blocks further damage and makes
                    // setBuildAnim spawn an effect instead of an animation. Every case then falls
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
                                    this.isHoldingFire = true;
                                }
                            } else if (killer != null && killer.kind == 6 && ((Building)killer).type == 5) {
                                this.isHoldingFire = true;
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
                            this.setOrder(5, -1, -1, -1);
                            Board.clearEntityTarget(this);
                    }
                }

            }
        }
    }

    /**
     * Starts a turret-layer animation from frame 0 and clears the finished bit.
     */
    public final void playAnimation(int anim) {
        this.animId2 = anim;
        this.animIndex = 0;
        this.animTimer2 = GameData.nodes[this.animSet].getFrameDuration(this.animId2, this.animIndex);
        this.animFlags &= -33;
    }

    private void updateShot() {
        // Stops advancing while bit 2048 (hold) and bit 32 (finished) are both set. At the end it
        // holds the last frame when 2048 is set, otherwise loops, and marks bit 32 either way.
        if (this.animTimer2 != 0 && (this.animFlags & 2080) != 2080) {
            this.animFlags &= -33;
            --this.animTimer2;
            if (this.animTimer2 <= 0) {
                Sprite sprite;
                if (++this.animIndex >= (sprite = GameData.nodes[this.animSet]).getFrameCount(this.animId2)) {
                    if ((this.animFlags & 2048) != 0) {
                        --this.animIndex;
                    } else {
                        this.animIndex = 0;
                    }

                    this.animFlags |= 32;
                }

                this.animTimer2 = sprite.getFrameDuration(this.animId2, this.animIndex);
            }

        }
    }

    /**
     * The turret layer counts as done when it has no timer or has wrapped or held its last frame
     * (bit 32).
     */
    private boolean updateDelay() {
        return this.animTimer2 == 0 || (this.animFlags & 32) != 0;
    }

    private void drawAction(GraphicsWrapper graphics) {
        int x = this.posX - CameraController.curX;
        int y = this.posY - CameraController.curY;
        // Flag 8192 draws in plain camera coordinates without the canvas offsets.
        if ((this.flags & 8192) == 0) {
            x += Game.offsetX;
            y += Game.topBarHeight;
        }

        Sprite sprite;
        (sprite = GameData.nodes[this.animSet]).drawAnimFrame(this.animId2, this.animIndex, x, y, this.animFlags & 7);
    }

    private void drawWait(GraphicsWrapper graphics) {
        if (this.health <= 0) {
            return;
        }
        int x = this.posX - 10 - CameraController.curX + Game.offsetX;
        // Bars sit 4 pixels above the frame top, mounted units 6 higher.
        int y = this.path[1] - 3 - 1 - CameraController.curY + Game.topBarHeight;
        if (this.isMounted) {
            y -= 6;
        }

        // Scales by the larger of health and maxHealth so the bar never exceeds 20 pixels: 30 of
        // 40 fills 15.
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

    private void drawBeam(GraphicsWrapper graphics) {
        if (this.health <= 0) {
            return;
        }

        int x = this.posX - 10 - CameraController.curX + Game.offsetX - 5;
        int y = this.path[1] - 3 - 1 - CameraController.curY + Game.topBarHeight;
        Sprite icons = GameData.nodes[11];
        if (upgradeStage == 1) {
            icons.draw(63, x, y, 0);
        } else if (upgradeStage == 2) {
            icons.draw(76, x, y, 0);
        }
    }

    private void drawBanner(GraphicsWrapper graphics) {
        if (this.health <= 0) {
            return;
        }
        int x = this.posX + Game.offsetX - CameraController.curX;
        int y = this.posY + Game.topBarHeight - CameraController.curY;
        Sprite sprite = GameData.nodes[36];
        int value = 0;
        sprite.draw(value, x, y, this.flags & 7);
        x = this.posX - 10 - CameraController.curX + Game.offsetX;
        y = this.path[1] - 6 - 1 - CameraController.curY + Game.topBarHeight;
        if (this.isSelected) {
            graphics.setColor(16711680);
            graphics.drawRect(x, y, 20, 3);
            value = 14 * Board.getMagicStat(2, 5);
            graphics.fillRect(x, y, BattleScreen.spare4 * 20 / value, 3);
        }
    }

    public final void drawSelectionRing(GraphicsWrapper graphics) {
        // Selected units show a steady ring. Units at their post blink 5 ticks on and 5 off
        // whether selected or not.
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
                // Small 25x10 ring for frames narrower than 25 pixels (the shift binds before the
                // comparison), type 7, or military types.
                if (50 > this.path[2] - this.path[0] << 1 || this.type == 7 || this.isMilitary()) {
                    height = 10;
                    width = 25;
                }

                x -= width >> 1;
                int midColor;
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

    private void drawDeploy(GraphicsWrapper graphics) {
        if (this.health <= 0) {
            return;
        }
        if (this.shieldPoints < 0) {
            return;
        }

        int x = this.posX - CameraController.curX + Game.offsetX;
        int y = this.posY - CameraController.curY + Game.topBarHeight;
        Sprite sprite = GameData.nodes[36];
        // flashTimer counts down per draw call, so the hit flash lasts 4 drawn frames.
        if (this.flashTimer > 0) {
            --this.flashTimer;
        }

        boolean visible = true;
        // Once regenTimer passes 14 the shield overlay alternates 4 frames hidden and 4 shown.
        // That covers the last ticks before tickRegen removes it at 42.
        if (this.regenTimer > 14 && this.regenTimer % 8 < 4) {
            visible = false;
        }

        if (visible) {
            if (this.flashTimer > 0) {
                sprite.draw(2, x, y, this.flags & 7);
            } else {
                sprite.draw(3, x, y, this.flags & 7);
            }
        }

        if (this.isSelected || this.needsRedraw) {
            x = this.posX - 10 - CameraController.curX + Game.offsetX;
            y = this.path[1] - 6 - 2 - CameraController.curY + Game.topBarHeight;
            graphics.setColor(1973920);
            graphics.drawRect(x, y, 20, 3);
            // 30 shield points fill the 20-pixel bar: 15 points draw 10.
            graphics.fillRect(x, y, this.shieldPoints * 20 / 30, 3);
            graphics.setColor(96);
            graphics.drawRect(x, y, 20, 3);
            if (this.shieldPoints != 0) {
                graphics.drawRect(x, y, this.shieldPoints * 20 / 30, 3);
            }

        }
    }

    private void setGoal(int x, int y) {
        this.shortData[0] = (short)x;
        this.shortData[1] = (short)y;
    }

    private void detonate(int index) {
        // Waypoints are tile coordinates; tile * 6 + 3 is that tile's centre in pixels, e.g. tile
        // (4, 7) -> (27, 45).
        this.shortData[0] = (short)(this.waypoints[index] * 6 + 3);
        this.shortData[1] = (short)(this.waypoints[index + 1] * 6 + 3);
    }

    private void setSecondGoal(int x, int y) {
        this.shortData[2] = (short)x;
        this.shortData[3] = (short)y;
    }

    public final void setOrderTarget(int x, int y) {
        this.orderX = (short)x;
        this.orderY = (short)y;
    }

    /**
     * The target is clamped between 1 and width - 1 (and height - 1). An existing request id is
     * reused. If the pathfinder refuses (-1) the unit goes idle; otherwise step 5 waits for the
     * result.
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

    private void updateWait() {
        if (this.isMounted && this.facing != this.mountFacing) {
            this.mountFacing = turnToward(this.facing, this.mountFacing);
            if (this.animId2 != 50 + this.mountFacing) {
                this.playAnimation(50 + this.mountFacing);
            }

        }
    }

    private void tryOrder(boolean whileMoving) {
        // Fires only when the charge exceeds maxEnergy. Resetting to -1 makes the next shot wait
        // until it exceeds maxEnergy again: with maxEnergy 20, 22 ticks.
        if (this.moraleTicks > this.maxEnergy) {
            if (this.type == 11) {
                this.checkTarget();
                if (this.linkedTarget < 0) {
                    // With no relay found, a charge of exactly maxEnergy + 1 holds the shot for
                    // this tick. On any later tick the charge restarts from 0 instead of -1.
                    if (this.moraleTicks == this.maxEnergy + 1) {
                        return;
                    }

                    this.moraleTicks = 0;
                } else {
                    Unit leader;
                    // A relay unit fires only once the end of its chain is charged too, so linked
                    // type 11 units release together.
                    if ((leader = (Unit)Board.entityById(this.findLeader())).moraleTicks <= leader.maxEnergy) {
                        return;
                    }

                    this.moraleTicks = -1;
                }
            } else {
                this.moraleTicks = -1;
            }

            // Animation base by type: 32 when firing on the move, 24 standing, 48 while slowed.
            // Types 1 and 3 keep 58, the turret firing set.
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

                    if (this.isAutoTarget && this.fleeTimer > 0) {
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

            this.isPatrolling = whileMoving;
            this.idleTicks = 0;
            if (this.isMounted) {
                if ((this.flags & 256) == 0) {
                    this.playAnimation(animBase + this.mountFacing);
                }
            } else if ((this.flags & 256) == 0) {
                this.setAnimation(animBase + this.facing);
            }

            this.setState(7);
        } else {
            this.linkedTarget = -1;
        }
    }

    public final int stepAlongPath(int step) {
        int result;
        if ((result = this.stepDirect(step)) == 2) {
            return 2;
        } else if (result == 1) {
            // Waypoints are consumed from the end of the buffer toward index 0, two bytes per
            // point. Below 0 the goal is cleared to (-1, -1) and 1 tells the caller the path is
            // finished.
            if ((this.pathIndex -= 2) >= 0) {
                this.detonate(this.pathIndex);
                return 0;
            } else {
                this.setGoal(-1, -1);
                return 1;
            }
        } else {
            return 0;
        }
    }

    public final int stepDirect(int step) {
        short goalX = this.shortData[0];
        short goalY = this.shortData[1];
        int dx = goalX - this.posX;
        int dy = goalY - this.posY;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int distance = absX + absY;
        boolean onBlocked = false;
        if (TileMap.tileAt(this.posX, this.posY) > 4) {
            onBlocked = true;
        }

        // Within 4 pixels (Manhattan) the unit snaps onto the goal. Terrain above 4 blocks, but a
        // unit already standing on blocked terrain may still move, so it cannot get stuck there.
        // Returns 1 arrived, 2 blocked, 0 still moving.
        if (distance <= 4) {
            if (onBlocked || TileMap.tileAt(goalX, goalY) <= 4) {
                this.posX = goalX;
                this.posY = goalY;
                return 1;
            } else {
                return 2;
            }
        } else {
            // Facing changes only while more than 4 pixels away, so the last tiny step cannot flip
            // the unit.
            this.facing = directionOf(dx, dy);
            if (distance <= step) {
                if (onBlocked || TileMap.tileAt(goalX, goalY) <= 4) {
                    this.posX = goalX;
                    this.posY = goalY;
                    return 1;
                } else {
                    return 2;
                }
            } else {
                // Scales the step so the longer axis moves exactly step pixels: dx 30, dy 10, step
                // 6 moves (6, 2).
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
     * Returns true when no idle unit overlaps this one; callers then issue their follow-up order.
     * Returns false after starting a step-1 move apart.
     */
    public final boolean repathAroundUnits() {
        for(int index = 0; index < 64; ++index) {
            GameEntity other;
            if (Board.entityActive[index] == 1 && (other = Board.entities[index]) != this && other.kind == 5 && other.actionStep == 0) {
                int spacing;
                // Spacing is twice the sum of both hit radii, because the shift binds after the
                // addition: radii 5 and 8 give 26.
                if (Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY) < (spacing = this.hitRadius + ((Unit)other).hitRadius << 1)) {
                    // Tries up to 30 random directions at distance spacing minus own radius, 21 in
                    // the example. After the last attempt the spot is taken even on blocked
                    // terrain, so the loop always ends.
                    int attempts = 30;

                    do {
                        byte direction = (byte)(GameUtil.nextRandomBelow(64) & 7);
                        int candidateX = this.posX + GameUtil.dirTableX[direction] * (spacing - this.hitRadius);
                        int candidateY = this.posY + GameUtil.dirTableY[direction] * (spacing - this.hitRadius);
                        --attempts;
                        if (TileMap.tileAt(candidateX, candidateY) <= 4 || attempts <= 0) {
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
     * Types 1 and 3 leave a wreck frame (8 or 9) stamped on removal; -1 means none.
     */
    public final int getIconId() {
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

    public final boolean isMilitary() {
        return this.type == 0 || this.type == 2 || this.type == 10 || this.type == 9;
    }

    public final void revealTile() {
        // Only player units reveal map tiles, and only while the map is visible.
        if (Game.mapVisible && this.team == 0) {
            Board.addCircleFlagsTiles(this.posX, this.posY, this.visionRange);
        }
    }

    private void updateFade() {
        switch(this.type) {
            case 5:
                if ((this.flags & 256) == 0) {
                    ++this.workTicks;
                    // Type 5 builds workTicks up to 16 while flag 256 is clear. At 16 it switches
                    // palette and draws the overlay; the case then falls into the shared idle
                    // handling.
                    if (this.workTicks > 16) {
                        this.workTicks = 16;
                    }
                }
            default:
                this.updateWait();
                // The idle cooldown is paused while slowed.
                if (this.fleeTimer == 0) {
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

    private void updateDeploy() {
        // Rotate to target
        boolean canMove = true;
        int dx;
        int dy;
        byte direction;
        if (this.isMounted) {
            dx = this.shortData[0] - this.posX;
            dy = this.shortData[1] - this.posY;
            // A mounted body turns one step per tick and moves only once it faces the goal.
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
            // Slowing cuts speed to 30%, and regenCooldown to 50%, which wins when both apply:
            // speed 10 gives 3 or 5.
            int step = this.speed;
            if (this.fleeTimer > 0) {
                step = this.speed * 30 / 100;
            }

            if (this.regenCooldown > 0) {
                step = this.speed * 50 / 100;
            }

            if (this.stepAlongPath(step) != 0) {
                this.setState(0);
                this.shareWork();
                Triggers.updateOccupancy(this, dx, dy);
                return;
            }

            this.setWalkAnim();
            this.shareWork();
            Triggers.updateOccupancy(this, dx, dy);
        }

        // Fire at the current target while moving
        if (this.isAutoTarget && this.fleeTimer == 0 && this.targetId != -1) {
            GameEntity target;
            if ((target = Board.entityById(this.targetId)) == null || target.getSubtype() <= 0) {
                return;
            }
            int targetDx = target.posX - this.posX;
            int targetDy = target.posY - this.posY;
            int distance = Math.abs(targetDx) + Math.abs(targetDy);
            // Reach passed to canSee: 16 for ranged units, 10 for melee.
            int reach = this.isRanged ? 16 : 10;
            if (distance <= this.searchRange && TileMap.canReach(this, target, reach)) {
                if ((direction = directionOf(targetDx, targetDy)) != this.facing || this.isMounted && direction != this.mountFacing) {
                    if (this.isMounted) {
                        this.mountFacing = turnToward(direction, this.mountFacing);
                        this.setWalkAnim();
                    } else if (Math.abs(this.facing - direction) > 2) {
                        return;
                    }
                }

                if (this.isFrameDone()) {
                    if (!this.isMounted) {
                        this.tryOrder(true);
                    } else if (this.mountFacing == direction) {
                        this.tryOrder(true);
                    }
                }
            } else if (canMove) {
                this.updateWait();
            }
        } else if (canMove) {
            this.updateWait();
        }

    }

    private void updateRing() {
        // Check if unit becomes invalid
        GameEntity target;
        if ((target = Board.entityById(this.targetId)) == null || target.getSubtype() <= 0) {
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
            // Turns one step per tick and fires only once aligned (turret for mounted units).
            // Leaving range or sight returns to idle.
            if ((direction = directionOf(dx, dy)) != this.facing || this.isMounted && direction != this.mountFacing) {
                if (this.isMounted) {
                    this.mountFacing = turnToward(direction, this.mountFacing);
                } else {
                    this.facing = turnToward(direction, this.facing);
                }

                this.setAttackAnim();
            }

            if (this.isMounted) {
                if (this.mountFacing == direction) {
                    this.tryOrder(false);
                    return;
                }
            } else if (this.facing == direction) {
                this.tryOrder(false);
                return;
            }

        } else {
            this.setState(0);
        }
    }

    private void updateSlide() {
        // A crushed unit stamps a remains frame into the map on animation frame 1. Its direction
        // is the opposite of its facing: facing 6 -> 2, frame 14.
        if (this.isRetreating && this.animFrame == 1) {
            int direction;
            if ((direction = this.facing + 4) > 7) {
                direction = direction - 7 - 1;
            }

            int frame = 12 + direction;
            Board.addTileLink(this.posX, this.posY, 2, frame, 0, 1);
            (GameData.nodes[2]).measureFrame(frame, this.posX, this.posY, 0);
            TileMap.applyStamp(Sprite.stampBounds);
        }

        // Moves on to removal only when the body animation, and for mounted units also the turret
        // layer, has finished.
        if (this.isFrameDone() && (!this.isMounted || this.isMounted && this.updateDelay())) {
            this.setState(4);
        }

    }

    private void clearLoad() {
        --this.cooldown;
        // Removal waits for stat 9's countdown from setState(4) and the last frame. Types 1 and 3
        // leave a wreck icon stamped into the map.
        if (this.isFrameDone() && this.cooldown < 0) {
            Board.removeEntity(this);
            int iconId;
            if ((iconId = this.getIconId()) != -1) {
                Board.addTileLink(this.posX, this.posY, 2, iconId, 0, 1);
                (GameData.nodes[2]).measureFrame(iconId, this.posX, this.posY, 0);
                TileMap.applyStamp(Sprite.stampBounds);
            }

        }
    }

    private void onCreated() {
        int state;
        // Polls the pathfinder: state 2 copies the waypoints, pathIndex pointing at the last pair,
        // and frees the request id. -1 falls back to an idle order; any other state keeps waiting.
        if ((state = PathFinder.getRequestState(this.pathId)) == 2) {
            this.pathIndex = PathFinder.readPath(this.pathId, this.waypoints);
            this.pathId = -1;
            if (this.pathIndex >= 0) {
                this.detonate(this.pathIndex);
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

    private void updateStepCollect() {
        GameEntity target;
        if ((target = Board.entityById(this.targetId)) == null) {
            this.targetId = -1;
            if (this.repathAroundUnits()) {
                this.setOrder(0, -1, -1, -1);
            }

        } else {
            if (this.isFrameDone()) {
                // Recruiting happens on the last frame of the step-6 animation.
                target.tryRecruit(this);
                this.setState(0);
                this.setOrder(0, -1, -1, -1);
            }

        }
    }

    private void refreshSprite() {
        int targetForShot;
        // Set by tryOrder(true): the unit keeps stepping along its path while the shot animation
        // plays.
        if (this.isPatrolling) {
            this.revealTile();
            int oldX = this.posX;
            int oldY = this.posY;
            int step = this.speed;
            if (this.fleeTimer > 0) {
                step = this.speed * 30 / 100;
            }

            if (this.regenCooldown > 0) {
                step = this.speed * 50 / 100;
            }

            if (this.stepAlongPath(step) != 0) {
                this.isPatrolling = false;
            }

            this.shareWork();
            Triggers.updateOccupancy(this, oldX, oldY);
        }

        boolean finished = false;
        if (this.type == 3) {
            // Type 3 fires at charge 0 and again at 2, then finishes. moraleTicks counts up from
            // -1 set in tryOrder.
            if (this.moraleTicks == 2 || this.moraleTicks == 0) {
                if (this.animId2 != 58 + this.mountFacing && (this.flags & 256) == 0) {
                    this.playAnimation(58 + this.mountFacing);
                }

                launchAttack(this.team, this.upgradeId, this.upgradeCooldown, this.targetId, this.posX, this.posY);
                if (this.moraleTicks == 2) {
                    finished = true;
                }
            }
        } else if (this.type == 8) {
            // Type 8 fires three times, at charge 0, 5 and 10, and finishes on the third.
            if (this.moraleTicks == 5 || this.moraleTicks == 10 || this.moraleTicks == 0) {
                if (this.animId != 24 + this.facing && (this.flags & 256) == 0) {
                    this.setAnimation(24 + this.facing);
                }

                launchAttack(this.team, this.upgradeId, this.upgradeCooldown, this.targetId, this.posX, this.posY);
                if (this.moraleTicks == 10) {
                    finished = true;
                }
            }
        } else if (this.type == 11) {
            int fireFrame;
            if ((fireFrame = Board.getNpcStat(this.type, 21)) < 0) {
                fireFrame = 0;
            }

            // Fires on the frame given by stat 21 (0 when negative). It adds the banked
            // carryAmount and aims through the relay when one is set (>= 0), then clears both.
            if (this.animFrame == fireFrame) {
                targetForShot = this.targetId;
                if (this.linkedTarget >= 0) {
                    targetForShot = this.linkedTarget;
                }

                launchAttack(this.team, this.upgradeId, this.upgradeCooldown + this.carryAmount, targetForShot, this.posX, this.posY);
                this.linkedTarget = -1;
                this.carryAmount = 0;
            }

            if (this.isFrameDone()) {
                finished = true;
            }
        } else {
            // Mounted units time the shot on the turret layer's frame, others on the body frame.
            int fireFrame = Board.getNpcStat(this.type, 21);
            if (this.isMounted) {
                if (fireFrame < 0) {
                    fireFrame = 0;
                }

                if (this.animIndex == fireFrame) {
                    launchAttack(this.team, this.upgradeId, this.upgradeCooldown, this.targetId, this.posX, this.posY);
                }
            } else {
                if (fireFrame < 0) {
                    fireFrame = 0;
                }

                if (this.animFrame == fireFrame) {
                    launchAttack(this.team, this.upgradeId, this.upgradeCooldown, this.targetId, this.posX, this.posY);
                }
            }

            if (this.isFrameDone() && !this.isMounted || this.updateDelay() && this.isMounted) {
                finished = true;
            }
        }

        if (finished) {
            short savedMorale = this.moraleTicks;
            // A shot fired while walking resumes walking (step 1); a stationary shot returns to
            // attacking (step 2).
            if (this.isPatrolling) {
                this.setState(1);
            } else {
                this.setState(2);
            }

            this.moraleTicks = savedMorale;
        }

    }

    private void updateDeparting() {
        --this.cooldown;
        if (this.cooldown <= 0) {
            GameEntity target;
            if ((target = Board.entityById(this.targetId)) != null && target.getSubtype() > 0) {
                // After the 20-tick delay the target unloads if alive, and the unit goes back to
                // holding.
                target.unloadAll();
            }

            this.setOrder(1, -1, -1, -1);
        }
    }

    private void updateSeeking() {
        if (this.actionStep == 5) {
            return;
        }

        if (this.actionStep == 0) {
            if (this.pathIndex >= 0) {
                // Idle with waypoints left means the walk stopped early. Pair 0 is the
                // destination, so a fresh path is requested to it.
                this.moveTowardTile(this.waypoints[0] * 6 + 3, this.waypoints[1] * 6 + 3);
                return;
            }

            if (this.repathAroundUnits()) {
                this.setOrder(1, -1, -1, -1);
                return;
            }
        } else if (this.isAutoTarget && this.fleeTimer == 0) {
            --this.searchTimer;
            if (this.searchTimer <= 0) {
                this.searchTimer = 2;
                int reach = this.isRanged ? 16 : 10;
                // Scans up to the smaller of searchRange and visionRange, rescanning every 2
                // ticks.
                int scanRange = this.searchRange > this.visionRange ? this.visionRange : this.searchRange;
                GameEntity found;
                // Flag 16384 disables scanning. A new target only changes targetId and leaves the
                // move order running.
                if ((this.flags & 16384) == 0 && (found = this.findTarget(this.team, scanRange, this.searchRange, this.type, reach)) != null && this.targetId != found.getId()) {
                    this.targetId = found.getId();
                    this.isVisible = false;
                }

            }
        }
    }

    private void updateChasing() {
        if (this.targetId == -1) {
            if (this.actionStep == 0 && this.repathAroundUnits()) {
                this.setOrder(0, -1, -1, -1);
            }

            this.isVisible = false;
        } else {
            GameEntity target;
            if ((target = Board.entityById(this.targetId)) != null && target.getSubtype() > 0) {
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
                        // Walks down to waypoint pair 0, the final point of the path. So dx/dy
                        // measure the path's end against the target's current position, or the
                        // current goal when no waypoints remain.
                        while (index >= 0) {
                            index -= 2;
                            if (index >= 0) {
                                dx = this.waypoints[index] * 6 + 3 - target.posX;
                                dy = this.waypoints[index + 1] * 6 + 3 - target.posY;
                            }
                        }

                        // If the chased target has moved 24 to 47 pixels from where the path ends,
                        // go idle so the next tick repaths. The random part staggers repaths
                        // across units.
                        if (Math.abs(dx) + Math.abs(dy) > 24 + GameUtil.nextRandomBelow(24)) {
                            this.setState(0);
                        }
                    }
                }

            } else {
                this.targetId = -1;
                this.setState(0);
                this.isVisible = false;
            }
        }
    }

    private void updateMoving() {
        GameEntity target;
        if (this.targetId != -1) {
            // Leash: while walking, a unit more than attackRange from its anchor drops the target
            // and goes idle. The searchTimer of 6 delays the next scan.
            if (this.actionStep == 1 && Math.abs(this.shortData[2] - this.posX) + Math.abs(this.shortData[3] - this.posY) > this.attackRange) {
                this.targetId = -1;
                this.searchTimer = 6;
                this.setState(0);
                return;
            }

            if ((target = Board.entityById(this.targetId)) != null && target.getSubtype() > 0) {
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
            // half attackRange away. It waits while searchTimer is above 4, so a dropped target's
            // 6-tick timer delays the return.
            if (this.actionStep == 0 && Math.abs(this.posX - this.shortData[2]) + Math.abs(this.posY - this.shortData[3]) > this.attackRange >> 1 && this.searchTimer <= 4) {
                this.moveTowardTile(this.shortData[2], this.shortData[3]);
            }
        }

        --this.searchTimer;
        if (this.searchTimer <= 0) {
            this.searchTimer = 2;
            int reach = this.isRanged ? 16 : 10;
            if ((this.flags & 16384) == 0) {
                int vision;
                // The scan radius shrinks by the distance from the anchor: vision 60 and 20 pixels
                // away scans 40.
                int scanRange = (vision = this.visionRange) - (Math.abs(this.shortData[2] - this.posX) + Math.abs(this.shortData[3] - this.posY));
                if ((target = this.findTarget(this.team, scanRange, this.searchRange, this.type, reach)) != null) {
                    this.targetId = target.getId();
                }

            }
        }
    }

    private void updateDeliver() {
        GameEntity target;
        if ((target = Board.entityById(this.targetId)) == null) {
            this.targetId = -1;
            if (this.actionStep == 0 && this.repathAroundUnits()) {
                this.setOrder(0, -1, -1, -1);
            }

        } else {
            if (Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange) {
                // A successful contact consumes the unit and mirrors spawn's bookkeeping. Health
                // is zeroed before the occupancy update.
                if (target.handleContact(this)) {
                    Board.removeTileFlag(5, this.type, this.team);
                    if (this.team == 0) {
                        --Board.counterN;
                    }

                    if (this.team == 1) {
                        --Board.targetX;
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

    private void updateHarvest() {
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
                                --Board.counterN;
                            }

                            if (this.team == 1) {
                                --Board.targetX;
                            }

                            Board.clearEntityTarget(this);
                            Board.removeEntity(this);
                        } else {
                            this.setOrder(0, -1, -1, -1);
                        }
                    } else if (this.actionStep == 0) {
                        this.moveTowardTile(target.posX, target.posY);
                    }
                    break;
                case 5:
                    // Reach differs by type: type 4 needs searchRange, type 5 half of it with
                    // sight, type 6 a quarter. With 40 that is 40, 20 and 10 pixels.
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

    private void updateAttackMove() {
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

    private void updateRally() {
        if (this.actionStep == 5) {
            return;
        }
        GameEntity target;
        int scanRange;
        // With Board.isLoggedIn a walking unit drops any target and does not scan.
        if (Board.isLoggedIn && this.actionStep == 1) {
            this.targetId = -1;
        } else if (this.actionStep != 0 && (!Board.isLoggedIn || this.actionStep == 1)) {
            if (this.isAutoTarget && this.fleeTimer == 0) {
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
            if (this.pathIndex >= 0) {
                this.moveTowardTile(this.waypoints[0] * 6 + 3, this.waypoints[1] * 6 + 3);
                return;
            }

            // The wait counts down only while idle at the point. At zero the unit chains to the
            // next record or holds.
            if (this.waitCount <= 0) {
                int recordIndex;
                if ((recordIndex = SaveSlots.findRecord(this.orderTarget)) >= 0) {
                    short nextRecord;
                    if ((nextRecord = SaveSlots.records[recordIndex + 3]) >= 0) {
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
                    if ((target = Board.entityById(this.targetId)) != null && target.getSubtype() > 0) {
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
     * Order 5 (dying) is final: any later order is ignored. Leaving order 1 clears its anchor;
     * leaving order 7 clears flag 16.
     */
    public final void setOrder(int order, int target, int x, int y) {
        switch(this.orderType) {
            case 1:
                this.setSecondGoal(-1, -1);
                break;
            case 5:
                return;
            case 7:
                this.flags &= -17;
        }

        this.orderX = (short)-1;
        this.orderY = (short)-1;
        this.orderType = order;
        switch(order) {
            case 2:
                this.moveTo(x, y);
                return;
            case 3:
                this.orderInteract(target, x, y);
                return;
            case 4:
                this.orderFollowUnit(target);
                return;
            case 5:
                this.targetId = -1;
                this.setState(3);
                return;
            case 6:
                this.orderGather(target);
                return;
            case 7:
                this.orderAttackMove(target);
                return;
            case 8:
                this.orderBuild(target);
                return;
            // Orders 0, 1 and any unknown value become the hold order 1, anchored at the current
            // position.
            default:
                this.orderType = 1;
                this.resetOrder();
        }
    }

    private void resetOrder() {
        if (this.health <= 0) {
            return;
        }

        this.targetId = -1;
        this.searchTimer = 0;
        this.pathIndex = -1;
        this.setState(0);
        this.setSecondGoal(this.posX, this.posY);
    }

    private void moveTo(int x, int y) {
        if (this.health <= 0) {
            return;
        }

        this.targetId = -1;
        this.searchTimer = 0;
        this.moveTowardTile(x, y);
    }

    private void orderInteract(int entityId, int x, int y) {
        if (this.health <= 0) {
            return;
        }
        int reach = this.isRanged ? 16 : 10;
        GameEntity target;
        if ((target = Board.entityById(entityId)) == null) {
            this.setOrder(0, -1, -1, -1);
        } else if (!GameEntity.canAttack(target, this)) {
            // A target that cannot be attacked turns the order into a plain move to (x, y).
            this.setOrder(2, -1, x, y);
        } else {
            this.targetId = entityId;
            if (Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange && TileMap.canReach(this, target, reach)) {
                this.setState(2);
            } else {
                // (-1, -1) means no click point was given, so the unit heads for the target
                // itself.
                if (x == -1 && y == -1) {
                    x = target.posX;
                    y = target.posY;
                }

                this.moveTowardTile(x, y);
            }
        }
    }

    private void orderFollowUnit(int entityId) {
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
                    Board.removeTileFlag(5, this.type, this.team);
                    if (this.team == 0) {
                        --Board.counterN;
                    }

                    if (this.team == 1) {
                        --Board.targetX;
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

    private void orderGather(int entityId) {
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
                                --Board.counterN;
                            }

                            if (this.team == 1) {
                                --Board.targetX;
                            }

                            Board.clearEntityTarget(this);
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

    private void orderAttackMove(int entityId) {
        if (this.health <= 0) {
            return;
        }
        this.targetId = entityId;
        this.updateAttackMove();
    }

    private void orderBuild(int recordId) {
        if (this.health <= 0) {
            return;
        }
        this.targetId = -1;
        this.searchTimer = 0;
        int recordIndex = SaveSlots.findRecord(recordId);
        // orderTarget is kept even when the record is missing; updateRally looks it up again to
        // find the next record.
        this.orderTarget = recordId;
        if (recordIndex < 0) {
            this.setOrder(0, -1, -1, -1);
        } else {
            // Record layout: +1/+2 position, +3 next record id (negative ends the chain), +4 ticks
            // to wait there.
            this.waitCount = SaveSlots.records[recordIndex + 4];
            this.moveTowardTile(SaveSlots.records[recordIndex + 1], SaveSlots.records[recordIndex + 2]);
        }
    }

    private void setIdleAnim() {
        if ((this.flags & 256) != 0) {
            return;
        }
        this.flags &= -2049;
        this.animFlags &= -2049;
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
                if (this.fleeTimer > 0) {
                    this.setAnimation(60 + this.facing);
                }
                break;
            case 1:
            case 3:
                this.setAnimation(0 + this.facing);
                // Mounted types idle the body and turret separately.
                this.playAnimation(34 + this.mountFacing);
                break;
            case 8:
            case 11:
            case 13:
            case 14:
                this.setAnimation(0 + this.facing);
        }

    }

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

    private void setWalkAnim() {
        if ((this.flags & 256) != 0) {
            return;
        }
        this.flags &= -2049;
        this.animFlags &= -2049;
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
                // Infantry-like types use walk set 16, or 40 while slowed. Other types also start
                // the turret layer at 50.
                if (this.fleeTimer > 0) {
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

        if (this.isMounted && this.animId2 != turretBase + this.mountFacing) {
            this.playAnimation(turretBase + this.mountFacing);
        }

        this.updatePath();
    }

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
                if (this.fleeTimer > 0) {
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

        if (this.isMounted) {
            if (this.animId2 != animBase + this.mountFacing) {
                this.playAnimation(animBase + this.mountFacing);
            }
        } else {
            if (this.animId != animBase + this.facing) {
                this.setAnimation(animBase + this.facing);
            }

            this.updatePath();
        }
    }

    private void setBuildAnim() {
        if ((this.flags & 256) != 0) {
            return;
        }
        // Death animations hold their last frame on both layers, with facing reset to 0.
        this.flags |= 2048;
        this.animFlags |= 2048;
        this.facing = 0;
        this.mountFacing = 0;
        GameEntity effect;
        switch(this.type) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
                if (this.isHoldingFire) {
                    (effect = Board.allocateEntity(2)).loadFullState(this.posX, this.posY, 15, 1, 512, 4, -1, 0);
                    return;
                }

                this.setAnimation(56 + this.facing);
                return;
            // Types 1 and 3 also fall into the effect and animation below.
            case 1:
            case 3:
                this.playAnimation(66 + this.mountFacing);
            case 8:
            case 11:
            case 13:
            case 14:
                (effect = Board.allocateEntity(2)).loadFullState(this.posX, this.posY + 10, 15, 0, 512, 4, -1, 0);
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

    private void setHarvestAnim() {
        if ((this.flags & 256) != 0) {
            return;
        }
        this.flags |= 2048;
        this.animFlags |= 2048;
        this.facing = 0;
        switch(this.type) {
            case 0:
            case 2:
            case 4:
            case 5:
            case 6:
            case 9:
                if (!this.isHoldingFire) {
                    this.setAnimation(59 + this.facing);
                }
                break;
            case 1:
            case 3:
                this.setAnimation(33 + this.facing);
                this.playAnimation(67 + this.mountFacing);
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
     * unit is marked isRetreating so updateSlide stamps its remains.
     */
    public final void shareWork() {
        int crushPower;
        if ((crushPower = Board.getNpcStat(this.type, 19)) > 0) {
            for(int index = 0; index < 64; ++index) {
                GameEntity entity;
                Unit other;
                if (Board.entityActive[index] == 1 && (entity = Board.entities[index]).kind == 5 && (other = (Unit)entity).team != this.team && other.team != 2 && other.health > 0 && !other.hasDelivered) {
                    int crushable = Board.getNpcStat(other.type, 20);
                    // Player units under cheat 3, and units with flag 16, cannot be crushed.
                    if (Game.isCheatActive(3) && other.team == 0) {
                        crushable = 0;
                    }

                    if ((other.flags & 16) != 0) {
                        crushable = 0;
                    }

                    if (crushable > 0 && Math.abs(this.posX - other.posX) + Math.abs(this.posY - other.posY) <= 16) {
                        this.addXp(0, other.health, 0, 5, other.type);
                        other.health = 0;
                        other.setOrder(5, -1, 0, 0);
                        if (other.team == 1) {
                            MenuScreen.recordMenuOpen();
                        }

                        other.isRetreating = true;
                    }
                }
            }

        }
    }

    /**
     * Experience is gained only on a kill: unit kills add stat 10 of the victim's type, building
     * kills the sprite value. Rank stops at 2; each rank-up resets xp and rescales stats.
     */
    public final void addXp(int targetHealth, int damage, int category, int targetKind, int targetType) {
        if (targetHealth <= 0) {
            if (targetKind == 5) {
                this.xp += Board.getNpcStat(targetType, 10);
            } else if (targetKind == 6) {
                this.xp += Board.getSpriteValue(category, targetType, 15);
            }

            if (this.xp >= this.xpThreshold && this.upgradeStage < 2) {
                ++this.upgradeStage;
                this.xp = 0;
                this.applyUpgrade();
            }
        }
    }

    public final void heal() {
        if ((this.upgradeStage >= this.levelStep || Board.getTileFlag(13, 2, this.team) > 0) && this.health < this.maxHealth && this.health > 0) {
            // Adds twice damageGrowth, e.g. 3 -> +6, capped at maxHealth. Requires the rank to
            // reach levelStep or tile flag 13 to be set for the team, and the unit to be alive.
            this.health += this.damageGrowth << 1;
            if (this.health > this.maxHealth) {
                this.health = this.maxHealth;
            }
        }
    }

    public final void applyUpgrade() {
        this.upgradeCooldown = Board.getItemStat(this.upgradeId, 0);
        // Each rank scales the effect amount up by healthGrowth percent and maxEnergy down by
        // speedPenalty percent. Stage 2 with 10 and 10 turns 20 into 24 and 30 into 24.
        this.upgradeCooldown = this.upgradeCooldown * (100 + this.upgradeStage * this.healthGrowth) / 100;
        this.maxEnergy = Board.getNpcStat(this.type, 5);
        this.maxEnergy = this.maxEnergy * (100 - this.upgradeStage * this.speedPenalty) / 100;
    }

    public final void resetAnim() {
        // Re-selects the idle or walk animation after the slowed state changes. Other steps keep
        // theirs.
        switch(this.actionStep) {
            case 0:
                this.setIdleAnim();
                return;
            case 1:
                this.setWalkAnim();
            default:
        }
    }

    public final void checkTarget() {
        // Only type 11 relays; every other unit keeps linkedTarget at -1.
        if (this.type != 11) {
            this.linkedTarget = -1;
        } else if (this.targetId == -1) {
            this.linkedTarget = -1;
        } else {
            GameEntity target;
            if ((target = Board.entityById(this.targetId)) == null) {
                this.linkedTarget = -1;
            } else {
                if (target.kind == 5) {
                    if (((Unit)target).health <= 0) {
                        this.linkedTarget = -1;
                        return;
                    }
                } else if (target.kind == 6 && ((Building)target).supply <= 0) {
                    this.linkedTarget = -1;
                    return;
                }

                // Relay search: picks the same-type, same-team ally aimed at the same target that
                // stands strictly closer to it, lies within half of stat 4 of this unit, can see
                // the target and has a link of its own. The recursive checkTarget always moves to
                // a unit nearer the target, so the recursion ends.
                int bestDistance = Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY);
                int bestId = -1;

                for(int index = 0; index < 64; ++index) {
                    Unit ally;
                    if (Board.entityActive[index] == 1 && (ally = (Unit)Board.entityAt(index)).type == this.type && ally.targetId == this.targetId && ally.team == this.team) {
                        int allyToTarget = Math.abs(target.posX - ally.posX) + Math.abs(target.posY - ally.posY);
                        int allyToSelf = Math.abs(this.posX - ally.posX) + Math.abs(this.posY - ally.posY);
                        if (allyToSelf <= Board.getNpcStat(this.type, 4) / 2 && allyToTarget < bestDistance && TileMap.canReach(ally, target, 10) && ally.getId() != this.getId()) {
                            ally.checkTarget();
                            if (ally.linkedTarget != -1) {
                                bestDistance = allyToTarget;
                                bestId = ally.getId();
                            }
                        }
                    }
                }

                // linkedTarget ends as an ally id, as -2 when no relay exists but this unit can
                // reach and see the target itself, or as -1 when neither holds. Callers test "> 0"
                // or ">= 0", so -2 never counts as a relay.
                this.linkedTarget = bestId;
                if (this.linkedTarget == -1 && Math.abs(target.posX - this.posX) + Math.abs(target.posY - this.posY) <= this.searchRange && TileMap.canReach(this, target, 10)) {
                    this.linkedTarget = -2;
                }

            }
        }
    }

    public final int findLeader() {
        this.checkTarget();
        int leaderId = this.getId();
        Unit current = this;
        if (this.linkedTarget > 0) {
            leaderId = this.linkedTarget;
            current = (Unit)Board.entityById(this.linkedTarget);
        }

        if (current == null) {
            return this.getId();
        } else {
            // Follows the relay chain to the unit at its end. Returns the unit's own id when a
            // link points to a dead or missing unit, or when the chain reaches the unit's own id.
            do {
                if (current.linkedTarget <= 0) {
                    return leaderId;
                }

                if (current == null) {
                    leaderId = this.getId();
                    break;
                }

                if (leaderId == this.getId()) {
                    return leaderId;
                }

                leaderId = current.linkedTarget;
                current = (Unit)Board.entityById(current.linkedTarget);
            } while(current != null && current.health > 0);

            leaderId = this.getId();
            return leaderId;
        }
    }

    /**
     * regenTimer climbs to 42 and stops there. Any value below 42 means a shield exists, at least
     * 0; reaching 42 removes it (-1). Shield grows 3 every 14 ticks up to 30, so a single reset
     * with no refresh yields at most 9 points before it expires.
     */
    public final void tickRegen() {
        if (this.regenTimer < 42) {
            ++this.regenTimer;
        }

        if (this.shieldPoints >= 0) {
            if (this.regenTimer == 42) {
                this.shieldPoints = -1;
            }
        } else if (this.regenTimer < 42) {
            this.shieldPoints = 0;
        }

        ++this.idleTick;
        if (this.idleTick >= 14 && this.shieldPoints >= 0) {
            this.shieldPoints += 3;
            if (this.shieldPoints > 30) {
                this.shieldPoints = 30;
            }

            this.idleTick = 0;
        }

    }

    public final void rallyAllies() {
        byte index = 0;
        while(index < 64) {
            Unit ally;
            int distanceSq;
            // Squared distance under 10000 means within 100 pixels.
            if (Board.entityActive[index] == 1 && (ally = (Unit)Board.entityAt(index)) != null && ally.health > 0 && ally.team == this.team && (distanceSq = (this.posX - ally.posX) * (this.posX - ally.posX) + (this.posY - ally.posY) * (this.posY - ally.posY)) < 10000) {
                ally.resetIdle();
            }

            ++index;
        }

    }

    public final void resetIdle() {
        this.regenTimer = 0;
    }

    public final void relocate() {
        // Searches within 16 tiles of the current tile (6-pixel tiles) and moves to the free
        // tile's centre.
        if (TileMap.findFreeCell(this.posX / 6, this.posY / 6, 16)) {
            this.setPosition(TileMap.foundX * 6 + 3, TileMap.foundY * 6 + 3);
            this.updatePath();
        }

    }
}
