/*
 * Each instance is one pooled board slot, and its integer kind decides how it behaves. readState,
 * startAction, onEnter, tickAction, render, drawOverlay, takeDamage and handleContact all switch
 * on kind: kinds 5 and 6 go to the Unit and Building subclasses by cast, and the other kinds are
 * handled here. setKind resets the slot and sizes the per-kind shortData and intData arrays that
 * most later methods index, so it must run before them. Short-lived effects such as shots, bolts,
 * links, beams, trails, drops, flyovers, strikes and explosions come from Board.allocateEntity,
 * are set up by a start or init method, advance once per tickAction call and remove themselves
 * through Board.removeEntity. Several effects drive a separate trail entity by slot number,
 * updating and drawing it themselves, while the static label buffers and Sprite.scratchBounds
 * serve as shared scratch space.
 */
package unnamed;

import java.io.IOException;

public class GameEntity {
    /**
     * Shared by all entities and advanced only through nextId. It is public, so other code can
     * also read or reset it directly.
     */
    public static short idCounter = 0;
    /**
     * A scratch text buffer shared by every entity. drawOverlay reloads it on each call, so its
     * contents belong only to the label currently being drawn.
     */
    private static TextBuffer labelText;
    /**
     * Filled by TextRenderer.wrapText in drawOverlay and replaced by its return value. The first
     * entry is passed to drawWrapped as its fourth argument.
     */
    public static short[] labelLines = new short[128];
    /**
     * getId places idHigh in the upper 16 bits and idLow in the lower 16 bits. idLow is the slot
     * number given to the constructor, and code that calls Board.entityAt with a stored short uses
     * this value.
     */
    public short idHigh;
    public short idLow;
    /**
     * Picks the behaviour in every dispatch switch, and -1 marks a free slot. The kind 5 and 6
     * branches cast this to Unit and Building, so an entity with either kind must be an instance
     * of that subclass or the cast throws ClassCastException.
     */
    public int kind;
    /**
     * Loaded from saved state in readState and cleared by destroy. Board.findEntityByKey looks
     * entities up by kind and this value, which linkGates and restoreCargo use to turn saved
     * references into live entities.
     */
    public int key;
    /**
     * A bit field. Bits 0-2 (mask 7) are passed to the sprite draw calls. 1 also picks footprint
     * 20 or 21 for gates, 8 freezes tickAction, 16 hides the entity in render, 32 marks an ended
     * animation, 128 lets default kinds animate, 512 lets a kind 2 effect remove itself when its
     * animation ends, 2048 holds the last frame, 8192 leaves out the screen offsets and 0x8000
     * hides the entity from findTarget.
     */
    public int flags;
    public int posX;
    public int posY;
    /**
     * A direction from 0 to 7 as produced by directionOf. 0 is negative dy, 2 positive dx, 4
     * positive dy and 6 negative dx, and the odd values are the diagonals between their
     * neighbours.
     */
    public byte facing;
    public int drawLayer;
    /**
     * Phase value whose meaning depends on kind. Mines (7) keep a strength that armMine negates
     * when triggered. Gates (8) keep the mode set by setMode. Flyovers count their firing steps,
     * and kind 115 keeps its slide phase. setKind sets it to -1.
     */
    public int actionStep;
    /**
     * A general per-kind tick counter. Mines count down to their blast, while bolts, links, beams
     * and strikes count up to their end.
     */
    public int cooldown;
    /**
     * Per-kind storage allocated by setKind, or replaced by initTrail and startBeam for trails. It
     * is null for kinds that get no array, so only the matching kind's methods may touch it.
     */
    public short[] shortData;
    /**
     * Per-kind integer storage allocated by setKind. It is null for kinds that do not use it.
     */
    public int[] intData;
    /**
     * Pixels between the entity's y and the label, set by drawOverlay for each kind before it
     * draws.
     */
    public int labelOffset;
    /**
     * The text id drawOverlay loads. Kind 9 keeps its previous value when neither gate link
     * exists.
     */
    public int labelTextId;
    /**
     * Index into GameData.sprites. Negative values make drawSprite draw nothing and stop default
     * kinds from animating, but methods that index the sprite table directly need a valid value.
     */
    public int spriteSetIndex;
    public int animId;
    public int animFrame;
    /**
     * Ticks left on the current frame. At 0, advanceFrame stops stepping and isFrameDone reports
     * true.
     */
    public int animTimer;

    /**
     * The + runs before the &, so the counter goes 1 to 4095 and then wraps to 0. Example: 4095
     * plus 1 is 4096, and masking with 4095 gives 0. The new value is stored back and returned.
     */
    public static final short nextId() {
        return idCounter = (short)(idCounter + 1 & 4095);
    }

    /**
     * The slot number becomes idLow, while idHigh stays 0. kind starts at 0 rather than the free
     * marker -1, and actionStep is left at its default 0.
     */
    public GameEntity(int slot) {
        this.idLow = (short)slot;
        this.kind = 0;
        this.key = 0;
        this.flags = 0;
        this.posX = 0;
        this.posY = 0;
        this.drawLayer = 0;
        this.cooldown = 0;
        this.intData = null;
        this.shortData = null;
        this.spriteSetIndex = 0;
        this.animId = 0;
        this.animFrame = 0;
        this.animTimer = 0;
        this.facing = 0;
        this.labelOffset = 0;
        this.labelTextId = 0;
    }

    /**
     * Marks the slot free with kind -1, which destroy skips. actionStep is left alone here; setKind
     * sets it.
     */
    public final void reset() {
        this.kind = -1;
        this.key = 0;
        this.flags = 0;
        this.posX = 0;
        this.posY = 0;
        this.drawLayer = 0;
        this.cooldown = 0;
        // Dropping both arrays means the new kind only has the storage setKind allocates for it
        // afterwards.
        this.intData = null;
        this.shortData = null;
        this.spriteSetIndex = 0;
        this.animId = 0;
        this.animFrame = 0;
        this.animTimer = 0;
        this.facing = 0;
        this.labelOffset = 0;
        this.labelTextId = 0;
    }

    /**
     * Only a real kind change resets the slot and allocates fresh arrays. Calling it with the
     * current kind keeps all data and arrays but still clears actionStep, spriteSetIndex and flags
     * below. Kinds without a case end up with both arrays null.
     */
    public final void setKind(int newKind) {
        if (this.kind != newKind) {
            this.reset();
            switch(newKind) {
            case 2:
                // Kind 2 keeps a frame value in [0] and a start delay in [1], starting at -1 and
                // 0. loadFullState overwrites both, and updateSpawn counts [1] down.
                this.intData = new int[2];
                this.intData[0] = -1;
                this.intData[1] = 0;
                break;
            case 9:
                // Kind 9 holds two gate references. readState fills them with keys, linkGates
                // turns them into slot numbers, and -1 means no link.
                this.shortData = new short[2];
                break;
            case 10:
                // Kind 10 keeps its ore amount in [0], which readState loads and extractOre
                // spends.
                this.intData = new int[1];
                break;
            case 11:
                // Kind 11 uses shortData as [0] variant, [1] owner (2 for none), [2] current
                // value, [3] maximum, [4] passenger count and [5] capacity. intData holds
                // passenger ids from [0] and each passenger's saved mode at 8 + seat, so seats 0
                // to 7 fit.
                this.shortData = new short[6];
                this.intData = new int[16];
                break;
            case 13:
                // Kind 13 uses [0] type, [1] owner, [2] maximum, [3] current value and [4] a
                // bar-request value that drawWithLoad clears on each draw.
                this.shortData = new short[5];
                this.shortData[4] = 0;
                break;
            case 103:
                // Kind 103 shots use all 16 values, with the layout set by startAttack.
                this.shortData = new short[16];
                break;
            case 104:
                // Kind 104 bolts keep their end point in [0] and [1].
                this.shortData = new short[2];
                break;
            case 105:
                // Kind 105 banners keep style, lifetime, text id and alignment bits.
                this.shortData = new short[4];
                break;
            case 106:
                // Kind 106 drops keep their phase in [0], the phase 2 tick count in [1], the
                // falling y in [2] and the fall speed in [3].
                this.intData = new int[6];
                break;
            case 109:
                // Kind 109 links keep effect, start x and y, end x and y, and a chained flag.
                this.shortData = new short[6];
                break;
            case 110:
            case 111:
                // Both flyover kinds share one 16-value layout, filled by startCharge or
                // startTurn.
                this.shortData = new short[16];
                break;
            case 112:
                // Two header values plus one unit id per slot allowed by power 2 stat 3, the same
                // stat startRepair reads for its list length.
                this.intData = new int[2 + Board.getPowerStat(2, 3)];
                break;
            case 113:
                // Kind 113 beams keep effect, both end points and the slot of their trail in [5].
                this.shortData = new short[6];
                break;
            case 114:
                // Kind 114 strikes keep the bolt's start point in [0] and [1].
                this.shortData = new short[3];
                break;
            case 115:
                // Kind 115 keeps four x, y pairs, one per sliding part.
                this.shortData = new short[8];
                break;
            default:
                break;
            }
        }

        // These run on every call, even without a kind change, so the entity always restarts with
        // no phase, no sprite and no flags.
        this.kind = newKind;
        this.actionStep = -1;
        this.spriteSetIndex = -1;
        this.flags = 0;
    }

    /**
     * Free slots (kind -1) are skipped. Otherwise the key is cleared, units drop their combat
     * state and buildings release themselves. kind and the other fields are left as they are.
     */
    public final void destroy() {
        if (this.kind == -1) {
            return;
        }
        this.key = 0;
        switch(this.kind) {
        case 5:
            ((Unit)this).resetCombat();
            break;
        case 6:
            ((Building)this).release();
            return;
        default:
            break;
        }
    }

    /**
     * Reads the key and position, then the kind's own fields in a fixed order that defines the
     * save layout for that kind. setKind must already have allocated the arrays that cases 9, 10,
     * 11 and 13 write into.
     */
    public final void readState(DataReader in) throws IOException {
        this.key = in.readShort();
        // Java evaluates arguments left to right, so x is read before y. Going through setPosition
        // lets a unit report its move to Triggers.
        this.setPosition(in.readShort(), in.readShort());
        switch(this.kind) {
        case 0:
        case 1:
            this.spriteSetIndex = in.read();
            this.animId = in.read();
            // OR keeps any bits already set; setKind clears flags to 0 beforehand.
            this.flags |= in.read();
            this.drawLayer = in.read();
            // Kind 1 also reads a fixed frame, which render applies to the shared sprite just for
            // its own draw.
            if (this.kind == 1) {
                this.animFrame = in.read();
                return;
            }
            break;
        case 2:
            this.spriteSetIndex = in.read();
            this.animId = in.read();
            this.flags |= in.read();
            this.drawLayer = in.read();
            return;
        case 5:
            ((Unit)this).readSaveState(in);
            return;
        case 6:
            ((Building)this).readSaveState(in);
            return;
        case 7:
            this.actionStep = in.read();
            return;
        case 8:
            this.actionStep = in.read();
            this.flags |= in.read();
            return;
        case 9:
            this.shortData[0] = in.readShort();
            this.shortData[1] = in.readShort();
            return;
        case 10:
            // Kind 10 value consumed by extractOre, from 0 to 65535.
            this.intData[0] = in.readUnsignedShort() & 0xffff;
            return;
        case 11:
            this.readConfig(in);
            return;
        case 13:
            // The byte cast maps stored values 128 to 255 onto -128 to -1, so a stored 255 gives
            // -1.
            this.shortData[0] = (byte)in.read();
            this.shortData[1] = (byte)in.read();
            // The maximum and the current value both get the saved value, so the pickup starts
            // full.
            this.shortData[2] = this.shortData[3] = (short)(in.readShort() & 0xffff);
            break;
        default:
            break;
        }
    }

    /**
     * Per-kind setup for a loaded entity. It fixes sprite sets and draw layers, resolves gate
     * keys, stamps ore footprints and clears carrier or pickup counters, and units and buildings
     * load their type stats.
     */
    public final void startAction() {
        switch(this.kind) {
        case 5:
            ((Unit)this).loadTypeStats();
            return;
        case 6:
            ((Building)this).loadTypeStats();
            return;
        case 7:
            // Mines always use sprite set 14 on layer 3.
            this.drawLayer = 3;
            this.spriteSetIndex = 14;
            return;
        case 8:
            this.spriteSetIndex = 4;
            this.drawLayer = 2;
            return;
        case 9:
            // Turns the saved keys in shortData into slot numbers of the linked kind 8 entities.
            this.linkGates();
            return;
        case 10:
            this.prepare();
            return;
        case 11:
            this.resetCargo();
            return;
        case 13:
            this.clearLoad();
            break;
        default:
            break;
        }
    }

    /**
     * Second per-kind hook. loadFullState calls it at its end, so kind 2 effects pass through it
     * as well, where they do nothing.
     */
    public final void onEnter() {
        switch(this.kind) {
        case 2:
            return;
        case 5:
            ((Unit)this).spawn();
            return;
        case 6:
            ((Building)this).spawn();
            return;
        case 8:
            // Reruns setMode for the stored actionStep without touching the tile map.
            this.reapplyMode();
            return;
        case 9:
            this.setAnimation(2);
            return;
        case 10:
            this.finish();
            return;
        case 11:
            this.restoreCargo();
            return;
        case 13:
            this.onCreated();
            break;
        default:
            break;
        }
    }

    /**
     * Runs once per tick. Flag 8 freezes every kind. Kinds 107 and 117 do nothing here, because
     * trails are advanced by the shot, beam or flyover that owns them. Kinds without a case, such
     * as 0, 1, 8, 9 and 14, only animate under the default rule.
     */
    public final void tickAction() {
        if ((this.flags & 8) != 0) {
            return;
        }
        switch(this.kind) {
        case 2:
            this.updateSpawn();
            return;
        case 5:
            ((Unit)this).tick();
            return;
        case 6:
            ((Building)this).tick();
            return;
        case 7:
            this.updateMine();
            return;
        case 10:
            this.updateOre();
            return;
        case 11:
            this.checkCargo();
            return;
        case 13:
            this.updateIncome();
            return;
        case 103:
            this.updateShot();
            return;
        case 104:
            this.updateBolt();
            return;
        case 105:
            this.updateBanner();
            return;
        case 106:
            this.updateDrop();
            return;
        case 107:
            return;
        case 109:
            this.updateLink();
            return;
        case 110:
        case 111:
            this.updateFlyover();
            return;
        case 112:
            this.updateRepair();
            return;
        case 113:
            this.updateBeam();
            return;
        case 114:
            this.updateStrike();
            return;
        case 115:
            this.updateSlide();
            return;
        case 117:
            return;
        default:
            // Default kinds animate only with flag 128 set and a sprite assigned.
            if ((this.flags & 128) != 0 && this.spriteSetIndex >= 0) {
                this.advanceFrame();
            }
            return;
        }
    }

