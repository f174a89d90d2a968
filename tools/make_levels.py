#!/usr/bin/env python3
"""Writes the mission data into src/main/resources/res (run after make_res.py, which clears res/).

Resource id N is res/N.bin (see DataReader); every value is big-endian.
  21, 22   building tables of side 0 and side 1: 10 types x 20 s16 (Board.getBuildingStat)
  23       weapons: 8 signed bytes each (Board.getWeaponStat)
  24       unit types: 15 x 28 s16 (Unit.loadTypeStats)
  25       target weights: 17 rows x 19 bytes (GameEntity.targetCost; never 0)
  26       sound pairs: 20 rows x 16 bytes (Board.setSoundFromAction/setSoundFromSkill; zeros)
  27       powers: 15 x 11 s16 (Board.getPowerStat)
  28       levels: 19 x 17 s16 (Board.getLevelSetting)
  150-206  per level L the map triple of Board.levelTileIds/levelCellIds/levelMapIds: tiles
           (TileMap.loadTiles), 6-pixel cells (TileMap.loadCells) and the record stream
           (Board.loadMapObjects)
  207-225  script bank of level L = 207 + L (ScriptState.select)
  347-369  building footprints 0-22 (Board.loadFootprint)
Python 3 standard library only.
"""
import os
import struct

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src", "main", "resources", "res")

LEVELS = 19
LEVEL_MAP_IDS = [152, 155, 173, 158, 161, 164, 167, 170, 176, 179, 182, 185, 188, 191, 194, 197, 200, 203, 206]

# Strings shown by the missions (language 0 table, make_res.py): level names, and the objective
OBJECTIVES_TITLE = 343
OBJECTIVE_TEXT = 469


def shorts(values):
    return b"".join(struct.pack(">h", v) for v in values)


def signed_bytes(values):
    return b"".join(struct.pack(">b", v) for v in values)


# ---------------------------------------------------------------------------------------------
# Tables

HEAVY = {1, 3, 8, 10, 11, 14}


def unit_table():
    rows = []
    for t in range(15):
        heavy = t in HEAVY
        row = [0] * 28
        row[0] = 180 if heavy else 80          # health
        row[1] = 3 if heavy else 2             # speed, pixels per tick
        # vision no wider than the weapon's range: a unit chasing a target it sees but cannot
        # yet hit re-plans whenever its path ends far from the target (Unit.updateChasing)
        row[2] = 80 if heavy else 70           # vision
        row[3] = 160                           # leash from the anchor
        row[4] = 80 if heavy else 70           # weapon range
        row[5] = 16 if heavy else 12           # ticks between shots
        row[6] = 24 if heavy else 10           # damage
        row[7] = 2 if heavy else 0             # armour type
        row[8] = 2 if heavy else 0             # weapon (instant hits: a shot in flight outliving its
                                               # shooter makes Unit.attack fail on the kill)
        if t == 1:
            row[8] = 6                         # the beam, whose hit on a unit earns medal 7; only the
                                               # player fields type 1 (enemy AI trains 0, 2, 9, 12)
        row[9] = 20                            # ticks before the body is removed
        row[10] = 250 if heavy else 100        # cost
        row[11] = 0                            # calls for help when hit
        row[12] = 300                          # experience per rank
        row[13] = 10                           # damage growth per rank, percent
        row[14] = 10                           # reload cut per rank, percent
        row[15] = 3                            # healing per step
        row[16] = 3                            # rank needed to heal
        row[17] = 1                            # heal interval, x 14 ticks
        row[18] = 1                            # ranged
        row[19] = 1 if heavy else 0            # crushes enemy units with column 20 (Unit.crushEnemies)
        row[20] = 0 if heavy else 1            # crushable
        row[21] = 0                            # shot frame
        row[22] = 98 if heavy else 56          # production ticks
        row[23] = -1                           # no slowing
        row[24] = 1                            # needs building 0
        row[26] = 3 | 16                       # targets ground units, buildings, barrels (16: kind 7)
        # what SelectionController.classifyAction offers the selection: 64 workers board a carrier,
        # 128 uses a switch or takes a site, 1024 empties an enemy's carrier, 32 attacks a carrier
        row[26] |= (64 if t in (0, 9) else 0) | (128 if t == 4 else 0) | (1024 if t == 10 else 0) | (32 if heavy else 0)
        row[27] = 50                           # chain percent (type 11)
        rows += row
    return rows


