/*
 * Tracks a map-space cursor, finds the entity under it and turns presses of the select key into
 * selections or orders for the units held in slots 0 to 63. update is the per-frame entry point.
 * It runs moveCursor (skipped while dragging), then findTarget, which rebuilds targetIndex from a
 * small box around the cursor, then handleInput, which reacts to press, hold and release, and
 * finally recomputeFlags, which ORs the selected units' capabilityFlags into flags. classifyAction
 * reads the target, the flags, the terrain and the BattleScreen state and returns a mode code.
 * render uses that code to pick a cursor animation, and handleInput uses it to pick the order
 * method that runs on release. All state is static and shared between these methods.
 */
package unnamed;

/**
 * Handles player selection, unit targeting, and order issuing. Converts
 * select-key input into unit group selections and orders.
 */
public final class SelectionController {
    /** Cursor X position in map coordinates. */
    public static int cursorX = 0;

    /** Cursor Y position in map coordinates. */
    public static int cursorY = 0;

    /** Horizontal cursor velocity. */
    public static int cursorVelX = 0;

    /** Vertical cursor velocity. */
    public static int cursorVelY = 0;

    /** Set to true when the player has an active unit selection. */
    public static boolean hasSelection = false;

    /** Set to true while the selection box is being expanded by holding the select key. */
    public static boolean dragging = false;

    /** Ticks the select button has been held down since last release. */
    public static short holdTicks;

    /** Ticks since the select button was last released. */
    public static short releaseTicks;

    /**
     * Set after a double press so that the following release issues no order.
     */
    public static boolean suppressClick;

    /** Current drag-selection box expansion speed in pixels per tick. */
    public static int dragSpeed;

    /** Current drag-selection bounding box as [x1, y1, x2, y2]. */
    public static int[] selectBounds = new int[4];

    /** Entity ID currently under the cursor, or -1 if none. */
    public static int targetIndex;

    /** Current animation frame index for the cursor sprite. */
    public static int frameIndex;

    /** Ticks elapsed in the current cursor animation frame. */
    public static int frameTicks;

    /** Last frame ID used for cursor animation, to detect animation transitions. */
    public static int lastFrameId;

    /** Entity ID of a selected unit of type 5, or -1 if none. */
    public static int leaderId;

    /** Bitmask of capability flags derived from the current selection. */
    public static int flags;

    /** When set, select-key input is not processed. */
    public static boolean inputBlocked;

    /** True when drag selection is disabled. */
    public static boolean noDrag;

    /** Cursor variant: 2 when every selected unit has mode 2, otherwise 1. */
    public static int stance;

    /** Resets cursor position to screen center and clears selection state. */
    public static final void resetSelection() {
        // Centres the cursor on the usable screen area, for example a usable width of 240 gives
        // cursorX 120.
        cursorX = Game.usableWidth / 2;
        cursorY = Game.usableHeight / 2;
        cursorVelX = cursorVelY = 0;
        dragSpeed = 0;
        targetIndex = -1;
        holdTicks = 0;
        // releaseTicks starts at 6, the cap that handleInput holds it at, so the first press after
        // a reset cannot count as the second half of a double press, which needs releaseTicks
        // below 6.
        releaseTicks = 6;
        suppressClick = hasSelection = false;
        // Builds the same cursor-centred targeting box that findTarget rebuilds on every frame
        // when no drag is in progress.
        selectBounds = GameUtil.setBounds(selectBounds, cursorX - 4, cursorY - 4, 8, 8);
        // With lastFrameId at -1, the next render always sees a new frame id and restarts the
        // cursor animation at frame 0.
        lastFrameId = -1;
        frameTicks = frameIndex = 0;
        leaderId = -1;
        flags = 0;
        // Input and drag selection both start enabled, and stance starts at 1, the normal cursor
        // frame set.
        inputBlocked = noDrag = false;
        stance = 1;
    }

    /** Keeps the cursor within the bounds moveCursor moves it in. */
    public static final void clamp() {
        // These limits match the ones moveCursor applies. X stays within 0 to the map's pixel
        // width, and Y stays at or below the map's pixel height.
        if (cursorX > TileMap.pixelWidth) {
            cursorX = TileMap.pixelWidth;
        }
        if (cursorX < 0) {
            cursorX = 0;
        }
        if (cursorY > TileMap.pixelHeight) {
            cursorY = TileMap.pixelHeight;
        }
        // The upper limit for Y is the camera's top plus scrollTop rather than 0, so the cursor
        // cannot rise above the top edge of the visible map area.
        if (cursorY < CameraController.curY + Game.scrollTop) {
            cursorY = CameraController.curY + Game.scrollTop;
        }
    }

    /** Per-frame update: moves the cursor, retargets, and processes input. */
    public static final void update() {
        // While dragging, the cursor stays still so that the selection box grows around a fixed
        // point.
        if (!dragging) {
            moveCursor();
        }
        // findTarget still runs during a drag, but it then keeps the box that handleInput is
        // growing instead of resetting it to 8 by 8.
        findTarget();
        if (!inputBlocked) {
            // inputBlocked only skips key handling, so the cursor still moves, retargets and
            // recomputes its flags.
            handleInput();
        }
        // Because this runs last, the classifyAction call inside handleInput on this frame sees
        // the flags and leaderId computed on the previous update.
        recomputeFlags();
    }

