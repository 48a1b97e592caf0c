#!/usr/bin/env python3
"""Keeps app/pom.xml's left-out list in step with the code.

usage: build-support/left-out.py [--reset]   (run from the repository root)

Compiles offline; every source file with a compiler error is put on the list between LEFT-OUT BEGIN
and LEFT-OUT END, and the compile is repeated until the build is green. --reset empties that list
first, so every file that compiles now comes back in. The REPEATS section is never touched.
The log of the last compile is app/target/left-out.log."""
import os, re, subprocess, sys

root = os.getcwd()
pom = os.path.join(root, 'app/pom.xml')
src = os.path.join(root, 'src/main/java')
env = dict(os.environ, MAVEN_OPTS=os.environ.get('CLEOS_MAVEN_OPTS', '-Xmx5g -Xss8m'))
BEGIN, END = '<!-- LEFT-OUT BEGIN -->', '<!-- LEFT-OUT END -->'


def listed():
    return re.findall(r'<exclude name="([^"]+)"/>', open(pom).read().split(BEGIN)[1].split(END)[0])


def write(names):
    head, rest = open(pom).read().split(BEGIN)
    tail = rest.split(END)[1]
    lines = ''.join(f'                    <exclude name="{n}"/>\n'
                    for n in sorted(set(names)) if os.path.exists(os.path.join(src, n)))
    open(pom, 'w').write(head + BEGIN + '\n' + lines + '                    ' + END + tail)


if '--reset' in sys.argv:
    write([])
# the AAR classes are unpacked at process-classes; compile alone would leave them out
subprocess.run(['mvn', '-B', '-q', '-o', 'process-classes', '-pl', 'android-libs'], cwd=root, env=env, check=True)
while True:
    run = subprocess.run(['mvn', '-B', '-o', 'compile'], cwd=root, env=env, capture_output=True, text=True)
    log = run.stdout + run.stderr
    os.makedirs(os.path.join(root, 'app/target'), exist_ok=True)
    open(os.path.join(root, 'app/target/left-out.log'), 'w').write(log)
    bad = set(re.findall(r'^\[ERROR\] file://\S*/kotlin-src/(\S+?\.kt):\d+', log, re.M))
    print(f'compile: {"green" if run.returncode == 0 else "red"}, files with errors: {len(bad)}', flush=True)
    if run.returncode == 0:
        break
    if not bad:
        sys.exit('the build failed without a compiler error in a source file: see app/target/left-out.log')
    write(listed() + list(bad))
print('left out:', len(listed()))
