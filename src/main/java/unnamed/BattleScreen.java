/*
 * Runs the battle HUD and build menu as one static state machine. update ticks the shared timers
 * and then acts on state: 0 moves straight to 1, 1 handles free selection, 2 runs the build menu,
 * 3 runs the squad picker, 4 runs SequencePlayer, and 5 suspends. render draws the layers that
 * match the same state. The menu has three option slots, read with building, unit and power stats.
 * refreshOptions rebuilds each slot's list from optionTable, enabledMask and Board's building
 * counts, and moveSelection keeps the selected row inside the visible window. handleInput moves
 * between menu submodes through setSubMode, which undoes camera and special-power side effects on
 * exit, while updatePhase animates the minimap panel from Board's power balance.
 */
package unnamed;

public final class BattleScreen {

	/**
	 * Top-level mode read by update and render. It changes only through setState, which runs that
	 * state's entry steps before storing the new value.
	 */
	public static int state = 0;
	public static int savedState;
	/**
	 * Build-menu submode used while state is 2: 0 list, 1 squad choice, 2 placement, 3 power
	 * target, 4 special spread, 5 sell. It changes through setSubMode, except that setState writes
	 * 0 directly.
	 */
	public static int subMode;
	public static int savedSubMode;
	/**
	 * Menu slot shown in state 2: 0 reads building stats, 1 reads unit stats, 2 reads power stats.
	 */
	public static int selectedSlot = 1;
	/**
	 * Squad marker chosen in submode 1. The left and right keys keep it between 1 and 2, and
	 * drawSlotLine highlights it.
	 */
	public static int cursor = 1;
	/**
	 * Counts updates while key 32 is held in state 1. Past 16, and with a selection, it opens the
	 * squad picker. A value above 0 on release means a short tap.
	 */
	public static short pressTimer;
	/**
	 * Updates since key 32 was last released, capped at 6. A new press while it is below 6 counts
	 * as a double tap.
	 */
	public static short holdFrames;
	/**
	 * Set by a double tap so that the same hold neither opens the squad picker nor cycles squads
	 * on release.
	 */
	public static boolean scrolling;
	/**
	 * activeSquad as it was on entering state 3. Both cancel and confirm put it back.
	 */
	public static int savedSquad;
	public static boolean showHud;
	public static boolean buildHintActive = false;
	/**
	 * Building type chosen in submode 0. It drives the footprint, the placement rules, the range
	 * marker and the cost check.
	 */
	public static int buildingType;
	/**
	 * Footprint of buildingType loaded by setSubMode(2): width times height cell codes in row
	 * order, plus the pixel offsets added to the cursor before snapping to 6-pixel cells.
	 */
	public static byte[] buildingMap = null;
	public static int buildingMapOffsetX;
	public static int buildingMapOffsetY;
	public static int buildingMapWidth;
	public static int buildingMapHeight;
	/**
	 * Cycles 0 to 7 once per updatePhase. Values below 4 pick the white half of every blink on the
	 * minimap.
	 */
	public static int frame;
	public static int phaseTicks;
	/**
	 * Minimap panel phase. The javadoc on updatePhase gives the transitions. clearSelections
	 * starts it at the resting phase 4.
	 */
	public static int phase;
	public static int savedPhase = -1;
	/**
	 * Camera position saved on entering state 2. Leaving submode 1 sends the camera back here.
	 */
	public static int savedCameraX = 0;
	public static int savedCameraY = 0;
	/**
	 * Counts down in submode 1. The camera jumps to the cursor squad's leader only on the update
	 * where it reaches exactly 0, which is 14 updates after the last cursor change.
	 */
	public static int repeatDelay = 0;
	/**
	 * Counts down in every state except 4. drawTopBar shows it divided by 14 while it is positive.
	 */
	public static int shakeTimer = 0;
	/**
	 * Signed run of consecutive scrollBy steps. Two steps in one direction switch the slot, and a
	 * step in the other direction restarts the run.
	 */
	public static byte scrollAccum = 0;
	/**
	 * Set during placement of building type 2 when the nearest ore gives a placeable spot; targetX
	 * and targetY then replace the cursor. drawSubMode clears it after drawing, so handleInput
	 * must set it again on every update.
	 */
	public static boolean cursorOverride = false;
	public static int targetX;
	public static int targetY;
	/**
	 * Animation state for the power-1 target cursor. A new animId restarts at frame 0, and
	 * animTicks counts the current frame's duration down.
	 */
	public static int animId;
	public static int animFrame;
	public static int animTicks;
	public static int actionCount;
	public static int spare3;
	/**
	 * Vertical offset of the minimap panel sprite. It is -28 at rest and 0 when fully shown.
	 */
	public static int scrollOffset;
	public static boolean showTopBarRow;
	public static boolean squadChangeBlocked;
	/**
	 * Per-slot list built by refreshOptions. Each entry is an id, or id + 50 when a required
	 * building is missing. Slot 0 can hold 10 entries: nine table ids plus entry 12.
	 */
	public static byte[][] optionIds = new byte[3][12];
	public static byte[] optionCount = new byte[3];
	/**
	 * Bit id enables option id for the slot. clearSelections seeds it from the level masks, and
	 * enableOption or disableOption change it.
	 */
	public static int[] enabledMask = new int[3];
	/**
	 * Selected row per slot, or -1 when nothing is selected, which also happens when the list is
	 * empty.
	 */
	public static byte[] selection = new byte[3];
	/**
	 * First visible row per slot. moveSelection keeps selection within scrollTop to scrollTop +
	 * rowsPerScreen - 1.
	 */
	public static byte[] scrollTop = new byte[3];
	// indexed [slot][playerFaction][position]
	public static byte[][][] optionTable = new byte[][][] {
		{ {1,2,3,4,8,6,7,5,9},
		  {1,2,3,4,8,6,7,5,9} },
		{ {0,7,4,2,1,3,8},
		  {9,12,4,10,14,11,13} },
		{ {1,2,0},
		  {3,4,5} }
	};
	/**
	 * Read as optionTableLengths[slot * 2 + playerFaction]. Each entry is how many optionTable ids
	 * that slot lists for that faction. For example, slot 1 with faction 0 reads index 2, which is 7,
	 * matching the seven ids in optionTable[1][0].
	 */
	public static byte[] optionTableLengths = {9, 9, 7, 7, 3, 3};
	/**
	 * Countdown per power id. -1 means the power is not listed or is locked, 0 means ready, and a
	 * positive value means ticks remaining. Only refreshOptions starts a countdown.
	 */
	public static int[] cooldowns;
	/**
	 * Power id chosen in submode 0. It picks the cast in submode 3 and the cursor drawn in
	 * drawTargetCursor. Value 4 marks the special spread that needs Board.clearSpecialFlags on
	 * exit.
	 */
	public static int pickAction;
	public static int repairTicksLeft;
	/**
	 * Height of the black bars at the top and bottom of the screen. It moves 6 per update between
	 * 0 and 24 according to suspended.
	 */
	public static int fadeOffset;
	public static boolean suspended;
	public static int lastSelected = 0;
	public static TextBuffer labelText = new TextBuffer("");
	public static TextBuffer valueText = new TextBuffer("");
	public static TextBuffer detailText = new TextBuffer("");
	/**
	 * String key last loaded into labelText by drawOptionDetail. A match skips reloading the
	 * label, cost and detail.
	 */
	public static int cachedLabelKey = -1;

	/**
	 * Puts the screen back to its starting values. clearSelections runs first and rebuilds the
	 * masks, then the timers are zeroed, holdFrames is set to 6 so that no double tap is pending,
	 * and every power cooldown is marked unlisted.
	 */
	public static final void reset() {
		BattleScreen.clearSelections();
		BattleScreen.scrollOffset = 0;
		BattleScreen.state = 0;
		BattleScreen.pressTimer = 0;
		BattleScreen.holdFrames = 6;
		BattleScreen.scrolling = false;
		BattleScreen.showHud = true;
		BattleScreen.frame = 0;
		BattleScreen.phaseTicks = 0;
		// A new array is allocated here, so refreshOptions must not run before reset; it indexes
		// cooldowns for slot 2.
		BattleScreen.cooldowns = new int[6];
		for (int i = 0; i < 6; ++i) {
			BattleScreen.cooldowns[i] = -1;
		}

		BattleScreen.shakeTimer = 0;
		BattleScreen.fadeOffset = 0;
		BattleScreen.suspended = false;
	}

	/**
	 * Empties all three option lists and reseeds enabledMask from the level masks. It does not
	 * call refreshOptions, so optionCount stays 0 until something refreshes the lists.
	 */
	public static final void clearSelections() {
		for (int slot = 0; slot < 3; ++slot) {
			BattleScreen.enabledMask[slot] = 0;
			BattleScreen.selection[slot] = 0;
			BattleScreen.scrollTop[slot] = 0;
			BattleScreen.optionCount[slot] = 0;
		}

		BattleScreen.scrollAccum = 0;
		// Each mask is the complement of the low 16 bits of a level's disabled mask, so bits 16-31 are
		// always set. refreshOptions lists an id only when bit (1 << id) is set here.
		BattleScreen.enabledMask[0] = ~(Board.disabledBuildingMask & '\uffff');
		BattleScreen.enabledMask[1] = ~(Board.disabledUnitMask & '\uffff');
		BattleScreen.enabledMask[2] = ~(Board.disabledPowerMask & '\uffff');
		BattleScreen.fadeOffset = 0;
		BattleScreen.suspended = false;
		// Phase 4 is the resting phase of updatePhase, and showTopBarRow lets drawTopBarRow draw.
		BattleScreen.phase = 4;
		BattleScreen.actionCount = 0;
		BattleScreen.showTopBarRow = true;
		BattleScreen.squadChangeBlocked = false;
	}

	/**
	 * Runs once per frame. It ticks the cooldowns, shakeTimer and the fade, then hands control to
	 * the handler for the current state. Every state except 5 also advances the minimap phase.
	 */
	public static final void update() {
		if (BattleScreen.lastSelected != Board.playerMoney) {
			BattleScreen.lastSelected = Board.playerMoney;
		}

		// Cooldowns run only while hasPower(0) holds and the state is below 4, so they stop
		// during playback and suspension. Values of -1 and 0 are left alone.
		for (int i = 0; i < 6; ++i) {
			if (BattleScreen.cooldowns[i] > 0 && Board.hasPower(0) && BattleScreen.state < 4) {
				--BattleScreen.cooldowns[i];
			}
		}

		// shakeTimer is frozen while state is 4.
		if (BattleScreen.shakeTimer > 0 && BattleScreen.state != 4) {
			--BattleScreen.shakeTimer;
		}

		// The fade moves in every state, so the bars close when suspend is called and open again
		// after resume.
		updateFade();
		switch(state) {
			// State 0 only advances the phase once and then enters state 1, which runs resume and
			// clears Board.pauseTicks.
			case 0:
				BattleScreen.updatePhase();
				setState(1, true);
				return;
			case 1:
				BattleScreen.updatePhase();
				BattleScreen.updateSelection();
				return;
			case 2:
				BattleScreen.updatePhase();
				BattleScreen.handleInput();
				return;
			case 3:
				BattleScreen.updatePhase();
				BattleScreen.handleSquadChange();
				return;
			// State 4 leaves all menu input to SequencePlayer. setState cleared
			// SelectionController.dragging on entry.
			case 4:
				BattleScreen.updatePhase();
				SequencePlayer.update();
				return;
			// In state 5 a press of key 32 requests a pause only under the same three conditions
			// that make render show prompt string 12.
			case 5:
				if (GameScreen.isPressed(32) && Board.isPaused && Board.pauseState == 0 && GameUtil.fadeCounter <= 0) {
					Board.requestPause();
				}
				break;
			default:
				break;
		}
	}

	public static final void tick() {
		BattleScreen.updatePhase();
	}

	public static final void drawPhase(GraphicsWrapper gfx) {
		BattleScreen.drawPhaseScene(gfx);
	}

	/**
	 * Draws the HUD layers for the current state. States 1, 4 and 5 add the fade bars. String 7 is
	 * drawn in every state at the bottom right.
	 */
	public static final void render(GraphicsWrapper gfx) {
		switch(state) {
			case 0:
				ActionQueue.renderSlots(gfx);
				break;
			case 1:
				BattleScreen.renderFull(gfx);
				ActionQueue.renderSlots(gfx);
				BattleScreen.drawFade(gfx);
				break;
			case 2:
				BattleScreen.drawSubMode(gfx);
				ActionQueue.renderSlots(gfx);
				break;
			case 3:
				BattleScreen.drawChangeSquad(gfx);
				ActionQueue.renderSlots(gfx);
				gfx.setColor(0xffffff);
				BattleScreen.drawText(TextRenderer.loadString(4, GameUtil.scratchText), true, 4, true, true, 0);
				break;
			// While suspended, state 4 hides the top bar, the minimap and the counters, but the
			// action slots and the sequence scene are still drawn.
			case 4:
				if (!BattleScreen.suspended) {
					BattleScreen.drawTopBar(gfx);
					BattleScreen.drawPhaseScene(gfx);
					BattleScreen.drawTeamCounts(gfx);
				}

				ActionQueue.renderSlots(gfx);
				BattleScreen.drawFade(gfx);
				SequencePlayer.drawScene(gfx);
				break;
			case 5:
				ActionQueue.renderSlots(gfx);
				BattleScreen.drawFade(gfx);
				if (Board.isPaused && Board.pauseState == 0 && GameUtil.fadeCounter <= 0) {
					gfx.setColor(0xffffff);
					BattleScreen.drawText(TextRenderer.loadString(12, GameUtil.scratchText), true, 4, true, true, 0);
				}
				break;
			default:
				break;
		}

		gfx.setColor(0xffffff);
		BattleScreen.drawText(TextRenderer.loadString(7, GameUtil.scratchText), false, 4, true, true, 0);
	}