# Building types as the code treats them: 0 headquarters, 2 placed on ore ground, 5 and 6 towers
# (range circle), 8 the radar, 7-9 the powers' requirements. Columns 4 and 5 are the power
# produced and used: Building adds them to Board.playerPowerProduced/playerPowerUsed (side 0) or
# enemyPowerProduced/enemyPowerUsed (side 1), which hasPower compares before training and powers.
def building_table(side):
    rows = []
    for t in range(10):
        row = [0] * 20
        row[0] = 600 if t == 0 else 300 if t in (5, 6) else 400      # hit points
        row[1] = 0 if side == 0 else 27                              # sprite set
        row[2] = 0x7fff if t in (0, 3, 4) else 0                     # unit types it produces
        row[3] = 1                                                   # needs building 0
        row[4] = 40 if t in (0, 1) else 0                            # power produced
        row[5] = 0 if t in (0, 1) else 10                            # power used
        row[10] = 80 if t in (5, 6) else 0                           # range
        row[11] = 7 if t in (5, 6) else -1                           # weapon
        row[12] = 14                                                 # ticks between shots
        row[15] = 1000 if t == 0 else 400 if t in (5, 6) else 500    # cost
        row[19] = 280                                                # sabotage delay
        rows += row
    return rows


def weapon_table():
    rows = []
    for w in range(20):
        # damage, damage type, shot step, area, shot sprite, shot anim, impact sprite, impact anim
        rows += [10, 3, 8, 0, 12, 0, 12, -1]
    rows[2 * 8 + 0] = 24           # heavy units
    rows[2 * 8 + 1] = 1
    rows[6 * 8 + 0] = 24           # the beam of unit type 1, as weapon 2
    rows[6 * 8 + 1] = 1
    rows[7 * 8 + 0] = 8            # defence towers
    return rows


def power_table():
    rows = []
    for p in range(15):
        row = [0] * 11
        row[0] = 60                  # cooldown, seconds
        # needs building 7, 8 or 9: for powers 0-5 the one ResourceTable.tryCastPower checks
        row[1] = 1 << {0: 9, 1: 8, 2: 7, 3: 8, 5: 9}.get(p, 7 + p % 3)
        row[3] = {2: 4, 4: 48}.get(p, 0)  # damage type (power 2: units repaired, 4: radius)
        row[4] = 48                  # radius
        row[5] = 60 if p != 2 else 10
        row[6] = 30
        row[7] = 0
        row[8] = 24
        row[9] = 20
        row[10] = 14
        rows += row
    return rows


def level_table():
    rows = []
    for level in range(LEVELS):
        player = 1 if 8 <= level <= 14 else 0
        enemy = 1 - player
        row = [0] * 17
        row[0] = player
        row[1] = enemy
        row[2] = 3000                # player money
        # enemy money; the first mission's enemy builds its radar (500) and trains one unit
        row[3] = 600 if level == 0 else 2000 + 100 * (level % 8)
        row[4] = 30                  # unit caps
        row[5] = 30
        row[6] = 20                  # building caps
        row[7] = 20
        row[8] = 1                   # start script: the objectives
        # enemy AI script: 2 for side 0, 4 for side 1; members (skirmish) add 0-3 by the enemy's side;
        # the first mission's enemy has one of its own
        row[9] = FIRST_MISSION_AI if level == 0 else 2 if level >= 15 else 2 + 2 * enemy
        row[10] = 0                  # briefing script
        # 4: the briefing asks for the purchase after a win (GameMenu, as the mission list does
        # for the second mission); otherwise the sound played as the briefing opens, -1 for none
        row[16] = 4 if level == 1 else -1
        rows += row
    return rows