    /**
     * Flag 16 hides any kind. Trails (107) and kind 117 draw nothing here, because their owners
     * draw trails. Kinds without a case fall back to drawSprite, which draws nothing while
     * spriteSetIndex is negative.
     */
    public final void render(GraphicsWrapper g) {
        if ((this.flags & 16) != 0) {
            return;
        }
        switch(this.kind) {
        case 0:
            // Kind 0 draws its animation through drawBasic without a frame index.
            this.drawBasic(g);
            return;
        case 1:
            // Sprites are shared, so the animation step is set only for this draw and reset
            // to 0 right after.
            GameData.sprites[this.spriteSetIndex].animStep = this.animFrame;
            this.drawBasic(g);
            GameData.sprites[this.spriteSetIndex].animStep = 0;
            return;
        case 2:
            this.drawIfIdle(g);
            return;
        case 5:
            // While fogOfWar, an enemy unit stays hidden until Board.measureRevealedPercent of its box
            // reaches 40; team 0 shows at once. Once seen, isRevealed stays true and the test is
            // skipped.
            if (Game.fogOfWar) {
                Unit unit;
                if (!(unit = (Unit)this).isRevealed && (unit.team == 0 || Board.measureRevealedPercent(this.getRect()) >= 40)) {
                    unit.isRevealed = true;
                }
                if (unit.isRevealed) {
                    unit.draw(g);
                    return;
                }
                // An unrevealed unit leaves the switch without drawing anything.
                break;
            }
            ((Unit)this).draw(g);
            return;
        case 6:
            // Buildings follow the same reveal rule as units.
            if (Game.fogOfWar) {
                Building building;
                if (!(building = (Building)this).isRevealed && (building.team == 0 || Board.measureRevealedPercent(this.getRect()) >= 40)) {
                    building.isRevealed = true;
                }
                if (((Building)this).isRevealed) {
                    ((Building)this).draw(g);
                    return;
                }
                break;
            }
            ((Building)this).draw(g);
            return;
        case 7:
            this.drawMine(g);
            return;
        case 10:
            this.drawOre(g);
            return;
        case 11:
            this.drawCarrier(g);
            return;
        case 13:
            this.drawWithLoad(g);
            return;
        case 14:
            this.drawOnMap(g);
            return;
        case 103:
            this.drawShot(g);
            return;
        case 104:
            this.drawBolt(g);
            return;
        case 105:
            this.drawBanner(g);
            return;
        case 106:
            this.drawDrop(g);
            return;
        case 107:
            return;
        case 109:
            this.drawLink(g);
            return;
        case 110:
        case 111:
            this.drawFlyover(g);
            return;
        case 113:
            this.drawBeamEffect(g);
            return;
        case 114:
            this.drawStrike(g);
            return;
        case 115:
            this.drawTargets(g);
            return;
        case 117:
            return;
        default:
            // Kinds 8, 9 and others without a case draw their current frame.
            this.drawSprite(g);
            break;
        }
    }

    /**
     * Draws the label above the entity: buildings always, kinds 9, 10 and 13 only when selected
     * and their condition holds. labelText and labelLines are static and rebuilt on every call.
     */
    public final void drawOverlay(GraphicsWrapper g) {
        // Set to 1 for kinds whose label needs the selection check below.
        int show = 0;
        switch(this.kind) {
        case 6:
            // Example: a level 1 building of type 2 shows text 40 + 10 + 2 = 52.
            this.labelOffset = 30;
            this.labelTextId = 40 + ((Building)this).level * 10 + ((Building)this).type;
            labelText = TextRenderer.loadString(this.labelTextId, labelText);
            break;
        case 9:
            show = 1;
            this.labelOffset = 0;
            // Both links are checked and the last valid one decides the label. If neither exists,
            // labelTextId keeps its previous value.
            for (int i = 0; i <= 1; i++) {
                if (this.shortData[i] != -1) {
                    if (Board.entityAt(this.shortData[i]).actionStep == 1) {
                        this.labelTextId = 109;
                    } else {
                        this.labelTextId = 110;
                    }
                }
            }
            labelText = TextRenderer.loadString(this.labelTextId, labelText);
            break;
        case 10:
            // The ore label is only allowed over revealed ground.
            if (Board.isRevealedAt(this.posX, this.posY)) {
                show = 1;
            } else {
                show = 0;
            }
            this.labelOffset = 75;
            this.labelTextId = 117;
            labelText = TextRenderer.loadString(this.labelTextId, labelText);
            // Puts the remaining ore amount from intData[0] into the loaded text.
            labelText = labelText.insertNumber(this.intData[0]);
            break;
        case 13:
            show = 1;
            // Only a neutral pickup (owner 2) gets a label; an owned one returns before anything
            // is drawn.
            if (this.shortData[1] != 2) {
                return;
            }
            this.labelOffset = 94;
            // Example: a type 1 pickup shows text 104.
            this.labelTextId = 103 + this.shortData[0];
            labelText = TextRenderer.loadString(this.labelTextId, labelText);
            break;
        default:
            break;
        }

        // && binds tighter than ||, so buildings always draw their label, while the other kinds
        // need show set and their id to be the selected target.
        if (show != 0 && SelectionController.targetIndex == this.getId() || this.kind == 6) {
            int x;
            // Near the map's left edge (posX under 60) the label is pinned at screen x 62, and
            // near the right edge at 62 from the screen's right side. Only in between does it
            // follow the camera.
            if (this.posX < 60) {
                x = 62;
            } else if (this.posX > TileMap.pixelWidth - 60) {
                x = Game.screenWidth - 60 - 2;
            } else {
                x = this.posX - CameraController.curX + Game.offsetX;
            }
            // The label sits labelOffset pixels above the entity's camera-relative y.
            int y = this.posY - CameraController.curY + Game.topBarHeight - this.labelOffset;
            g.setColor(16777215);
            TextRenderer.setFont(Game.fonts[4]);
            // Wraps the text to a width of 120 and stores the line table back into the shared
            // labelLines.
            labelLines = TextRenderer.wrapText(labelText, labelLines, 120, (short)124);
            g.setColor(16711680);
            TextRenderer.drawWrapped(labelText, labelLines, 1, labelLines[0], x, y + 4, 1);
        }
    }

    /**
     * Restarts anim from frame 0 with that frame's duration and clears the end flag 32. The sprite
     * is read at once, so spriteSetIndex must already be valid.
     */
    public final void setAnimation(int anim) {
        this.animId = anim;
        this.animFrame = 0;
        this.animTimer = GameData.sprites[this.spriteSetIndex].getFrameDuration(this.animId, this.animFrame);
        this.flags &= -33;
    }

    /**
     * Counts animTimer down once per call, and when it reaches zero steps the frame and reloads
     * the timer from the new frame's duration. Example with 3 frames and flag 2048: after frame 2
     * ends the frame goes to 3, is pulled back to 2 and flag 32 is set, after which the 2080 test
     * stops all further updates.
     */
    public final void advanceFrame() {
        // flag 2048 holds the last frame, flag 32 marks the end of the animation
        if (this.animTimer != 0 && (this.flags & 2080) != 2080) {
            // Clearing 32 on every active step means a looping animation reports its end for only
            // one call.
            this.flags &= -33;
            this.animTimer--;
            if (this.animTimer <= 0) {
                Sprite sprite = GameData.sprites[this.spriteSetIndex];
                this.animFrame++;
                if (this.animFrame >= sprite.getFrameCount(this.animId)) {
                    if ((this.flags & 2048) != 0) {
                        this.animFrame--;
                    } else {
                        this.animFrame = 0;
                    }
                    this.flags |= 32;
                }
                this.animTimer = sprite.getFrameDuration(this.animId, this.animFrame);
            }
        }
    }

    /**
     * True when flag 32 is set or the timer is 0. Since advanceFrame clears 32 on its next step, a
     * looping animation counts as done only until then.
     */
    public final boolean isFrameDone() {
        if (this.animTimer != 0 && (this.flags & 32) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Uses the world position minus the camera, plus offsetX and topBarHeight unless flag 8192 is
     * set. Shots of weapons 9, 10 and 13 are drawn raised by the height in shortData[13].
     */
    public final void drawSprite(GraphicsWrapper g) {
        if (this.spriteSetIndex < 0) {
            return;
        }
        int x = this.posX - CameraController.curX;
        int y = this.posY - CameraController.curY;
        if ((this.flags & 8192) == 0) {
            x += Game.offsetX;
            y += Game.topBarHeight;
        }

        Sprite sprite = GameData.sprites[this.spriteSetIndex];
        if (this.kind == 103) {
            if (this.shortData[2] != 9 && this.shortData[2] != 13) {
                if (this.shortData[2] == 10) {
                    sprite.drawAnimFrame(this.animId, this.animFrame, x, y - this.shortData[13], this.flags & 7);
                    return;
                }
                sprite.drawAnimFrame(this.animId, this.animFrame, x, y, this.flags & 7);
                return;
            }
            sprite.drawAnimFrame(this.animId, this.animFrame, x, y - this.shortData[13], this.flags & 7);
            return;
        }
        sprite.drawAnimFrame(this.animId, this.animFrame, x, y, this.flags & 7);
    }

    /**
     * Places the current frame's box at posX and posY into the shared Sprite.scratchBounds and
     * returns that array, so the next placeBox call overwrites the result.
     */
    public final int[] getFrameRect() {
        Sprite sprite = GameData.sprites[this.spriteSetIndex];
        sprite.placeBox(sprite.getStepFrame(this.animId, this.animFrame), this.posX, this.posY, 0);
        return Sprite.scratchBounds;
    }

    /**
     * Same as getFrameRect but always uses frame 0 of the animation, so the box does not change as
     * the animation steps.
     */
    public final int[] getRect() {
        Sprite sprite = GameData.sprites[this.spriteSetIndex];
        sprite.placeBox(sprite.getStepFrame(this.animId, 0), this.posX, this.posY, 0);
        return Sprite.scratchBounds;
    }

    /**
     * Returns unit health, building health, or the current value of kinds 11 and 13. An empty
     * carrier gives 0, kind 7 gives 1, and other kinds give 0.
     */
    public final int getHealth() {
        switch(this.kind) {
        case 5:
            return ((Unit)this).health;
        case 6:
            return ((Building)this).health;
        case 7:
            return 1;
        case 11:
            if (this.hasCargo()) {
                return this.shortData[2];
            }
            return 0;
        case 13:
            return this.shortData[3];
        default:
            return 0;
        }
    }

    /**
     * The masks stop negative shorts from sign-extending. Example: idHigh 2 and idLow 5 give
     * 0x20005, which is 131077.
     */
    public final int getId() {
        return (this.idHigh & 0xffff) << 16 | this.idLow & 0xffff;
    }

    /**
     * Units report their old position to Triggers after moving.
     */
    public final void setPosition(int x, int y) {
        if (this.kind == 5) {
            int oldX = this.posX;
            int oldY = this.posY;
            this.posX = x;
            this.posY = y;
            // Triggers gets the old coordinates while the unit already stands at the new ones.
            Triggers.updateOccupancy((Unit)this, oldX, oldY);
            return;
        }
        this.posX = x;
        this.posY = y;
    }

    /**
     * Moves toward the point in shortData[0] and [1]. Returns 1 on arrival, snapping exactly onto
     * the point, and 0 after a partial step. It returns 2 without moving when checkTerrain is set
     * and the terrain at the next point is above 10. Distance is the sum of dx and dy.
     */
    public final int moveToward(int speed, boolean checkTerrain) {
        short targetX = this.shortData[0];
        short targetY = this.shortData[1];
        int dx = targetX - this.posX;
        int dy = targetY - this.posY;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int dist;
        // Within a summed distance of 4 the entity snaps and keeps its old facing.
        if ((dist = absX + absY) <= 4) {
            if (checkTerrain && TileMap.terrainAt(targetX, targetY) > 10) {
                return 2;
            }
            this.posX = targetX;
            this.posY = targetY;
            return 1;
        }
        this.facing = this.directionOf(dx, dy);
        // A speed that covers the remaining distance also snaps onto the target.
        if (dist <= speed) {
            if (checkTerrain && TileMap.terrainAt(targetX, targetY) > 10) {
                return 2;
            }
            this.posX = targetX;
            this.posY = targetY;
            return 1;
        }
        // steps are computed in 1/64 pixel units
        int major = absX > absY ? absX : absY;
        // Example: dx 30, dy -10 and speed 6 give major 30, stepX 384 (6 pixels) and stepY -128
        // (-2 pixels), so the longer axis moves exactly speed pixels and the other moves in
        // proportion.
        int stepX = (dx * speed << 6) / major;
        int stepY = (dy * speed << 6) / major;
        // Only whole pixels are stored, so the sub-pixel remainder is dropped every call. The
        // right shift rounds toward negative infinity.
        int newX = (this.posX << 6) + stepX >> 6;
        int newY = (this.posY << 6) + stepY >> 6;
        if (checkTerrain && TileMap.terrainAt(newX, newY) > 10) {
            return 2;
        }
        this.posX = newX;
        this.posY = newY;
        return 0;
    }

    /**
     * Returns current moved one step around the 8-direction ring toward target, taking the shorter
     * way. Example: current 1 and target 7 step to 0, then wrap to 7. When both ways are 4 long it
     * moves away from target's number, so 0 toward 4 gives 7.
     */
    public final byte turnToward(byte target, byte current) {
        if (current == target) {
            return current;
        }
        byte next;
        if (current > target) {
            if (current - target < 7 - current + target) {
                next = (byte)(current - 1);
            } else {
                next = (byte)(current + 1);
            }
        } else if (target - current < 7 - target + current) {
            next = (byte)(current + 1);
        } else {
            next = (byte)(current - 1);
        }
        // Wraps the stepped value back into 0 to 7.
        if (next > 7) {
            next = 0;
        }
        if (next < 0) {
            next = 7;
        }
        return next;
    }

    /**
     * Maps a vector to one of 8 directions: a straight direction when one axis is at least twice
     * the other, otherwise a diagonal. Example: dx 10 and dy 4 give 2, dx 10 and dy 6 give 3, and
     * a zero vector gives 2.
     */
    public final byte directionOf(int dx, int dy) {
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (dx >= 0) {
                if (Math.abs(dx) >= Math.abs(dy << 1)) {
                    return 2;
                }
                if (dy >= 0) {
                    return 3;
                }
                return 1;
            }
            if (Math.abs(dx) >= Math.abs(dy << 1)) {
                return 6;
            }
            if (dy >= 0) {
                return 5;
            }
            return 7;
        }
        if (dy >= 0) {
            if (Math.abs(dy) >= Math.abs(dx << 1)) {
                return 4;
            }
            if (dx >= 0) {
                return 3;
            }
            return 5;
        }
        if (Math.abs(dy) >= Math.abs(dx << 1)) {
            return 0;
        }
        if (dx >= 0) {
            return 1;
        }
        return 7;
    }

    /**
     * Negative amounts are dropped, which the area effects rely on when damage minus distance goes
     * below zero. Every other hit, even 0 or one on a kind without a case, first calls
     * Board.noteCombat.
     */
    public void takeDamage(int amount, int damageType, int sourceId) {
        if (amount < 0) {
            return;
        }
        Board.noteCombat();
        switch(this.kind) {
        case 5:
            ((Unit)this).applyDamage(amount, damageType, sourceId);
            return;
        case 6:
            ((Building)this).takeDamage(amount, damageType, sourceId);
            return;
        case 7:
            // Any hit on a mine arms it, whatever the amount.
            this.armMine(sourceId);
            return;
        case 8:
            this.takeGateHit(amount, damageType, sourceId);
            return;
        case 11:
            this.takeCarrierHit(amount, damageType, sourceId);
            return;
        case 13:
            this.takeHit(amount, damageType, sourceId);
            break;
        default:
            break;
        }
    }

    /**
     * Picks the cheapest target for team among entities closer than range in summed dx and dy.
     * Team 2 never searches. Units are scanned first; then, unless attackType excludes them,
     * buildings and kind 11 and 13 objects follow. The lowest targetCost wins, and ties keep the
     * earlier slot.
     */
    public final GameEntity findTarget(int team, int range, int baseCost, int attackType, int reachMode) {
        int bestCost = -1;
        int bestIndex = -1;
        boolean includeStructures = true;
        if (team == 2) {
            return null;
        }
        // slots 0-63 hold units, 64-159 buildings, 160-415 other objects
        for (int i = 0; i < 64; i++) {
            Unit unit;
            // carrierId -1 marks a unit that is not riding in a carrier, because loadUnit stores
            // the carrier id there. Dead units, team 2 and units with flag 0x8000 are skipped.
            if (Board.entityActive[i] == 1 && (unit = (Unit)Board.entities[i]).carrierId == -1 && unit.team != team && unit.team != 2 && unit.health > 0
                    && (unit.flags & 0x8000) == 0) {
                int dx = Math.abs(unit.posX - this.posX);
                int dy = Math.abs(unit.posY - this.posY);
                int dist;
                // canAttack takes the target first and this entity as the attacker.
                if ((dist = dx + dy) < range && canAttack(unit, this)) {
                    // A unit with camouflageTicks of 16 or more counts only when it is close (dx
                    // under 48, dy under 24). It is then returned at once, before any cost
                    // comparison, and its camouflageTicks restart; otherwise it is not considered
                    // at all.
                    if (unit.camouflageTicks >= 16) {
                        if (dx < 48 && dy < 24) {
                            unit.camouflageTicks = 0;
                            return unit;
                        }
                    } else if (TileMap.canReach(this, unit, reachMode)) {
                        // With attackType 5, only units whose own target is a type 5 unit are
                        // considered.
                        if (attackType == 5) {
                            GameEntity unitTarget;
                            if ((unitTarget = Board.entityById(unit.targetId)) == null || unitTarget.kind != 5 || ((Unit)unitTarget).type != 5) {
                                continue;
                            }
                            MenuScreen.disableVibrate();
                        }
                        int cost = this.targetCost(unit, range, baseCost, dist, reachMode);
                        if (bestCost < 0 || cost < bestCost) {
                            bestCost = cost;
                            bestIndex = i;
                            // Every unit that becomes the best so far gets showOrderLines false,
                            // even if a later one replaces it.
                            unit.showOrderLines = false;
                        }
                    }
                }
            }
        }

        // Attack types 4, 5, 6, 7 and 12 limit the search to units.
        if (attackType >= 0) {
            switch(attackType) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 12:
                includeStructures = false;
                break;
            default:
                break;
            }
        }

        if (includeStructures) {
            // Buildings and other objects are not passed through canAttack; only the unit scan
            // above applies it.
            for (int i = 64; i < 160; i++) {
                Building building;
                int dist;
                if (Board.entityActive[i] == 1 && (building = (Building)Board.entities[i]).team != team && building.team != 2 && building.health > 0 && (building.flags & 0x8000) == 0
                        && (dist = Math.abs(building.posX - this.posX) + Math.abs(building.posY - this.posY)) < range && TileMap.canReach(this, building, reachMode)) {
                    int cost = this.targetCost(building, range, baseCost, dist, reachMode);
                    if (bestCost < 0 || cost < bestCost) {
                        bestCost = cost;
                        bestIndex = i;
                    }
                }
            }

            for (int i = 160; i < 416; i++) {
                if (Board.entityActive[i] == 1) {
                    GameEntity other;
                    if ((other = Board.entities[i]).kind == 11) {
                        int dist;
                        // A carrier counts when it has an owner other than neutral and this team.
                        // There is no reach filter here, but targetCost charges more when the
                        // carrier cannot be reached.
                        if (!other.acceptsTeam(team) && (dist = Math.abs(other.posX - this.posX) + Math.abs(other.posY - this.posY)) < range) {
                            int cost = this.targetCost(other, range, baseCost, dist, reachMode);
                            if (bestCost < 0 || cost < bestCost) {
                                bestCost = cost;
                                bestIndex = i;
                            }
                        }
                    } else {
                        short owner;
                        int dist;
                        if (other.kind == 13 && (owner = other.shortData[1]) != 2 && owner != team
                                && (dist = Math.abs(other.posX - this.posX) + Math.abs(other.posY - this.posY)) < range) {
                            int cost = this.targetCost(other, range, baseCost, dist, reachMode);
                            if (bestCost < 0 || cost < bestCost) {
                                bestCost = cost;
                                bestIndex = i;
                            }
                        }
                    }
                }
            }
        }

        if (bestIndex != -1) {
            return Board.entities[bestIndex];
        }
        return null;
    }

