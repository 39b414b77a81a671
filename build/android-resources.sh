#!/bin/bash
# The Android resource step of the Maven build (there is no Android SDK here): unpacks the AARs
# that maven-dependency-plugin copied to target/aar, puts their classes into target/classes, and
# runs Debian's aapt to make the app's R, each library's R and the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar-unpacked $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
libres=()
for aar in $T/aar/*.aar; do
    d=$T/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
        unzip -qo "$aar" -d "$d"
        if [ -d "$d/res" ]; then
            # aapt 10 knows API 29: drop newer qualified folders and rewrite what it rejects.
            find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
            find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
                -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
                -e 's|<dimen name="([^"]*)">([0-9.]+%)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' {} +
            find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
        fi
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
        done
    fi
    [ -d "$d/res" ] && libres+=(-S "$d/res")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F $T/resources.apk -J $T/generated-sources/r --output-text-symbols $T

# Each library's R, from the symbols in its R.txt with the values of the app's R.txt.
python3 - $T <<'EOF'
import glob, os, re, sys
t = sys.argv[1]
values = {}
for line in open(os.path.join(t, 'R.txt')):
    kind, typ, name, value = line.rstrip('\n').split(' ', 3)
    values[(typ, name)] = (kind, value)
symbols = {}
for d in glob.glob(os.path.join(t, 'aar-unpacked', '*')):
    if not os.path.exists(os.path.join(d, 'R.txt')):
        continue
    package = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml')).read()).group(1)
    if package == 'ru.selbedex.mid':
        continue
    for line in open(os.path.join(d, 'R.txt')):
        kind, typ, name, value = line.rstrip('\n').split(' ', 3)
        symbols.setdefault(package, {})[(typ, name)] = values.get((typ, name), (kind, value))
for package, syms in symbols.items():
    out = os.path.join(t, 'generated-sources', 'r', *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for typ in sorted({typ for typ, _ in syms}):
            f.write('    public static final class %s {\n' % typ)
            for (ty, name), (kind, value) in sorted(syms.items()):
                if ty == typ:
                    f.write('        public static %s %s = %s;\n' % (kind, name, value))
            f.write('    }\n')
        f.write('}\n')
EOF

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=ru.selbedex.mid
EOF
