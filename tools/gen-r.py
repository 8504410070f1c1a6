#!/usr/bin/env python3
"""gen-r.py R.txt NAVIGATION_LIST ANDROID_ALL_JAR OUT_DIR PACKAGE AAR_DIR... : writes R.java for PACKAGE with
every merged symbol (R.navigation.x = R.xml.x for the graphs), and one R per AAR package with the symbols
of that AAR's R.txt at their merged values (the AAR classes read them but ship none). Styleable entries
that fix-res.py dropped (framework attributes newer than aapt's platform) get their ids back from
android.R$attr in android-all, re-sorted, with the indices recomputed."""
import os, re, subprocess, sys

rtxt, navlist, android_all, out, package = sys.argv[1:6]
aars = sys.argv[6:]

def read_r(path):
    syms, arrays, children = {}, {}, {}
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        jtype, rtype, name, value = parts
        if jtype == 'int[]':
            arrays[name] = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', value)]
        elif rtype == 'styleable':
            children[name] = int(value)
        else:
            syms.setdefault(rtype, {})[name] = int(value.strip(), 16)
    return syms, arrays, children

syms, arrays, children = read_r(rtxt)
javap = subprocess.run(['javap', '-constants', '-cp', android_all, 'android.R$attr'],
                       capture_output=True, text=True).stdout
android_attr = {m.group(1): int(m.group(2)) for m in re.finditer(r'int (\w+) = (-?\d+);', javap)}

wanted = {s: set() for s in arrays}           # styleable -> child attr names
def owner(child, names):
    best = None
    for s in names:
        if child.startswith(s + '_') and (best is None or len(s) > len(best)):
            best = s
    return best

merged = {}
for d in aars:
    manifest = os.path.join(d, 'AndroidManifest.xml')
    r = os.path.join(d, 'R.txt')
    if not (os.path.exists(manifest) and os.path.exists(r)):
        continue
    pkg = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    s, a, c = read_r(r)
    if pkg in merged:
        for t, names in s.items():
            merged[pkg][0].setdefault(t, {}).update(names)
        merged[pkg][1].update(a)
        merged[pkg][2].update(c)
    else:
        merged[pkg] = (s, a, c)
packages = list(merged.items())

all_children = dict(children)
for _, (_, a, c) in packages:
    for s in a:
        wanted.setdefault(s, set())
    all_children.update({k: None for k in c if k not in all_children})

def attr_id(style, child):
    if child in children and style in arrays and children[child] < len(arrays[style]):
        return arrays[style][children[child]]
    attr = child[len(style) + 1:]
    if attr.startswith('android_'):
        return android_attr.get(attr[8:], 0)
    return syms.get('attr', {}).get(attr, 0)

styleables = {}
for child in all_children:
    s = owner(child, wanted)
    if s:
        wanted[s].add(child)
for s, kids in wanted.items():
    entries = sorted(((attr_id(s, c) & 0xffffffff, c) for c in kids))
    entries = [e for e in entries if e[0]]
    styleables[s] = ([v for v, _ in entries], {c: i for i, (_, c) in enumerate(entries)})

navigation = [l.strip() for l in open(navlist) if l.strip()]
if navigation:
    syms['navigation'] = {n: syms['xml'][n] for n in navigation if n in syms.get('xml', {})}

def signed(v):
    return v - (1 << 32) if v >= 1 << 31 else v

def write(pkg, types, style_names, final):
    mod = 'public static final' if final else 'public static'
    lines = ['package %s;' % pkg, '', 'public final class R {']
    for t in sorted(types):
        lines.append('  public static final class %s {' % t)
        for n, v in sorted(types[t].items()):
            lines.append('    %s int %s = 0x%08x;' % (mod, n, v & 0xffffffff))
        lines.append('  }')
    if style_names:
        lines.append('  public static final class styleable {')
        for s in sorted(style_names):
            ids, idx = styleables[s]
            lines.append('    %s int[] %s = { %s };' % (mod, s, ', '.join('0x%08x' % v for v in ids)))
            for c, i in sorted(idx.items()):
                lines.append('    %s int %s = %d;' % (mod, c, i))
        lines.append('  }')
    lines.append('}')
    d = os.path.join(out, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'R.java'), 'w').write('\n'.join(lines) + '\n')

write(package, syms, list(styleables), True)
for pkg, (s, a, _) in packages:
    if pkg == package:
        continue
    types = {t: {n: syms.get(t, {}).get(n, 0) for n in names} for t, names in s.items()}
    write(pkg, types, [x for x in a if x in styleables], False)