    /**
     * Buildings (kind 6) may attack units and buildings. Units use the bit mask in unit stat 26:
     * bit 1 for units without capabilityFlags bit 256, bit 2 for units with that bit and for
     * buildings, bit 16 for kind 7 and bit 32 for kind 11. Any other attacker, or a null argument,
     * gives false.
     */
    public static final boolean canAttack(GameEntity target, GameEntity attacker) {
        if (attacker != null && target != null) {
            if (attacker.kind == 6) {
                if (target.kind != 5 && target.kind != 6) {
                    return false;
                }
                return true;
            }
            if (attacker.kind != 5) {
                return false;
            }
            // The bit mask comes from unit stat 26 of the attacker's type.
            int targetMask = Board.getUnitStat(((Unit)attacker).type, 26);
            switch(target.kind) {
            case 5:
                if ((((Unit)target).capabilityFlags & 256) != 0) {
                    if ((targetMask & 2) != 0) {
                        return true;
                    }
                    return false;
                }
                if ((targetMask & 1) != 0) {
                    return true;
                }
                return false;
            case 6:
                if ((targetMask & 2) != 0) {
                    return true;
                }
                return false;
            case 7:
                if ((targetMask & 16) != 0) {
                    return true;
                }
                return false;
            case 11:
                if ((targetMask & 32) != 0) {
                    return true;
                }
                return false;
            default:
                return false;
            }
        }
        return false;
    }

    /**
     * Lower is better. The attacker picks a row of 19 weights in Board.targetWeights: type * 19
     * for units, 304 for building type 5, 285 for building type 6, and row 0 for anything else.
     * The column is the target unit's type, 16 or 15 for building types 5 or 6, 17 for kind 11 and
     * 18 for kind 13. Targets not covered keep weight 1.
     */
    private int targetCost(GameEntity target, int range, int baseCost, int dist, int reachMode) {
        int row = 0;
        byte weight = 1;
        if (this.kind == 5) {
            row = ((Unit)this).type * 19;
        } else if (this.kind == 6) {
            switch(((Building)this).type) {
            case 5:
                row = 304;
                break;
            case 6:
                row = 285;
                break;
            default:
                break;
            }
        }

        switch(target.kind) {
        case 5:
            weight = Board.targetWeights[row + ((Unit)target).type];
            break;
        case 6:
            switch(((Building)target).type) {
            case 5:
                weight = Board.targetWeights[row + 16];
                break;
            case 6:
                weight = Board.targetWeights[row + 15];
                break;
            default:
                break;
            }
            break;
        case 11:
            weight = Board.targetWeights[row + 17];
            break;
        case 13:
            weight = Board.targetWeights[row + 18];
            break;
        default:
            break;
        }

        // Example: weight 2, baseCost 50 and dist 30 cost (50 << 6) / 2 = 1600 when reachable and
        // (80 << 6) / 2 = 2560 when not. Reachable targets closer than baseCost all cost the same,
        // so scan order decides among them.
        if (TileMap.canReach(this, target, reachMode)) {
            if (dist < baseCost) {
                return (baseCost << 6) / weight;
            }
            return (dist << 6) / weight;
        }
        return (baseCost + dist << 6) / weight;
    }

    /**
     * Handles a unit touching this entity. Buildings take a supply delivery and kind 9 toggles its
     * gates, both returning true. Carriers try to load the unit but still return false, and
     * pickups return whether they were captured.
     */
    public final boolean handleContact(GameEntity other) {
        switch(this.kind) {
        case 6:
            this.deliverSupply((Unit)other);
            return true;
        case 9:
            this.toggleGates();
            return true;
        case 11:
            this.loadUnit(other);
            break;
        case 13:
            return this.acceptPickup((Unit)other);
        default:
            break;
        }
        return false;
    }

    /**
     * Valid only on buildings. Unit types 4 and 5 set this team's cooldown for the building type
     * from building stat 19; type 6 empties the health and sets state 3.
     */
    public final boolean tryRecruit(Unit unit) {
        Building building = (Building)this;
        switch(unit.type) {
        case 4:
        case 5:
            MenuScreen.recordSession();
            // Writes the cooldown into Board.cooldowns for this building's team and type.
            Board.cooldowns[building.team][building.type] = (short)Board.getBuildingStat(building.level, building.type, 19);
            return true;
        case 6:
            building.health = 0;
            building.setState(3);
            return true;
        default:
            return false;
        }
    }

    /**
     * Works like loadState. For kind 2 it also stores frame and delay in intData and restarts the
     * animation counters, then runs the kind's onEnter hook.
     */
    public final void loadFullState(int x, int y, int spriteSet, int anim, int newFlags, int newDrawLayer, int frame, int delay) {
        this.posX = x;
        this.posY = y;
        this.spriteSetIndex = spriteSet;
        this.animId = anim;
        this.flags = newFlags;
        this.drawLayer = newDrawLayer;
        if (this.kind == 2) {
            this.animFrame = 0;
            this.animTimer = 0;
            this.intData[0] = frame;
            this.intData[1] = delay;
        }

        this.onEnter();
    }

    /**
     * While intData[1] is 0 or more the effect waits, counting down. When it is exactly 0 the
     * animation starts and the counter moves below zero. Example: delay 2 waits two ticks, starts
     * its animation on the third and animates from the fourth. With flag 512 the entity removes
     * itself once the animation is done.
     */
    public final void updateSpawn() {
        int delay;
        if ((delay = this.intData[1]) >= 0) {
            if (delay == 0) {
                this.setAnimation(this.animId);
            }
            delay--;
        } else {
            this.advanceFrame();
            if ((this.flags & 512) != 0 && this.isFrameDone()) {
                Board.removeEntity(this);
            }
        }
        this.intData[1] = delay;
    }

    /**
     * Hidden while the start delay still runs, so a delayed explosion only shows once updateSpawn
     * has taken the counter below zero.
     */
    public final void drawIfIdle(GraphicsWrapper g) {
        if (this.intData[1] >= 0) {
            return;
        }
        this.drawSprite(g);
    }

    /**
     * Draws via drawAnim with no frame index. For kind 1, render sets the sprite's animStep just
     * before this call and restores it after.
     */
    public final void drawBasic(GraphicsWrapper g) {
        int x = this.posX - CameraController.curX;
        int y = this.posY - CameraController.curY;
        if ((this.flags & 8192) == 0) {
            x += Game.offsetX;
            y += Game.topBarHeight;
        }
        GameData.sprites[this.spriteSetIndex].drawAnim(this.animId, x, y, this.flags & 7);
    }

    public final void loadState(int x, int y, int spriteSet, int anim, int newFlags, int newDrawLayer) {
        this.posX = x;
        this.posY = y;
        this.spriteSetIndex = spriteSet;
        this.animId = anim;
        this.flags = newFlags;
        this.drawLayer = newDrawLayer;
    }

    /**
     * Kind 14 always adds the screen offsets and ignores flag 8192.
     */
    public final void drawOnMap(GraphicsWrapper g) {
        if ((this.flags & 16) != 0) {
            return;
        }
        int x = this.posX - CameraController.curX + Game.offsetX;
        int y = this.posY - CameraController.curY + Game.topBarHeight;
        GameData.sprites[this.spriteSetIndex].drawAnim(this.animId, x, y, this.flags & 7);
    }

    /**
     * Sets up a kind 103 shot. shortData holds the target point [0-1], weapon [2], team [3],
     * damage [4], speed from weapon stat 2 [5], splash radius from stat 3 [6], target id [7-8] and
     * source id [9-10]. It also holds the arc decrement [11], climb rate [12] and height [13], the
     * trail slot [14] and the arrived flag [15].
     */
    public final void startAttack(int weapon, int team, int x, int y, int targetX, int targetY, int targetId, int damage, int sourceId) {
        this.drawLayer = 3;
        this.posX = x;
        this.posY = y;
        this.shortData[0] = (short)targetX;
        this.shortData[1] = (short)targetY;
        this.shortData[2] = (short)weapon;
        this.shortData[3] = (short)team;
        this.shortData[4] = (short)damage;
        this.shortData[5] = (short)Board.getWeaponStat(weapon, 2);
        this.shortData[6] = (short)Board.getWeaponStat(weapon, 3);
        this.shortData[7] = (short)(targetId & 0xffff);
        // The 32-bit ids are split into two shorts; updateShot joins them back with the low half
        // masked.
        this.shortData[8] = (short)(targetId >> 16);
        this.shortData[9] = (short)(sourceId & 0xffff);
        this.shortData[10] = (short)(sourceId >> 16);
        this.shortData[15] = 0;
        switch(weapon) {
        case 6: {
            GameEntity trail;
            if ((trail = Board.allocateEntity(107)) != null) {
                trail.initTrail((short)2, x, y, 0);
                this.shortData[14] = trail.idLow;
            } else {
                this.shortData[14] = -1;
            }
            this.spriteSetIndex = 36;
            this.facing = this.directionOf(targetX - x, targetY - y);
            return;
        }
        case 9:
        case 13: {
            // Weapons 9 and 13 land up to 14 pixels off the aimed point on each axis.
            this.shortData[0] = (short)(targetX + GameUtil.nextRandomRange(-14, 14));
            this.shortData[1] = (short)(targetY + GameUtil.nextRandomRange(-14, 14));
            this.shortData[13] = 0;
            this.shortData[11] = 1;
            int dx = Math.abs(targetX - x);
            int dy = Math.abs(targetY - y);
            int major = dx > dy ? dx : dy;
            // The starting climb rate comes from the number of ticks the flight takes, major
            // divided by speed, through GameUtil.scaleByHalf with [11].
            this.shortData[12] = (short)GameUtil.scaleByHalf(major / this.shortData[5], this.shortData[11]);
            GameEntity trail;
            if ((trail = Board.allocateEntity(107)) != null) {
                trail.initTrail((short)0, x, y, 0);
                this.shortData[14] = trail.idLow;
            } else {
                this.shortData[14] = -1;
            }
            this.spriteSetIndex = 12;
            this.setAnimation(20);
            // Clearing 2048 lets the flight animation loop instead of holding its last frame.
            this.flags &= -2049;
            return;
        }
        case 10: {
            this.shortData[13] = 0;
            // With a decrement of 0 the climb rate never changes, so the height grows by the same
            // amount every tick.
            this.shortData[11] = 0;
            int dx = Math.abs(targetX - x);
            int dy = Math.abs(targetY - y);
            int major = dx > dy ? dx : dy;
            this.shortData[12] = (short)GameUtil.scaleByHalf(major / this.shortData[5], this.shortData[11]);
            GameEntity trail;
            if ((trail = Board.allocateEntity(107)) != null) {
                trail.initTrail((short)1, x, y, 0);
                this.shortData[14] = trail.idLow;
            } else {
                this.shortData[14] = -1;
            }
            this.spriteSetIndex = 12;
            this.setAnimation(21);
            this.flags &= -2049;
            return;
        }
        case 12:
            this.spriteSetIndex = Board.getWeaponStat(weapon, 4);
            this.setAnimation(Board.getWeaponStat(weapon, 5));
            // Weapon 12 shots are drawn on layer 5 instead of 3.
            this.drawLayer = 5;
            return;
        default:
            this.spriteSetIndex = Board.getWeaponStat(weapon, 4);
            this.setAnimation(Board.getWeaponStat(weapon, 5));
            return;
        }
    }

