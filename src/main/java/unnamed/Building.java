package unnamed;

import java.io.IOException;

/**
 * A board entity of kind 6 in pool slots 64-159. Its stats come from the building table of its
 * level (faction): Board.getBuildingStat(level, type, column), where column 0 is the health, 1 the
 * sprite set, 2 the mask of unit types it produces, 3 the requirements, 10 the range, 11 the
 * weapon (-1 none), 12 the ticks between shots, 15 the cost and 19 the sabotage delay.
 */
public final class Building extends GameEntity {
    public byte type;
    public byte team;
    public byte level;
    public short health;
    public short maxHealth;
    public boolean needsRepair;
    public boolean isRevealed;
    public boolean isHovered;
    public int[] bounds;
    public int productionMask;
    public int alertTicks;
    public int alertSize;
    public boolean alerted;
    public int damageMultiplier;
    public short buildSlot;
    private int weapon;
    private int range;
    private int fireDelay;
    private int buildType;

    public Building(int slot) {
        super(slot);
        this.release();
    }

    public final void release() {
        this.key = 0;
        this.kind = 6;
        this.type = 0;
        this.team = 0;
        this.level = 0;
        this.health = 0;
        this.maxHealth = 0;
        this.needsRepair = false;
        this.isRevealed = false;
        this.isHovered = false;
        this.bounds = new int[4];
        this.productionMask = 0;
        this.alertTicks = -1;
        this.alertSize = 0;
        this.alerted = false;
        this.damageMultiplier = 1;
        this.buildSlot = -1;
        this.weapon = -1;
        this.buildType = -1;
        this.flags = 0;
    }

    /**
     * Reads three bytes after the shared key and position: type, team, level.
     */
    public final void readSaveState(DataReader reader) throws IOException {
        this.type = (byte)(reader.read() & 255);
        this.team = (byte)(reader.read() & 255);
        this.level = (byte)(reader.read() & 255);
    }

    public final void loadTypeStats() {
        this.maxHealth = this.health = (short)Board.getBuildingStat(this.level, this.type, 0);
        this.spriteSetIndex = Board.getBuildingStat(this.level, this.type, 1);
        this.productionMask = Board.getBuildingStat(this.level, this.type, 2);
        this.range = Board.getBuildingStat(this.level, this.type, 10);
        this.weapon = Board.getBuildingStat(this.level, this.type, 11);
        this.fireDelay = Board.getBuildingStat(this.level, this.type, 12);
        this.drawLayer = 2;
        this.damageMultiplier = 1;
        this.alertTicks = -1;
        this.alerted = false;
        this.needsRepair = false;
        this.isHovered = false;
        this.isRevealed = false;
        this.buildSlot = -1;
        this.buildType = -1;
        this.cooldown = 0;
        this.setAnimation(0);
    }

    /**
     * Counts the building and its power (table column 4 produced, 5 used), blocks its footprint
     * cells and, for team 0, reveals the fog around it.
     */
    public final void spawn() {
        Board.addTypeCount(6, this.type, this.team);
        if (this.team == 0) {
            ++Board.playerBuildingCount;
            this.isRevealed = true;
            if (Game.fogOfWar) {
                Board.revealCirclePixels(this.posX, this.posY, this.range > 0 ? this.range : 48);
            }
        } else if (this.team == 1) {
            ++Board.enemyBuildingCount;
        }

        this.countPower(1);
        Board.stampFootprint(this.posX, this.posY, this.level * 10 + this.type);
    }

    /**
     * Adds (sign 1) or removes (sign -1) the power the building produces (table column 4) and uses
     * (column 5): team 0's in playerPowerProduced and playerPowerUsed, team 1's in
     * enemyPowerProduced and enemyPowerUsed.
     */
    private void countPower(int sign) {
        int produced = sign * Board.getBuildingStat(this.level, this.type, 4);
        int used = sign * Board.getBuildingStat(this.level, this.type, 5);
        if (this.team == 0) {
            Board.playerPowerProduced += produced;
            Board.playerPowerUsed += used;
        } else if (this.team == 1) {
            Board.enemyPowerProduced += produced;
            Board.enemyPowerUsed += used;
        }
    }

    public final void setRevealed(boolean active) {
        this.isRevealed = active;
    }