    /** Draws the selection cursor or box to the screen. */
    public static final void render(GraphicsWrapper gr) {
        // Converts map coordinates to screen coordinates by subtracting the camera position and
        // adding the screen offsets, for example cursorX 300, curX 200 and offsetX 0 give sx 100.
        int sx = Game.offsetX + cursorX - CameraController.curX, sy = Game.topBarHeight + cursorY - CameraController.curY;
        if (dragging) {
            gr.setColor(0xff00);
            // A one-pixel line marks the fixed drag point inside the box.
            gr.drawLine(sx, sy, sx, sy);
            // The box is converted to screen coordinates in the same way, with its width and
            // height taken as max minus min on each axis.
            gr.drawRect(selectBounds[GameUtil.BOUND_MIN_X] - CameraController.curX + Game.offsetX,
                selectBounds[GameUtil.BOUND_MIN_Y] - CameraController.curY + Game.topBarHeight, selectBounds[GameUtil.BOUND_MAX_X]
                    - selectBounds[GameUtil.BOUND_MIN_X], selectBounds[GameUtil.BOUND_MAX_Y] - selectBounds[GameUtil.BOUND_MIN_Y]);
        } else {
            // The mode code selects an animation on sprite 13. The default label falls into case
            // 0, so any code without its own case draws frame 4.
            int fid, mode = classifyAction();
            Sprite sp = GameData.sprites[13];
            switch (mode) {
            default:
            case 0:
                fid = 4;
                break;
            case 1:
                fid = 5;
                break;
            case 2:
                // Modes 2, 3 and 4 each have a second frame that is used when recomputeFlags has
                // set stance to 2.
                fid = stance == 2 ? 34 : 8;
                break;
            case 4:
                fid = stance == 2 ? 33 : 7;
                break;
            case 3:
                fid = stance == 2 ? 32 : 6;
                break;
            case 6:
            case 13:
                fid = 13;
                break;
            case 7:
                fid = 12;
                break;
            case 5:
                fid = 9;
                break;
            case 8:
                // Mode 8 comes from BattleScreen sub-mode 3, and its frame depends on pickAction,
                // with frame 14 used for any value that is not listed.
                switch (BattleScreen.pickAction) {
                case 2:
                    fid = 15;
                    break;
                case 1:
                    fid = 16;
                    break;
                case 3:
                    fid = 17;
                    break;
                case 5:
                    fid = 18;
                    break;
                case 4:
                    fid = 19;
                    break;
                default:
                    fid = 14;
                    break;
                }
                break;
            case 9:
                fid = 10;
                break;
            case 12:
                fid = 11;
                break;
            case 11:
                // Mode 11 shares frame 14 with the default of mode 8 and switches to frame 20 only
                // when pickAction is 4.
                fid = 14;
                if (BattleScreen.pickAction == 4) {
                    fid = 20;
                }
                break;
            case 14:
                fid = 2;
                break;
            case 15:
                fid = 3;
                break;
            case 16:
                fid = 21;
                break;
            case 10:
                fid = 10;
                break;
            case 17:
                fid = 11;
                break;
            case 18:
                fid = 35;
                break;
            }
            // A change of frame id restarts the animation. Otherwise frameTicks counts up to the
            // current frame's duration, and then frameIndex moves on and wraps by the frame count,
            // for example index 2 of a 3-frame animation goes to 0.
            if (fid != lastFrameId) {
                lastFrameId = fid;
                frameTicks = (frameIndex = 0);
            } else if (++frameTicks >= sp.getFrameDuration(lastFrameId, frameIndex)) {
                frameIndex = (frameIndex + 1) % sp.getFrameCount(lastFrameId);
                frameTicks = 0;
            }
            // Every case in the switch assigns a non-negative frame id, so this test passes on
            // every frame.
            if (fid >= 0) {
                sp.drawAnimFrame(lastFrameId, frameIndex, sx, sy, 0);
            }
        }
    }

    /** Moves the cursor with the held direction keys, accelerating up to a limit. */
    public static final void moveCursor() {
        // Holding a direction key first halves any velocity in the opposite direction and then
        // adds 3 toward the held direction, capped at 26. For example, velX 20 with this key held
        // becomes 20/2-3=7, then 7/2-3=0, then -3, and reaches -26 after further frames.
        if (GameScreen.isHeld(2052)) {
            if (cursorVelX > 0) {
                cursorVelX /= 2;
            }
            if ((cursorVelX -= 3) < -26) {
                cursorVelX = -26;
            }
        } else if (GameScreen.isHeld(8200)) {
            if (cursorVelX < 0) {
                cursorVelX /= 2;
            }
            if ((cursorVelX += 3) > 26) {
                cursorVelX = 26;
            }
        } else {
            // With neither key held the velocity halves on each frame, and integer division rounds
            // toward zero, so 26 falls to 13, 6, 3, 1 and then 0, stopping in five frames.
            cursorVelX /= 2;
        }
        if (GameScreen.isHeld(513)) {
            if (cursorVelY > 0) {
                cursorVelY /= 2;
            }
            if ((cursorVelY -= 3) < -26) {
                cursorVelY = -26;
            }
        } else if (GameScreen.isHeld(32770)) {
            if (cursorVelY < 0) {
                cursorVelY /= 2;
            }
            if ((cursorVelY += 3) > 26) {
                cursorVelY = 26;
            }
        } else {
            cursorVelY /= 2;
        }
        // The position moves by the velocity, and only the edge it is moving toward is checked,
        // using the same limits as clamp.
        if (cursorVelX > 0) {
            if ((cursorX += cursorVelX) > TileMap.pixelWidth) {
                cursorX = TileMap.pixelWidth;
            }
        } else if (cursorVelX < 0) {
            if ((cursorX += cursorVelX) < 0) {
                cursorX = 0;
            }
        }
        if (cursorVelY > 0) {
            if ((cursorY += cursorVelY) > TileMap.pixelHeight) {
                cursorY = TileMap.pixelHeight;
            }
        } else if (cursorVelY < 0) {
            // Moving up stops at the camera's top plus scrollTop rather than at map row 0.
            if ((cursorY += cursorVelY) < CameraController.curY + Game.scrollTop) {
                cursorY = CameraController.curY + Game.scrollTop;
            }
        }
    }