    /**
     * Each tick it feeds the trail, advances the arc and moves. On the arrival tick it damages the
     * target if it still exists, adds splash when stat 3 is above 0, spawns an impact effect and
     * sets [15]. After that, shots with a trail wait for the trail to report ready before both are
     * removed, and the others go at once.
     */
    private void updateShot() {
        short weapon = this.shortData[2];
        // [15] stays set, so on later ticks moveToward still returns 1 but the arrival block is
        // not repeated.
        int arrived = this.shortData[15] == 1 ? 1 : 0;
        switch(weapon) {
        case 6:
            if (this.shortData[14] >= 0) {
                Board.entityAt(this.shortData[14]).updateTrail(this.posX, this.posY, 0);
            }
            break;
        case 9:
        case 10:
        case 13:
            if (this.shortData[14] >= 0) {
                Board.entityAt(this.shortData[14]).updateTrail(this.posX, this.posY, this.shortData[13]);
            }
            if (arrived == 0) {
                this.advanceFrame();
                this.shortData[13] += this.shortData[12];
                this.shortData[12] -= this.shortData[11];
            }
            break;
        case 12:
            if (arrived == 0) {
                this.advanceFrame();
            }
            break;
        default:
            break;
        }

        // Shots ignore terrain when moving.
        if (this.moveToward(this.shortData[5], false) == 1 && arrived == 0) {
            int damageType = Board.getWeaponStat(weapon, 1);
            int sourceId = this.shortData[9] & 0xffff | this.shortData[10] << 16;
            GameEntity target;
            // When the target id no longer resolves, only the splash damage is applied.
            if ((target = Board.entityById(this.shortData[7] & 0xffff | this.shortData[8] << 16)) != null) {
                target.takeDamage(this.shortData[4], damageType, sourceId);
            }
            if (this.shortData[6] > 0) {
                Board.damageArea(this.posX, this.posY, this.shortData[6], this.shortData[4], damageType, sourceId);
            }
            int impactAnim;
            if ((impactAnim = Board.getWeaponStat(weapon, 7)) >= 0) {
                GameEntity impact;
                if ((impact = Board.allocateEntity(2)) != null) {
                    // The impact uses sprite set stat 6 and animation stat 7, on layer 4 with no
                    // delay. Flag 512 makes it remove itself when its animation ends.
                    impact.loadFullState(this.posX, this.posY, Board.getWeaponStat(weapon, 6), impactAnim, 512, 4, -1, 0);
                }
                // Vibration happens only while Game.vibrationOn is set and Board.pauseState
                // is 0; every vibrate call in this class uses the same test.
                if (Game.vibrationOn && Board.pauseState == 0) {
                    if (weapon == 13) {
                        Game.player.vibrate(300);
                    } else if (weapon == 12) {
                        Game.player.vibrate(100);
                    }
                }
            }
            this.shortData[15] = 1;
            arrived = 1;
        }

        if (arrived == 0) {
            return;
        }
        // Weapons without a trail are removed at once after arrival.
        if (weapon != 9 && weapon != 13 && weapon != 10 && weapon != 6) {
            Board.removeEntity(this);
        } else {
            // A trail slot of -1 means no trail could be allocated, so nothing needs to finish
            // first.
            if (this.shortData[14] < 0) {
                Board.removeEntity(this);
                return;
            }
            GameEntity trail;
            if ((trail = Board.entityAt(this.shortData[14])).isReady()) {
                Board.removeEntity(trail);
                Board.removeEntity(this);
                return;
            }
        }
    }

    /**
     * Weapons 0, 2, 3, 15 and any weapon without a case draw nothing. Weapons 1, 5 and 12 draw
     * only the sprite. Weapons 6, 9, 10 and 13 also draw their trail.
     */
    private void drawShot(GraphicsWrapper g) {
        short weapon = this.shortData[2];
        switch(weapon) {
        case 0:
            return;
        case 1:
        case 5:
        case 12:
            this.drawSprite(g);
            return;
        case 2:
            return;
        case 3:
            return;
        case 6: {
            if (this.shortData[14] >= 0) {
                Board.entityAt(this.shortData[14]).drawTrail(g);
            }
            GameData.sprites[this.spriteSetIndex].drawAnim(4 + this.facing, this.posX, this.posY, 0);
            break;
        }
        case 9:
        case 13: {
            int dx = this.shortData[0] - this.posX;
            int dy = this.shortData[1] - this.posY;
            short height = this.shortData[13];
            // GameUtil.directionIndex gets the offset to the landing point and the climb rate. A
            // result of 16 draws nothing extra, and other results draw animation 26 plus that
            // index at the raised position.
            int dir = GameUtil.directionIndex(dx, dy, this.shortData[12]);
            Sprite sprite = GameData.sprites[this.spriteSetIndex];
            if (dir != 16) {
                sprite.drawAnim(26 + dir, this.posX + Game.offsetX - CameraController.curX, this.posY + Game.topBarHeight - CameraController.curY - height, 0);
            }
            if (this.shortData[14] >= 0) {
                Board.entityAt(this.shortData[14]).drawTrail(g);
            }
            this.drawSprite(g);
            return;
        }
        case 10: {
            int dx = this.shortData[0] - this.posX;
            int dy = this.shortData[1] - this.posY;
            short height = this.shortData[13];
            // Weapon 10 is a 7-pixel line pointing in the direction of travel, using the direction
            // tables in GameUtil.
            byte dir = this.directionOf(dx, dy);
            g.setColor(0);
            g.drawLine(this.posX + Game.offsetX - CameraController.curX, this.posY + Game.topBarHeight - CameraController.curY - height,
                    this.posX + Game.offsetX - CameraController.curX + GameUtil.dirTableX[dir] * 7,
                    this.posY + Game.topBarHeight - CameraController.curY - height + GameUtil.dirTableY[dir] * 7);
            if (this.shortData[14] >= 0) {
                Board.entityAt(this.shortData[14]).drawTrail(g);
            }
            this.drawSprite(g);
            return;
        }
        case 15:
            return;
        default:
            break;
        }
    }

    /**
     * Fires weapon at targetId from (fromX, fromY) plus the muzzle offset, and does nothing if
     * the id no longer resolves. Most weapons deal their damage at once and only add a visual. The
     * default case spawns a kind 103 shot that deals the damage on arrival, so when no slot is
     * free, that damage is lost.
     */
    public final void launchAttack(int team, int weapon, int damage, int targetId, int fromX, int fromY) {
        GameEntity target;
        if ((target = Board.entityById(targetId)) == null) {
            return;
        }
        if (this.kind == 5) {
            // These calls set Board.muzzleX and muzzleY, which are read right after.
            Board.computeUnitOffset(((Unit)this).type, this.facing);
        } else if (this.kind == 6) {
            Board.computeBuildingOffset(((Building)this).type, ((Building)this).level, this.facing);
        } else {
            Board.muzzleX = 0;
            Board.muzzleY = 0;
        }
        int startX = fromX + Board.muzzleX;
        int startY = fromY + Board.muzzleY;
        // A negative damage means the weapon's base damage, stat 0, is used.
        if (damage < 0) {
            damage = Board.getWeaponStat(weapon, 0);
        }
        switch(weapon) {
        case 0:
        case 2:
        case 7:
        case 15: {
            target.takeDamage(damage, Board.getWeaponStat(weapon, 1), this.getId());
            GameEntity impact;
            if ((impact = Board.allocateEntity(2)) != null) {
                // The impact effect sits 5 pixels above the target.
                impact.loadFullState(target.posX, target.posY - 5, 12, 1, 512, 4, -1, 0);
                return;
            }
            break;
        }
        case 3:
        case 4: {
            target.takeDamage(damage, Board.getWeaponStat(weapon, 1), this.getId());
            GameEntity bolt;
            if ((bolt = Board.allocateEntity(104)) != null) {
                bolt.initBolt(startX, startY, target.posX, target.posY);
                return;
            }
            break;
        }
        case 6: {
            target.takeDamage(damage, Board.getWeaponStat(weapon, 1), this.getId());
            GameEntity beam;
            if ((beam = Board.allocateEntity(113)) != null) {
                // The first beam hit on a unit is recorded once through MenuScreen.
                if (target.kind == 5 && !MenuScreen.beamHitDone) {
                    MenuScreen.markBeamHit();
                }
                beam.startBeam(weapon, startX, startY, target.posX, target.posY);
                return;
            }
            break;
        }
        case 8:
            target.takeDamage(damage, Board.getWeaponStat(weapon, 1), this.getId());
            return;
        case 11: {
            Unit shooter = (Unit)this;
            GameEntity link;
            if ((link = Board.allocateEntity(109)) != null) {
                link.launch(11, startX, startY, targetId, false, 0, 0);
            }
            // The shooter's carryAmount is added to this hit and then spent.
            int totalDamage = damage + shooter.carryAmount;
            shooter.carryAmount = 0;
            target.takeDamage(totalDamage, 0, this.getId());
            // When the shooter's relayId equals this target, the chain is skipped.
            if (shooter.relayId == targetId) {
                return;
            }
            // the hit jumps to at most four more enemies near the target
            int remaining = 4;
            for (int i = 0; i < 160; i++) {
                if (Board.entityActive[i] == 1) {
                    // The count is only checked when an active slot is reached, so the loop ends
                    // as soon as four extra targets have been linked.
                    if (remaining <= 0) {
                        return;
                    }
                    GameEntity other;
                    Unit otherUnit;
                    Building otherBuilding;
                    // Living enemy units and enemy buildings with health left qualify, and team 2
                    // is never chained to. Range is item stat 3 of weapon 11, measured from the
                    // first target, which is itself excluded.
                    if (((other = Board.entityAt(i)).kind == 5 ? (otherUnit = (Unit)other).health > 0 && otherUnit.team != team && otherUnit.team != 2
                            : other.kind != 6 || (otherBuilding = (Building)other).health > 0 && otherBuilding.team != team && otherBuilding.team != 2)
                            && Math.abs(target.posX - other.posX) + Math.abs(target.posY - other.posY) <= Board.getWeaponStat(11, 3)
                            && target.getId() != other.getId()) {
                        GameEntity chain;
                        if ((chain = Board.allocateEntity(109)) != null) {
                            chain.launch(11, target.posX, target.posY, other.getId(), true, 0, 0);
                        }
                        // Only a type 11 unit deals chain damage, a chainPercent share of the
                        // total. Example: 50 at 40 percent deals 20. Other shooters only draw the
                        // links.
                        if (this.kind == 5 && ((Unit)this).type == 11) {
                            other.takeDamage(totalDamage * ((Unit)this).chainPercent / 100, 0, this.getId());
                        }
                        remaining--;
                    }
                }
            }
            return;
        }
        case 14: {
            target.takeDamage(damage, Board.getWeaponStat(weapon, 1), this.getId());
            if (target.kind == 5) {
                ((Unit)target).lastHitType = 14;
            }
            GameEntity impact;
            if ((impact = Board.allocateEntity(2)) != null) {
                impact.loadFullState(target.posX, target.posY - 5, 12, 1, 512, 4, -1, 0);
                return;
            }
            break;
        }
        case 16: {
            GameEntity link = Board.allocateEntity(109);
            // Weapon 16 between two level 1 type 5 buildings of the same team only draws a link
            // and deals no damage.
            if (target.kind == 6 && this.kind == 6) {
                Building self = (Building)this;
                Building other = (Building)target;
                if (self.type == 5 && self.level == 1 && other.type == 5 && other.level == 1 && other.team == self.team) {
                    // The offset is recomputed for the direction from the other building toward
                    // this one and added to the link's end point.
                    Board.computeBuildingOffset(5, 1, this.directionOf(-other.posX + self.posX, -other.posY + self.posY));
                    if (link != null) {
                        link.launch(16, startX, startY, targetId, false, Board.muzzleX, Board.muzzleY);
                    }
                    return;
                }
            }
            Building self;
            if (this.kind == 6 && (self = (Building)this).type == 5 && self.level == 1) {
                // A level 1 type 5 building multiplies weapon 16 damage by its damageMultiplier.
                damage *= self.damageMultiplier;
            }
            if (link != null) {
                link.launch(16, startX, startY, targetId, false, 0, 0);
            }
            target.takeDamage(damage, 0, this.getId());
            return;
        }
        case 17: {
            target.takeDamage(damage, Board.getWeaponStat(weapon, 1), this.getId());
            GameEntity beam;
            if ((beam = Board.allocateEntity(113)) != null) {
                beam.startBeam(weapon, startX, startY, target.posX, target.posY);
                return;
            }
            break;
        }
        default: {
            GameEntity shot;
            // Other weapons travel as a kind 103 shot that carries the damage to the target.
            if ((shot = Board.allocateEntity(103)) != null) {
                shot.startAttack(weapon, team, startX, startY, target.posX, target.posY, targetId, damage, this.getId());
            }
            break;
        }
        }
    }

    /**
     * Only acts once armed (actionStep negative) and counts cooldown down. At exactly 0 it blasts
     * every active entity within a summed distance of 56 except itself and type 6 units, dealing
     * -actionStep * (100 - dist). Example: strength 2 at distance 20 deals 160. On the next tick
     * cooldown is -1 and the mine removes itself.
     */
    private void updateMine() {
        if (this.actionStep < 0) {
            this.cooldown--;
            if (this.cooldown == 0) {
                int x = this.posX;
                int y = this.posY;
                for (int i = 0; i < 416; i++) {
                    GameEntity other;
                    int dist;
                    if (Board.entityActive[i] == 1 && i != this.idLow && ((other = Board.entities[i]).kind != 5 || ((Unit)other).type != 6)
                            && (dist = Math.abs(other.posX - x) + Math.abs(other.posY - y)) < 56) {
                        // A mine hit here is armed by armMine with this mine as the source, which
                        // gives the chain its delay.
                        other.takeDamage(-this.actionStep * (100 - dist), 1, this.getId());
                    }
                }
                return;
            }
            if (this.cooldown < 0) {
                Board.removeEntity(this);
            }
        }
    }

    /**
     * Spawns count kind 2 explosions from sprite set 15: one at the offset point with the given
     * delay, and count - 1 more inside a diamond of half-width spread with extra random delays.
     * The position is shifted for the spawn and restored at the end. When the first slot cannot be
     * allocated, none are spawned.
     */
    public final void spawnExplosion(int count, int spread, boolean unused, int offsetX, int offsetY, int delay) {
        GameEntity first = Board.allocateEntity(2);
        this.posX += offsetX;
        this.posY += offsetY;
        if (first != null) {
            first.loadFullState(this.posX, this.posY, 15, 0, 512, 4, -1, delay);
            for (; count > 1; count--) {
                // count shrinks as the loop runs, so later blasts draw their extra delay from a
                // smaller range, between count / 2 and count * 2.
                int startDelay = GameUtil.nextRandomRange(count >> 1, count << 1) + delay;
                int dx = GameUtil.nextRandomRange(-spread, spread);
                int dy;
                if (dx != spread && dx != -spread) {
                    if (dx > 0) {
                        dy = GameUtil.nextRandomRange(-spread + dx, spread - dx);
                    } else {
                        dy = GameUtil.nextRandomRange(-spread - dx, spread + dx);
                    }
                } else {
                    dy = 0;
                }
                GameEntity blast = Board.allocateEntity(2);
                if (blast != null) {
                    blast.loadFullState(this.posX + dx, this.posY + dy, 15, 0, 512, 4, -1, startDelay);
                }
            }
        }
        this.posX -= offsetX;
        this.posY -= offsetY;
    }

    /**
     * An already armed mine ignores further hits. A source that no longer resolves counts as no
     * mine.
     */
    private void armMine(int sourceId) {
        if (this.actionStep < 0) {
            return;
        }
        GameEntity source = Board.entityById(sourceId);
        // Negating marks the mine as armed and keeps its strength for the blast.
        this.actionStep = -this.actionStep;
        // a neighbouring mine goes off later the further away it is
        if (source != null && source.kind == 7) {
            // Example: a source mine 28 away gives a delay of 1 + 4 * 28 / 56 = 3 ticks.
            this.cooldown = 1 + 4 * (Math.abs(source.posX - this.posX) + Math.abs(source.posY - this.posY)) / 56;
        } else {
            this.cooldown = 1;
        }
        if (Game.vibrationOn && Board.pauseState == 0) {
            Game.player.vibrate(200);
        }
    }

    /**
     * Drawn while unarmed or counting down. On a draw with cooldown exactly 0 it spawns the
     * explosion effect, so the visible blast comes from render rather than from updateMine.
     */
    private void drawMine(GraphicsWrapper g) {
        if (this.actionStep > 0) {
            this.drawSprite(g);
            return;
        }
        if (this.cooldown > 0) {
            this.drawSprite(g);
            return;
        }
        if (this.cooldown == 0) {
            this.spawnExplosion(1, 0, true, 0, 0, 0);
        }
    }

