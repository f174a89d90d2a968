/*
 * Runs mission scripts stored as arrays of 16-bit words, with up to sixteen execution contexts
 * that each hold sixteen short registers. A start call claims the lowest free context, copies four
 * arguments into its registers and sets its pc to 0; nextStep then runs instructions through
 * stepOperation until one hands back its own pc (a yield), ends the script or hits the step cap.
 * update advances only AUTO contexts once per tick, while OWNED contexts move only when their
 * owner calls nextStep with the returned handle. The bank, the contexts and the 256-entry global
 * table are static and shared by every context and by the ScriptOpcodes handlers that
 * stepOperation calls. loadBank must run before any start call, because spawn rejects any id
 * outside the loaded bank.
 */
package unnamed;

import java.io.IOException;

/**
 * Mission-script interpreter: the loaded script bank, the execution contexts and the global
 * variable table that the ScriptOpcodes handlers work on.
 *
 * Script bank of level L = resource 207 + L, big-endian:
 *   u16 count, then count scripts, each: u16 length, then length s16 words.
 * A script id indexes the bank. A script is a run of instructions: one opcode word (0..100 = the
 * ScriptOpcodes handlers in declaration order, see stepOperation) and its operand words. Operand
 * words 14995..15010 name the registers of the running context, any other word is a literal.
 */
public final class ScriptState {

    /**
     * Register operands are offsets from this word, so 14995 names register 0 and 15010 names
     * register 15; for example word 14999 is register 4, the condition register.
     */
    public static final int VAR_BASE = 14995;
    /**
     * At most sixteen scripts run at once; when all are taken, spawn returns -1 and the script is
     * not started.
     */
    public static final int CONTEXTS = 16;
    public static final int REGISTERS = 16;
    /**
     * Global table indexes run 0..255; any varId used with a non-zero scope must stay in that
     * range.
     */
    public static final int TABLE_SIZE = 256;
    /**
     * Cap on instructions per nextStep call; when it is reached the context keeps its reached pc
     * and carries on at the next call, so a script that never yields still returns control each
     * tick.
     */
    public static final int MAX_STEPS = 1000;
    /** Context modes: stepped once per tick by update(), or by its owner through nextStep. */
    public static final int AUTO = 1;
    /**
     * update steps only AUTO contexts, so an OWNED context sits at its saved pc until its owner
     * calls nextStep.
     */
    public static final int OWNED = 4;

    /**
     * Empty until loadBank fills it, so every start call fails with -1 before a bank is loaded.
     */
    public static short[][] scripts = new short[0][];
    /** Per context {script, pc, mode}; null while the context is free. */
    public static int[][] states = new int[CONTEXTS][];
    /** Per context registers: 0-3 the start arguments, 4 the condition register, 5.. locals. */
    public static short[][] vars = new short[CONTEXTS][REGISTERS];
    /**
     * Shared by all contexts and kept when contexts are freed; only reset clears it.
     */
    public static short[] table = new short[TABLE_SIZE];

    /** Unloads the script bank. */
    public static final void init() {
        scripts = new short[0][];
    }

    /** Loads the script bank of the level; a level without one gets an empty bank. */
    public static final void loadBank(int level) {
        try {
            // A missing resource makes the constructor throw, which lands in the catch and leaves
            // an empty bank.
            DataReader reader = new DataReader(207 + level);
            int count = reader.readUnsignedShort();
            short[][] bank = new short[count][];
            for (int i = 0; i < count; i++) {
                bank[i] = GameUtil.readShorts(reader, reader.readUnsignedShort(), null, 0);
                // A null result becomes an empty script, whose pc 0 is out of range, so nextStep
                // frees its context on the first step.
                if (bank[i] == null) {
                    bank[i] = new short[0];
                }
            }
            reader.close();
            // The bank is published only after every script has been read, so a read failure
            // part-way leaves the empty bank rather than a partial one.
            scripts = bank;
        } catch (IOException ex) {
            scripts = new short[0][];
        }
    }

