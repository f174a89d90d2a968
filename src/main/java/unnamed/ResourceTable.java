package unnamed;

public final class ResourceTable {
	public static int[][] groups;
	public static int[] cooldowns;
	public static boolean attackResponseEnabled;
	public static int scriptContext;
	public static int timer;
	public static boolean scriptEnabled;

	public static final void init() {
		groups = new int[64][4];
		cooldowns = new int[6];
		reset();
	}

	public static final void reset() {
		for (int i = 0; i < 64; i++) {
			groups[i][0] = 0;
			groups[i][1] = 0;
			groups[i][2] = 0;
			groups[i][3] = -1;
		}

		timer = 0;
		scriptContext = -1;
	}

	public static final void tick() {
		timer++;

		for (int i = 0; i < 6; i++) {

			if (cooldowns[i] > 0 && Board.hasPower( 0) && BattleScreen.state < 4)
				--cooldowns[i];
		}

		if (timer >= 8) {
			process();

			if (scriptContext >= 0 && scriptEnabled && (ScriptState.states[scriptContext] != null)
					&& (ScriptState.states[scriptContext][2] == ScriptState.OWNED))
				ScriptState.nextStep(scriptContext);

			timer = 0;
		}
	}

	public static final boolean process() {
		// Clearing the per-pass counter first is required: the loop below adds one per idle
		// member every pass, so without the reset, stale counts from earlier passes would trigger
		// the chain before the whole group is idle.
		for (int i = 0; i < 64; i++)
			if ((groups[i][0] > 0) && (groups[i][2] > 0))
				groups[i][2] = 0;

		if (attackResponseEnabled)
			respondToAttacks();

		for (int i = 0; i < 64; i++) {

			if (Board.entityActive[i] == 1) {
				Unit unit = (Unit) Board.entities[i];

				if ((unit.mode > 0) && (unit.team == 1) && (groups[unit.mode][0] > 0)
						&& (groups[unit.mode][1] == 1) && (unit.orderType == 1) && (unit.targetId < 0)) {
					int slot;
					groups[unit.mode][2]++;
					// The chain advances only once the idle-member count reaches the member count
					// in groups[g][0]. For example, 5 members need 5 idle units in the same pass.
					if (groups[unit.mode][2] >= groups[unit.mode][0]) {

						short chainId;
						// Each failed link clears groups[g][1], so the group stops being checked
						// until assignOrder sets it to 1 again. A key of -1 or 0 never chains.
						if (groups[unit.mode][3] > 0) {

							if ((slot = SaveSlots.findPath(groups[unit.mode][3])) != -1) {

								// Follow the chain to the next waypoint slot
								if ((chainId = SaveSlots.paths[slot + 3]) > 0) {

									if ((slot = SaveSlots.findPath(chainId)) != -1) {

										assignOrder( unit.mode, chainId, SaveSlots.paths[slot + 1], SaveSlots.paths[slot + 2], -1);

										unit.showOrderLines = false;
									} else {

										groups[unit.mode][1] = 0;
									}
								} else {

									groups[unit.mode][1] = 0;
								}
							} else {

								groups[unit.mode][1] = 0;
							}
						} else {

							groups[unit.mode][1] = 0;
						}
					}
				}
			}
		}

		return false;
	}

