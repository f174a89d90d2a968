#!/usr/bin/env python3
"""Writes the game's plain placeholder data into src/main/resources (run from anywhere).

It writes only its own ids and leaves the other files in res/ (tools/make_levels.py) alone.

res/N.bin is resource id N (see DataReader): the string table of language 0 (id 0), the
language list (19), the "more games" link (20), and the sprites GameData loads (data ids in the
Sprite layout, image ids as PNG files). /xjoy.txt holds the 49 lines GameMenu.initPromoText reads.
Art is blank: each frame is a block of one flat colour (or see-through where it overlays).
Python 3 standard library only.
"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")
RES = os.path.join(OUT, "res")

# ---------------------------------------------------------------------------------------------
# PNG


def png(width, height, rects):
    """RGBA PNG of width x height, transparent, with each (x, y, w, h, (r, g, b, a)) filled."""
    rows = [bytearray(width * 4) for _ in range(height)]
    for x, y, w, h, rgba in rects:
        px = bytes(rgba) * w
        for j in range(y, y + h):
            rows[j][x * 4:(x + w) * 4] = px
    raw = b"".join(b"\0" + bytes(r) for r in rows)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------------------------------------
# Sprite ids, as GameData.loadSlots hands them out (attributes and slot counts after initSprites)

ATTRIBUTES = [8192, 0, 0, 256, 0, 0, 0, 0, 0, 8192, 8192, 0, 0, 0, 0, 0, 0, 8192, 0, 16384, 8192, 8192, 8192,
              8192, 0, 0, 0, 16384, 16384, 0, 0, 16384, 8192, 16384, 16384, 16384, 0, 16384, 16384, 0, 0, 0, 0, 0,
              0, 0, 0, 0]
SLOTS = [2, 1, 1, 1, 1, 1, 1, 0, 1, 2, 2, 2, 1, 1, 1, 1, 2, 2, 2, 1, 2, 2, 2, 1, 0, 0, 0, 2, 2, 1, 1, 2, 2, 2, 2,
         2, 1, 2, 2, 0, 2, 1, 1, 6, 1, 1, 1, 0]
# loading step: (first sprite, last sprite, first resource id)
STEPS = [(0, 4, 38), (5, 9, 49), (10, 15, 58), (16, 19, 72), (20, 22, 83), (23, 28, 92), (29, 33, 100), (34, 44, 113)]


def sprite_ids():
    """sprite index -> (data id, [image ids]); checks that each step ends where the next begins."""
    ids = {}
    for n, (first, last, res) in enumerate(STEPS):
        for i in range(first, last + 1):
            if SLOTS[i] == 0:
                continue
            ids[i] = (res, [res + 1 + k for k in range(SLOTS[i])])
            res += 1 + SLOTS[i] + (1 if ATTRIBUTES[i] & 128 else 0)
        assert n + 1 == len(STEPS) or res == STEPS[n + 1][2], (n, res)
    ids[45] = (143, [144])
    ids[46] = (145, [146])
    return ids


# ---------------------------------------------------------------------------------------------
# Sprite contents: frame sizes, offsets and colours

UNITS = {9, 10, 16, 17, 18, 19, 20, 21, 22, 28, 31, 33, 34, 35, 38}
MENU = {11, 40, 42, 43, 45, 46}
GREY = (160, 160, 160, 255)
SHADE = (0, 0, 0, 96)
CLEAR = (0, 0, 0, 0)


def team(rgba, variant):
    """Image variant k of a two-sided sprite: red for side 0, blue for side 1. Variant 1 swaps red and
    blue (Unit.applyPalette gives it to team 1 when both teams are of one side)."""
    if variant == 0:
        return rgba
    r, g, b, a = rgba
    return (b, g, r, a)


def sprite_spec(index):
    """(frames, variant colour function); a frame is (w, h, ox, oy, rgba)."""
    hue = ((index * 53) % 160 + 60, (index * 97) % 160 + 60, (index * 31) % 160 + 60, 255)
    if index in UNITS:
        # side 0 red, side 1 blue as in the side choice (GameData attribute 16384 marks side 1's sprites)
        count, frame = 80, (12, 12, -6, -6, (40, 90, 230, 255) if ATTRIBUTES[index] & 16384 else (210, 40, 40, 255))
    elif index in (0, 27):
        # buildings of side 0 and side 1 (building table column 1), about their footprint's size,
        # a darker shade of the side's colour
        count, frame = 80, (28, 20, -14, -14, (130, 20, 20, 255) if index == 0 else (20, 40, 130, 255))
    elif index in (29, 30):
        count, frame = 64, (20, 20, -10, -10, hue)
    else:
        count, frame = 80, (8, 8, -4, -4, hue)
    frames = [frame] * count
    tint = team
    if index == 18:
        # unit type 5 switches image with its camouflage ticks, not its team: one colour for both
        tint = lambda rgba, v: rgba
    if index == 11:
        # arrows (13-16, held 92-95), win mark 76, note icons 88/89, note panel tile 83
        frames = [(8, 8, -4, -4, GREY)] * 100
        for f in (13, 14, 15, 16):
            frames[f] = (7, 7, -3, -3, (220, 220, 220, 255))
        for f in (92, 93, 94, 95):
            frames[f] = (7, 7, -3, -3, (255, 210, 0, 255))
        frames[76] = (6, 6, -3, -3, (255, 210, 0, 255))
        frames[83] = (18, 44, 0, 0, SHADE)
        tint = lambda rgba, v: rgba
    elif index == 1:
        # frame 0: the ore object (kind 10), the size of its footprint 22; see-through, as it is
        # drawn over the building placed on it (its layer, drawLayer 3, is above a building's 2)
        frames[0] = (36, 36, -18, -18, (220, 180, 40, 120))
        # a carrier (kind 11, base 0): 1 empty, 7 loaded, 13 a rider firing; 36 and 37 its seats, taken
        # and free
        frames[1] = (20, 20, -10, -10, (150, 150, 150, 255))
        frames[7] = (20, 20, -10, -10, (90, 170, 90, 255))
        frames[13] = (20, 20, -10, -10, (240, 150, 40, 255))
        frames[36] = (7, 7, 0, 0, (230, 200, 40, 255))
        frames[37] = (7, 7, 0, 0, GREY)
        # sites (kind 13): 19 + 3 x type + owner, the sides' colours and white while neutral
        for f in range(19, 28):
            frames[f] = (16, 16, -8, -8, [(210, 40, 40, 255), (40, 90, 230, 255), (240, 240, 240, 255)][(f - 19) % 3])
        tint = lambda rgba, v: rgba
    elif index == 4:
        # a gate (kind 8) the size of its footprint 20, see-through while open (0), solid when shut (1);
        # a switch (kind 9, 2)
        frames[0] = (12, 36, -6, -18, (120, 90, 60, 90))
        frames[1] = (12, 36, -6, -18, (120, 90, 60, 255))
        frames[2] = (10, 10, -5, -5, (240, 240, 60, 255))
        tint = lambda rgba, v: rgba
    elif index == 3:
        # map tiles (TileMap), drawn from their top left on the 24-pixel grid: 0 ground, 1 rock
        frames = [(24, 24, 0, 0, (70, 100, 50, 255))] * 80
        frames[1] = (24, 24, 0, 0, (110, 100, 90, 255))
        tint = lambda rgba, v: rgba
    elif index == 40:
        # portraits and side flags: measured, so drawn from their top left
        frames = [(40, 50, 0, 0, (90, 90, 120, 255))] * 40
    elif index == 42:
        frames = [(4, 4, -2, -2, GREY)] * 40
        frames[0] = (26, 30, 0, 0, SHADE)                      # gallery icon backing
        frames[2] = (16, 2, 0, 0, (200, 40, 40, 255))          # strips, side 0 / side 1
        frames[7] = (16, 2, 0, 0, (40, 80, 220, 255))
        frames[9] = (24, 24, 0, 0, SHADE)                      # grid shade tile
        for f, rgba in ((1, (220, 40, 40, 255)), (8, (40, 80, 230, 255)), (31, (230, 200, 40, 255)),
                        (23, (110, 30, 30, 255)), (27, (30, 50, 120, 255)), (32, (120, 110, 40, 255))):
            frames[f] = (16, 16, -8, -8, rgba)                 # side badges (bright = chosen)
        frames[3] = (16, 16, 0, 0, (230, 200, 40, 255))        # medal won / not won
        frames[24] = (16, 16, 0, 0, (90, 90, 90, 255))
        frames[4] = (17, 3, 0, 0, (230, 200, 40, 255))         # box edge and corner, selected
        frames[5] = (12, 12, 0, 0, (230, 200, 40, 255))
        frames[28] = (17, 3, 0, 0, GREY)                       # the same, not selected
        frames[29] = (12, 12, 0, 0, GREY)
        for f in (33, 34, 35, 36):
            frames[f] = (10, 12, 0, 0, GREY)                   # note panel corners
        frames[37] = (8, 2, 0, 0, GREY)                        # note panel edges
        frames[38] = (2, 8, 0, 0, GREY)
        tint = lambda rgba, v: rgba
    elif index == 43:
        # badge; its six images are the highlighted and plain looks of the three choices
        frames = [(44, 44, 0, 0, (255, 255, 255, 255))]
        looks = [(200, 40, 40, 255), (90, 30, 30, 255), (40, 80, 220, 255), (30, 40, 100, 255),
                 (220, 190, 40, 255), (100, 90, 30, 255)]
        tint = lambda rgba, v: looks[v]
    elif index == 45:
        frames = [(8, 8, -4, -4, GREY)] * 21
        for f in (0, 17, 20):
            frames[f] = (16, 10, 0, 0, CLEAR)                  # language flag
        frames[3] = (15, 6, 0, 0, (60, 200, 60, 255))          # loading bar tile
        frames[13] = (8, 8, -4, -4, (120, 120, 120, 255))      # lock
        frames[14] = (4, 4, -2, -2, (200, 200, 200, 255))      # row marker, drawn over 15
        frames[15] = (8, 8, -4, -4, (255, 0, 0, 255))
        frames[16] = (320, 20, 0, 0, (30, 40, 60, 255))        # top bar
        tint = lambda rgba, v: rgba
    elif index == 46:
        frames = [(320, 240, 0, 0, (16, 24, 40, 255))]         # menu background
        tint = lambda rgba, v: rgba
    return frames, tint


def sprite_files(index, data_id, image_ids):
    frames, tint = sprite_spec(index)
    # one atlas rectangle per distinct (w, h, colour), packed on shelves
    rects = {}
    x = y = shelf = width = 0
    for key in sorted(set((w, h, c) for w, h, ox, oy, c in frames), key=lambda k: -k[1]):
        w, h, c = key
        if x + w > 320:
            x, y, shelf = 0, y + shelf, 0
        rects[key] = (x, y)
        x += w
        width = max(width, x)
        shelf = max(shelf, h)
    height = y + shelf
    data = struct.pack(">H", len(frames))
    for w, h, ox, oy, c in frames:
        sx, sy = rects[(w, h, c)]
        data += struct.pack(">hhhhhh", sx, sy, w, h, ox, oy)
    # animation i is frame i held still; in-game sprites tick every 2 frames
    duration = 0 if index in MENU else 2
    data += struct.pack(">H", len(frames))
    for f in range(len(frames)):
        data += struct.pack(">HHH", 1, f, duration)
    out = {data_id: data}
    for v, image_id in enumerate(image_ids):
        out[image_id] = png(width, height, [(sx, sy, w, h, tint(c, v)) for (w, h, c), (sx, sy) in rects.items()])
    return out


# ---------------------------------------------------------------------------------------------
# Texts

STRINGS = {
    3: "退出", 4: "返回", 5: "继续", 6: "确定", 7: "菜单", 8: "查看", 9: "换队", 11: "5键:下一页",
    12: "开始", 13: "是", 14: "否", 15: "请按5键继续", 16: "确定退出游戏吗？", 17: "载入中...",
    18: "开启声音吗？",
    # unit types 0-14
    25: "步兵", 26: "轻型坦克", 27: "火箭兵", 28: "重型坦克", 29: "工程师", 30: "突击兵", 31: "狙击手",
    32: "火焰兵", 33: "采矿车", 34: "医疗兵", 35: "侦察兵", 36: "运输车", 37: "特种兵", 38: "维修车",
    39: "基地车",
    # powers 0-5
    63: "空中打击", 64: "空降部队", 65: "紧急维修", 66: "远程炮击", 67: "紧急补给", 68: "超级武器",
    73: "需要：", 74: "价格：", 75: "出售建筑", 76: "行动：",
    93: "第一战役结束。|你赢得了最后的胜利！", 94: "第二战役结束。|你赢得了最后的胜利！",
    95: "提示", 96: "步兵单位", 97: "反装甲单位", 98: "运输单位", 99: "建造单位", 100: "支援单位",
    101: "重装甲单位", 102: "轻装甲单位", 103: "中立建筑", 104: "中立据点", 105: "中立设施",
    106: "按左右键选择", 107: "按上下键选择", 108: "工程单位", 109: "已开启", 110: "已关闭", 117: "资源：#",
    # menus
    329: "方向键：移动光标|5键：确认|左软键：确定|右软键：返回|消灭敌人，完成任务目标即可过关。",
    330: "即时战略游戏|版本 ",
    331: "新游戏", 333: "更多游戏", 334: "遭遇战", 335: "继续游戏", 336: "设置", 337: "帮助", 338: "关于",
    339: "额外内容", 340: "返回游戏", 341: "重新开始", 342: "主菜单", 343: "任务目标", 344: "任务完成",
    345: "任务失败",
    362: "地图一", 363: "地图二", 364: "地图三", 365: "地图四",
    369: "红军", 370: "蓝军", 371: "随机", 372: "我方阵营", 373: "敌方阵营", 374: "选择地图",
    377: "声音：开", 378: "声音：关", 383: "重置进度", 384: "确定清除所有进度吗？",
    385: "勋章", 386: "单位图鉴", 387: "挑战模式", 389: "解锁奖励",
    390: "建造建筑", 391: "训练部队", 392: "损失建筑", 393: "损失部队", 394: "作战效率",
    465: "挑战一", 466: "挑战二", 467: "返回主菜单将失去本关进度，确定吗？", 468: "暂停",
    # shown by the mission data (tools/make_levels.py): the objective
    469: "消灭敌方全部部队和建筑。",
}
CN = "一二三四五六七八九十"
# building types 0-9 by the roles the code gives them (make_levels.building_table): 0 headquarters,
# 1 power, 2 placed on the ore object (kind 10), 3 and 4 train units, 5 and 6 towers with a range,
# 7 and 9 needed by powers (ResourceTable.tryCastPower), 8 the radar the minimap checks
for side, base in ((0, 40), (1, 50)):
    for k, name in enumerate(["基地", "发电厂", "精炼厂", "兵营", "战车工厂", "机枪塔", "炮塔", "科技中心",
                              "雷达站", "导弹发射井"]):
        STRINGS[base + k] = name
for k in range(8):
    STRINGS[346 + k] = "第%s关" % CN[k]
for k in range(7):
    STRINGS[354 + k] = "第%s关" % CN[k]
for k in range(12):
    STRINGS[397 + k] = "勋章%d" % (k + 1)
    STRINGS[409 + k] = "达成第%d项条件后获得。" % (k + 1)
# unit gallery: name ids 421-432 and details (name + 12); the code lists eight of them
for name_id, unit in ((421, 5), (422, 0), (425, 2), (426, 7), (428, 10), (429, 6), (431, 9), (432, 12)):
    STRINGS[name_id] = STRINGS[25 + unit]
    STRINGS[name_id + 12] = STRINGS[25 + unit] + "：基本作战单位。"
for k in range(13):
    STRINGS[445 + k] = "获得奖励%d" % (k + 1)

# /xjoy.txt, in the order GameMenu.initPromoText reads it (lines 1, 3, 5-11 and 44 are skipped)
XJOY = [
    "提示文本", "开始新游戏吗？", "链接", "http://www.example.com/",
    "", "", "", "", "", "", "",
    "使用说明", "游戏说明",
    "本关需要购买后才能继续。", "资费：2元", "按确定键发送短信购买。", "购买后可以继续游戏。", "", "", "",
    "确定", "返回",
    "购买成功！", "请继续游戏。", "重试", "购买失败。",
    "本关需要购买后才能继续。", "资费：2元", "按确定键发送短信购买。", "购买后可以继续游戏。", "", "", "",
    "还需要再购买一次。", "资费：2元", "按确定键发送短信购买。", "", "",
    "还需要最后购买一次。", "资费：2元", "按确定键发送短信购买。", "", "",
    "",
    "更多游戏", "任务简报。", "任务简报。", "重新开始本关？", "即时战略",
]


def main():
    assert len(XJOY) == 49
    files = {}
    for index, (data_id, image_ids) in sprite_ids().items():
        files.update(sprite_files(index, data_id, image_ids))
    # splash images (drawn only in states nothing enters) and the image loaded and dropped at init
    for res_id in (16, 17, 147):
        files[res_id] = png(1, 1, [])
    table = [STRINGS.get(i, "") for i in range(max(STRINGS) + 1)]
    assert not any("\n" in s for s in table)
    files[0] = ("\n".join(table) + "\n").encode("utf-8")
    files[19] = "中文|按5键确定\n".encode("utf-8")
    files[20] = b"http://www.example.com/\n"
    os.makedirs(RES, exist_ok=True)
    for res_id, data in sorted(files.items()):
        with open(os.path.join(RES, "%d.bin" % res_id), "wb") as f:
            f.write(data)
    with open(os.path.join(OUT, "xjoy.txt"), "wb") as f:
        f.write(("\n".join(XJOY) + "\n").encode("utf-8"))
    print("%d resources in %s, %d bytes" % (len(files), RES, sum(len(d) for d in files.values())))


if __name__ == "__main__":
    main()