    /** Starts the loaded bank with every context free. */
    public static final void activate(int level) {
        // The level is not used here; unlike reset, this keeps the global table values.
        stopAllScripts();
    }

    /** Round start: frees the contexts and clears the global table; the bank stays loaded. */
    public static final void reset() {
        stopAllScripts();
        for (int i = 0; i < TABLE_SIZE; i++) {
            table[i] = 0;
        }
    }

    /** Frees every context and clears its registers. */
    public static final void stopAllScripts() {
        for (int ctx = 0; ctx < CONTEXTS; ctx++) {
            free(ctx);
        }
    }

    /** Starts a script stepped by its owner; returns the context handle, or -1 if none is free. */
    public static final int startScript(int id, int arg0, int arg1, int arg2, int arg3) {
        return spawn(id, arg0, arg1, arg2, arg3, OWNED);
    }

    /** Starts a script stepped by update(). */
    public static final void startAutoScript(int id, int arg0, int arg1, int arg2, int arg3) {
        spawn(id, arg0, arg1, arg2, arg3, AUTO);
    }

    /**
     * Same as startAutoScript with the last two arguments zero, so registers 2 and 3 start at 0.
     */
    public static final void scheduleScript(int id, int arg0, int arg1) {
        spawn(id, arg0, arg1, 0, 0, AUTO);
    }

    /** Stops every context running script id. */
    public static final void stopScript(int id) {
        for (int ctx = 0; ctx < CONTEXTS; ctx++) {
            // Every context running this id is freed, including the calling context itself; its
            // nextStep then sees its state gone and returns 0.
            if (states[ctx] != null && states[ctx][0] == id) {
                free(ctx);
            }
        }
    }

    /** Steps every auto context once. */
    public static final void update() {
        for (int ctx = 0; ctx < CONTEXTS; ctx++) {
            // OWNED contexts are skipped; contexts are stepped in index order, so lower contexts
            // run first within a tick.
            if (states[ctx] != null && states[ctx][2] == AUTO) {
                nextStep(ctx);
            }
        }
    }

    /**
     * Runs the context until an instruction stays on its own pc (a yield) or the script ends.
     * Returns 1 while the script is still running, 0 once it has ended.
     */
    public static final int nextStep(int ctx) {
        // The array reference is kept to tell afterwards whether the instruction freed or replaced
        // this context.
        int[] state = states[ctx];
        if (state == null) {
            return 0;
        }
        int script = state[0];
        int pc = state[1];
        for (int n = 0; n < MAX_STEPS; n++) {
            // A pc past the end counts as the script ending: a 4-word script whose last handler
            // returns 4 gets -1 on the next pass and its context is freed.
            int next = pc >= 0 && pc < scripts[script].length ? stepOperation(ctx, script, pc) : -1;
            // The instruction may have stopped this context or replaced it
            if (states[ctx] != state) {
                // free sets the slot to null and spawn always creates a new array, so the
                // reference check catches both, even when the same id restarts in this slot during
                // the step.
                return 0;
            }
            if (next < 0) {
                free(ctx);
                return 0;
            }
            // A handler that returns its own pc is waiting; the pc is saved and the same
            // instruction runs again on the next call, so wait conditions are re-tested each tick.
            if (next == pc) {
                break;
            }
            pc = next;
        }
        // The pc is written back only here, both after a yield and after MAX_STEPS instructions.
        state[1] = pc;
        return 1;
    }

    /** Register operands (14995..) read the context's register, any other word is a literal. */
    public static final int resolveValue(int ctx, int word) {
        // Only the sixteen register words are mapped: 15000 reads register 5, the first local,
        // while 15011 or 14994 pass through as plain numbers.
        if (word >= VAR_BASE && word < VAR_BASE + REGISTERS) {
            return vars[ctx][word - VAR_BASE];
        }
        return word;
    }