    /** Finds the best targetable entity or resource under the cursor bounds. */
    public static final void findTarget() {
        if (!dragging) {
            // During a drag the box that handleInput has grown is kept, so it is also the box used
            // for targeting.
            selectBounds = GameUtil.setBounds(selectBounds, cursorX - 4, cursorY - 4, 8, 8);
        }
        // The passes run in priority order: units in slots 0 to 63, then kinds 7 and 9 in slots
        // 160 to 415, then buildings in slots 64 to 159, and finally kinds 10, 11 and 13. Each
        // later pass runs only if nothing has been found yet, so best is still -1 when it starts.
        targetIndex = -1;
        int best = -1;
        // This is true when fog is off or the cursor point is revealed. Otherwise the first three
        // passes are all skipped.
        if ((Game.fogOfWar && Board.isRevealedAt(cursorX, cursorY)) || !Game.fogOfWar) {
            for (int i = 0; i < 64; i++) {
                if (Board.entityActive[i] == 1) {
                    Unit unit = (Unit) Board.entities[i];
                    // The argument to canSelect flips once something is selected. Within a pass,
                    // the smallest Manhattan distance from the entity's position to the cursor
                    // wins, for example distances 5 and 3 pick the 3. On a tie the earlier slot
                    // stays, because the test is a strict greater-than.
                    if (unit.canSelect(!hasSelection) && GameUtil.boundsIntersect(unit.frameBounds, selectBounds)
                            && unit.isRevealed) {
                        int dist = Math.abs(unit.posX - cursorX) + Math.abs(unit.posY - cursorY);
                        if (best < 0 || best > dist) {
                            best = dist;
                            targetIndex = unit.getId();
                        }
                    }
                }
                // This check sits inside the loop, so each unit that holds the best place at some
                // step of the scan gets isHovered set.
                if (targetIndex >= 0) {
                    ((Unit) Board.entityById(targetIndex)).isHovered = true;
                }
            }
            if (targetIndex < 0) {
                for (int i = 160; i < 416; i++) {
                    if (Board.entityActive[i] == 1) {
                        GameEntity ent;
                        // Entities with bit 0x400 or bit 0x10 set in their flags are never
                        // targeted by this pass.
                        if (((ent = Board.entities[i]).flags & 0x400) != 0 || (ent.flags & 0x10) != 0) {
                            continue;
                        }
                        // Only kinds 7 and 9 can be picked in this pass, and they are tested by
                        // getFrameRect rather than a bounds field.
                        if ((ent.kind == 7 || ent.kind == 9) && GameUtil.boundsIntersect(ent.getFrameRect(),
                                selectBounds)) {
                            int dist = Math.abs(ent.posX - cursorX) + Math.abs(ent.posY - cursorY);
                            if (best < 0 || best > dist) {
                                best = dist;
                                targetIndex = ent.getId();
                            }
                        }
                    }
                    GameEntity ge;
                    if (targetIndex >= 0 && (ge = Board.entityById(targetIndex)) != null && ge.kind == 13) {
                        ge.shortData[4] = 1;
                    }
                }
            }
            if (targetIndex < 0) {
                for (int i = 64; i < 160; i++) {
                    if (Board.entityActive[i] != 1) {
                        continue;
                    }
                    // Slots 64 to 159 are read as Building and tested by their bounds field, with
                    // the same canSelect argument as the unit pass.
                    Building bld = (Building) Board.entities[i];
                    if (!bld.canSelect(!hasSelection)) {
                        continue;
                    }
                    if (GameUtil.boundsIntersect(bld.bounds, selectBounds) && bld.isRevealed) {
                        int dist = Math.abs(bld.posX - cursorX) + Math.abs(bld.posY - cursorY);
                        if (best < 0 || best > dist) {
                            best = dist;
                            targetIndex = bld.getId();
                        }
                    }
                }
                if (targetIndex >= 0) {
                    ((Building) Board.entityById(targetIndex)).isHovered = true;
                }
            }
        }
        // This last pass sits outside the fog test, so kinds 10, 11 and 13 can be targeted even
        // when the cursor is on unrevealed ground.
        if (targetIndex < 0) {
            for (int i = 160; i < 416; i++) {
                if (Board.entityActive[i] == 1) {
                    GameEntity en;
                    if (((en = Board.entities[i]).flags & 0x400) != 0 || (en.flags & 0x10) != 0) {
                        continue;
                    }
                    if ((en.kind == 11 || en.kind == 13 || en.kind == 10) && GameUtil.boundsIntersect(en.getFrameRect(),
                            selectBounds)) {
                        int dist = Math.abs(en.posX - cursorX) + Math.abs(en.posY - cursorY);
                        if (best < 0 || best > dist) {
                            best = dist;
                            targetIndex = en.getId();
                        }
                    }
                }
                GameEntity ge;
                // A kind-13 entity that holds the best place so far gets shortData[4] set to 1 on
                // each loop step.
                if (targetIndex >= 0 && (ge = Board.entityById(targetIndex)) != null && ge.kind == 13) {
                    ge.shortData[4] = 1;
                }
            }
        }
    }

