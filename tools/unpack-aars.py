#!/usr/bin/env python3
"""unpack-aars.py AAR_DIR OUT_RES_DIR OUT_CLASSES: every AAR under AAR_DIR (Maven repository layout)
gives its classes.jar and libs/*.jar to OUT_CLASSES, and its res/, assets/, R.txt and manifest to
OUT_RES_DIR/<group>/<artifact>/."""
import io, os, sys, zipfile

src, res_out, classes_out = sys.argv[1:4]
for root, _, names in os.walk(src):
    for n in names:
        if not n.endswith('.aar'):
            continue
        rel = os.path.relpath(root, src).split(os.sep)   # group parts..., artifact, version
        dest = os.path.join(res_out, '.'.join(rel[:-2]), rel[-2])
        with zipfile.ZipFile(os.path.join(root, n)) as aar:
            for e in aar.infolist():
                name = e.filename
                if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                    with zipfile.ZipFile(io.BytesIO(aar.read(e))) as jar:
                        for c in jar.infolist():
                            if not c.is_dir() and (not c.filename.startswith('META-INF/') or c.filename.endswith('.kotlin_module')):
                                jar.extract(c, classes_out)
                elif not e.is_dir() and (name.startswith(('res/', 'assets/')) or name in ('R.txt', 'AndroidManifest.xml')):
                    aar.extract(e, dest)