	/**
	 * Switches the top-level state and runs the entry steps of the new state. A call with the
	 * current state does nothing. The field is written last, so the entry code still sees the old
	 * state.
	 */
	public static final void setState(int state, boolean resetOptions) {
		if (BattleScreen.state == state) {
			return;
		}
		// Leaving state 2 during the special spread (submode 4, pickAction 4) clears the special
		// flags when Board.specialMode is 0, because setSubMode's own cleanup does not run on this
		// path.
		if (BattleScreen.state == 2 && BattleScreen.subMode == 4 && BattleScreen.pickAction == 4 && Board.specialMode == 0) {
			Board.clearSpecialFlags();
		}

		switch(state) {
			case 0:
			default:
				break;
			case 1:
				BattleScreen.resume();
				Board.pauseTicks = 0;
				break;
			case 2:
				// Saved so that leaving submode 1 can return the camera to where it was when the
				// menu opened.
				BattleScreen.savedCameraX = CameraController.curX;
				BattleScreen.savedCameraY = CameraController.curY;
				// The slot key pressed to open the menu picks the starting slot, checked in order
				// 128, 131072, 262144. With none of them pressed, selectedSlot keeps its previous
				// value.
				if (GameScreen.isPressed(128)) {
					BattleScreen.selectedSlot = 0;
					BattleScreen.setSubMode(0);
				} else if (GameScreen.isPressed(131072)) {
					BattleScreen.selectedSlot = 1;
					BattleScreen.setSubMode(0);
				} else if (GameScreen.isPressed(262144)) {
					BattleScreen.selectedSlot = 2;
					BattleScreen.setSubMode(0);
				}

				// The lists are rebuilt before the selections are reset, so resetSelection sees
				// the new optionCount. With resetOptions true, each slot selects row 0, or -1 when
				// the list is empty.
				BattleScreen.refreshOptions();

				for (int slot = 0; slot < 3; ++slot) {
					if (resetOptions) {
						BattleScreen.resetSelection(slot);
					}
				}

				// subMode is written directly, skipping setSubMode's exit steps.
				BattleScreen.subMode = 0;
				BattleScreen.resume();
				break;
			// A squad of 0 becomes 1 because the picker moves only between squads 1 and 2.
			case 3:
				BattleScreen.resume();
				BattleScreen.savedSquad = Board.activeSquad;
				if (Board.activeSquad == 0) {
					Board.activeSquad = 1;
				}
				break;
			case 4:
				SelectionController.dragging = false;
				break;
			case 5:
				SelectionController.dragging = false;
				BattleScreen.suspend();
				break;
		}

		BattleScreen.state = state;
	}

	/**
	 * Sets or clears bits in a slot's mask and then rebuilds all three lists. A flag for an id
	 * that is not in the faction's table changes nothing, except bit 12 of slot 0.
	 */
	public static final void enableOption(int slot, int flags) {
		BattleScreen.enabledMask[slot] |= flags;
		BattleScreen.refreshOptions();
	}

	public static final void disableOption(int slot, int flags) {
		BattleScreen.enabledMask[slot] &= ~flags;
		BattleScreen.refreshOptions();
	}

	/**
	 * Reads the faction's id table for a slot. index must be below getTableLength(slot).
	 */
	public static final int getTableOption(int slot, int index) {
		return optionTable[slot][Board.playerFaction][index];
	}

	public static final int getTableLength(int slot) {
		return BattleScreen.optionTableLengths[slot * 2 + Board.playerFaction];
	}

	/**
	 * Rebuilds optionIds and optionCount for all three slots from optionTable, the enabled masks
	 * and the required buildings. Each enabled id is stored as id, or as id + 50 when a required
	 * building is missing.
	 */
	public static final void refreshOptions() {
		for(int slot = 0; slot < 3; ++slot) {
			byte[] options = BattleScreen.optionIds[slot];
			int mask = BattleScreen.enabledMask[slot];
			int count = 0;
			// The faction's table fixes the order, so the list keeps table order whatever the mask
			// bit order. For example, faction 0 slot 1 lists 0, 7, 4, 2, 1, 3, 8 when all are
			// enabled.
			for (int idx = 0, total = getTableLength(slot); idx < total; ++idx) {
				int id = getTableOption(slot, idx);

				if((mask & (1 << id)) != 0) {
					int requirements = 0;
					switch(slot) {
						case 0:
							requirements = Board.getBuildingStat(Board.playerFaction, id, 3);
							break;

						case 1:
							requirements = Board.getUnitStat(id, 24);
							break;

						case 2:
							requirements = Board.getPowerStat(id, 1);
							break;
					}

					// An enabled id whose requirement value is 0 is not listed at all, so only ids
					// that name at least one building type appear.
					if (requirements == 0) continue;

					int bit = 0;
					boolean usable = true;

					// an option stays usable only if every required building type is counted
					while (requirements != 0) {
						// Worked example: requirements 5 (binary 101) needs building types 0 and 2.
						// If type 2 is missing, the option is stored as id + 50.
						if ((requirements & 1) != 0 && Board.getTypeCount(6, bit, 0) == 0) {
							usable = false;
							break;
						}
						++bit;
						requirements >>= 1;
					}

					if (usable) {
						// count can reach 10 for slot 0, which fits the 12-byte row.
						options[count++] = (byte) id;
					} else {
						options[count++] = (byte) (id + 50);
					}
				}
			}

			// Bit 12 of slot 0's mask adds entry 12, which needs no buildings.
			if (slot == 0 && (mask & 4096) != 0) {
				options[count++] = 12;
			}

			// optionCount is replaced, but a selection or scrollTop from the old list is left as
			// it was.
			BattleScreen.optionCount[slot] = (byte) count;

			// Keeps the slot-2 cooldowns in step with the list. A power whose entry is listed and
			// usable keeps its countdown or starts one; every other power goes back to -1.
			if (slot == 2) {
				for (int power = 0; power < 6; ++power) {
					int foundIdx = -1;

					// The inner loop keeps the last match, so a power listed twice would follow
					// its last entry.
					for (int k = 0; k < count; ++k) {
						if (power == options[k] || power == options[k] + 50) {
							foundIdx = k;
						}
					}

					if (foundIdx == -1) {
						BattleScreen.cooldowns[power] = -1;
					} else if (options[foundIdx] >= 50) {
						BattleScreen.cooldowns[power] = -1;
					} else if (BattleScreen.cooldowns[power] == -1) {
						// A power that becomes usable starts at 14 times its stat 0. For example,
						// a stat of 30 gives 420 ticks, which drawCooldownsRows shows as 0:30.
						BattleScreen.cooldowns[power] = 14 * Board.getPowerStat(power, 0);
					}
				}
			}
		}
	}

	/**
	 * Selects the first row: selection goes to -1 and moveSelection then steps to 0. On an empty
	 * list it stays at -1.
	 */
	public static final void resetSelection(int slot) {
		BattleScreen.selection[slot] = -1;
		BattleScreen.scrollTop[slot] = 0;
		BattleScreen.moveSelection(slot, 1);
	}

	/**
	 * Moves a slot's selection by direction and wraps at both ends. scrollTop then shifts only as
	 * far as needed to keep the row visible.
	 */
	public static final void moveSelection(int slot, int direction) {
		byte old = BattleScreen.selection[slot];
		int next = old + direction;
		// An empty list leaves the selection unchanged, including -1.
		if (BattleScreen.optionCount[slot] == 0) {
			return;
		}
		if (next < 0) {
			next = BattleScreen.optionCount[slot] - 1;
		} else if (next >= BattleScreen.optionCount[slot]) {
			next = 0;
		}
		// Example with rowsPerScreen 4, seven entries and scrollTop 0: moving from row 3 to 4 sets
		// scrollTop to 1. Wrapping from row 6 to 0 sets scrollTop back to 0.
		if (next < BattleScreen.scrollTop[slot]) {
			BattleScreen.scrollTop[slot] = (byte) next;
		} else if (next >= BattleScreen.scrollTop[slot] + Game.rowsPerScreen) {
			BattleScreen.scrollTop[slot] = (byte) (next - Game.rowsPerScreen + 1);
		}
		BattleScreen.selection[slot] = (byte) next;
	}

	/**
	 * Switches selectedSlot after two consecutive calls in the same direction, wrapping through 0,
	 * 1 and 2. handleInput calls it on every update while a scroll key is held.
	 */
	public static final void scrollBy(int delta) {
		int currentSlot = BattleScreen.selectedSlot;

		// A reversal throws the opposite run away and counts this call as the first step of the
		// new direction.
		if (delta > 0) {
			if (BattleScreen.scrollAccum < 0) {
				BattleScreen.scrollAccum = (byte) delta;
				return;
			}
		} else if (BattleScreen.scrollAccum > 0) {
			BattleScreen.scrollAccum = (byte) delta;
			return;
		}

		// For example, from 0 two calls with +1 reach 2, so slot 1 becomes slot 2 and the run
		// resets. The first call alone only reaches 1.
		BattleScreen.scrollAccum += (byte) delta;
		if (Math.abs(BattleScreen.scrollAccum) < 2) {
			return;
		}
		int nextSlot;
		// Wraps: going below 0 lands on slot 2, and going past 2 lands on slot 0.
		if ((nextSlot = currentSlot + delta) < 0) {
			nextSlot = 2;
		}
		if (nextSlot >= 3) {
			nextSlot = 0;
		}
		BattleScreen.selectedSlot = nextSlot;
		BattleScreen.scrollAccum = 0;
	}

	/**
	 * Advances the 8-frame blink counter and the phase machine. Phase 4 rests at offset -28 and
	 * moves to 0 when playerPowerUsed exceeds playerPowerProduced and building type 8 is counted. Phase 0 slides in over 4
	 * ticks and then goes to 2. Phase 2 holds for 20 ticks, then goes to 1 if the condition still
	 * holds, otherwise to 3. Phase 1 waits until the condition fails and returns to 2. Phase 3
	 * slides out over 6 ticks and goes back to 4.
	 */
	private static void updatePhase() {
		// frame advances even in phase 4, where nothing blinks.
		frame++;
		frame %= 8;

		switch(phase) {
			case 0:
				phaseTicks++;
				// Slides down from -28 in steps of 7: -21, -14, -7, then 0 once the value is no
				// longer below -7. That takes exactly the four ticks counted before phase 2.
				if(scrollOffset < -7) {
					scrollOffset -= -7;
				} else {
					scrollOffset = 0;
				}

				if(phaseTicks == 4) {
					phase = 2;
					phaseTicks = 0;
				}
				break;

			case 1:
				scrollOffset = 0;

				if(Board.playerPowerUsed <= Board.playerPowerProduced || Board.getTypeCount(6, 8, 0) == 0) {
					phase = 2;
					phaseTicks = 0;
				}
				break;
			case 2:
				scrollOffset = 0;
				phaseTicks++;
				if(phaseTicks == 20) {
					if(Board.playerPowerUsed > Board.playerPowerProduced && Board.getTypeCount(6, 8, 0) > 0) {
						phase = 1;
					} else {
						phase = 3;
					}
					phaseTicks = 0;
				}
				break;
			case 3:
				phaseTicks++;
				// Slides up from 0 in steps of 4 to -24 over six ticks. Phase 4 then pins it at
				// -28.
				if(scrollOffset > -32) {
					scrollOffset -= 4;
				} else {
					scrollOffset = -28;
				}

				if(phaseTicks == 6) {
					phase = 4;
					phaseTicks = 0;
				}
				break;
			case 4:
				scrollOffset = -28;
				if(Board.playerPowerUsed > Board.playerPowerProduced && Board.getTypeCount(6, 8, 0) > 0) {
					phase = 0;
					phaseTicks = 0;
				}
				break;
		}
	}