	public static final void assignOrder(int group, int recordKey,
										 int targetX, int targetY, int orderFilter) {

		if (group <= 0)
			return;

		if (recordKey > 0) {
			int slot;
			if ((slot = SaveSlots.findPath(recordKey)) != -1) {
				targetX = SaveSlots.paths[slot + 1];
				targetY = SaveSlots.paths[slot + 2];
			}
		}

		Board.findUnitsCenter(group, 1);

		for (int i = 0; i < 64; i++) {

			if (Board.entityActive[i] == 1) {
				Unit unit = (Unit) Board.entities[i];

				if ((unit.mode == group) && (unit.team == 1) && ((unit.flags & 1024) == 0)
						&& (unit.carrierId == -1)
						&& ((orderFilter < 0) || (unit.orderType == orderFilter))) {
					// Offsets are measured from Board.unitsCenterX/unitsCenterY, which are read right after
					// findUnitsCenter for this group.
					int dx = unit.posX - Board.unitsCenterX;
					int dy = unit.posY - Board.unitsCenterY;

					// Shrink the offset from the group center to keep the formation tight
					while ((Math.abs(dx) + Math.abs(dy)) > (8 << 3)) {
						dx >>= 1;
						dy >>= 1;
					}

					unit.setOrder( 2, -1, dx + targetX, dy + targetY);

					groups[unit.mode][1] = 1;
					groups[unit.mode][3] = recordKey;
				}
			}
		}
	}

	public static final void respondToAttacks() {
		GameEntity alertedBuilding = null;
		GameEntity attackedUnit = null;

		for (int i = 0; i < 64; i++) {

			if (Board.entityActive[i] == 1) {
				Unit unit = (Unit) Board.entities[i];

				if ((unit.team == 1) && unit.wasAttacked) {

					// If several units are flagged, the one with the highest index wins. Every
					// flag is cleared either way.
					if (Board.unitTable[(unit.type * 28) + 11] > -1)
						attackedUnit = unit;

					unit.wasAttacked = false;
				}
			}
		}

		for (int i = 64; i < 160; i++) {

			if (Board.entityActive[i] == 1) {
				Building bld = (Building) Board.entities[i];

				if ((bld.team == 1) && bld.alerted) {

					if (Board.getBuildingStat(bld.level, bld.type, 11) > -1)
						alertedBuilding = bld;

					bld.alerted = false;
				}
			}
		}

		if (alertedBuilding != null) {
			int id = alertedBuilding.getId();
			int midX = 0;
			int midY = 0;

			// Meeting point halfway between the building and its attacker
			for (int i = 0; i < 64; i++) {

				if (Board.entityActive[i] == 1) {
					Unit unit = (Unit) Board.entities[i];

					if ((unit.team == 0) && (unit.targetId == id)) {
						// The + is applied before >> 1, so this is the integer mean. For example,
						// 100 and 140 give 120.
						midX = unit.posX + alertedBuilding.posX >> 1;
						midY = unit.posY + alertedBuilding.posY >> 1;
						break;
					}
				}
			}

			// A midpoint with either coordinate 0 is treated the same as finding no attacker.
			if ((midX != 0) && (midY != 0)) {

				for (int i = 0; i < 64; i++) {

					if (Board.entityActive[i] == 1) {
						Unit unit = (Unit) Board.entities[i];

						if ((unit.team == 1) && (unit.orderType == 1) && (unit.targetId < 0)
								&& ((unit.flags & 0x4000) == 0) && (unit.carrierId == -1)) {
							int dx = unit.posX - alertedBuilding.posX;
							int dy = unit.posY - alertedBuilding.posY;

							// Nearby idle units join the defence group 63
							if ((Math.abs(dx) + Math.abs(dy)) < 270) {

								// Moves the unit's membership count from its old group to group
								// 63, keeping groups[g][0] equal to the number of members.
								if ((unit.mode > 0) && (groups[unit.mode][0] > 0))
									groups[unit.mode][0]--;

								groups[63][0]++;
								unit.mode = 63;
							}
						}
					}
				}

				// Filter 1 limits the order to idle members of group 63. Key -1 means process
				// never chains this group.
				assignOrder(63, -1, midX, midY, 1);
			}
		}

		if (attackedUnit != null) {
			int id = attackedUnit.getId();
			int targetRef = -1;
			int tx = 0;
			int ty = 0;

			for (int i = 0; i < 64; i++) {

				if (Board.entityActive[i] != 1)
					continue;

				Unit unit = (Unit) Board.entities[i];

				if ((unit.team != 0) || (unit.targetId != id))
					continue;

				// A busy attacker is referenced by its carrierId value instead of its own id.
				if (unit.carrierId == -1)
					targetRef = unit.getId();
				else
					targetRef = unit.carrierId;

				tx = unit.posX;
				ty = unit.posY;
				break;
			}

			if ((tx != 0) && (ty != 0)) {

				for (int i = 0; i < 64; i++) {

					if (Board.entityActive[i] == 1) {
						Unit unit = (Unit) Board.entities[i];

						if ((unit.team == 1) && (unit.orderType == 1) && (unit.targetId < 0)
								&& (unit.carrierId == -1)) {
							int dx = unit.posX - attackedUnit.posX;
							int dy = unit.posY - attackedUnit.posY;

							if ((Math.abs(dx) + Math.abs(dy)) < 135) {
								unit.setOrder( 3, targetRef, tx, ty);
								unit.showOrderLines = false;
								// Only the first idle unit within 135 responds, and this ends the
								// whole method.
								return;
							}
						}
					}
				}
			}
		}
	}

