/*
 * Runs up to eight concurrent on-screen hint orders, each stored in one int row of the static
 * slots table, so initSlots must run before any other method indexes it. A queue method claims the
 * lowest free row, fills the fields its type uses and may spawn a board marker entity, and it
 * drops the order silently when hintsOn is false or all rows are busy. Each tick, tickSlots sends
 * every active row to its type's tick method, which plays one-shot sequences and frees the row
 * once its condition holds on the board or the battle menu. renderSlots draws the matching
 * indicator, mostly blinking via the [5] counter, and cancelHint frees rows early by hint id. Some
 * rows depend on both passes: a move row only starts counting after renderMove has seen a
 * direction input.
 */
package unnamed;

/**
 * Eight fixed slots of 11 ints each. [0] is 1 while the slot is active and [1] holds the action
 * type 0-8. [2] is the hint id that cancelHint matches. [5] is a per-tick counter, and [9] is
 * a one-shot sequence id that becomes -1 once sent. The other fields depend on the type.
 */
public final class ActionQueue {

    // Fields
    public static int[][] slots;
    /**
     * Shared buffer that renderBuild and renderTrain append characters to and draw in
     * state 1.
     */
    public static TextBuffer hintText = new TextBuffer("");

    // Initializes the 8-slot action queue.
    public static final void initSlots() {
        // Only [0] and [2] are set explicitly; the other nine fields start at zero because new int
        // arrays are zero-filled.
        slots = new int[8][];
        for (int i = 0; i < 8; i++) {
            slots[i] = new int[11];
            slots[i][0] = 0;
            slots[i][2] = 0;
        }
    }

    // Clears all action queue slots.
    public static final void resetSlots() {
        // Rows are freed by clearing [0] and [2] only; type, counters and [7] keep their old
        // values until a queue method overwrites the fields it sets.
        for (int i = 0; i < 8; i++) {
            slots[i][0] = 0;
            slots[i][2] = 0;
        }
    }

    // Ticks all active queue slots.
    public static final void tickSlots() {
        // This is reset on every tick, and tickBuild and tickTrain set it back to true. So
        // buildHintActive holds only while one of those slots is active, and the reset must come
        // before the loop.
        BattleScreen.buildHintActive = false;
        // Inactive rows are skipped whatever type they last held, and an active row whose type
        // falls outside 0-8 matches no case and stays active untouched.
        for (int i = 0; i < 8; i++) {
            if (slots[i][0] == 1) {
                int type = slots[i][1];
                switch (type) {
                    case 0:
                        tickMove(i);
                        break;
                    case 1:
                        tickInteract(i);
                        break;
                    case 2:
                        tickAttack(i);
                        break;
                    case 3:
                        tickBuild(i);
                        break;
                    case 4:
                        tickToggle(i);
                        break;
                    case 5:
                        tickTrain(i);
                        break;
                    case 6:
                        tickSelect(i);
                        break;
                    case 7:
                        tickPower(i);
                        break;
                    case 8:
                        tickItemUse(i);
                        break;
                }
            }
        }
    }

    // Renders all active queue slots.
    public static final void renderSlots(GraphicsWrapper g) {
        // There is no case for type 4, so toggle rows draw nothing here; they show only through
        // the showHud flipping done in tickToggle.
        for (int i = 0; i < 8; i++) {
            if (slots[i][0] == 1) {
                int type = slots[i][1];
                switch (type) {
                    case 0:
                        renderMove(i, g);
                        break;
                    case 1:
                        renderInteract(i, g);
                        break;
                    case 2:
                        renderAttack(i, g);
                        break;
                    case 3:
                        renderBuild(i, g);
                        break;
                    case 5:
                        renderTrain(i, g);
                        break;
                    case 6:
                        renderSelect(i, g);
                        break;
                    case 7:
                        renderPower(i, g);
                        break;
                    case 8:
                        renderItemUse(i, g);
                        break;
                }
            }
        }
    }

    // Cancels the queue slot entries with this hint id.
    public static final void cancelHint(int hintId) {
        for (int i = 0; i < 8; i++) {
            // Every slot with this id is freed, not only the first one. Interact, attack and
            // item-use slots also remove the marker entity whose id is in [7]; -1 there means none
            // was allocated.
            if (slots[i][2] == hintId) {
                slots[i][0] = 0;
                slots[i][2] = 0;
                int type = slots[i][1];
                // Only these three types hold a marker entity id in [7]; build and train keep a
                // baseline count there and move keeps a pressed flag, so those values must never
                // reach the entity removal.
                switch (type) {
                    case 1:
                    case 2:
                    case 8:
                        if (slots[i][7] != -1) {
                            GameEntity entity = Board.entityById(slots[i][7]);
                            Board.removeEntity(entity);
                        }
                        break;
                }
            }
        }
    }

    // Finds the first free queue slot, returns -1 if full.
    public static final int findFreeSlot() {
        // The lowest free index wins, so rows fill from 0 upward; every queue method treats -1 as
        // a full queue and drops the order.
        for (int i = 0; i < 8; i++) {
            if (slots[i][0] == 0) {
                return i;
            }
        }
        return -1;
    }