    /** Handles press, hold and release of the select key. */
    public static final void handleInput() {
        // A press that comes within 6 frames of the key going up counts as a double press. It
        // selects every unit of the same type and sets suppressClick, so the coming release issues
        // no order and holding cannot start a drag. For example, 3 frames up followed by a press
        // means releaseTicks is 3, so the double press fires.
        if (GameScreen.isPressed(4112)) {
            holdTicks = 0;
            if (releaseTicks < 6) {
                selectSameType();
                suppressClick = true;
            }
            releaseTicks = 0;
        }
        // During a drag, dragSpeed rises by 1 on each held frame up to 9, and every edge of the
        // box moves out by that many pixels, clamped to the map. Since a drag starts at speed 3,
        // the edges move 4, 5 and so on up to 9 pixels per frame.
        if (GameScreen.isHeld(4112)) {
            if (dragging) {
                ++dragSpeed;
                if (dragSpeed > 9) {
                    dragSpeed = 9;
                }
                selectBounds[GameUtil.BOUND_MIN_Y] -= dragSpeed;
                if (selectBounds[GameUtil.BOUND_MIN_Y] < 0) {
                    selectBounds[GameUtil.BOUND_MIN_Y] = 0;
                }
                selectBounds[GameUtil.BOUND_MIN_X] -= dragSpeed;
                if (selectBounds[GameUtil.BOUND_MIN_X] < 0) {
                    selectBounds[GameUtil.BOUND_MIN_X] = 0;
                }
                selectBounds[GameUtil.BOUND_MAX_Y] += dragSpeed;
                if (selectBounds[GameUtil.BOUND_MAX_Y] > TileMap.pixelHeight) {
                    selectBounds[GameUtil.BOUND_MAX_Y] = TileMap.pixelHeight;
                }
                selectBounds[GameUtil.BOUND_MAX_X] += dragSpeed;
                if (selectBounds[GameUtil.BOUND_MAX_X] > TileMap.pixelWidth) {
                    selectBounds[GameUtil.BOUND_MAX_X] = TileMap.pixelWidth;
                }
            } else {
                // holdTicks counts the frames the key is held. On the seventh frame a drag begins,
                // unless this press was a double press or noDrag is set.
                ++holdTicks;
                if (!suppressClick && holdTicks > 6 && !noDrag) {
                    dragging = true;
                    dragSpeed = 3;
                }
            }
        } else {
            // Capping the count at 6 keeps the short from growing without limit, and 6 already
            // means too long ago for a double press.
            ++releaseTicks;
            if (releaseTicks > 6) {
                releaseTicks = 6;
            }
        }
        // classifyAction runs before dragging is cleared, so ending a drag always returns mode 1
        // and performs a box selection. Codes without a case here (0, 2, 8, 11, 16 and 18) do
        // nothing on release.
        if (GameScreen.isReleased(4112)) {
            if (!suppressClick) {
                int mode = classifyAction();
                switch (mode) {
                case 1:
                    selectOnRelease();
                    break;
                case 3:
                    issueMoveOrder();
                    break;
                case 14:
                case 15:
                case 4:
                    issueAttackMoveOrder();
                    break;
                case 6:
                case 7:
                    issueSpecialOrder();
                    break;
                case 5:
                case 12:
                case 13:
                    issueTargetOrder();
                    break;
                case 9:
                    activateTarget();
                    break;
                case 10:
                    issueCaptureOrder();
                    break;
                case 17:
                    issueGatherOrder();
                    break;
                }
            }
            // Whatever happened, the release ends any drag and clears the double-press suppression
            // and the hold count.
            suppressClick = false;
            holdTicks = 0;
            dragging = false;
        }
    }

    /** Double press: selects all selectable units of the same type as the team-0 unit under the cursor. */
    public static final void selectSameType() {
        // Masking to 16 bits turns a targetIndex of -1 into 65535, which fails the below-64 test.
        // After masking, tgt is never negative, so only the upper test matters.
        int tgt = 0x0000ffff & targetIndex;
        if (tgt >= 0 && tgt < 64) {
            Unit su = (Unit) Board.entityById(targetIndex);
            if (su == null) {
                return;
            }
            // Only a team-0 target triggers this. Every selectable unit is then reselected: units
            // of the target's type are selected and the rest are deselected, while units that fail
            // canSelect(true) keep their current state.
            if (su.team == 0) {
                for (int i = 0; i < 64; i++) {
                    if (Board.entityActive[i] != 1) {
                        continue;
                    }
                    Unit u = (Unit) Board.entities[i];
                    if (!u.canSelect(true)) {
                        continue;
                    }
                    if (u.type != su.type) {
                        u.isSelected = false;
                    } else {
                        u.isSelected = true;
                        hasSelection = true;
                        Board.activeSquad = 0;
                    }
                }
            }
        }
    }

