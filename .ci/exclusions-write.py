#!/usr/bin/env python3
"""exclusions-write.py ROOT: rewrites ROOT/pom.xml's <excludes> from target/fixpoint/good.txt (every Java file
not in it is excluded; whole folders by folder)."""
import os,re,sys,collections,fnmatch
root=os.path.abspath(sys.argv[1]); os.chdir(root)
good=set(open('target/fixpoint/good.txt').read().split())
files=[]
for top in ('src/main/java','stubs'):
    for r,_,fs in os.walk(top):
        files+=[os.path.join(r,x) for x in fs if x.endswith('.java')]
def rel(f): return f[len('stubs/'):] if f.startswith('stubs/') else f.split('/src/main/java/',1)[1]
inc=set(rel(f) for f in files if f in good)
exc=set(rel(f) for f in files if f not in good)
def dirs_of(p):
    parts=p.split('/')[:-1]
    return ['/'.join(parts[:i]) for i in range(1,len(parts)+1)]
incdirs=collections.Counter()
for p in inc:
    for d in dirs_of(p): incdirs[d]+=1
incdirect=collections.Counter(os.path.dirname(p) for p in inc)
pats=set()
for p in sorted(exc):
    if p.startswith('com/peldavik/proto/'):
        pats.add('com/peldavik/proto/*$*.java' if '$' in os.path.basename(p) else p); continue
    chosen=None
    for d in dirs_of(p):
        if d in ('com','com/peldavik'): continue
        if incdirs[d]==0: chosen=d+'/**'; break
    if not chosen:
        d=os.path.dirname(p)
        chosen=d+'/*.java' if incdirect[d]==0 and d!='com/peldavik' else p
    pats.add(chosen)
def match(pat,p):
    if pat.endswith('/**'): return p.startswith(pat[:-2])
    if pat.endswith('/*.java'): return os.path.dirname(p)==pat[:-7]
    if '*' in pat: return fnmatch.fnmatch(p,pat)
    return p==pat
for p in inc: assert not any(match(pat,p) for pat in pats),p
pom=open('pom.xml').read()
x=''.join('            <exclude>%s</exclude>\n'%pat for pat in sorted(pats))
pom=re.sub(r'(<excludes>\n)(.*?)(\s*</excludes>)',lambda m:m.group(1)+x.rstrip('\n')+m.group(3),pom,flags=re.S)
open('pom.xml','w').write(pom)
print('genexcl: %d patterns'%len(pats))