    // Queues a move order for a unit.
    public static final void queueMove(int hintId, int duration) {
        // While hintsOn is false, no order of any type is queued.
        if (!Game.hintsOn) {
            return;
        }
        // A full queue returns before anything is written, so input is not blocked for a move
        // order that was dropped.
        int free = findFreeSlot();
        if (free >= 0) {
            slots[free][0] = 1;
            slots[free][2] = hintId;
            slots[free][1] = 0;
            slots[free][5] = 0;
            slots[free][6] = duration;
            // [7] = 1 means no direction has been pressed yet; renderMove sets it to 0 and only
            // then does tickMove start counting.
            slots[free][7] = 1;
            // Input stays blocked from here until tickMove frees the row; cancelHint frees a move
            // row without clearing this flag.
            SelectionController.inputBlocked = true;
        }
    }

    // Ticks a move slot.
    public static final void tickMove(int i) {
        // With duration 30, [5] rises once per tick after the first press and the row frees on the
        // 31st counting tick, when [5] is 31 > 30. A negative duration frees the row on its first
        // tick even with no press, since [5] starts at 0.
        if (slots[i][7] == 0) {
            slots[i][5]++;
        }
        if (slots[i][5] > slots[i][6]) {
            slots[i][0] = 0;
            slots[i][2] = 0;
            SelectionController.inputBlocked = false;
        }
    }

    // Renders the move indicator arrows.
    public static final void renderMove(int i, GraphicsWrapper g) {
        // World to screen conversion: panel offset plus cursor position minus camera position, and
        // the same formula is used by the other cursor-based renderers.
        int cx = Game.offsetX + SelectionController.cursorX - CameraController.curX;
        int cy = Game.topBarHeight + SelectionController.cursorY - CameraController.curY;
        Sprite sprite = GameData.sprites[11];
        // This is the only place [7] is cleared, so a move row never times out unless renderSlots
        // runs. Each of the four arrows sits 32 pixels from the cursor and switches to its
        // alternate frame while its input is held.
        if (GameScreen.isHeld(513)) {
            slots[i][7] = 0;
            sprite.draw(32, cx, cy - 32, 0);
        } else {
            sprite.draw(31, cx, cy - 32, 0);
        }
        if (GameScreen.isHeld(2052)) {
            slots[i][7] = 0;
            sprite.draw(38, cx - 32, cy, 0);
        } else {
            sprite.draw(37, cx - 32, cy, 0);
        }
        if (GameScreen.isHeld(8200)) {
            slots[i][7] = 0;
            sprite.draw(34, cx + 32, cy, 0);
        } else {
            sprite.draw(33, cx + 32, cy, 0);
        }
        if (GameScreen.isHeld(32770)) {
            slots[i][7] = 0;
            sprite.draw(36, cx, cy + 32, 0);
        } else {
            sprite.draw(35, cx, cy + 32, 0);
        }
    }

    // Queues an interact order at a world position.
    public static final void queueInteract(int hintId, int x, int y, int effect) {
        if (!Game.hintsOn) {
            return;
        }
        int free = findFreeSlot();
        if (free >= 0) {
            slots[free][0] = 1;
            slots[free][2] = hintId;
            slots[free][1] = 1;
            slots[free][5] = 0;
            slots[free][3] = x;
            slots[free][4] = y;
            // A negative effect means no sequence; tickInteract plays a non-negative one once and
            // then stores -1.
            slots[free][9] = effect;
            // When the board has no free entity, [7] becomes -1, and tickInteract and cancelHint
            // test for that before removing anything.
            GameEntity entity = Board.allocateEntity(2);
            if (entity != null) {
                entity.loadFullState(x, y, 13, 0, 0, 2, -1, 0);
                slots[free][7] = entity.getId();
            } else {
                slots[free][7] = -1;
            }
        }
    }