    /** Selects the unit or group under the cursor on button release. */
    public static final void selectOnRelease() {
        // A box selection sets isSelected on every active unit from canSelect(true) and
        // intersection with the box. hasSelection is never cleared here, even when nothing
        // matches.
        if (dragging) {
            Board.activeSquad = 0;
            for (int i = 0; i < 64; i++) {
                if (Board.entityActive[i] == 1) {
                    Unit u = (Unit) Board.entities[i];
                    if (u.canSelect(true) && GameUtil.boundsIntersect(u.frameBounds, selectBounds)) {
                        u.isSelected = true;
                        hasSelection = true;
                    } else {
                        u.isSelected = false;
                    }
                }
            }
        } else {
            // With the same mask, a release over nothing gives 65535 and changes nothing. A unit
            // target replaces the whole selection with that one unit, and a target in slots 64 to
            // 159 is handled as a building.
            int tgt = 0x0000ffff & targetIndex;
            if (tgt < 64) {
                for (int i = 0; i < 64; i++) {
                    if (Board.entityActive[i] == 1) {
                        ((Unit) Board.entities[i]).isSelected = false;
                    }
                }
                Unit su = (Unit) Board.entityById(targetIndex);
                if (su != null) {
                    su.isSelected = true;
                    hasSelection = true;
                    Board.activeSquad = 0;
                }
            } else if (tgt < 160) {
                Building bd = (Building) Board.entityById(targetIndex);
                if (bd != null) {
                    // Building types 0, then 3 and 4, then 7, 8 and 9 open BattleScreen state 2
                    // with slot 0, 1 or 2. Any other type has no effect.
                    switch (bd.type) {
                    case 0:
                        BattleScreen.setState(2, true);
                        BattleScreen.selectedSlot = 0;
                        return;
                    case 3:
                    case 4:
                        BattleScreen.setState(2, true);
                        BattleScreen.selectedSlot = 1;
                        return;
                    case 7:
                    case 8:
                    case 9:
                        BattleScreen.setState(2, true);
                        BattleScreen.selectedSlot = 2;
                        return;
                    }
                }
            }
        }
    }

    /** Issues a move-to-position order to all selected units. */
    public static final void issueMoveOrder() {
        if (dragging) {
            return;
        }
        // Board.unitsCenterX and unitsCenterY are read right after this call as the group center.
        Board.findUnitsCenter(-1, 0);
        for (int i = 0; i < 64; i++) {
            if (Board.entityActive[i] == 1) {
                Unit u = (Unit) Board.entities[i];
                if (u.isSelected) {
                    int tx = u.posX - Board.unitsCenterX, ty = u.posY - Board.unitsCenterY;
                    // Halve the offset from the group center until it fits within 64.
                    for (; Math.abs(tx) + Math.abs(ty) > 64; tx >>= 1, ty >>= 1) {
                    }
                    // Each unit aims at the cursor plus its shrunken offset from the group centre,
                    // which keeps the group's shape. For example, an offset of (100, 40) sums to
                    // 140, halves to (50, 20) at 70, then to (25, 10) at 35, so that unit goes to
                    // cursor plus (25, 10).
                    u.setOrder(2, -1, tx + cursorX, ty + cursorY);
                    // The cursor point itself is stored as the order target, separate from the
                    // spread destination passed to setOrder.
                    u.setOrderTarget(cursorX, cursorY);
                    u.showOrderLines = true;
                }
            }
        }
    }

    /** Sends one selected type-4 unit to the building under the cursor. */
    public static final void issueGatherOrder() {
        if (dragging) {
            return;
        }
        // This handles mode 17, an own damaged building with flag 128 set. Only the first selected
        // type-4 unit in slot order gets order 4.
        GameEntity ent = Board.entityById(targetIndex);
        if (ent.kind == 6) {
            for (int i = 0; i < 64; ++i) {
                if (Board.entityActive[i] == 1) {
                    Unit u;
                    if ((u = (Unit) Board.entities[i]).isSelected && u.type == 4) {
                        u.setOrder(4, targetIndex, -1, -1);
                        break;
                    }
                }
            }
        }
    }

    /** Issues order 4 from selected units to the entity under the cursor. */
    public static final void issueTargetOrder() {
        if (dragging) {
            return;
        }
        GameEntity tgt = Board.entityById(targetIndex);
        if (tgt == null) {
            return;
        }
        // Kinds 9 and 13 send only the first selected type-4 unit. Kind 11 sends every selected
        // worker instead, and hasFreeSeat is asked again for each one.
        if (tgt.kind == 9 || tgt.kind == 13) {
            for (int i = 0; i < 64; ++i) {
                if (Board.entityActive[i] == 1) {
                    Unit u;
                    if ((u = (Unit) Board.entities[i]).isSelected && u.type == 4) {
                        u.setOrder(4, targetIndex, -1, -1);
                        break;
                    }
                }
            }
        } else if (tgt.kind == 11) {
            // This is the same lookup as tgt, so it refers to the same entity.
            GameEntity tgt1 = Board.entityById(targetIndex);
            for (int i = 0; i < 64; ++i) {
                if (Board.entityActive[i] == 1) {
                    Unit u;
                    if ((u = (Unit) Board.entities[i]).isSelected && u.isWorker()
                        && tgt1.hasFreeSeat()) {
                        u.setOrder(4, targetIndex, -1, -1);
                    }
                }
            }
        }
    }