	/**
	 * Draws the minimap panel sprite at scrollOffset and then the content of the current phase.
	 * Phases 0 and 3 draw open and close frames by tick, phase 2 draws noise, and only phase 1
	 * reaches the final branch with the map. The map branch also advances the alert counters of
	 * units and buildings, so it changes entity state as it draws.
	 */
	private static void drawPhaseScene(GraphicsWrapper gfx) {
		Sprite res11 = GameData.sprites[11];

		// The panel sprite is drawn in every phase, including phase 4 where it rests 28 pixels up.
		res11.draw(0, 0, scrollOffset, 0);

		int ownColor;
		int enemyColor;
		if (Board.playerFaction == 0) {
			ownColor = 0xff0000;
			enemyColor = 0xff;
		} else {
			ownColor = 0xff;
			enemyColor = 0xff0000;
		}

		// Opening frames: tick 0 is a small diamond at 29,23, and ticks 1 to 3 are growing
		// rectangles around the same centre.
		if (phase == 0) {
			gfx.setColor(4194304);
			switch(phaseTicks) {
				case 0:
					gfx.drawLine(27, 23, 29, 21);
					gfx.drawLine(28, 23, 29, 22);
					gfx.drawLine(27, 23, 29, 25);
					gfx.drawLine(28, 23, 29, 24);
					gfx.drawLine(31, 23, 29, 21);
					gfx.drawLine(30, 23, 29, 22);
					gfx.drawLine(31, 23, 29, 25);
					gfx.drawLine(30, 23, 29, 24);
					gfx.drawLine(29, 23, 29, 23);
					return;
				case 1:
					gfx.drawRect(22, 17, 14, 10);
					return;
				case 2:
					gfx.drawRect(15, 12, 28, 21);
					return;
				case 3:
					gfx.drawRect(8, 7, 42, 30);
			}
		} else if (phase == 3) {
			// Closing frames: the lines close toward y 23 over ticks 0 to 2, then the centre
			// diamond is drawn.
			gfx.setColor(14671839);
			switch(phaseTicks) {
				case 0:
					gfx.drawLine(1, 7, 57, 7);
					gfx.drawLine(1, 6, 57, 6);
					gfx.drawLine(1, 37, 57, 37);
					gfx.drawLine(1, 36, 57, 36);
					return;
				case 1:
					gfx.drawLine(1, 17, 57, 17);
					gfx.drawLine(1, 16, 57, 16);
					gfx.drawLine(1, 27, 57, 27);
					gfx.drawLine(1, 26, 57, 26);
					return;
				case 2:
					gfx.drawLine(1, 23, 57, 23);
					return;
				// Tick 3 draws its short line and then falls through to the diamond drawn at ticks
				// 4 and 5.
				case 3:
					gfx.drawLine(15, 23, 43, 23);
				case 4:
				case 5:
					gfx.drawLine(27, 23, 29, 21);
					gfx.drawLine(28, 23, 29, 22);
					gfx.drawLine(27, 23, 29, 25);
					gfx.drawLine(28, 23, 29, 24);
					gfx.drawLine(31, 23, 29, 21);
					gfx.drawLine(30, 23, 29, 22);
					gfx.drawLine(31, 23, 29, 25);
					gfx.drawLine(30, 23, 29, 24);
					gfx.drawLine(29, 23, 29, 23);
					return;
				default:
					return;
			}
		} else if (phase == 2) {

			// The loop bound is drawn again on every test, so the number of noise bands changes
			// each frame. Each band is 1 to 3 adjacent lines around a random y.
			for (int row = 0; row < GameUtil.nextRandomBelow(20); ++row) {
				int lineY = GameUtil.nextRandomRange(4, 44);

				for (int k = 0; k < GameUtil.nextRandomRange(1, 4); ++k) {
					drawNoiseLine(gfx, lineY + k - 2);
				}
			}
		} else if (phase == 4) {
			// nothing is drawn in this phase
		} else {
			// Entries 0 to 63 are read as units. Dead, flag-16 and hidden enemy units are skipped.
			for (int index = 0; index < 64; ++index) {
				if (Board.entityActive[index] == 1) {
					Unit unit = (Unit) Board.entities[index];
					// While fogOfWar is set, units of other teams stay hidden until they are
					// revealed.
					if (unit.health <= 0 || (unit.flags & 16) != 0 || Game.fogOfWar && unit.team != 0 && !unit.isRevealed) {
						continue;
					}

					// Maps map pixels into a 56 by 42 area offset by 1,2. For example, posX 300 on
					// a map 600 pixels wide gives x 1 + 28 = 29.
					int dotX = 1 + unit.posX * 56 / TileMap.pixelWidth;
					int dotY = 2 + unit.posY * 42 / TileMap.pixelHeight;
					if (unit.team == 0) {
						if (unit.isSelected) {
							gfx.setColor(16777215);
						} else {
							gfx.setColor(ownColor);
						}

						// An alert runs while alertTimer is at least 0. alertLevel steps by 2 or 3
						// modulo 6, and the dot blinks white during the first half of the 8-frame
						// cycle.
						if (unit.alertTimer >= 0) {
							--unit.alertTimer;
							unit.alertLevel += 2 + (frame & 1);
							unit.alertLevel %= 6;
							// Once the unit is inside the camera view, wasAttacked latches and the
							// rings are no longer drawn for the rest of that alert.
							if (unit.posX > CameraController.curX && unit.posX < CameraController.curX + Game.usableWidth && unit.posY > CameraController.curY && unit.posY < CameraController.curY + Game.usableHeight) {
								unit.wasAttacked = true;
							}

							if (!unit.wasAttacked) {
								gfx.setColor(ownColor);
								int ring = 0;
								int size = unit.alertLevel;

								// Four rings grow by alertLevel each. Their line count is
								// thickness times alertLevel / 6, with thickness 2, 4, 6 and 8.
								// For example, alertLevel 3 gives 1, 2, 3 and 4 lines.
								for (int thickness = 2; ring < 4; size += unit.alertLevel) {
									int half = size / 2;

									for (int line = 0; line < thickness * unit.alertLevel / 6; ++line) {
										gfx.drawLine(dotX - half / 2, dotY - half + line, dotX + half / 2, dotY - half + line);
										gfx.drawLine(dotX - half / 2, dotY + half + line, dotX + half / 2, dotY + half + line);
										gfx.drawLine(dotX - half + line, dotY - half / 2, dotX - half + line, dotY + half / 2);
										gfx.drawLine(dotX + half + line, dotY - half / 2, dotX + half + line, dotY + half / 2);
									}

									++ring;
									thickness += 2;
								}
							}

							if (BattleScreen.frame < 4) {
								gfx.setColor(16777215);
							} else {
								gfx.setColor(ownColor);
							}
						}

						// alertTimer reaches -1 only after the last decrement of an alert, which
						// resets the ring size and the latch for the next alert.
						if (unit.alertTimer == -1) {
							unit.alertLevel = 0;
							unit.wasAttacked = false;
						}
					} else if (unit.team == 1) {
						gfx.setColor(enemyColor);
					} else {
						gfx.setColor(10526880);
					}

					gfx.fillRect(dotX, dotY, 2, 2);
				}
			}

			// Entries 64 to 159 are read as buildings. They get 3-pixel dots and single-line rings
			// that grow by frame parity.
			for (int index = 64; index < 160; ++index) {
				if (Board.entityActive[index] == 1) {
					Building building = (Building) Board.entities[index];
					if (building.health > 0 && (building.flags & 16) == 0 && (!Game.fogOfWar || building.team == 0 || building.isRevealed)) {
						int dotX = 1 + building.posX * 56 / TileMap.pixelWidth;
						int dotY = 2 + building.posY * 42 / TileMap.pixelHeight;
						if (building.team == 0) {
							gfx.setColor(ownColor);
							if (building.alertTicks >= 0) {
								--building.alertTicks;
								building.alertSize += frame % 2;
								building.alertSize %= 6;
								if (building.posX > CameraController.curX && building.posX < CameraController.curX + Game.usableWidth && building.posY > CameraController.curY && building.posY < CameraController.curY + Game.usableHeight) {
									building.alerted = true;
								}

								if (!building.alerted) {
									int ring = 0;

									for (int size = building.alertSize; ring < 4; size += building.alertSize) {
										int half = size / 2;
										gfx.drawLine(dotX - half / 2, dotY - half, dotX + half / 2, dotY - half);
										gfx.drawLine(dotX - half / 2, dotY + half, dotX + half / 2, dotY + half);
										gfx.drawLine(dotX - half, dotY - half / 2, dotX - half, dotY + half / 2);
										gfx.drawLine(dotX + half, dotY - half / 2, dotX + half, dotY + half / 2);
										++ring;
									}
								}

								if (BattleScreen.frame < 4) {
									gfx.setColor(16777215);
								} else {
									gfx.setColor(ownColor);
								}
							}

							if (building.alertTicks == -1) {
								building.alertSize = 0;
								building.alerted = false;
							}
						} else if (building.team == 1) {
							gfx.setColor(enemyColor);
						} else {
							gfx.setColor(10526880);
						}

						gfx.fillRect(dotX, dotY, 3, 3);
					}
				}
			}

			// The camera's view is outlined in green with the same scale as the dots.
			gfx.setColor(65280);
			gfx.drawRect(1 + CameraController.curX * 56 / TileMap.pixelWidth, 2 + CameraController.curY * 42 / TileMap.pixelHeight, Game.usableWidth * 56 / TileMap.pixelWidth - 1, Game.usableHeight * 42 / TileMap.pixelHeight + 1);
		}
	}

	/**
	 * Draws one band at y from x 1 to 57: an opening run, then random-length segments that
	 * alternate between a colour and its complement through XOR with white.
	 */
	private static void drawNoiseLine(GraphicsWrapper gfx, int y) {
		int step = 0;
		int startLength = GameUtil.nextRandomBelow(6);
		int color;
		if (GameUtil.nextRandomBelow(2) == 1) {
			color = 14671839;
		} else {
			color = 2105376;
		}

		gfx.setColor(color);
		gfx.drawLine(1, y, 1 + startLength, y);
		// XOR with 0xffffff flips each channel, so light grey and dark grey alternate.
		int altColor = color ^ 16777215;

		int x;
		for (x = 1 + startLength; x < 57; x += step) {
			step = GameUtil.nextRandomRange(2, 6);
			gfx.setColor(altColor);
			gfx.drawLine(x, y, x + step, y);
			altColor ^= 16777215;
		}

		// Redraws from the start of the last segment up to x 57, so the band ends at 57 even when
		// the last step overshot.
		int lastX = x - step;
		gfx.drawLine(lastX, y, lastX + (57 - lastX), y);
	}

	/**
	 * Draws the top bar sprites, the money, the shake countdown, and the action count when
	 * Board.isMember is set, then the power row.
	 */
	private static void drawTopBar(GraphicsWrapper gfx) {
		Sprite res11 = GameData.sprites[11];
		// Number of repeated tiles that fill the width. For example, screenWidth 240 gives (240 -
		// 101) / 71 + 1 = 2.
		int tileCount = (Game.screenWidth - 45 - 56) / 71 + 1;
		int tileY = 91;
		int tileFlip = 1;
		res11.draw(1, (Game.screenWidth >> 1) + 28, 0, 0);

		for (int tile = 1; tile <= tileCount; ++tile) {
			res11.draw(1, tileY, 0, tileFlip);
			if (tileFlip == 0) {
				tileFlip = 1;
			} else {
				tileFlip = 0;
			}

			tileY += 83;
		}

		res11.draw(96, (Game.screenWidth >> 1) - 28 - 22, 0, 0);

		gfx.setColor(16777215);
		TextRenderer.setFont(Game.fonts[4]);
		// The text font is set to 4 here, and the later draws in this method rely on it.
		GameUtil.drawCachedText(Board.playerMoney, (Game.screenWidth >> 1) - 5 + 28 - 55, -1, 0);
		// Only positive values are shown, in units of 14 ticks.
		if (BattleScreen.shakeTimer > 0) {
			GameUtil.drawCachedText(BattleScreen.shakeTimer / 14, (Game.screenWidth >> 1) - 20, 22, 0);
		}

		if (Board.isMember) {
			TextRenderer.loadString(76, Game.textBuffer);
			Game.textBuffer = Game.textBuffer.append(BattleScreen.actionCount);
			TextRenderer.drawText(Game.textBuffer, 90, 35, 0);
		}

		BattleScreen.drawTopBarRow(gfx);
	}

