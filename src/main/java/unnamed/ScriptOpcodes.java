/*
 * Runs one instruction each of a small bytecode interpreter whose scripts are short[] arrays in
 * ScriptState.scripts. Each handler advances past its opcode word, reads a fixed number of operand
 * words (most go through ScriptState.resolveValue), then acts on the board, camera, selection,
 * action queue, enemy controller or the script's own variables and table. The block, conditional
 * and loop handlers call back into ScriptState.stepOperation to run nested operations in place.
 * The tests that write register 4 feed those conditions. Unit loops treat board slots 0 to 63 as
 * Unit and slots 64 to 159 as Building.
 */
package unnamed;

/**
 * Handlers for script opcodes. Each handler reads its operands from the script code
 * after the opcode at {@code pc} and returns the offset of the next instruction,
 * or -1 to stop the script. Register 4 of a context's variables holds the result
 * of the last condition.
 */
public final class ScriptOpcodes {

    /**
     * Operand layout is opcode, jump, count, then count nested operations. The loop runs them in
     * order through stepOperation and stops early when one returns a negative offset. The jump is
     * taken from the opcode's own position, so with the opcode at 10 and jump 8 execution
     * continues at 18 however many nested operations ran.
     */
    public static final int runBlock(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        int cursor = pc + 1;
        short jump = code[cursor++];
        short count = code[cursor++];
        // The loop body is empty because the work happens in the condition. The assignment moves
        // cursor on, and the loop ends at count or at the first negative result, whichever comes
        // first.
        for (int n = 0; n < count && (cursor = ScriptState.stepOperation(ctx, script, cursor)) >= 0; n++) {
        }
        // A negative result from a nested operation only ends the block early. The script carries
        // on at pc + jump instead of stopping, unlike the body of runIfAllMatch.
        return pc + jump;
    }

    /**
     * Runs the body once when every condition leaves register 4 positive. Evaluation stops at the
     * first false condition, so later conditions are never executed, and zero conditions count as
     * all matched. A negative offset from a body operation stops the whole script, unlike in
     * loopWhileAllMatch. The jump is counted from the opcode itself, not from the end of the header:
     * with the opcode at 10 and jump 12, execution continues at 22.
     */
    public static final int runIfAllMatch(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        int cursor = pc + 1;
        short jump = code[cursor++];
        short conditionCount = code[cursor++];
        short bodyCount = code[cursor++];
        boolean allMatched = true;
        // Conditions are plain operations that leave their verdict in register 4. cursor only
        // moves past a condition that passed, which is enough because the body is skipped as soon
        // as one fails.
        for (int n = 0; n < conditionCount; n++) {
            int next = ScriptState.stepOperation(ctx, script, cursor);
            // Only a strictly positive register 4 counts as a pass, so 0 and any negative value
            // both fail.
            if (ScriptState.vars[ctx][4] <= 0) {
                allMatched = false;
                break;
            }
            cursor = next;
        }
        if (allMatched) {
            // The body words follow the last condition directly, so cursor already points at the
            // first body operation here.
            for (int n = 0; n < bodyCount; n++) {
                if ((cursor = ScriptState.stepOperation(ctx, script, cursor)) < 0) {
                    return -1;
                }
            }
        }
        // The jump skips the whole header, conditions and body whether or not the body ran.
        return pc + jump;
    }

    /**
     * Shares runIfAllMatch's header of opcode, jump, condition count and body count. One call
     * makes at most one pass: conditions first, then the body. Returning pc makes the dispatcher
     * run the whole instruction again, conditions included. A failed condition or a negative body
     * result leaves the loop at pc + jump without stopping the script. With zero conditions the
     * loop only ends through a negative body result.
     */
    public static final int loopWhileAllMatch(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        int cursor = pc + 1;
        short jump = code[cursor++];
        short conditionCount = code[cursor++];
        short bodyCount = code[cursor++];
        boolean exit = false;
        for (int n = 0; n < conditionCount; n++) {
            // The next condition offset is taken before register 4 is checked, so the check sees
            // the result of the condition just run.
            int next = ScriptState.stepOperation(ctx, script, cursor);
            if (ScriptState.vars[ctx][4] <= 0) {
                exit = true;
                break;
            }
            cursor = next;
        }
        if (exit) {
            return pc + jump;
        }
        // The body starts at cursor, which now points just past the last condition because every
        // condition passed.
        for (int n = 0; n < bodyCount; n++) {
            if ((cursor = ScriptState.stepOperation(ctx, script, cursor)) < 0) {
                exit = true;
                break;
            }
        }
        if (exit) {
            return pc + jump;
        }
        // Stay on this instruction so it runs again
        return pc;
    }

    /**
     * The key word is used raw, while the value goes through resolveValue. The entity found with
     * kind -1 is dereferenced with no null check, so the key must match an existing entity. Three
     * words are consumed.
     */
    public static final int setEntityAnimation(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short key = code[pc++];
        int value = ScriptState.resolveValue(ctx, code[pc++]);
        GameEntity entity = Board.findEntityByKey(-1, key);
        entity.setAnimation(value);
        return pc;
    }

    /**
     * Precondition as in setEntityAnimation. cooldown restarts at 0 with every new value.
     */
    public static final int setEntityActionStep(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short key = code[pc++];
        int value = ScriptState.resolveValue(ctx, code[pc++]);
        GameEntity entity = Board.findEntityByKey(-1, key);
        // Writing actionStep directly bypasses any setter. The cooldown reset on the next line
        // goes with every write.
        entity.actionStep = value;
        entity.cooldown = 0;
        return pc;
    }

    /**
     * Unlike the two handlers above, the key here is resolved too. The looked-up entity is used
     * without a null check, so the key must match an entity. Four words are consumed.
     */
    public static final int setEntityPosition(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        int key = ScriptState.resolveValue(ctx, code[pc++]);
        int x = ScriptState.resolveValue(ctx, code[pc++]);
        int y = ScriptState.resolveValue(ctx, code[pc++]);
        GameEntity entity = Board.findEntityByKey(-1, key);
        entity.setPosition(x, y);
        return pc;
    }

