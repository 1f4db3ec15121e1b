#!/usr/bin/env python3
"""Writes the generated numbered resources under src/main/resources/res (run from the project root).

0, 1, 29  splash images: blank one-colour PNGs
2         cosine table: 91 big-endian ints, 65536 * cos(i degrees)
4         font metrics: face, style, size of the system font (javax.microedition.lcdui.Font values)
5         glyph sheet: a blank one-colour PNG; its colour is the main text colour
6, 7      palettes: 3 bytes R, G, B, the colours of the two other font handles
38        the 18 campaign level records
41        the training map outline: u16 LE count, then count x (s16 LE x, s16 LE y)
"""
import math, os, struct, zlib

OUT = 'src/main/resources/res'

def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes(rgb) * width
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height, 9)) + chunk(b'IEND', b''))

def write(name, data):
    with open(os.path.join(OUT, str(name)), 'wb') as f:
        f.write(data)

os.makedirs(OUT, exist_ok=True)
write(0, png(128, 64, (0x40, 0x60, 0x80)))
write(1, png(128, 64, (0x60, 0x80, 0x40)))
write(29, png(128, 64, (0x80, 0x40, 0x60)))
write(2, b''.join(struct.pack('>i', round(65536 * math.cos(math.radians(i)))) for i in range(91)))
write(4, bytes([0, 0, 8]))                 # FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL
write(5, png(8, 8, (0xFF, 0xFF, 0xFF)))    # main text: white
write(6, bytes([0xC0, 0xFF, 0xC0]))        # light green
write(7, bytes([0xFF, 0xE0, 0x40]))        # yellow

# Level record: 1 byte (the level number, not read), a sub-record (u16 BE length, here 0), then the
# 16 bytes GameCanvas reads into enemyData[0..10] and [12..16]:
#  0 unused, 1 health of the player's units (1 would mean 100 and one-hit kills), 2 landscape style
#  0..3, 3/4 reward weapon A and its amount, 5/6 reward weapon B and its amount, 7/8/9 units of the
#  player, the enemy and a third team (only levels 5 and 6 of a chapter have one), 10 world =
#  chapter, 12 world of the third team, 13/14 health of the enemy and third-team units, 15/16 aim
#  of the enemy and the third team: below 80, the CPU's aim error is 80 - aim (so 30..79 here).
rewards = [4, 5, 6, 7, 8, 10, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23]
third = [1, 2, 1]
levels = b''
for n in range(18):
    chapter, level = divmod(n, 6)
    has_third = level >= 4
    fields = [0, 100, (n + chapter) % 4,
              rewards[n], 2, rewards[(n + 7) % 18], 1,
              3 if chapter == 0 else 4, 2 + (level + 1) // 2 + (1 if chapter == 2 else 0), 2 if has_third else 0,
              chapter,
              third[chapter] if has_third else 0, 60 + 10 * chapter + 5 * level, 80 if has_third else 0,
              30 + 12 * chapter + 5 * level, 40 + 10 * chapter if has_third else 0]
    levels += bytes([n + 1]) + struct.pack('>H', 0) + bytes(fields)
write(38, levels)

# Training map, on the 576 x 128 map: the B-spline outline starts and ends on its end points, so
# the first point is given three times and the last four times, as generateTerrain does.
outline = [(36, 127)] * 3 + [(60, 70), (150, 56), (250, 80), (330, 60), (420, 76), (510, 56)] + [(540, 127)] * 4
write(41, struct.pack('<H', len(outline)) + b''.join(struct.pack('<hh', x, y) for x, y in outline))