	/**
	 * Draws a row of up to 20 five-pixel cells for produced against used power. Cells below filled
	 * are full, the cell at filled is partial, and the cells up to total are empty. A marker then
	 * ends the row at the target.
	 */
	private static void drawTopBarRow(GraphicsWrapper gfx) {
		if (!BattleScreen.showTopBarRow) {
			return;
		}
		int current = Board.playerPowerProduced;
		Sprite res = GameData.sprites[11];
		int scaledCurrent = (int) GameUtil.logApprox((long) current);
		int scaledKills = (int) GameUtil.logApprox((long) Board.playerPowerUsed);

		// While this cooldown runs, the playerPowerUsed side is zeroed, which pulls target below filled.
		if (Board.cooldowns[0][1] > 0) {
			scaledKills = 0;
		}

		// The scaled produced value over 64 gives filled, and the scaled difference over 8 moves
		// the target. For example, 640 and 720 give filled 10 and target 20.
		int filled = scaledCurrent >> 6;
		int target = filled + (scaledKills - scaledCurrent >> 3);
		if (filled > 20) {
			filled = 20;
		}

		if (target > 20) {
			target = 20;
		}

		// total is the larger of the two, so a target below filled still draws every filled cell.
		int total = target;
		if(target < filled){
			total = filled;
		}
		boolean markerPlaced = false;
		int x = (Game.screenWidth >> 1) - 10 + 28 - 53;
		int markerX = x;
		int lastFilledX = x;

		// Cells are 5 pixels apart, starting at the screen centre minus 35.
		for (int i = 0; i < total; ++i) {
			if (i < filled) {
				res.draw(28, x, 16, 0);
				if (Board.playerPowerProduced >= Board.playerPowerUsed) {
					lastFilledX = x;
				}
			} else if (i == filled) {
				res.draw(30, x, 16, 0);
				res.draw(27, x, 16, 0);
			} else {
				res.draw(30, x, 16, 0);
			}

			// The marker goes on the first cell at or past the target. If there is no such cell,
			// it goes on the last cell drawn.
			if (i >= target && !markerPlaced) {
				markerX = x;
				markerPlaced = true;
			}

			x += 5;
		}

		if (!markerPlaced) {
			markerX = x - 5;
		}

		// With a surplus, the last filled cell is drawn again. With a deficit, an empty cell is
		// drawn at the marker, partial when nothing but filled cells were drawn.
		if (Board.playerPowerProduced >= Board.playerPowerUsed) {
			res.draw(28, lastFilledX, 16, 0);
		} else {
			res.draw(30, markerX, 16, 0);
			if (filled == total) {
				res.draw(27, markerX, 16, 0);
			}
		}
	}

	/**
	 * Draws the unit and building counts against their limits. A count at its limit flashes red
	 * with font 5 on every third tick, and the white colour and font 4 are put back afterwards.
	 */
	private static void drawTeamCounts(GraphicsWrapper gfx) {
		Sprite res = GameData.sprites[11];
		res.draw(80, Game.screenWidth - 37 - 15, 5, 0);
		res.draw(81, Game.screenWidth - 37 - 15, 15, 0);
		// The restore uses the same test as the set, so both run on the same tick.
		if (Board.playerUnitCount >= Board.playerUnitLimit && Game.tickCounter % 3 == 0) {
			gfx.setColor(0xff0000);
			TextRenderer.setFont(Game.fonts[5]);
		}

		GameUtil.drawTextLine(Board.playerUnitCount, Board.playerUnitLimit, "/", Game.screenWidth - 28 - 15, -1, 0, 0);
		if (Board.playerUnitCount >= Board.playerUnitLimit && Game.tickCounter % 3 == 0) {
			gfx.setColor(0xffffff);
			TextRenderer.setFont(Game.fonts[4]);
		}

		if (Board.playerBuildingCount >= Board.playerBuildingLimit && Game.tickCounter % 3 == 0) {
			gfx.setColor(0xff0000);
			TextRenderer.setFont(Game.fonts[5]);
		}

		GameUtil.drawTextLine(Board.playerBuildingCount, Board.playerBuildingLimit, "/", Game.screenWidth - 28 - 15, 10, 0, 0);
		if (Board.playerBuildingCount >= Board.playerBuildingLimit && Game.tickCounter % 3 == 0) {
			gfx.setColor(0xffffff);
			TextRenderer.setFont(Game.fonts[4]);
		}
	}

	/**
	 * Handles input in state 2. A slot key switches slots or closes the menu; the list submodes
	 * also scroll slots and close on key 32; then the branch for the current submode runs.
	 */
	public static final void handleInput() {
		// The union of the three slot keys 128, 131072 and 262144 tested below.
		int mask = 393344;

		if (GameScreen.isPressed(mask)) {
			// Pressing the key of the slot already shown closes the menu, and any other slot key
			// switches to that slot's list. When several keys are pressed, the first one in order
			// wins.
			if (GameScreen.isPressed(128)) {
				if (BattleScreen.selectedSlot != 0) {
					BattleScreen.selectedSlot = 0;
					BattleScreen.setSubMode(0);
				} else {
					CameraController.setMode(0);
					BattleScreen.setState(1, true);
				}
			} else if (GameScreen.isPressed(131072)) {
				if (BattleScreen.selectedSlot != 1) {
					BattleScreen.selectedSlot = 1;
					BattleScreen.setSubMode(0);
				} else {
					CameraController.setMode(0);
					BattleScreen.setState(1, true);
				}
			} else if (GameScreen.isPressed(262144)) {
				if (BattleScreen.selectedSlot != 2) {
					BattleScreen.selectedSlot = 2;
					BattleScreen.setSubMode(0);
				} else {
					CameraController.setMode(0);
					BattleScreen.setState(1, true);
				}
			}
			return;
		}

		// Only submodes 0 and 1 scroll between slots or close on key 32. The targeting submodes
		// use key 32 to go back a level.
		if (BattleScreen.subMode != 5 && BattleScreen.subMode != 2 && BattleScreen.subMode != 3 && BattleScreen.subMode != 4) {
			if (GameScreen.isHeld(2052)) {
				BattleScreen.scrollBy(-1);
				BattleScreen.setSubMode(0);
			} else if (GameScreen.isHeld(8200)) {
				BattleScreen.scrollBy(1);
				BattleScreen.setSubMode(0);
			} else {
				// Letting go of both scroll keys ends the run, so the next press again needs two
				// steps.
				BattleScreen.scrollAccum = 0;
			}
			// Key 32 leaves the menu from submode 0 or 1 back to state 1.
			if (GameScreen.isReleased(32)) {
				CameraController.setMode(0);
				BattleScreen.setState(1, true);
				return;
			}
		}

		// optionIds row for the current slot, read by every submode branch.
		byte[] options = BattleScreen.optionIds[BattleScreen.selectedSlot];

		switch (BattleScreen.subMode) {
			case 0:
				// Up and down move through the list. Confirm acts on the selection only when it
				// exists and is not locked (id + 50).
				if (GameScreen.isReleased(513)) {
					GameScreen.resetKeys(1);
					BattleScreen.moveSelection(BattleScreen.selectedSlot, -1);
				} else if (GameScreen.isReleased(32770)) {
					GameScreen.resetKeys(1);
					BattleScreen.moveSelection(BattleScreen.selectedSlot, 1);
				} else if (GameScreen.isReleased(4112)) {
					GameScreen.resetKeys(1);
					// -1 means an empty list, and the check must come before the array read below.
					if (BattleScreen.selection[BattleScreen.selectedSlot] == -1) {
						return;
					}
					// Locked entries cannot be chosen. drawOptionDetail lists their missing
					// buildings instead.
					if (options[BattleScreen.selection[BattleScreen.selectedSlot]] >= 50) {
						return;
					}
					if (BattleScreen.selectedSlot == 0) {
						// At the building cap, only entry 12 still responds.
						if (Board.playerBuildingCount == Board.playerBuildingLimit && options[BattleScreen.selection[BattleScreen.selectedSlot]] != 12) {
							return;
						}
						if (options[BattleScreen.selection[BattleScreen.selectedSlot]] == 12) {
							BattleScreen.setSubMode(5);
							return;
						}
						byte type = BattleScreen.optionIds[BattleScreen.selectedSlot][BattleScreen.selection[BattleScreen.selectedSlot]];
						// Placement opens only when the player can pay stat 15. Otherwise nothing
						// happens.
						if (Board.getBuildingStat(Board.playerFaction, type, 15) <= Board.playerMoney) {
							BattleScreen.buildingType = type;
							BattleScreen.setSubMode(2);
						}
					} else if (BattleScreen.selectedSlot == 1) {
						// A full unit count blocks the step. setSubMode(1) can still refuse if the
						// unit cost is above playerMoney.
						if (Board.playerUnitCount == Board.playerUnitLimit) {
							return;
						}
						if (Board.hasPower(0)) {
							BattleScreen.setSubMode(1);
						}
					} else if (BattleScreen.selectedSlot == 2 && BattleScreen.cooldowns[options[BattleScreen.selection[BattleScreen.selectedSlot]]] == 0 && Board.hasPower(0)) {
						BattleScreen.pickAction = BattleScreen.optionIds[BattleScreen.selectedSlot][BattleScreen.selection[BattleScreen.selectedSlot]];
						BattleScreen.setSubMode(3);
					}
				}
				break;
			case 1:
				// The camera follows the marked squad's leader when the countdown hits 0, and a
				// squad with no leader leaves the camera where it is.
				BattleScreen.repeatDelay--;
				if (BattleScreen.repeatDelay == 0) {
					int targetSlot = Board.getSquadLeader(BattleScreen.cursor);
					if (targetSlot != -1) {
						CameraController.setTargetId(targetSlot);
					}
				}

				// queued stays -1 unless an action slot with codes 1 and 5 holds the selected type
				// with an amount above 0. Such a slot fixes the cursor, and the last match among
				// the 8 slots wins.
				int queued = -1;

				// a train hint for the selected option fixes the cursor
				for (int i = 0; i < 8; ++i) {
					if (ActionQueue.slots[i][0] == 1 && ActionQueue.slots[i][1] == 5) {
						int amount = ActionQueue.slots[i][8];
						int queuedType = ActionQueue.slots[i][6];
						if (queuedType == BattleScreen.optionIds[BattleScreen.selectedSlot][BattleScreen.selection[BattleScreen.selectedSlot]] && amount > 0) {
							queued = amount;
						}
					}
				}

				if (queued >= 0) {
					BattleScreen.cursor = queued;
				}

				// Each cursor move restarts the 14-update delay before the camera follows.
				if (GameScreen.isReleased(513)) {
					if (BattleScreen.cursor > 1) {
						BattleScreen.cursor--;
					}

					BattleScreen.repeatDelay = 14;
					if (queued >= 0) {
						BattleScreen.cursor = queued;
					}

					return;
				}

				if (GameScreen.isReleased(32770)) {
					if (BattleScreen.cursor < 2) {
						BattleScreen.cursor++;
					}

					if (queued >= 0) {
						BattleScreen.cursor = queued;
					}

					BattleScreen.repeatDelay = 14;
					return;
				}

				// Confirm starts the build and returns to the list whether or not tryStartBuild
				// succeeded.
				if (GameScreen.isReleased(4112)) {
					if (queued >= 0) {
						BattleScreen.cursor = queued;
					}

					BattleScreen.tryStartBuild();
					BattleScreen.setSubMode(0);
					GameScreen.resetKeys(1);
					return;
				}
				break;
			case 2:
				// Type 2 snaps to the nearest ore within 64 when that spot is placeable.
				// cursorOverride is recomputed here on every update and cleared after drawing.
				if (BattleScreen.buildingType == 2) {
					GameEntity nearest;
					if ((nearest = Board.findNearestOre(SelectionController.cursorX, SelectionController.cursorY, 64)) != null) {
						BattleScreen.cursorOverride = true;
						BattleScreen.targetX = nearest.posX;
						BattleScreen.targetY = nearest.posY + 1;
						if (!BattleScreen.isPlaceable(BattleScreen.targetX, BattleScreen.targetY)) {
							BattleScreen.cursorOverride = false;
						}
					} else {
						BattleScreen.cursorOverride = false;
					}
				}

				// Key 32 returns to the list, and setSubMode resets the camera mode.
				if (GameScreen.isReleased(32)) {
					BattleScreen.setSubMode(0);
					return;
				}

				// The menu stays in placement when the building cannot be placed, so the player
				// can move and try again.
				if (GameScreen.isReleased(4112)) {
					if (BattleScreen.tryPlaceBuilding()) {
						BattleScreen.setSubMode(0);
					}

					GameScreen.resetKeys(1);
				}

				SelectionController.moveCursor();
				return;
			case 3:
				if (GameScreen.isReleased(32)) {
					BattleScreen.setSubMode(0);
					return;
				}

				// Confirm is ignored while classifyAction reports 2, the same case where
				// drawTargetCursor draws no radius.
				if (GameScreen.isReleased(4112)) {
					if (SelectionController.classifyAction() == 2) {
						return;
					}

					boolean started = false;
					// Powers 0 to 3 and 5 cast at the cursor and close the menu. Power 4 starts
					// the special and moves on to submode 4 to pick where it spreads.
					switch (BattleScreen.pickAction) {
						case 0:
							Board.castFirstPower(0, SelectionController.cursorX, SelectionController.cursorY);
							break;
						case 1:
							Board.castSecondPower(0, SelectionController.cursorX, SelectionController.cursorY);
							break;
						case 2:
							Board.castThirdPower(0, SelectionController.cursorX, SelectionController.cursorY);
							break;
						case 3:
							Board.castFourthPower(0, SelectionController.cursorX, SelectionController.cursorY);
							break;
						case 4:
							Board.startSpecial(SelectionController.cursorX, SelectionController.cursorY);
							BattleScreen.setSubMode(4);
							started = true;
							break;
						case 5:
							Board.castSixthPower(0, SelectionController.cursorX, SelectionController.cursorY);
							break;
					}

					// The subMode is still 3 at this point, so setState's special-flag check does
					// not fire for these powers.
					GameScreen.resetKeys(2);
					if (!started) {
						BattleScreen.setState(1, true);
					}
				}

				SelectionController.moveCursor();
				return;
			case 4:
				// Cancelling the spread goes back to the list. For power 4 the flags are cleared
				// here after setSubMode has already cleared them.
				if (GameScreen.isReleased(32)) {
					BattleScreen.setSubMode(0);
					switch (BattleScreen.pickAction) {
						case 4:
							Board.clearSpecialFlags();
						default:
							return;
					}
				} else if (GameScreen.isReleased(4112)) {
					// Power 4 spreads only when classifyAction is not 2, and records the warp.
					// Every other case falls through, so confirm always closes the menu.
					switch (BattleScreen.pickAction) {
						case 4:
							if (SelectionController.classifyAction() != 2) {
								Board.beginSpecialSpread(SelectionController.cursorX, SelectionController.cursorY);
								MenuScreen.recordWarp();
							}
						default:
							BattleScreen.setState(1, true);
					}
				}

				SelectionController.moveCursor();
				return;
			case 5:
				if (GameScreen.isReleased(32)) {
					BattleScreen.setSubMode(0);
					return;
				}

				GameEntity target;
				Building building;
				// Sells only player buildings (team 0) of kind 6 whose type is not 0. The menu
				// stays in sell mode so more buildings can be sold.
				if (GameScreen.isReleased(4112) && (target = Board.entityById(SelectionController.targetIndex)) != null && target.kind == 6 && (building = (Building) target).type != 0 && building.team == 0) {
					building.sell();
				}

				SelectionController.moveCursor();
				SelectionController.findTarget();
				break;
			default:
				break;
		}
	}