    /** Scope 0 is the context's registers (by index or operand number), any other the global table. */
    public static final int readVariable(int ctx, int varId, int scope) {
        if (scope == 0) {
            // Scope 0 takes either a raw index or a register operand: varId 4 and 14999 both reach
            // register 4.
            return vars[ctx][varId >= VAR_BASE ? varId - VAR_BASE : varId];
        }
        // The global table is indexed directly with varId, without the register-operand mapping.
        return table[varId];
    }

    public static final void writeVariable(int ctx, int varId, int scope, int value) {
        if (scope == 0) {
            // The value is cut to 16 bits, so 40000 is stored as -25536.
            vars[ctx][varId >= VAR_BASE ? varId - VAR_BASE : varId] = (short) value;
        } else {
            table[varId] = (short) value;
        }
    }

    /** Runs the one instruction at pc and returns the pc of the next, or -1 to end the script. */
    public static final int stepOperation(int ctx, int script, int pc) {
        // Opcodes outside 0..100, negatives included, reach the default and end the script.
        switch (scripts[script][pc]) {
            case 0:
                return ScriptOpcodes.runBlock(ctx, script, pc);
            case 1:
                return ScriptOpcodes.runIfAllMatch(ctx, script, pc);
            case 2:
                return ScriptOpcodes.loopWhileAllMatch(ctx, script, pc);
            case 3:
                return ScriptOpcodes.setEntityAnimation(ctx, script, pc);
            case 4:
                return ScriptOpcodes.setEntityActionStep(ctx, script, pc);
            case 5:
                return ScriptOpcodes.setEntityPosition(ctx, script, pc);
            case 6:
                return ScriptOpcodes.scheduleScriptOp(ctx, script, pc);
            case 7:
                return ScriptOpcodes.removeEntityByKey(ctx, script, pc);
            case 8:
                return ScriptOpcodes.cameraFollowEntity(ctx, script, pc);
            case 9:
                return ScriptOpcodes.centerViewport(ctx, script, pc);
            case 10:
                return ScriptOpcodes.testAnimationDone(ctx, script, pc);
            case 11:
                return ScriptOpcodes.addEntityFlags(ctx, script, pc);
            case 12:
                return ScriptOpcodes.clearEntityFlags(ctx, script, pc);
            case 13:
                return ScriptOpcodes.skipUnusedOperands(ctx, script, pc);
            case 14:
                return ScriptOpcodes.abortScript(ctx, script, pc);
            case 15:
                return ScriptOpcodes.compareVariables(ctx, script, pc);
            case 16:
                return ScriptOpcodes.writeVariableOp(ctx, script, pc);
            case 17:
                return ScriptOpcodes.compareValueEquals(ctx, script, pc);
            case 18:
                return ScriptOpcodes.storeVariable(ctx, script, pc);
            case 19:
                return ScriptOpcodes.testTableEquals(ctx, script, pc);
            case 20:
                return ScriptOpcodes.setSlotValue(ctx, script, pc);
            case 21:
                return ScriptOpcodes.addToVariable(ctx, script, pc);
            case 22:
                return ScriptOpcodes.copyVariableToRegister(ctx, script, pc);
            case 23:
                return ScriptOpcodes.copyTableToRegister(ctx, script, pc);
            case 24:
                return ScriptOpcodes.stepCounter(ctx, script, pc);
            case 25:
                return ScriptOpcodes.startAutoScriptOp(ctx, script, pc);
            case 26:
                return ScriptOpcodes.skipOperandSlots(ctx, script, pc);
            case 27:
                return ScriptOpcodes.setSuspended(ctx, script, pc);
            case 28:
                return ScriptOpcodes.compareTableValue(ctx, script, pc);
            case 29:
                return ScriptOpcodes.storeTableValue(ctx, script, pc);
            case 30:
                return ScriptOpcodes.loadTableValue(ctx, script, pc);
            case 31:
                return ScriptOpcodes.stopScriptOp(ctx, script, pc);
            case 32:
                return ScriptOpcodes.noOperation(ctx, script, pc);
            case 33:
                return ScriptOpcodes.spawnUnit(ctx, script, pc);
            case 34:
                return ScriptOpcodes.setUnitsSelected(ctx, script, pc);
            case 35:
                return ScriptOpcodes.assignUnitGroup(ctx, script, pc);
            case 36:
                return ScriptOpcodes.countUnitsByType(ctx, script, pc);
            case 37:
                return ScriptOpcodes.countBuildingsByType(ctx, script, pc);
            case 38:
                return ScriptOpcodes.enemyBuildUnit(ctx, script, pc);
            case 39:
                return ScriptOpcodes.moveEnemyGroup(ctx, script, pc);
            case 40:
                return ScriptOpcodes.endMission(ctx, script, pc);
            case 41:
                return ScriptOpcodes.compareRandomRoll(ctx, script, pc);
            case 42:
                return ScriptOpcodes.scrollViewportClamped(ctx, script, pc);
            case 43:
                return ScriptOpcodes.issueUnitOrder(ctx, script, pc);
            case 44:
                return ScriptOpcodes.enqueueFrameOp(ctx, script, pc);
            case 45:
                return ScriptOpcodes.queueMoveOp(ctx, script, pc);
            case 46:
                return ScriptOpcodes.queueInteractOp(ctx, script, pc);
            case 47:
                return ScriptOpcodes.queueAttackOp(ctx, script, pc);
            case 48:
                return ScriptOpcodes.queueBuildOp(ctx, script, pc);
            case 49:
                return ScriptOpcodes.queueToggleOp(ctx, script, pc);
            case 50:
                return ScriptOpcodes.queueTrainOp(ctx, script, pc);
            case 51:
                return ScriptOpcodes.queueSelectOp(ctx, script, pc);
            case 52:
                return ScriptOpcodes.isOrderActive(ctx, script, pc);
            case 53:
                return ScriptOpcodes.setOptionBit(ctx, script, pc);
            case 54:
                return ScriptOpcodes.cancelHintOp(ctx, script, pc);
            case 55:
                return ScriptOpcodes.isCooldownActive(ctx, script, pc);
            case 56:
                return ScriptOpcodes.blockTileRect(ctx, script, pc);
            case 57:
                return ScriptOpcodes.blockPixelRect(ctx, script, pc);
            case 58:
                return ScriptOpcodes.testTriggerValue(ctx, script, pc);
            case 59:
                return ScriptOpcodes.setEnemyDefence(ctx, script, pc);
            case 60:
                return ScriptOpcodes.setEnemyScriptEnabled(ctx, script, pc);
            case 61:
                return ScriptOpcodes.castPower(ctx, script, pc);
            case 62:
                return ScriptOpcodes.isOrderInactive(ctx, script, pc);
            case 63:
                return ScriptOpcodes.setUnitOrder(ctx, script, pc);
            case 64:
                return ScriptOpcodes.setUnitAndTurretAnimation(ctx, script, pc);
            case 65:
                return ScriptOpcodes.setUnitAnimation(ctx, script, pc);
            case 66:
                return ScriptOpcodes.setTurretAnimation(ctx, script, pc);
            case 67:
                return ScriptOpcodes.setUnitSlowMode(ctx, script, pc);
            case 68:
                return ScriptOpcodes.enemyCastPower(ctx, script, pc);
            case 69:
                return ScriptOpcodes.queuePowerOp(ctx, script, pc);
            case 70:
                return ScriptOpcodes.queueItemUseOp(ctx, script, pc);
            case 71:
                return ScriptOpcodes.enemyPlaceBuilding(ctx, script, pc);
            case 72:
                return ScriptOpcodes.startPowerCooldown(ctx, script, pc);
            case 73:
                return ScriptOpcodes.setCameraMode(ctx, script, pc);
            case 74:
                return ScriptOpcodes.setTriggerValue(ctx, script, pc);
            case 75:
                return ScriptOpcodes.orderUnits(ctx, script, pc);
            case 76:
                return ScriptOpcodes.countUnitsInArea(ctx, script, pc);
            case 77:
                return ScriptOpcodes.countBuildingsInArea(ctx, script, pc);
            case 78:
                return ScriptOpcodes.enqueuePlayingFrameOp(ctx, script, pc);
            case 79:
                return ScriptOpcodes.startParticles(ctx, script, pc);
            case 80:
                return ScriptOpcodes.endParticles(ctx, script, pc);
            case 81:
                return ScriptOpcodes.setCameraSpeed(ctx, script, pc);
            case 82:
                return ScriptOpcodes.skipFiveOperands(ctx, script, pc);
            case 83:
                return ScriptOpcodes.skipSixOperands(ctx, script, pc);
            case 84:
                return ScriptOpcodes.skipTwoOperands(ctx, script, pc);
            case 85:
                return ScriptOpcodes.queueAttackOnKeyOp(ctx, script, pc);
            case 86:
                return ScriptOpcodes.spawnEffect(ctx, script, pc);
            case 87:
                return ScriptOpcodes.startFadeIn(ctx, script, pc);
            case 88:
                return ScriptOpcodes.startFadeOut(ctx, script, pc);
            case 89:
                return ScriptOpcodes.addUnitFlagsByTeam(ctx, script, pc);
            case 90:
                return ScriptOpcodes.clearUnitFlagsByTeam(ctx, script, pc);
            case 91:
                return ScriptOpcodes.disableDrag(ctx, script, pc);
            case 92:
                return ScriptOpcodes.enableDrag(ctx, script, pc);
            case 93:
                return ScriptOpcodes.spawnRepeated(ctx, script, pc);
            case 94:
                return ScriptOpcodes.beginCapture(ctx, script, pc);
            case 95:
                return ScriptOpcodes.endCapture(ctx, script, pc);
            case 96:
                return ScriptOpcodes.checkCaptureFlag(ctx, script, pc);
            case 97:
                return ScriptOpcodes.selectGroup(ctx, script, pc);
            case 98:
                return ScriptOpcodes.setTopBarRowShown(ctx, script, pc);
            case 99:
                return ScriptOpcodes.blockSquadChange(ctx, script, pc);
            case 100:
                return ScriptOpcodes.updatePathRegion(ctx, script, pc);
            default:
                return -1;
        }
    }

    private static final int spawn(int id, int arg0, int arg1, int arg2, int arg3, int mode) {
        // The id check here is what lets nextStep index scripts[script] without a bounds test.
        if (id < 0 || id >= scripts.length) {
            return -1;
        }
        // The lowest free context is taken, so the returned handle is the smallest free index.
        for (int ctx = 0; ctx < CONTEXTS; ctx++) {
            if (states[ctx] == null) {
                short[] regs = vars[ctx];
                // All registers are cleared first so the locals from 5 up and the condition
                // register start at 0 whatever the previous script left.
                for (int i = 0; i < REGISTERS; i++) {
                    regs[i] = 0;
                }
                regs[0] = (short) arg0;
                regs[1] = (short) arg1;
                regs[2] = (short) arg2;
                regs[3] = (short) arg3;
                // pc 0 is the first opcode word of the script.
                states[ctx] = new int[] {id, 0, mode};
                return ctx;
            }
        }
        return -1;
    }

    private static final void free(int ctx) {
        // A null state marks the context free for spawn; the registers are cleared as well so
        // nothing leaks into the next script started here.
        states[ctx] = null;
        short[] regs = vars[ctx];
        for (int i = 0; i < REGISTERS; i++) {
            regs[i] = 0;
        }
    }
}