    /**
     * A bolt runs from (x, y) to the target point and starts its lifetime counter at 0.
     */
    public final void initBolt(int x, int y, int targetX, int targetY) {
        this.drawLayer = 4;
        this.posX = x;
        this.posY = y;
        this.shortData[0] = (short)targetX;
        this.shortData[1] = (short)targetY;
        this.cooldown = 0;
    }

    /**
     * Removed once the counter passes 6, so a bolt lasts seven ticks.
     */
    private void updateBolt() {
        this.cooldown++;
        if (this.cooldown > 6) {
            Board.removeEntity(this);
        }
    }

    private void drawBolt(GraphicsWrapper g) {
        GameUtil.drawBolt(g, this.posX << 6, this.posY << 6, this.shortData[0] << 6, this.shortData[1] << 6, 32, 128, true, 16777215, 8421631);
    }

    /**
     * actionStep is cleared first because setMode ignores a mode equal to the current one. This
     * reapplies the stored mode without updating the tile map.
     */
    public final void reapplyMode() {
        int step = this.actionStep;
        this.actionStep = -1;
        this.setMode(step, false);
    }

    /**
     * Gate modes: 0 plays animation 0 and clears the gate's footprint, and 1 spawns an explosion,
     * plays animation 1 and stamps the footprint. Other values only change actionStep. A repeated
     * mode returns at once.
     */
    public final void setMode(int mode, boolean updateMap) {
        if (mode == this.actionStep) {
            return;
        }
        switch(mode) {
        case 0:
            this.setAnimation(0);
            // Flag bit 1 picks footprint 20 or 21.
            Board.fillFootprint(this.posX, this.posY, 20 + (this.flags & 1), 0);
            break;
        case 1:
            this.spawnExplosion(1, 0, true, 0, 0, 0);
            this.setAnimation(1);
            Board.stampFootprint(this.posX, this.posY, 20 + (this.flags & 1));
            break;
        default:
            break;
        }

        // With updateMap, the tile map also takes the box of the newly started animation frame.
        if (updateMap) {
            Sprite sprite = GameData.sprites[this.spriteSetIndex];
            sprite.placeBox(sprite.getStepFrame(this.animId, this.animFrame), this.posX, this.posY, 0);
            TileMap.applyStamp(Sprite.scratchBounds);
        }

        this.actionStep = mode;
    }

    /**
     * Replaces each stored key with the slot number of the kind 8 entity that has that key.
     * Afterwards shortData is used with Board.entityAt.
     */
    public final void linkGates() {
        for (int i = 0; i <= 1; i++) {
            if (this.shortData[i] != -1) {
                GameEntity linked = Board.findEntityByKey(8, this.shortData[i]);
                this.shortData[i] = linked.idLow;
            }
        }
        this.spriteSetIndex = 4;
        this.drawLayer = 2;
    }

    /**
     * If any linked gate is in mode 1, all linked gates go to mode 0. Otherwise each goes to mode
     * 1 with a vibration, and living units within a summed distance of 48 of it get order 5.
     */
    public final void toggleGates() {
        int anyActive = 0;
        for (int i = 0; i <= 1; i++) {
            if (this.shortData[i] != -1 && Board.entityAt(this.shortData[i]).actionStep == 1) {
                anyActive = 1;
            }
        }

        for (int i = 0; i <= 1; i++) {
            if (this.shortData[i] != -1) {
                GameEntity linked = Board.entityAt(this.shortData[i]);
                if (anyActive != 1) {
                    linked.setMode(1, true);
                    if (Game.vibrationOn && Board.pauseState == 0) {
                        Game.player.vibrate(500);
                    }
                    // Scans the unit slots 0 to 63 only.
                    for (int j = 0; j < 64; j++) {
                        Unit unit;
                        if (Board.entityActive[j] == 1 && (unit = (Unit)Board.entities[j]).health > 0
                                && Math.abs(linked.posX - unit.posX) + Math.abs(linked.posY - unit.posY) < 48) {
                            unit.setOrder(5, -1, -1, -1);
                        }
                    }
                    continue;
                }
                linked.setMode(0, true);
            }
        }
    }

    /**
     * The unit's target must be a Building. Health is capped at maxHealth. Example: with maxHealth
     * 100, a health of 51 or more triggers the onRepaired call below.
     */
    public final void deliverSupply(Unit unit) {
        Building building;
        // Example: health 80 plus a carry of 30 with maxHealth 100 is capped at 100.
        if ((building = (Building)Board.entityById(unit.targetId)).health + unit.carryAmount < building.maxHealth) {
            building.health += unit.carryAmount;
        } else {
            building.health = building.maxHealth;
        }

        // Type 6 buildings never call onRepaired.
        if (building.needsRepair && building.health > building.maxHealth / 2 && building.type != 6) {
            building.onRepaired();
            building.needsRepair = false;
        }
    }

