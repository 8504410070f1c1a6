#!/usr/bin/env python3
"""Walks the androidx / com.google.android POM graph as Gradle would (highest requested
version wins, dependencyManagement constraints raise versions) and prints a flat lock:
one <dependency> per Google artifact, typed from its POM packaging, with all transitive
dependencies excluded. Usage: aarlock.py roots.txt aar-order.txt > lock.xml   (roots: g:a:v per line)
Non-Google jars the graph names are printed as a comment; declare them by hand."""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

M2 = os.path.expanduser('~/.m2/repository')
GOOGLE = re.compile(r'^(androidx\.|com\.google\.android\.)')

def vkey(v):
    parts = re.split(r'[.\-]', v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((2, int(p), ''))
        else:
            rank = {'alpha': -4, 'beta': -3, 'rc': -2}.get(re.sub(r'\d+', '', p).lower(), -1)
            n = re.sub(r'\D', '', p)
            out.append((0, rank, int(n) if n else 0))
    return out + [(1, 0, '')]

def path(g, a, v, ext):
    return os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}.{ext}')

def fetch(gavs):
    todo = [x for x in gavs if not os.path.exists(path(*x, 'pom'))]
    if not todo:
        return
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                   f'<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                   f'</exclusion></exclusions></dependency>' for g, a, v in todo)
    with tempfile.TemporaryDirectory() as d:
        open(os.path.join(d, 'pom.xml'), 'w').write(
            '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
            f'<groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>{deps}</dependencies></project>')
        subprocess.run(['mvn', '-q', '-B', 'dependency:resolve', '-Dmdep.failOnMissing=false', '-fae'],
                       cwd=d, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)

def served(g, a):
    d = os.path.join(M2, *g.split('.'), a)
    with tempfile.TemporaryDirectory() as t:
        open(os.path.join(t, 'pom.xml'), 'w').write(
            '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
            f'<groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies><dependency>'
            f'<groupId>{g}</groupId><artifactId>{a}</artifactId><version>[0,)</version><type>pom</type>'
            '</dependency></dependencies></project>')
        subprocess.run(['mvn', '-q', '-B', 'dependency:resolve'], cwd=t,
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    vs = []
    for f in os.listdir(d) if os.path.isdir(d) else []:
        if f.startswith('maven-metadata') and f.endswith('.xml'):
            vs += [e.text for e in ET.parse(os.path.join(d, f)).iter() if e.tag.endswith('version') and e.text]
    return sorted(set(vs), key=vkey)

def strip(t):
    return t.split('}')[-1]

def parse(g, a, v):
    root = ET.parse(path(g, a, v, 'pom')).getroot()
    kid = lambda e, n: next((c for c in e if strip(c.tag) == n), None)
    pack = kid(root, 'packaging')
    deps, mgmt = [], []
    for sect, out in (('dependencies', deps), ('dependencyManagement', mgmt)):
        s = kid(root, sect)
        if s is not None and sect == 'dependencyManagement':
            s = kid(s, 'dependencies')
        for dep in (s if s is not None else []):
            f = {strip(c.tag): (c.text or '').strip() for c in dep}
            if f.get('scope') in ('test', 'provided') or f.get('optional') == 'true':
                continue
            ver = re.sub(r'[\[\]()]', '', f.get('version', '')).split(',')[0]
            out.append((f['groupId'], f['artifactId'], ver))
    return (pack.text if pack is not None else 'jar'), deps, mgmt

def main():
    roots = [l.strip().split(':') for l in open(sys.argv[1]) if l.strip() and not l.startswith('#')]
    sel = {}
    for g, a, v in roots:
        sel[(g, a)] = v
    others = {}
    while True:
        fetch([(g, a, v) for (g, a), v in sel.items()])
        for (g, a), v in list(sel.items()):
            if not os.path.exists(path(g, a, v, 'pom')):
                vs = [x for x in served(g, a) if vkey(x) >= vkey(v)]
                if not vs:
                    sys.exit(f'not served: {g}:{a}:{v}')
                sel[(g, a)] = vs[0]
        fetch([(g, a, v) for (g, a), v in sel.items()])
        want = dict((k, v) for k, v in ((tuple(r[:2]), r[2]) for r in roots))
        info = {}
        for (g, a), v in sel.items():
            info[(g, a)] = parse(g, a, v)
        for (g, a), (pack, deps, mgmt) in info.items():
            for dg, da, dv in deps:
                if GOOGLE.match(dg):
                    if dv and ((dg, da) not in want or vkey(dv) > vkey(want[(dg, da)])):
                        want[(dg, da)] = dv
                else:
                    others[(dg, da)] = max(others.get((dg, da), dv), dv, key=vkey)
        for (g, a), (pack, deps, mgmt) in info.items():
            for dg, da, dv in mgmt:
                if (dg, da) in want and dv and vkey(dv) > vkey(want[(dg, da)]):
                    want[(dg, da)] = dv
        new = {k: (v if k not in sel or vkey(v) > vkey(sel[k]) else sel[k]) for k, v in want.items()}
        if new == sel:
            break
        sel = new
    for (g, a), v in sorted(sel.items()):
        pack = info[(g, a)][0]
        typ = '<type>aar</type><scope>provided</scope>' if pack == 'aar' else ''
        print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}'
              '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
    for (g, a), v in sorted(others.items()):
        print(f'    <!-- needs {g}:{a}:{v} -->')
    order, seen = [], set()
    def visit(k):  # dependencies after their dependents: the aapt overlay order
        if k in seen or k not in info:
            return
        seen.add(k)
        for dg, da, _ in info[k][1]:
            visit((dg, da))
        order.append(k)
    for k in sorted(sel):
        visit(k)
    with open(sys.argv[2], 'w') as f:
        f.writelines(f'{g}:{a}\n' for g, a in reversed(order) if info[(g, a)][0] == 'aar')

main()