    /**
     * Per tick: the radar ring, a finished unit leaving the building, the ore type 2 draws on,
     * and shots of armed types.
     */
    public final void tick() {
        this.advanceFrame();
        this.bounds = GameUtil.copyBounds(this.bounds, this.getRect());
        if (this.alertTicks >= 0) {
            --this.alertTicks;
        }

        if (this.health <= 0) {
            return;
        }

        if (this.buildType >= 0 && Board.cooldowns[this.team][this.type] <= 0) {
            byte mode = 0;
            if (this.team == 0) {
                mode = (byte)BattleScreen.cursor;
            }

            Board.spawnUnit(this.buildType, this.posX, this.posY + 12, this.team, 4, mode);
            this.buildType = -1;
        }

        // type 2 draws on the ore object it stands on and pays its team what it took, at the rate an
        // owned kind-13 site of type 0 pays: 10 every 20 ticks
        GameEntity ore;
        if (this.type == 2 && --this.cooldown <= 0 && (ore = Board.findNearestOre(this.posX, this.posY, 8)) != null) {
            this.cooldown = 20;
            if (this.team == 0) {
                Board.playerMoney += ore.extractOre(10);
            } else if (this.team == 1) {
                Board.enemyMoney += ore.extractOre(10);
            }
        }

        if (this.weapon >= 0 && --this.cooldown <= 0) {
            GameEntity target;
            if ((target = this.findTarget(this.team, this.range, this.range, -1, 16)) != null) {
                this.facing = this.directionOf(target.posX - this.posX, target.posY - this.posY);
                this.launchAttack(this.team, this.weapon, -1, target.getId(), this.posX, this.posY);
                this.cooldown = this.fireDelay;
            }
        }
    }

    /**
     * Draws the sprite and, while hovered, the health bar; the hover mark lasts one frame.
     */
    public final void draw(GraphicsWrapper graphics) {
        this.drawSprite(graphics);
        if (this.isHovered && this.health > 0) {
            int x = this.posX - 10 - CameraController.curX + Game.offsetX;
            int y = this.bounds[GameUtil.BOUND_MIN_Y] - 4 - CameraController.curY + Game.topBarHeight;
            if (this.team == 0) {
                graphics.setColor(700682);
            } else if (this.team == 2) {
                graphics.setColor(16776960);
            } else {
                graphics.setColor(16711680);
            }

            if (this.maxHealth > 0) {
                graphics.fillRect(x, y, this.health * 20 / this.maxHealth, 3);
            }

            graphics.setColor(0);
            graphics.drawRect(x - 1, y - 1, 21, 4);
        }

        this.isHovered = false;
    }

    /**
     * Takes damage after the armour of unit type 3's column 3. Overrides GameEntity.takeDamage,
     * which dispatches here, so it must not call it back.
     */
    public final void takeDamage(int damage, int damageType, int sourceId) {
        if (this.health <= 0) {
            return;
        }

        if (this.team == 0) {
            if (this.alertTicks < 0) {
                this.alerted = false;
            }

            this.alertTicks = 30;
            this.alertSize = 0;
            if (Game.isCheatActive(3)) {
                return;
            }
        } else {
            this.alerted = true;
        }

        int finalDamage = damage * Unit.damageFactors[damageType][3] >> 6;
        this.health = (short)(this.health - finalDamage);
        GameEntity source;
        if ((source = Board.entityById(sourceId)) != null && source.kind == 5) {
            ((Unit)source).addXp(this.health, finalDamage, this.level, 6, this.type);
        }

        if (this.health <= this.maxHealth / 2) {
            this.needsRepair = true;
        }

        if (this.health <= 0) {
            this.health = 0;
            this.setState(3);
        }
    }

    /**
     * State 3 destroys the building: it undoes spawn's counts and power, frees its footprint and
     * build spot, explodes and leaves the board.
     */
    public final void setState(int state) {
        if (state != 3) {
            return;
        }

        Board.removeTypeCount(6, this.type, this.team);
        if (this.team == 0) {
            --Board.playerBuildingCount;
            ++Board.statCounters[5];
        } else if (this.team == 1) {
            --Board.enemyBuildingCount;
            ++Board.statCounters[4];
        }

        this.countPower(-1);

        // the footprint becomes ground to build on again: the ore object's class 6 under type 2, else 1
        Board.fillFootprint(this.posX, this.posY, this.level * 10 + this.type, this.type == 2 ? 6 : 1);
        if (this.buildSlot >= 0) {
            SaveSlots.buildSpots[this.buildSlot + 4] = 0;
        }

        this.spawnExplosion(3, 16, true, 0, 0, 0);
        Board.removeEntity(this);
    }

    public final void onRepaired() {
        this.setAnimation(0);
    }

    public final boolean canSelect(boolean playerOnly) {
        if (this.health > 0) {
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
     * Pays unit stat 10 and starts the production timer of this building type from unit stat 22;
     * tick releases the unit when the timer has run out.
     */
    public final void startBuild(int unitType) {
        if (this.team == 0) {
            Board.playerMoney -= Board.getUnitStat(unitType, 10);
        } else if (this.team == 1) {
            Board.enemyMoney -= Board.getUnitStat(unitType, 10);
        }

        Board.cooldowns[this.team][this.type] = (short)Board.getUnitStat(unitType, 22);
        this.buildType = unitType;
    }

    /**
     * Sells the building: half its cost goes back to the player, then it is destroyed.
     */
    public final void sell() {
        if (this.team == 0) {
            Board.playerMoney += Board.getBuildingStat(this.level, this.type, 15) / 2;
        }

        this.health = 0;
        this.setState(3);
    }
}