def footprint(ox, oy, w, h, value):
    data = struct.pack(">hhBB", ox, oy, w, h)
    for _ in range(h):
        row = [value] * w
        for i in range(0, w, 2):
            data += bytes([row[i] | ((row[i + 1] if i + 1 < w else 0) << 4)])
    return data


def footprints():
    out = {}
    for slot in range(23):
        if slot < 20:
            # headquarters 6 x 4 cells, the rest 4 x 3; the cell 12 pixels below the centre, where
            # Building.tick lets trained units out, stays free
            w, h = (6, 4) if slot % 10 == 0 else (4, 3)
            out[347 + slot] = footprint(-3 * w, -6 * h + 6, w, h, 12)
        elif slot < 22:
            out[347 + slot] = footprint(-6, -18, 2, 6, 12 if slot == 20 else 0)
        else:
            out[347 + slot] = footprint(-18, -18, 6, 6, 6)
    return out


# ---------------------------------------------------------------------------------------------
# Maps: 20 x 16 tiles of 24 pixels, the player's base bottom left, the enemy's top right

COLS, ROWS = 20, 16


def rocks(level):
    """Tile positions of impassable rock, a few clusters between the bases."""
    seed = level * 7919 + 17
    out = set()
    for _ in range(3 + level % 3):
        seed = (seed * 1103515245 + 12345) & 0x7fffffff
        cx = 5 + seed % 10
        seed = (seed * 1103515245 + 12345) & 0x7fffffff
        cy = 4 + seed % 8
        out.update({(cx, cy), (cx + 1, cy), (cx, cy + 1)})
    return {(x, y) for x, y in out if not (x <= 8 and y >= 10) and not (x >= 12 and y <= 9)}


def tiles(level):
    data = struct.pack(">HH", COLS, ROWS)
    stone = rocks(level)
    for y in range(ROWS):
        for x in range(COLS):
            data += bytes([1 if (x, y) in stone else 0, 0])
    return data