	public static final void tryTrainUnit(int unitType, int buildingKey) {

		int cost = Board.unitTable[(unitType * 28) + 10];

		if (cost <= Board.enemyMoney && Board.enemyUnitCount < Board.enemyUnitLimit) {

			if (Board.enemyUnitCount >= Board.enemyUnitLimit)
				return;

			if (!Board.hasPower( 1))
				return;

			int requiredBuildings = Board.getUnitStat(unitType, 24);

			if (requiredBuildings != 0) {
				int requiredType = 0;
				boolean available = true;

				// Every bit set in the mask needs a non-zero count
				while (requiredBuildings != 0) {

					if ((requiredBuildings & 1) != 0) {

						if (Board.getTypeCount(6,  requiredType, 1) == 0) {
							available = false;
							break;
						}
					}

					requiredBuildings >>= 1;
					requiredType++;
				}

				if (!available)
					return;

				Building target = null;

				if (buildingKey > 0) {
					target = (Building) Board.findEntityByKey( 6,  buildingKey);
				}

				if (target == null) {
					target = Board.findBuildingWithAbility(unitType, 1);
				}

				if (target != null) {

					// No activation while one is already pending for this team and building type.
					if (Board.cooldowns[target.team][target.type] > 0)
						return;

					target.startBuild(unitType);
				}
			}
		}
	}

