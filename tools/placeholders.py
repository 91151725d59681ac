#!/usr/bin/env python3
"""Writes the blank placeholder art under src/main/resources: flat single-colour rectangles
in the formats the game reads (see shared/GAPS.md section 4). Run from the project root."""
import os, struct, zlib

OUT = "src/main/resources"
KEY = 0x5A


def png(w, h, rgba):
    row = b"\0" + bytes(rgba) * w
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def stored(image):
    """A PNG less its signature and its last 8 bytes, length first, XOR-masked with KEY."""
    body = image[8:-8]
    return struct.pack(">i", len(body)) + bytes(b ^ KEY for b in body)


def ints(*values):
    return struct.pack(">%di" % len(values), *values)


def write(path, data):
    path = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def sprite(path, size, origin, frames, sequences, rgba, images=1):
    """frames: lists of boxes (x, y, w, h), each drawing the one part; sequences: lists of frame ids."""
    w, h = size
    data = ints(1397772888) + bytes([33, 1]) + ints(1, 0, 0, w, h) + ints(len(frames))
    for boxes in frames:
        data += ints(1, len(boxes), 0, origin[0], origin[1], w, h) + ints(0, origin[0], origin[1], 0)
        for box in boxes:
            data += ints(*box)
    data += ints(len(sequences))
    for seq in sequences:
        data += ints(len(seq)) + bytes([0]) + ints(0, *seq)
    data += ints(1397704263, KEY) + bytes([images & 0xFF]) + stored(png(w, h, rgba)) * images
    write(path, data)


# a unit: frame 0 stands (box 0 feet, box 1 body); 1-4 strike up/down/left/right; 5 strikes all
# round; 6 has no box. Sequences: 0-3 walk, 4-7 attack (12 frames, a strike in each combo stage),
# 8-11 hit, 12 death, 13-29 skills.
STAND = [(-20, -8, 20, 8), (-22, -48, 24, 48)]
STRIKE = [[(-28, -80, 36, 40)], [(-28, -12, 36, 40)], [(-58, -44, 40, 36)], [(-6, -44, 40, 36)]]
UNIT_FRAMES = [STAND] + STRIKE + [[(-70, -90, 120, 120)], []]
UNIT_SEQUENCES = ([[0, 0, 0, 0]] * 4 + [[6, 6, d, 6, 6, 6, d, 6, 6, 6, d, 6] for d in (1, 2, 3, 4)]
                  + [[6, 6]] * 4 + [[6]] + [[6, 6, d, 6, 6, d, 6, 6] for d in (1, 2, 3, 4)] * 2
                  + [[6, 6, 5, 6, 6, 5, 6, 6]] + [[6, 6, d, 6, 6, d, 6, 6] for d in (1, 2, 3, 4)] * 2)
UNITS = {"qfy": (40, 90, 230), "honglin": (230, 80, 150), "dizi": (120, 120, 200), "shanzei": (150, 60, 40),
         "shanzeitou": (170, 40, 40), "shanzeitoulin": (200, 30, 30), "shashou": (60, 60, 60),
         "shichong": (140, 100, 60), "jinbin": (190, 150, 40), "jinbintou": (220, 170, 20),
         "huli": (230, 130, 40), "tianluosan": (110, 40, 110), "shixiong": (90, 140, 140),
         "xuanfeng": (80, 20, 120), "qiaofu": (100, 130, 60), "laoban": (150, 140, 100),
         "cuenzhang": (120, 160, 90), "taixu": (230, 230, 230), "shangren": (60, 170, 80),
         "jianghu": (100, 100, 160), "tongling": (70, 110, 70), "qingfengyang": (60, 120, 230),
         "linlin": (250, 170, 200), "tianfeng": (200, 200, 150), "nanmin": (160, 150, 130)}

if __name__ == "__main__":
    for name, colour in UNITS.items():
        sprite("/sprite/%s.db" % name, (24, 48), (-22, -48), UNIT_FRAMES, UNIT_SEQUENCES, colour + (255,),
               260 if name == "qfy" else 1)
    sprite("/sprite/daoju.db", (12, 12), (-16, -12), [[(-16, -12, 12, 12)]], [[0]], (250, 250, 120, 255))
    sprite("/sprite/jinbi.db", (10, 10), (-15, -10), [[(-15, -10, 10, 10)]], [[0]], (255, 210, 0, 255))
    # the menu panels (176x208 layout), translucent so the highlight drawn under them shows
    sprite("/sprite/menu.db", (176, 208), (0, 0), [[]], [[0]] * 11, (70, 50, 30, 170))
    for path, size, colour in [("/cover.png", (320, 240), (90, 40, 40)), ("/map/daoju.png", (180, 76), (200, 180, 120, 170)),
                               ("/map/numberR.png", (88, 12), (255, 40, 40)), ("/map/boss.png", (20, 12), (250, 200, 0)),
                               ("/map/dialog.png", (320, 80), (40, 40, 70)), ("/map/number.png", (60, 8), (255, 255, 255)),
                               ("/map/skill.png", (90, 18), (80, 160, 230)), ("/map/popup.png", (150, 90), (220, 210, 180)),
                               ("/map/tile0.png", (24, 24), (110, 140, 80)), ("/map/tile1.png", (24, 24), (60, 50, 40))]:
        write(path, png(size[0], size[1], (colour + (255,))[:4]))  # item icons translucent: the cursor shows
    # portraits: int 'SOFG', int key, byte count, entries of int length + stored image
    faces = [png(60, 80, (40 + i * 9, 180 - i * 6, 120, 255)) for i in range(23)]
    write("/touxiang.rar", ints(1397704263, KEY) + bytes([len(faces)]) + b"".join(stored(f) for f in faces))
    # music: a MIDI with no notes for each zone
    midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"
    for zone in (0, 1, 2, 7, 8, 9, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28, 29, 30, 31):
        write("/music/%d.mid" % zone, midi)
