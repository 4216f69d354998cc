#!/usr/bin/env python3
"""Re-derives build-excludes.txt for the checkout in the current folder.
usage: python3 app/excludes.py [--reset]   (from the project root)
  --reset  start from an empty list (every first-commit file is tried again), then exclude, round
           by round, each file that fails to compile, with its first error, until the build compiles.
Without --reset it only adds files that fail now. Runs `mvn -B -o -q -pl app -am compile`."""
import re, subprocess, sys, os, shutil
EX = 'build-excludes.txt'
def read():
    entries = {}; reason = None; hdr = []
    for line in open(EX).read().splitlines():
        if line.startswith('## '): hdr.append(line)
        elif line.startswith('# '): reason = line[2:]
        elif line.strip(): entries[line.strip()] = reason or 'does not compile'
    return hdr, entries
def write(hdr, entries):
    with open(EX, 'w') as f:
        for h in hdr: f.write(h + '\n')
        for p in sorted(entries):
            f.write('# ' + entries[p] + '\n' + p + '\n')
root = os.getcwd()
pat = re.compile(r'^\[ERROR\] (?:e: )?(?:file://)?' + re.escape(root) + r'/app/target/staged-src/(\S+?\.(?:kt|java))[:](?: \((\d+), \d+\)|\[(\d+),\d+\]) (.*)$')
hdr, entries = read()
if '--reset' in sys.argv:
    entries = {}; write(hdr, entries)
for it in range(60):
    shutil.rmtree('app/target/classes', ignore_errors=True)
    r = subprocess.run(['mvn', '-B', '-o', '-pl', 'app', '-am', 'compile'], capture_output=True, text=True)
    lines = r.stdout.splitlines()
    open('app/target/excludes-last.log', 'w').write(r.stdout)
    errs = {}
    for i, line in enumerate(lines):
        m = pat.match(line)
        if m and m.group(1) not in errs:
            msg = m.group(4).strip()
            for nxt in lines[i + 1:i + 3]:
                s = nxt.replace('[ERROR]', '').strip()
                if s.startswith('symbol:') or s.startswith('location:'):
                    msg += ' (' + s + ')'; break
            errs[m.group(1)] = msg[:200]
    print('round', it, 'rc', r.returncode, 'newly failing', len(errs), flush=True)
    if r.returncode == 0: break
    if not errs:
        print('\n'.join([l for l in lines if 'ERROR' in l][:40])); sys.exit(1)
    entries.update(errs); write(hdr, entries)
print('excluded files:', len(entries))