def cells(level):
    stone = rocks(level)
    out = bytearray()
    for y in range(ROWS * 4):
        for x in range(COLS * 4):
            out.append(13 if (x // 4, y // 4) in stone else 1)
    return bytes(out)


def unit(key, x, y, utype, team, facing, group):
    return bytes([5]) + shorts([key, x, y]) + bytes([utype, team, facing, group, 0])


def building(key, x, y, btype, team, side):
    return bytes([6]) + shorts([key, x, y]) + bytes([btype, team, side])


PLAYER_HQ = (84, 300)
# the player's ore object lies below the headquarters, in the reach of its revealed circle: building
# type 2 needs its cells of class 6 on revealed tiles (BattleScreen.isPlaceable)
PLAYER_ORE = (PLAYER_HQ[0], PLAYER_HQ[1] + 48)


def enemy_base(level):
    """Enemy headquarters and tower; the first mission's base is nearer, in the map's middle."""
    return ((300, 132), (348, 96)) if level == 0 else ((396, 84), (330, 120))


def ore(key, x, y, amount):
    # kind 10 (GameEntity.readState: u16 amount); GameEntity.prepare stamps footprint 22, cells of
    # class 6, where alone building type 2 is placed, snapped to the object
    # (BattleScreen.tryPlaceBuilding, ResourceTable.tryBuild: Board.findNearestOre within 64 pixels)
    return bytes([10]) + shorts([key, x, y]) + struct.pack(">H", amount)


# site type, x, y: in the bottom strip between the bases, on tiles rocks() never covers
SITES = [(0, 228, 336), (1, 324, 348), (2, 396, 300)]
# the first map's objects; its engineer stands outside the box that holding select over the first unit
# grows, so that box never takes it
ENGINEER = (300, 360)
CARRIER = (228, 288)
# a carrier that starts loaded with two enemy units, in the bottom right corner: the type-10 unit and the
# heavy units reach it, the enemy wave's path and the other objects stay far from it
ENEMY_CARRIER = (444, 348)
SWITCH = (324, 324)
GATE = (180, 180)

# The first mission's enemy AI (script FIRST_MISSION_AI) and the records it reads
RADAR_SPOT = (252, 120)                      # build spot of its radar, left of its headquarters
WAVE_GROUP = 1
WAVE_UNITS = [(9, 232, 164), (12, 252, 164)]                   # type, x, y, below the radar
# round the map's top left to the player's units by their base, so the wave comes after a while
WAVE_PATH = [(11, 200, 70), (12, 60, 70), (13, 120, 236)]
ENEMY_BASE_AREA = (230, 40, 180, 150)        # x, y, width, height around its base
ALARM = 1                                    # trigger id, and the id of its area
ALARM_POWER = 3                              # power 3 needs building 8, the radar


def records(level):
    player = 1 if 8 <= level <= 14 else 0
    enemy = 1 - player
    p_types = [0, 2] if player == 0 else [9, 12]
    e_types = [0, 2] if enemy == 0 else [9, 12]
    if level == 0:
        p_types = [1, 0]                       # the first mission: two heavy units, two light
    hq, tower = enemy_base(level)
    data = b""
    data += building(100, PLAYER_HQ[0], PLAYER_HQ[1], 0, 0, player)
    data += building(200, hq[0], hq[1], 0, 1, enemy)
    data += building(201, tower[0], tower[1], 5, 1, enemy)
    enemies = 3 + level % 8 // 2 + (2 if level >= 15 else 0)
    for i in range(enemies + 1):
        data += unit(1 + i, 140 + (i % 3) * 20, 250 + (i // 3) * 20, p_types[i % 2], 0, 2, 1)
    # the first mission: two enemy units before the base
    for i in range(2 if level == 0 else enemies):
        data += unit(20 + i, hq[0] + 40 + (i % 3) * 20, hq[1] + 28 + (i // 3) * 20, e_types[i % 2], 1, 6, 0)
    # barrels (kind 7, strength 3) on the way between the bases, away from buildings: a hit sets
    # one off, and it hits all within 56 pixels (GameEntity.updateMine)
    for i, (x, y) in enumerate([(350, 180), (250, 230)] if level == 0 else [(400, 180), (300, 210)]):
        data += bytes([7]) + shorts([300 + i, x, y]) + bytes([3])
    # the objective note, pointing at the enemy headquarters
    data += bytes([101, 1]) + shorts([1, OBJECTIVES_TITLE, OBJECTIVE_TEXT, 0, hq[0], hq[1], 0, 1])
    # an ore object near each side's base
    data += ore(310, PLAYER_ORE[0], PLAYER_ORE[1], 5000)
    data += ore(311, hq[0], hq[1] - 60, 5000)
    # neutral sites (kind 13: u8 type, u8 owner 2, s16 strength) where rocks() never reaches; a type-4
    # unit takes one for its side (GameEntity.acceptPickup): type 0 then pays 10 every 20 ticks, type 1
    # ranks up the side's new units, type 2 heals them
    for key, (stype, x, y) in enumerate(SITES, 320):
        data += bytes([13]) + shorts([key, x, y]) + bytes([stype, 2]) + shorts([200])
    if level == 0:
        data += first_map_objects() + first_mission_records()
    return data


def first_map_objects():
    """The first map's engineer (type 4) and type-10 unit, away from the other units; a carrier by the
    player's units and one loaded with enemy units; a switch by the engineer, linked to a gate on the way
    to the enemy base."""
    data = unit(30, ENGINEER[0], ENGINEER[1], 4, 0, 2, 0) + unit(31, ENGINEER[0] - 24, ENGINEER[1] + 12, 10, 0, 2, 0)
    # kind 11: u8 animation base + 1, u8 seats, s16 strength, five s16 passenger keys (-1 none)
    data += bytes([11]) + shorts([330, CARRIER[0], CARRIER[1]]) + bytes([1, 4]) + shorts([200] + [-1] * 5)
    # the enemy's carrier: its riders, two of side 1's workers (type 9, which boards), are put in when the
    # map starts (GameEntity.restoreCargo), and the first one makes the carrier the enemy's
    x, y = ENEMY_CARRIER
    data += unit(32, x - 24, y, 9, 1, 6, 0) + unit(33, x - 24, y + 20, 9, 1, 6, 0)
    data += bytes([11]) + shorts([331, x, y]) + bytes([1, 4]) + shorts([200, 32, 33] + [-1] * 3)
    # kind 8: u8 starting mode (0: footprint cells of class 0, open), u8 flags (bit 0: footprint 21)
    data += bytes([8]) + shorts([340, GATE[0], GATE[1]]) + bytes([0, 0])
    # kind 9: s16 keys of the two kind-8 objects it toggles (-1 none)
    data += bytes([9]) + shorts([341, SWITCH[0], SWITCH[1], 340, -1])
    return data


def first_mission_records():
    """What the first mission's enemy AI reads (Board.loadMapObjects hands each op to its reader)."""
    # op 101, kind 0: a build spot, s16 building type, x, y, u8 flag 1 = preferred
    # (SaveSlots.readMarker; ResourceTable.tryBuild takes the spot nearest its headquarters)
    data = bytes([101, 0]) + shorts([8, RADAR_SPOT[0], RADAR_SPOT[1]]) + bytes([1])
    # op 102: the wave's path, s16 id, x, y, next id (-1 ends), wait (SaveSlots.readPath); the group
    # sent to the first record goes on to the next once all its members stand idle
    # (ResourceTable.process)
    for i, (key, x, y) in enumerate(WAVE_PATH):
        following = WAVE_PATH[i + 1][0] if i + 1 < len(WAVE_PATH) else -1
        data += bytes([102]) + shorts([key, x, y, following, 0])
    # op 12: the area around the enemy base, s16 id, x, y, width, height, u8 team 0 (the player's
    # units; Triggers.readArea)
    data += bytes([12]) + shorts([ALARM] + list(ENEMY_BASE_AREA)) + bytes([0])
    # op 4: the alarm, s16 id, area id, lowest and highest unit count, script (-1: none, the AI
    # script polls it with op 58) and delay (Triggers.readTrigger); Triggers.update sets its value
    # to 1 once one of the player's units is inside
    data += bytes([4]) + shorts([ALARM, ALARM, 1, 64, -1, 0])
    # op 108: u8 count, then s16 index and value pairs for ScriptState.table (Triggers.readVariables):
    # table[0] is the power the alarm calls
    data += bytes([108, 1]) + shorts([0, ALARM_POWER])
    return data


# ---------------------------------------------------------------------------------------------
# Scripts (ScriptState layout; opcode n is the n-th ScriptOpcodes handler)

LOOP, ALL, ABORT, WAIT, ORDER_UNITS, UNITS, BUILDINGS, END_LEVEL, PRODUCE, FRAME = 0, 1, 14, 24, 75, 36, 37, 40, 38, 78
SET_OPTION = 53
LOAD_TABLE, SPAWN, GROUP_PATH, TRIGGER_IS, POWER, DEPLOY, SET_TRIGGER = 30, 33, 39, 58, 68, 71, 74
REG5 = 15000                   # operand word of the context's register 5 (ScriptState.resolveValue)
FIRST_MISSION_AI = 6           # script id in the first mission's bank


def name_id(level):
    return 346 + level if level < 15 else 362 + level - 15


def briefing(level):
    # one page: the objective, the mission's name beside portrait 0 or 1 (the player's side)
    # frame text, name, second name, subtitle, portrait, second portrait, portrait speaking, ticks
    side = 1 if 8 <= level <= 14 else 0
    return [FRAME, OBJECTIVE_TEXT, name_id(level), -1, -1, side, -1, side, 0]


def objectives():
    """Each tick: won when team 1 has no unit and no building left; lost when team 0 has no unit
    left and no building that trains units (headquarters, 3, 4), so it can never get one again.

    First it enables build option 0 once: that fills the build, train and power lists
    (BattleScreen.refreshOptions), which the key '0', '*' or '#' opens only when one is not empty.
    """
    code = [SET_OPTION, 0, 0, 1]
    start = len(code)
    won = [ALL, 17, 2, 2, UNITS, -1, 1, 0, 0, BUILDINGS, -1, 1, 0, 0, END_LEVEL, 0, ABORT]
    lost = [ALL, 27, 4, 2, UNITS, -1, 0, 0, 0, BUILDINGS, 0, 0, 0, 0, BUILDINGS, 3, 0, 0, 0,
            BUILDINGS, 4, 0, 0, 0, END_LEVEL, 1, ABORT]
    for test in (won, lost):
        assert len(test) == test[1]
        code += test
    code += [WAIT, 2]
    code += [LOOP, start - len(code), 0]
    return code


def enemy_ai(types, wait):
    """Every wait x 8 ticks trains a unit; every other time sends the whole side to the player's base."""
    code = [WAIT, wait, PRODUCE, types[0], 0, WAIT, wait, PRODUCE, types[1], 0,
            ORDER_UNITS, 0, 1, -1, 2, -1, PLAYER_HQ[0], PLAYER_HQ[1]]
    code += [LOOP, -len(code), 0]
    return code


def first_mission_ai():
    """The first mission's enemy (side 1), stepped every 8 ticks (ResourceTable.tick).

    Once: builds its radar on its build spot (op 71, ResourceTable.tryBuild), brings in two units in
    a group (op 33, which counts them in ResourceTable.slots) and sends the group along the path
    (op 39, ResourceTable.assignOrder), and loads the power the alarm calls from the map's table
    (op 30); its first units stay at its base. Then each step: while the alarm trigger has fired
    (op 58 reads its value 1), calls the power (op 68, ResourceTable.tryCastPower: it needs the
    radar, waits out the power's cooldown and aims at the player's squad leader, or, when that one
    stands by one of the enemy's buildings, at the player's refinery or headquarters) and arms the
    trigger again (op 74 sets its value 0); trains a unit when money allows (op 38).
    """
    code = [DEPLOY, 8, 0, 0]
    for utype, x, y in WAVE_UNITS:
        # tag (0: none), type, x, y, facing, team, group
        code += [SPAWN, 0, utype, x, y, 6, 1, WAVE_GROUP]
    code += [GROUP_PATH, WAVE_GROUP, WAVE_PATH[0][0], 0, 0, -1,
             LOAD_TABLE, 0, REG5]
    start = len(code)
    alarm = [ALL, 14, 1, 2, TRIGGER_IS, ALARM, 1, POWER, REG5, 0, 0, SET_TRIGGER, ALARM, 0]
    assert len(alarm) == alarm[1]
    code += alarm
    code += [PRODUCE, 9, 0]
    code += [WAIT, 2]                          # yields once: one pass a step
    code += [LOOP, start - len(code), 0]
    return code


def script_bank(level):
    wait = 20
    scripts = [briefing(level), objectives(), enemy_ai([0, 2], wait), enemy_ai([2, 0], wait),
               enemy_ai([9, 12], wait), enemy_ai([12, 9], wait)]
    if level == 0:
        assert len(scripts) == FIRST_MISSION_AI
        scripts.append(first_mission_ai())
    data = struct.pack(">H", len(scripts))
    for code in scripts:
        data += struct.pack(">H", len(code)) + shorts(code)
    return data


# ---------------------------------------------------------------------------------------------


def main():
    files = {
        21: shorts(building_table(0)),
        22: shorts(building_table(1)),
        23: signed_bytes(weapon_table()),
        24: shorts(unit_table()),
        25: bytes([8 if c < 15 else 4 for r in range(17) for c in range(19)]),
        26: bytes(320),
        27: shorts(power_table()),
        28: shorts(level_table()),
    }
    assert len(files[21]) == 400 and len(files[24]) == 840 and len(files[27]) == 330 and len(files[28]) == 646
    files.update(footprints())
    for level in range(LEVELS):
        map_id = LEVEL_MAP_IDS[level]
        files[map_id - 2] = tiles(level)
        files[map_id - 1] = cells(level)
        files[map_id] = records(level)
        files[207 + level] = script_bank(level)
    os.makedirs(RES, exist_ok=True)
    for res_id, data in sorted(files.items()):
        with open(os.path.join(RES, "%d.bin" % res_id), "wb") as f:
            f.write(data)
    print("%d resources in %s, %d bytes" % (len(files), RES, sum(len(d) for d in files.values())))


if __name__ == "__main__":
    main()
