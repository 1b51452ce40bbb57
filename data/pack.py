#!/usr/bin/env python3
"""Packs tables.txt and mazes.txt into src/main/resources/data.dat, the format that
PacManCanvas.run() and loadMaze() read: 1071 table bytes, then four mazes of 496 bytes."""
import os

HERE = os.path.dirname(os.path.abspath(__file__))
TILES = {'#': 3, '-': 4, '.': 1, 'o': 2, ' ': 0, 'T': 5}


def numbers(path):
    values = []
    for line in open(path, encoding='utf-8'):
        values += [int(v) for v in line.split('#')[0].split()]
    return values


def mazes(path):
    result = []
    for line in open(path, encoding='utf-8'):
        line = line.rstrip('\n')
        words = line.split()
        # The notes above the first maze, and blank lines, are not data.
        if not line or not result and words[0] != 'maze':
            continue
        if words[0] == 'maze':
            result.append({'entry': [], 'exit': [], 'rows': []})
        elif words[0] in ('bonus', 'power'):
            result[-1][words[0]] = [int(v) for v in words[1:]]
        elif words[0] in ('entry', 'exit'):
            result[-1][words[0]].append([[int(v) for v in step.split(',')] for step in words[1:]])
        else:
            result[-1]['rows'].append(line)
    return result


def pack():
    tables = numbers(os.path.join(HERE, 'tables.txt'))
    assert len(tables) == 15 * 4 + 7 * 8 + 22 * 8
    all_mazes = mazes(os.path.join(HERE, 'mazes.txt'))
    assert len(all_mazes) == 4
    head = list(tables)
    for m in all_mazes:
        total = sum(row.count('.') + row.count('o') for row in m['rows'])
        head += [len(m['entry']), len(m['exit'])] + m['bonus'] + [total] + m['power']
    paths = {}
    for kind in ('entry', 'exit'):
        paths[kind] = [[m[kind][p] + [[0, 0, 0]] if p < len(m[kind]) else [] for p in range(4)] for m in all_mazes]
        head += [len(path) for maze_paths in paths[kind] for path in maze_paths]
    for kind in ('entry', 'exit'):
        head += [v for maze_paths in paths[kind] for path in maze_paths for step in path for v in step]
    assert len(head) <= 1071
    out = bytearray(v & 0xFF for v in head) + bytearray(1071 - len(head))
    for m in all_mazes:
        assert len(m['rows']) == 31
        for row in m['rows']:
            tunnel = row[0] == 'T'
            nibbles = [TILES[c] for c in row] + [5, 5, 7, 0] if tunnel else [TILES[c] for c in row] + [3, 3, 0, 0]
            out += bytearray(nibbles[i] << 4 | nibbles[i + 1] for i in range(0, 32, 2))
    open(os.path.join(HERE, '..', 'src', 'main', 'resources', 'data.dat'), 'wb').write(out)


if __name__ == '__main__':
    pack()