	/**
	 * Changes the menu submode. It first undoes the old submode's camera or special setup, then
	 * prepares the new one. A mode equal to the current one does nothing.
	 */
	public static final void setSubMode(int mode) {
		if (BattleScreen.subMode == mode) {
			return;
		}
		// These exit steps run before the entry checks below, so a refused entry to mode 1 still
		// undoes the old mode.
		if (BattleScreen.subMode == 2) {
			CameraController.setMode(0);
		} else if (BattleScreen.subMode == 1) {
			CameraController.setTarget(BattleScreen.savedCameraX, BattleScreen.savedCameraY);
		} else if (BattleScreen.subMode == 4 && BattleScreen.pickAction == 4) {
			Board.clearSpecialFlags();
		}

		// Entering the list refreshes it, so counts changed while placing or targeting show up.
		switch(mode) {
			case 0:
				BattleScreen.refreshOptions();
				break;
			case 1:
				byte type = BattleScreen.optionIds[BattleScreen.selectedSlot][BattleScreen.selection[BattleScreen.selectedSlot]];
				// If playerMoney is too low for this type, the menu stays in its current
				// subMode.
				if (Board.getUnitStat(type, 10) > Board.playerMoney) {
					return;
				}

				BattleScreen.repeatDelay = 14;
				break;
			case 2:
				// The placement cursor starts at the centre of the visible area, and camera mode 2
				// holds until placement ends.
				SelectionController.cursorX = CameraController.curX + (Game.usableWidth >> 1);
				SelectionController.cursorY = CameraController.curY + (Game.usableHeight >> 1);
				CameraController.setMode(2);
				// Footprint data is indexed per faction with a stride of 10; for example, faction 1
				// with type 3 reads entry 13.
				int genderOffset = 0;
				if (Board.playerFaction == 1) {
					genderOffset = 10;
				}

				buildingMap = Board.getFootprintCells(genderOffset + buildingType);
				buildingMapOffsetX = Board.getFootprintValue(genderOffset + buildingType, 0);
				buildingMapOffsetY = Board.getFootprintValue(genderOffset + buildingType, 1);
				buildingMapWidth = Board.getFootprintValue(genderOffset + buildingType, 2);
				buildingMapHeight = Board.getFootprintValue(genderOffset + buildingType, 3);
				break;
			default:
				break;
		}

		BattleScreen.subMode = mode;
	}

	/**
	 * Draws the menu layer for the current submode and then the shared HUD. The placement branch
	 * clears cursorOverride at the end of each frame.
	 */
	public static final void drawSubMode(GraphicsWrapper gfx) {
		Sprite res11 = GameData.sprites[11];

		switch(BattleScreen.subMode) {
			case 0:
				res11.draw(3, Game.screenWidth, 140, 0);
				res11.draw(3, Game.screenWidth, 60, 0);
				res11.draw(3, Game.screenWidth, 0, 0);
				BattleScreen.drawFrameBox(gfx, BattleScreen.selectedSlot, true);
				BattleScreen.drawOptionList(gfx, BattleScreen.selectedSlot, true);
				BattleScreen.drawOptionDetail(gfx, BattleScreen.selectedSlot);
				break;
			case 1:
				res11.draw(3, Game.screenWidth, 140, 0);
				res11.draw(3, Game.screenWidth, 60, 0);
				res11.draw(3, Game.screenWidth, 0, 0);
				BattleScreen.drawFrameBox(gfx, BattleScreen.selectedSlot, true);
				BattleScreen.drawOptionList(gfx, BattleScreen.selectedSlot, false);
				BattleScreen.drawSlotLine(gfx);
				break;
			case 2:
				BattleScreen.drawBuildableArea(gfx);
				BattleScreen.drawBuildingFootprint(gfx);
				BattleScreen.drawMarker(gfx, BattleScreen.buildingType, SelectionController.cursorX - CameraController.curX + Game.offsetX, SelectionController.cursorY - CameraController.curY + Game.topBarHeight);
				BattleScreen.drawCooldownsRows(gfx);
				// Cleared after drawing so that the next update must find the ore again.
				BattleScreen.cursorOverride = false;
				break;
			case 3:
				BattleScreen.drawTargetCursor(gfx, 3);
				BattleScreen.drawCooldownsRows(gfx);
				break;
			case 4:
				BattleScreen.drawTargetCursor(gfx, 4);
				break;
			case 5:
				BattleScreen.drawTargetCursor(gfx, 5);
				break;
			default:
				break;
		}

		// The shared HUD comes last so that it covers the menu layer.
		BattleScreen.drawTopBar(gfx);
		BattleScreen.drawPhaseScene(gfx);
		BattleScreen.drawTeamCounts(gfx);
		gfx.setColor(16777215);
		BattleScreen.drawText(TextRenderer.loadString(4, GameUtil.scratchText), true, 4, true, BattleScreen.showHud, 0);
	}

	/**
	 * Draws a green range circle for building types 5 and 6. The stat 10 range is doubled for
	 * members, then tripled, and the radius is a quarter of the result.
	 */
	public static final void drawMarker(GraphicsWrapper gfx, int type, int x, int y) {
		if (type == 6 || type == 5) {
			int range = Board.getBuildingStat(Board.playerFaction, type, 10);
			if (Board.isMember) {
				range <<= 1;
			}

			// For example, range 40 becomes 120, so radius is 30. The box is 15 + 60 = 75 wide and
			// offset by 30 + 7 = 37, which puts the circle's centre near x,y.
			range *= 3;
			int radius = range >> 2;
			gfx.setColor(65280);
			gfx.drawArc(x - (radius + (radius >> 2)), y - (radius + (radius >> 2)), (radius >> 1) + (radius << 1), (radius >> 1) + (radius << 1), 0, 360);
		}
	}

	/**
	 * Draws the menu frame, and on top of it the tab sprite 9, 10 or 11 for the slot.
	 */
	private static void drawFrameBox(GraphicsWrapper gfx, int slot, boolean active) {
		Sprite res11 = GameData.sprites[11];
		res11.draw(8, Game.rightEdge, 40, 0);
		res11.draw(9 + slot, Game.rightEdge, 40, 0);
	}

	/**
	 * Draws the visible rows 29 pixels apart from y 75. Other rows go at menuX and the selected
	 * row at hudRightX. Locked entries use their base icon under a dark grid clipped to 32 by 32.
	 */
	private static void drawOptionList(GraphicsWrapper gfx, int slot, boolean active) {
		Sprite res11 = GameData.sprites[11];
		Sprite res13 = GameData.sprites[13];
		Sprite res29;
		if (Board.playerFaction == 0) {
			res29 = GameData.sprites[29];
		} else {
			res29 = GameData.sprites[30];
		}

		byte sel = BattleScreen.selection[slot];
		byte scroll = BattleScreen.scrollTop[slot];
		byte[] opts = BattleScreen.optionIds[slot];
		byte count = BattleScreen.optionCount[slot];
		int rowY = 75;
		// Icon frame base per slot: 16 for slot 0, 1 for slot 1 and 26 for slot 2. Faction 1 reads
		// the same frames from sprite set 30.
		int fBase = 0;
		if (slot == 0) {
			fBase = 16;
		} else if (slot == 1) {
			fBase = 1;
		} else if (slot == 2) {
			fBase = 26;
		}

		// The loop skips the selected row, which is drawn afterwards at its own x.
		for (int row = scroll; row < scroll + Game.rowsPerScreen; ++row) {
			if (row < count && row != sel) {
				if (opts[row] == 12 && slot == 0) {
					res13.draw(54, Game.menuX, rowY, 0);
				} else if (opts[row] >= 50) {
					// The clip keeps the grid overlay inside the icon cell and is reset to the
					// full screen afterwards.
					gfx.setClip(Game.menuX - 16, rowY - 16, 32, 32);
					res29.draw(fBase + opts[row] - 50, Game.menuX, rowY, 0);
					GameUtil.fillGridTiles(gfx, -1073741824, Game.menuX - 16, rowY - 16, 32, 32);
					gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				} else {
					res29.draw(fBase + opts[row], Game.menuX, rowY, 0);
				}
			}

			rowY += 29;
		}

		if (sel != -1) {
			int selY = 75 + (sel - scroll) * 29;
			if (opts[sel] == 12 && slot == 0) {
				res13.draw(54, Game.hudRightX, selY, 0);
			} else if (opts[sel] >= 50) {
				gfx.setClip(Game.hudRightX - 16, selY - 16, 32, 32);
				res29.draw(fBase + opts[sel] - 50, Game.hudRightX, selY, 0);
				GameUtil.fillGridTiles(gfx, -1073741824, Game.hudRightX - 16, selY - 16, 32, 32);
				gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			} else {
				res29.draw(fBase + opts[sel], Game.hudRightX, selY, 0);
			}
		}

		// The up and down arrows appear only while the list takes input (submode 0).
		if (active) {
			res11.draw(13, Game.rightButtonX, 59, 0);
			res11.draw(14, Game.rightButtonX, Game.bottomY, 0);
		}
	}

