#!/usr/bin/env python3
"""Unpacks the AARs that Maven resolved and makes R and the resource package with Debian's aapt.
Maven puts no AAR on a class path: the main AARs' classes go to target/classes, the test-only
ones' to target/test-classes. Arguments: project dir, framework-res.apk, resource package out."""
import glob, os, re, subprocess, sys, zipfile

base, framework, apk = sys.argv[1:4]
target = os.path.join(base, 'target')


def aars(name):
    with open(os.path.join(target, name)) as listing:
        return [p for p in listing.read().strip().split(os.pathsep) if p.endswith('.aar')]


main = set(aars('aars-main.txt'))
res_dirs, packages = [], []
for aar in sorted(main | set(aars('aars-test.txt'))):
    out = os.path.join(target, 'aars', os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as archive:
        archive.extractall(out)
    classes = os.path.join(target, 'classes' if aar in main else 'test-classes')
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as archive:
                archive.extractall(classes, [n for n in archive.namelist() if not n.startswith('META-INF/')])
    if aar not in main:
        continue
    res = os.path.join(out, 'res')
    if os.path.isdir(res):
        # aapt 1 rejects <id name="x"/> in values files.
        for values in glob.glob(os.path.join(res, 'values*', '*.xml')):
            with open(values, encoding='utf-8') as f:
                text = f.read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            if fixed != text:
                with open(values, 'w', encoding='utf-8') as f:
                    f.write(fixed)
        res_dirs += ['-S', res]
    r_txt = os.path.join(out, 'R.txt')
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

main_dir = os.path.join(base, 'src', 'main')
generated = os.path.join(target, 'generated-sources', 'r')
os.makedirs(generated, exist_ok=True)
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay',
                '-M', os.path.join(main_dir, 'AndroidManifest.xml'), '-S', os.path.join(main_dir, 'res')]
               + res_dirs + ['-A', os.path.join(main_dir, 'assets'), '-I', framework, '-J', generated,
                             '--extra-packages', ':'.join(packages), '-F', apk], check=True)
