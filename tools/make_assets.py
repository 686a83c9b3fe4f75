#!/usr/bin/python3
"""Writes every asset under src/main/assets except Sound/: res.bin, map.bin, animation.bin and
the PNG images. Placeholder art: one plain shape per picture, a short English word on buttons.

Run from anywhere: /usr/bin/python3 tools/make_assets.py (needs python3-pil and fonts-dejavu).

All .bin files are big-endian and start with a table of int offsets (from the file start), one per
entry. res.bin: 0 layout (UiLayout), 1 globals, 2..21 levels, 22..41 level objects (LevelUtil,
LevelObjects); map.bin: one entry per level (MapData); animation.bin: one per sprite id
(AnimationIO). The Java readers document each entry's layout.
"""
import os
import random
import struct
import textwrap

from PIL import Image, ImageDraw, ImageFont

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'

WHITE, INK, GREY = (255, 255, 255), (45, 30, 15), (125, 125, 125)
BUTTON, PRESSED = (45, 95, 200), (245, 155, 30)
PANEL, DARK = (245, 230, 195), (35, 50, 100)
ITEMS = [('Bomb', (55, 55, 55)), ('Clover', (45, 160, 60)), ('Book', (150, 95, 45)),
         ('Power', (215, 45, 45)), ('Gem', (35, 175, 210))]
TIPS = ['Blow up a heavy, cheap catch to save time.',
        'Better odds of good prizes from lucky eggs.',
        'Turns nests and egg shells into valuable finds.',
        'Pull every catch up at full speed.',
        'Golden eggs are worth much more.']


# ---------------------------------------------------------------- drawing

def font(size):
    return ImageFont.truetype(FONT, size)


def fit(draw, text, w, h, size):
    """The largest font up to size whose text fits in w x h."""
    while size > 6:
        l, t, r, b = draw.multiline_textbbox((0, 0), text, font=font(size), align='center', spacing=2)
        if r - l <= w and b - t <= h:
            break
        size -= 1
    return font(size)


def label(draw, box, text, ink, size=22, stroke=0, align='center'):
    """Text fitted into box, centred (or left-aligned with a small margin)."""
    x0, y0, x1, y1 = box
    f = fit(draw, text, x1 - x0 - 8 - 2 * stroke, y1 - y0 - 4 - 2 * stroke, size)
    l, t, r, b = draw.multiline_textbbox((0, 0), text, font=f, align='center', spacing=2, stroke_width=stroke)
    x = x0 + 6 - l if align == 'left' else (x0 + x1 - (r - l)) // 2 - l
    y = (y0 + y1 - (b - t)) // 2 - t
    draw.multiline_text((x, y), text, font=f, fill=ink, align='center', spacing=2,
                        stroke_width=stroke, stroke_fill=(20, 20, 20))