    /** Activates the kind-11 entity under the cursor. */
    public static final void activateTarget() {
        if (dragging) {
            return;
        }
        GameEntity tgt;
        if ((tgt = Board.entityById(targetIndex)) == null) {
            return;
        }
        // classifyAction returns mode 9 for a kind-11 entity of team 0 that has cargo, and release
        // then unloads everything from it.
        if (tgt.kind == 11) {
            tgt.unloadAll();
        }
    }

    /** Issues order 6 against the building under the cursor, depending on selection flag 4 or 8. */
    public static final void issueSpecialOrder() {
        if (dragging) {
            return;
        }
        GameEntity tgt = Board.entityById(targetIndex);
        if (tgt == null) {
            return;
        }
        // Flag 4 takes precedence: when it is set, only a selected type-6 unit is sent. When it is
        // not set, flag 8 sends a selected unit of type 5 or type 4. In both cases only the first
        // match in slot order is ordered.
        if (tgt.kind == 6) {
            for (int i = 0; i < 64; ++i) {
                if (Board.entityActive[i] == 1) {
                    Unit t = (Unit) Board.entities[i];
                    if (hasFlag(4)) {
                        if (t.isSelected && t.type == 6) {
                            t.setOrder(6, targetIndex, -1, -1);
                            break;
                        }
                    } else if (hasFlag(8) && t.isSelected
                        && (t.type == 5 || t.type == 4)) {
                        t.setOrder(6, targetIndex, -1, -1);
                        break;
                    }
                }
            }
        }
    }

    /** Issues an attack-move order to selected units targeting the cursor position. */
    public static final void issueAttackMoveOrder() {
        if (dragging) {
            return;
        }
        // This uses the same group centre and halving as issueMoveOrder, but order 3 also carries
        // targetIndex, and no separate order target is stored.
        Board.findUnitsCenter(-1, 0);
        for (int i = 0; i < 64; i++) {
            if (Board.entityActive[i] == 1) {
                Unit u = (Unit) Board.entities[i];
                if (u.isSelected) {
                    int tx = u.posX - Board.unitsCenterX, ty = u.posY - Board.unitsCenterY;
                    // Halve the offset from the group center until it fits within 64.
                    for (; Math.abs(tx) + Math.abs(ty) > 64; tx >>= 1, ty >>= 1) {
                    }
                    u.setOrder(3, targetIndex, tx + cursorX, ty + cursorY);
                    u.showOrderLines = true;
                }
            }
        }
    }

    /** Re-runs Board.moveSelectedToSquad for the active squad. */
    public static final void refreshTarget() {
        // Re-applies the active squad to the current selection through Board.
        Board.moveSelectedToSquad(Board.activeSquad);
    }

    /** Issues order 7 from selected team-0 units of type 10 to the entity under the cursor. */
    public static final void issueCaptureOrder() {
        if (dragging) {
            return;
        }
        GameEntity tgt = Board.entityById(targetIndex);
        if (tgt == null) {
            return;
        }
        // Every selected team-0 unit of type 10 gets order 7, not just the first.
        if (tgt.kind == 11) {
            for (int i = 0; i < 64; ++i) {
                if (Board.entityActive[i] == 1) {
                    Unit u;
                    if ((u = (Unit) Board.entities[i]).type == 10 && u.isSelected
                        && u.team == 0) {
                        u.setOrder(7, targetIndex, -1, -1);
                    }
                }
            }
        }
    }