    // Ticks an interact slot.
    public static final void tickInteract(int i) {
        // [5] cycles 0,1,2,3; renderers pick the second frame only when it is above 2, so that
        // frame shows one tick in four.
        slots[i][5]++;
        if (slots[i][5] >= 4) {
            slots[i][5] = 0;
        }
        // The id is cleared even when the board is paused, so a sequence due during a pause is
        // skipped rather than deferred.
        if (slots[i][9] >= 0) {
            if (Board.pauseState == 0) {
                SequencePlayer.enqueueFrame(slots[i][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }
            slots[i][9] = -1;
        }
        // Completion needs any active team-0 entity in slots 0-63 within Manhattan distance under
        // 32 of the target. For example dx 20, dy 11 gives 31 and frees the row, while dx 20, dy
        // 12 gives 32 and does not. Entries in this range are cast to Unit.
        for (int j = 0; j < 64; j++) {
            if (Board.entityActive[j] == 1) {
                Unit unit = (Unit) Board.entities[j];
                if (unit.team == 0) {
                    int dx = slots[i][3] - unit.posX;
                    int dy = slots[i][4] - unit.posY;
                    if (Math.abs(dx) + Math.abs(dy) < 32) {
                        slots[i][0] = 0;
                        slots[i][2] = 0;
                        if (slots[i][7] != -1) {
                            GameEntity marker = Board.entityById(slots[i][7]);
                            Board.removeEntity(marker);
                        }
                        return;
                    }
                }
            }
        }
    }

    // Renders the interact indicator.
    public static final void renderInteract(int i, GraphicsWrapper g) {
        // The pointer appears only when the cursor is within Manhattan distance under 16 of the
        // target and the battle state is 1. It is drawn 24 pixels below the cursor.
        int dx = slots[i][3] - SelectionController.cursorX;
        int dy = slots[i][4] - SelectionController.cursorY;
        if (Math.abs(dx) + Math.abs(dy) < 16) {
            Sprite sprite = GameData.sprites[11];
            int cx = Game.offsetX + SelectionController.cursorX - CameraController.curX;
            int cy = Game.topBarHeight + SelectionController.cursorY - CameraController.curY;
            if (BattleScreen.state == 1) {
                if (slots[i][5] > 2) {
                    sprite.draw(40, cx, cy + 24, 0);
                } else {
                    sprite.draw(39, cx, cy + 24, 0);
                }
            }
        }
    }

    // Queues an attack order from a unit to a target.
    public static final void queueAttack(int hintId, int x, int y, int effect, int targetKey) {
        if (!Game.hintsOn) {
            return;
        }
        int free = findFreeSlot();
        if (free >= 0) {
            slots[free][0] = 1;
            slots[free][2] = hintId;
            slots[free][1] = 2;
            slots[free][10] = targetKey;
            slots[free][3] = x;
            slots[free][4] = y;
            // A positive targetKey is a lookup key, not an entity id. If nothing matches, the
            // slot just claimed is released and no marker is made. Otherwise the position and [10]
            // are replaced by the found entity's position and id, which tickAttack resolves with
            // entityById.
            if (targetKey > 0) {
                GameEntity target = Board.findEntityByKey(-1, targetKey);
                if (target == null) {
                    slots[free][0] = 0;
                    slots[free][2] = 0;
                    return;
                }
                slots[free][3] = target.posX;
                slots[free][4] = target.posY;
                slots[free][10] = target.getId();
            }
            // The effect and counter are written only after the key lookup succeeds, so a dropped
            // order leaves no sequence behind.
            slots[free][9] = effect;
            slots[free][5] = 0;
            // The marker is placed 16 pixels above the stored position, which is the target's
            // position when a key was given.
            GameEntity marker = Board.allocateEntity(2);
            if (marker != null) {
                marker.loadFullState(slots[free][3], slots[free][4] - 16, 14, 6, 0, 4, -1, 0);
                slots[free][7] = marker.getId();
            } else {
                slots[free][7] = -1;
            }
        }
    }

    // Ticks an attack slot, follows target or completes on death.
    public static final void tickAttack(int i) {
        if (slots[i][9] >= 0) {
            if (Board.pauseState == 0) {
                SequencePlayer.enqueueFrame(slots[i][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }
            slots[i][9] = -1;
        }
        slots[i][5]++;
        if (slots[i][5] >= 4) {
            slots[i][5] = 0;
        }
        boolean done = false;
        // This input condition completes the row wherever the cursor is, whether or not a target
        // is tracked.
        if (SelectionController.classifyAction() == 4 && GameScreen.isReleased(4112) && !SelectionController.dragging) {
            done = true;
        }
        // A targetKey of 0 or below leaves [10] non-positive, so no target is followed and the row
        // ends only through the input condition or cancelHint.
        if (slots[i][10] > 0) {
            GameEntity target = Board.entityById(slots[i][10]);
            if (target == null) {
                // A target that no longer resolves by id completes the row as well.
                done = true;
            } else {
                GameEntity marker = Board.entityById(slots[i][7]);
                // Only the marker follows the target. [3] and [4] keep the queued position, and
                // renderAttack still tests the cursor against that position. With no marker ([7]
                // is -1) there is nothing to move.
                if (marker != null) {
                    marker.posX = target.posX;
                    marker.posY = target.posY - 16;
                }
                // Units finish at health 0 or below, but buildings only below 0, so a building at
                // exactly 0 keeps the row open. Other kinds finish only through input or removal.
                int targetKind = target.kind;
                switch (targetKind) {
                    case 5:
                        Unit unit = (Unit) target;
                        if (unit.health <= 0) {
                            done = true;
                        }
                        break;
                    case 6:
                        Building building = (Building) target;
                        if (building.health < 0) {
                            done = true;
                        }
                        break;
                }
            }
        }
        // Freeing and marker removal happen together, so a marker never outlives its row here.
        if (done) {
            slots[i][0] = 0;
            slots[i][2] = 0;
            if (slots[i][7] != -1) {
                GameEntity marker = Board.entityById(slots[i][7]);
                Board.removeEntity(marker);
            }
        }
    }

    // Renders the attack reticle at the attack position.
    public static final void renderAttack(int i, GraphicsWrapper g) {
        int dx = slots[i][3] - SelectionController.cursorX;
        int dy = slots[i][4] - SelectionController.cursorY;
        // The reticle needs the same action class 4 that tickAttack uses to finish, and it is
        // tested against the queued position, not the marker.
        if (SelectionController.classifyAction() == 4 && Math.abs(dx) + Math.abs(dy) < 16) {
            Sprite sprite = GameData.sprites[11];
            int cx = Game.offsetX + SelectionController.cursorX - CameraController.curX;
            int cy = Game.topBarHeight + SelectionController.cursorY - CameraController.curY;
            if (BattleScreen.state == 1) {
                if (slots[i][5] > 2) {
                    sprite.draw(40, cx, cy + 24, 0);
                } else {
                    sprite.draw(39, cx, cy + 24, 0);
                }
            }
        }
    }

    // Queues a toggle (show/hide HUD) action.
    public static final void queueToggle(int hintId, int category, int effect) {
        if (!Game.hintsOn) {
            return;
        }
        int free = findFreeSlot();
        if (free >= 0) {
            slots[free][0] = 1;
            slots[free][2] = hintId;
            slots[free][1] = 4;
            // [5] is not written here, so tickToggle continues from whatever value the row already
            // holds.
            slots[free][8] = category;
            slots[free][9] = effect;
        }
    }

    // Ticks a toggle slot, completes when category matches.
    public static final void tickToggle(int i) {
        // The HUD flag flips every second tick: [5] goes 0→1 with no flip, then 1→2 flips and
        // resets to 0, so the HUD blinks while the row is active.
        slots[i][5]++;
        if (slots[i][5] >= 2) {
            slots[i][5] = 0;
            BattleScreen.showHud = !BattleScreen.showHud;
        }
        if (slots[i][9] >= 0) {
            if (Board.pauseState == 0) {
                SequencePlayer.enqueueFrame(slots[i][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }
            slots[i][9] = -1;
        }
        // This is checked after the flip in the same tick, and showHud is forced true so a blink
        // cannot leave the HUD hidden once the squad matches.
        if (Board.activeSquad == slots[i][8]) {
            slots[i][0] = 0;
            slots[i][2] = 0;
            BattleScreen.showHud = true;
        }
    }

    // Queues a build order for a building of the given type.
    public static final void queueBuild(int hintId, int buildingType, int effect, int effect2) {
        if (!Game.hintsOn) {
            return;
        }
        int free = findFreeSlot();
        if (free >= 0) {
            slots[free][0] = 1;
            slots[free][2] = hintId;
            slots[free][1] = 3;
            slots[free][5] = 0;
            slots[free][6] = buildingType;
            slots[free][9] = effect;
            slots[free][10] = effect2;
            // This is a baseline count of team-0 buildings of this type in entity range 64-159.
            // tickBuild finishes only when the live count exceeds it, and losses count too.
            // With a baseline of 3 and one building destroyed, 2 remain, so two new buildings are
            // needed to reach 4.
            int count = 0;
            for (int i = 64; i < 160; i++) {
                if (Board.entityActive[i] == 1) {
                    Building building = (Building) Board.entities[i];
                    if (building.type == buildingType && building.team == 0) {
                        count++;
                    }
                }
            }
            slots[free][7] = count;
            // The hint switches the menu to column 0 and drops any nonzero sub-mode of state 2, so
            // the list of column 0 is what renderBuild highlights.
            BattleScreen.selectedSlot = 0;
            if (BattleScreen.state == 2 && BattleScreen.subMode != 0) {
                BattleScreen.setSubMode(0);
            }
        }
    }

    // Ticks a build slot, completes when building count increases.
    public static final void tickBuild(int i) {
        BattleScreen.buildHintActive = true;
        slots[i][5]++;
        if (slots[i][5] >= 4) {
            slots[i][5] = 0;
        }
        if (slots[i][9] >= 0) {
            if (Board.pauseState == 0) {
                SequencePlayer.enqueueFrame(slots[i][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }
            slots[i][9] = -1;
        }
        // The second sequence plays once, when the menu is in sub-mode 2 with the hinted building
        // type chosen, even though the row stays open until a building appears.
        if (slots[i][10] >= 0 && BattleScreen.state == 2 && BattleScreen.subMode == 2 && BattleScreen.buildingType == slots[i][6]) {
            if (Board.pauseState == 0) {
                SequencePlayer.enqueueFrame(slots[i][10], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }
            slots[i][10] = -1;
        }
        // The live count is rebuilt each tick over the same 64-159 range and team as the baseline
        // in queueBuild.
        int count = 0;
        for (int j = 64; j < 160; j++) {
            if (Board.entityActive[j] == 1) {
                Building building = (Building) Board.entities[j];
                if (building.type == slots[i][6] && building.team == 0) {
                    count++;
                }
            }
        }
        // The test is strict, so a count equal to the baseline keeps the row open.
        if (count > slots[i][7]) {
            slots[i][0] = 0;
            slots[i][2] = 0;
        }
    }

    // Renders the build indicator.
    public static final void renderBuild(int i, GraphicsWrapper g) {
        if (BattleScreen.state == 2) {
            // Nothing is drawn in sub-modes 2 or 5 or when a column other than 0 is selected.
            if (BattleScreen.subMode == 2 || BattleScreen.selectedSlot != 0 || BattleScreen.subMode == 5) {
                return;
            }
            byte selected = BattleScreen.selection[0];
            byte scroll = BattleScreen.scrollTop[0];
            byte[] options = BattleScreen.optionIds[0];
            int y = 75;
            byte total = BattleScreen.optionTableLengths[0];
            boolean drawn = false;
            // An option matches when its id equals the hinted type directly or after subtracting
            // 50; both forms count as the same entry.
            if (selected != -1 && (options[selected] == slots[i][6] || options[selected] - 50 == slots[i][6])) {
                drawn = true;
                // Rows are 29 pixels apart starting at y 75, so selected 5 with scroll 3 gives 75
                // + 2 * 29 = 133.
                y = 75 + (selected - scroll) * 29;
                if (slots[i][5] > 0 && BattleScreen.subMode != 2 && BattleScreen.subMode != 5) {
                    renderHighlight(i, y, g);
                }
            } else {
                // The scan covers the visible rows only. y advances on every row, so the first
                // match is highlighted at its own row with the alternate x offset, and later
                // matches are ignored.
                for (int k = scroll; k < scroll + Game.rowsPerScreen; k++) {
                    if (options[k] == slots[i][6] || options[k] - 50 == slots[i][6]) {
                        if (!drawn) {
                            drawn = true;
                            if (slots[i][5] > 0 && BattleScreen.subMode != 2 && BattleScreen.subMode != 5) {
                                renderHighlightAlt(i, y, g);
                            }
                        }
                    }
                    y += 29;
                }
            }
            // When the type is off screen, an arrow area is highlighted instead. Here the type is
            // compared with option ids, whereas renderTrain and renderPower compare it with the
            // scroll index.
            if (!drawn && slots[i][6] < options[scroll] && slots[i][5] > 0) {
                renderHintAbove(i, y, g);
            }
            // The below hint needs more rows past the window, checked against total before options
            // is indexed past the visible range.
            if (!drawn && scroll + Game.rowsPerScreen < total && slots[i][6] >= options[scroll + Game.rowsPerScreen] && slots[i][5] > 0) {
                renderHintBelow(i, y, g);
            }
            return;
        }
        if (BattleScreen.state == 1) {
            // In state 1 a blinking sprite is drawn at the bottom centre, with frame 41 only when
            // [5] is 3, and two strings are drawn through the shared hintText buffer.
            Sprite sprite = GameData.sprites[11];
            int frameId;
            if (slots[i][5] > 2) {
                frameId = 41;
            } else {
                frameId = 42;
            }
            g.setColor(16777215);
            TextRenderer.setFont(Game.fonts[4]);
            sprite.draw(frameId, Game.screenWidth >> 1, Game.screenHeight - TextRenderer.getLineHeight(), 0);
            // loadString refills the same buffer, so each drawText must follow its own load;
            // swapping the order would draw the wrong string.
            TextRenderer.loadString(95, hintText);
            TextRenderer.drawText(hintText, Game.screenWidth >> 1, Game.screenHeight - 50, 33);
            TextRenderer.loadString(107, hintText);
            TextRenderer.drawText(hintText, Game.screenWidth >> 1, Game.screenHeight, 33);
        }
    }

    // Queues a train hint for a unit type.
    public static final void queueTrain(int hintId, int unitType, int entry, int effect, int effect2) {
        if (!Game.hintsOn) {
            return;
        }
        int free = findFreeSlot();
        if (free >= 0) {
            slots[free][0] = 1;
            slots[free][2] = hintId;
            slots[free][1] = 5;
            slots[free][5] = 0;
            slots[free][6] = unitType;
            slots[free][8] = entry;
            slots[free][9] = effect;
            slots[free][10] = effect2;
            // This uses the same baseline scheme as queueBuild, counting team-0 units of
            // unitType in entities 0-63.
            int count = 0;
            for (int i = 0; i < 64; i++) {
                if (Board.entityActive[i] == 1) {
                    Unit unit = (Unit) Board.entities[i];
                    if (unit.type == unitType && unit.team == 0) {
                        count++;
                    }
                }
            }
            slots[free][7] = count;
            // The hint switches the menu to column 1, the column that tickTrain and renderTrain
            // read.
            BattleScreen.selectedSlot = 1;
            // If [8] (the entry argument) is above 0, it preselects BattleScreen.cursor.
            // renderTrain treats the same value as entry 1 or 2 of a sub-list.
            if (slots[free][8] > 0) {
                BattleScreen.cursor = slots[free][8];
            }
            // Sub-modes 1 and 5 are left so that the column list is shown again for the highlight.
            if (BattleScreen.state == 2 && BattleScreen.subMode == 1) {
                BattleScreen.setSubMode(0);
            }
            if (BattleScreen.state == 2 && BattleScreen.subMode == 5) {
                BattleScreen.setSubMode(0);
            }
        }
    }

    // Ticks a train slot, completes when unit count increases.
    public static final void tickTrain(int i) {
        BattleScreen.buildHintActive = true;
        slots[i][5]++;
        if (slots[i][5] >= 4) {
            slots[i][5] = 0;
        }
        // [9] holds the effect argument, played and cleared as a one-shot sequence the same way
        // other types use their effect field.
        if (slots[i][9] >= 0) {
            if (Board.pauseState == 0) {
                SequencePlayer.enqueueFrame(slots[i][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }
            slots[i][9] = -1;
        }
        // The second sequence plays once, when sub-mode 1 is open with the column-1 selection on
        // the hinted unit type.
        if (slots[i][10] >= 0 && BattleScreen.state == 2 && BattleScreen.subMode == 1 && BattleScreen.optionIds[1][BattleScreen.selection[1]] == slots[i][6]) {
            if (Board.pauseState == 0) {
                SequencePlayer.enqueueFrame(slots[i][10], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }
            slots[i][10] = -1;
        }
        int count = 0;
        // The live count uses the same entity range 0-63 and team as the baseline, and completion
        // again needs it strictly above [7].
        for (int j = 0; j < 64; j++) {
            if (Board.entityActive[j] == 1) {
                Unit unit = (Unit) Board.entities[j];
                if (unit.type == slots[i][6] && unit.team == 0) {
                    count++;
                }
            }
        }
        if (count > slots[i][7]) {
            slots[i][0] = 0;
            slots[i][2] = 0;
        }
    }

    // Renders the train indicator.
    public static final void renderTrain(int i, GraphicsWrapper g) {
        if (BattleScreen.state == 2) {
            // The list highlight needs column 1 selected and a sub-mode other than 1 or 2; unlike
            // renderBuild, the selected-row case draws without checking [5] here, leaving that to
            // renderHighlight.
            if (BattleScreen.subMode != 1 && BattleScreen.subMode != 2 && BattleScreen.selectedSlot == 1) {
                byte selected = BattleScreen.selection[1];
                byte scroll = BattleScreen.scrollTop[1];
                byte[] options = BattleScreen.optionIds[1];
                int y = 75;
                boolean drawn = false;
                if (selected != -1 && (options[selected] == slots[i][6] || options[selected] - 50 == slots[i][6])) {
                    drawn = true;
                    y = 75 + (selected - scroll) * 29;
                    renderHighlight(i, y, g);
                } else {
                    for (int k = scroll; k < scroll + Game.rowsPerScreen; k++) {
                        if (options[k] == slots[i][6] || options[k] - 50 == slots[i][6]) {
                            if (!drawn) {
                                drawn = true;
                                renderHighlightAlt(i, y, g);
                            }
                        }
                        y += 29;
                    }
                }
                // Off-screen arrows compare the unit type with the scroll index and the window
                // end, not with option ids.
                if (!drawn && slots[i][6] < scroll && slots[i][5] > 0) {
                    renderHintAbove(i, y, g);
                }
                if (!drawn && slots[i][6] >= scroll + Game.rowsPerScreen && slots[i][5] > 0) {
                    renderHintBelow(i, y, g);
                }
            }
            // In sub-mode 1, a box is drawn around sub-entry [8] next to the selected row, but
            // only when that row holds the hinted unit type.
            if (BattleScreen.subMode == 1) {
                int entry = slots[i][8];
                int unitType = slots[i][6];
                if (entry > 0 && unitType == BattleScreen.optionIds[BattleScreen.selectedSlot][BattleScreen.selection[BattleScreen.selectedSlot]]) {
                    byte selected = BattleScreen.selection[BattleScreen.selectedSlot];
                    byte scroll = BattleScreen.scrollTop[BattleScreen.selectedSlot];
                    int ox = Game.rightPanelX;
                    // The entry-1 box centre is the row y minus 13 plus 5, and each later entry is
                    // 15 lower. With selected 2 and scroll 0 the row is at 133, entry 1 at 125 and
                    // entry 2 at 140.
                    int oy = 75 + (selected - scroll) * 29;
                    int ly = oy;
                    ly -= 13;
                    ly += 5;
                    // Only entries 1 and 2 exist, so any other entry draws nothing.
                    for (int k = 1; k < 3; k++) {
                        if (k == entry) {
                            if (slots[i][5] > 0) {
                                g.setColor(16776960);
                                // The box is one pixel taller when BattleScreen.cursor already
                                // rests on this entry.
                                if (BattleScreen.cursor == entry) {
                                    g.drawRect(ox - 18, ly - 9, 36, 17);
                                } else {
                                    g.drawRect(ox - 18, ly - 8, 36, 16);
                                }
                            }
                            return;
                        }
                        ly += 15;
                    }
                    return;
                }
                return;
            }
            return;
        }
        if (BattleScreen.state == 1) {
            Sprite sprite = GameData.sprites[11];
            int frameId;
            if (slots[i][5] > 2) {
                frameId = 43;
            } else {
                frameId = 44;
            }
            g.setColor(16777215);
            TextRenderer.setFont(Game.fonts[4]);
            sprite.draw(frameId, Game.screenWidth >> 1, Game.screenHeight - TextRenderer.getLineHeight(), 0);
            TextRenderer.loadString(95, hintText);
            TextRenderer.drawText(hintText, Game.screenWidth >> 1, Game.screenHeight - 50, 33);
            TextRenderer.loadString(106, hintText);
            TextRenderer.drawText(hintText, Game.screenWidth >> 1, Game.screenHeight, 33);
        }
    }

    // Queues a select hint for a unit type.
    public static final void queueSelect(int hintId, int unitType, int effect) {
        if (!Game.hintsOn) {
            return;
        }
        int free = findFreeSlot();
        if (free >= 0) {
            slots[free][0] = 1;
            slots[free][2] = hintId;
            slots[free][5] = 0;
            slots[free][1] = 6;
            slots[free][6] = unitType;
            slots[free][9] = effect;
        }
    }

    // Ticks a select slot, completes once a matching unit is selected.
    public static final void tickSelect(int i) {
        if (slots[i][9] >= 0) {
            if (Board.pauseState == 0) {
                SequencePlayer.enqueueFrame(slots[i][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }
            slots[i][9] = -1;
        }
        // The effect plays before the counter advances; the order has no effect on the result
        // because the two are independent.
        slots[i][5]++;
        if (slots[i][5] >= 4) {
            slots[i][5] = 0;
        }
        // Any team-0 unit of the hinted type that is selected in slots 0-63 ends the row on the
        // same tick.
        int count = 0;
        for (int j = 0; j < 64; j++) {
            if (Board.entityActive[j] == 1) {
                Unit unit = (Unit) Board.entities[j];
                if (unit.type == slots[i][6] && unit.team == 0 && unit.isSelected) {
                    count++;
                }
            }
        }
        if (count > 0) {
            slots[i][0] = 0;
            slots[i][2] = 0;
        }
    }

    // Renders the select indicator on unselected units.
    public static final void renderSelect(int i, GraphicsWrapper g) {
        // Only the low 16 bits of targetIndex are range-checked, while the lookup below passes the
        // full value.
        int cursorId = SelectionController.targetIndex & 0xFFFF;
        Sprite sprite = GameData.sprites[13];
        for (int j = 0; j < 64; j++) {
            if (Board.entityActive[j] == 1) {
                Unit unit = (Unit) Board.entities[j];
                // Each unselected matching unit gets its own marker 24 pixels above its screen
                // position, so markers vanish one by one as units are selected.
                if (unit.type == slots[i][6] && unit.team == 0 && !unit.isSelected) {
                    int cx = Game.offsetX + unit.posX - CameraController.curX;
                    int cy = Game.topBarHeight + unit.posY - CameraController.curY;
                    if (BattleScreen.state == 1) {
                        if (slots[i][5] > 2) {
                            sprite.draw(19, cx, cy - 24, 0);
                        } else {
                            sprite.draw(20, cx, cy - 24, 0);
                        }
                    }
                }
            }
        }
        if (cursorId >= 0 && cursorId < 64) {
            Unit cursorUnit = (Unit) Board.entityById(SelectionController.targetIndex);
            // The cast to Unit happens before the null check, and the pointer is drawn below the
            // cursor only when the hovered unit is of the hinted type.
            if (cursorUnit != null && cursorUnit.type == slots[i][6]) {
                Sprite sprite2 = GameData.sprites[11];
                int cx = Game.offsetX + SelectionController.cursorX - CameraController.curX;
                int cy = Game.topBarHeight + SelectionController.cursorY - CameraController.curY;
                if (BattleScreen.state == 1) {
                    if (slots[i][5] > 2) {
                        sprite2.draw(40, cx, cy + 24, 0);
                    } else {
                        sprite2.draw(39, cx, cy + 24, 0);
                    }
                }
            }
        }
    }

    // Queues a power hint.
    public static final void queuePower(int hintId, int power, int effect, int effect2, int effect3) {
        if (!Game.hintsOn) {
            return;
        }
        int free = findFreeSlot();
        if (free >= 0) {
            slots[free][0] = 1;
            slots[free][2] = hintId;
            slots[free][1] = 7;
            slots[free][5] = 0;
            slots[free][6] = power;
            slots[free][9] = effect;
            slots[free][10] = effect2;
            // For power rows, [8] holds a third sequence id rather than the sub-entry used by
            // train rows.
            slots[free][8] = effect3;
            // Switches to menu column 2 and leaves sub-modes 3 and 4, so the power has to be
            // picked again.
            BattleScreen.selectedSlot = 2;
            if (BattleScreen.state == 2 && (BattleScreen.subMode == 3 || BattleScreen.subMode == 4)) {
                BattleScreen.setSubMode(0);
            }
        }
    }

    // Ticks a power slot, completes when the picked power matches.
    public static final void tickPower(int i) {
        slots[i][5]++;
        if (slots[i][5] >= 4) {
            slots[i][5] = 0;
        }
        if (slots[i][9] >= 0) {
            if (Board.pauseState == 0) {
                SequencePlayer.enqueueFrame(slots[i][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }
            slots[i][9] = -1;
        }
        // In sub-mode 3 with the hinted power picked, [10] plays once. The row frees at once
        // unless the power is 4, which also waits for sub-mode 4. If [10] was negative when
        // queued, this branch never runs and the row can end only through the sub-mode 4 branch.
        if (slots[i][10] >= 0 && BattleScreen.state == 2 && BattleScreen.subMode == 3 && BattleScreen.pickAction == slots[i][6]) {
            if (Board.pauseState == 0) {
                SequencePlayer.enqueueFrame(slots[i][10], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }
            slots[i][10] = -1;
            if (BattleScreen.pickAction != 4) {
                slots[i][0] = 0;
                slots[i][2] = 0;
            }
        }
        // The sub-mode 4 step plays [8] and frees the row for any power. With [8] negative when
        // queued, this branch never runs.
        if (slots[i][8] >= 0 && BattleScreen.state == 2 && BattleScreen.subMode == 4 && BattleScreen.pickAction == slots[i][6]) {
            if (Board.pauseState == 0) {
                SequencePlayer.enqueueFrame(slots[i][8], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }
            slots[i][8] = -1;
            slots[i][0] = 0;
            slots[i][2] = 0;
        }
    }

    // Renders the power indicator.
    public static final void renderPower(int i, GraphicsWrapper g) {
        if (BattleScreen.state == 2) {
            // Nothing is drawn in sub-modes 3 or 4 or when another column is selected; the list
            // logic matches renderTrain, comparing the power with scroll positions.
            if (BattleScreen.subMode == 3 || BattleScreen.subMode == 4 || BattleScreen.selectedSlot != 2) {
                return;
            }
            byte selected = BattleScreen.selection[2];
            byte scroll = BattleScreen.scrollTop[2];
            byte[] options = BattleScreen.optionIds[2];
            int y = 75;
            boolean drawn = false;
            int power = slots[i][6];
            if (selected != -1 && (options[selected] == slots[i][6] || options[selected] - 50 == slots[i][6])) {
                drawn = true;
                y = 75 + (selected - scroll) * 29;
                renderHighlight(i, y, g);
            } else {
                for (int k = scroll; k < scroll + Game.rowsPerScreen; k++) {
                    if (options[k] == power || options[k] - 50 == power) {
                        if (!drawn) {
                            drawn = true;
                            renderHighlightAlt(i, y, g);
                        }
                    }
                    y += 29;
                }
            }
            if (!drawn && power < scroll && slots[i][5] > 0) {
                renderHintAbove(i, y, g);
            }
            if (!drawn && power >= scroll + Game.rowsPerScreen && slots[i][5] > 0) {
                renderHintBelow(i, y, g);
            }
            return;
        }
        // In state 1 a blinking sprite is drawn at the bottom centre of the screen, with frame 78
        // only when [5] is 3.
        if (BattleScreen.state == 1) {
            Sprite sprite = GameData.sprites[11];
            if (slots[i][5] > 2) {
                sprite.draw(78, Game.screenWidth >> 1, Game.screenHeight, 0);
            } else {
                sprite.draw(79, Game.screenWidth >> 1, Game.screenHeight, 0);
            }
        }
    }

    // Queues an item use action on a target unit.
    public static final void queueItemUse(int hintId, int unitKey, int effect, int effect2) {
        if (!Game.hintsOn) {
            return;
        }
        int free = findFreeSlot();
        if (free >= 0) {
            // unitKey is a lookup key. If nothing matches, the order is dropped before the free
            // slot is claimed; otherwise [6] stores the found entity's id.
            GameEntity unit = Board.findEntityByKey(-1, unitKey);
            if (unit == null) {
                return;
            }
            slots[free][0] = 1;
            slots[free][2] = hintId;
            slots[free][1] = 8;
            slots[free][5] = 0;
            slots[free][6] = unit.getId();
            slots[free][9] = effect;
            slots[free][10] = effect2;
            GameEntity marker = Board.allocateEntity(2);
            if (marker != null) {
                // The marker goes halfway between bounds[0] and bounds[2] at height bounds[1]; for
                // example 40 and 72 give (40 + 72) >> 1 = 56.
                int[] bounds = unit.getFrameRect();
                marker.loadFullState((bounds[0] + bounds[2]) >> 1, bounds[1], 13, 1, 0, 5, -1, 0);
                slots[free][7] = marker.getId();
            } else {
                slots[free][7] = -1;
            }
        }
    }

    // Ticks an item use slot, completes once the unit has cargo.
    public static final void tickItemUse(int i) {
        slots[i][5]++;
        if (slots[i][5] >= 4) {
            slots[i][5] = 0;
        }
        if (slots[i][9] >= 0) {
            if (Board.pauseState == 0) {
                SequencePlayer.enqueueFrame(slots[i][9], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
            }
            slots[i][9] = -1;
        }
        // [6] holds an entity id here, not a type, so it is resolved on every tick.
        GameEntity unit = Board.entityById(slots[i][6]);
        // Once the unit has cargo, the second sequence plays once; then the marker is removed and
        // the slot freed in the same tick. A unit that is gone frees them without the sequence.
        if (unit == null || unit.hasCargo()) {
            if (slots[i][10] >= 0 && unit != null) {
                if (Board.pauseState == 0) {
                    SequencePlayer.enqueueFrame(slots[i][10], -1, -1, -1, -1, -1, -1, 6, 32, 8, 0, false);
                }
                slots[i][10] = -1;
            }
            // Marker removal and row freeing happen both on success and when the unit has
            // disappeared.
            Board.removeEntityById(slots[i][7]);
            slots[i][0] = 0;
            slots[i][2] = 0;
        }
    }

    // Renders the item use indicator when hovering the target unit.
    public static final void renderItemUse(int i, GraphicsWrapper g) {
        // The pointer needs the cursor target to be exactly this unit's id and action class 5, and
        // is drawn 11 pixels below the cursor.
        if (SelectionController.targetIndex == slots[i][6] && SelectionController.classifyAction() == 5) {
            Sprite sprite = GameData.sprites[11];
            int cx = Game.offsetX + SelectionController.cursorX - CameraController.curX;
            int cy = Game.topBarHeight + SelectionController.cursorY - CameraController.curY;
            if (BattleScreen.state == 1) {
                if (slots[i][5] > 2) {
                    sprite.draw(40, cx, cy + 11, 0);
                } else {
                    sprite.draw(39, cx, cy + 11, 0);
                }
            }
        }
    }

    // Draws a highlighted rect around a menu row.
    public static final void renderHighlight(int i, int y, GraphicsWrapper g) {
        // The highlight helpers draw only while [5] is above 0; with [5] cycling 0-3 they show
        // three ticks in four, giving the blink.
        if (slots[i][5] > 0) {
            g.setColor(16776960);
            g.drawRect(Game.rightEdge - 21, y - 15, 31, 29);
        }
    }

    // Draws a highlight at the alternate right edge offset.
    public static final void renderHighlightAlt(int i, int y, GraphicsWrapper g) {
        if (slots[i][5] > 0) {
            g.setColor(16776960);
            // This draws the same rectangle as renderHighlight, 7 pixels further right.
            g.drawRect(Game.rightEdge - 14, y - 15, 31, 29);
        }
    }

    // Draws a highlight rect at the top of the list viewport.
    public static final void renderHintAbove(int i, int y, GraphicsWrapper g) {
        if (slots[i][5] > 0) {
            g.setColor(16776960);
            // The box sits at a fixed y of 51 near the top of the list viewport.
            g.drawRect(Game.rightEdge - 12, 51, 24, 8);
        }
    }

    // Draws a highlight rect at the bottom of the list viewport.
    public static final void renderHintBelow(int i, int y, GraphicsWrapper g) {
        if (slots[i][5] > 0) {
            g.setColor(16776960);
            // The box is placed at Game.bottomY with the same size and x position as
            // renderHintAbove.
            g.drawRect(Game.rightEdge - 12, Game.bottomY, 24, 8);
        }
    }
}