    /**
     * This opcode has a variable length. The third argument word exists only when the raw second
     * argument is negative, and the test is made before any resolution. For example, words op,7,3
     * consume three words and schedule with -1 resolved as the last argument. Words op,7,-2,5
     * consume four words.
     */
    public static final int scheduleScriptOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawScriptId = code[pc++];
        short rawArg0 = code[pc++];
        short rawArg1 = -1;
        if (rawArg0 < 0) rawArg1 = code[pc++];
        ScriptState.scheduleScript(ScriptState.resolveValue(ctx, rawScriptId), ScriptState.resolveValue(ctx, rawArg0), ScriptState.resolveValue(ctx, rawArg1));
        return pc;
    }

    /**
     * The resolved key is looked up across all kinds, and a missing entity is ignored. Units and
     * buildings first have their bookkeeping lowered and their health set to zero. Entities of any
     * other kind go straight to Board.removeEntity, which is called for every entity found.
     */
    public static final int removeEntityByKey(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        int key = ScriptState.resolveValue(ctx, code[pc++]);
        GameEntity entity = Board.findEntityByKey(-1, key);
        if (entity != null) {
            switch (entity.kind) {
                case 5: {
                    Unit unit = (Unit) entity;
                    // Units whose actionStep is 4 keep their type count untouched here.
                    if (unit.actionStep != 4) {
                        Board.removeTypeCount(5, unit.type, unit.team);
                    }
                    // Team 0 units are counted in Board.playerUnitCount and team 1 units in
                    // Board.enemyUnitCount; the matching one is lowered here.
                    if (unit.actionStep != 4 && unit.actionStep != 3) {
                        // Only units whose actionStep is neither 4 nor 3 reach this point.
                        if (unit.team == 0) {
                            Board.playerUnitCount = (Board.playerUnitCount - 1);
                        }
                        if (unit.team == 1) {
                            Board.enemyUnitCount = (Board.enemyUnitCount - 1);
                        }
                    }
                    // Health is zeroed before the occupancy update, which is handed the unit's
                    // current position.
                    unit.health = 0;
                    Triggers.updateOccupancy(unit, unit.posX, unit.posY);
                    break;
                }
                case 6: {
                    // Buildings always lose their type count. Team 0 lowers Board.playerBuildingCount and
                    // team 1 lowers Board.enemyBuildingCount.
                    Building building = (Building) entity;
                    Board.removeTypeCount(6, building.type, building.team);
                    if (building.team == 0) {
                        Board.playerBuildingCount = (Board.playerBuildingCount - 1);
                    }
                    if (building.team == 1) {
                        Board.enemyBuildingCount = (Board.enemyBuildingCount - 1);
                    }
                    building.health = 0;
                    break;
                }
            }
            // Removal comes after the kind-specific bookkeeping, so the casts above still see the
            // entity's fields.
            Board.removeEntity(entity);
        }
        return pc;
    }

    /**
     * Five words in all: the opcode, one resolved key, then three words stepped over unread. The
     * camera is given the entity's id from getId, not the script key. An unknown key leaves the
     * camera target as it was.
     */
    public static final int cameraFollowEntity(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        int key = ScriptState.resolveValue(ctx, code[pc++]);
        pc++;
        pc++;
        pc++;
        GameEntity entity = Board.findEntityByKey(-1, key);
        if (entity != null) {
            CameraController.setTargetId(entity.getId());
        }
        return pc;
    }

    /**
     * Centres on (x, y) and clamps the top-left corner to the map. With usableWidth 240 and x 100,
     * left is -20 and becomes 0. With a map 1000 wide the largest left is 760. The upper clamp runs
     * last, so a map narrower than the view gives a negative left. instant 0 hands the corner to
     * setTarget; any other value sets the current position directly.
     */
    public static final int centerViewport(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        int x = ScriptState.resolveValue(ctx, code[pc++]);
        int y = ScriptState.resolveValue(ctx, code[pc++]);
        int instant = ScriptState.resolveValue(ctx, code[pc++]);
        // The shift halves the view size, so x 200 with usableWidth 240 gives left 80 before
        // clamping.
        int left = (x - (Game.usableWidth >> 1));
        int top = (y - (Game.usableHeight >> 1));
        if (left < 0) left = 0;
        if (left > (TileMap.pixelWidth - Game.usableWidth)) left = (TileMap.pixelWidth - Game.usableWidth);
        if (top < 0) top = 0;
        if (top > (TileMap.pixelHeight - Game.usableHeight)) top = (TileMap.pixelHeight - Game.usableHeight);
        // The instant branch writes curX and curY but leaves the camera target alone, unlike
        // scrollViewportClamped.
        if (instant == 0) {
            CameraController.setTarget(left, top);
        } else {
            CameraController.curX = left;
            CameraController.curY = top;
        }
        return pc;
    }

    /**
     * Raw key, dereferenced directly. Register 4 gets 1 when the entity's animation is done
     * (isFrameDone) and 0 otherwise.
     */
    public static final int testAnimationDone(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        GameEntity entity = Board.findEntityByKey(-1, code[pc++]);
        if (entity.isFrameDone()) {
            ScriptState.vars[ctx][4] = 1;
        } else {
            ScriptState.vars[ctx][4] = 0;
        }
        return pc;
    }

    /**
     * Three words: opcode, key and flags. The flags word is masked to 0 to 65535 before
     * resolveValue, so raw -32768 arrives as 32768 and all 16 bits reach the mask. The key stays
     * signed.
     */
    public static final int addEntityFlags(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawKey = code[pc++];
        int rawFlags = code[pc++] & 0xffff;
        int key = ScriptState.resolveValue(ctx, rawKey);
        int flags = ScriptState.resolveValue(ctx, rawFlags);
        GameEntity entity = Board.findEntityByKey(-1, key);
        if (entity != null) {
            // The bits are ORed in, so flags already set stay set.
            entity.flags |= flags;
            if (entity.kind == 5) {
                Unit unit = (Unit) entity;
                // For units, bit 0x400 also drops the selection and bit 0x4000 clears the attack
                // target. Other kinds only get their flags changed.
                if ((flags & 0x400) != 0) {
                    unit.isSelected = false;
                }
                if ((flags & 0x4000) != 0) {
                    unit.targetId = -1;
                }
            }
        }
        return pc;
    }

    /**
     * Same operand layout and masking as addEntityFlags. Clearing bits touches neither selection nor
     * attack target.
     */
    public static final int clearEntityFlags(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawKey = code[pc++];
        int rawFlags = code[pc++] & 0xffff;
        int key = ScriptState.resolveValue(ctx, rawKey);
        int flags = ScriptState.resolveValue(ctx, rawFlags);
        GameEntity entity = Board.findEntityByKey(-1, key);
        if (entity != null) {
            entity.flags &= ~flags;
        }
        return pc;
    }

    /**
     * Consumes the opcode and three operand words without reading them, four words in all.
     */
    public static final int skipUnusedOperands(int ctx, int script, int pc) {
        pc++;
        pc++;
        pc++;
        pc++;
        return pc;
    }

    /**
     * No operands are read. Returning -1 stops the script at this instruction.
     */
    public static final int abortScript(int ctx, int script, int pc) {
        return -1;
    }

    /**
     * Five words: opcode, variable id, scope, expected value and compare operator. The id and
     * scope go to readVariable raw, and only the expected value is resolved. Operators 0 to 5 mean
     * ==, !=, <, >, <= and >=. Any other operator leaves register 4 at 0. For example, actual 3,
     * expected 5 and operator 2 give 1.
     */
    public static final int compareVariables(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short varId = code[pc++];
        short scope = code[pc++];
        short rawExpected = code[pc++];
        short compareOp = code[pc++];
        int expected = ScriptState.resolveValue(ctx, rawExpected);
        int actual = ScriptState.readVariable(ctx, varId, scope);
        if ((compareOp == 0 && actual == expected) || (compareOp == 1 && actual != expected) || (compareOp == 2 && actual < expected) || (compareOp == 3 && actual > expected) || (compareOp == 4 && actual <= expected) || (compareOp == 5 && actual >= expected)) {
            ScriptState.vars[ctx][4] = 1;
        } else {
            ScriptState.vars[ctx][4] = 0;
        }
        return pc;
    }

    /**
     * All three operands are resolved, so id and scope may themselves come from variables.
     * setSlotValue, by contrast, passes its operands raw with scope 1.
     */
    public static final int writeVariableOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawVarId = code[pc++];
        short rawScope = code[pc++];
        short rawValue = code[pc++];
        ScriptState.writeVariable(ctx, ScriptState.resolveValue(ctx, rawVarId), ScriptState.resolveValue(ctx, rawScope), ScriptState.resolveValue(ctx, rawValue));
        return pc;
    }

    /**
     * Both sides are resolved, and register 4 gets 1 only when they are equal.
     */
    public static final int compareValueEquals(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawLeft = code[pc++];
        int right = ScriptState.resolveValue(ctx, code[pc++]);
        if (ScriptState.resolveValue(ctx, rawLeft) == right) {
            ScriptState.vars[ctx][4] = 1;
        } else {
            ScriptState.vars[ctx][4] = 0;
        }
        return pc;
    }

    /**
     * The variable id indexes this context's vars row directly after subtracting VAR_BASE. An id
     * equal to VAR_BASE + 4 therefore overwrites the condition register.
     */
    public static final int storeVariable(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short varId = code[pc++];
        int value = ScriptState.resolveValue(ctx, code[pc++]);
        // Variable operands are numbered from 14995
        ScriptState.vars[ctx][varId - ScriptState.VAR_BASE] = (short) value;
        return pc;
    }

    /**
     * The variable id is raw and read with scope 1. Only the compared value is resolved.
     */
    public static final int testTableEquals(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short varId = code[pc++];
        if (ScriptState.resolveValue(ctx, code[pc++]) == ScriptState.readVariable(ctx, varId, 1)) {
            ScriptState.vars[ctx][4] = 1;
        } else {
            ScriptState.vars[ctx][4] = 0;
        }
        return pc;
    }

    /**
     * Both operands reach writeVariable unresolved, with the scope fixed at 1.
     */
    public static final int setSlotValue(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        // Java evaluates arguments left to right, so the first code word is the id and the second
        // the value.
        ScriptState.writeVariable(ctx, code[pc++], 1, code[pc++]);
        return pc;
    }

    /**
     * The compound assignment narrows the int sum back to short, so 32767 + 1 wraps to -32768.
     */
    public static final int addToVariable(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short varId = code[pc++];
        int value = ScriptState.resolveValue(ctx, code[pc++]);
        ScriptState.vars[ctx][varId - ScriptState.VAR_BASE] += value;
        return pc;
    }

    /**
     * Only the source reference is resolved. Scope and destination are raw, and the destination is
     * offset by VAR_BASE like in storeVariable. The copied value is truncated to 16 bits.
     */
    public static final int copyVariableToRegister(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        int varRef = ScriptState.resolveValue(ctx, code[pc++]);
        short scope = code[pc++];
        short destVar = code[pc++];
        int value = ScriptState.readVariable(ctx, varRef, scope);
        ScriptState.vars[ctx][destVar - ScriptState.VAR_BASE] = (short) value;
        return pc;
    }

    /**
     * A raw source id read with scope 1 and a raw destination. The result is stored as a short in
     * this context's vars.
     */
    public static final int copyTableToRegister(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short varId = code[pc++];
        short destVar = code[pc++];
        int value = ScriptState.readVariable(ctx, varId, 1);
        ScriptState.vars[ctx][destVar - ScriptState.VAR_BASE] = (short) value;
        return pc;
    }

    /**
     * A wait that uses register 4 as its countdown. A non-negative register starts a new count at
     * -limit. Each call adds one and returns pc to repeat until the counter reaches 0, then moves
     * past the single operand. With limit 3 the calls leave -2, then -1, then 0, and the script
     * goes on during the third call. A limit of 0 or below passes at once and leaves a positive
     * register 4.
     */
    public static final int stepCounter(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        int cursor = pc + 1;
        int limit = ScriptState.resolveValue(ctx, code[cursor++]);
        int counter;
        // Any condition result of 0 or 1 looks like no countdown is in progress. A negative
        // register 4 left by another handler is taken as a countdown already under way.
        if ((counter = ScriptState.vars[ctx][4]) >= 0) counter = -limit;
        if (++counter >= 0) {
            ScriptState.vars[ctx][4] = (short) counter;
            return cursor;
        }
        // The countdown is stored in register 4, so conditions that run before this opcode resumes
        // would overwrite it.
        ScriptState.vars[ctx][4] = (short) counter;
        return pc;
    }

    /**
     * Six words. The script id is passed raw, and only the four arguments are resolved.
     */
    public static final int startAutoScriptOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short scriptId = code[pc++];
        short rawArg0 = code[pc++];
        short rawArg1 = code[pc++];
        short rawArg2 = code[pc++];
        short rawArg3 = code[pc++];
        ScriptState.startAutoScript(scriptId, ScriptState.resolveValue(ctx, rawArg0), ScriptState.resolveValue(ctx, rawArg1), ScriptState.resolveValue(ctx, rawArg2), ScriptState.resolveValue(ctx, rawArg3));
        return pc;
    }

    /**
     * Consumes the opcode and two operand words without reading them, three words in all.
     */
    public static final int skipOperandSlots(int ctx, int script, int pc) {
        pc++;
        pc++;
        pc++;
        return pc;
    }

    /**
     * The operand is not resolved. A positive word suspends the battle screen, and zero or a
     * negative word resumes it.
     */
    public static final int setSuspended(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        if (code[pc++] > 0) {
            BattleScreen.suspend();
        } else {
            BattleScreen.resume();
        }
        return pc;
    }

    /**
     * Index and value are both resolved. The index goes straight into ScriptState.table, so it
     * must lie within the array.
     */
    public static final int compareTableValue(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawIndex = code[pc++];
        short rawValue = code[pc++];
        int index = ScriptState.resolveValue(ctx, rawIndex);
        if (ScriptState.resolveValue(ctx, rawValue) == ScriptState.table[index]) {
            ScriptState.vars[ctx][4] = 1;
        } else {
            ScriptState.vars[ctx][4] = 0;
        }
        return pc;
    }

    /**
     * The resolved value is cut to 16 bits before storing, like storeVariable.
     */
    public static final int storeTableValue(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawIndex = code[pc++];
        short rawValue = code[pc++];
        int index = ScriptState.resolveValue(ctx, rawIndex);
        int value = ScriptState.resolveValue(ctx, rawValue);
        ScriptState.table[index] = (short) value;
        return pc;
    }

    /**
     * Only the index is resolved. The destination is a raw variable id offset by VAR_BASE.
     */
    public static final int loadTableValue(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawIndex = code[pc++];
        short destVar = code[pc++];
        int index = ScriptState.resolveValue(ctx, rawIndex);
        ScriptState.vars[ctx][destVar - ScriptState.VAR_BASE] = ScriptState.table[index];
        return pc;
    }

    public static final int stopScriptOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        // The resolved id goes to stopScript, and this handler itself still returns the next
        // offset rather than -1.
        ScriptState.stopScript(ScriptState.resolveValue(ctx, code[pc++]));
        return pc;
    }

    /**
     * A single-word instruction with no effect.
     */
    public static final int noOperation(int ctx, int script, int pc) {
        pc++;
        return pc;
    }

    /**
     * The group count is raised for the group operand, and only when the new unit is on team 1 and
     * ended up with a positive group. A key of zero or below leaves the unit's key (phase)
     * unchanged. If spawnUnit returns null, nothing is spawned but all eight words are still
     * consumed.
     */
    public static final int spawnUnit(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawKey = code[pc++];
        short rawType = code[pc++];
        short rawX = code[pc++];
        short rawY = code[pc++];
        short rawFacing = code[pc++];
        short rawTeam = code[pc++];
        short rawGroup = code[pc++];
        int key = ScriptState.resolveValue(ctx, rawKey);
        int unitType = ScriptState.resolveValue(ctx, rawType);
        int x = ScriptState.resolveValue(ctx, rawX);
        int y = ScriptState.resolveValue(ctx, rawY);
        int facing = ScriptState.resolveValue(ctx, rawFacing);
        int team = ScriptState.resolveValue(ctx, rawTeam);
        int group = ScriptState.resolveValue(ctx, rawGroup);
        // Operand order is key, type, x, y, facing, team, group, but Board.spawnUnit takes team
        // before facing. The group is narrowed to a byte, so 200 becomes -56.
        Unit unit = Board.spawnUnit(unitType, x, y, team, facing, (byte) group);
        if (unit != null) {
            // Keys of zero or below keep whatever key spawnUnit gave the unit.
            if (key > 0) unit.key = key;
        }
        if (unit != null && unit.team == 1) {
            if (unit.mode > 0) {
                // The group count is indexed with the resolved int group, not the byte stored on
                // the unit.
                ResourceTable.groups[group][0] = (ResourceTable.groups[group][0] + 1);
            }
        }
        return pc;
    }

    /**
     * Four words: opcode, type, team and select flag. A negative type or team matches every unit.
     * A positive select flag selects the matching units, and any other value deselects them.
     * Board.selectedCount is reset whenever at least one unit matches.
     */
    public static final int setUnitsSelected(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawType = code[pc++];
        short rawTeam = code[pc++];
        short rawSelect = code[pc++];
        int unitType = ScriptState.resolveValue(ctx, rawType);
        int team = ScriptState.resolveValue(ctx, rawTeam);
        int select = ScriptState.resolveValue(ctx, rawSelect);
        for (int n = 0; n < 64; n++) {
            if (Board.entityActive[n] == 1) {
                Unit unit = (Unit) Board.entities[n];
                if ((team < 0 || team == unit.team) && (unitType < 0 || unitType == unit.type)) {
                    if (select > 0) {
                        unit.isSelected = true;
                        // Selecting marks a selection as present even when the selected units are
                        // not on team 0.
                        SelectionController.hasSelection = true;
                    } else {
                        unit.isSelected = false;
                    }
                    Board.selectedCount = 0;
                }
            }
        }
        // After deselecting, hasSelection is recomputed from team 0 units only, so it stays true
        // while any player unit is still selected. A select with no matching unit leaves
        // hasSelection untouched.
        if (select <= 0) {
            int selectedCount = 0;
            for (int n = 0; n < 64; n++) {
                if (Board.entityActive[n] == 1) {
                    Unit unit = (Unit) Board.entities[n];
                    if (unit.team == 0 && unit.isSelected) {
                        selectedCount = (selectedCount + 1);
                    }
                }
            }
            if (selectedCount > 0) {
                SelectionController.hasSelection = true;
            } else {
                SelectionController.hasSelection = false;
            }
        }
        return pc;
    }

    /**
     * Gives units inside the rectangle the group, at most limit of them across both passes. A
     * negative limit means 64, the whole unit range. For team 1 the count in
     * ResourceTable.groups[group][0] follows each change. Team 0 units are regrouped without
     * touching any count. With a type filter, units carrying flag 0x400 are skipped.
     */
    public static final int assignUnitGroup(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawType = code[pc++];
        short rawLeft = code[pc++];
        short rawTop = code[pc++];
        short rawRight = code[pc++];
        short rawBottom = code[pc++];
        short rawTeam = code[pc++];
        short rawGroup = code[pc++];
        short rawLimit = code[pc++];
        int unitType = ScriptState.resolveValue(ctx, rawType);
        int left = ScriptState.resolveValue(ctx, rawLeft);
        int top = ScriptState.resolveValue(ctx, rawTop);
        int right = ScriptState.resolveValue(ctx, rawRight);
        int bottom = ScriptState.resolveValue(ctx, rawBottom);
        int team = ScriptState.resolveValue(ctx, rawTeam);
        int group = ScriptState.resolveValue(ctx, rawGroup);
        int limit;
        // The limit is resolved before the loops. For example, limit 3 lets at most three units
        // change group across both passes.
        if ((limit = ScriptState.resolveValue(ctx, rawLimit)) < 0) limit = 64;
        int assigned = 0;
        // The rectangle is staged in the shared GameUtil.bounds array that boundsContains reads,
        // so it must be filled before the passes.
        GameUtil.bounds[GameUtil.BOUND_MIN_X] = left;
        GameUtil.bounds[GameUtil.BOUND_MIN_Y] = top;
        GameUtil.bounds[GameUtil.BOUND_MAX_X] = right;
        GameUtil.bounds[GameUtil.BOUND_MAX_Y] = bottom;
        // First pass: units without a group
        for (int n = 0; n < 64; n++) {
            if (Board.entityActive[n] == 1) {
                Unit unit = (Unit) Board.entities[n];
                if (unitType < 0) {
                    // Without a type filter, units carrying flag 0x400 are not excluded.
                    if (unit.team == team && GameUtil.boundsContains(GameUtil.bounds, unit.posX, unit.posY) && assigned < limit) {
                        if (unit.team == 1) {
                            // Team 1 units that already have a positive group are left for the
                            // second pass. Team 0 units are regrouped whatever their current
                            // group.
                            if (unit.mode <= 0) {
                                ResourceTable.groups[group][0] = (ResourceTable.groups[group][0] + 1);
                                unit.mode = (byte) group;
                                assigned = (assigned + 1);
                            }
                        } else if (unit.team == 0) {
                            unit.mode = (byte) group;
                            assigned = (assigned + 1);
                        }
                    }
                } else if ((unit.type == unitType && unit.team == team && GameUtil.boundsContains(GameUtil.bounds, unit.posX, unit.posY) && (unit.flags & 0x400) == 0 && assigned < limit)) {
                    if (unit.team == 1) {
                        if (unit.mode <= 0) {
                            ResourceTable.groups[group][0] = (ResourceTable.groups[group][0] + 1);
                            unit.mode = (byte) group;
                            assigned = (assigned + 1);
                        }
                    } else if (unit.team == 0) {
                        unit.mode = (byte) group;
                        assigned = (assigned + 1);
                    }
                }
            }
        }
        // Second pass: take units from other groups until the limit is reached
        if (assigned < limit) {
            for (int n = 0; n < 64; n++) {
                if (Board.entityActive[n] == 1) {
                    Unit unit = (Unit) Board.entities[n];
                    if (unitType < 0) {
                        // Only team 1 units outside the target group qualify, so units placed in
                        // the first pass are not counted twice. For example, with limit 3, two
                        // ungrouped units and two units in group 2 inside the area, the first pass
                        // takes two and this pass moves one from group 2, lowering groups[2][0] by
                        // one.
                        if (unit.team == team && GameUtil.boundsContains(GameUtil.bounds, unit.posX, unit.posY) && assigned < limit && (unit.team == 1 && unit.mode != group)) {
                            // Without a type filter the old group's count is lowered only for a
                            // positive group, and only while it is above zero.
                            if (unit.mode > 0) {
                                if (ResourceTable.groups[unit.mode][0] > 0) {
                                    ResourceTable.groups[unit.mode][0] = (ResourceTable.groups[unit.mode][0] - 1);
                                }
                            }
                            ResourceTable.groups[group][0] = (ResourceTable.groups[group][0] + 1);
                            unit.mode = (byte) group;
                            assigned = (assigned + 1);
                        }
                    } else if ((unit.type == unitType && unit.team == team && GameUtil.boundsContains(GameUtil.bounds, unit.posX, unit.posY) && (unit.flags & 0x400) == 0 && assigned < limit && unit.team == 1 && unit.mode != group)) {
                        // With a type filter a group of 0 also qualifies, so groups[0][0] is
                        // lowered while positive.
                        if (unit.mode >= 0 && ResourceTable.groups[unit.mode][0] > 0) {
                            ResourceTable.groups[unit.mode][0] = (ResourceTable.groups[unit.mode][0] - 1);
                        }
                        ResourceTable.groups[group][0] = (ResourceTable.groups[group][0] + 1);
                        unit.mode = (byte) group;
                        assigned = (assigned + 1);
                    }
                }
            }
        }
        return pc;
    }

    /**
     * The expected operand is resolved twice: the raw word gives expectedRef, which is resolved
     * again to give the value compared. A negative type sums the board counts of types 0 to 14 for
     * the team. The compare operators match compareVariables, and any other operator gives 0.
     */
    public static final int countUnitsByType(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawType = code[pc++];
        short rawTeam = code[pc++];
        short rawExpected = code[pc++];
        short compareOp = code[pc++];
        int expectedRef = ScriptState.resolveValue(ctx, rawExpected);
        int unitType = ScriptState.resolveValue(ctx, rawType);
        int team = ScriptState.resolveValue(ctx, rawTeam);
        int expected = ScriptState.resolveValue(ctx, expectedRef);
        int total = 0;
        if (unitType < 0) {
            for (int n = 0; n < 15; n++) {
                total = (total + Board.getTypeCount(5, n, team));
            }
        } else {
            total = Board.getTypeCount(5, unitType, team);
        }
        if ((compareOp == 0 && total == expected) || (compareOp == 1 && total != expected) || (compareOp == 2 && total < expected) || (compareOp == 3 && total > expected) || (compareOp == 4 && total <= expected) || (compareOp == 5 && total >= expected)) {
            ScriptState.vars[ctx][4] = 1;
        } else {
            ScriptState.vars[ctx][4] = 0;
        }
        return pc;
    }

    /**
     * Same layout and double resolution of the expected value as countUnitsByType, but for
     * buildings (kind 6). A negative type sums types 0 to 9.
     */
    public static final int countBuildingsByType(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawType = code[pc++];
        short rawTeam = code[pc++];
        short rawExpected = code[pc++];
        short compareOp = code[pc++];
        int expectedRef = ScriptState.resolveValue(ctx, rawExpected);
        int buildingType = ScriptState.resolveValue(ctx, rawType);
        int team = ScriptState.resolveValue(ctx, rawTeam);
        int expected = ScriptState.resolveValue(ctx, expectedRef);
        int total = 0;
        if (buildingType < 0) {
            for (int n = 0; n < 10; n++) {
                total = (total + Board.getTypeCount(6, n, team));
            }
        } else {
            total = Board.getTypeCount(6, buildingType, team);
        }
        if ((compareOp == 0 && total == expected) || (compareOp == 1 && total != expected) || (compareOp == 2 && total < expected) || (compareOp == 3 && total > expected) || (compareOp == 4 && total <= expected) || (compareOp == 5 && total >= expected)) {
            ScriptState.vars[ctx][4] = 1;
        } else {
            ScriptState.vars[ctx][4] = 0;
        }
        return pc;
    }

    /**
     * Three words. Both resolved operands are passed to ResourceTable.tryTrainUnit in order.
     */
    public static final int enemyBuildUnit(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short first = code[pc++];
        short second = code[pc++];
        ResourceTable.tryTrainUnit(ScriptState.resolveValue(ctx, first), ScriptState.resolveValue(ctx, second));
        return pc;
    }

    /**
     * Six words. The five resolved operands are passed to ResourceTable.assignOrder in order.
     */
    public static final int moveEnemyGroup(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short first = code[pc++];
        short second = code[pc++];
        short third = code[pc++];
        short fourth = code[pc++];
        short fifth = code[pc++];
        ResourceTable.assignOrder(ScriptState.resolveValue(ctx, first), ScriptState.resolveValue(ctx, second), ScriptState.resolveValue(ctx, third), ScriptState.resolveValue(ctx, fourth), ScriptState.resolveValue(ctx, fifth));
        return pc;
    }

    public static final int endMission(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        // The script carries on after ending the level, since the next offset is returned rather
        // than -1.
        Board.endLevel(ScriptState.resolveValue(ctx, code[pc++]));
        return pc;
    }

    /**
     * Five words: min, max, expected and compare operator. A new roll is drawn each time the
     * instruction runs. The operators work as in compareVariables.
     */
    public static final int compareRandomRoll(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawMin = code[pc++];
        short rawMax = code[pc++];
        short rawExpected = code[pc++];
        short compareOp = code[pc++];
        int min = ScriptState.resolveValue(ctx, rawMin);
        int max = ScriptState.resolveValue(ctx, rawMax);
        int expected = ScriptState.resolveValue(ctx, rawExpected);
        int roll = GameUtil.nextRandomRange(min, max);
        if ((compareOp == 0 && roll == expected) || (compareOp == 1 && roll != expected) || (compareOp == 2 && roll < expected) || (compareOp == 3 && roll > expected) || (compareOp == 4 && roll <= expected) || (compareOp == 5 && roll >= expected)) {
            ScriptState.vars[ctx][4] = 1;
        } else {
            ScriptState.vars[ctx][4] = 0;
        }
        return pc;
    }

    /**
     * Clamps the centred corner exactly as centerViewport does. The non-instant path is the same.
     */
    public static final int scrollViewportClamped(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        int x = ScriptState.resolveValue(ctx, code[pc++]);
        int y = ScriptState.resolveValue(ctx, code[pc++]);
        int instant = ScriptState.resolveValue(ctx, code[pc++]);
        int left = (x - (Game.usableWidth >> 1));
        int top = (y - (Game.usableHeight >> 1));
        if (left < 0) left = 0;
        if (left > (TileMap.pixelWidth - Game.usableWidth)) left = (TileMap.pixelWidth - Game.usableWidth);
        if (top < 0) top = 0;
        if (top > (TileMap.pixelHeight - Game.usableHeight)) top = (TileMap.pixelHeight - Game.usableHeight);
        if (instant == 0) {
            CameraController.setTarget(left, top);
        } else {
            // Keep the selection cursor at the same place on screen
            int offsetX = (SelectionController.cursorX - CameraController.curX);
            int offsetY = (SelectionController.cursorY - CameraController.curY);
            CameraController.curX = left;
            CameraController.curY = top;
            SelectionController.cursorX = (left + offsetX);
            SelectionController.cursorY = (top + offsetY);
            // The target is set to the new corner as well, so the camera target matches the jumped
            // position.
            CameraController.setTarget(left, top);
        }
        return pc;
    }

    /**
     * Four words. The lookup is restricted to kind 5, and the unit gets order 2 with no target at
     * the resolved x, y. An unknown key is ignored.
     */
    public static final int issueUnitOrder(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawKey = code[pc++];
        short rawX = code[pc++];
        short rawY = code[pc++];
        int key = ScriptState.resolveValue(ctx, rawKey);
        int x = ScriptState.resolveValue(ctx, rawX);
        int y = ScriptState.resolveValue(ctx, rawY);
        Unit unit = (Unit) Board.findEntityByKey(5, key);
        if (unit != null) {
            unit.setOrder(2, -1, x, y);
        }
        return pc;
    }

    /**
     * Six words. The operands are consumed even when Board.pauseState is non-zero and nothing is
     * queued. The third and fourth operands go to late parameter positions and the fifth sits
     * between them, so operand order differs from parameter order.
     */
    public static final int enqueueFrameOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawFirst = code[pc++];
        short rawSecond = code[pc++];
        short rawThird = code[pc++];
        short rawFourth = code[pc++];
        short rawFifth = code[pc++];
        int first = ScriptState.resolveValue(ctx, rawFirst);
        int second = ScriptState.resolveValue(ctx, rawSecond);
        int third = ScriptState.resolveValue(ctx, rawThird);
        int fourth = ScriptState.resolveValue(ctx, rawFourth);
        int fifth = ScriptState.resolveValue(ctx, rawFifth);
        if (Board.pauseState == 0) {
            SequencePlayer.enqueueFrame(first, second, 0, -1, -1, -1, 0, fifth, third, fourth, 1, false);
        }
        return pc;
    }

    /**
     * Three words. Both resolved operands are passed to ActionQueue.queueMove.
     */
    public static final int queueMoveOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short first = code[pc++];
        short second = code[pc++];
        ActionQueue.queueMove(ScriptState.resolveValue(ctx, first), ScriptState.resolveValue(ctx, second));
        return pc;
    }

    /**
     * Five words. The four resolved operands are passed to queueInteract in order.
     */
    public static final int queueInteractOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short first = code[pc++];
        short second = code[pc++];
        short third = code[pc++];
        short fourth = code[pc++];
        ActionQueue.queueInteract(ScriptState.resolveValue(ctx, first), ScriptState.resolveValue(ctx, second), ScriptState.resolveValue(ctx, third), ScriptState.resolveValue(ctx, fourth));
        return pc;
    }

    /**
     * Five words. The last queueAttack argument is fixed at -1. queueAttackOnKeyOp passes an
     * entity key there instead.
     */
    public static final int queueAttackOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short first = code[pc++];
        short second = code[pc++];
        short third = code[pc++];
        short fourth = code[pc++];
        ActionQueue.queueAttack(ScriptState.resolveValue(ctx, first), ScriptState.resolveValue(ctx, second), ScriptState.resolveValue(ctx, third), ScriptState.resolveValue(ctx, fourth), -1);
        return pc;
    }

    /**
     * Five words. The four resolved operands are passed to queueBuild in order.
     */
    public static final int queueBuildOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short first = code[pc++];
        short second = code[pc++];
        short third = code[pc++];
        short fourth = code[pc++];
        ActionQueue.queueBuild(ScriptState.resolveValue(ctx, first), ScriptState.resolveValue(ctx, second), ScriptState.resolveValue(ctx, third), ScriptState.resolveValue(ctx, fourth));
        return pc;
    }

    /**
     * Four words. The three resolved operands are passed to queueToggle in order.
     */
    public static final int queueToggleOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short first = code[pc++];
        short second = code[pc++];
        short third = code[pc++];
        ActionQueue.queueToggle(ScriptState.resolveValue(ctx, first), ScriptState.resolveValue(ctx, second), ScriptState.resolveValue(ctx, third));
        return pc;
    }

    /**
     * Six words. The five resolved operands are passed to queueTrain in order.
     */
    public static final int queueTrainOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short first = code[pc++];
        short second = code[pc++];
        short third = code[pc++];
        short fourth = code[pc++];
        short fifth = code[pc++];
        ActionQueue.queueTrain(ScriptState.resolveValue(ctx, first), ScriptState.resolveValue(ctx, second), ScriptState.resolveValue(ctx, third), ScriptState.resolveValue(ctx, fourth), ScriptState.resolveValue(ctx, fifth));
        return pc;
    }

    /**
     * Four words. The three resolved operands are passed to queueSelect in order.
     */
    public static final int queueSelectOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short first = code[pc++];
        short second = code[pc++];
        short third = code[pc++];
        ActionQueue.queueSelect(ScriptState.resolveValue(ctx, first), ScriptState.resolveValue(ctx, second), ScriptState.resolveValue(ctx, third));
        return pc;
    }

    /**
     * Scans the eight ActionQueue slots for one whose field 0 is 1 and field 2 equals the resolved
     * target. Register 4 gets 1 on the first match and 0 when none matches. isOrderInactive gives
     * the opposite result.
     */
    public static final int isOrderActive(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        int target = ScriptState.resolveValue(ctx, code[pc++]);
        boolean found = false;
        for (int n = 0; n < 8; n++) {
            if (ActionQueue.slots[n][0] == 1 && ActionQueue.slots[n][2] == target) {
                found = true;
                break;
            }
        }
        if (found) {
            ScriptState.vars[ctx][4] = 1;
        } else {
            ScriptState.vars[ctx][4] = 0;
        }
        return pc;
    }

    /**
     * Four words. The bit operand is a bit index, so bit 3 enables or disables mask 8. Java's int
     * shift uses only the low five bits, so bit 33 also gives mask 2.
     */
    public static final int setOptionBit(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawOption = code[pc++];
        short rawBit = code[pc++];
        short rawEnable = code[pc++];
        int option = ScriptState.resolveValue(ctx, rawOption);
        int bit = ScriptState.resolveValue(ctx, rawBit);
        if (ScriptState.resolveValue(ctx, rawEnable) > 0) {
            BattleScreen.enableOption(option, 1 << bit);
        } else {
            BattleScreen.disableOption(option, 1 << bit);
        }
        return pc;
    }

    /**
     * Two words. The resolved operand is passed to ActionQueue.cancelHint.
     */
    public static final int cancelHintOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        ActionQueue.cancelHint(ScriptState.resolveValue(ctx, code[pc++]));
        return pc;
    }

    /**
     * Three words. Team and building type index Board.cooldowns directly, so both must be within
     * the array. Register 4 gets 1 for a positive cooldown.
     */
    public static final int isCooldownActive(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawBuildingType = code[pc++];
        short rawTeam = code[pc++];
        int buildingType = ScriptState.resolveValue(ctx, rawBuildingType);
        int team = ScriptState.resolveValue(ctx, rawTeam);
        if (Board.cooldowns[team][buildingType] > 0) {
            ScriptState.vars[ctx][4] = 1;
        } else {
            ScriptState.vars[ctx][4] = 0;
        }
        return pc;
    }

    public static final int blockTileRect(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        // Java evaluates the four resolveValue calls left to right, so the operand words map to
        // revealRect's parameters in order.
        Board.revealRect(ScriptState.resolveValue(ctx, code[pc++]), ScriptState.resolveValue(ctx, code[pc++]), ScriptState.resolveValue(ctx, code[pc++]), ScriptState.resolveValue(ctx, code[pc++]));
        return pc;
    }

    public static final int blockPixelRect(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        // Same four-operand layout as blockTileRect, passed to revealRectPixels.
        Board.revealRectPixels(ScriptState.resolveValue(ctx, code[pc++]), ScriptState.resolveValue(ctx, code[pc++]), ScriptState.resolveValue(ctx, code[pc++]), ScriptState.resolveValue(ctx, code[pc++]));
        return pc;
    }

    public static final int testTriggerValue(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawId = code[pc++];
        short rawExpected = code[pc++];
        int id = ScriptState.resolveValue(ctx, rawId);
        int expected = ScriptState.resolveValue(ctx, rawExpected);
        int offset = 0;
        // Register 4 is cleared first, so an id with no record leaves it at 0.
        ScriptState.vars[ctx][4] = 0;
        // Records are 18 ints long; field 4 is the id, field 5 the value
        for (int n = 0; n < Triggers.triggerCount; n++) {
            if (Triggers.slots[offset + 4] == id) {
                if (expected == Triggers.slots[offset + 5]) {
                    ScriptState.vars[ctx][4] = 1;
                }
                // The first record with a matching id decides the result, and later records with
                // the same id are not checked.
                break;
            }
            offset = (offset + 18);
        }
        return pc;
    }

    /**
     * Two words. A positive resolved operand turns the attack response on, and zero or below turns
     * it off.
     */
    public static final int setEnemyDefence(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        if (ScriptState.resolveValue(ctx, code[pc++]) > 0) {
            ResourceTable.attackResponseEnabled = true;
        } else {
            ResourceTable.attackResponseEnabled = false;
        }
        return pc;
    }

    /**
     * Two words. A positive resolved operand enables the enemy script, and zero or below disables
     * it.
     */
    public static final int setEnemyScriptEnabled(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        if (ScriptState.resolveValue(ctx, code[pc++]) > 0) {
            ResourceTable.scriptEnabled = true;
        } else {
            ResourceTable.scriptEnabled = false;
        }
        return pc;
    }

    public static final int castPower(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawPower = code[pc++];
        short rawX = code[pc++];
        short rawY = code[pc++];
        short rawTeam = code[pc++];
        int power = ScriptState.resolveValue(ctx, rawPower);
        int x = ScriptState.resolveValue(ctx, rawX);
        int y = ScriptState.resolveValue(ctx, rawY);
        int team = ScriptState.resolveValue(ctx, rawTeam);
        // Powers 0 to 5 each map to one Board call, and any other value does nothing. Power 4
        // drops the team and passes only the coordinates.
        switch (power) {
            case 0: {
                Board.castFirstPower(team, x, y);
                break;
            }
            case 1: {
                Board.castSecondPower(team, x, y);
                break;
            }
            case 2: {
                Board.castThirdPower(team, x, y);
                break;
            }
            case 3: {
                Board.castFourthPower(team, x, y);
                break;
            }
            case 4: {
                Board.startSpecial(x, y);
                break;
            }
            case 5: {
                Board.castSixthPower(team, x, y);
                break;
            }
        }
        return pc;
    }

    /**
     * The scan matches isOrderActive. Register 4 gets 1 only when no active slot holds the target.
     */
    public static final int isOrderInactive(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        int target = ScriptState.resolveValue(ctx, code[pc++]);
        boolean found = false;
        for (int n = 0; n < 8; n++) {
            if (ActionQueue.slots[n][0] == 1 && ActionQueue.slots[n][2] == target) {
                found = true;
                break;
            }
        }
        if (!found) {
            ScriptState.vars[ctx][4] = 1;
        } else {
            ScriptState.vars[ctx][4] = 0;
        }
        return pc;
    }

    /**
     * Six words: key, order, target key, x and y. Only units are ordered, and an unknown key is
     * ignored.
     */
    public static final int setUnitOrder(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawKey = code[pc++];
        short rawOrder = code[pc++];
        short rawTarget = code[pc++];
        short rawX = code[pc++];
        short rawY = code[pc++];
        int key = ScriptState.resolveValue(ctx, rawKey);
        int order = ScriptState.resolveValue(ctx, rawOrder);
        int targetKey = ScriptState.resolveValue(ctx, rawTarget);
        int x = ScriptState.resolveValue(ctx, rawX);
        int y = ScriptState.resolveValue(ctx, rawY);
        GameEntity entity = Board.findEntityByKey(-1, key);
        if (entity != null) {
            if (entity.kind == 5) {
                Unit unit = (Unit) entity;
                // For any order other than 8 the target key is swapped for the target's id, and x
                // or y of zero or below take the target's position. For example, x 0 with a target
                // at (120, 40) orders to x 120. An unknown target becomes -1. Order 8 passes the
                // resolved target value through unchanged.
                if (order != 8) {
                    GameEntity target;
                    if ((target = Board.findEntityByKey(-1, targetKey)) != null) {
                        targetKey = target.getId();
                        if (x <= 0) x = target.posX;
                        if (y <= 0) y = target.posY;
                    } else {
                        targetKey = -1;
                    }
                }
                unit.setOrder(order, targetKey, x, y);
            }
        }
        return pc;
    }

    /**
     * The animation is value plus facing. A unit with a turret also gets value + 34 +
     * turretFacing, so value 2 with turretFacing 10 gives 46.
     */
    public static final int setUnitAndTurretAnimation(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawKey = code[pc++];
        short rawValue = code[pc++];
        int key = ScriptState.resolveValue(ctx, rawKey);
        int value = ScriptState.resolveValue(ctx, rawValue);
        GameEntity entity = Board.findEntityByKey(-1, key);
        if (entity != null) {
            if (entity.kind == 5) {
                Unit unit = (Unit) entity;
                unit.setAnimation(value + unit.facing);
                if (unit.hasTurret) {
                    unit.playTurretAnim(value + 34 + unit.turretFacing);
                }
            }
        }
        return pc;
    }

    /**
     * Three words. Units get value plus facing as their animation, and other kinds are ignored.
     */
    public static final int setUnitAnimation(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawKey = code[pc++];
        short rawValue = code[pc++];
        int key = ScriptState.resolveValue(ctx, rawKey);
        int value = ScriptState.resolveValue(ctx, rawValue);
        GameEntity entity = Board.findEntityByKey(-1, key);
        if (entity != null) {
            if (entity.kind == 5) {
                Unit unit = (Unit) entity;
                unit.setAnimation(value + unit.facing);
            }
        }
        return pc;
    }

    /**
     * The turret gets value + turretFacing without the 34, so value 2 with turretFacing 10 gives
     * 12. Non-units and units without a turret are left alone.
     */
    public static final int setTurretAnimation(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawKey = code[pc++];
        short rawValue = code[pc++];
        int key = ScriptState.resolveValue(ctx, rawKey);
        int value = ScriptState.resolveValue(ctx, rawValue);
        GameEntity entity = Board.findEntityByKey(-1, key);
        Unit unit;
        if (entity != null && entity.kind == 5 && (unit = (Unit) entity).hasTurret) {
            unit.playTurretAnim(value + unit.turretFacing);
        }
        return pc;
    }

    /**
     * Any mode is stored in slowLock as a byte, but only modes 1 and 2 set slowTimer (to 64 and
     * 0) and call resetAnim.
     */
    public static final int setUnitSlowMode(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawKey = code[pc++];
        short rawMode = code[pc++];
        int key = ScriptState.resolveValue(ctx, rawKey);
        int mode = ScriptState.resolveValue(ctx, rawMode);
        GameEntity entity = Board.findEntityByKey(-1, key);
        if (entity != null && entity.kind == 5) {
            Unit unit = (Unit) entity;
            // The resolved mode is narrowed to a byte before it is stored.
            unit.slowLock = (byte) mode;
            if (mode == 1) {
                unit.slowTimer = 64;
                unit.resetAnim();
            }
            if (mode == 2) {
                unit.slowTimer = 0;
                unit.resetAnim();
            }
        }
        return pc;
    }

    /**
     * Four words. The three resolved operands are passed to ResourceTable.tryCastPower in order.
     */
    public static final int enemyCastPower(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short first = code[pc++];
        short second = code[pc++];
        short third = code[pc++];
        ResourceTable.tryCastPower(ScriptState.resolveValue(ctx, first), ScriptState.resolveValue(ctx, second), ScriptState.resolveValue(ctx, third));
        return pc;
    }

    /**
     * Six words. The five resolved operands are passed to queuePower in order.
     */
    public static final int queuePowerOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short first = code[pc++];
        short second = code[pc++];
        short third = code[pc++];
        short fourth = code[pc++];
        short fifth = code[pc++];
        ActionQueue.queuePower(ScriptState.resolveValue(ctx, first), ScriptState.resolveValue(ctx, second), ScriptState.resolveValue(ctx, third), ScriptState.resolveValue(ctx, fourth), ScriptState.resolveValue(ctx, fifth));
        return pc;
    }

    /**
     * Five words. The four resolved operands are passed to queueItemUse in order.
     */
    public static final int queueItemUseOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short first = code[pc++];
        short second = code[pc++];
        short third = code[pc++];
        short fourth = code[pc++];
        ActionQueue.queueItemUse(ScriptState.resolveValue(ctx, first), ScriptState.resolveValue(ctx, second), ScriptState.resolveValue(ctx, third), ScriptState.resolveValue(ctx, fourth));
        return pc;
    }

    /**
     * Four words. The three resolved operands are passed to ResourceTable.tryBuild in order.
     */
    public static final int enemyPlaceBuilding(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short first = code[pc++];
        short second = code[pc++];
        short third = code[pc++];
        ResourceTable.tryBuild(ScriptState.resolveValue(ctx, first), ScriptState.resolveValue(ctx, second), ScriptState.resolveValue(ctx, third));
        return pc;
    }

    /**
     * Three words. Both resolved operands are passed to Board.startPowerCooldown.
     */
    public static final int startPowerCooldown(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short first = code[pc++];
        short second = code[pc++];
        Board.startPowerCooldown(ScriptState.resolveValue(ctx, first), ScriptState.resolveValue(ctx, second));
        return pc;
    }

    public static final int setCameraMode(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        // Two words. The resolved operand becomes the camera mode.
        CameraController.setMode(ScriptState.resolveValue(ctx, code[pc++]));
        return pc;
    }

    /**
     * Uses the same 18-int record layout as testTriggerValue. The first record whose id matches
     * gets the new value, and no record changes when none matches.
     */
    public static final int setTriggerValue(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawId = code[pc++];
        short rawValue = code[pc++];
        int id = ScriptState.resolveValue(ctx, rawId);
        int value = ScriptState.resolveValue(ctx, rawValue);
        int offset = 0;
        for (int n = 0; n < Triggers.triggerCount; n++) {
            if (Triggers.slots[offset + 4] == id) {
                Triggers.slots[offset + 5] = value;
                break;
            }
            offset = (offset + 18);
        }
        return pc;
    }

    /**
     * The target is looked up once before the loop, with the same rules as setUnitOrder. A group
     * of zero or below, a negative team and a negative type each match every unit.
     */
    public static final int orderUnits(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawGroup = code[pc++];
        short rawTeam = code[pc++];
        short rawType = code[pc++];
        short rawOrder = code[pc++];
        short rawTarget = code[pc++];
        short rawX = code[pc++];
        short rawY = code[pc++];
        int group = ScriptState.resolveValue(ctx, rawGroup);
        int team = ScriptState.resolveValue(ctx, rawTeam);
        int unitType = ScriptState.resolveValue(ctx, rawType);
        int order = ScriptState.resolveValue(ctx, rawOrder);
        int targetKey = ScriptState.resolveValue(ctx, rawTarget);
        int x = ScriptState.resolveValue(ctx, rawX);
        int y = ScriptState.resolveValue(ctx, rawY);
        // The target lookup is done once, so every matched unit gets the same target id and
        // coordinates.
        if (order != 8) {
            GameEntity target;
            if ((target = Board.findEntityByKey(-1, targetKey)) != null) {
                targetKey = target.getId();
                if (x <= 0) x = target.posX;
                if (y <= 0) y = target.posY;
            } else {
                targetKey = -1;
            }
        }
        // Units whose group differs are skipped. For example, group 3 with team 1 and type -1
        // orders every team 1 unit in group 3.
        for (int n = 0; n < 64; n++) {
            if (Board.entityActive[n] == 1) {
                Unit unit = (Unit) Board.entities[n];
                if ((group <= 0 || unit.mode == group) && (team < 0 || unit.team == team)) {
                    if (unitType < 0 || unit.type == unitType) {
                        unit.setOrder(order, targetKey, x, y);
                    }
                }
            }
        }
        return pc;
    }

    /**
     * Nine words: type, team, an inclusive rectangle, expected value and compare operator. The
     * expected value is resolved twice, as in countUnitsByType. A negative type or team matches
     * every unit. Unit flags are not checked.
     */
    public static final int countUnitsInArea(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawType = code[pc++];
        short rawTeam = code[pc++];
        short rawMinX = code[pc++];
        short rawMinY = code[pc++];
        short rawMaxX = code[pc++];
        short rawMaxY = code[pc++];
        short rawExpected = code[pc++];
        short compareOp = code[pc++];
        int expectedRef = ScriptState.resolveValue(ctx, rawExpected);
        int unitType = ScriptState.resolveValue(ctx, rawType);
        int team = ScriptState.resolveValue(ctx, rawTeam);
        int minX = ScriptState.resolveValue(ctx, rawMinX);
        int minY = ScriptState.resolveValue(ctx, rawMinY);
        int maxX = ScriptState.resolveValue(ctx, rawMaxX);
        int maxY = ScriptState.resolveValue(ctx, rawMaxY);
        int expected = ScriptState.resolveValue(ctx, expectedRef);
        int total = 0;
        for (int n = 0; n < 64; n++) {
            if (Board.entityActive[n] == 1) {
                Unit unit = (Unit) Board.entities[n];
                if (unit.type == unitType || unitType < 0) {
                    if (unit.team == team || team < 0) {
                        // Both edges count, so a unit at x equal to maxX is inside.
                        if (unit.posX >= minX && unit.posX <= maxX) {
                            if (unit.posY >= minY && unit.posY <= maxY) {
                                total = (total + 1);
                            }
                        }
                    }
                }
            }
        }
        if ((compareOp == 0 && total == expected) || (compareOp == 1 && total != expected) || (compareOp == 2 && total < expected) || (compareOp == 3 && total > expected) || (compareOp == 4 && total <= expected) || (compareOp == 5 && total >= expected)) {
            ScriptState.vars[ctx][4] = 1;
        } else {
            ScriptState.vars[ctx][4] = 0;
        }
        return pc;
    }

    /**
     * Same layout and rules as countUnitsInArea, but it counts buildings in board slots 64 to 159.
     */
    public static final int countBuildingsInArea(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawType = code[pc++];
        short rawTeam = code[pc++];
        short rawMinX = code[pc++];
        short rawMinY = code[pc++];
        short rawMaxX = code[pc++];
        short rawMaxY = code[pc++];
        short rawExpected = code[pc++];
        short compareOp = code[pc++];
        int expectedRef = ScriptState.resolveValue(ctx, rawExpected);
        int buildingType = ScriptState.resolveValue(ctx, rawType);
        int team = ScriptState.resolveValue(ctx, rawTeam);
        int minX = ScriptState.resolveValue(ctx, rawMinX);
        int minY = ScriptState.resolveValue(ctx, rawMinY);
        int maxX = ScriptState.resolveValue(ctx, rawMaxX);
        int maxY = ScriptState.resolveValue(ctx, rawMaxY);
        int expected = ScriptState.resolveValue(ctx, expectedRef);
        int total = 0;
        for (int n = 64; n < 160; n++) {
            if (Board.entityActive[n] == 1) {
                Building building = (Building) Board.entities[n];
                if (building.type == buildingType || buildingType < 0) {
                    if (building.team == team || team < 0) {
                        if (building.posX >= minX && building.posX <= maxX) {
                            if (building.posY >= minY && building.posY <= maxY) {
                                total = (total + 1);
                            }
                        }
                    }
                }
            }
        }
        if ((compareOp == 0 && total == expected) || (compareOp == 1 && total != expected) || (compareOp == 2 && total < expected) || (compareOp == 3 && total > expected) || (compareOp == 4 && total <= expected) || (compareOp == 5 && total >= expected)) {
            ScriptState.vars[ctx][4] = 1;
        } else {
            ScriptState.vars[ctx][4] = 0;
        }
        return pc;
    }

    public static final int enqueuePlayingFrameOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short first = code[pc++];
        short second = code[pc++];
        short third = code[pc++];
        short fourth = code[pc++];
        short fifth = code[pc++];
        short sixth = code[pc++];
        short seventh = code[pc++];
        short eighth = code[pc++];
        // Nine words. The third operand is the only one passed raw, and the last four parameters
        // are fixed at -1, -1, -1 and true. Unlike enqueueFrameOp, this call does not depend on
        // Board.pauseState.
        SequencePlayer.enqueueFrame(ScriptState.resolveValue(ctx, first), ScriptState.resolveValue(ctx, second), third, ScriptState.resolveValue(ctx, fourth), ScriptState.resolveValue(ctx, fifth), ScriptState.resolveValue(ctx, sixth), ScriptState.resolveValue(ctx, seventh), ScriptState.resolveValue(ctx, eighth), -1, -1, -1, true);
        return pc;
    }

    /**
     * Single word. Sets particle mode 1, while endParticles sets mode 3.
     */
    public static final int startParticles(int ctx, int script, int pc) {
        pc++;
        GameUtil.setParticleMode(1);
        return pc;
    }

    public static final int endParticles(int ctx, int script, int pc) {
        pc++;
        GameUtil.setParticleMode(3);
        return pc;
    }

    public static final int setCameraSpeed(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        // The chained assignment gives speed and maxSpeed the same resolved value.
        CameraController.speed = (CameraController.maxSpeed = ScriptState.resolveValue(ctx, code[pc++]));
        return pc;
    }

    /**
     * Advances six words: the opcode and five operands, none of them read.
     */
    public static final int skipFiveOperands(int ctx, int script, int pc) {
        pc++;
        pc++;
        pc++;
        pc++;
        pc++;
        pc++;
        return pc;
    }

    /**
     * Advances seven words: the opcode and six operands, none of them read.
     */
    public static final int skipSixOperands(int ctx, int script, int pc) {
        pc++;
        pc++;
        pc++;
        pc++;
        pc++;
        pc++;
        pc++;
        return pc;
    }

    /**
     * Advances three words: the opcode and two operands, none of them read.
     */
    public static final int skipTwoOperands(int ctx, int script, int pc) {
        pc++;
        pc++;
        pc++;
        return pc;
    }

    /**
     * Four words. x and y are fixed at 0, the resolved effect goes fourth, and the entity key goes
     * in the last position, which queueAttackOp fills with -1.
     */
    public static final int queueAttackOnKeyOp(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawTargetId = code[pc++];
        short rawEntityKey = code[pc++];
        short rawEffect = code[pc++];
        int targetId = ScriptState.resolveValue(ctx, rawTargetId);
        int entityKey = ScriptState.resolveValue(ctx, rawEntityKey);
        ActionQueue.queueAttack(targetId, 0, 0, ScriptState.resolveValue(ctx, rawEffect), entityKey);
        return pc;
    }

    /**
     * Eight words. The word after the opcode is skipped unread. The effect entity is allocated
     * with kind 2 and loaded with the six resolved values. When allocation returns null the
     * operands are still consumed and nothing appears.
     */
    public static final int spawnEffect(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        pc++;
        short rawX = code[pc++];
        short rawY = code[pc++];
        short rawSpriteSet = code[pc++];
        short rawAnim = code[pc++];
        short rawFlags = code[pc++];
        short rawActionType = code[pc++];
        int x = ScriptState.resolveValue(ctx, rawX);
        int y = ScriptState.resolveValue(ctx, rawY);
        int spriteSet = ScriptState.resolveValue(ctx, rawSpriteSet);
        int anim = ScriptState.resolveValue(ctx, rawAnim);
        int flags = ScriptState.resolveValue(ctx, rawFlags);
        int actionType = ScriptState.resolveValue(ctx, rawActionType);
        GameEntity entity = Board.allocateEntity(2);
        if (entity != null) {
            entity.loadFullState(x, y, spriteSet, anim, flags, actionType, -1, 0);
        }
        return pc;
    }

    public static final int startFadeIn(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        // Two words. The resolved duration goes to setFade with true as the first argument.
        // startFadeOut passes false there, and both pass true last.
        GameUtil.setFade(true, ScriptState.resolveValue(ctx, code[pc++]), true);
        return pc;
    }

    public static final int startFadeOut(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        GameUtil.setFade(false, ScriptState.resolveValue(ctx, code[pc++]), true);
        return pc;
    }

    /**
     * A negative team matches every unit. Flag side effects are the same as in addEntityFlags.
     */
    public static final int addUnitFlagsByTeam(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawTeam = code[pc++];
        int rawFlags = code[pc++] & 0xffff;
        int team = ScriptState.resolveValue(ctx, rawTeam);
        int flags = ScriptState.resolveValue(ctx, rawFlags);
        for (int n = 0; n < 64; n++) {
            if (Board.entityActive[n] == 1) {
                Unit unit = (Unit) Board.entities[n];
                if (unit.team == team || team < 0) {
                    unit.flags |= flags;
                    if ((flags & 0x400) != 0) {
                        unit.isSelected = false;
                    }
                    if ((flags & 0x4000) != 0) {
                        unit.targetId = -1;
                    }
                }
            }
        }
        return pc;
    }

    /**
     * A negative team matches every unit. Flags are masked to 16 bits as in addEntityFlags, and
     * clearing bits has no side effect on selection or target.
     */
    public static final int clearUnitFlagsByTeam(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawTeam = code[pc++];
        int rawFlags = code[pc++] & 0xffff;
        int team = ScriptState.resolveValue(ctx, rawTeam);
        int flags = ScriptState.resolveValue(ctx, rawFlags);
        for (int n = 0; n < 64; n++) {
            if (Board.entityActive[n] == 1) {
                Unit unit = (Unit) Board.entities[n];
                if (unit.team == team || team < 0) {
                    unit.flags &= ~flags;
                }
            }
        }
        return pc;
    }

    /**
     * Single word. Sets noDrag, and enableDrag clears it.
     */
    public static final int disableDrag(int ctx, int script, int pc) {
        pc++;
        SelectionController.noDrag = true;
        return pc;
    }

    public static final int enableDrag(int ctx, int script, int pc) {
        pc++;
        SelectionController.noDrag = false;
        return pc;
    }

    /**
     * Spawns up to count units at the anchor found with kind 117, stopping early when spawnUnit
     * returns null. The fifth word is skipped. A missing anchor or a count of zero or below spawns
     * nothing. A group of zero or below spawns with group 0.
     */
    public static final int spawnRepeated(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawKey = code[pc++];
        short rawType = code[pc++];
        short rawAnchor = code[pc++];
        // This word sits between the anchor and the team and is never read.
        pc++;
        short rawTeam = code[pc++];
        short rawGroup = code[pc++];
        short rawCount = code[pc++];
        int key = ScriptState.resolveValue(ctx, rawKey);
        int unitType = ScriptState.resolveValue(ctx, rawType);
        int anchorKey = ScriptState.resolveValue(ctx, rawAnchor);
        int team = ScriptState.resolveValue(ctx, rawTeam);
        int group = ScriptState.resolveValue(ctx, rawGroup);
        int count = ScriptState.resolveValue(ctx, rawCount);
        GameEntity anchor;
        if ((anchor = Board.findEntityByKey(117, anchorKey)) != null) {
            while (count > 0) {
                Unit unit = null;
                if (group > 0) {
                    unit = Board.spawnUnit(unitType, anchor.posX, anchor.posY, team, 0, (byte) group);
                } else {
                    unit = Board.spawnUnit(unitType, anchor.posX, anchor.posY, team, 0, (byte) 0);
                }
                // A null spawn ends the loop before count is lowered, so the remaining units are
                // dropped.
                if (unit == null) break;
                if (unit != null) {
                    if (key > 0) unit.key = key;
                }
                if (unit.team == 1) {
                    if (unit.mode > 0) {
                        // Counts go to groups[group], the resolved group, for team 1 units that
                        // ended up with a positive group.
                        ResourceTable.groups[group][0] = (ResourceTable.groups[group][0] + 1);
                    }
                }
                count--;
            }
        }
        return pc;
    }

    /**
     * Single word. Sets isPaused and clears pauseRequested, so a later checkCaptureFlag reports
     * only requests made after this point.
     */
    public static final int beginCapture(int ctx, int script, int pc) {
        pc++;
        Board.isPaused = true;
        Board.pauseRequested = false;
        return pc;
    }

    public static final int endCapture(int ctx, int script, int pc) {
        pc++;
        // A positive pause state is moved to 3 before isPaused is cleared. A pause state of zero
        // or below is left as it is.
        if (Board.pauseState > 0) {
            Board.pauseState = 3;
        }
        Board.isPaused = false;
        return pc;
    }

    /**
     * Single word. Register 4 mirrors Board.pauseRequested, with 1 for true and 0 for false.
     */
    public static final int checkCaptureFlag(int ctx, int script, int pc) {
        pc++;
        if (Board.pauseRequested) {
            ScriptState.vars[ctx][4] = 1;
        } else {
            ScriptState.vars[ctx][4] = 0;
        }
        return pc;
    }

    public static final int selectGroup(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        // Two words. The resolved operand is passed to Board.selectSquad.
        Board.selectSquad(ScriptState.resolveValue(ctx, code[pc++]));
        return pc;
    }

    public static final int setTopBarRowShown(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        // Only exactly 1 shows the row. Every other value, 2 included, hides it, unlike the
        // handlers above that test for > 0.
        if (ScriptState.resolveValue(ctx, code[pc++]) == 1) {
            BattleScreen.showTopBarRow = true;
        } else {
            BattleScreen.showTopBarRow = false;
        }
        return pc;
    }

    public static final int blockSquadChange(int ctx, int script, int pc) {
        pc++;
        // Single word. This handler only ever sets the flag to true.
        BattleScreen.squadChangeBlocked = true;
        return pc;
    }

    public static final int updatePathRegion(int ctx, int script, int pc) {
        short[] code = ScriptState.scripts[script];
        pc++;
        short rawId = code[pc++];
        short rawX = code[pc++];
        short rawY = code[pc++];
        short rawWidth = code[pc++];
        short rawHeight = code[pc++];
        short rawFlags = code[pc++];
        // Seven words. The six resolved operands go to PathFinder.updateRegion in order: id, x, y,
        // width, height and flags.
        PathFinder.updateRegion(ScriptState.resolveValue(ctx, rawId), ScriptState.resolveValue(ctx, rawX), ScriptState.resolveValue(ctx, rawY), ScriptState.resolveValue(ctx, rawWidth), ScriptState.resolveValue(ctx, rawHeight), ScriptState.resolveValue(ctx, rawFlags));
        return pc;
    }
}