	public static final void tryCastPower( int power, int tx, int ty) {

		// power indexes cooldowns, so it must be 0..5.
		if (cooldowns[power] > 0)
			return;

		if (!Board.hasPower( 1))
			return;

		// A target is searched for only when both coordinates are non-positive. Likewise, the check
		// after the search stops only when both are.
		if ((tx <= 0) && (ty <= 0)) {

			if (power == 2) {
				int largestGroup = -1;
				int bestCount = 0;

				for (int i = 0; i < 64; i++) {

					// The strict > keeps the lower group index on ties. Group 0 is never chosen
					// (largestGroup > 0 below), and the position taken is that of the last
					// matching unit.
					if ((groups[i][0] > 0) && (groups[i][0] > bestCount)) {
						bestCount = groups[i][0];
						largestGroup = i;
					}
				}

				if (largestGroup > 0)
					for (int i = 0; i < 64; i++) {

						if (Board.entityActive[i] == 1) {
							Unit unit = (Unit) Board.entities[i];

							if ((unit.team == 1) && (unit.mode == largestGroup)
									&& (unit.carrierId == -1)) {
								tx = unit.posX;
								ty = unit.posY;
							}
						}
					}

			} else {
				GameEntity target = Board.entityById( Board.getSquadLeader(1));

				// A target within range of one of our own buildings is dropped
				if (target != null) {
					int range = Board.getPowerStat(power, 4);

					for (int i = 64; i < 160; i++) {

						if (Board.entityActive[i] == 1) {
							Building bld = (Building) Board.entities[i];

							if ((bld.team == 1) && (bld.type != 5) && (bld.type != 6)
									&& (range > Math.abs(target.posX - bld.posX)
									+ Math.abs(target.posY - bld.posY))) {
								target = null;
								break;
							}
						}
					}
				}

				if (target == null)
					target = Board.entityById( Board.getSquadLeader(2));

				if ((target != null) && (tx <= 0) && (ty <= 0)) {
					int range = Board.getPowerStat(power, 4);

					for (int i = 64; i < 160; i++) {

						if (Board.entityActive[i] == 1) {
							Building bld = (Building) Board.entities[i];

							if ((bld.team == 1) && (bld.type != 5) && (bld.type != 6)
									&& (range > Math.abs(target.posX - bld.posX)
									+ Math.abs(target.posY - bld.posY))) {
								target = null;
								break;
							}
						}
					}
				}

				if (target == null) {
					int closestIdx = -1;
					int minDist = 0;
					int refX = 0;
					int refY = 0;

					// The reference is the first own type-0 building. If there is none, distances
					// are measured from (0, 0).
					for (int i = 64; i < 160; i++) {

						if (Board.entityActive[i] == 1) {
							Building bld = (Building) Board.entities[i];

							if ((bld.team == 1) && (bld.type == 0)) {
								refX = bld.posX;
								refY = bld.posY;
								break;
							}
						}
					}

					for (int i = 64; i < 160; i++) {

						if (Board.entityActive[i] != 1)
							continue;

						Building bld = (Building) Board.entities[i];

						if ((bld.team != 0) || (bld.type != 2))
							continue;

						int dist = Math.abs(refX - bld.posX) + Math.abs(refY - bld.posY);

						if ((closestIdx == -1) || (dist < minDist)) {
							minDist = dist;
							closestIdx = i;
						}
					}

					if (closestIdx >= 0) {
						Building closest = (Building) Board.entities[closestIdx];
						tx = closest.posX;
						ty = closest.posY;
					} else {

						for (int i = 64; i < 160; i++) {

							if (Board.entityActive[i] == 1) {
								Building bld = (Building) Board.entities[i];

								if ((bld.team == 0) && (bld.type == 0)) {
									tx = bld.posX;
									ty = bld.posY;
									break;
								}
							}
						}
					}
				} else {
					tx = target.posX;
					ty = target.posY;
				}
			}
		}

		if ((tx <= 0) && (ty <= 0))
			return;

		// Each power needs a non-zero count of the building type its case tests. Power 4 has
		// no case, so nothing is cast for it.
		switch (power) {

		case 5:
			if (Board.getTypeCount( 6,  9, 1) > 0)
				Board.castSixthPower( 1, tx, ty);

			break;

		case 0:
			if (Board.getTypeCount( 6,  9, 1) > 0) {
				Board.castFirstPower( 1, tx, ty);
			}

			break;

		case 3:
			if (Board.getTypeCount( 6,  8, 1) > 0) {
				Board.castFourthPower( 1, tx, ty);
			}

			break;

		case 1:
			if (Board.getTypeCount( 6,  8, 1) > 0) {
				Board.castSecondPower( 1, tx, ty);
			}

			break;

		case 2:
			if (Board.getTypeCount( 6,  7, 1) > 0)
				Board.castThirdPower( 1, tx, ty);

			break;
		}
	}