    /** Returns a mode code describing what action the cursor is over. */
    public static final int classifyAction() {
        // The checks run in order: an active drag, then BattleScreen state 2 sub-modes, then the
        // no-selection case, then fog, then the no-target case, and finally the rules for each
        // target kind. The repeated terrain tests return 2, which issues no order on release,
        // where 3 would issue a move.
        if (dragging) {
            return 1;
        }
        if (BattleScreen.state == 2) {
            // Sub-mode 5 returns 16 over an own building that is not type 0, and 18 everywhere
            // else. Neither code has a release case, so in this sub-mode they only change the
            // cursor frame.
            if (BattleScreen.subMode == 5) {
                GameEntity e = Board.entityById(targetIndex);
                if (e != null && e.kind == 6) {
                    Building b = (Building) e;
                    if (b.type != 0 && b.team == 0) {
                        return 16;
                    }
                }
                return 18;
            }
            // Sub-mode 3 returns 2 on unrevealed ground, or on terrain 3 when logged in with
            // pickAction 4. Otherwise it returns 8.
            if (BattleScreen.subMode == 3) {
                if (Board.isLoggedIn && TileMap.terrainAt(cursorX, cursorY) == 3) {
                    if (BattleScreen.pickAction == 4) {
                        return 2;
                    }
                }
                if (Game.fogOfWar && !Board.isRevealedAt(cursorX, cursorY)) {
                    return 2;
                }
                return 8;
            }
            // Sub-mode 4 applies the same tests plus a terrain-above-4 test, and otherwise returns
            // 11.
            if (BattleScreen.subMode == 4) {
                if (Board.isLoggedIn && TileMap.terrainAt(cursorX, cursorY) == 3) {
                    if (BattleScreen.pickAction == 4) {
                        return 2;
                    }
                }
                if (Game.fogOfWar && !Board.isRevealedAt(cursorX, cursorY)) {
                    return 2;
                }
                if (TileMap.terrainAt(cursorX, cursorY) > 4) {
                    return 2;
                }
                return 11;
            }
        }
        // Without a selection, release can only select. Code 1 appears over any target and 0 over
        // empty ground, and unrevealed ground returns 2.
        if (!hasSelection) {
            if (Game.fogOfWar && !Board.isRevealedAt(cursorX, cursorY)) {
                return 2;
            }
            return targetIndex >= 0 ? 1 : 0;
        }
        // With a selection on unrevealed ground, the target is ignored and only the terrain
        // decides between 2 and a move (3).
        if (Game.fogOfWar && !Board.isRevealedAt(cursorX, cursorY)) {
            if (TileMap.terrainAt(cursorX, cursorY) > 4) {
                return 2;
            }
            if (Board.isLoggedIn && TileMap.terrainAt(cursorX, cursorY) == 3) {
                return 2;
            }
            return 3;
        }
        GameEntity tgt = Board.entityById(targetIndex);
        if (tgt == null) {
            if (TileMap.terrainAt(cursorX, cursorY) > 4) {
                return 2;
            }
            if (Board.isLoggedIn && TileMap.terrainAt(cursorX, cursorY) == 3) {
                return 2;
            }
            return 3;
        }
        switch (tgt.kind) {
        case 5:
            Unit tu = (Unit) tgt;
            // An own unit returns 1, which reselects on release. A team-2 unit gets only the
            // terrain-above-4 test and skips the logged-in terrain-3 check.
            if (tu.team == 0) {
                return 1;
            }
            if (tu.team == 2) {
                if (TileMap.terrainAt(cursorX, cursorY) > 4) {
                    return 2;
                }
                return 3;
            }
            // Bit 0x100 of the target's capabilityFlags selects a separate set of rules, driven by
            // flag 2.
            if ((tu.capabilityFlags & 0x100) != 0) {
                // With flag 2 set, the target is attacked (4), or 2 when logged in.
                if (hasFlag(2)) {
                    if (Board.isLoggedIn) {
                        return 2;
                    }
                    return 4;
                }
                if (TileMap.terrainAt(cursorX, cursorY) > 4) {
                    return 2;
                }
                if (Board.isLoggedIn && TileMap.terrainAt(cursorX, cursorY) == 3) {
                    return 2;
                }
                return 3;
            }
            // leaderId comes from recomputeFlags. If the target's Manhattan distance to the leader
            // is below searchRange and canReach passes, the result is 14, or 15 when the leader
            // already targets it. Otherwise it is 4. For example, a leader at (100,100) and a
            // target at (130,150) give d=80, which is within a searchRange of 96.
            if (hasFlag(0x200)) {
                Unit leader = (Unit) Board.entityById(leaderId);
                int d = Math.abs(leader.posX - tu.posX) + Math.abs(leader.posY - tu.posY);
                if (d < leader.searchRange && TileMap.canReach(leader, tgt, 10)) {
                    if (leader.targetId == tgt.getId()) {
                        return 15;
                    }
                    return 14;
                }
                return 4;
            }
            if (hasFlag(1)) {
                if (Board.isLoggedIn) {
                    return 2;
                }
                return 4;
            }
            if (TileMap.terrainAt(cursorX, cursorY) > 4) {
                return 2;
            }
            if (Board.isLoggedIn && TileMap.terrainAt(cursorX, cursorY) == 3) {
                return 2;
            }
            return 3;
        case 6:
            Building tb = (Building) tgt;
            // For an own building, flag 128 with health below maximum and a type other than 5 or 6
            // returns 17, which sends a type-4 unit to it on release. Otherwise it returns 1.
            if (tb.team == 0) {
                if (hasFlag(128) && tb.health < tb.maxHealth && tb.type != 5
                    && tb.type != 6) {
                    return 17;
                }
                return 1;
            }
            // A team-2 building returns 0, so release does nothing.
            if (tb.team == 2) {
                return 0;
            }
            // Types 5 and 6 skip both special codes. Flag 4 gives 6, and flag 8 gives 7 only while
            // cooldowns[1] for that type is 0. issueSpecialOrder handles both codes.
            if (tb.type != 5 && tb.type != 6) {
                if (hasFlag(4)) {
                    return 6;
                }
                if (hasFlag(8) && Board.cooldowns[1][tb.type] == 0) {
                    return 7;
                }
            }
            if (hasFlag(2)) {
                return 4;
            }
            if (TileMap.terrainAt(cursorX, cursorY) > 4) {
                return 2;
            }
            if (Board.isLoggedIn && TileMap.terrainAt(cursorX, cursorY) == 3) {
                return 2;
            }
            return 3;
        case 7:
            // Kind 7 is attacked only with flag 16 set. Otherwise the terrain rules decide.
            if (hasFlag(16)) {
                return 4;
            }
            if (TileMap.terrainAt(cursorX, cursorY) > 4) {
                return 2;
            }
            if (Board.isLoggedIn && TileMap.terrainAt(cursorX, cursorY) == 3) {
                return 2;
            }
            return 3;
        case 9:
            // Kind 9 needs flag 128 and returns 12 when hasShutGate is 1 and 13 otherwise.
            // issueTargetOrder handles both codes.
            if (hasFlag(128)) {
                if (tgt.hasShutGate() == 1) {
                    return 12;
                }
                return 13;
            }
            return 2;
        case 13:
            short ft;
            // For kind 13, shortData[1] decides: 1 gives an attack (4), 0 gives nothing (2), and
            // any other value gives 5 when flag 128 is set.
            if ((ft = tgt.shortData[1]) == 1) {
                return 4;
            }
            if (ft == 0) {
                return 2;
            }
            if (hasFlag(128)) {
                return 5;
            }
            return 2;
        case 11:
            // When the entity accepts team 0, flag 64 with a free seat gives 5 (workers board
            // through issueTargetOrder), cargo gives 9 (unload), and anything else gives 2.
            // Otherwise flag 1024 with cargo gives 10 (capture), and flag 32 gives 4.
            if (tgt.acceptsTeam(0)) {
                if (hasFlag(64) && tgt.hasFreeSeat()) {
                    return 5;
                }
                if (tgt.hasCargo()) {
                    return 9;
                }
                return 2;
            }
            if (hasFlag(1024) && tgt.hasCargo()) {
                return 10;
            }
            if (hasFlag(32)) {
                return 4;
            }
            // Unlike most branches, this one has no logged-in terrain-3 check.
            if (TileMap.terrainAt(cursorX, cursorY) > 4) {
                return 2;
            }
            return 3;
        default:
            if (TileMap.terrainAt(cursorX, cursorY) > 4) {
                return 2;
            }
            if (Board.isLoggedIn && TileMap.terrainAt(cursorX, cursorY) == 3) {
                return 2;
            }
            return 3;
        }
    }

