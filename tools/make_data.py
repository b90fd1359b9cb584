#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, in the layouts that the readers fix:
Game.loadPack (packs), Game.readStrings, AudioCanvas.readSpriteSet and readImage, Actor.loadType,
Config.updateLoading and Actor.readState. The art is placeholder: plain single-colour shapes, one
colour per kind of thing; the MIDI files are short placeholder tunes padded to musicSizes.

Run from the project folder: python3 tools/make_data.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def short(*values):
    return b''.join(struct.pack('>h', v) for v in values)


def integer(*values):
    return b''.join(struct.pack('>i', v) for v in values)


def strings(items):
    data = short(len(items))
    for s in items:
        raw = s.encode('utf-8')
        data += struct.pack('>H', len(raw)) + raw
    return data


# ---- images: an 8-bit indexed PNG packed as readImage rebuilds it ----

def crc(data):
    return struct.unpack('>i', struct.pack('>I', zlib.crc32(data) & 0xffffffff))[0]


def adler(data):
    return struct.unpack('>i', struct.pack('>I', zlib.adler32(data) & 0xffffffff))[0]


def idat_crc(raw):
    block = b'\x78\xda\x01' + struct.pack('<HH', len(raw), len(raw) ^ 0xffff) + raw
    return crc(b'IDAT' + block + struct.pack('>i', adler(raw)))


def packed_image(width, height, colour, mask=None):
    """One image: colour where mask(x, y) holds (everywhere without a mask), else transparent."""
    palette = b'\0\0\0' + struct.pack('>I', colour)[1:] if mask else struct.pack('>I', colour)[1:]
    rows = []
    for y in range(height):
        rows.append(bytes([0] + [(1 if mask(x, y) else 0) if mask else 0 for x in range(width)]))
    raw = b''.join(rows)
    mirrored = b''.join(r[:1] + r[1:][::-1] for r in rows)
    assert len(raw) <= 65535
    ihdr = struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0)
    body = integer(width, height, crc(b'IHDR' + ihdr), len(palette)) + palette
    body += integer(crc(b'PLTE' + palette)) + (b'\1' if mask else b'\0')
    body += integer(len(raw)) + raw + integer(adler(raw), idat_crc(raw), adler(mirrored), idat_crc(mirrored))
    length = 8 + 25 + 12 + len(palette) + (13 if mask else 0) + 12 + len(raw) + 11 + 12
    return integer(length) + body


def sprite_set(frame_width, frame_height, images):
    """images: (width, height, colour, offset x, offset y[, mask]) each."""
    data = short(frame_width, frame_height, len(images))
    for image in images:
        w, h, colour, ox, oy = image[:5]
        data += packed_image(w, h, colour, image[5] if len(image) > 5 else None) + short(ox, oy)
    return data


def pack(entries):
    """Game.loadPack: count, then id, size and offset from the file start per entry, then data."""
    head = 4 + 12 * len(entries)
    table, body = integer(len(entries)), b''
    for entry_id, data in entries:
        table += integer(entry_id, len(data), head + len(body))
        body += data
    return table + body


# 3 x 5 digit glyphs, drawn 2x in an 8 x 12 frame
GLYPHS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']


