#!/usr/bin/env python3
"""Writes the game's data files and placeholder art into src/main/resources.

Formats are the ones the game's readers take (GameView, GraphicsHelper, DialogManager,
Controller.loadSounds, Animation, Camera, Player2). Art is blank: a flat colour of the size
that the drawing code cuts from it. Run from the project's root: python3 tools/make_data.py
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
LEVELS = 13


def u8(v): return struct.pack('>B', v)
def u16(v): return struct.pack('>H', v)
def u32(v): return struct.pack('>I', v)
def utf(s): return u16(len(s.encode())) + s.encode()


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def container(sections):
    """u16 count, count u32 end offsets, then the sections."""
    ends, total = b'', 0
    for s in sections:
        total += len(s)
        ends += u32(total)
        
    return u16(len(sections)) + ends + b''.join(sections)


# ---- images: indexed-colour PNG, one flat colour a cell of the grid that the code cuts ----
def chunk(kind, data):
    return u32(len(data)) + kind + data + u32(zlib.crc32(kind + data))


def png(w, h, colours, cell=None):
    """colours: RGB tuples; cell(x, y) gives the colour index of a pixel (default 0)."""
    raw = b''.join(b'\0' + bytes((cell(x, y) if cell else 0) for x in range(w)) for y in range(h))
    plte = b''.join(bytes(c) for c in colours)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def dot_i(data):
    """1 byte, u16 body length, u16 extra length (0), body = the PNG less its first 16 and last 12 bytes."""
    body = data[16:-12]
    return b'\0' + u16(len(body)) + u16(0) + body


def palette(colours):
    """u8 colour count, the RGB bytes, the CRC of the new PLTE chunk."""
    plte = b''.join(bytes(c) for c in colours)
    return u8(len(colours)) + plte + u32(zlib.crc32(b'PLTE' + plte))


def strip(width, colours):
    return lambda x, y: min(x // width, len(colours) - 1)


def images():
    flat = {  # name: (width, height, colour)
        'logo1.png': (120, 60, (40, 90, 160)), 'logo2.png': (120, 60, (160, 60, 40)),
        'title.png': (200, 60, (230, 190, 60)), 'bg.png': (240, 200, (40, 110, 60)),
        'num.i': (77, 10, (255, 240, 120)), 'headbg.i': (110, 32, (90, 60, 30)),
        'interface.i': (6, 14, (200, 170, 90)), 'head.i': (48, 48, (240, 200, 150)),
        'corner.i': (12, 12, (255, 210, 80)), 'time.i': (99, 10, (255, 255, 255)),
        'magic.i': (45, 9, (120, 255, 160)), 'cover.i': (240, 320, (20, 20, 40)),
        'smallmap.i': (160, 100, (150, 130, 80)), 'sign.i': (73, 10, (255, 255, 255)),
        'bine1.i': (115, 15, (60, 140, 40)), 'bine2.i': (115, 15, (110, 90, 40)),
    }
    for name, (w, h, c) in flat.items():
        data = png(w, h, [c])
        write(name, data if name.endswith('png') else dot_i(data))
    # the map marks: left half a later level, right half a reached one
    write('mapsign.i', dot_i(png(16, 8, [(120, 120, 120), (230, 40, 40)], strip(8, [0, 1]))))


# The image list (str.bin's last section); image i loads as /name.i. Images 0, 1 and 5 also
# have two palettes, for the level groups 1 and 2.
SPRITES = [  # name, width, height, colours, cell width (None: flat)
    ('hero.png', 16, 32, [(230, 120, 40)], None),
    ('enemy.png', 20, 24, [(150, 30, 160)], None),
    ('bonus.png', 14, 14, [(250, 230, 40)], None),
    ('exit.png', 24, 32, [(100, 60, 20)], None),
    ('goal.png', 24, 32, [(250, 250, 200)], None),
    # tiles 0 empty, 1 earth, 2 grass, 3 rock, 4 water
    ('tiles.png', 80, 16, [(0, 0, 0), (120, 80, 40), (60, 170, 60), (130, 130, 140), (40, 90, 220)], 16),
    ('tree.png', 16, 32, [(30, 110, 30)], None),
    ('rock.png', 16, 32, [(110, 110, 110)], None),
    ('post.png', 16, 32, [(160, 120, 70)], None),
    ('totem.png', 16, 32, [(170, 70, 50)], None),
    ('effect.png', 72, 24, [(255, 255, 255)], None),
]
GROUP_TINTS = {'01': (40, -20, -40), '02': (-60, -60, 20)}


def sprites():
    for i, (name, w, h, colours, cell) in enumerate(SPRITES):
        base = name[:-4]
        write(base + '.i', dot_i(png(w, h, colours, strip(cell, colours) if cell else None)))
        if i in (0, 1, 5):
            for group, tint in GROUP_TINTS.items():
                write(base + group + '.plt', palette([tuple(max(0, min(255, c + t)) for c, t in zip(col, tint)) for col in colours]))


# ---- animations: u8 image, frames (x, y, w, h), actions (frame lists) ----
def animation(image, frames, actions):
    out = u8(image) + u8(len(frames))
    for f in frames:
        out += b''.join(u16(v) for v in f)
    out += u8(len(actions))
    for a in actions:
        out += u8(len(a)) + bytes(a)
    return out


def anims():
    one = lambda img, w, h, n=1: animation(img, [(0, 0, w, h)], [[0]] * n)
    table = [
        one(0, 16, 32, 31),  # the hero: actions 0 stand .. 6 dead, 17 to 20 on a vine, 30 drop
        one(1, 20, 24), one(2, 14, 14), one(3, 24, 32), one(4, 24, 32),
        animation(5, [(t * 16, 0, 16, 16) for t in range(5)], [[0, 1, 2, 3, 4]]),
        one(6, 16, 32), one(7, 16, 32), one(8, 16, 32), one(9, 16, 32),
        animation(10, [(i * 24, 0, 24, 24) for i in range(3)], [[0, 1, 2]]),  # the hit effect
    ]
    write('anim.bin', container([u16(len(table)) + b''.join(table)]))
    masks = b''.join(u8(6) + bytes([0, 1, 2, 4 if l == LEVELS - 1 else 3, 5, 6 + l % 4]) for l in range(LEVELS))
    write('addi.bin', container([u8(LEVELS) + masks]))


# ---- levels: a map (map.bin) and scene objects (scn.bin) each ----
COLS, ROWS, TILE, GROUND, WATER = 40, 20, 16, 16, range(14, 22)


def level_map(l):
    back = bytearray(COLS * ROWS)
    front = bytearray(COLS * ROWS)
    for c in range(COLS):
        for r in range(GROUND, ROWS):
            back[r * COLS + c] = 4 if c in WATER else (2 if r == GROUND else 1)
    for c in range(26 + l % 3, 29 + l % 3):  # a rock ledge
        back[11 * COLS + c] = 3
    for c in (4, 5, 32):  # bushes in front of the sprites
        front[(GROUND - 1) * COLS + c] = 2
    vines = [(17 * TILE + 8, 3 * TILE, 11)]
    return (u8(TILE) + u8(5) + u16(COLS) + u16(ROWS) + bytes(back) + bytes(front)
            + u8(len(vines)) + b''.join(u16(x) + u16(y) + u8(n) for x, y, n in vines))


def record(kind, anim, flags, state, x, y, health):
    return u16(10) + bytes([kind, anim, flags, state]) + u16(x) + u16(y) + u16(health)


def level_scene(l):
    floor = GROUND * TILE
    objs = [
        record(0, 0, 0x18, 0, 40, 150, 100),  # the hero, always active
        record(2, 2, 0x10, 0, 120 + 8 * l, floor - 14, 0),  # a bonus
        record(3, 6 + l % 4, 0x10, 0, 170, floor - 32, 0),  # scenery
        record(1, 1, 0x10, 0, 460 + 4 * l, floor - 24, 10),  # an enemy
    ]
    if l == LEVELS - 1:
        objs.append(record(21, 4, 0x18, 0, 600, floor - 32, 0))  # the goal
    else:
        objs.append(record(5, 3, 0x10, 4, 600, floor - 32, 0))  # the open exit
    return u16(len(objs)) + b''.join(objs)


# ---- text ----
NAMES = ['Riverbank', 'Mossy Ford', 'Old Roots', 'Fern Hollow', 'Twin Falls', 'Mud Flats', 'Reed Marsh',
         'Stone Steps', 'Misty Pool', 'Long Drop', 'Sunken Path', 'Last River', 'The Shrine']
TIPS = ['Jump at a vine to grab it, then swing with Left and Right.',
        'Up jumps off a swinging vine and keeps its speed.',
        'Down lets go of a vine.',
        'Falling in the water costs health and counts a miss.',
        'Fire costs energy. Bonuses give it back.',
        'Each enemy defeated adds to your score.',
        'Finish quickly: time costs points.',
        'Save in a slot from the game menu, even on a vine.',
        'Hard difficulty doubles all damage.']
STRINGS = {
    0: 'Deep in the jungle the old vines have woken. Swing across thirteen rivers, '
       'drive off the beasts and find the lost shrine.',
    4: 'Loading...', 5: 'New game', 6: 'Load game', 7: 'Settings', 8: 'Help', 9: 'About', 10: 'Exit',
    11: 'Resume', 12: 'Main menu', 13: 'Sound on', 14: 'Sound off', 15: 'Yes', 16: 'No',
    17: 'Quit the game?', 18: 'Sound', 19: 'Vibration', 20: 'Vibration on', 21: 'Vibration off',
    22: 'Left/Right or 4/6: walk. Up or 2: jump. Fire or 5: attack. On a vine: Left/Right swing, '
        'Up jumps off, Down lets go. Right soft key: game menu.',
    23: 'The shrine is found', 26: 'The shrine glows again and the rivers grow calm. '
        'The jungle is at peace. Thank you for playing!',
    49: 'Restart level', 51: 'High scores', 52: 'Restart this level?', 53: 'Yes', 54: 'No',
    55: 'Save game', 56: 'Load game', 57: 'Reset all data', 58: 'Erase all progress?', 59: 'Yes', 60: 'No',
    67: 'Load this slot?', 68: 'Yes', 69: 'No', 70: 'Overwrite this slot?', 71: 'Yes', 72: 'No',
    74: 'Slot ', 75: '(free)', 76: 'Level clear', 77: 'Kills', 78: 'Health', 79: 'Time', 80: 'Bonus',
    81: 'Score', 82: 'Save before leaving?', 83: 'Save first', 84: 'Leave', 85: 'You are out of strength.',
    86: 'Retry', 87: 'Main menu', 88: 'Difficulty', 89: 'Normal', 90: 'Hard', 91: 'Select level',
    92: 'Time is up.', 93: 'Controls', 94: 'Rules', 95: 'Tips',
    96: 'Reach the exit of each level before the timer runs out. Enemies and water cost health; '
        'with no health left the level is lost. Score: kills, health and bonuses, less misses and time.',
    97: 'Swing high before you jump off a vine. Keep some energy for the beasts near the exit.',
}
STRINGS.update({27 + i: t for i, t in enumerate(TIPS)})
STRINGS.update({36 + i: 'Level %d - %s' % (i + 1, n) for i, n in enumerate(NAMES)})

DIALOGS = {
    34: ['00The river is too wide to jump. That vine looks strong enough.',
         '99Walk with Left and Right, jump with Up. Jump at the vine to grab it, '
         'swing with Left and Right and press Up to jump off.'],
    35: ['00More water ahead. And something is moving on the far bank.', '99Fire attacks, but costs energy.'],
    37: ['00The roots here are old. Careful now.'],
    38: ['00I can hear the falls. The shrine cannot be far.'],
    41: ['99The path sinks into the marsh.', '00Only the vines will carry me now.'],
    42: ['00The last river. I can see the shrine from here!'],
    43: ['00There it is, the shrine!', '99The hero gazes across the water at the shrine.'],
}


def texts():
    write('font.bin', u16(98) + b''.join(utf(STRINGS.get(i, '')) for i in range(98)))
    events = [DIALOGS.get(e, []) for e in range(44)]
    write('dialog.bin', u16(len(events)) + b''.join(u16(len(ev)) + b''.join(utf(l) for l in ev) for ev in events))
    names = [s[0] for s in SPRITES]
    write('str.bin', container([u8(0)] * LEVELS + [u8(len(names)) + b''.join(utf(n) for n in names)]))
    write('map.bin', container([level_map(l) for l in range(LEVELS)]))
    write('scn.bin', container([level_scene(l) for l in range(LEVELS)]))


# ---- sounds: 0 to 3 short MIDI tunes, 4 to 10 short WAV blips ----
def midi(notes):
    track = b'\x00\xc0\x49'  # program: flute
    for n in notes:
        track += b'\x00\x90' + bytes([n, 90]) + b'\x30\x80' + bytes([n, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + u32(6) + u16(0) + u16(1) + u16(96) + b'MTrk' + u32(len(track)) + track


def wav(freq, ms=90, rate=8000):
    pcm = bytes(int(128 + 90 * math.sin(2 * math.pi * freq * i / rate)) for i in range(rate * ms // 1000))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', len(pcm)) + pcm)


def sounds():
    table = [('title', 2, midi([60, 64, 67, 72, 67, 64])), ('clear', 2, midi([67, 72, 76, 79])),
             ('story', 2, midi([57, 60, 64, 62, 60])), ('record', 2, midi([72, 76, 79, 84]))]
    table += [('fx%d' % i, 1, wav(300 + 90 * i)) for i in range(4, 11)]
    head = u8(len(table)) + b''.join(u16(len(n)) + n.encode() for n, _, _ in table)
    body = b''.join(u32(len(d)) + u8(kind) + d for _, kind, d in table)
    write('sound.bin', head + u32(len(body)) + body)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    images()
    sprites()
    anims()
    texts()
    sounds()