def shape(draw, kind, box, color):
    x0, y0, x1, y1 = box
    if kind == 'round':
        draw.rounded_rectangle(box, radius=max(2, min(14, (y1 - y0) // 4)), fill=color)
    elif kind == 'ellipse':
        draw.ellipse(box, fill=color)
    elif kind == 'diamond':
        draw.polygon([((x0 + x1) / 2, y0), (x1, (y0 + y1) / 2), ((x0 + x1) / 2, y1), (x0, (y0 + y1) / 2)], fill=color)
    elif kind in ('right', 'left'):  # a bird body pointing where it flies
        tip, tail = (x1, x0) if kind == 'right' else (x0, x1)
        draw.polygon([(tip, (y0 + y1) / 2), (tail, y0), ((x0 + x1) / 2, (y0 + y1) / 2), (tail, y1)], fill=color)
        draw.ellipse((x0 + (x1 - x0) // 5, y0 + (y1 - y0) // 5, x1 - (x1 - x0) // 5, y1 - (y1 - y0) // 5), fill=color)
    elif kind == 'claw':  # an open claw: a U of three bars
        t = max(4, (x1 - x0) // 5)
        draw.rectangle((x0, y0, x0 + t, y1), fill=color)
        draw.rectangle((x1 - t, y0, x1, y1), fill=color)
        draw.rectangle((x0, y0, x1, y0 + t), fill=color)
    else:
        draw.rectangle(box, fill=color)


def save(img, name):
    path = os.path.join(ASSETS, name + '.png')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    img.save(path, optimize=True)
    return name


def picture(name, w, h, color, text='', ink=WHITE, kind='round', size=22, align='center'):
    """One plain shape filling w x h, with an optional word on it."""
    img = Image.new('RGBA', (w, h), (0, 0, 0, 0))
    draw = ImageDraw.Draw(img)
    if color:
        shape(draw, kind, (0, 0, w - 1, h - 1), color)
    if text:
        label(draw, (0, 0, w, h), text, ink, size, align=align)
    return save(img, name)


def panel(name, w, h, color, title):
    """A plain panel with its title along the top."""
    img = Image.new('RGBA', (w, h), (0, 0, 0, 0))
    draw = ImageDraw.Draw(img)
    shape(draw, 'round', (0, 0, w - 1, h - 1), color)
    label(draw, (0, 8, w, 56), title, WHITE if sum(color) < 400 else INK, 30)
    return save(img, name)


def button(name, w, h, text, normal=BUTTON, size=22):
    """Index 0 normal, index 1 pressed or highlighted."""
    return [picture(name + '_0', w, h, normal, text, size=size),
            picture(name + '_1', w, h, PRESSED, text, INK, size=size)]


def strip(name, cw, ch, ink, glyph_h=None, box=None, stroke=0):
    """The glyphs "0123456789/" side by side in cw x ch cells (drawn in the top glyph_h rows)."""
    w, h = 11 * cw, ch
    img = Image.new('RGBA', (w, h), (0, 0, 0, 0))
    draw = ImageDraw.Draw(img)
    for i, c in enumerate('0123456789/'):
        cell = (i * cw, 0, i * cw + cw, glyph_h or ch)
        if box:
            draw.rounded_rectangle((cell[0], 0, cell[2] - 1, cell[3] - 1), radius=2, fill=box)
        f = fit(draw, '0', cw - 2 - 2 * stroke, cell[3] - 2 - 2 * stroke, 40)
        l, t, r, b = draw.textbbox((0, 0), c, font=f, stroke_width=stroke)
        draw.text(((cell[0] + cell[2] - (r - l)) // 2 - l, (cell[3] - (b - t)) // 2 - t), c, font=f, fill=ink,
                  stroke_width=stroke, stroke_fill=(20, 20, 20))
    save(img, name)


# ---------------------------------------------------------------- binary files

class Out:
    def __init__(self):
        self.data = bytearray()

    def byte(self, *v):
        self.data += struct.pack('>%db' % len(v), *v)
        return self

    def short(self, *v):
        self.data += struct.pack('>%dh' % len(v), *v)
        return self

    def int(self, *v):
        self.data += struct.pack('>%di' % len(v), *v)
        return self

    def utf(self, s):
        raw = s.encode('utf-8')
        self.short(len(raw)).data += raw
        return self

    def shorts(self, v):
        return self.short(len(v), *v)


def write_table(name, entries):
    """The offset table, then the entries."""
    head = Out()
    pos = 4 * len(entries)
    for e in entries:
        head.int(pos)
        pos += len(e.data)
    with open(os.path.join(ASSETS, name), 'wb') as f:
        f.write(bytes(head.data) + b''.join(bytes(e.data) for e in entries))


# ---------------------------------------------------------------- layout (groups of frames)

LAYOUT = {}   # (group, frame) -> (x, y, w, h, [image names])


def frame(group, f, x, y, w, h, images=()):
    LAYOUT[(group, f)] = (x, y, w, h, list(images))


def level_pos(n):
    return 130 + n % 5 * 112, 64 + n // 5 * 78


def slot_pos(p):
    return 130 + p * 112, 420


def make_layout():
    back = picture('ui/back', 100, 54, (150, 40, 40), 'Back')
    # rect-only frames (hit areas and text boxes)
    for f in (7, 8, 9):
        frame(7, f, 300, 150 + (f - 7) * 50, 200, 40)
    frame(11, 1, 300, 330, 200, 64)
    frame(11, 2, 516, 330, 64, 64)
    for f in range(3, 10):
        frame(11, f, 20 + (f - 3) * 110, 20, 100, 40)
    for f in (2, 3, 4):
        frame(13, f, 200 + (f - 2) * 140, 400, 120, 30)
    for f in range(3, 17):
        frame(14, f, 50 + (f - 3) % 7 * 100, 100 + (f - 3) // 7 * 50, 90, 40)
    frame(15, 15, 0, 60, 300, 40)
    frame(16, 3, 160, 96, 370, 160)      # loading tip text (wrap width)
    frame(16, 5, 200, 320, 400, 20)      # loading bar
    # main menu: choice 0..4, arrows
    choices = [picture('ui/menu_%d' % i, 200, 64, BUTTON, t, size=26)
               for i, t in enumerate(['Start', 'Settings', 'Help', 'About', 'Exit'])]
    frame(18, 1, 300, 330, 200, 64, choices)
    frame(18, 2, 220, 330, 64, 64, [picture('ui/arrow_l', 64, 64, PRESSED, '<', INK, size=36)])
    frame(18, 3, 516, 330, 64, 64, [picture('ui/arrow_r', 64, 64, PRESSED, '>', INK, size=36)])
    # shared dialog: frame 3 index picks the question
    frame(21, 1, 180, 110, 440, 260, [picture('ui/dialog', 440, 260, PANEL)])
    frame(21, 2, 200, 120, 400, 44, [picture('ui/dialog_title', 400, 44, DARK, 'Confirm')])
    questions = ['Sound is off.\nTurn it on?', 'Sound is on.\nTurn it off?', 'Exit the game?',
                 'Quit to the main menu?', 'Buy this item?']
    frame(21, 3, 200, 170, 400, 100, [picture('ui/question_%d' % i, 400, 100, None, q, INK, size=26)
                                      for i, q in enumerate(questions)])
    frame(21, 4, 220, 290, 160, 56, [picture('ui/ok', 160, 56, (40, 150, 60), 'OK')])
    frame(21, 5, 420, 290, 160, 56, [picture('ui/cancel', 160, 56, (150, 40, 40), 'Cancel')])
    # help / about
    frame(24, 1, 60, 20, 600, 440, [picture('ui/text_panel', 600, 440, PANEL)])
    titles = [picture('ui/title_about', 200, 44, DARK, 'About'), picture('ui/title_help', 200, 44, DARK, 'Help')]
    frame(24, 2, 260, 30, 200, 44, titles)
    frame(24, 3, 90, 100, 540, 260)
    frame(24, 4, 670, 90, 56, 56, [picture('ui/up', 56, 56, PRESSED, 'Up', INK, size=18)])
    frame(24, 5, 670, 340, 56, 56, [picture('ui/down', 56, 56, PRESSED, 'Down', INK, size=18)])
    frame(25, 1, 690, 416, 100, 54, [back])
    # level select: levels 0-2 and 13-19 in group 28, 3-12 in group 26; alt = highlighted
    normal = {n: [picture('ui/level%d_0' % n, 92, 64, GREY, '%d\nlocked' % (n + 1)),
                  picture('ui/level%d_1' % n, 92, 64, (40, 150, 60), str(n + 1), size=30)] for n in range(20)}
    alt = {n: [picture('ui/level%d_2' % n, 92, 64, (255, 210, 40), str(n + 1), INK, size=30)] for n in range(20)}
    spots = [(28, 2, 28, 12), (28, 3, 28, 13), (28, 4, 28, 14)] + \
            [(26, 2 + i, 26, [13, 15, 14, 16, 17, 18, 19, 20, 21, 22][i]) for i in range(10)] + \
            [(28, 5 + i, 28, 15 + i) for i in range(7)]
    for n, (g, f, ga, fa) in enumerate(spots):
        x, y = level_pos(n)
        frame(g, f, x, y, 92, 64, normal[n])
        frame(ga, fa, x, y, 92, 64, alt[n])
    frame(26, 12, 690, 416, 100, 54, [picture('ui/shop', 100, 54, (40, 150, 60), 'Shop')])
    frame(26, 23, 290, 364, 240, 40)                                      # best score digits
    frame(26, 24, 10, 416, 100, 54, [picture('ui/menu', 100, 54, BUTTON, 'Menu')])
    for p, f in enumerate((22, 25, 23, 26, 24)):                          # item counter of item p
        x, y = slot_pos(p)
        frame(28, f, x + 34, y, 64, 30)
    frame(28, 27, 290, 8, 220, 44, [picture('ui/level_title%d' % n, 220, 44, DARK, 'Level %d' % (n + 1))
                                    for n in range(20)])
    frame(28, 28, 690, 350, 100, 54, [picture('ui/packs', 100, 54, (130, 60, 170), 'Packs')])
    # item shop; rows and price boxes in item order 0..4
    frame(30, 1, 130, 40, 540, 400, [picture('ui/shop_panel', 540, 400, (90, 60, 40))])
    frame(30, 4, 320, 48, 160, 40, [picture('ui/shop_title', 160, 40, DARK, 'Shop')])
    frame(30, 14, 150, 92, 120, 24, [picture('ui/head_item', 120, 24, None, 'Item')])
    frame(30, 13, 290, 92, 90, 24, [picture('ui/head_price', 90, 24, None, 'Price')])
    for i, f in enumerate((6, 7, 8, 10, 9)):
        y = 120 + i * 56
        frame(30, f, 150, y, 230, 48, [picture('ui/row%d_0' % i, 230, 48, BUTTON, ITEMS[i][0], align='left', size=20),
                                       picture('ui/row%d_1' % i, 230, 48, PRESSED, ITEMS[i][0], INK, align='left', size=20)])
        frame(30, 16 + i, 290, y + 12, 86, 24)
    frame(30, 3, 420, 92, 230, 130, [picture('ui/item_big%d' % i, 230, 130, c, t, size=34)
                                     for i, (t, c) in enumerate(ITEMS)])
    frame(30, 11, 420, 236, 100, 30, [picture('ui/owned', 100, 30, None, 'Owned')])
    frame(30, 2, 525, 236, 120, 30)
    frame(30, 12, 420, 280, 100, 30, [picture('ui/gold', 100, 30, None, 'Gold')])
    frame(30, 5, 525, 276, 125, 34)
    frame(30, 21, 420, 330, 230, 50, [picture('ui/get_gold', 230, 50, (130, 60, 170), 'Get Gold')])
    frame(30, 15, 150, 404, 500, 28, [picture('ui/shop_hint', 500, 28, None, 'Tap an item twice to buy it', size=16)])
    frame(31, 1, 690, 416, 100, 54, [back])
    # play screen item bar: items 0-2 left (34), 3-4 right (32); counters under the buttons
    items = [[picture('ui/item%d_0' % i, 56, 56, c, t, size=13),
              picture('ui/item%d_1' % i, 56, 56, PRESSED, t, INK, size=13)] for i, (t, c) in enumerate(ITEMS)]
    for i in range(3):
        frame(34, 1 + i, 4, 140 + i * 80, 56, 56, items[i])
        frame(34, 4 + i, 6, 198 + i * 80, 48, 14)
    for i in range(2):
        frame(32, 1 + i, 740, 180 + i * 80, 56, 56, items[3 + i])
        frame(32, 3 + i, 742, 238 + i * 80, 48, 14)
    frame(32, 5, 0, 430, 50, 50, [picture('ui/game_menu', 50, 50, (130, 60, 170), 'Menu', size=13)])
    frame(34, 7, 750, 430, 50, 50, [picture('ui/pause_0', 50, 50, BUTTON, '||', size=22),
                                    picture('ui/pause_1', 50, 50, PRESSED, '>', INK, size=26)])
    # pause menu: options 0..3 are frames 2, 5, 3, 4; icons 6..9 draw index 0..3
    frame(36, 1, 250, 90, 300, 320, [picture('ui/pause_panel', 300, 320, PANEL)])
    icons = [picture('ui/pause_icon%d' % i, 50, 50, c, t, size=26) for i, (t, c) in
             enumerate([('>', (40, 150, 60)), ('\u266a', BUTTON), ('?', (130, 60, 170)), ('\u2302', (150, 40, 40))])]
    for i, (f, word) in enumerate([(2, 'Resume'), (5, 'Settings'), (3, 'Help'), (4, 'Menu')]):
        frame(36, f, 330, 120 + i * 70, 200, 54, button('ui/pause_opt%d' % i, 200, 54, word))
        frame(36, 6 + i, 268, 122 + i * 70, 50, 50, icons)
    # fail and win
    frame(39, 1, 200, 110, 400, 260, [panel('ui/fail_panel', 400, 260, (110, 35, 35), 'Level Failed')])
    frame(39, 2, 230, 290, 160, 56, button('ui/fail_retry', 160, 56, 'Retry'))
    frame(39, 3, 410, 290, 160, 56, button('ui/fail_menu', 160, 56, 'Menu'))
    frame(42, 1, 140, 30, 520, 430, [picture('ui/win_panel', 520, 430, DARK)])
    frame(42, 2, 250, 40, 300, 46, [picture('ui/win_title', 300, 46, (40, 150, 60), 'Level Complete!')])
    rows = Image.new('RGBA', (200, 230), (0, 0, 0, 0))
    for i, word in enumerate(['Score', 'Time (ms)', 'Items', 'Bonus', 'Total']):
        label(ImageDraw.Draw(rows), (0, i * 46, 200, i * 46 + 31), word, WHITE, 24, align='left')
    frame(42, 3, 170, 100, 200, 230, [save(rows, 'ui/win_labels')])
    for i, f in enumerate((5, 6, 7, 8, 9)):  # score, time, items, bonus, total
        frame(42, f, 390, 100 + i * 46, 250, 31)
    frame(43, 1, 160, 370, 140, 56, button('ui/win_menu', 140, 56, 'Menu'))
    frame(42, 4, 330, 370, 140, 56, button('ui/win_retry', 140, 56, 'Retry'))
    frame(41, 1, 500, 370, 140, 56, button('ui/win_next', 140, 56, 'Next'))
    # loading screen tips (group 45, image set 1): tip i = item i
    frame(45, 1, 140, 40, 520, 230, [picture('ui/tip_panel', 520, 230, PANEL)])
    frame(45, 2, 540, 60, 100, 100, [picture('ui/tip_icon%d' % i, 100, 100, c, t, kind='ellipse', size=20)
                                     for i, (t, c) in enumerate(ITEMS)])
    for i, (ft, fx) in enumerate([(3, 8), (4, 9), (5, 12), (7, 10), (6, 11)]):
        frame(45, ft, 160, 52, 360, 36, [picture('ui/tip_title%d' % i, 360, 36, None, ITEMS[i][0], INK, size=26, align='left')])
        frame(45, fx, 160, 96, 370, 160, [picture('ui/tip_text%d' % i, 370, 160, None, textwrap.fill(TIPS[i], 24), INK, size=24)])
    # purchase screens: item packs (47 big, 49 small), gold packs (51), backs (49,9) and (52,1)
    packs = [picture('ui/pack_big', 250, 44, DARK, 'Big Pack'), picture('ui/pack_small', 250, 44, DARK, 'Small Pack')]
    for g, x, n in ((47, 100, 20), (49, 410, 5)):
        frame(g, 1, x, 50, 290, 360, [picture('ui/pack_card%d' % g, 290, 360, PANEL)])
        frame(g, 2, x + 20, 60, 250, 44, packs)
        for i in range(5):
            frame(g, 4 + i, x + 20, 112 + i * 40, 250, 36,
                  [picture('ui/pack%d_%d' % (n, i), 250, 36, ITEMS[i][1], '%s +%d' % (ITEMS[i][0], n), size=20)])
        frame(g, 3, x + 65, 330, 160, 56, [picture('ui/buy', 160, 56, (40, 150, 60), 'Buy')])
    frame(49, 9, 690, 416, 100, 54, [back])
    frame(51, 1, 200, 30, 400, 420, [panel('ui/gold_panel', 400, 420, PANEL, 'Gold Packs')])
    for i, amount in enumerate([5, 1000, 5000, 8000, 15000]):  # products 6, 5, 4, 3, 2
        frame(51, 2 + i, 250, 90 + i * 68, 300, 56, [picture('ui/gold%d' % amount, 300, 56, (220, 170, 20), '+%d Gold' % amount, INK)])
    frame(52, 1, 690, 416, 100, 54, [back])

    out = Out().short(53)
    for g in range(53):
        frames = [f for (gg, f) in LAYOUT if gg == g]
        count = max(frames) + 1 if frames else 0
        out.byte(1 if g == 45 else 0).short(count)
        for f in range(count):
            x, y, w, h, images = LAYOUT.get((g, f), (0, 0, 0, 0, []))
            out.short(x, y, w, h).byte(len(images))
            for name in images:
                out.utf(name)
    out.short(10).short(0)                       # panels 1..9 (the dormant map screen)
    for p in range(1, 10):
        out.shorts([28, 27, 9 - p])
    return out


# ---------------------------------------------------------------- screens, HUD, digits

def make_pictures():
    for name, color in (('bg1', (120, 190, 240)), ('bg2', (240, 170, 110)), ('bg3', (35, 35, 85)),
                        ('uibg', (70, 90, 140))):
        picture(name, 800, 480, color, kind='rect')
    for i in range(8):                            # a pulsing moon over bg3
        img = Image.new('RGBA', (800, 80), (0, 0, 0, 0))
        r = 16 + 2 * min(i, 8 - i)
        ImageDraw.Draw(img).ellipse((650 - r, 40 - r, 650 + r, 40 + r), fill=(250, 240, 170))
        save(img, '3/%d' % i)
    picture('logo', 420, 160, (245, 160, 180), 'Logo', INK, size=36)
    img = Image.new('RGBA', (800, 480), (90, 150, 90))
    label(ImageDraw.Draw(img), (0, 60, 800, 160), 'Main Menu', WHITE, 56, stroke=2)
    save(img, 'menu')
    img = Image.new('RGBA', (800, 480), (60, 110, 60))
    draw = ImageDraw.Draw(img)
    label(draw, (190, 364, 290, 404), 'Best', WHITE, 24)
    for p, (word, color) in enumerate(ITEMS):    # icons of the item counters
        x, y = slot_pos(p)
        draw.ellipse((x, y, x + 30, y + 30), fill=color)
        label(draw, (x - 4, y, x + 34, y + 30), word[0], WHITE, 18)
    save(img, 'map')
    picture('close', 40, 40, (200, 30, 30, 200), 'X', size=28, kind='ellipse')
    picture('fenshukuang', 160, 20, (50, 50, 50), kind='rect')
    picture('fenshutiao', 160, 20, (240, 200, 40), kind='rect')
    picture('timekuang', 160, 20, (50, 50, 50), kind='rect')
    picture('timetiao', 160, 20, (60, 200, 80), kind='rect')
    picture('dollar', 70, 60, (240, 200, 40), '$', INK, kind='ellipse', size=30)
    picture('time', 60, 60, (220, 235, 255), 'Time', INK, kind='ellipse', size=14)
    picture('load_d', 400, 20, (40, 40, 40), kind='rect')
    picture('load_t', 400, 20, (250, 200, 50), kind='rect')
    picture('load_p', 300, 32, None, 'Loading...', WHITE, size=24)
    strip('shuzi', 8, 10, WHITE, box=(40, 40, 40))
    strip('shuziCount', 16, 12, WHITE, box=(40, 40, 40))
    strip('awardnum', 28, 31, (255, 215, 40), stroke=2)
    strip('shuzijiage', 16, 17, WHITE, stroke=1)
    # 22 x 28 cells, but the shop shows only the top 15 rows of each
    strip('shuzishangchen', 22, 28, (255, 215, 40), glyph_h=15, stroke=1)
    strip('shuzishangchen1', 22, 28, (255, 255, 255), glyph_h=15, stroke=1)


# ---------------------------------------------------------------- sprites

PLAYER, PIG, TETHER, POPUP, ORDINARY, PRECIOUS, JUNK, EGG, BARREL, BIRD, SNAG = range(11)
SIZES = {ORDINARY: [(60, 48), (44, 36), (30, 24)], PRECIOUS: [(36, 46), (28, 36), (20, 26)],
         JUNK: [(56, 36), (42, 28), (28, 20)], EGG: [(34, 42)], BARREL: [(40, 48)], BIRD: [(48, 32)],
         SNAG: [(40, 40)]}
LOOK = {ORDINARY: ('ellipse', (200, 115, 55), ''), PRECIOUS: ('ellipse', (250, 205, 30), ''),
        JUNK: ('round', (120, 105, 85), ''), EGG: ('ellipse', (220, 80, 200), '?'),
        BARREL: ('round', (200, 35, 35), 'TNT'), BIRD: ('right', (60, 115, 235), ''),
        SNAG: ('diamond', (35, 95, 35), '')}
PRIZES = ['', 'Curse!', '+1 Bomb', 'Clover!', 'Book!', 'Power!', 'Gem!', 'Curse!', 'Curse!', '?', 'Curse!', '?',
          '+800']


class Sheet:
    """Frames drawn side by side into one image, and the actions over them."""

    def __init__(self, name):
        self.name, self.frames, self.images, self.actions, self.x = name, [], [], [], 0

    def add(self, w, h, kind, color, text='', ink=WHITE, anchor=None):
        img = Image.new('RGBA', (max(w, 1), max(h, 1)), (0, 0, 0, 0))
        if w and h:
            draw = ImageDraw.Draw(img)
            shape(draw, kind, (0, 0, w - 1, h - 1), color)
            if text:
                label(draw, (0, 0, w, h), text, ink, 18)
        ox, oy = anchor or (-(w // 2), -(h // 2))
        self.frames.append((self.x, 0, w, h, ox, oy))
        self.images.append(img)
        self.x += max(w, 1)
        return len(self.frames) - 1

    def play(self, *actions):
        """One action per argument: a list of frames loops, a tuple plays once and holds."""
        for steps in actions:
            self.actions.append((isinstance(steps, list), [(f, 2) for f in steps]))

    def burst(self, color=(255, 120, 30), sizes=(24, 40, 56, 44)):
        """An explosion: a growing fireball."""
        return tuple(self.add(s, s, 'ellipse', color) for s in sizes)

    def fade(self, w, h, color):
        """Delivered: the catch shrinks away."""
        return tuple(self.add(w * k // 4, h * k // 4, 'ellipse', color) for k in (3, 2, 1))

    def write(self):
        img = Image.new('RGBA', (self.x, max(i.height for i in self.images)), (0, 0, 0, 0))
        for (x, _, _, _, _, _), part in zip(self.frames, self.images):
            img.paste(part, (x, 0))
        save(img, 'anim/' + self.name)
        out = Out().utf('anim/%s.png' % self.name).short(len(self.frames))
        for f in self.frames:
            out.short(*f)
        out.short(len(self.actions))
        for loop, steps in self.actions:
            out.byte(1 if loop else 0).short(len(steps))
            for f, t in steps:
                out.short(f).byte(t)
        return out


def item_sheet(sprite, name):
    """PowerUpItem actions: 0-2 idle by size, 3 blown up, 4 delivered, 5-7 hauled, 8-10 grabbed."""
    s = Sheet(name)
    kind, color, text = LOOK[sprite]
    idle = [s.add(w, h, kind, color, text) for w, h in SIZES[sprite]]
    squash = [s.add(w + w // 5, h - h // 5, kind, color, text) for w, h in SIZES[sprite]]
    s.play(*[[f] for f in idle], s.burst(), s.fade(*SIZES[sprite][1], color), *[[f] for f in idle],
           *[(g, f, g) for f, g in zip(idle, squash)])
    return s


def make_sprites():
    s = Sheet('claw')                                    # 0 open, 1 closed (2 closed too)
    opened, closed = s.add(28, 24, 'claw', (175, 175, 185)), s.add(22, 22, 'ellipse', (105, 105, 120))
    s.play([opened], [closed], [closed])
    sheets = [s]
    s = Sheet('pig')                                     # sits on the pivot; 1 = one throw
    pig = [s.add(w, h, 'ellipse', (245, 160, 180), anchor=(-(w // 2), 8 - h)) for w, h in ((80, 56), (88, 50), (74, 62))]
    s.play([pig[0]], (pig[1], pig[2], pig[1]))
    sheets.append(s)
    s = Sheet('tether')                                  # aim mark drawn while the claw swings
    mark = s.add(8, 8, 'diamond', (110, 250, 250))
    s.play([mark], [mark])
    sheets.append(s)
    s = Sheet('popup')                                   # action n shows prize n; 0 shows nothing
    for n, text in enumerate(PRIZES):
        color = (40, 150, 60) if 2 <= n <= 6 else (220, 170, 20) if n == 12 else (120, 50, 160)
        s.play([s.add(150, 34, 'round', color, text) if text else s.add(0, 0, None, None)])
    sheets.append(s)
    sheets += [item_sheet(ORDINARY, 'ordinary'), item_sheet(PRECIOUS, 'precious'), item_sheet(JUNK, 'junk')]
    s = Sheet('egg')                                     # 0 idle, 1 hauled, 2 blown up, 3 delivered
    egg = s.add(*SIZES[EGG][0], *LOOK[EGG])
    s.play([egg], [egg], s.burst(), s.fade(34, 42, LOOK[EGG][1]))
    sheets.append(s)
    s = Sheet('barrel')                                  # 0 idle, 1 explosion
    s.play([s.add(*SIZES[BARREL][0], *LOOK[BARREL])], s.burst((255, 90, 20), (40, 70, 100, 110, 90)))
    sheets.append(s)
    s = Sheet('bird')                                    # 0 right, 1 left, 2 hauled, 3 blown up, 4 delivered
    right, left = s.add(48, 32, 'right', LOOK[BIRD][1]), s.add(48, 32, 'left', LOOK[BIRD][1])
    s.play([right], [left], [right], s.burst(), s.fade(48, 32, LOOK[BIRD][1]))
    sheets.append(s)
    s = Sheet('snag')                                    # 0 idle, 1 holding the claw, 2 blown up, 3 pulled out
    idle, held = s.add(40, 40, *LOOK[SNAG][:2]), s.add(40, 40, 'diamond', (95, 175, 95))
    s.play([idle], [held], s.burst(), s.fade(40, 40, (95, 175, 95)))
    sheets.append(s)
    write_table('animation.bin', [sheet.write() for sheet in sheets])


# ---------------------------------------------------------------- levels

TARGETS = [1500, 1600, 2500, 2100, 1300, 3000, 3200, 1750, 2500, 3000, 3300, 4000, 3000, 6000, 7000, 3000,
           4500, 5000, 5800, 3000]
# kind -> (class id = actor type, sprite, variant, value, pull class); value/pull of PowerUpItem
# follow its rewardTable, the bird's are read from the record, the egg pays only on a lucky roll
KINDS = {'O0': (1, ORDINARY, 0, 500, 2), 'O1': (1, ORDINARY, 1, 100, 3), 'O2': (1, ORDINARY, 2, 50, 5),
         'P0': (2, PRECIOUS, 0, 600, 5), 'P1': (2, PRECIOUS, 1, 500, 5), 'P2': (2, PRECIOUS, 2, 200, 5),
         'J0': (3, JUNK, 0, 25, 2), 'J1': (3, JUNK, 1, 25, 3), 'J2': (3, JUNK, 2, 25, 5),
         'X': (4, BARREL, 0, 0, 0), 'E': (5, EGG, 0, 0, 5), 'B': (6, BIRD, 0, 300, 5), 'S': (7, SNAG, 0, 0, 0)}
LEVELS = ['O0:3 O1:4 O2:3 P2:1 J1:2',
          'O0:3 O1:4 O2:3 P1:1 P2:2 J0:1 J2:2 E:1',
          'O0:3 O1:4 O2:2 P1:2 J1:2 B:2 E:1',
          'O0:3 O1:3 O2:3 P1:1 P2:2 J0:2 S:2 E:1',
          'O0:2 O1:3 O2:2 P2:1 J1:2 B:1 X:2 E:1',
          'O0:4 O1:3 P1:2 P2:2 J0:2 B:2 X:1 S:1 E:1',
          'O0:4 O1:4 O2:2 P0:1 P1:2 J2:2 B:2 X:2 E:1',
          'O0:2 O1:4 O2:4 P2:2 J0:1 J1:1 B:1 S:2 E:1',
          'O0:3 O1:3 O2:2 P1:2 P2:1 J2:2 B:2 X:1 E:2',
          'O0:4 O1:3 P0:1 P1:2 J0:2 B:2 X:2 S:1 E:1',
          'O0:4 O1:4 O2:2 P0:2 P2:2 J1:2 B:2 X:1 S:2 E:1',
          'O0:5 O1:3 P0:2 P1:2 J2:2 B:3 X:2 S:1 E:2',
          'O0:3 O1:4 O2:3 P1:2 P2:2 J0:2 B:2 X:1 S:2 E:1',
          'O0:6 O1:3 P0:3 P1:3 J1:2 B:3 X:2 S:1 E:2',
          'O0:6 O1:2 P0:5 P1:4 J0:2 B:3 X:2 S:2 E:2',
          'O0:3 O1:3 O2:3 P1:2 P2:2 J2:3 B:2 X:2 S:2 E:1',
          'O0:4 O1:4 P0:2 P1:3 J0:2 B:3 X:2 S:2 E:2',
          'O0:5 O1:3 O2:2 P0:3 P1:2 J1:2 B:3 X:2 S:2 E:2',
          'O0:6 O1:3 P0:3 P1:3 J2:2 B:3 X:3 S:2 E:2',
          'O0:3 O1:3 O2:3 P0:1 P1:2 P2:2 J0:1 J1:1 J2:1 B:2 X:2 S:2 E:2']
# lucky egg thresholds at +15..+26 (tier2, tier1, tier3..tier12): 2 bomb 16%, curses 1/7/8/10 25%,
# items 3..6 37%, 800 money 22%
TIERS = [15, 25, 35, 45, 55, 62, 67, 72, 88, 93, 93, 100]
BIRD_LANES = [(176, 110, 380), (176, 420, 690), (210, 120, 680)]  # y, patrol left, right (centre x)
PIVOT = (400, 80)


def record(cls, sprite, flags, x, y, layer, bounds, variant=0, value=0, pull=0, tiers=(0,) * 12):
    return [cls, sprite, flags, x, y, layer, variant, value, pull, 0, *bounds, -1, *tiers]


def box(x, y, w, h, grow=0):
    return (x - w // 2 - grow, y - h // 2 - grow, x + w - w // 2 + grow, y + h - h // 2 + grow)


def overlap(a, b):
    return a[0] <= b[2] and b[0] <= a[2] and a[1] <= b[3] and b[1] <= a[3]


def place(level, seed):
    """Records of one level and the value of the collectibles no barrel can blow up."""
    rng = random.Random(seed)
    x, y = PIVOT
    recs = [record(0, PLAYER, 4 | 8, x, y, 90, box(x, y, 24, 24)),
            record(9, PIG, 4 | 8, x, y, 60, (360, 30, 440, 88)),
            record(16, TETHER, 4 | 8, x, y, 40, box(x, y, 8, 8)),
            record(15, POPUP, 4 | 8, x, 40, 70, box(x, 40, 20, 20))]
    kinds = [k for part in LEVELS[level].split() for k in [part.split(':')[0]] * int(part.split(':')[1])]
    kinds.sort(key=lambda k: -SIZES[KINDS[k][1]][KINDS[k][2]][0])
    taken, birds, lane, safe = [], [], 0, 0
    for k in kinds:
        cls, sprite, variant, value, pull = KINDS[k]
        w, h = SIZES[sprite][variant]
        if k == 'B':
            by, left, right = BIRD_LANES[lane]
            lane += 1
            bx = rng.randint(left, right)
            recs.append(record(cls, sprite, 8 | 0x40, bx, by, 35, (left, by - 16, right, by + 16),
                               variant=rng.randint(0, 1), value=value, pull=pull))
            birds.append((value, (left - 24, by - 16, right + 24, by + 16)))
            continue
        for _ in range(5000):
            cx, cy = rng.randint(80 + w // 2, 720 - w // 2), rng.randint(238 + h // 2, 444 - h // 2)
            if not any(overlap(box(cx, cy, w, h, 6), t[1]) for t in taken):
                break
        else:
            raise SystemExit('level %d: no room for %s' % (level + 1, k))
        taken.append((k, box(cx, cy, w, h)))
        flags = 8 if k in ('X', 'S') else 8 | 0x40
        recs.append(record(cls, sprite, flags, cx, cy, 30, box(cx, cy, w, h), variant, value, pull,
                           TIERS if k == 'E' else (0,) * 12))
    blasts = [(b[0] - 35, b[1] - 35, b[2] + 35, b[3] + 35) for k, b in taken if k == 'X']
    for k, b in taken + [('B', b) for v, b in birds]:
        if not any(overlap(b, blast) for blast in blasts):
            safe += KINDS[k][3]
    assert len(recs) <= 40
    return recs, safe, sum(KINDS[k][3] for k in kinds)


def make_levels():
    levels, report = [], []
    for n in range(20):
        seed = n
        recs, safe, total = place(n, seed)
        while safe < TARGETS[n] * 1.2:                   # keep the barrels off enough of the prizes
            seed += 100
            recs, safe, total = place(n, seed)
        flags = 4 if n < 7 else 8 if n < 14 else 2
        out = Out().byte(flags).short(-1, len(recs), 27)
        for r in recs:
            out.short(*r)
        out.short(0, 0, 0, 0)                            # no triggers or paths
        levels.append((out, recs))
        report.append('level %2d: target %4d, total %5d, safe %5d, actors %2d' % (n + 1, TARGETS[n], total, safe, len(recs)))
    return levels, report


def main():
    make_pictures()
    layout = make_layout()
    make_sprites()
    levels, report = make_levels()
    glob = Out().short(11)                                # sprite count
    glob.short(17).byte(*range(17))                       # class id -> actor type: identity
    glob.short(3).short(0, 0, 2, 1, 3, 2)                 # text styles {colour, font}
    glob.short(20)
    for out, recs in levels:
        glob.shorts(sorted({r[1] for r in recs}))
    objects = [Out().short(0, 0, 0) for _ in range(20)]  # no counters, scripts or texts
    write_table('res.bin', [layout, glob] + [out for out, recs in levels] + objects)
    write_table('map.bin', [Out().short(50, 30).byte(0).short(0, 0, 0, 0) for _ in range(20)])
    print('\n'.join(report))


if __name__ == '__main__':
    main()