def digit(n):
    return lambda x, y: GLYPHS[n][(y // 2) * 3 + x // 2] == '1'


def arrow(x, y):
    # a triangle pointing right; its mirrored copy points left
    return abs(y - 5.5) <= (7 - x) * 0.75


# ---- colours, one per kind of thing ----
SKY, HILL, BACK, GROUND, GRASS = 0x6fa8dc, 0x93c47d, 0x8d6e63, 0x5d4037, 0x38761d
HERO, WALKER, SHOOTER, SHOT = 0x1565c0, 0xc62828, 0x8e24aa, 0xffeb3b
SPRING, PLATFORM, AMMO, COIN = 0x00acc1, 0x795548, 0x9e9e9e, 0xffc107
LEVER_OFF, LEVER_ON, DOOR, CRUSHER = 0xe65100, 0x43a047, 0x455a64, 0x212121

# gr0.pak image ids, in pak order; 1024 and up get mirrored copies
PARALLAX, BACKDROP, GROUND_TILES, FOREGROUND, PLATFORM_IMG, SPRING_IMG = 1, 2, 3, 4, 5, 6
AMMO_IMG, COIN_IMG, LEVER_IMG, DOOR_IMG, CRUSHER_IMG, SHOT_IMG = 7, 8, 9, 10, 11, 12
HERO_IMG, WALKER_IMG, SHOOTER_IMG = 1024, 1025, 1026

# obj.pak type ids: kind << 5 | n, in pak order
HERO_T, WALKER_T, SHOOTER_T, SPRING_T, VPLATFORM_T, HPLATFORM_T = 0, 32, 33, 64, 96, 128
SHOT_T, AMMO_T, COIN_T, LEVER_T, DOOR_T, CRUSHER_T = 160, 192, 224, 256, 288, 320


def gr0():
    hero = [(16, 41, HERO, 17, 9), (16, 30, HERO, 17, 20), (40, 12, HERO, 5, 38)]
    enemy = lambda c: [(20, 41, c, 2, 0), (20, 35, c, 2, 6)]
    return [
        (PARALLAX, sprite_set(16, 16, [(16, 16, HILL, 0, 0)])),
        (BACKDROP, sprite_set(16, 16, [(16, 16, BACK, 0, 0)])),
        (GROUND_TILES, sprite_set(16, 16, [(16, 16, GROUND, 0, 0)])),
        (FOREGROUND, sprite_set(16, 16, [(16, 6, GRASS, 0, 10)])),
        (PLATFORM_IMG, sprite_set(48, 8, [(48, 8, PLATFORM, 0, 0)])),
        (SPRING_IMG, sprite_set(24, 16, [(24, 16, SPRING, 0, 0), (24, 12, SPRING, 0, 4)])),
        (AMMO_IMG, sprite_set(10, 10, [(10, 10, AMMO, 0, 0)])),
        (COIN_IMG, sprite_set(10, 10, [(10, 10, COIN, 0, 0), (6, 10, COIN, 2, 0)])),
        (LEVER_IMG, sprite_set(12, 16, [(4, 16, LEVER_OFF, 0, 0), (4, 16, LEVER_ON, 8, 0)])),
        (DOOR_IMG, sprite_set(16, 48, [(16, 48, DOOR, 0, 0)])),
        (CRUSHER_IMG, sprite_set(32, 16, [(32, 16, CRUSHER, 0, 0)])),
        (SHOT_IMG, sprite_set(6, 6, [(6, 6, SHOT, 0, 0)])),
        (HERO_IMG, sprite_set(50, 50, hero)),
        (WALKER_IMG, sprite_set(24, 41, enemy(WALKER))),
        (SHOOTER_IMG, sprite_set(24, 41, enemy(SHOOTER))),
    ]


def int_arrays(arrays):
    data = short(len(arrays))
    for a in arrays:
        data += short(len(a)) + integer(*a)
    return data


def obj_type(image, width, height, tick, sequences, shorts=(), extra=b''):
    return short(image, width, height, tick) + int_arrays(sequences) + short(*shorts) + extra


def obj():
    # hero: right-facing sequences 0-8, left-facing 9-17 on the mirrored images 3-5:
    # walk, idle, throw, turn, turned, jump start, landing, dying, standing jump start
    right = [[0, 0], [0], [0, 1, 0], [0, 1], [1, 0], [1, 1], [1, 0], [0, 2], [1, 1]]
    hero = right + [[i + 3 for i in s] for s in right]
    # enemy: walk, idle, fire, turn, turned; left-facing 5-9 on the mirrored images 2-3
    right = [[0, 1], [0], [1, 1, 0], [1, 1], [1, 0]]
    enemy = right + [[i + 2 for i in s] for s in right]
    return [
        (HERO_T, obj_type(HERO_IMG, 50, 50, 60, hero, (SHOT_T,))),
        (WALKER_T, obj_type(WALKER_IMG, 24, 41, 80, enemy, (-1, 0), bytes([2]))),
        (SHOOTER_T, obj_type(SHOOTER_IMG, 24, 41, 80, enemy, (SHOT_T, 2500), bytes([2]))),
        (SPRING_T, obj_type(SPRING_IMG, 24, 16, 10, [])),
        (VPLATFORM_T, obj_type(PLATFORM_IMG, 48, 8, 50, [], (), bytes([2, 0]))),
        (HPLATFORM_T, obj_type(PLATFORM_IMG, 48, 8, 50, [], (), bytes([2, 0]))),
        # shot: sequence 0 is the impact on gr.pak's 801, 1 the flight; spawn offsets left x, y,
        # right x, y
        (SHOT_T, obj_type(SHOT_IMG, 6, 6, 50, [[0, 1, 2], [0]], (), bytes([10, 30, 34, 30]))),
        (AMMO_T, obj_type(AMMO_IMG, 10, 10, 200, [])),
        (COIN_T, obj_type(COIN_IMG, 10, 10, 200, [])),
        (LEVER_T, obj_type(LEVER_IMG, 12, 16, 100, [])),
        (DOOR_T, obj_type(DOOR_IMG, 16, 48, 40, [], (), bytes([4]))),
        (CRUSHER_T, obj_type(CRUSHER_IMG, 32, 16, 40, [], (), bytes([4]))),
    ]


# ---- the level: 64 x 12 cells of 16 px ----
W, H = 64, 12


def level_map():
    cells = bytearray(W * H)

    def solid(c0, c1, r0, r1):
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                cells[r * W + c] = 1

    solid(0, 29, 10, 11)     # floor up to the gap
    solid(38, 63, 10, 11)    # floor after it
    solid(16, 17, 8, 9)      # a wall to jump over
    solid(21, 26, 5, 5)      # a ceiling
    solid(43, 44, 0, 3)      # above the door
    return cells


def layer(width, height, image, cells, origin=(0, 0)):
    return short(width, height, image, 16, 16) + bytes(cells) + short(*origin)


def actor(type_id, x, y, *rest):
    return short(type_id, x, y) + b''.join(rest)


def level(index):
    ground = level_map()
    backdrop = bytearray(W * H)
    foreground = bytearray(W * H)
    for c in range(0, W, 5):
        backdrop[6 * W + c] = backdrop[7 * W + c] = 1
    for c in range(3, W, 7):
        if ground[10 * W + c]:
            foreground[9 * W + c] = 1
    parallax = bytearray(20 * 10)
    for c in range(20):
        for r in range(10 - (c % 4) - 2, 10):
            parallax[r * 20 + c] = 1
    images = [PARALLAX, BACKDROP, GROUND_TILES, FOREGROUND, PLATFORM_IMG, SPRING_IMG, AMMO_IMG, COIN_IMG,
              LEVER_IMG, DOOR_IMG, CRUSHER_IMG, SHOT_IMG, HERO_IMG, WALKER_IMG, SHOOTER_IMG]
    types = [HERO_T, WALKER_T, SHOOTER_T, SPRING_T, VPLATFORM_T, HPLATFORM_T, SHOT_T, AMMO_T, COIN_T,
             LEVER_T, DOOR_T, CRUSHER_T]
    no, yes = b'\0', b'\1'
    data = short(len(images), *images) + short(len(types), *types)
    data += short(4) + layer(20, 10, PARALLAX, parallax) + layer(W, H, BACKDROP, backdrop)
    data += layer(W, H, GROUND_TILES, ground) + layer(W, H, FOREGROUND, foreground)
    data += actor(HERO_T, 32, 110, no)
    # enemies: range start, range end, patrol position, facing left
    data += short(2) + actor(WALKER_T, 100, 119, short(100, 150, 100), no)
    data += actor(SHOOTER_T, 400, 119, short(360, 400, 400), yes)
    data += short(1) + actor(SPRING_T, 226, 144)
    # movers: range start, range end, patrol position; the door is mover 2
    data += short(4) + actor(HPLATFORM_T, 480, 160, short(480, 528, 480))
    data += actor(VPLATFORM_T, 620, 110, short(110, 152, 152))
    data += actor(DOOR_T, 696, 112, short(64, 112, 112))
    data += actor(CRUSHER_T, 770, 64, short(64, 144, 64))
    # the lever: state, range start, the door's index among the movers
    data += short(1) + actor(LEVER_T, 660, 144, b'\0', short(0, 2))
    pickups = [(AMMO_T, 80, 140), (AMMO_T, 96, 140), (COIN_T, 300, 110), (COIN_T, 370, 140),
               (AMMO_T, 640, 140), (COIN_T, 860, 140), (COIN_T, 900, 140)]
    data += short(len(pickups)) + b''.join(actor(*p) for p in pickups)
    # checkpoint rectangles x, y, width, height: the last ends the level
    data += short(3) + short(330, 0, 16, 192) + short(820, 0, 16, 192) + short(980, 0, 44, 192)
    return data + integer([SKY, 0x9fc5e8, 0xf9cb9c][index % 3])


# ---- menus ----
FONT = (0, 0, 8)  # Font.FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL
MENU_COLOURS = (0x1a237e, 0x9fa8da, 0x3949ab, 0xffffff)  # back, frame, select, text
LEVELS = ['Level %d' % (i + 1) for i in range(12)]


def mn_bin():
    data = strings(['Menu', 'Game', 'Ann', 'Bob', 'Cid', 'Dee'])
    data += integer(*MENU_COLOURS) + integer(*FONT)
    blocks = [
        (['Continue', 'New game', 'Options', 'Help', 'High scores', 'About', 'Exit'], 5, 64),
        (LEVELS + ['Back'], 0, 410),
        (['Sound', 'Music', 'Vibration'], 1, 409),
        (['Left/right: walk', 'Up: jump', '1, 3: jump aside', 'Down: look down', 'Fire or 5: throw',
          'Fire by a lever: pull', 'Left soft key: pause', 'Reach the flag line', 'to end a level.'], 2, 409),
        ([], 2, 410),
        (['A platform game', 'Placeholder art', 'Version 1.0'], 2, 410),
    ]
    for items, kind, flags in blocks:
        data += strings(items) + integer(kind, flags)
    return data


def gm_bin():
    data = integer(*MENU_COLOURS) + integer(*FONT)
    data += strings(['Pause', 'Your name', 'End game', 'Continue', 'Restart'])
    return data + strings(['Level complete', 'Well done', 'Kills ', 'Time ', 'Next level',
                           'Congratulations', 'You finished', 'all twelve', 'levels!'])


# ---- placeholder MIDI files, padded with a text event to musicSizes ----
MUSIC = [('b1.mid', 13860, [60, 64, 67, 72, 67, 64]), ('shot.mid', 122, [84]), ('die.mid', 122, [48]),
         ('bs.mid', 117, [76]), ('bw.mid', 129, [72]), ('jmp.mid', 122, [67]), ('li.mid', 218, [60, 67]),
         ('lo.mid', 265, [67, 60])]


def varlen(n):
    out = [n & 0x7f]
    while n > 0x7f:
        n >>= 7
        out.insert(0, (n & 0x7f) | 0x80)
    return bytes(out)


def midi(size, notes):
    events = b'\0\xff\x51\x03\x07\xa1\x20' + b'\0\xc0\x00'
    for n in notes:
        events += b'\0\x90' + bytes([n, 100]) + b'\x60\x80' + bytes([n, 0])
    end = b'\0\xff\x2f\x00'
    head = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
    pad = size - len(head) - 8 - len(events) - len(end) - 3
    text = b'\0\xff\x01' + varlen(pad - len(varlen(pad))) + b'-' * (pad - len(varlen(pad)))
    track = events + text + end
    data = head + b'MTrk' + struct.pack('>I', len(track)) + track
    assert len(data) == size, (len(data), size)
    return data


def main():
    files = {
        'lev.pak': pack([(i, level(i)) for i in range(12)]),
        'obj.pak': pack(obj()),
        'gr0.pak': pack(gr0()),
        'gr.pak': pack([
            (800, sprite_set(4, 4, [(4, 4, 0xbcaaa4, 0, 0)])),
            (801, sprite_set(18, 19, [(6, 6, SHOT, 6, 6), (12, 12, SHOT, 3, 3), (18, 19, SHOT, 0, 0)])),
            (802, sprite_set(8, 12, [(6, 10, 0xffffff, 1, 1, digit(n)) for n in range(10)])),
            (803, sprite_set(132, 16, [(132, 16, 0x263238, 0, 0)])),
        ]),
        'menu.pak': pack([
            (0, sprite_set(120, 40, [(120, 40, 0xef6c00, 0, 0)])),
            (1, sprite_set(100, 30, [(100, 30, 0xd81b60, 0, 0)]) + sprite_set(8, 12, [(8, 12, 0xffca28, 0, 0, arrow)])),
        ]),
        'sp1.bin': sprite_set(112, 80, [(112, 80, 0x00897b, 0, 0)]),
        'mn.bin': mn_bin(),
        'gm.bin': gm_bin(),
    }
    for name, size, notes in MUSIC:
        files[name] = midi(size, notes)
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
