#!/usr/bin/env python3
# Writes every /res file the game loads, in its plainest working form, into
# src/main/resources/res. Layouts follow the readers in GameScreen (readPicInfo,
# readMapData, readXxxData, readOtherStrings, readDialogStrings, readMissionInfo).
# Run: python3 tools/genres.py
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, w, h, *cols):
    # One flat colour per 16-pixel column stripe (a single colour fills the whole image).
    row = b''.join(bytes(cols[min(x // 16, len(cols) - 1)]) for x in range(w))
    raw = zlib.compress(b''.join(b'\0' + row for _ in range(h)), 9)
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    put(name + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', raw) + chunk(b'IEND', b''))


def shorts(v):
    return struct.pack('>%dh' % len(v), *v)


# ---- images: menus, backgrounds, pictures ----
for n, w, h, c in [('L0', 240, 320, (40, 40, 90)), ('L1', 240, 320, (30, 70, 30)), ('L2', 160, 40, (200, 160, 40)),
                   ('L3', 48, 144, (220, 220, 220)), ('help', 120, 160, (70, 50, 30)), ('M0', 180, 180, (90, 120, 60)),
                   ('M1', 80, 24, (200, 60, 60)), ('M2', 8, 8, (255, 0, 0)), ('M3', 4, 4, (255, 255, 0)),
                   ('M4', 120, 320, (50, 50, 70)), ('E0', 100, 60, (120, 0, 0)), ('P0', 416, 160, (60, 90, 120)),
                   ('P1', 160, 120, (120, 90, 60)), ('P2', 240, 160, (90, 60, 120))]:
    png(n, w, h, c)
# tile sheets: cell 0 floor, cell 1 wall
for i, (fl, wa) in enumerate([((150, 140, 110), (70, 60, 50)), ((110, 150, 90), (40, 80, 40)),
                              ((160, 160, 170), (60, 60, 80)), ((170, 120, 100), (80, 40, 30))]):
    png('map%d' % i, 32, 16, fl, wa)

# ---- sprite sheets, in GameScreen.images slot order, each with its patch #1 ----
TEX = [('cursor', 17, 17, (255, 255, 255), (0, 0, 17, 17)), ('R0', 16, 28, (0, 160, 255), (0, 0, 16, 28)),
       ('R1', 18, 31, (230, 40, 40), (0, 0, 18, 31)), ('R3', 16, 30, (150, 0, 150), (0, 0, 16, 30)),
       ('R5', 120, 36, (255, 140, 0), (0, 20, 16, 12)), ('R6', 20, 20, (130, 80, 30), (0, 0, 20, 20)),
       ('B0', 24, 24, (255, 255, 120), (0, 0, 24, 24)), ('B1', 16, 16, (255, 200, 200), (0, 0, 16, 16)),
       ('R10', 16, 16, (0, 200, 200), (0, 0, 16, 16)), ('R11', 32, 32, (100, 100, 255), (0, 0, 32, 32)),
       ('R12', 64, 64, (0, 120, 80), (0, 0, 64, 64)), ('R9', 65, 22, (255, 60, 160), (0, 0, 13, 13)),
       ('Arrow', 39, 13, (255, 255, 0), (0, 0, 13, 13)), ('S0', 104, 30, (180, 255, 180), (20, 0, 28, 30)),
       ('S1', 74, 32, (180, 180, 255), (42, 0, 32, 32)), ('R13', 69, 32, (255, 220, 160), (46, 0, 23, 32))]
for n, w, h, c, p in TEX:
    png(n, w, h, c)
GROUPS = [0, 1, 2, 3, 4, 5, 6, 7, 13, 9, 10]  # texture drawn by each actType group 0..10

# ---- pic_info: patches per texture, frames per group, sequences per group ----
pic = struct.pack('>h', len(TEX))
for i, t in enumerate(TEX):
    # texture 4 (R5) needs patch #50: the sliding door rectangle of Trigger kinds 10/11
    p = list(t[4]) * 49 + [0, 0, 52, 14] if i == 4 else list(t[4])
    pic += struct.pack('>h', len(p)) + shorts(p)
pic += struct.pack('>h', len(GROUPS))
for g in GROUPS:
    x, y, w, h = TEX[g][4]
    # frame 0: patch 1 with the foot point at bottom centre; frame 1: the same, mirrored, 1 px up
    pic += struct.pack('>hh', 2, 4) + shorts([g, 1, -(w // 2), -h]) + struct.pack('>h', 4) + shorts([g, -1, -(w // 2), -h - 1])
pic += struct.pack('>h', len(GROUPS))
for g in GROUPS:
    pic += struct.pack('>h', 32) + (struct.pack('>h', 6) + shorts([0, 0, 0, 1, 1, 1])) * 32
put('pic_info', pic)


# ---- text ----
def utf_list(strs, limit):
    b = struct.pack('>i', len(strs))
    for s in strs:
        e = s.encode('utf-8')
        b += struct.pack('>H', len(e)) + e
    assert len(b) <= limit, (len(b), limit)
    return b


OTHER = ['第一关 逃出地牢', '第二关 救助伤员', '第三关 夺回密信', '第四关 女巫之子', '第五关 烧毁粮仓', '第六关 决战城堡',
         '罗宾汉被州长关进了地牢。避开看守，找到出口，逃出去。', '森林里有伙伴受了伤，把他们都带回营地。',
         '州长的密信藏在城里，拿到它就能揭穿他的阴谋。', '女巫的两个孩子被抓走了，去把他们救回来。',
         '烧掉州长的粮仓，让他的军队没有粮食。', '攻进城堡，拆掉里面的三处机关。',
         '罗宾汉逃出了地牢，回到了森林。', '受伤的伙伴都平安回到了营地。', '密信到手，州长的阴谋被揭穿了。',
         '两个孩子回到了女巫身边。', '粮仓烧起来了，州长的军队乱成一团。', '城堡的机关全被拆除了。'] \
        + ['备用'] * 12 + ['州长终于倒下了，诺丁汉的百姓重获自由。罗宾汉又回到了森林。', '备用',
                          '从背后靠近敌人，可以一击制胜。', '弓箭可以在远处攻击敌人。', '尽量不要走进敌人的视野。',
                          '可疑的地面下也许藏着尖刺。', '光明之粉能照出隐藏的机关。', '加速药剂能让你短时间内跑得更快。',
                          '按7键可以打开或关闭小地图。', '按0键可以打开装备菜单。', '搜一搜箱子，也许能找到有用的东西。']
put('other_str', utf_list(OTHER, 3542))

# dialog texts: a leading digit picks the colour (hintColors 0..2); ids not listed get a filler line
DIALOG = {0: '0罗宾汉：州长把我关进了地牢。先往右走，找到出口。', 1: '0罗宾汉：箱子里有一把短刀，有了它就能对付看守了。',
          2: '1人质：救命！快带我离开这里！', 3: '0罗宾汉：别怕，我带你出去。', 4: '1老约翰：罗宾汉！你终于出来了！',
          5: '0罗宾汉：约翰，外面怎么样了？', 6: '1老约翰：州长的人到处在找你，我们先回森林。',
          23: '1塔克修士：大家都平安回来了，谢谢你。', 24: '0罗宾汉：接下来该去找州长算账了。',
          34: '0罗宾汉：找到了，这就是州长的密信。', 35: '1玛丽安：太好了，大家都会知道他的真面目。',
          53: '1女巫：谢谢你救回了我的孩子。', 54: '0罗宾汉：快带他们离开这里吧。',
          75: '0罗宾汉：粮仓已经烧起来了。', 76: '1老约翰：干得好，我们去城堡！'}
FILLER = ['1守卫：谁在那里？', '0罗宾汉：小声点，别被发现。', '1守卫：刚才好像有动静。', '0罗宾汉：这边走。',
          '1村民：谢谢你，罗宾汉！', '2按5键继续。']
put('dialog_str', utf_list([DIALOG.get(i, FILLER[i % len(FILLER)]) for i in range(100)], 10400))

# ---- mission_info: 62 x {A: 8 bytes, B: start condition, C: finish condition} ----
# A = [unused, start event, finish event, start cond, finish cond, dialog on start, on finish, reminder]
# Condition ids are the mission's own id, so B[m]/C[m] belong to mission m.
MISSIONS = {0: ([0, 0, 1, -1, 0, -1, -1, -1], [0, 0], [5, 1]),     # stage 0: started silently at event 0, done at 1
            1: ([0, 2, 2, -1, 1, -1, 1, -1], [0, 0], [7, 0]),      # knife found (event 2 zone)
            2: ([0, 3, 3, -1, 2, -1, 3, 2], [0, 0], [5, 3]),       # hostage (event 3); no stage-0 object has event 3 now
            17: ([0, 1, 1, 17, 17, -1, 4, -1], [1, 0], [5, 1]),    # ends stage 0, needs mission 0 done
            29: ([0, 1, 1, -1, 29, -1, 18, -1], [0, 0], [5, 1]),   # ends stage 1
            36: ([0, 1, 1, -1, 36, -1, 24, -1], [0, 0], [5, 1]),   # ends stage 2
            47: ([0, 1, 1, -1, 47, -1, 37, -1], [0, 0], [5, 1]),   # ends stage 3
            52: ([0, 1, 1, -1, 52, -1, 48, -1], [0, 0], [5, 1])}   # ends stage 4; stage 5 ends on map 64
mi = struct.pack('>i', 62)
for m in range(62):
    for part in MISSIONS.get(m, ([0] + [-1] * 7, [0, 0], [0, 0])):
        mi += struct.pack('>i%db' % len(part), len(part), *part)
put('mission_info', mi)

# ---- maps: files /res/map0..map5, one block per map code at GameScreen.mapOffsets ----
MAP_OFFSETS = [[0, 468, 1866, 2376, 3241, 5003, 6015, 6731, 7237, 7868, 8649, 9615, 10410, 10854],
               [0, 1316, 2437, 3754, 4919, 6708, 7487, 8920, 9446],
               [0, 743, 1240, 1785, 2387, 2799, 3247, 3915, 4740, 5123, 5850, 6464, 7286],
               [0, 764, 1286, 1693, 2160, 2549, 3138, 4018, 4710, 5750, 6921, 7526, 8444],
               [0, 1088, 2239, 3568, 4673, 5534, 6318, 7422, 7889],
               [0, 492, 1465, 2624, 3873, 5118, 7175, 8147, 9507, 11753, 12139, 13499, 15090]]
# map code -> (columns, rows, inner wall cells); every other map is 15 x 20. Tile 1 floor, 2 wall.
MAPS = {0: (16, 20, [(c, 12) for c in range(2, 8)]), 1: (30, 25, []),
        4: (30, 25, [(c, 20) for c in range(1, 29) if not 13 <= c <= 15]),
        13: (15, 63, []), 21: (15, 30, []), 33: (15, 24, []), 45: (40, 20, []), 53: (15, 22, []), 64: (15, 20, [])}


def map_block(cols, rows, walls):
    b = bytes([3, 0, 0, 1, rows])  # mapTileIds {0, 0, 1}: tile 1 -> cell 0, tile 2 -> cell 1
    for r in range(rows):
        b += bytes([cols] + [2 if c in (0, cols - 1) or r in (0, rows - 1) or (c, r) in walls else 1
                             for c in range(cols)])
    return b + bytes([0, 1, 1])  # no two-layer variants; blockedTiles {1}: tile 1 is walkable


code = 0
for f, offs in enumerate(MAP_OFFSETS):
    data = bytearray(offs[-1])
    for s in range(len(offs) - 1):
        blk = map_block(*MAPS.get(code, (15, 20, [])))
        assert len(blk) <= offs[s + 1] - offs[s], code
        data[offs[s]:offs[s] + len(blk)] = blk
        code += 1
    put('map%d' % f, bytes(data))

# ---- per-map object files: count (int; trap: short) = number of shorts, then the records ----
OFFSETS = {
    'enemy': [0, 4, 24, 44, 80, 148, 184, 220, 224, 260, 328, 364, 368, 372, 408, 476, 512, 548, 632, 684, 752, 756, 776, 796, 832, 868, 888, 908, 928, 980, 984, 1020, 1040, 1044, 1064, 1084, 1088, 1108, 1128, 1164, 1200, 1268, 1320, 1388, 1424, 1460, 1496, 1548, 1584, 1620, 1656, 1692, 1760, 1764, 1768, 1772, 1808, 1876, 1912, 1980, 2048, 2116, 2248, 2252, 2336, 2436],
    'npc': [0, 34, 58, 82, 96, 120, 124, 128, 132, 146, 150, 164, 178, 192, 226, 240, 274, 298, 302, 306, 330, 334, 348, 352, 366, 380, 384, 388, 392, 396, 410, 424, 428, 452, 466, 470, 474, 488, 512, 536, 550, 564, 568, 582, 586, 600, 614, 628, 642, 646, 650, 654, 668, 682, 696, 720, 724, 738, 742, 756, 760, 774, 788, 792, 806, 820],
    'remora': [0, 36, 200, 244, 280, 396, 504, 540, 640, 708, 768, 860, 880, 940, 952, 956, 984, 996, 1016, 1020, 1032, 1036, 1040, 1052, 1056, 1060, 1064, 1076, 1080, 1100, 1104, 1116, 1128, 1132, 1216, 1268, 1296, 1348, 1400, 1492, 1584, 1668, 1880, 2068, 2152, 2284, 2296, 2308, 2328, 2340, 2352, 2364, 2376, 2380, 2400, 2484, 2512, 2548, 2560, 2604, 2616, 2644, 2672, 2684, 2696, 2700],
    'supply': [0, 4, 14, 24, 34, 44, 48, 52, 62, 66, 76, 80, 84, 88, 98, 102, 112, 116, 126, 130, 134, 138, 148, 158, 174, 178, 182, 186, 202, 212, 222, 232, 242, 246, 250, 260, 270, 286, 290, 306],
    'trap': [0, 2, 4, 90, 92, 358, 360, 362, 424, 426, 428, 430, 624, 638, 784, 786, 884, 1054, 1200, 1202, 1372, 1374, 1424, 1426, 1428, 1430, 1432, 1434, 1604, 1690, 1704, 1706, 1852, 2106, 2108, 2254, 2256, 2258, 2320, 2418, 2420, 2494, 2556, 2762, 2764, 2910, 2936, 3070, 3156, 3218, 3376, 3438, 3464, 3466, 3468, 3470, 3808, 4098, 4172, 4390, 4512, 4826, 4864, 4866, 5084, 5506],
    'door': [0, 22, 80, 102, 142, 182, 258, 280, 302, 342, 400, 422, 462, 484, 506, 546, 586, 662, 702, 742, 782, 804, 862, 884, 906, 964, 1004, 1026, 1066, 1124, 1146, 1186, 1226, 1248, 1270, 1328, 1350, 1426, 1448, 1470, 1510, 1550, 1590, 1648, 1670, 1692, 1714, 1754, 1794, 1834, 1874, 1914, 1954, 1976, 1998, 2110, 2150, 2316, 2356, 2522, 2598, 2620, 2660, 2682, 2758, 2816]}
# Records (pixel coordinates; x is the horizontal centre, y the bottom edge):
# enemy  [type, target, x, y, mode, dir, patrol path (Enemy.patrolPaths), shot cooldown]
#        mode 0 stands guard until it sees the hero, 1 walks the next patrol leg each cooldown, 2 turns
# npc    [event id, type (0 zone, 1 hostage, 2 box, 3 sprite), x, y, radius]
# remora [monster type, x, y, group]
# trap   [kind, x, y, width, height, path]
# door   [target map, x, y, width, height, spawn x, spawn y, arrow variant, 0 = arrow exit]
OBJECTS = {
    'enemy': {1: [[0, -1, 100, 143, 0, 2, 1, 3]],
              4: [[0, -1, 100, 143, 0, 2, 1, 3], [1, -1, 315, 115, 1, 2, 5, 3], [2, -1, 270, 114, 0, 4, 4, 3]]},
    'npc': {0: [[0, 0, 65, 150, 24]], 1: [[1, 0, 440, 72, 24]],
            # hostage on map 13: its sheet R13 (images[15]) is loaded only on maps 13/15/16/19/37/38;
            # event 3 starts no stage-1 mission
            13: [[1, 0, 80, 864, 24], [3, 1, 176, 864, 20]], 21: [[1, 0, 160, 352, 24]], 33: [[1, 0, 112, 336, 24]],
            45: [[1, 0, 592, 208, 24]]},
    # map 4: a box with the light powder (type 4) beside the switch
    'remora': {0: [[1, 200, 96, -1]], 4: [[2, 232, 368, -1], [4, 130, 300, -1]]},
    'supply': {},
    # map 4: spikes, switch, door and a hidden trap (kind 8) between the way in and the switch;
    # map 64: the three levers (kind 7) that end the last stage
    'trap': {4: [[2, 150, 260, 0, 0, 0], [9, 80, 300, 0, 0, 0], [10, 232, 334, 0, 0, 0], [8, 72, 248, 0, 0, 0]],
             64: [[7, 120, 200, 0, 0, 0], [7, 40, 96, 0, 0, 0], [7, 200, 96, 0, 0, 0]]},
    'door': {0: [[1, 228, 240, 16, 48, 64, 200, 2, 0]],
             1: [[0, 28, 208, 16, 48, 200, 224, 3, 0], [4, 452, 240, 16, 48, 64, 200, 2, 0]],
             4: [[1, 28, 208, 16, 48, 420, 224, 3, 0]],
             53: [[64, 128, 48, 48, 16, 120, 280, 0, 0]], 64: [[53, 120, 300, 48, 12, 128, 80, 1, 0]]}}
for name, offs in OFFSETS.items():
    data = bytearray(offs[-1])
    for m, recs in OBJECTS[name].items():
        v = [x for r in recs for x in r]
        blk = struct.pack('>h' if name == 'trap' else '>i', len(v)) + shorts(v)
        assert len(blk) <= offs[m + 1] - offs[m], (name, m)
        data[offs[m]:offs[m] + len(blk)] = blk
    put(name, bytes(data))

# ---- rts.mid: format 0, one track, a short loop of eight quarter notes ----
trk = b'\x00\xff\x51\x03\x07\xa1\x20\x00\xc0\x49'
for n in [60, 64, 67, 72, 67, 64, 62, 60]:
    trk += bytes([0, 0x90, n, 80, 96, 0x80, n, 0])
trk += b'\x00\xff\x2f\x00'
put('rts.mid', b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', len(trk)) + trk)
