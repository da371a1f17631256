#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources).

1. Unpacks every AAR in target/aars: its classes.jar and libs/*.jar go into target/classes
   (META-INF/services files are concatenated), its res/ is collected.
2. Rewrites library res/ for Debian's Android 10 aapt (ids as <item type="id">, no attributes the
   framework-res.apk it links against does not know).
3. aapt makes R.java (app package plus every library package) and target/resources.ap_.
4. Writes BuildConfig.java and com/android/tools/test_config.properties for Robolectric's binary resource mode.
5. Builds stubs/sqlcipher.c into target/native/libsqlcipher.so (java.library.path of the tests).
usage: android.py <framework-res.apk>
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1]
ROOT = os.getcwd()
T = os.path.join(ROOT, 'target')
AARS, WORK = os.path.join(T, 'aars'), os.path.join(T, 'aar-unpacked')
CLASSES, GEN = os.path.join(T, 'classes'), os.path.join(T, 'generated-sources', 'aapt')
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+)', out))


def merge_jar(jar, services):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith('/') or n.endswith('module-info.class'):
                continue
            if n.startswith('META-INF/services/'):
                services.setdefault(n, []).append(z.read(n))
                continue
            if n.startswith('META-INF/') and not n.endswith('.kotlin_module'):
                continue
            dest = os.path.join(CLASSES, n)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, 'wb') as f:
                f.write(z.read(n))


def rewrite_res(src, dst, known):
    attr_item = re.compile(r'<(item|attr)\s+name="android:(\w+)"[^>]*?(/>|>.*?</\1>)', re.S)
    for d, _, files in os.walk(src):
        for fn in files:
            s = os.path.join(d, fn)
            t = os.path.join(dst, os.path.relpath(s, src))
            os.makedirs(os.path.dirname(t), exist_ok=True)
            if not fn.endswith('.xml'):
                shutil.copyfile(s, t)
                continue
            x = open(s, encoding='utf-8').read()
            x = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', x)
            x = attr_item.sub(lambda m: m.group(0) if m.group(2) in known else '', x)
            x = re.sub(r'<item\s+name="android:windowLayoutInDisplayCutoutMode"[^>]*>\s*always\s*</item>', '', x)
            open(t, 'w', encoding='utf-8').write(x)


def main():
    stamp = os.path.join(WORK, '.done')
    aars = sorted(f for f in os.listdir(AARS) if f.endswith('.aar')) if os.path.isdir(AARS) else []
    packages, res_dirs = [], []
    fresh = not (os.path.exists(stamp) and open(stamp).read() == '\n'.join(aars)
                 and os.path.isdir(os.path.join(CLASSES, 'androidx')))
    if fresh:
        shutil.rmtree(WORK, ignore_errors=True)
    known = framework_attrs() if fresh else None
    services = {}
    for a in aars:
        d = os.path.join(WORK, a[:-4])
        if fresh:
            with zipfile.ZipFile(os.path.join(AARS, a)) as z:
                z.extractall(os.path.join(d, 'aar'))
            jars = [os.path.join(d, 'aar', 'classes.jar')]
            libs = os.path.join(d, 'aar', 'libs')
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
            for j in jars:
                if os.path.exists(j):
                    merge_jar(j, services)
            if os.path.isdir(os.path.join(d, 'aar', 'res')):
                rewrite_res(os.path.join(d, 'aar', 'res'), os.path.join(d, 'res'), known)
        man = open(os.path.join(d, 'aar', 'AndroidManifest.xml'), encoding='utf-8').read()
        pkg = re.search(r'package="([^"]+)"', man).group(1)
        rtxt = os.path.join(d, 'aar', 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            packages.append(pkg)
        if os.path.isdir(os.path.join(d, 'res')):
            res_dirs.append(os.path.join(d, 'res'))
    for n, parts in services.items():
        dest = os.path.join(CLASSES, n)
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        with open(dest, 'wb') as f:
            f.write(b'\n'.join(p.rstrip(b'\n') for p in parts) + b'\n')
    if fresh:
        open(stamp, 'w').write('\n'.join(aars))

    os.makedirs(GEN, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--min-sdk-version', '26',
           '--target-sdk-version', '35', '-M', MANIFEST, '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for r in res_dirs:
        cmd += ['-S', r]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK, '-J', GEN, '-F', os.path.join(T, 'resources.ap_'),
            '--extra-packages', ':'.join(sorted(set(packages)))]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit(r.stdout + r.stderr)

    # BuildConfig, as the Android build would generate it for a release build.
    bc = os.path.join(GEN, 'app', 'syretec', 'pip', 'BuildConfig.java')
    os.makedirs(os.path.dirname(bc), exist_ok=True)
    open(bc, 'w').write('package app.syretec.pip;\n\npublic final class BuildConfig {\n'
                        '  public static final boolean DEBUG = false;\n'
                        '  public static final String APPLICATION_ID = "app.syretec.pip";\n'
                        '  public static final int VERSION_CODE = 104;\n'
                        '  public static final String VERSION_NAME = "1.0.4-debug";\n}\n')

    props = os.path.join(T, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(props), exist_ok=True)
    open(props, 'w').write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.syretec.pip\n'
                           % (MANIFEST, os.path.join(T, 'resources.ap_')))
    native = os.path.join(T, 'native')
    os.makedirs(native, exist_ok=True)
    subprocess.run(['gcc', '-shared', '-fPIC', '-o', os.path.join(native, 'libsqlcipher.so'),
                    os.path.join(ROOT, 'stubs', 'sqlcipher.c')], check=True)


main()