	/**
	 * Draws the info box beside the selected row. Locked entries show the label and the missing
	 * buildings. Unlocked powers show the label, red while cooling down. Buildings and units show
	 * the label, the cost and, for units, the detail string. The box widens in 14-pixel steps to
	 * fit the text.
	 */
	private static void drawOptionDetail(GraphicsWrapper gfx, int slot) {
		Sprite res11 = GameData.sprites[11];
		byte sel = BattleScreen.selection[slot];
		byte scroll = BattleScreen.scrollTop[slot];
		byte[] opts = BattleScreen.optionIds[slot];
		int detailKey = 0;
		if (sel == -1) {
			return;
		}

		int rowY = 75 + (sel - scroll) * 29;
		int labelBase = 0;
		int cost = 0;
		// Locked entries are stored as id + 50, so the offset is removed before any lookup.
		int id = opts[sel] < 50 ? (int) opts[sel] : opts[sel] - 50;
		// Only slot 1 has detail strings, picked by unit id. For ids not listed here detailKey
		// stays 0.
		if (slot == 1) {
			switch(id) {
				case 0:
				case 7:
				case 10:
				case 12:
					detailKey = 96;
					break;
				case 1:
					detailKey = 102;
					break;
				case 2:
				case 9:
					detailKey = 97;
					break;
				case 3:
					detailKey = 101;
					break;
				case 4:
					detailKey = 108;
					break;
				case 8:
				case 11:
					detailKey = 98;
					break;
				case 13:
					detailKey = 100;
					break;
				case 14:
					detailKey = 99;
					break;
				default:
					break;
			}
		}

		// Locked: valueText gets string 73 followed by Game.textBuffer after a name is loaded for
		// each missing building type.
		if (opts[sel] >= 50) {
			int requirements = 0;
			int bit = 0;
			switch(slot) {
				case 0:
					labelBase = 40 + Board.playerFaction * 10;
					requirements = Board.getBuildingStat(Board.playerFaction, id, 3);
					break;
				case 1:
					labelBase = 25;
					requirements = Board.getUnitStat(id, 24);
					break;
				case 2:
					labelBase = 63;
					requirements = Board.getPowerStat(id, 1);
					break;
				default:
					break;
			}

			// Building labels follow the faction's string block, 40 or 50, so faction 1 type 3
			// reads key 53.
			if (BattleScreen.cachedLabelKey != labelBase + id) {
				TextRenderer.loadString(labelBase + id, BattleScreen.labelText);
				BattleScreen.cachedLabelKey = labelBase + id;
			}

			BattleScreen.valueText = TextRenderer.loadString(73, BattleScreen.valueText);

			// list every required building that is still missing
			for (; requirements != 0; requirements >>= 1) {
				if ((requirements & 1) != 0 && Board.getTypeCount(6, bit, 0) == 0) {
					Game.textBuffer = TextRenderer.loadString(40 + Board.playerFaction * 10 + bit, Game.textBuffer);
				}

				++bit;
			}

			gfx.setColor(16711680);
			TextRenderer.setFont(Game.fonts[5]);
			BattleScreen.valueText = BattleScreen.valueText.append(Game.textBuffer);
			TextRenderer.loadString(detailKey, BattleScreen.detailText);
		} else {
			// Usable power: a single-row frame with the label only. It returns early, so no cost
			// line is drawn.
			if (slot == 2) {
				int maxWidth = Game.rightEdge - 20 - 10;
				if (BattleScreen.cachedLabelKey != 63 + id) {
					TextRenderer.loadString(63 + id, BattleScreen.labelText);
					BattleScreen.cachedLabelKey = 63 + id;
				}

				// Red while at least 14 ticks remain, white once the countdown is under 14.
				if (BattleScreen.cooldowns[id] / 14 != 0) {
					gfx.setColor(16711680);
					TextRenderer.setFont(Game.fonts[5]);
				} else {
					gfx.setColor(16777215);
					TextRenderer.setFont(Game.fonts[4]);
				}

				// Frame width: extra is the label width + 10 - 40, and segments is extra / 14 + 1.
				// For example, a 60-pixel label gives 3 segments and a 82-pixel frame.
				int boxWidth = TextRenderer.measureWidth(BattleScreen.labelText) + 10;
				int extra;
				if ((extra = boxWidth - 19 - 21) < 0) {
					extra = 0;
				}

				int segments = extra / 14 + 1;
				int frameWidth = 40 + segments * 14;
				int left = Game.rightEdge - 20 - frameWidth;
				int textY = rowY - TextRenderer.getLineHeight() / 2;
				int frameX = left + 19;
				res11.draw(57, frameX, rowY, 0);
				frameX += 7;

				for (int segment = 0; segment < segments; ++segment) {
					res11.draw(58, frameX, rowY, 0);
					frameX += 14;
				}

				frameX -= 7;
				res11.draw(59, frameX, rowY, 0);
				if (TextRenderer.measureWidth(BattleScreen.labelText) >= maxWidth) {
					TextRenderer.wrapText(BattleScreen.labelText, GameMenu.lineOffsets, maxWidth, (short) 124);
					gfx.setColor(16777215);
					TextRenderer.drawWrapped(BattleScreen.labelText, GameMenu.lineOffsets, 1, GameMenu.lineOffsets[0], left + frameWidth / 2, textY - TextRenderer.getLineHeight() / 2, 1);
				} else {
					TextRenderer.drawText(BattleScreen.labelText, left + frameWidth / 2 - Game.smallFont.stringWidth(BattleScreen.labelText.toString()) / 2, textY, 20);
				}

				gfx.setColor(16777215);
				TextRenderer.setFont(Game.fonts[4]);
				return;
			}

			if (slot == 0) {
				// The sell entry: id 12 gives key 75 - 12 + 12 = 75, and cost -1 hides the cost
				// line and centres the label.
				if (opts[sel] == 12) {
					labelBase = 75 - id;
					cost = -1;
				} else {
					labelBase = 40 + Board.playerFaction * 10;
					cost = Board.getBuildingStat(Board.playerFaction, id, 15);
				}
			} else if (slot == 1) {
				labelBase = 25;
				cost = Board.getUnitStat(id, 10);
			}

			// The label, the cost line and the unit detail are rebuilt only when the key changes,
			// so the cost is formatted once per selection rather than once per frame.
			if (BattleScreen.cachedLabelKey != labelBase + id) {
				TextRenderer.loadString(labelBase + id, BattleScreen.labelText);
				TextRenderer.loadString(74, BattleScreen.valueText);
				BattleScreen.valueText = GameUtil.appendDigits(BattleScreen.valueText, cost, 0);
				BattleScreen.cachedLabelKey = labelBase + id;
				if (slot == 1) {
					TextRenderer.loadString(detailKey, BattleScreen.detailText);
				}
			}

			// The text turns red when the cost cannot be paid. Slot 0 ignores hasPower.
			if (cost <= Board.playerMoney && (Board.hasPower(0) || slot == 0)) {
				gfx.setColor(16777215);
				TextRenderer.setFont(Game.fonts[4]);
			} else {
				gfx.setColor(16711680);
				TextRenderer.setFont(Game.fonts[5]);
			}
		}

		// Widths decide the frame size and whether any line wraps. Only slot 1 counts the detail
		// width.
		int labelWidth = TextRenderer.measureWidth(BattleScreen.labelText);
		int valueWidth = TextRenderer.measureWidth(BattleScreen.valueText);
		int detailWidth = TextRenderer.measureWidth(BattleScreen.detailText);
		int widest = labelWidth > valueWidth ? labelWidth : valueWidth;
		if (slot == 1) {
			widest = widest > detailWidth ? widest : detailWidth;
		}

		// The width is capped so that the frame never runs past the right edge minus 39.
		if (widest > Game.rightEdge - 20 - 19) {
			widest = Game.rightEdge - 20 - 19;
		}

		int extra;
		if ((extra = widest + 10 - 19 - 21) < 0) {
			extra = 0;
		}

		int segments = extra / 14 + 1;
		int frameWidth = 40 + segments * 14;
		int left = Game.rightEdge - 20 - frameWidth;
		int textY;
		// Without a cost, the label sits on the row's centre. Otherwise the text starts a full
		// line higher so that the second line fits.
		if (cost < 0) {
			textY = rowY - TextRenderer.getLineHeight() / 2;
		} else {
			textY = rowY - TextRenderer.getLineHeight();
		}

		int startFrame = 57;
		int middleFrame = 58;
		int endFrame = 59;
		int maxWidth = Game.rightEdge - 20 - 10;
		// True when at least two of the three texts are wider than maxWidth. The box then uses the
		// taller frame set 100 to 102 and the text starts a line higher.
		boolean twoTooWide = labelWidth > maxWidth && valueWidth > maxWidth || labelWidth > maxWidth && detailWidth > maxWidth || valueWidth > maxWidth && detailWidth > maxWidth;
		if (labelWidth > maxWidth || valueWidth > maxWidth || detailWidth > maxWidth) {
			startFrame = 97;
			middleFrame = 98;
			endFrame = 99;
			if (twoTooWide) {
				startFrame = 100;
				middleFrame = 101;
				endFrame = 102;
			}
		}

		// The frame is three rows tall, at rowY - 15, rowY and rowY + 15, each made of a start
		// piece, the middle segments and an end piece.
		int frameX = left + 19;
		res11.draw(startFrame, frameX, rowY - 15, 0);
		res11.draw(startFrame, frameX, rowY + 15, 0);
		res11.draw(startFrame, frameX, rowY, 0);
		frameX += 7;

		for (int segment = 0; segment < segments; ++segment) {
			res11.draw(middleFrame, frameX, rowY - 15, 0);
			res11.draw(middleFrame, frameX, rowY + 15, 0);
			res11.draw(middleFrame, frameX, rowY, 0);
			frameX += 14;
		}

		frameX -= 7;
		res11.draw(endFrame, frameX, rowY - 15, 0);
		res11.draw(endFrame, frameX, rowY + 15, 0);
		res11.draw(endFrame, frameX, rowY, 0);
		// Slot 1 stacks label, detail and then cost, with the cost two lines down. The other slots
		// put the cost one line under the label.
		int valueLine = 1;
		int lineHeight = TextRenderer.getLineHeight() - 2;
		if (slot == 1) {
			textY -= lineHeight >> 1;
			valueLine = 2;
		}

		if (twoTooWide) {
			textY -= lineHeight;
		}

		// A label that is too wide is wrapped to maxWidth and pushes the lines below it down by
		// one line.
		int centerX = left + frameWidth / 2;
		if (labelWidth > maxWidth) {
			TextRenderer.wrapText(BattleScreen.labelText, GameMenu.lineOffsets, maxWidth, (short) 124);
			if (slot != 1) {
				textY -= lineHeight >> 1;
			}

			gfx.setColor(16777215);
			TextRenderer.drawWrapped(BattleScreen.labelText, GameMenu.lineOffsets, 1, GameMenu.lineOffsets[0], centerX, textY, 1);
			textY += lineHeight;
		} else {
			TextRenderer.drawText(BattleScreen.labelText, centerX - Game.smallFont.stringWidth(BattleScreen.labelText.toString()) / 2, textY, 20);
		}

		// The cost and detail are drawn only when there is a cost. The same extra line is added
		// before the cost line and taken back after it whenever the detail wraps.
		if (cost >= 0) {
			if (valueWidth > maxWidth) {
				TextRenderer.wrapText(BattleScreen.valueText, GameMenu.lineOffsets, maxWidth, (short) 124);
				if (detailWidth > maxWidth) {
					textY += lineHeight;
				}

				gfx.setColor(16777215);
				TextRenderer.drawWrapped(BattleScreen.valueText, GameMenu.lineOffsets, 1, GameMenu.lineOffsets[0], centerX, textY + valueLine * lineHeight, 1);
				if (detailWidth > maxWidth) {
					textY -= lineHeight;
				}
			} else {
				if (detailWidth > maxWidth) {
					textY += lineHeight;
				}

				TextRenderer.drawText(BattleScreen.valueText, centerX - Game.smallFont.stringWidth(BattleScreen.valueText.toString()) / 2, textY + valueLine * lineHeight, 20);
				if (detailWidth > maxWidth) {
					textY -= lineHeight;
				}
			}

			if (slot == 1) {
				if (detailWidth > maxWidth) {
					TextRenderer.wrapText(BattleScreen.detailText, GameMenu.lineOffsets, maxWidth, (short) 124);
					gfx.setColor(16777215);
					TextRenderer.drawWrapped(BattleScreen.detailText, GameMenu.lineOffsets, 1, GameMenu.lineOffsets[0], centerX, textY + lineHeight, 1);
				} else {
					TextRenderer.drawText(BattleScreen.detailText, centerX - Game.smallFont.stringWidth(BattleScreen.detailText.toString()) / 2, textY + lineHeight, 20);
				}
			}

			gfx.setColor(16777215);
			TextRenderer.setFont(Game.fonts[4]);
		}
	}

	/**
	 * Puts the squad markers beside the selected menu row, using the row spacing from
	 * drawOptionList.
	 */
	private static void drawSlotLine(GraphicsWrapper gfx) {
		int y = 75 + (BattleScreen.selection[BattleScreen.selectedSlot] - BattleScreen.scrollTop[BattleScreen.selectedSlot]) * 29;
		BattleScreen.drawSquadMarker(Game.panelX, y, BattleScreen.cursor, gfx);
	}

	/**
	 * Draws squad markers 1 and 2, 15 pixels apart. Markers other than squad are dimmed with a grid
	 * overlay, and the marker for squad uses the next sprite frame.
	 */
	private static void drawSquadMarker(int x, int y, int squad, GraphicsWrapper gfx) {
		Sprite res11 = GameData.sprites[11];
		int top;
		// For example, y 100 gives markers at 92 and 107, the top arrow at 82 and the bottom arrow
		// at 117.
		int markerY = top = y - 13 + 5;
		int marker = 1;

		for (; marker < 3; markerY += 15) {
			if (marker != squad) {
				res11.draw(18 + marker * 2, x, markerY, 0);
				gfx.setClip(x - 13, markerY - 6, 26, 12);
				GameUtil.fillGridTiles(gfx, -1728053248, x - 13, markerY - 6, 26, 12);
				gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			}

			++marker;
		}

		// The chosen squad's marker is drawn on top using the frame after its normal one, 21 or
		// 23.
		res11.draw(18 + squad * 2 + 1, x, top + (squad - 1) * 15, 0);
		res11.draw(13, x, top - 10, 0);
		res11.draw(14, x, markerY - 15 + 10, 0);
	}

