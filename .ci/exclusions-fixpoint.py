#!/usr/bin/env python3
"""exclusions-fixpoint.py ROOT [GENDIR...]: finds the largest set of Java files under ROOT/src/main/java that
compiles (javac, no source path, lombok on), by dropping failing files until none fails.
Generated sources (GENDIR) are compiled once first and put on the class path.
Writes ROOT/target/fixpoint/good.txt and bad.txt (bad: file<TAB>first error)."""
import re,subprocess,sys,os,collections,shutil
root=os.path.abspath(sys.argv[1]); gendirs=sys.argv[2:]
os.chdir(root)
out=os.path.join(root,'target','fixpoint'); os.makedirs(out,exist_ok=True)
cpfile=os.path.join(out,'cp.txt')
if not os.path.exists(cpfile):
    subprocess.run(['mvn','-q','-B','dependency:build-classpath','-Dmdep.outputFile='+cpfile],check=True)
cp=open(cpfile).read().strip()
lombok=[p for p in cp.split(':') if 'lombok' in p][0]
SECOND=re.compile(r"/proto/([A-Z]+\$[^/]*|DeleteFilesProgress|ValueSample|QueryVolumeResponse)\.java$")
files=[]
for top in ('src/main/java','stubs'):
    for r,_,fs in os.walk(top):
        files+=[os.path.join(r,x) for x in fs if x.endswith('.java')]
files=[f for f in files if not SECOND.search(f) and not re.search(r'\.\d+\.java$',f)]
gen=[]
for d in gendirs:
    for r,_,fs in os.walk(d):
        gen+=[os.path.join(r,x) for x in fs if x.endswith('.java')]
def javac(srcs,dest,classpath):
    if os.path.exists(dest): shutil.rmtree(dest)
    os.makedirs(dest)
    open(dest+'.txt','w').write('\n'.join(srcs)+'\n')
    r=subprocess.run(['javac','-J-Xmx4g','-nowarn','-encoding','UTF-8','-Xmaxerrs','1000000','-implicit:none','-sourcepath','/nonexistent',
        '-processorpath',lombok,'-cp',classpath,'-d',dest,'@'+dest+'.txt'],capture_output=True,text=True)
    return r.returncode,r.stdout+r.stderr
if gen:
    import hashlib
    h=hashlib.sha1()
    for g in sorted(gen): h.update(g.encode()); h.update(open(g,'rb').read())
    key=h.hexdigest(); cache=os.path.join(os.environ.get('GENCACHE',os.path.join(out,'gencache')),key)
    if not os.path.exists(cache+'/done'):
        rc,txt=javac(gen,out+'/gen',cp)
        if rc: print('errors in generated sources:',txt[-2000:]); sys.exit(1)
        os.makedirs(os.path.dirname(cache),exist_ok=True)
        tmp=cache+'.%d'%os.getpid(); shutil.copytree(out+'/gen',tmp)
        open(tmp+'/done','w').close()
        try: os.rename(tmp,cache)
        except OSError: shutil.rmtree(tmp,ignore_errors=True)
    cp=cp+':'+cache
def fqcn(f):
    src=open(f,encoding='utf-8',errors='replace').read()
    m=re.search(r'^\s*package\s+([\w.]+)\s*;',src,re.M)
    pkg=m.group(1) if m else ''
    return pkg, os.path.basename(f)[:-5], src
info={f:fqcn(f) for f in files}
def code(src): return re.sub(r'/\*.*?\*/|//[^\n]*|"(?:\\.|[^"\\\n])*"', ' ', src, flags=re.S)  # comments, strings: no uses
idents={f:set(re.findall(r'(?<![\w.])([A-Z]\w*)\b',code(info[f][2]))) for f in files}
genclasses=set()
for g in gen:
    p,n,_=fqcn(g); genclasses.add(p+'.'+n)
def qn(f): return info[f][0]+'.'+info[f][1]
cur=set(files); why={}
removed=set(files)-cur
def prune(newly):
    """drop files that import a missing class or name a removed class of their own package"""
    changed=True
    while changed:
        changed=False
        classes=set(qn(f) for f in cur)|genclasses
        bypkg=collections.defaultdict(set)
        for f in newly: bypkg[info[f][0]].add(info[f][1])
        nxt=set()
        for f in list(cur):
            pkg,_,src=info[f]
            for imp in re.findall(r'^import\s+(?:static\s+)?(com\.peldavik\.[\w.]+)\s*;',src,re.M):
                parts=imp.split('.')
                if not any('.'.join(parts[:k]) in classes for k in range(2,len(parts)+1)):
                    cur.discard(f); why[f]='imports missing '+imp; nxt.add(f); break
            else:
                hit=idents[f]&bypkg.get(pkg,set())
                if hit:
                    n=sorted(hit)[0]; cur.discard(f); why[f]='uses %s.%s, which is out'%(pkg,n); nxt.add(f)
        newly=nxt; changed=bool(nxt)
prune(set())
while True:
    import time; t0=time.time()
    rc,txt=javac(sorted(cur),out+'/classes',cp)
    print('javac %.0fs'%(time.time()-t0),flush=True)
    bad={}
    for m in re.finditer(r'^(\S+\.java):(\d+): error: ([^\n]*)',txt,re.M):
        if m.group(1) in cur and m.group(1) not in bad: bad[m.group(1)]='line %s: %s'%(m.group(2),m.group(3))
    if not bad:
        if rc!=0: print(txt[-3000:]); sys.exit(1)
        break
    for f,e in bad.items(): why[f]=e
    cur-=set(bad)
    prune(set(bad))
    print('round: %d bad, %d left'%(len(bad),len(cur)),flush=True)
open(out+'/good.txt','w').write('\n'.join(sorted(cur))+'\n')
open(out+'/bad.txt','w').write(''.join('%s\t%s\n'%(f,why.get(f,'?')) for f in sorted(set(files)-cur)))
print('fixpoint: %d of %d files compile'%(len(cur),len(files)))
