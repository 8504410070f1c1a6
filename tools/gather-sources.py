#!/usr/bin/env python3
"""gather-sources.py ROOT EXCLUDED_LIST OUT_DIR: copies every .kt/.java file of the first commit's parts
(ROOT/00?_com/src/main/java) to OUT_DIR/<part>/..., less the files named in EXCLUDED_LIST
(one 'path<TAB>reason' a line): each class is built from one copy."""
import glob, os, shutil, sys

root, listing, out = sys.argv[1:4]
excluded = {l.split('\t')[0].strip() for l in open(listing) if l.strip() and not l.startswith('#')}
for extra in glob.glob(os.path.join(os.path.dirname(listing), 'included-*.txt')):
    excluded -= {l.strip() for l in open(extra) if l.strip()}
shutil.rmtree(out, ignore_errors=True)
for path in sorted(glob.glob(os.path.join(root, '00?_com/src/main/java/**/*.*'), recursive=True)):
    rel = os.path.relpath(path, root)
    if rel.endswith(('.kt', '.java')) and rel not in excluded:
        part, _, _, _, sub = rel.split('/', 4)
        dest = os.path.join(out, part, sub)
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        shutil.copyfile(path, dest)