    /**
     * Returns 1 when any linked gate is in mode 1, the same test toggleGates and drawOverlay use.
     */
    public final int hasShutGate() {
        for (int i = 0; i <= 1; i++) {
            if (this.shortData[i] != -1 && Board.entityAt(this.shortData[i]).actionStep == 1) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Only hits above 50 act, switching the gate to mode 1 with a map update. Smaller hits do
     * nothing, and the gate keeps no health of its own. If it is already in mode 1, setMode
     * returns early but the vibration and the unit orders still happen.
     */
    public final void takeGateHit(int amount, int damageType, int sourceId) {
        if (amount > 50) {
            this.setMode(1, true);
            if (Game.vibrationOn && Board.pauseState == 0) {
                Game.player.vibrate(500);
            }
            for (int i = 0; i < 64; i++) {
                Unit unit;
                if (Board.entityActive[i] == 1 && (unit = (Unit)Board.entities[i]).health > 0
                        && Math.abs(this.posX - unit.posX) + Math.abs(this.posY - unit.posY) < 48) {
                    unit.setOrder(5, -1, -1, -1);
                }
            }
        }
    }

    /**
     * Only style 0 uses cooldown, which updateBanner uses to make the text rise.
     */
    public final void initBanner(int style, int x, int y, int lifetime, int textId, int alignment) {
        this.posX = x;
        this.posY = y;
        this.drawLayer = 5;
        this.shortData[0] = (short)style;
        this.shortData[1] = (short)lifetime;
        this.shortData[2] = (short)textId;
        this.shortData[3] = (short)alignment;
        if (style == 0) {
            this.cooldown = 0;
        }
    }

    /**
     * The lifetime falls by one per tick unless it is 32760. Example: lifetime 3 is removed on the
     * third tick. Style 0 also rises one pixel per tick, since cooldown is reset to 1 and runs out
     * on the next tick.
     */
    private void updateBanner() {
        int lifetime;
        // 32760 keeps the banner forever
        if ((lifetime = this.shortData[1]) != 32760) {
            lifetime--;
        }
        if (lifetime <= 0) {
            Board.removeEntity(this);
            return;
        }
        switch(this.shortData[0]) {
        case 0:
            this.cooldown--;
            if (this.cooldown <= 0) {
                this.posY--;
                this.cooldown = 1;
            }
            break;
        default:
            break;
        }
        this.shortData[1] = (short)lifetime;
    }

    /**
     * Style 0 draws the text over a filled box centred on x. Alignment bit 4, then 1, then 8 picks
     * the edge rule. A banner mostly on screen is pulled fully onto it at the nearest edge, and
     * one mostly off is pushed fully outside.
     */
    private void drawBanner(GraphicsWrapper g) {
        switch(this.shortData[0]) {
        case 0: {
            g.setColor(16777215);
            TextRenderer.setFont(Game.fonts[4]);
            int fontHeight = TextRenderer.getLineHeight();
            TextBuffer text;
            // The text is loaded into the shared Game.textBuffer. The box is 4 pixels wider than
            // the text and 2 taller than a line.
            int width = TextRenderer.measureWidth(text = TextRenderer.loadString(this.shortData[2], Game.textBuffer)) + 4;
            int height = fontHeight + 2;
            int x = Game.offsetX + this.posX - CameraController.curX;
            int y = Game.topBarHeight + this.posY - CameraController.curY;
            // keep the text inside the screen according to its alignment
            if ((this.shortData[3] & 4) != 0) {
                if (x <= 0) {
                    if (x + width / 2 >= 0) {
                        x = 1;
                    } else {
                        x = -width - 4;
                    }
                } else if (x + width + 2 >= Game.usableWidth) {
                    if (x + width / 2 + 2 <= Game.usableWidth) {
                        x = Game.usableWidth - width - 2;
                    } else {
                        x = Game.usableWidth;
                    }
                }
            } else if ((this.shortData[3] & 1) != 0) {
                if (x - width / 2 < 0) {
                    if (x >= 0) {
                        x = width / 2;
                    } else {
                        x = -width - 4;
                    }
                } else if (x + width / 2 > Game.usableWidth) {
                    if (x <= Game.usableWidth + width / 2) {
                        x = Game.usableWidth - width / 2;
                    } else {
                        x = Game.usableWidth + width;
                    }
                }
            } else if ((this.shortData[3] & 8) != 0) {
                if (x + width < 0) {
                    if (x + width + width / 2 > 0) {
                        x = -width;
                    } else {
                        x = -2 * width - 4;
                    }
                } else if (x > Game.usableWidth) {
                    if (x - width / 2 < Game.usableWidth) {
                        x = Game.usableWidth;
                    } else {
                        x = Game.usableWidth + width + 2;
                    }
                }
            }
            g.setColor(0);
            g.fillRect(x - (width >> 1), y - (height - 1), width, height);
            g.setColor(65280);
            TextRenderer.drawText(text, x, y, this.shortData[3]);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Ore deposits stamp footprint 22 at their position.
     */
    public final void prepare() {
        this.spriteSetIndex = 1;
        this.drawLayer = 3;
        Board.stampFootprint(this.posX, this.posY, 22);
    }

    public final void finish() {
        this.setAnimation(0);
    }

    public final void updateOre() {
        this.advanceFrame();
    }

    /**
     * Takes up to amount and returns what was taken. Example: with 30 left, asking for 50 makes
     * ore -20, so 50 - 20 = 30 is taken and the deposit keeps 0. An empty deposit returns 0.
     */
    public final int extractOre(int amount) {
        int taken = 0;
        int ore;
        if ((ore = this.intData[0]) > 0) {
            if ((ore -= amount) < 0) {
                amount += ore;
                ore = 0;
            }
            taken = amount;
        }
        this.intData[0] = ore;
        return taken;
    }

    public final void drawOre(GraphicsWrapper g) {
        this.drawSprite(g);
    }

    /**
     * Reads the kind 11 layout: a variant byte stored minus 1, a capacity byte, one value used as
     * both current and maximum, then five unit keys. restoreCargo later turns those keys into
     * passengers.
     */
    public final void readConfig(DataReader in) throws IOException {
        this.shortData[0] = (short)((in.read() & 255) - 1);
        this.spriteSetIndex = 1;
        this.drawLayer = 3;
        this.shortData[5] = (short)(in.read() & 255);
        this.shortData[2] = this.shortData[3] = in.readShort();
        for (int i = 0; i < 5; i++) {
            this.intData[i] = in.readShort();
        }
    }

    /**
     * Starts with no passengers and owner 2, so the first passenger sets the owner.
     */
    public final void resetCargo() {
        this.shortData[4] = 0;
        this.shortData[1] = 2;
    }

    /**
     * Turns the saved keys into passengers. Each seat is set to -1 just before its key is looked
     * up, so loadUnit always finds a free seat at or before it and the first found unit sets the
     * owner. Seats 5 to 7 are then cleared.
     */
    public final void restoreCargo() {
        this.setAnimation(1 + this.shortData[0]);
        for (int i = 0; i < 5; i++) {
            int key = this.intData[i];
            this.intData[i] = -1;
            GameEntity unit;
            if ((unit = Board.findEntityByKey(5, key)) != null) {
                this.loadUnit(unit);
            }
        }
        for (int i = 5; i < 8; i++) {
            this.intData[i] = -1;
        }
    }

    public final void checkCargo() {
        if (this.shortData[4] > 0) {
            // Animations are grouped by variant: 1 + variant when empty, + 6 when loaded, and + 12
            // when any passenger has actionStep 2.
            int anim = 1 + this.shortData[0] + 6;
            short capacity = this.shortData[5];
            for (int i = 0; i < capacity; i++) {
                if (this.intData[i] != -1) {
                    GameEntity unit;
                    // A passenger whose id no longer resolves is unloaded to free its seat.
                    if ((unit = (Unit)Board.entityById(this.intData[i])) == null) {
                        this.unloadAt(i);
                    } else if (unit.actionStep == 2) {
                        anim = 1 + this.shortData[0] + 12;
                    }
                }
            }
            // The count is checked again because unloadAt may have emptied the carrier and already
            // set its empty animation.
            if (this.shortData[4] > 0 && anim != this.animId) {
                this.setAnimation(anim);
            }
        }
        this.advanceFrame();
    }

    public final void drawCarrier(GraphicsWrapper g) {
        // While fogOfWar and the frame's measureRevealedPercent is below 40, the carrier is drawn with
        // its empty animation and no bar, so its load stays hidden.
        if (Game.fogOfWar && Board.measureRevealedPercent(this.getFrameRect()) < 40) {
            int savedAnim = this.animId;
            this.animId = 1 + this.shortData[0];
            this.drawSprite(g);
            this.animId = savedAnim;
            return;
        }
        this.drawSprite(g);
        if (this.shortData[4] > 0) {
            this.drawBar(g);
        }
    }

    /**
     * A 72-pixel bar starts 36 pixels left of posX and sits 5 pixels above the frame's top, with a
     * colour by owner (0, 1 or other). Example: value 30 of a maximum 60 fills 36 pixels. One icon
     * per seat follows below, 9 pixels apart.
     */
    public final void drawBar(GraphicsWrapper g) {
        int[] bounds = this.getFrameRect();
        short owner = this.shortData[1];
        short maxValue = this.shortData[3];
        short value = this.shortData[2];
        int x = this.posX - 36 - CameraController.curX + Game.offsetX;
        int y = bounds[GameUtil.BOUND_MIN_Y] - 4 - 1 - CameraController.curY + Game.topBarHeight;
        int color = 16776960;
        if (owner == 0) {
            color = 65280;
        } else if (owner == 1) {
            color = 16711680;
        }
        g.setColor(color);
        if (maxValue != 0) {
            g.fillRect(x, y, value * 72 / maxValue, 4);
        }
        g.setColor(color);
        g.drawRect(x, y, 72, 4);
        int frame = 36;
        short capacity = this.shortData[5];
        short count = this.shortData[4];
        Sprite icons = GameData.sprites[1];
        // one icon per seat, empty seats use the second frame
        for (int i = 0; i < capacity; i++) {
            if (i >= count) {
                frame = 37;
            }
            icons.drawAnim(frame, x, y + 4 + 3, 0);
            x += 9;
        }
    }

    public final boolean hasFreeSeat() {
        if (this.shortData[4] < this.shortData[5]) {
            return true;
        }
        return false;
    }

    public final boolean hasCargo() {
        if (this.shortData[4] > 0) {
            return true;
        }
        return false;
    }

    /**
     * True for a neutral carrier (owner 2) or one owned by team.
     */
    public final boolean acceptsTeam(int team) {
        short owner;
        if ((owner = this.shortData[1]) != 2 && owner != team) {
            return false;
        }
        return true;
    }

    /**
     * The first passenger decides the owner, and units of another team are then refused. The unit
     * stays on the board, hidden: its id and mode are stored, carrierId holds this carrier's id so
     * findTarget skips it, and its position is set one pixel above the carrier.
     */
    public final void loadUnit(GameEntity other) {
        Unit unit = (Unit)other;
        if (!this.hasFreeSeat()) {
            return;
        }
        if (this.shortData[4] == 0) {
            this.shortData[1] = unit.team;
        }
        if (unit.team != this.shortData[1]) {
            return;
        }
        short capacity = this.shortData[5];
        int slot;
        // Finds the first empty seat. A full carrier was already refused by hasFreeSeat above.
        for (slot = 0; slot < capacity && this.intData[slot] != -1; slot++) {
        }
        if (slot != capacity) {
            this.shortData[4]++;
            this.intData[slot] = unit.getId();
            // The unit's mode is kept at 8 + seat and given back through joinSquad when it is
            // unloaded.
            this.intData[8 + slot] = unit.mode;
            unit.carrierId = this.getId();
            unit.isSelected = false;
            unit.posX = this.posX;
            unit.posY = this.posY - 1;
            // The passenger gets order 1 and leaves its squad.
            unit.setOrder(1, -1, -1, -1);
            Board.leaveSquad(unit);
            int anim;
            if ((anim = 1 + this.shortData[0] + 6) != this.animId) {
                this.setAnimation(anim);
            }
        }
    }

    /**
     * Frees a seat and returns the unit, or null for an empty seat or a unit that no longer
     * resolves. A present unit gets carrierId -1 and rejoins a squad with its saved mode. The
     * count drops either way, and at 0 the carrier turns neutral and shows its empty animation.
     */
    public final Unit unloadAt(int slot) {
        if (this.intData[slot] == -1) {
            return null;
        }
        Unit unit;
        if ((unit = (Unit)Board.entityById(this.intData[slot])) != null) {
            unit.carrierId = -1;
            Board.joinSquad(unit, this.intData[8 + slot]);
        }
        this.intData[slot] = -1;
        this.shortData[4]--;
        if (this.shortData[4] == 0) {
            this.shortData[1] = 2;
            this.setAnimation(1 + this.shortData[0]);
        }
        return unit;
    }

    /**
     * Cells are 6 pixels. Each unloaded unit is placed at the centre of TileMap.foundX and
     * foundY after findFreeCell succeeds, so cell 10 gives 63. Units that get no cell stay at the
     * carrier's position without a new order.
     */
    public final void unloadAll() {
        int cellX = this.posX / 6;
        int cellY = this.posY / 6;
        short capacity = this.shortData[5];
        for (int i = 0; i < capacity; i++) {
            Unit unit;
            if ((unit = this.unloadAt(i)) != null && TileMap.findFreeCell(cellX, cellY, 8)) {
                unit.posX = TileMap.foundX * 6 + 3;
                unit.posY = TileMap.foundY * 6 + 3;
                unit.setOrder(2, -1, unit.posX, unit.posY);
            }
        }
        this.shortData[4] = 0;
    }

    /**
     * Hits are scaled by damageFactors[damageType][3] in 64ths. Example: amount 100, factor 64, two
     * passengers gives a loss of 100 and 20 to each passenger. At 0 the carrier explodes, unloads
     * everyone and is removed.
     */
    public final void takeCarrierHit(int amount, int damageType, int sourceId) {
        // An empty carrier takes no damage at all.
        if (this.shortData[4] <= 0) {
            return;
        }
        int scaled = amount * Unit.damageFactors[damageType][3];
        int loss = scaled >> 6;
        // passengers share 40% of the hit
        int share = scaled * 40 / (100 * this.shortData[4]) >> 6;
        short capacity = this.shortData[5];
        for (int i = 0; i < capacity; i++) {
            GameEntity unit;
            if ((unit = (Unit)Board.entityById(this.intData[i])) != null) {
                unit.takeDamage(share, damageType, sourceId);
            }
        }
        int remaining;
        // shortData[2] is the carrier's current value, the same one getHealth reports.
        if ((remaining = this.shortData[2] - loss) <= 0) {
            remaining = 0;
            this.spawnExplosion(1, 0, true, 0, 0, 0);
            this.unloadAll();
            Board.removeEntity(this);
        }
        this.shortData[2] = (short)remaining;
    }

    /**
     * Types 0 and 1 get room for 15 particles (8 + 15 * 7 = 113 shorts) on sprite set 23, drawing
     * animation 0 or 1. Any other type keeps the array already present, so startBeam sizes it
     * itself. Each particle then starts with life 0, which marks it inactive.
     */
    public final void initTrail(short type, int x, int y, int height) {
        switch(type) {
        case 0:
            this.shortData = new short[113];
            this.setHeader(0, type);
            this.setHeader(1, (short)15);
            this.setHeader(2, (short)0);
            this.setHeader(3, (short)x);
            this.setHeader(4, (short)y);
            this.setHeader(5, (short)height);
            this.setHeader(7, (short)0);
            this.setHeader(6, (short)0);
            this.spriteSetIndex = 23;
            break;
        case 1:
            this.shortData = new short[113];
            this.setHeader(0, type);
            this.setHeader(1, (short)15);
            this.setHeader(2, (short)0);
            this.setHeader(3, (short)x);
            this.setHeader(4, (short)y);
            this.setHeader(5, (short)height);
            this.setHeader(7, (short)0);
            this.setHeader(6, (short)1);
            this.spriteSetIndex = 23;
            break;
        default:
            break;
        }

        this.posX = x;
        this.posY = y;
        for (int i = 0; i < this.getHeader(1); i++) {
            this.setParticle(i, 0, (short)0);
            this.setParticle(i, 1, (short)0);
            this.setParticle(i, 2, (short)0);
            this.setParticle(i, 3, (short)0);
            this.setParticle(i, 4, (short)0);
            this.setParticle(i, 5, (short)0);
            this.setParticle(i, 6, (short)0);
        }
    }

    /**
     * Called once per tick by the shot or flyover entity that owns the trail, with its current
     * point. For types 0 and 1 it ages every particle and emits one new particle with up to one
     * pixel of random jitter. The ready flag ends up 1 when no older particle is still alive, or
     * when the point did not move since the previous call.
     */
    public final void updateTrail(int x, int y, int height) {
        Sprite sprite = GameData.sprites[this.spriteSetIndex];
        short anim = this.getHeader(6);
        switch(this.getHeader(0)) {
        case 0:
        case 1: {
            this.setHeader(7, (short)1);
            // shortData[1] is header 1, the particle count.
            for (int i = 0; i < this.shortData[1]; i++) {
                if (this.getParticle(i, 0) > 0) {
                    this.setParticle(i, 0, (short)(this.getParticle(i, 0) - 1));
                    if (this.getParticle(i, 0) > 0) {
                        this.setHeader(7, (short)0);
                        // animTimer is used as scratch space for each particle's own frame timer,
                        // which is saved back into field 6.
                        this.animTimer = this.getParticle(i, 6);
                        this.animTimer--;
                        if (this.animTimer <= 0) {
                            this.animFrame = this.getParticle(i, 5) + 1;
                            this.setParticle(i, 5, (short)this.animFrame);
                            this.animTimer = sprite.getFrameDuration(this.getHeader(6), this.animFrame);
                        }
                        this.setParticle(i, 6, (short)this.animTimer);
                    }
                }
            }
            int jitterX = x + GameUtil.nextRandomRange(-1, 1);
            int jitterY = y + GameUtil.nextRandomRange(-1, 1);
            int jitterHeight = height + GameUtil.nextRandomRange(-1, 1);
            // The new particle lives for the animation's frame count, less the random start frame
            // chosen by addParticle.
            this.addParticle((short)sprite.getFrameCount(anim), (short)jitterX, (short)jitterY, (short)jitterHeight, anim, true);
            this.setHeader(3, (short)x);
            this.setHeader(4, (short)y);
            this.setHeader(5, (short)height);
            // posX and posY still hold the previous call's point at this stage, so a point that
            // did not move counts as finished.
            if (this.posX == x && this.posY == y) {
                this.setHeader(7, (short)1);
            }
            this.posX = x;
            this.posY = y;
            return;
        }
        // Types 2 and 3 are fixed beams laid out by startBeam. Their particles only count down and
        // step one frame per tick, nothing new is emitted, and ready turns 1 once all of them have
        // expired.
        case 2:
        case 3:
            this.setHeader(7, (short)1);
            for (int i = 0; i < this.shortData[1]; i++) {
                if (this.getParticle(i, 0) > 0) {
                    this.setParticle(i, 0, (short)(this.getParticle(i, 0) - 1));
                    if (this.getParticle(i, 0) > 0) {
                        this.setHeader(7, (short)0);
                        this.setParticle(i, 5, (short)(this.getParticle(i, 5) + 1));
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Beam types 2 and 3 draw each live particle at its own frame. The first particle past frame
     * 16 (type 2) or 66 (type 3) also draws a line from the particle before it to the header end
     * point, and frames past 17 or 67 add a second frame 4 higher. Types 0 and 1 draw header 6's
     * animation raised by each particle's height.
     */
    public final void drawTrail(GraphicsWrapper g) {
        int dx = Game.offsetX - CameraController.curX;
        int dy = Game.topBarHeight - CameraController.curY;
        int lineDrawn = 0;
        Sprite sprite = GameData.sprites[this.spriteSetIndex];
        if (this.getHeader(0) == 2) {
            for (int i = 0; i < this.getHeader(1); i++) {
                if (this.getParticle(i, 0) > 0) {
                    short frame;
                    int previous;
                    // lineDrawn limits this line to one per draw, and particle 0 cannot start it
                    // because it has no predecessor.
                    if ((frame = this.getParticle(i, 5)) > 16 && lineDrawn == 0 && (previous = i - 1) >= 0) {
                        g.setColor(16777215);
                        g.drawLine(this.getParticle(previous, 1) + dx, this.getParticle(previous, 2) + dy, this.getHeader(3) + dx, this.getHeader(4) + dy);
                        lineDrawn = 1;
                    }
                    if (frame > 17) {
                        sprite.drawAnim(this.getParticle(i, 5) + 4, this.getParticle(i, 1) + dx, this.getParticle(i, 2) + dy, 0);
                    }
                    sprite.drawAnim(this.getParticle(i, 5), this.getParticle(i, 1) + dx, this.getParticle(i, 2) + dy, 0);
                }
            }
            return;
        }
        if (this.getHeader(0) == 3) {
            for (int i = 0; i < this.getHeader(1); i++) {
                if (this.getParticle(i, 0) > 0) {
                    short frame;
                    int previous;
                    if ((frame = this.getParticle(i, 5)) > 66 && lineDrawn == 0 && (previous = i - 1) >= 0) {
                        g.setColor(16777215);
                        g.drawLine(this.getParticle(previous, 1) + dx, this.getParticle(previous, 2) + dy, this.getHeader(3) + dx, this.getHeader(4) + dy);
                        lineDrawn = 1;
                    }
                    if (frame > 67) {
                        sprite.drawAnim(this.getParticle(i, 5) + 4, this.getParticle(i, 1) + dx, this.getParticle(i, 2) + dy, 0);
                    }
                    sprite.drawAnim(this.getParticle(i, 5), this.getParticle(i, 1) + dx, this.getParticle(i, 2) + dy, 0);
                }
            }
            return;
        }
        // Trail types 0 and 1 use the camera offsets computed above for every particle.
        for (int i = 0; i < this.getHeader(1); i++) {
            if (this.getParticle(i, 0) > 0) {
                sprite.drawAnimFrame(this.getHeader(6), this.getParticle(i, 5), this.getParticle(i, 1) + dx, this.getParticle(i, 2) + dy - this.getParticle(i, 3), 0);
            }
        }
    }

    /**
     * Writes into the ring slot named by header 2 and advances it, overwriting the oldest particle
     * once every slot is in use. Field 0 is life, 1 to 3 position and height, 5 the frame and 6
     * the ticks left in that frame.
     */
    public final void addParticle(short life, short x, short y, short height, short anim, boolean randomStart) {
        short slot = this.getHeader(2);
        this.setParticle(slot, 1, x);
        this.setParticle(slot, 2, y);
        this.setParticle(slot, 3, height);
        this.setParticle(slot, 4, (short)0);
        int startFrame = 0;
        if (randomStart) {
            startFrame = 0 + GameUtil.nextRandomRange(0, 4);
        }
        this.setParticle(slot, 5, (short)startFrame);
        // Example: life 6 with a random start frame of 2 stores life 4, so the particle still ends
        // on the animation's last frame.
        this.setParticle(slot, 0, (short)(life - startFrame));
        this.animTimer = GameData.sprites[this.spriteSetIndex].getFrameDuration(anim, startFrame);
        this.setParticle(slot, 6, (short)this.animTimer);
        // the particle slots are used as a ring buffer
        this.setHeader(2, (short)((slot + 1) % this.getHeader(1)));
    }

    /**
     * getHeader and setHeader address the eight header values; getParticle and setParticle
     * address a particle record. Header 0 is the trail type, 1 the particle count, 2 the next ring
     * index, 3 to 5 the last x, y and height, 6 the animation that types 0 and 1 draw, and 7 the
     * ready flag.
     */
    public final short getHeader(int index) {
        return this.shortData[index];
    }

    public final void setHeader(int index, short value) {
        this.shortData[index] = value;
    }

    // particle records of seven values start after the eight header values
    public final short getParticle(int particle, int field) {
        return this.shortData[8 + particle * 7 + field];
    }

    /**
     * Uses the same addressing as getParticle. particle must stay below header value 1, because
     * the array holds 8 + 7 * count shorts.
     */
    public final void setParticle(int particle, int field, short value) {
        this.shortData[8 + particle * 7 + field] = value;
    }

    /**
     * True when header 7, the ready flag set by updateTrail, is 1.
     */
    public final boolean isReady() {
        if (this.getHeader(7) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Sets up a kind 109 link from (fromX, fromY) to the target position plus the offset. When the
     * target id no longer resolves, the link removes itself at once.
     */
    public final void launch(int effect, int fromX, int fromY, int targetId, boolean chained, int offsetX, int offsetY) {
        this.drawLayer = 5;
        this.cooldown = 0;
        this.flags = 0;
        this.shortData[0] = (short)effect;
        this.shortData[1] = (short)fromX;
        this.shortData[2] = (short)fromY;
        GameEntity target;
        if ((target = Board.entityById(targetId)) == null) {
            Board.removeEntity(this);
            return;
        }
        this.posX = this.shortData[3] = (short)(target.posX + offsetX);
        this.posY = this.shortData[4] = (short)(target.posY + offsetY);
        // Only chained weapon 11 links play weapon 11's hit animation at the target.
        this.shortData[5] = (short)(chained && effect == 11 ? 1 : 0);
        if (chained && effect == 11) {
            this.spriteSetIndex = Board.getWeaponStat(11, 6);
            this.setAnimation(Board.getWeaponStat(11, 7));
        }
    }

    /**
     * Effects 11 and 16 live 7 ticks. Any other effect has duration 0 and is removed on its first
     * tick.
     */
    public final void updateLink() {
        if (this.shortData[5] == 1 && !this.isFrameDone()) {
            this.advanceFrame();
        }
        int duration = 0;
        switch(this.shortData[0]) {
        case 11:
        case 16:
            duration = 7;
            break;
        default:
            break;
        }
        this.cooldown++;
        if (this.cooldown >= duration) {
            Board.removeEntity(this);
        }
    }

    /**
     * Draws a line with a spark on every pixel. When cooldown is 6, the link's last drawn state,
     * it draws only a line in another colour.
     */
    public final void drawLink(GraphicsWrapper g) {
        int x0 = this.shortData[1] + Game.offsetX - CameraController.curX;
        int y0 = this.shortData[2] + Game.topBarHeight - CameraController.curY;
        int x1 = this.shortData[3] + Game.offsetX - CameraController.curX;
        int y1 = this.shortData[4] + Game.topBarHeight - CameraController.curY;
        if (this.shortData[5] == 1 && !this.isFrameDone()) {
            this.drawSprite(g);
        }
        // cooldown 6 is the last value before updateLink removes the link at 7.
        if (this.cooldown == 6) {
            g.setColor(3407871);
            g.drawLine(x0, y0, x1, y1);
            return;
        }
        Sprite sprite = GameData.sprites[36];
        g.setColor(16777215);
        g.drawLine(x0, y0, x1, y1);
        // Bresenham walk placing a spark on every pixel of the line
        boolean steep;
        // Steep lines swap axes so x is always the longer axis, and the draw call swaps them back.
        if (steep = Math.abs(y1 - y0) > Math.abs(x1 - x0)) {
            int swap = x0;
            x0 = y0;
            y0 = swap;
            swap = x1;
            x1 = y1;
            y1 = swap;
        }
        if (x0 > x1) {
            int swap = x0;
            x0 = x1;
            x1 = swap;
            swap = y0;
            y0 = y1;
            y1 = swap;
        }
        int deltaX = x1 - x0;
        int deltaY = Math.abs(y1 - y0);
        int error = deltaX / 2;
        int stepY = y0 < y1 ? 1 : -1;
        int y = y0;
        // x stops before x1, so the end pixel gets no spark.
        for (int x = x0; x < x1; x++) {
            if (steep) {
                sprite.drawAnim(76, y, x, 0);
            } else {
                sprite.drawAnim(76, x, y, 0);
            }
            if ((error -= deltaY) < 0) {
                y += stepY;
                error += deltaX;
            }
        }
    }

    /**
     * Effect 6 aims 14 pixels higher. A trail with one particle per 4 pixels of summed distance is
     * laid from the target back toward the source. Example: dx 40 and dy 0 give 10 particles. When
     * no trail slot is free the beam is removed at once.
     */
    public final void startBeam(int effect, int fromX, int fromY, int x, int y) {
        if (effect == 6) {
            y -= 14;
        }
        this.shortData[0] = (short)effect;
        this.shortData[1] = (short)fromX;
        this.shortData[2] = (short)fromY;
        this.shortData[3] = (short)x;
        this.shortData[4] = (short)y;
        GameEntity trail = Board.allocateEntity(107);
        // With no slot left for the trail the beam goes at once; its hit is already dealt.
        if (trail == null) {
            Board.removeEntity(this);
            return;
        }
        this.shortData[5] = trail.idLow;
        this.spriteSetIndex = 36;
        this.posX = x;
        this.posY = y;
        int dx = x - fromX;
        int dy = y - fromY;
        this.facing = this.directionOf(dx, dy);
        // A distance under 4 gives no particles.
        int count = (Math.abs(dx) + Math.abs(dy)) / 4;
        trail.shortData = new short[8 + 7 * count];
        if (effect == 6) {
            trail.setHeader(0, (short)2);
        } else if (effect == 17) {
            trail.setHeader(0, (short)3);
        }
        trail.setHeader(1, (short)count);
        trail.setHeader(2, (short)0);
        trail.setHeader(3, (short)x);
        trail.setHeader(4, (short)y);
        trail.setHeader(5, (short)0);
        trail.setHeader(7, (short)0);
        if (effect == 6) {
            trail.setHeader(6, (short)4);
        } else if (effect == 17) {
            trail.setHeader(6, (short)9);
        }
        trail.spriteSetIndex = 36;
        this.cooldown = 0;
        int px = x << 6;
        int py = y << 6;
        int tx = fromX << 6;
        int ty = fromY << 6;
        int total = Math.abs(tx - px) + Math.abs(ty - py);
        // With no particles, header 1 is 0 and updateBeam removes both entities on its first tick.
        if (count == 0) {
            return;
        }
        int stepX = (tx - px) / count;
        int stepY = (ty - py) / count;
        int segment = total / 9;
        for (int i = 0; i < count; i++) {
            // Progress is about 0 at the target and rises to about 9 near the source, measured in
            // ninths of the total distance.
            int progress = (total - (Math.abs(tx - px) + Math.abs(ty - py))) / segment;
            int life;
            // Life is 9 - progress, capped at 4, so particles near the source expire sooner.
            // Progress 6 lives 3 ticks and progress 9 lives 0.
            if ((life = 9 - progress) > 4) {
                life = 4;
            }
            trail.setParticle(i, 0, (short)life);
            trail.setParticle(i, 1, (short)(px >> 6));
            trail.setParticle(i, 2, (short)(py >> 6));
            trail.setParticle(i, 3, (short)0);
            trail.setParticle(i, 4, (short)0);
            if (effect == 6) {
                trail.setParticle(i, 5, (short)(12 + progress));
            } else if (effect == 17) {
                trail.setParticle(i, 5, (short)(62 + progress));
            }
            trail.setParticle(i, 6, (short)0);
            px += stepX;
            py += stepY;
        }
    }

    /**
     * Advances the trail and removes the trail and this beam together once every particle has
     * expired.
     */
    public final void updateBeam() {
        GameEntity trail;
        (trail = Board.entityAt(this.shortData[5])).updateTrail(this.posX, this.posY, 0);
        this.cooldown++;
        if (trail.isReady() || trail.getHeader(1) == 0) {
            Board.removeEntity(trail);
            Board.removeEntity(this);
        }
    }

    /**
     * Draws the trail first. Effect 6 also draws a head while cooldown is below 3 and, at cooldown
     * 2 only, an impact frame chosen from the dominant direction: 24 or 26 for positive or
     * negative dx, 25 or 23 for positive or other dy.
     */
    public final void drawBeamEffect(GraphicsWrapper g) {
        Board.entityAt(this.shortData[5]).drawTrail(g);
        Sprite sprite = GameData.sprites[this.spriteSetIndex];
        if (this.shortData[0] == 6) {
            if (this.cooldown < 3) {
                sprite.drawAnim(4 + this.facing, this.posX + Game.offsetX - CameraController.curX, this.posY + Game.topBarHeight - CameraController.curY, 0);
            }
            // cooldown is an integer, so this holds only when it is 2.
            if (this.cooldown > 1 && this.cooldown < 3) {
                Sprite impact = GameData.sprites[23];
                int x0 = this.shortData[1] + Game.offsetX - CameraController.curX;
                int y0 = this.shortData[2] + Game.topBarHeight - CameraController.curY;
                int x1 = this.shortData[3] + Game.offsetX - CameraController.curX;
                int y1 = this.shortData[4] + Game.topBarHeight - CameraController.curY;
                int dx = x1 - x0;
                int dy = y1 - y0;
                int frame;
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (dx > 0) {
                        frame = 24;
                    } else {
                        frame = 26;
                    }
                } else if (dy > 0) {
                    frame = 25;
                } else {
                    frame = 23;
                }
                impact.drawAnim(frame, x1, y1, 0);
            }
        }
    }

    /**
     * The drop starts 400 pixels above its target y with a fall speed of 4, in phase 0.
     */
    public final void startDrop(int unused, int x, int y) {
        this.drawLayer = 5;
        this.posX = x;
        this.posY = y;
        this.intData[0] = 0;
        this.intData[1] = 0;
        this.intData[2] = this.posY - 400;
        this.intData[3] = 4;
        this.intData[4] = 4;
    }

    /**
     * Phase 0 falls until it reaches posY, then plays the impact animation held on its last frame
     * (flag 2048). Phase 1 deals one blast when that animation ends. Phase 2 repeats a flat blast
     * every power 0 stat 10 ticks until stat 6 ticks have passed.
     */
    private void updateDrop() {
        switch(this.intData[0]) {
        case 0:
            // falling towards the ground with growing speed
            this.intData[2] += this.intData[3];
            // Landing snaps the falling y onto posY and switches to sprite set 41.
            if (this.intData[2] >= this.posY) {
                this.intData[0] = 1;
                this.intData[2] = this.posY;
                this.spriteSetIndex = 41;
                this.setAnimation(0);
                this.flags |= 2048;
                return;
            }
            // Speed grows by one per tick up to 32.
            this.intData[3]++;
            if (this.intData[3] > 32) {
                this.intData[3] = 32;
                return;
            }
            break;
        case 1:
            this.advanceFrame();
            if (Game.vibrationOn && Board.pauseState == 0) {
                Game.player.vibrate(1000);
            }
            if (this.isFrameDone()) {
                int x = this.posX;
                int y = this.posY;
                int radius = Board.getPowerStat(0, 4);
                int damage = Board.getPowerStat(0, 5);
                int damageType = Board.getPowerStat(0, 3);
                for (int i = 0; i < 416; i++) {
                    int dist;
                    if (Board.entityActive[i] == 1 && (dist = Math.abs(Board.entities[i].posX - x) + Math.abs(Board.entities[i].posY - y)) < radius) {
                        // Damage falls with distance, and beyond the damage value it turns
                        // negative, which takeDamage ignores. Example: 200 at distance 50 deals
                        // 150.
                        Board.entities[i].takeDamage(damage - dist, damageType, this.getId());
                    }
                }
                // Clearing the sprite makes phase 2 invisible.
                this.spriteSetIndex = -1;
                this.intData[0] = 2;
                this.cooldown = 0;
                this.intData[4] = -1;
                return;
            }
            break;
        case 2:
            this.cooldown++;
            // Example: with power 0 stat 10 at 5, a blast comes every 6 ticks.
            if (this.cooldown > Board.getPowerStat(0, 10)) {
                int x = this.posX;
                int y = this.posY;
                int radius = Board.getPowerStat(0, 8);
                int damage = Board.getPowerStat(0, 9);
                int damageType = Board.getPowerStat(0, 7);
                for (int i = 0; i < 416; i++) {
                    if (Board.entityActive[i] == 1 && Math.abs(Board.entities[i].posX - x) + Math.abs(Board.entities[i].posY - y) < radius) {
                        Board.entities[i].takeDamage(damage, damageType, this.getId());
                    }
                }
                this.cooldown = 0;
            }
            this.intData[1]++;
            // intData[1] only counts phase 2 ticks, so the falling and impact time do not use up
            // the lifetime.
            if (this.intData[1] > Board.getPowerStat(0, 6)) {
                Board.removeEntity(this);
            }
            break;
        default:
            break;
        }
    }

    /**
     * In phase 0 the drop is drawn at its falling y, intData[2], instead of posY. Phase 1 draws
     * the impact sprite, and phase 2 draws nothing.
     */
    private void drawDrop(GraphicsWrapper g) {
        switch(this.intData[0]) {
        case 0: {
            int height = this.intData[2];
            int screenX = Game.offsetX + this.posX - CameraController.curX;
            int screenY = Game.topBarHeight + height - CameraController.curY;
            GameData.sprites[41].drawAnim(0, screenX, screenY, 0);
            return;
        }
        case 1:
            if (this.spriteSetIndex >= 0) {
                this.drawSprite(g);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Starts a flyover at the map corner nearest the target, heading to the target and then on to
     * an exit point 1500 summed pixels along the same line. A charge flies at speed 3 with weapon
     * 12, firing 8 shots 6 ticks apart from 128 pixels up, and starts firing within 126 of the
     * target. It has no trail.
     */
    public final void startCharge(int team, int targetX, int targetY) {
        this.drawLayer = 6;
        this.spriteSetIndex = 32;
        this.shortData[7] = (short)team;
        // targetX / (pixelWidth / 2) is 0 in the left half and 1 in the right half, so the start x
        // is 0 or pixelWidth.
        this.posX = targetX / (TileMap.pixelWidth >> 1) * TileMap.pixelWidth;
        this.posY = targetY / (TileMap.pixelHeight >> 1) * TileMap.pixelHeight;
        int dx = targetX - this.posX;
        int dy = targetY - this.posY;
        int dist = Math.abs(dx) + Math.abs(dy);
        this.shortData[0] = (short)targetX;
        this.shortData[1] = (short)targetY;
        // The exit point continues past the target so the flyover leaves the map area.
        this.shortData[4] = (short)(this.posX + dx * 1500 / dist);
        this.shortData[5] = (short)(this.posY + dy * 1500 / dist);
        this.shortData[2] = (short)targetX;
        this.shortData[3] = (short)targetY;
        // [8] speed, [9] weapon, [10] ticks between shots, [11] shot count, [12] flight height,
        // [13] trail slot, [14-15] trail offset and [6] firing distance.
        this.shortData[8] = 3;
        this.shortData[9] = 12;
        this.shortData[10] = 6;
        this.shortData[11] = 8;
        this.shortData[12] = 128;
        this.shortData[13] = -1;
        this.shortData[14] = 0;
        this.shortData[15] = 0;
        this.shortData[6] = 126;
        this.actionStep = 0;
    }

    /**
     * Same as startCharge with sprite set 37: speed 9, weapon 13, 5 shots 3 ticks apart, a firing
     * distance of 256 and a type 0 trail starting 128 pixels up.
     */
    public final void startTurn(int team, int targetX, int targetY) {
        this.drawLayer = 6;
        this.spriteSetIndex = 37;
        this.shortData[7] = (short)team;
        this.posX = targetX / (TileMap.pixelWidth >> 1) * TileMap.pixelWidth;
        this.posY = targetY / (TileMap.pixelHeight >> 1) * TileMap.pixelHeight;
        int dx = targetX - this.posX;
        int dy = targetY - this.posY;
        int dist = Math.abs(dx) + Math.abs(dy);
        this.shortData[0] = (short)targetX;
        this.shortData[1] = (short)targetY;
        this.shortData[4] = (short)(this.posX + dx * 1500 / dist);
        this.shortData[5] = (short)(this.posY + dy * 1500 / dist);
        this.shortData[2] = (short)targetX;
        this.shortData[3] = (short)targetY;
        this.shortData[8] = 9;
        this.shortData[9] = 13;
        this.shortData[10] = 3;
        this.shortData[11] = 5;
        this.shortData[12] = 128;
        this.shortData[6] = 256;
        GameEntity trail;
        if ((trail = Board.allocateEntity(107)) != null) {
            trail.initTrail((short)0, this.posX, this.posY, 128);
        }
        this.shortData[13] = trail != null ? trail.idLow : -1;
        this.shortData[14] = 0;
        this.shortData[15] = 0;
        this.actionStep = 0;
    }

    /**
     * Flies toward the waypoint. The first arrival is at the target, where the waypoint switches
     * to the exit point. Arriving at the exit point, far from the target, removes the entity and
     * its trail.
     */
    public final void updateFlyover() {
        this.advanceFrame();
        int result;
        // Flyovers ignore terrain, and each tick moves by [8].
        if ((result = this.moveToward(this.shortData[8], false)) == 0) {
            // Only when the facing changes does the animation restart and the trail offset get
            // reloaded from Board.offsetTable at 256 + 2 * facing.
            if (this.animId != 0 + this.facing) {
                this.setAnimation(0 + this.facing);
                this.shortData[14] = Board.offsetTable[256 + (this.facing << 1)];
                this.shortData[15] = Board.offsetTable[256 + (this.facing << 1) + 1];
            }
            if (this.shortData[13] != -1) {
                Board.entityAt(this.shortData[13]).updateTrail(this.posX + this.shortData[14], this.posY + this.shortData[15], this.shortData[12]);
            }
        } else if (result == 1) {
            // More than twice the speed away from the target means this arrival was at the exit
            // point.
            if (Math.abs(this.shortData[2] - this.posX) + Math.abs(this.shortData[3] - this.posY) > this.shortData[8] << 1) {
                if (this.shortData[13] != -1) {
                    Board.removeEntity(Board.entityAt(this.shortData[13]));
                }
                Board.removeEntity(this);
                return;
            }
            this.shortData[0] = this.shortData[4];
            this.shortData[1] = this.shortData[5];
        }

        // Phase 0 waits until the target is within [6]. Phases 1 to [11] then fire one shot every
        // [10] ticks, so a charge fires shots 1 to 8 and stops at phase 9.
        if (this.actionStep == 0) {
            if (Math.abs(this.shortData[2] - this.posX) + Math.abs(this.shortData[3] - this.posY) <= this.shortData[6]) {
                this.actionStep = 1;
                this.cooldown = 0;
                return;
            }
        } else if (this.actionStep >= 1 && this.actionStep < 1 + this.shortData[11]) {
            this.cooldown++;
            if (this.cooldown >= this.shortData[10]) {
                this.actionStep++;
                this.cooldown = 0;
                int damage = Board.getWeaponStat(this.shortData[9], 0);
                GameEntity shot = Board.allocateEntity(103);
                int startX;
                int startY;
                int targetX;
                int targetY;
                // Turns (sprite set 37) fire from their raised position at points within 20 of the
                // target. Charges drop shots straight down from within 20 of themselves.
                if (this.spriteSetIndex == 37) {
                    startX = this.posX;
                    startY = this.posY - this.shortData[12];
                    targetX = this.shortData[2] + GameUtil.nextRandomRange(-20, 20);
                    targetY = this.shortData[3] + GameUtil.nextRandomRange(-20, 20);
                } else {
                    startX = this.posX + GameUtil.nextRandomRange(-20, 20);
                    startY = this.posY - this.shortData[12];
                    targetX = startX;
                    targetY = this.posY + GameUtil.nextRandomRange(-20, 20);
                }
                if (shot != null) {
                    shot.startAttack(this.shortData[9], this.shortData[7], startX, startY, targetX, targetY, -1, damage, this.getId());
                }
            }
        }
    }

    /**
     * Draws animation 11 + facing (turn) or 19 + facing (charge) from sprite set 6 at ground
     * level, then the trail, then its own sprite raised by the flight height. posY is restored
     * after the draw.
     */
    public final void drawFlyover(GraphicsWrapper g) {
        Sprite sprite = GameData.sprites[6];
        if (this.spriteSetIndex == 37) {
            sprite.drawAnim(11 + this.facing, Game.offsetX + this.posX - CameraController.curX, Game.topBarHeight + this.posY - CameraController.curY, 0);
        } else {
            sprite.drawAnim(19 + this.facing, Game.offsetX + this.posX - CameraController.curX, Game.topBarHeight + this.posY - CameraController.curY, 0);
        }
        if (this.shortData[13] != -1) {
            Board.entityAt(this.shortData[13]).drawTrail(g);
        }
        int savedY = this.posY;
        this.posY -= this.shortData[12];
        this.drawSprite(g);
        this.posY = savedY;
    }

    /**
     * intData[0] = 14 * power 2 stat 5 ticks and [1] = the maximum unit count (stat 3); unit ids
     * follow from index 2. Only living team 0 units within stat 4 of the centre, measured by
     * squared distance, are chosen.
     */
    public final void startRepair(int unused, int centerX, int centerY) {
        this.intData[0] = 14 * Board.getPowerStat(2, 5);
        // The remaining time is copied to BattleScreen.repairTicksLeft here and on every tick.
        BattleScreen.repairTicksLeft = this.intData[0];
        this.intData[1] = Board.getPowerStat(2, 3);
        int radius = Board.getPowerStat(2, 4);
        int next = 2;
        int farthest = -1;
        int limit = radius * radius;
        // keeps the closest units; once the list is full the farthest one is replaced
        for (int i = 0; i < 64; i++) {
            Unit unit;
            if (Board.entityActive[i] == 1 && (unit = (Unit)Board.entities[i]).team == 0 && unit.health > 0
                    && (unit.posX - centerX) * (unit.posX - centerX) + (unit.posY - centerY) * (unit.posY - centerY) < limit) {
                // Once the list is full, a new unit replaces the farthest listed one, and that
                // unit loses isGuarding.
                if (next >= 2 + this.intData[1]) {
                    int id = unit.getId();
                    unit.isGuarding = true;
                    ((Unit)Board.entityById(this.intData[farthest])).isGuarding = false;
                    this.intData[farthest] = id;
                    // limit becomes the largest squared distance left in the list, so later units
                    // must be closer than the farthest listed one to get in.
                    limit = 0;
                    for (int j = 2; j < 2 + this.intData[1]; j++) {
                        GameEntity other;
                        int dist;
                        if ((dist = Math.abs((other = (Unit)Board.entityById(this.intData[j])).posX - centerX) * Math.abs(other.posX - centerX)
                                + Math.abs(other.posY - centerY) * Math.abs(other.posY - centerY)) > limit) {
                            farthest = j;
                            limit = dist;
                        }
                    }
                    continue;
                }
                this.intData[next++] = unit.getId();
                unit.isGuarding = true;
                // When the last seat fills, the farthest listed unit is found and limit tightens
                // to its distance.
                if (next == 2 + this.intData[1]) {
                    limit = 0;
                    for (int j = 2; j < 2 + this.intData[1]; j++) {
                        GameEntity other;
                        int dist;
                        if ((dist = ((other = (Unit)Board.entityById(this.intData[j])).posX - centerX) * (other.posX - centerX)
                                + (other.posY - centerY) * (other.posY - centerY)) > limit) {
                            farthest = j;
                            limit = dist;
                        }
                    }
                }
            }
        }
    }

    /**
     * When time runs out, every listed unit still present loses isGuarding.
     */
    public final void updateRepair() {
        // Counts the timer down and mirrors it to BattleScreen.
        this.intData[0]--;
        BattleScreen.repairTicksLeft = this.intData[0];
        if (this.intData[0] <= 0) {
            for (int i = 2; i < 2 + this.intData[1]; i++) {
                Unit unit;
                if ((unit = (Unit)Board.entityById(this.intData[i])) != null) {
                    unit.isGuarding = false;
                }
            }
            Board.removeEntity(this);
        }
    }

    /**
     * The bolt runs from (fromX, fromY) down to (x, y) and starts its counter at 0.
     */
    public final void initStrike(int fromX, int fromY, int x, int y) {
        this.drawLayer = 4;
        this.posX = x;
        this.posY = y;
        this.shortData[0] = (short)fromX;
        this.shortData[1] = (short)fromY;
        this.cooldown = 0;
    }

    /**
     * Damages once, on the first tick, every active entity within power 5 stat 6, dealing stat 5
     * minus distance. The strike is removed once cooldown passes 4, so its bolt shows for five
     * ticks.
     */
    private void updateStrike() {
        this.cooldown++;
        if (this.cooldown == 1) {
            int x = this.posX;
            int y = this.posY;
            int radius = Board.getPowerStat(5, 6);
            int damage = Board.getPowerStat(5, 5);
            int damageType = Board.getPowerStat(5, 3);
            for (int i = 0; i < 416; i++) {
                int dist;
                if (Board.entityActive[i] == 1 && (dist = Math.abs(Board.entities[i].posX - x) + Math.abs(Board.entities[i].posY - y)) < radius) {
                    // Example: damage 120 at distance 30 deals 90; beyond 120 the amount is
                    // negative and ignored.
                    Board.entities[i].takeDamage(damage - dist, damageType, this.getId());
                }
            }
        }
        if (this.cooldown > 4) {
            Board.removeEntity(this);
        }
    }

    private void drawStrike(GraphicsWrapper g) {
        GameUtil.drawBolt(g, this.shortData[0] << 6, this.shortData[1] << 6, this.posX << 6, this.posY << 6, 32, 256, false, 16777215, 8421631);
    }

    /**
     * Kind 115. Four parts at (0,1), (2,3), (4,5) and (6,7) start Game.wideWidth left or right of
     * posX and Game.thirdHeight above it.
     */
    public final void startSlide(int unused, int x, int y) {
        this.drawLayer = 5;
        this.posX = x;
        this.posY = y;
        this.shortData[0] = (short)(this.posX - Game.wideWidth);
        this.shortData[1] = (short)(this.posY - Game.thirdHeight + 8);
        this.shortData[2] = (short)(this.posX - Game.wideWidth);
        // The y of part 2 also moves 8 per tick along with its x, so this part slides diagonally.
        this.shortData[3] = (short)(this.posY - Game.thirdHeight + 0 - Game.wideWidth);
        this.shortData[4] = (short)(this.posX + Game.wideWidth);
        this.shortData[5] = (short)(this.posY - Game.thirdHeight - 16);
        this.shortData[6] = (short)(this.posX + Game.wideWidth);
        this.shortData[7] = (short)(this.posY - Game.thirdHeight + 8);
        this.cooldown = 0;
        this.actionStep = 0;
        this.spriteSetIndex = 36;
    }

    /**
     * Phase 0 slides the parts 8 pixels per tick to x offsets -24, 0, 16 and 32. Phase 1 drops one
     * strike per tick for 19 ticks, spread by power 5 stat 4. Phase 2 slides the parts back out
     * and removes the entity.
     */
    private void updateSlide() {
        int done = 1;
        switch(this.actionStep) {
        case 0:
            // the four parts slide in from the screen sides
            this.cooldown++;
            this.shortData[0] += 8;
            if (this.shortData[0] >= this.posX - 24) {
                this.shortData[0] = (short)(this.posX - 24);
            } else {
                done = 0;
            }
            this.shortData[2] += 8;
            // Part 2's y moves with its x, both in and out.
            this.shortData[3] += 8;
            if (this.shortData[2] >= this.posX + 0) {
                this.shortData[2] = (short)(this.posX + 0);
            } else {
                done = 0;
            }
            this.shortData[4] -= 8;
            if (this.shortData[4] <= this.posX + 16) {
                this.shortData[4] = (short)(this.posX + 16);
            } else {
                done = 0;
            }
            this.shortData[6] -= 8;
            if (this.shortData[6] <= this.posX + 32) {
                this.shortData[6] = (short)(this.posX + 32);
            } else {
                done = 0;
            }
            if (done != 0) {
                this.actionStep = 1;
                this.cooldown = 0;
                return;
            }
            break;
        case 1: {
            this.cooldown++;
            int spread = Board.getPowerStat(5, 4);
            // Random offsets centred on posX and posY, each within about half of power 5 stat 4
            // either way.
            int dx = GameUtil.nextRandomRange(0, spread) - (spread >> 1);
            int dy = GameUtil.nextRandomRange(0, spread) - (spread >> 1);
            GameEntity strike;
            if ((strike = Board.allocateEntity(114)) != null) {
                strike.initStrike(this.posX + dx, this.posY - Game.thirdHeight, this.posX + dx, this.posY + dy);
            }
            if (Game.vibrationOn && Board.pauseState == 0) {
                Game.player.vibrate(18);
            }
            // cooldown counts 1 to 19, so 19 strikes fall before the parts leave.
            if (this.cooldown > 18) {
                this.actionStep = 2;
                this.cooldown = 0;
                return;
            }
            break;
        }
        case 2:
            this.cooldown++;
            this.shortData[0] -= 8;
            if (this.shortData[0] <= this.posX - Game.wideWidth) {
                this.shortData[0] = (short)(this.posX - Game.wideWidth);
            } else {
                done = 0;
            }
            this.shortData[2] -= 8;
            this.shortData[3] -= 8;
            if (this.shortData[2] <= this.posX - Game.wideWidth) {
                this.shortData[2] = (short)(this.posX - Game.wideWidth);
            } else {
                done = 0;
            }
            this.shortData[4] += 8;
            if (this.shortData[4] >= this.posX + Game.wideWidth) {
                this.shortData[4] = (short)(this.posX + Game.wideWidth);
            } else {
                done = 0;
            }
            this.shortData[6] += 8;
            if (this.shortData[6] >= this.posX + Game.wideWidth) {
                this.shortData[6] = (short)(this.posX + Game.wideWidth);
            } else {
                done = 0;
            }
            if (done != 0) {
                Board.removeEntity(this);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Each part has its own animation, 25 to 28, drawn at its stored point.
     */
    private void drawTargets(GraphicsWrapper g) {
        int dx = Game.offsetX - CameraController.curX;
        int dy = Game.topBarHeight - CameraController.curY;
        Sprite sprite = GameData.sprites[this.spriteSetIndex];
        sprite.drawAnim(26, dx + this.shortData[2], dy + this.shortData[3], 0);
        sprite.drawAnim(27, dx + this.shortData[4], dy + this.shortData[5], 0);
        sprite.drawAnim(25, dx + this.shortData[0], dy + this.shortData[1], 0);
        sprite.drawAnim(28, dx + this.shortData[6], dy + this.shortData[7], 0);
    }

    /**
     * Clears the bar request and sets sprite set 1 on layer 3.
     */
    private void clearLoad() {
        this.shortData[4] = 0;
        this.spriteSetIndex = 1;
        this.drawLayer = 3;
    }

    /**
     * Sets the sprite for type and owner, then counts the pickup under its type and owner.
     */
    private void onCreated() {
        this.refreshSprite();
        Board.addTypeCount(13, this.shortData[0], this.shortData[1]);
    }

    /**
     * Kind 13. Neutral pickups (owner 2) only animate. Type 0 pays 10 every 20 ticks, to
     * playerMoney for owner 0 and to enemyMoney for owner 1.
     */
    private void updateIncome() {
        this.advanceFrame();
        short owner;
        if ((owner = this.shortData[1]) == 2) {
            return;
        }
        // Only type 0 pays income; other types only animate.
        switch(this.shortData[0]) {
        case 0:
            this.cooldown--;
            if (this.cooldown <= 0) {
                // After the first payment the next comes 20 ticks later.
                this.cooldown = 20;
                if (owner == 0) {
                    Board.playerMoney += 10;
                    return;
                }
                if (owner == 1) {
                    Board.enemyMoney += 10;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * The bar is drawn only when shortData[4] was set since the last draw, since every draw clears
     * it.
     */
    private void drawWithLoad(GraphicsWrapper g) {
        this.drawSprite(g);
        if (this.shortData[4] != 0) {
            this.drawLoadBar(g);
        }
        this.shortData[4] = 0;
    }

    /**
     * The same bar as drawBar, but with [2] as the maximum and [3] as the current value, and with
     * no seat icons.
     */
    public final void drawLoadBar(GraphicsWrapper g) {
        int[] bounds = this.getFrameRect();
        short owner = this.shortData[1];
        short maxValue = this.shortData[2];
        short value = this.shortData[3];
        int x = this.posX - 36 - CameraController.curX + Game.offsetX;
        int y = bounds[GameUtil.BOUND_MIN_Y] - 4 - 1 - CameraController.curY + Game.topBarHeight;
        int color = 16776960;
        if (owner == 0) {
            color = 65280;
        } else if (owner == 1) {
            color = 16711680;
        }
        g.setColor(color);
        if (maxValue != 0) {
            g.fillRect(x, y, value * 72 / maxValue, 4);
        }
        g.setColor(color);
        g.drawRect(x, y, 72, 4);
    }

    /**
     * Only neutral pickups can be taken. removeTypeCount runs for the old owner before addTypeCount
     * runs for the new one. cooldown 0 makes income start on the next tick.
     */
    private boolean acceptPickup(Unit unit) {
        if (this.shortData[1] != 2) {
            return false;
        }
        Board.removeTypeCount(13, this.shortData[0], this.shortData[1]);
        this.shortData[1] = unit.team;
        Board.addTypeCount(13, this.shortData[0], this.shortData[1]);
        this.cooldown = 0;
        this.refreshSprite();
        return true;
    }

    /**
     * Swapping 0 and 1 with XOR keeps the animation chosen by owner relative to the player's
     * faction.
     */
    private void refreshSprite() {
        int owner = this.shortData[1];
        // the player's side always shows the first colour
        if (Board.playerFaction == 1 && owner != 2) {
            owner ^= 1;
        }
        // Example: type 1, owner 0 gives 22, or 23 when playerFaction is 1; a neutral owner stays
        // at 24.
        this.setAnimation(this.shortData[0] * 3 + owner + 19);
    }

    /**
     * Uses the same 64ths scaling as takeCarrierHit; 80 with factor 32 loses 40. At 0 the pickup
     * records its exit, explodes and is removed.
     */
    public final void takeHit(int amount, int damageType, int sourceId) {
        // Example: 100 with factor 64 loses 100, and with factor 16 loses 25.
        int loss = amount * Unit.damageFactors[damageType][3] >> 6;
        int remaining;
        if ((remaining = this.shortData[3] - loss) <= 0) {
            remaining = 0;
            Board.removeTypeCount(13, this.shortData[0], this.shortData[1]);
            this.spawnExplosion(1, 0, true, 0, 0, 0);
            Board.removeEntity(this);
        }
        this.shortData[3] = (short)remaining;
    }
}