	public static final void tryBuild(int buildingType, int tx, int ty) {

		int cost = Board.getBuildingStat(Board.enemyFaction, buildingType, 15);

		if (cost > Board.enemyMoney)
			return;

		if (Board.cooldowns[1][0] > 0)
			return;

		if (Board.enemyBuildingCount >= Board.enemyBuildingLimit)
			return;

		int requiredBuildings = Board.getBuildingStat(Board.enemyFaction, buildingType, 3);

		if (requiredBuildings == 0)
			return;

		boolean available = true;
		int requiredType = 0;

		while (requiredBuildings != 0) {

			if ((requiredBuildings & 1) != 0) {

				if (Board.getTypeCount(6,  requiredType, 1) == 0) {
					available = false;
					break;
				}
			}

			requiredBuildings >>= 1;
			requiredType++;
		}

		if (!available)
			return;

		// Unlike tryCastPower, either non-positive coordinate falls back to the first own type-0
		// building.
		if ((tx <= 0) || (ty <= 0)) {
			boolean scanning = true;

			for (int i = 64; (i < 160) && scanning; i++) {

				if (Board.entityActive[i] == 1) {
					Building bld = (Building) Board.entities[i];

					if ((bld.type == 0) && (bld.team == 1)) {
						tx = bld.posX;
						ty = bld.posY;
						scanning = false;
					}
				}
			}
		}

		int slotIdx;

		if ((tx <= 0) || (ty <= 0)) {
			return;
		} else {
			// A slot matching the true flag is preferred, and the false lookup is only a fallback.
			// The final position comes from buildSpots, not from the requested point.
			slotIdx = SaveSlots.findBuildSpot( buildingType, tx, ty, true);

			if (slotIdx < 0)
				slotIdx = SaveSlots.findBuildSpot( buildingType, tx, ty, false);

			if (slotIdx < 0)
				return;

			tx = SaveSlots.buildSpots[slotIdx + 1];
			ty = SaveSlots.buildSpots[slotIdx + 2];
		}

		if (buildingType == 2) {
			GameEntity nearest;

			if ((nearest = Board.findNearestOre( tx, ty, 64)) == null)
				return;

			tx = nearest.posX;
			// Building type 2 is placed one unit below the nearest findNearestOre object within 64,
			// and fails if there is none.
			ty = nearest.posY + 1;
		}

		Building building = Board.spawnBuilding( buildingType, tx, ty, 1, Board.enemyFaction);

		if (building != null) {
			SaveSlots.buildSpots[slotIdx + 4] = 48;
			building.buildSlot = (short) slotIdx;
			Board.enemyMoney -= Board.getBuildingStat(building.level, buildingType, 15);
			Board.statCounters[1]++;
		}
	}

	public static final boolean canPlace(int buildingType, int x, int y) {
		int offset = 0;
		int checkValue = 4;

		if (buildingType == 2)
			checkValue = 6;

		if (Board.enemyFaction == 1)
			offset = 10;

		GameEntity nearest;
		if (buildingType == 2 && (nearest = Board.findNearestOre( x, y, 64)) != null) {
			x = nearest.posX;
			y = nearest.posY;
		}

		int cellOffsetX;
		int cellOffsetY;
		int cellsWide;
		int cellsHigh;

		byte[] footprint = Board.getFootprintCells(offset + buildingType);

		cellOffsetX = Board.getFootprintValue(offset + buildingType, 0);
		cellOffsetY = Board.getFootprintValue(offset + buildingType, 1);
		cellsWide = Board.getFootprintValue(offset + buildingType, 2);
		cellsHigh = Board.getFootprintValue(offset + buildingType, 3);

		// Positions map to 6-unit tiles after the footprint offset. For example, x = 50 with
		// offset 4 gives tile 9.
		int tx = (x + cellOffsetX) / 6;
		int ty = (y + cellOffsetY) / 6;

		int tx2;
		int bx = 0;
		int by;
		int index = 0;

		// Footprint cells marked 12 must lie on tiles not above the limit
		for (by = 0; by < cellsHigh; by++) {
			bx = 0;

			for (tx2 = 0; tx2 < cellsWide; tx2++) {

				if ((footprint[index] == 12)
						&& (TileMap.getCellTerrain( tx + bx, ty + by) > checkValue))
					return false;

				bx++;
				index++;
			}
		}

		return true;
	}
}
