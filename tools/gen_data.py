#!/usr/bin/env python3
# Writes every resource the game loads into src/main/resources from the tables below:
# the page flow (r/10000), the 44 levels (r/10001-r/1002c), the sprites (r/1003a-r/100dd),
# the command table (r/280015), the palettes (r/280013, r/2800xx), the images (r/2801xx),
# text.txt and the PNG files opened by name.  Run from the repository root:
#     python3 tools/gen_data.py
# Each layout is the one its reader in src/main/java expects.
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
P = struct.pack


def put(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def res(i, data):
    put('r/%x' % i, data)


# ---- texts (Platform.getText): line i of text.txt is text id i; "\n" is written as backslash-n
TEXT = {
    1: '开始游戏', 2: '游戏成就', 3: '游戏设置', 4: '游戏帮助', 5: '退出游戏', 6: '选择模式',
    7: '冒险模式', 8: '无尽模式', 9: '限时模式', 10: '选择关卡', 11: '开始', 12: '音量',
    13: '打开声音', 14: '重置进度', 15: '游戏服务', 16: '关于', 17: '是否开启声音？',
    18: '试玩受限：进度不会保存', 19: '秘籍开启：全部关卡已解锁', 20: '是', 21: '否',
    22: '确定清除全部游戏进度吗？', 23: '确定退出游戏吗？', 24: '暂停', 25: '继续游戏',
    26: '返回主菜单', 27: '返回主菜单吗？\\n本关进度将丢失。', 28: '精品游戏', 29: '试玩说明',
    30: '排行榜', 31: '基本玩法', 32: '道具说明', 33: '特殊关卡',
    34: '4、6键旋转场地，5键发射彩球，2、8键交换当前和下一个彩球。',
    35: '三个或更多同色彩球相连即被消除，连续消除可得连击。',
    36: '彩球到达终点会失去一次机会，机会用完则闯关失败。',
    37: '返回', 38: '确定', 39: '菜单', 40: '重试', 41: '放弃', 42: '载入中…', 43: '关闭', 44: '退出',
    45: '泡泡消除', 46: '泡泡消除\\n版本 1.0\\n发射彩球，消除同色的彩球链。',
    47: '彩球沿轨道滚向终点。转动场地瞄准，发射的彩球嵌入链中，三个以上同色相连即消除。\\n'
        '消除后前后两段合拢，若又有同色相连会继续消除，形成连击。\\n'
        '墙壁会反弹彩球，开关改变轨道走向，炸弹炸掉附近彩球，金币加500分。',
    48: '带图标的彩球被消除时触发道具：\\n彩虹球、倒退、爆破球、流星雨、三连发、同色消除、弹跳球、减速。',
    49: '减速', 50: '爆破球', 51: '三连发', 52: '流星雨', 53: '倒退', 54: '同色消除',
    55: '首领关只有20发彩球，尽量多消除。\\n奖励关里击中从上方落下的彩球。', 56: '弹跳球', 57: '彩虹球',
    58: '4、6键旋转，5键发射，2、8键交换彩球。\\n消除三个以上同色彩球，别让彩球到达终点。',
    59: '连击×',
    60: '流星雨：五秒内发射流星，击碎彩球。', 61: '彩虹球：接下来三发可与任何颜色相连。',
    62: '减速：彩球链变慢了。', 63: '爆破球：击中后炸掉周围的彩球。', 64: '三连发：下一次同时发射三个彩球。',
    65: '倒退：彩球链向后退。', 66: '同色消除：击中后消除所有同色彩球。', 67: '弹跳球：接下来三发会弹跳。',
    68: '冰块：击中后这发彩球变成冰冻炸弹。', 69: '金币：击中得500分。', 70: '墙壁：彩球碰到墙壁会反弹。',
    71: '开关：击中开关改变轨道方向。', 72: '炸弹：击中后炸掉附近的彩球。',
    73: '彩球到达了终点！机会有限，小心。', 74: '连击！连续消除得分更高。',
    75: '首领关：只有20发彩球，尽量多消除！', 76: '奖励关：击中从上方落下的彩球。',
    77: '无尽模式：彩球越来越快，坚持越久越好。', 78: '限时模式：限定时间内尽量得分。',
    79: '冒险模式：消除所有彩球即可过关。',
    80: '消除彩球', 81: '最大连击', 82: '发射', 83: '试玩版可以玩前五关。\\n通过第五关后，可以开通全部关卡。',
    84: '用时', 85: '第{0}关', 86: '首领关：只有{0}发！', 87: '闯关失败', 88: '过关！', 89: '再试一次？',
    91: '新纪录！{0}', 92: '恭喜！全部关卡都已通过！',
    93: '第{0}关\\n{1}：{2}\\n{3}：{4}\\n{5}：{6}\\n{7}：{8}', 94: '{0}\\n{1}\\n{2}', 95: '限时模式：{0}秒内尽量得分！',
    96: '奖励达人', 97: '终极通关', 98: '五连击', 99: '完美表现', 100: '全部完美', 101: '五连胜',
    102: '稳如泰山', 103: '冰冻专家', 104: '险中求胜', 105: '限时大师', 106: '无尽大师', 107: '双料冠军',
    108: '消除千球',
    109: '赢得一个奖励关。', 110: '通过第44关。', 111: '达成5连击。', 112: '一关完成度超过99%。',
    113: '解锁全部关卡且都达到100%。', 114: '连续赢得5关。', 115: '冒险模式连胜10关，不失去机会。',
    116: '冰冻30发彩球。', 117: '只剩一次机会时过关。', 118: '限时模式通过全部关卡。',
    119: '无尽模式所有关卡都有得分。', 120: '同时获得限时大师和无尽大师。', 121: '累计消除1000个彩球。',
    122: '社区', 123: '游戏中心', 138: '获得成就！',
    124: '冒险模式：按顺序闯关，消除全部彩球即过关，过关后开启下一关。',
    125: '无尽模式：彩球源源不断，速度越来越快，坚持越久得分越高，结束后提交排行榜。',
    126: '限时模式：在180秒内尽量多得分。',
    127: '首领关只有20发彩球；奖励关里击中从上方落下的彩球。',
    128: '带图标的彩球被消除时触发道具：彩虹球、倒退、爆破球、流星雨、三连发、同色消除、弹跳球和减速。',
    129: '墙壁会反弹彩球，开关改变轨道走向，炸弹炸掉附近的彩球，金币加500分。',
}
put('text.txt', ''.join(TEXT.get(i, '') + '\n' for i in range(157)).encode('utf-8'))

# ---- command table 0x280015: command id, label text id, type (0 select, 2 back, 1 plain)
CMDS = [(1, 38, 0), (2, 40, 1), (3, 37, 2), (4, 44, 1), (5, 43, 1), (7, 41, 1), (9, 39, 1)]
res(0x280015, b''.join(P('>BiBiB', c, t, 0, -1, k) for c, t, k in CMDS))

# ---- palettes: palette i = (transparent, colour i); image type i paints a blank image in colour i
COL = dict(white=0xFFFFFF, black=0x101010, grey=0x808080, lgrey=0xC0C0C0, dgrey=0x404040,
           red=0xE53935, green=0x43A047, blue=0x1E88E5, yellow=0xFDD835, purple=0x8E24AA,
           cyan=0x00ACC1, orange=0xFB8C00, gold=0xFFC107, navy=0x1A237E, sky=0x5C9DD5,
           ice=0xB3E5FC, pink=0xF48FB1, brown=0x8D6E63, teal=0x00897B, dred=0x8B0000)
PAL = list(COL)
res(0x280013, b''.join(P('>i', 0x280020 + i) for i in range(len(PAL))))
for i, c in enumerate(PAL):
    res(0x280020 + i, bytes(3) + P('>I', COL[c])[1:])

IMG = {}


def img(w, h):  # one blank image (all palette index 1) per size, ids 0x280100+
    if (w, h) not in IMG:
        IMG[(w, h)] = 0x280100 + len(IMG)
        res(IMG[(w, h)], P('>H', w) + bytes(8) + b'\1' * (w * h))
    return IMG[(w, h)]


# ---- sprites: TileMaps of flat-filled parts.  A part is (x, y, w, h, colour), x/y = its top-left
# relative to the anchor; a frame is a list of parts; the box defaults to the frames' bounds.
def C(w, h, c): return [(-(w // 2), -(h // 2), w, h, c)]  # centred
def T(w, h, c): return [(0, 0, w, h, c)]                   # top-left anchor
def R(w, h, c): return [(-w, 0, w, h, c)]                  # top-right anchor
def O(w, h, c, t=2):                                       # centred hollow frame
    x, y = -(w // 2), -(h // 2)
    return [(x, y, w, t, c), (x, y + h - t, w, t, c), (x, y, t, h, c), (x + w - t, y, t, h, c)]


def spr(i, frames, ms=0, box=None):
    if box is None:
        ps = [p for f in frames for p in f]
        x0, y0 = min(p[0] for p in ps), min(p[1] for p in ps)
        box = (-x0, -y0, max(p[0] + p[2] for p in ps) - x0, max(p[1] + p[3] for p in ps) - y0)
    n = len(frames)  # flags 3: 16-bit box/offsets and durations; not looping; every layer own data
    d = P('>BBBBhhhhB', 3, n, 0, 0, *box, 0) + b'\xff' * n + P('>%dH' % n, *[ms] * n) + b'\0'
    for f in frames:
        d += P('>hhB', f[0][2], f[0][3], len(f))
        d += b''.join(P('>iBhh', img(w, h), PAL.index(c), x, y) for x, y, w, h, c in f)
    res(i, d)


BALL = ['red', 'green', 'blue', 'yellow', 'purple', 'cyan', 'white']  # ball slots 0-6 (6 = bonus ball)
spr(65586, [C(128, 32, 'gold'), C(128, 32, 'orange')], 1000)               # title: 2 s, then finished
spr(65587, [O(224, 304, 'white')])                                         # page outline
spr(65588, [C(24, 24, c) for c in ('red', 'green', 'blue')], 300)          # intro ball
spr(65589, [O(48, 48, c, 4) for c in ('gold', 'orange') * 2], 250)         # intro ring
for i in range(6):
    spr(65591 + i, [T(4, 16, 'grey')])                                     # Display2 bars: ends, middles
spr(65621, [T(8, 320, 'navy')])                                            # background tile
spr(65622, [f(8, 8, c) for c in ('sky', 'navy', 'sky') for f in (T, T, R)], 100, (0, 0, 8, 8))  # 9-piece
for i, w, c in [(65623, 4, 'white'), (65624, 4, 'yellow'), (65625, 4, 'cyan'), (65626, 6, 'orange'),
                (65627, 6, 'red')] + [(65628 + k, 4, BALL[k]) for k in range(6)]:
    spr(i, [C(w, w, c)] * 13, 50)                                          # particles: frames 0-12
spr(65634, [C(16, 16, 'black')])                                           # path end
for t, cs in enumerate([('green', 'teal', 'lgrey', 'yellow'), ('sky', 'ice', 'lgrey', 'white'),
                        ('purple', 'pink', 'lgrey', 'gold'), ('brown', 'orange', 'lgrey', 'red')]):
    spr(65635 + t, [C(10, 10, c) for c in cs], 100)                        # decorations, frame 0-3
for i, part, hit in [(65639, C(14, 14, 'orange'), C(18, 18, 'white')), (65641, C(6, 6, 'lgrey'), C(6, 6, 'white')),
                     (65643, C(14, 14, 'cyan'), C(14, 14, 'ice')), (65645, C(14, 14, 'dgrey'), C(32, 32, 'orange'))]:
    spr(i, [part])                                                         # switch, wall, ice, bomb
    spr(i + 1, [hit] * 3, 100)                                             # their hit effects
spr(65647, [C(12, 12, 'gold')])                                            # +500 pickup
spr(65648, [C(24, 24, 'red')] * 3, 100)                                    # end reached A
spr(65649, [C(24, 24, 'orange')] * 3, 100)                                 # end reached B
spr(65650, [O(20, 20, 'white')] * 2, 500)                                  # target cursor
spr(65651, [O(20, 20, 'yellow')] * 2, 500)                                 # entry cursor
for k, c in enumerate(['white', 'pink', 'brown', 'dgrey', 'gold', 'ice', 'black', 'teal', 'grey']):
    spr(65652 + k, [C(10, 10, 'lgrey') + C(8, 8, c), C(8, 8, c)], 100)    # power-up icons: lit, plain
for k, c in enumerate(BALL):
    spr(65661 + k, [C(16, 16, c), C(16, 16, c) + C(6, 6, 'black')], 100)  # balls: plain, special
for i in (65668, 65669, 65670, 65671, 65672, 65673, 65675, 65676):
    spr(i, [C(8, 8, 'sky')])                                               # Display2 skin parts
spr(65674, [R(8, 32, 'sky')])                                              # level-select edge strip
spr(65677, [T(12, 12, 'gold')])                                            # rating icon
spr(65678, [C(12, 12, c) for c in ('grey', 'white', 'yellow')], 100)       # loading dot
for k, c in enumerate(['gold', 'lgrey', 'red', 'white', 'yellow', 'green', 'blue', 'ice', 'orange',
                       'pink', 'purple', 'cyan', 'teal', 'dgrey']):
    spr(65679 + k, [T(20, 20, c)])                                         # award icons, 13 = locked
spr(65693, [O(96, 96, 'sky', 3)])                                          # level-select ring
spr(65694, [C(96, 32, 'gold')])                                            # logo
bar = [(-24, -12, 48, 12, 'grey')]
spr(65699, [bar, bar + [(-8, -12, 16, 12, 'white')], bar + [(-24, -12, 16, 12, 'white')],
            bar + [(8, -12, 16, 12, 'white')], bar, bar], 100)             # menu cursor: -, fire, <, >, ^, v
for k, c in enumerate(BALL[:6] + ['pink', 'teal', 'brown', 'ice', 'gold', 'lgrey']):
    spr(65700 + k, [[(-16, 0, 32, 32, c)]] * 3, 200)                       # bonus-stage numbers
spr(65712, [C(24, 24, 'white')] * 3, 100)                                  # target hit
spr(65713, [O(10, 48, 'white'), C(10, 48, 'yellow')], 100)                 # shot gauge: frame, fill
nxt = {8: 'brown', 13: 'ice', 16: 'grey', 17: 'black'}
spr(65714, [[(-16, 0, 32, 10, 'grey')]] + [[(-4, 2, 8, 6, BALL[k - 1] if k < 8 else nxt.get(k, 'dgrey'))]
                                           for k in range(1, 18)], 100, (16, 10, 32, 20))  # launcher
spr(65715, [O(20, 20, 'red')] * 2, 200)                                    # strike target
spr(65716, [C(12, 12, 'dgrey')])                                           # meteor
spr(65717, [[(-1, -8, 2, 5, 'white')]], 0, (1, 8, 2, 8))                   # aim beam, tiled upward
spr(65718, [C(16, 16, 'ice')])                                             # frozen shot
spr(65719, [O(20, 20, 'white')])                                           # next-shot frame
spr(65720, [C(16, 16, 'white'), C(12, 12, 'white'), C(8, 8, 'white')], 80)  # burst
spr(65721, [O(16, 16, 'white')] * 2, 100)                                  # insert
spr(65722, [T(72, 20, 'navy')])                                            # HUD score
spr(65723, [T(48, 20, 'navy')])                                            # HUD level
spr(65724, [T(48, 20, 'dred')])                                            # HUD boss
spr(65725, [C(16, 16, c) for c in ('green', 'green', 'yellow', 'yellow', 'orange', 'red')], 30000)  # 180 s clock

# ---- levels 65537+L: the tables give pixels relative to the shooter (50 %, 85 % of 240x320).
# Creature maps a stored v to (spawn + v - d) * sf >> 12, with MathUtil's sf = min(W/176, H/208)
# = 5585/4096 on 240x320; so v is stored as px * 4096 / 5585, and d = (24, 53) puts v = 0 on the shooter.
# A shape is a list of segments, a segment a list of cubic pieces (4 points); a segment whose
# first point is another's last point follows it (the junction needs a switch).
U = [[[(-110, -270), (-110, 0), (110, 0), (110, -270)]]]
S = [[[(-120, -250), (-30, -250), (30, -250), (90, -250)], [(90, -250), (125, -250), (125, -185), (90, -185)],
      [(90, -185), (30, -185), (-30, -185), (-90, -185)], [(-90, -185), (-125, -185), (-125, -120), (-90, -120)],
      [(-90, -120), (-30, -120), (30, -120), (90, -120)]]]
SP = [[[(-120, -280), (-80, -250), (-40, -240), (0, -240)], [(0, -240), (50, -240), (90, -200), (90, -150)],
       [(90, -150), (90, -100), (50, -60), (0, -60)], [(0, -60), (-50, -60), (-90, -100), (-90, -150)],
       [(-90, -150), (-90, -190), (-40, -200), (0, -200)], [(0, -200), (30, -200), (50, -170), (50, -150)]]]
TW = [[[(-120, -270), (-110, -100), (-30, -90), (-20, -200)]], [[(120, -270), (110, -100), (30, -90), (20, -200)]]]
J = [[[(-120, -290), (-60, -290), (0, -270), (0, -210)]], [[(0, -210), (0, -150), (-100, -170), (-100, -80)]],
     [[(0, -210), (0, -150), (100, -170), (100, -80)]]]
OBJ = dict(P=[(-50, -215, 4), (50, -215, 4)], B=[(-35, -125, 3)], F=[(35, -125, 2)], S=[(30, -235, 0)])
WALLS = [(-115, -40, -80, -70), (115, -40, 80, -70)]
BG = [0x1B5E20, 0x0D47A1, 0x4A148C, 0x3E2723]  # background per world of 11 levels
# per position in a world: shape, objects (W = walls); boss at 2 and 5 (16, 27, 38), bonus at 4 and 10 (21, 32, 43)
PLAN = [(U, ''), (S, 'P'), (SP, ''), (SP, 'PB'), (U, ''), (TW, ''), (J, 'S'), (U, 'W'), (SP, 'BF'), (S, 'WF'), (TW, 'P')]
def k(v): return int(round(v * 4096 / 5585.0))


for L in range(44):
    t, (shape, objs) = L // 11, PLAN[L % 11]
    if t and shape is not J:
        objs += 'P' if 'P' not in objs else ''
        objs += 'B' if t > 1 and 'B' not in objs else ''
    m = -1 if t % 2 else 1  # odd worlds are mirrored
    d = P('>hhbbib', 24, 53, 50, 85, BG[t], len(shape))
    for seg in shape:
        d += P('>b', len(seg)) + b''.join(P('>h8h', 0, *[k(v) for x, y in pc for v in (m * x, y)]) for pc in seg)
    walls = WALLS if 'W' in objs else []
    singles = [o for c in 'SPBF' if c in objs for o in OBJ[c]]
    d += P('>bb', 2 * len(walls) + len(singles), 2 * len(walls))
    d += b''.join(P('>4h', k(m * a), k(b), k(m * c), k(e)) for a, b, c, e in walls)
    d += b''.join(P('>hhb', k(m * x), k(y), kind) for x, y, kind in singles)
    d += P('>bbhh', 2, L % 4, k(-100 * m), k(-20)) + P('>bhh', (L + 1) % 4, k(100 * m), k(-20))
    res(65537 + L, d)

# ---- page flow 65536 (PageFlowPlayer.load).  Action id -> target node (-1: none).
# 2, 33, 35, 40, 43 are intercepted by PageFlowPlayer.navigate; 3-6, 10-14, 16-24 have host effects.
ACT = {1: 0, 2: 22, 3: 16, 4: 16, 5: 16, 6: 26, 7: 10, 8: 27, 9: 44, 10: 26, 13: 4, 15: 15, 20: 42, 23: 42,
       25: 39, 26: 4, 27: 1, 28: 9, 29: 11, 30: 34, 31: 19, 32: 37, 33: 25, 34: 36, 35: 20, 36: 25, 37: 23,
       38: 38, 40: 21, 44: 35, 45: 18, 46: 29, 47: 17, 48: 28, 49: 43, 50: 31, 51: 16, 52: 32, 53: 3, 54: 2,
       55: 8, 56: 40, 57: 20, 58: 41, 59: 30, 60: 3, 61: 24, 62: 6, 63: 12, 64: 45, 66: 33, 67: 46, 68: 5,
       70: 47, 71: 13, 72: 48, 73: 14}
NA = 74
# Entries: ('i', text, action) item, ('t', text) paragraph, ('r', text, value, max, action) slider, () empty slot.
X = ()
# page: group, page id, layout (1 centre lines, 2 centre vertically), title, (left cmd, action), (right cmd, action), entries
PAGES = [
    (0, 0, 3, -1, (1, -1), (4, 29), [('i', 0, 36), ('i', 122, 2), ('i', 1, 49), ('i', 30, 35), X, ('i', 2, 25),
                                     ('i', 3, 26), X, ('i', 123, 40), ('i', 4, 27), ('i', 5, 29), ('i', 28, 33)]),
    (0, 1, 0, 4, (1, -1), (3, -1), [('i', 31, 67), ('i', 32, 70), ('i', 33, 72), ('t', 34), ('t', 35), ('t', 36),
                                    ('t', 124), ('t', 125), ('t', 126), ('t', 127), ('t', 128), ('t', 129)]),
    (0, 2, 0, 16, (-1, -1), (3, -1), [('t', 46)]),
    (0, 3, 3, 15, (1, -1), (3, -1), [('i', 29, 55), ('i', 30, 56)]),
    (0, 4, 3, 3, (1, -1), (3, -1), [X, ('r', 12, 3, 5, 17), X, X, X, ('i', 13, 22), ('i', 14, 28), ('i', 15, 53),
                                    ('i', 16, 54)]),
    (0, 5, 0, 31, (-1, -1), (3, -1), [('t', 47)]),
    (1, 6, 0, 4, (-1, -1), (3, -1), [('t', 58)]),
    (4, 7, 3, 45, (1, -1), (-1, -1), [('t', 17), ('i', 20, 20), ('i', 21, 23)]),
    (0, 8, 0, 29, (-1, -1), (3, -1), [('t', 83)]),
    (0, 9, 3, -1, (1, -1), (3, -1), [('t', 22), ('i', 20, 13), ('i', 21, 26)]),
    (1, 10, 3, 24, (1, -1), (3, 10), [('i', 25, 10), X, ('r', 12, 3, 5, 11), X, X, ('i', 13, 24), ('i', 4, 62),
                                      ('i', 26, 63)]),
    (0, 11, 3, -1, (1, -1), (3, -1), [('t', 23), ('i', 20, 30), ('i', 21, 1), ('i', 28, 43)]),
    (1, 12, 3, -1, (1, -1), (3, -1), [('t', 27), ('i', 20, 64), ('i', 21, 7)]),
    (0, 13, 0, 32, (-1, -1), (3, -1), [('t', 48)]),
    (0, 14, 0, 33, (-1, -1), (3, -1), [('t', 55)]),
    (0, 15, 3, 6, (1, -1), (3, -1), [('i', 7, 3), ('i', 8, 4), ('i', 9, 5)]),
    (6, 101, 3, 10, (1, -1), (3, -1), [('i', 11, 6)]),
    (0, 17, 0, 2, (1, -1), (3, -1), []),  # the host adds the 13 awards
]
# link nodes 18-36: group, link actions (only the first is followed, on host code -2)
LINKS = [(4, [31]), (4, [32]), (3, []), (3, []), (2, [1]), (3, [1]), (3, [1]), (3, []), (2, []), (3, [9]),
         (3, [1]), (3, [1]), (3, [1]), (2, [9]), (2, [9]), (2, [9]), (-1, []), (4, [37]), (4, [61])]
# branch nodes 37-48: action when GameScreen.isBlocked, action otherwise
BRANCH = [(46, 1), (44, 45), (47, 48), (57, 58), (59, 60), (34, 38), (50, 15), (52, 51), (1, 66), (46, 68),
          (48, 71), (59, 73)]
NOIMG = P('>ib', -1, 0)
body = []
for g, pid, lay, title, (lc, la), (rc, ra), ents in PAGES:
    style = 4 if pid in (7, 8) else 0  # 7 and 8 get GameScreen's black small font: popups on white
    b = P('>BBBBi', len(ents), pid, lay, style, title) + NOIMG + P('>BbBbB', 0, lc, la & 255, rc, ra & 255)
    for e in ents:
        if not e:
            b += b'\3' + bytes(26)
        elif e[0] == 'i':
            b += P('>Bi', 0, e[1]) + NOIMG * 3 + P('>B', e[2])
        elif e[0] == 't':
            b += P('>Bi', 4, e[1]) + NOIMG
        else:
            b += P('>Bi', 2, e[1]) + NOIMG * 4 + P('>BBB', *e[2:])
    body.append(b)
body += [P('>B', len(a)) + bytes(a) for g, a in LINKS] + [P('>BB', *b) for b in BRANCH]
groups = [p[0] for p in PAGES] + [g for g, a in LINKS] + [-1] * len(BRANCH)
head = P('>BB', NA, 0) + b''.join(P('>h', ACT.get(i, -1)) for i in range(NA))
head += P('>BBBB', 7, len(PAGES), len(LINKS), len(BRANCH)) + P('>%db' % len(groups), *groups)
off, offs = len(head) + 2 * len(body) + 1, []
for b in body:
    offs.append(off)
    off += len(b)
res(65536, head + P('>%dh' % len(offs), *offs) + P('>B', 7) + b''.join(body))  # start node 7


# ---- PNG files opened by name (blank, RGB)
def png(name, w, h, rgb):
    def chunk(t, d):
        return P('>I', len(d)) + t + d + P('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = (b'\0' + P('>I', rgb)[1:] * w) * h
    put(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', P('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


png('logo_12.png', 120, 60, 0xFFFFFF)
png('logo_3.png', 120, 60, 0xFF9000)
png('Wall2_QQ_smsBG.png', 200, 120, 0x1A237E)
# more games: arrow, unused, right label (2 frames stacked), digit strip 4x5 glyphs, 3 previews,
# left label pair (side by side), digit marker, banner
for k, (w, h, c) in enumerate([(8, 8, 0xFFFFFF), (8, 8, 0x808080), (40, 16, 0xFFC107), (24, 5, 0xFFFFFF),
                               (170, 110, 0xE53935), (170, 110, 0x43A047), (170, 110, 0x1E88E5),
                               (48, 16, 0xFFC107), (6, 6, 0xFDD835), (120, 14, 0x5C9DD5)]):
    png('moregame/%04d.png' % k, w, h, c)