	/**
	 * Outlines the cells where buildingType may go: terrain 1, or terrain 6 under a block with bit
	 * 8 for type 2. A cell gets an edge line and a dark fill on each side that touches other
	 * terrain. The outermost ring of cells is skipped so that every neighbour lookup stays on the
	 * map.
	 */
	private static void drawBuildableArea(GraphicsWrapper gfx) {
		gfx.setColor(65280);
		int tileType = 1;
		if (BattleScreen.buildingType == 2) {
			tileType = 6;
		}

		for (int row = 1; row < TileMap.rows - 1; ++row) {
			for (int col = 1; col < TileMap.columns - 1; ++col) {
				// Second byte of the two-byte entry for the 4 by 4 cell block holding this cell.
				// The shift doubles the block index.
				byte block = TileMap.tileBytes[(row / 4 * TileMap.tileCols + col / 4 << 1) + 1];

				// Only the low 7 bits of the terrain byte are compared.
				if ((TileMap.cellTerrain[row * TileMap.columns + col] & 127) == tileType && ((block & 8) != 0 || BattleScreen.buildingType != 2)) {
					boolean fill = true;
					int neighbour;
					// Terrain 12 counts as the same region, so no edge is drawn toward it. Each
					// edge cell is filled once, whichever side is found first.
					if ((neighbour = TileMap.cellTerrain[row * TileMap.columns + (col - 1)] & 127) != tileType && neighbour != 12) {
						gfx.drawLine(col * 6 - CameraController.curX + Game.offsetX, row * 6 - CameraController.curY + Game.topBarHeight, col * 6 - CameraController.curX + Game.offsetX, (row + 1) * 6 - CameraController.curY + Game.topBarHeight);
						gfx.setColor(52224);
						gfx.fillRect(col * 6 - CameraController.curX + Game.offsetX, row * 6 - CameraController.curY + Game.topBarHeight, 6, 6);
						fill = false;
					}

					if ((neighbour = TileMap.cellTerrain[row * TileMap.columns + (col + 1)] & 127) != tileType && neighbour != 12) {
						gfx.drawLine((col + 1) * 6 - CameraController.curX + Game.offsetX, row * 6 - CameraController.curY + Game.topBarHeight, (col + 1) * 6 - CameraController.curX + Game.offsetX, (row + 1) * 6 - CameraController.curY + Game.topBarHeight);
						if (fill) {
							gfx.setColor(52224);
							gfx.fillRect(col * 6 - CameraController.curX + Game.offsetX, row * 6 - CameraController.curY + Game.topBarHeight, 6, 6);
							fill = false;
						}
					}

					if ((neighbour = TileMap.cellTerrain[(row - 1) * TileMap.columns + col] & 127) != tileType && neighbour != 12) {
						gfx.drawLine(col * 6 - CameraController.curX + Game.offsetX, row * 6 - CameraController.curY + Game.topBarHeight, (col + 1) * 6 - CameraController.curX + Game.offsetX, row * 6 - CameraController.curY + Game.topBarHeight);
						if (fill) {
							gfx.setColor(52224);
							gfx.fillRect(col * 6 - CameraController.curX + Game.offsetX, row * 6 - CameraController.curY + Game.topBarHeight, 6, 6);
							fill = false;
						}
					}

					if ((neighbour = TileMap.cellTerrain[(row + 1) * TileMap.columns + col] & 127) != tileType && neighbour != 12) {
						gfx.drawLine(col * 6 - CameraController.curX + Game.offsetX, (row + 1) * 6 - CameraController.curY + Game.topBarHeight, (col + 1) * 6 - CameraController.curX + Game.offsetX, (row + 1) * 6 - CameraController.curY + Game.topBarHeight);
						if (fill) {
							gfx.setColor(52224);
							gfx.fillRect(col * 6 - CameraController.curX + Game.offsetX, row * 6 - CameraController.curY + Game.topBarHeight, 6, 6);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the footprint snapped to 6-pixel cells, green where isPlaceable passes and red where
	 * it fails. Each cell code above 4 paints a 3 by 3 block of cells around it.
	 */
	private static void drawBuildingFootprint(GraphicsWrapper gfx) {
		int x = SelectionController.cursorX;
		int y = SelectionController.cursorY;
		if (BattleScreen.cursorOverride) {
			x = targetX;
			y = targetY;
		}
		// The footprint origin snaps to the 6-pixel grid after the frame offset is applied; for
		// example, x 100 with buildingMapOffsetX -10 gives cell 15 at pixel 90.
		int cellX = (x + buildingMapOffsetX) / 6;
		int cellY = (y + buildingMapOffsetY) / 6;
		int startX = cellX * 6;
		int cellTop = cellY * 6;
		int index = 0;
		int color = 65280;
		if (!BattleScreen.isPlaceable(x, y)) {
			color = 16711680;
		}

		gfx.setColor(color);
		for (int row = 0; row < buildingMapHeight; ++row) {
			int cellLeft = startX;

			for (int col = 0; col < buildingMapWidth; ++col) {
				// Neighbouring blocks overlap, which gives a solid area with a one-cell margin.
				if (buildingMap[index] > 4) {
					for (int px = cellLeft - 6; px <= cellLeft + 6; px += 6) {
						for (int py = cellTop - 6; py <= cellTop + 6; py += 6) {
							gfx.fillRect(px - CameraController.curX + Game.offsetX, py - CameraController.curY + Game.topBarHeight, 6, 6);
						}
					}
				}

				cellLeft += 6;
				++index;
			}

			cellTop += 6;
		}
	}

	/**
	 * Draws the selection cursor and, in submode 3, the reach of pickAction around it. Nothing
	 * more is drawn while classifyAction is 2.
	 */
	private static void drawTargetCursor(GraphicsWrapper gfx, int subMode) {
		SelectionController.render(gfx);
		if (SelectionController.classifyAction() == 2) {
			return;
		}
		if (subMode == 3) {
			int radius;
			switch(BattleScreen.pickAction) {
				case 0:
					gfx.setColor(16711680);
					// Powers 0 and 5 use three quarters of stat 4 as the radius, power 2 uses the
					// full stat, power 4 uses stat 3 in white, and power 3 uses a fixed 60.
					radius = Board.getPowerStat(0, 4) * 3 >> 2;
					gfx.drawArc(Game.offsetX + SelectionController.cursorX - CameraController.curX - radius, Game.topBarHeight + SelectionController.cursorY - CameraController.curY - radius, radius << 1, radius << 1, 0, 360);
					return;
				case 1:
					// The direction is measured from a base point scaled from the map size, and it
					// picks which facing of the animation follows the cursor.
					int baseX = SelectionController.cursorX / (TileMap.pixelWidth >> 1) * TileMap.pixelWidth;
					int baseY = SelectionController.cursorY / (TileMap.pixelHeight >> 1) * TileMap.pixelHeight;
					int direction = GameUtil.directionIndex(SelectionController.cursorX - baseX, SelectionController.cursorY - baseY, 0);
					int mirror = 0;
					Sprite res13 = GameData.sprites[13];

					// The four axis-aligned results 0, 4, 8 and 12 are nudged by one toward the
					// side the cursor is on, so they land on odd facings.
					switch(direction) {
						case 0:
							if (SelectionController.cursorX > baseX) {
								direction = 15;
							} else {
								direction = 1;
							}
							break;
						case 4:
							if (SelectionController.cursorY > baseY) {
								direction = 3;
							} else {
								direction = 5;
							}
							break;
						case 8:
							if (SelectionController.cursorX >= baseX) {
								direction = 9;
							} else {
								direction = 7;
							}
							break;
						case 12:
							if (SelectionController.cursorY > baseY) {
								direction = 13;
							} else {
								direction = 11;
							}
							break;
						default:
							break;
					}

					// directions past 8 reuse the mirrored animation
					if (direction > 8) {
						direction = 16 - direction;
						mirror = 1;
					}

					// Facings past 8 mirror the facing 16 - d. For example, 13 becomes 3 with
					// mirror set, so only animations 22 to 30 are used.
					int anim = 22 + direction;
					if (BattleScreen.animId != anim) {
						BattleScreen.animId = anim;
						BattleScreen.animFrame = 0;
						BattleScreen.animTicks = res13.getFrameDuration(BattleScreen.animId, BattleScreen.animFrame);
					} else {
						--BattleScreen.animTicks;
					}

					// Frames advance as their duration runs out and wrap to frame 0 after the last
					// one.
					if (BattleScreen.animTicks <= 0) {
						++BattleScreen.animFrame;
						if (BattleScreen.animFrame >= res13.getFrameCount(BattleScreen.animId)) {
							BattleScreen.animFrame = 0;
						}

						BattleScreen.animTicks = res13.getFrameDuration(BattleScreen.animId, BattleScreen.animFrame);
					}

					res13.drawAnimFrame(BattleScreen.animId, BattleScreen.animFrame, SelectionController.cursorX - CameraController.curX + Game.offsetX, SelectionController.cursorY - CameraController.curY + Game.topBarHeight, mirror);
					return;
				case 2:
					radius = Board.getPowerStat(2, 4);
					gfx.setColor(16711680);
					gfx.drawArc(Game.offsetX + SelectionController.cursorX - CameraController.curX - radius, Game.topBarHeight + SelectionController.cursorY - CameraController.curY - radius, radius << 1, radius << 1, 0, 360);
					return;
				case 3:
					gfx.setColor(16711680);
					gfx.drawArc(Game.offsetX + SelectionController.cursorX - CameraController.curX - 60, Game.topBarHeight + SelectionController.cursorY - CameraController.curY - 60, 120, 120, 0, 360);
					return;
				case 4:
					radius = Board.getPowerStat(4, 3);
					gfx.setColor(16777215);
					gfx.drawArc(Game.offsetX + SelectionController.cursorX - CameraController.curX - radius, Game.topBarHeight + SelectionController.cursorY - CameraController.curY - radius, radius << 1, radius << 1, 0, 360);
					return;
				case 5:
					gfx.setColor(16711680);
					radius = Board.getPowerStat(5, 4) * 3 >> 2;
					gfx.drawArc(Game.offsetX + SelectionController.cursorX - CameraController.curX - radius, Game.topBarHeight + SelectionController.cursorY - CameraController.curY - radius, radius << 1, radius << 1, 0, 360);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Starts a build only when the type is affordable and playerUnitCount is below playerUnitLimit. A builder
	 * still on cooldown, or no builder at all, leaves everything unchanged.
	 */
	private static void tryStartBuild() {
		// The cost is stat 10 of the selected type. The builder is looked up by ability, and its
		// cooldown is keyed by team and building type.
		byte type = BattleScreen.optionIds[BattleScreen.selectedSlot][BattleScreen.selection[BattleScreen.selectedSlot]];
		if (Board.getUnitStat(type, 10) <= Board.playerMoney && Board.playerUnitCount < Board.playerUnitLimit) {
			Building builder = Board.findBuildingWithAbility(type, 0);
			if (builder != null && Board.cooldowns[builder.team][builder.type] > 0) {
				return;
			}

			if (builder != null) {
				builder.startBuild(type);
			}
		}
	}

	/**
	 * Checks the footprint's cells marked 12 at the cursor plus the footprint offset. For type 2,
	 * each such cell must be terrain 6 under a block with bit 8. For other types, each such cell
	 * and its 8 neighbours must be terrain 1.
	 */
	private static boolean isPlaceable(int x, int y) {
		int cellX = (x + BattleScreen.buildingMapOffsetX) / 6;
		int cellY = (y + BattleScreen.buildingMapOffsetY) / 6;
		int index = 0;
		if (BattleScreen.buildingType == 2) {
			for (int row = 0; row < BattleScreen.buildingMapHeight; ++row) {
				for (int col = 0; col < BattleScreen.buildingMapWidth; ++col) {
					if (BattleScreen.buildingMap[index] == 12) {
						if (TileMap.getCellTerrain(cellX + col, cellY + row) != 6) {
							return false;
						}

						// The same block byte that drawBuildableArea tests.
						byte block = TileMap.tileBytes[((cellY + row) / 4 * TileMap.tileCols + (cellX + col) / 4 << 1) + 1];
						if ((block & 8) == 0 && BattleScreen.buildingType == 2) {
							return false;
						}
					}

					++index;
				}
			}

			return true;
		}

		// Example: a 2 by 2 footprint of code 12 needs a 4 by 4 patch of terrain 1, because every
		// cell needs a one-cell margin.
		for (int row = 0; row < BattleScreen.buildingMapHeight; ++row) {
			for (int col = 0; col < BattleScreen.buildingMapWidth; ++col) {
				if (BattleScreen.buildingMap[index] == 12) {
					for (int dx = -1; dx <= 1; ++dx) {
						for (int dy = -1; dy <= 1; ++dy) {
							if (TileMap.getCellTerrain(cellX + col + dx, cellY + row + dy) != 1) {
								return false;
							}
						}
					}
				}

				++index;
			}
		}

		return true;
	}

	/**
	 * Checks cost, building cap, cooldown and footprint before spawning, and type 2 spawns at the
	 * nearest ore. Returns true once those checks pass, even if spawnBuilding returns null.
	 */
	private static boolean tryPlaceBuilding() {
		// Checked in order: cost, building count, the player's cooldown and the footprint. Each
		// failure returns false, so the menu stays in placement.
		if (Board.getBuildingStat(Board.playerFaction, BattleScreen.buildingType, 15) > Board.playerMoney) {
			return false;
		}

		if (Board.playerBuildingCount >= Board.playerBuildingLimit) {
			return false;
		}

		if (Board.cooldowns[0][0] > 0) {
			return false;
		}

		// The ore snap from handleInput takes the place of the cursor for the check.
		int x = SelectionController.cursorX;
		int y = SelectionController.cursorY;
		if (BattleScreen.cursorOverride) {
			x = targetX;
			y = targetY;
		}

		if (!BattleScreen.isPlaceable(x, y)) {
			return false;
		}

		// Type 2 is spawned at the ore, one pixel under its position.
		if (BattleScreen.buildingType == 2) {
			GameEntity nearest;
			if ((nearest = Board.findNearestOre(x, y, 64)) == null) {
				return false;
			}
			x = nearest.posX;
			y = nearest.posY + 1;
		}

		Building placed;
		if ((placed = Board.spawnBuilding(BattleScreen.buildingType, x, y, 0, Board.playerFaction)) != null) {
			if (placed.team == 0) {
				// The cost is charged to the team the spawned building belongs to, and the placed
				// building's level is used to read the cost.
				Board.playerMoney -= Board.getBuildingStat(placed.level, BattleScreen.buildingType, 15);
				++Board.statCounters[0];
			} else if (placed.team == 1) {
				Board.enemyMoney -= Board.getBuildingStat(placed.level, BattleScreen.buildingType, 15);
				++Board.statCounters[1];
			}
		}

		return true;
	}

	/**
	 * Handles free selection in state 1. Key 32 is used four ways: a double tap centres the camera
	 * on the active squad's leader, a long hold opens the squad picker, a short tap cycles squads,
	 * and a slot key opens the menu when any slot lists an id above 0.
	 */
	public static final void updateSelection() {
		int mask = 393344;

		// holdFrames below 6 means the last release was fewer than 6 updates ago. For example,
		// release, then press again 3 updates later.
		if (GameScreen.isPressed(32)) {
			BattleScreen.pressTimer = 0;
			// The camera is clamped so that the view stays on the map. For example, a leader at x
			// 50 with a 240-wide view gives -70, which becomes 0.
			if (BattleScreen.holdFrames < 6) {
				GameEntity unit;
				if (Board.getSquadLeader(Board.activeSquad) != -1 && (unit = (Unit) Board.entityById(Board.getSquadLeader(Board.activeSquad))) != null) {
					int camX = unit.posX - (Game.usableWidth >> 1);
					int camY = unit.posY - (Game.usableHeight >> 1);
					if (camX < 0) {
						camX = 0;
					}

					if (camX > TileMap.pixelWidth - Game.usableWidth) {
						camX = TileMap.pixelWidth - Game.usableWidth;
					}

					if (camY < 0) {
						camY = 0;
					}

					if (camY > TileMap.pixelHeight - Game.usableHeight) {
						camY = TileMap.pixelHeight - Game.usableHeight;
					}

					CameraController.setTarget(camX, camY);
				}

				BattleScreen.scrolling = true;
				BattleScreen.holdFrames = 6;
			} else {
				BattleScreen.holdFrames = 0;
			}
		}

		// The count starts on the update of the press, so even a one-update tap ends with
		// pressTimer above 0.
		if (GameScreen.isHeld(32)) {
			if (!BattleScreen.scrolling) {
				++BattleScreen.pressTimer;
				// pressTimer is zeroed so that the release that follows does not also cycle
				// squads.
				if (BattleScreen.pressTimer > 16 && SelectionController.hasSelection && !BattleScreen.squadChangeBlocked) {
					BattleScreen.pressTimer = 0;
					BattleScreen.setState(3, true);
				}
			}
		} else {
			// Counts updates since the last release, up to 6.
			++BattleScreen.holdFrames;
			if (BattleScreen.holdFrames > 6) {
				BattleScreen.holdFrames = 6;
			}
		}

		// A short tap moves activeSquad to the next of 1 and 2 that has a leader, then refreshes
		// the selection.
		if (GameScreen.isReleased(32)) {
			if (!BattleScreen.scrolling && BattleScreen.pressTimer > 0 && BattleScreen.hasOtherSquad()) {
				// The loop stops only on a squad that has a leader, and hasOtherSquad is checked
				// first.
				do {
					++Board.activeSquad;
					if (Board.activeSquad >= 3) {
						Board.activeSquad = 1;
					}
				} while (Board.getSquadLeader(Board.activeSquad) == -1);

				SelectionController.refreshSelection();
			}

			BattleScreen.scrolling = false;
			BattleScreen.pressTimer = 0;
		}

		SelectionController.update();

		// Slots are tested in order 1, 0, 2 only to stop early. The menu opens when any of them
		// lists an id above 0.
		if (GameScreen.isPressed(mask)) {
			boolean hasOption = false;
			byte[] options = BattleScreen.optionIds[1];
			byte count = BattleScreen.optionCount[1];

			for (int i = 0; i < count; ++i) {
				if (options[i] > 0) {
					hasOption = true;
					break;
				}
			}

			if (!hasOption) {
				options = BattleScreen.optionIds[0];
				count = BattleScreen.optionCount[0];

				for (int i = 0; i < count; ++i) {
					if (options[i] > 0) {
						hasOption = true;
						break;
					}
				}
			}

			if (!hasOption) {
				options = BattleScreen.optionIds[2];
				count = BattleScreen.optionCount[2];

				for (int i = 0; i < count; ++i) {
					if (options[i] > 0) {
						hasOption = true;
						break;
					}
				}
			}

			if (hasOption) {
				BattleScreen.setState(2, true);
			}
		}
	}

	/**
	 * Draws the free-selection view: cursor, top bar, minimap, counters, the squad-cycle hint when
	 * another squad exists, the unit prompt and the power countdowns.
	 */
	public static final void renderFull(GraphicsWrapper gfx) {
		Sprite res11 = GameData.sprites[11];
		SelectionController.render(gfx);
		BattleScreen.drawTopBar(gfx);
		BattleScreen.drawPhaseScene(gfx);
		BattleScreen.drawTeamCounts(gfx);
		gfx.setColor(0xFFFFFF);
		TextRenderer.setFont(Game.fonts[4]);
		if (BattleScreen.hasOtherSquad()) {
			gfx.setColor(0xFFFFFF);
			BattleScreen.drawText(TextRenderer.loadString(9, Game.textBuffer), true, 4, true, BattleScreen.showHud, 0);
		}

		byte[] options = BattleScreen.optionIds[1];
		byte count = BattleScreen.optionCount[1];
		boolean hasOption = false;

		for (int i = 0; i < count; ++i) {
			if (options[i] > 0) {
				hasOption = true;
				break;
			}
		}

		// Prompt sprite 60 appears below the play area only while slot 1 lists an id above 0 and
		// buildHintActive is off.
		if (hasOption && !BattleScreen.buildHintActive) {
			res11.drawAnchored(60, Game.offsetX + (Game.usableWidth >> 1) - 4,
					Game.topBarHeight + Game.usableHeight, 0, 32);
		}
		BattleScreen.drawCooldownsRows(gfx);
	}

	/**
	 * Draws the squad markers at the cursor, clamped to x 32 to usableWidth - 32 and y 96 to
	 * usableHeight - 64. The upper bounds are applied last, so they win on small screens.
	 */
	private static void drawCursorWindow(GraphicsWrapper gfx) {
		int x = Game.offsetX + SelectionController.cursorX - CameraController.curX;
		int y = Game.topBarHeight + SelectionController.cursorY - CameraController.curY;
		if (x < 32) {
			x = 32;
		}

		if (x > Game.usableWidth - 32) {
			x = Game.usableWidth - 32;
		}

		if (y < 96) {
			y = 96;
		}

		if (y > Game.usableHeight - 64) {
			y = Game.usableHeight - 64;
		}

		BattleScreen.drawSquadMarker(x, y, Board.activeSquad, gfx);
	}

	/**
	 * Draws each usable power's icon and countdown from x 133, 38 pixels apart. The countdown is
	 * ticks / 14, shown as minutes:seconds, so 854 ticks shows 1:01.
	 */
	private static void drawCooldownsRows(GraphicsWrapper gfx) {
		Sprite res29;
		if (Board.playerFaction == 0) {
			res29 = GameData.sprites[29];
		} else {
			res29 = GameData.sprites[30];
		}

		int x = 178;
		byte[] options = BattleScreen.optionIds[2];
		byte count = BattleScreen.optionCount[2];

		for (int i = 0; i < count; ++i) {
			byte id;
			if ((id = options[i]) < 50) {
				// Within the last 70 ticks the font alternates every 5 ticks, for example font 5
				// at 35 and font 4 at 38.
				if (BattleScreen.cooldowns[id] <= 70 && BattleScreen.cooldowns[id] % 10 < 5) {
					gfx.setColor(0xff0000);
					TextRenderer.setFont(Game.fonts[5]);
				} else {
					gfx.setColor(0xff0000);
					TextRenderer.setFont(Game.fonts[4]);
				}

				res29.draw(32 + id, x - 45, 38, 0);
				GameUtil.drawTextLine(BattleScreen.cooldowns[id] / 14 / 60, BattleScreen.cooldowns[id] / 14 % 60, ":", x - 8 - 45, 53, 0, 2);
				x += 38;
				gfx.setColor(0xffffff);
				TextRenderer.setFont(Game.fonts[4]);
			}
		}
	}

	private static void drawChangeSquad(GraphicsWrapper gfx) {
		System.out.println("ChangeSquad_Draw");
		BattleScreen.drawCursorWindow(gfx);
	}

	/**
	 * Handles state 3. Key 32 cancels, the two step keys move activeSquad between 1 and 2, and
	 * confirm refreshes the target while the chosen squad is active. Both exits restore
	 * savedSquad.
	 */
	private static void handleSquadChange() {
		if (GameScreen.isPressed(32)) {
			Board.activeSquad = BattleScreen.savedSquad;
			BattleScreen.setState(1, true);
			GameScreen.resetKeys(1);
		} else if (GameScreen.isPressed(513)) {
			if (Board.activeSquad > 1) {
				--Board.activeSquad;
			}
		} else if (GameScreen.isPressed(32770)) {
			if (Board.activeSquad < 2) {
				++Board.activeSquad;
			}
		} else if (GameScreen.isReleased(4112)) {
			// refreshTarget runs before the restore, so it sees the squad that was picked.
			SelectionController.refreshTarget();
			Board.activeSquad = BattleScreen.savedSquad;
			BattleScreen.setState(1, true);
			GameScreen.resetKeys(1);
		}
	}

	/**
	 * True when some squad from 0 to 2, other than the active one, has a leader.
	 */
	private static boolean hasOtherSquad() {
		for (int squad = 0; squad < 3; ++squad) {
			if (squad != Board.activeSquad && Board.getSquadLeader(squad) != -1) {
				return true;
			}
		}

		return false;
	}

	public static final void suspend() {
		BattleScreen.suspended = true;
	}

	public static final void resume() {
		BattleScreen.suspended = false;
	}

	/**
	 * Moves fadeOffset 6 toward 24 while suspended and toward 0 otherwise, so it takes four
	 * updates to fully close or open.
	 */
	public static final void updateFade() {
		if (BattleScreen.suspended) {
			if (BattleScreen.fadeOffset < 24) {
				BattleScreen.fadeOffset += 6;
			}

			if (BattleScreen.fadeOffset > 24) {
				BattleScreen.fadeOffset = 24;
			}
		} else {
			if (BattleScreen.fadeOffset > 0) {
				BattleScreen.fadeOffset -= 6;
			}

			if (BattleScreen.fadeOffset < 0) {
				BattleScreen.fadeOffset = 0;
			}
		}
	}

	/**
	 * Draws black bars fadeOffset tall at the top and bottom of the screen, each usableWidth wide.
	 */
	public static final void drawFade(GraphicsWrapper gfx) {
		if (BattleScreen.fadeOffset <= 0) {
			return;
		}
		gfx.setColor(0);
		gfx.fillRect(0, 0, Game.usableWidth, BattleScreen.fadeOffset);
		gfx.fillRect(0, Game.screenHeight - BattleScreen.fadeOffset, Game.usableWidth, BattleScreen.fadeOffset);
	}

	/**
	 * Sets the sprite text colour from fontSel, selects that font and draws the text at the
	 * bottom-left or bottom-right corner. fontSel values without a colour branch keep the previous
	 * colour.
	 */
	public static final void drawText(TextBuffer text, boolean leftAligned, int fontSel, boolean outlined, boolean visible, int yOffset) {
		if (fontSel == 0 || fontSel == 4) {
			Sprite.getInstance().setColor(16777215);
		} else if (fontSel == 1 || fontSel == 5) {
			Sprite.getInstance().setColor(16711680);
		} else if (fontSel == 2) {
			Sprite.getInstance().setColor(255);
		} else if (fontSel == 3) {
			Sprite.getInstance().setColor(12303291);
		} else if (fontSel == 6) {
			Sprite.getInstance().setColor(13421772);
		} else if (fontSel == 7) {
			Sprite.getInstance().setColor(16095496);
		} else if (fontSel == 8) {
			Sprite.getInstance().setColor(3324163);
		}

		TextRenderer.setFont(Game.fonts[fontSel]);
		// Left text is drawn at x 1 with anchor 36. Right text is drawn at the screen's right edge
		// minus 1 with anchor 40, one pixel lower.
		if (leftAligned) {
			TextRenderer.drawText(text, 1, Game.screenHeight - 1 + yOffset, 36);
		} else {
			TextRenderer.drawText(text, Game.screenWidth - 1, Game.screenHeight + yOffset, 40);
		}
	}
}
