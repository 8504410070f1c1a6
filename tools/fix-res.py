#!/usr/bin/env python3
"""fix-res.py FRAMEWORK_RES_APK OUT_DIR RES_DIR... : copies each res dir to OUT_DIR/<n> rewritten for
Debian's aapt v1 (the AARs are written for aapt2 and newer platforms): navigation graphs become xml
resources (their names go to OUT_DIR/navigation.txt), <id>/<macro>/percent dimens and inline
<aapt:attr> resources get their aapt v1 forms, framework attributes and colours that API 29 lacks
are dropped or made grey, locale folders are left out, and @id/ references in files become @+id/."""
import os, re, subprocess, sys
from xml.dom import minidom

apk, out = sys.argv[1], sys.argv[2]
dirs = sys.argv[3:]
dump = subprocess.run(['aapt', 'dump', 'resources', apk], capture_output=True, text=True).stdout
framework = set(re.findall(r'spec resource 0x\w+ android:(\w+/[\w.]+):', dump))
fw_attrs = {n.split('/')[1] for n in framework if n.startswith('attr/')}
LOCALE = re.compile(r'^[a-z]{2,3}(-r[A-Z]{2})?$|^b\+')

macros = {}
for d in dirs:
    for root, _, names in os.walk(d):
        for n in names:
            if n.endswith('.xml') and os.path.basename(root).startswith('values'):
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>',
                                     open(os.path.join(root, n), encoding='utf-8').read()):
                    macros[m.group(1)] = m.group(2).strip()

def new_attr(name):
    return name in fw_attrs

def fix_common(s):
    s = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
    s = re.sub(r'@android:color/system_\w+', '#ff808080', s)
    return s

def fix_values(s):
    s = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', s)
    s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'<id name="([^"]+)">([^<]*)</id>', r'<item type="id" name="\1">\2</item>', s)
    s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
    # framework attributes unknown to API 29: drop style items and styleable entries
    s = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
               lambda m: m.group(0) if new_attr(m.group(1)) else '', s)
    s = re.sub(r'<attr\b[^>]*?name="android:(\w+)"[^>]*?(/>|>.*?</attr>)',
               lambda m: ('<attr name="android:%s"/>' % m.group(1)) if new_attr(m.group(1)) else '', s, flags=re.S)
    return s

def fix_file(s):
    s = re.sub(r'(["\s])android:(\w+)="[^"]*"', lambda m: m.group(0) if new_attr(m.group(2)) or m.group(2) in ('id',)
               else m.group(1), s)
    s = re.sub(r'"@id/', '"@+id/', s)
    return s

INLINE_DIR = {'android:animation': 'animator', 'android:interpolator': 'interpolator', 'android:fillColor': 'color',
              'android:strokeColor': 'color', 'android:color': 'color'}

def split_inline(path, folder, base, s, res):
    doc = minidom.parseString(s.encode('utf-8'))
    root = doc.documentElement
    ns = {k: v for k, v in root.attributes.items() if k.startswith('xmlns')}
    count = 0
    while True:
        nodes = doc.getElementsByTagName('aapt:attr')
        if not nodes:
            break
        node = nodes[0]
        child = next(c for c in node.childNodes if c.nodeType == c.ELEMENT_NODE)
        kind = INLINE_DIR.get(node.getAttribute('name'), 'drawable')
        count += 1
        name = '%s__%d' % (base, count)
        for k, v in ns.items():
            child.setAttribute(k, v)
        target = os.path.join(res, kind)
        os.makedirs(target, exist_ok=True)
        sub = '<?xml version="1.0" encoding="utf-8"?>\n' + child.toxml()
        if 'aapt:attr' in sub:
            split_inline(None, kind, name, sub, res)
        else:
            open(os.path.join(target, name + '.xml'), 'w', encoding='utf-8').write(fix_file(sub))
        node.parentNode.setAttribute(node.getAttribute('name'), '@%s/%s' % (kind, name))
        node.parentNode.removeChild(node)
    text = doc.toxml()
    if path:
        open(path, 'w', encoding='utf-8').write(fix_file(text))
    else:
        os.makedirs(os.path.join(res, folder), exist_ok=True)
        open(os.path.join(res, folder, base + '.xml'), 'w', encoding='utf-8').write(fix_file(text))

navigation = []
for i, d in enumerate(dirs):
    res = os.path.join(out, str(i))
    for folder in sorted(os.listdir(d)):
        quals = folder.split('-')[1:]
        if quals and LOCALE.match('-'.join(quals[:2]) if len(quals) > 1 and quals[1].startswith('r') else quals[0]):
            continue
        kind = quals and folder or folder
        dest = folder.replace('navigation', 'xml', 1) if folder.startswith('navigation') else folder
        os.makedirs(os.path.join(res, dest), exist_ok=True)
        for n in os.listdir(os.path.join(d, folder)):
            src, dst = os.path.join(d, folder, n), os.path.join(res, dest, n)
            if not n.endswith('.xml'):
                open(dst, 'wb').write(open(src, 'rb').read())
                continue
            s = fix_common(open(src, encoding='utf-8').read())
            if folder.startswith('navigation'):
                navigation.append(n[:-4])
                s = s.replace('@navigation/', '@xml/')
            if folder.startswith('values'):
                s = fix_values(s)
                open(dst, 'w', encoding='utf-8').write(s)
            elif 'aapt:attr' in s:
                split_inline(dst, dest, n[:-4], s, res)
            else:
                open(dst, 'w', encoding='utf-8').write(fix_file(s))
open(os.path.join(out, 'navigation.txt'), 'w').write(''.join(n + '\n' for n in navigation))