    /**
     * Updates the selection flag from the active squad and calls
     * Board.spawnBanner at the cursor when that squad's leader exists.
     */
    public static final void refreshSelection() {
        // hasSelection is overwritten from Board.selectSquad's result, unlike recomputeFlags,
        // which only ever sets it to true.
        hasSelection = Board.selectSquad(Board.activeSquad);
        GameEntity tgt;
        // tgt is only used to confirm that the squad's leader still exists. Squads -1 and 0 never
        // spawn a banner.
        if (Board.activeSquad != -1 && Board.activeSquad != 0
            && (tgt = Board.entityById(Board.getSquadLeader(Board.activeSquad))) != null) {
            // The spawn ID follows the squad: an activeSquad of 3 gives 71 + 3 - 1 = 73.
            Board.spawnBanner(0, cursorX, cursorY, 20, 71 + Board.activeSquad - 1, 33);
        }
    }

    /** Computes the combined capability flags from all currently selected units. */
    public static final void recomputeFlags() {
        // flags and leaderId are rebuilt from scratch on each call. Inactive, missing, dead
        // (health 0 or less) and unselected units are skipped.
        flags = 0;
        leaderId = -1;
        int modeMask = 0;
        for (int i = 0; i < 64; i++) {
            if (Board.entityActive[i] != 1) {
                continue;
            }
            GameEntity u = Board.entityAt(i);
            if (u == null) {
                continue;
            }
            if (((Unit) u).health <= 0) {
                continue;
            }
            if (!((Unit) u).isSelected) {
                continue;
            }
            // The capability flags are the OR of every selected unit's capabilityFlags bits, so one
            // capable unit enables the mode for the whole group.
            flags |= ((Unit) u).capabilityFlags;
            if (((Unit) u).type == 5) {
                // When several type-5 units are selected, the one in the highest slot ends up as
                // leaderId.
                leaderId = ((Unit) u).getId();
            }
            // Each unit sets the bit for its mode, for example mode 2 sets 4. A unit with mode 3
            // or higher sets a bit that the count below ignores.
            modeMask |= 1 << ((Unit) u).mode;
            // hasSelection is only ever set to true here and is never cleared.
            hasSelection = true;
        }
        // When logged in, flags 2 and 4 are removed, so classifyAction never returns 6 and the
        // flag-2 attack paths are skipped.
        if (Board.isLoggedIn) {
            flags &= ~2;
            flags &= ~4;
        }
        int bits = 0;
        for (int b = 0; b < 3; b++) {
            if ((modeMask & (1 << b)) != 0) {
                bits++;
            }
        }
        // stance is 2 only when mode 2 is the one mode present among modes 0 to 2. For example,
        // modes {2, 2} give a mask of 4 and stance 2, while modes {1, 2} give a mask of 6, a count
        // of 2 and stance 1.
        if (bits == 1 && ((modeMask & 4) != 0)) {
            stance = 2;
        } else {
            stance = 1;
        }
    }

    /** Returns true if the given capability flag is set in the current selection. */
    public static final boolean hasFlag(int flag) {
        // A mask with several bits returns true if any one of them is set.
        if ((flags & flag) != 0) {
            return true;
        }
        return false;
    }
}
