#!/usr/bin/env bash
# Android steps of the Maven build (generate-sources), run by exec-maven-plugin.
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, hands their classes to
# javac (target/classes) and to the tests (target/test-classes), and packages src/main/res with the
# libraries' res through Debian's aapt (v1) into target/resources.ap_, writing each library's R.
# aapt v1 predates some of the libraries' resource syntax: those files are rewritten on the way.
# Argument: the framework-res.apk to link against.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/r
rm -rf "$t/aar" "$gen"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$gen"

res_args=()
packages=()
for aar in "$t"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    d=$t/aar/$name
    unzip -qo "$aar" -d "$d"
    # Libraries the app ships go to the main classes, the tests' own (Robolectric's) to the tests.
    out=$t/test-classes
    [ -f "$t/aars/main/$name.aar" ] && out=$t/classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$out" = "$t/classes" ] || continue
    if [ -d "$d/res" ]; then
        # Folders for API 30 and up name framework resources that Debian's framework lacks.
        find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
        res_args+=(-S "$d/res")
    fi
    if [ -d "$d/res" ] || [ -f "$d/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        # androidx.viewpager's R is part of the app's sources.
        [ -n "$pkg" ] && [ "$pkg" != androidx.viewpager ] && packages+=("$pkg")
    fi
done

# aapt v1 rewrites, each for a construct that it refuses.
values=$(find "$t/aar" -path '*/res/values*' -name '*.xml')
# <macro> (material): each @macro/x is replaced by its value.
macros=$(grep -l '<macro ' $values || true)
if [ -n "$macros" ]; then
    perl -ne 'print "$1\t$2\n" if /<macro name="([^"]+)">([^<]*)<\/macro>/' $macros > "$t/aar/macros.tsv"
    find "$t/aar" -path '*/res/*' -name '*.xml' -exec grep -l '@macro/' {} + | xargs -r perl -i -e '
        open my $m, "<", "'"$t/aar/macros.tsv"'" or die; my %m;
        while (<$m>) { chomp; my ($k, $v) = split /\t/, $_, 2; $m{$k} = $v; }
        while (<>) { 1 while s/\@macro\/([A-Za-z0-9_.]+)/$m{$1}/g; print; }'
    perl -i -ne 'print unless /<macro name=/' $macros
fi
# <id name="x"/> becomes <item type="id" name="x"/>; format is dropped from android: attrs in
# styleables; fractions get their own dimen format; android:lStar (API 31) becomes a local attr
# whose R field keeps its name (ColorStateListItem_android_lStar).
perl -i -pe '
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<attr (format="[^"]*" )?name="(android:[^"]+)"( format="[^"]*")?\s*\/>/<attr name="$2"\/>/g;
    s/<dimen name="([^"]+)">(-?[0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
    s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g;
' $values
# Layouts and other files that name an id with @id/ before any @+id/ of it.
find "$t/aar" -path '*/res/*' -name '*.xml' ! -path '*/res/values*' -exec grep -l '"@id/' {} + \
    | xargs -r perl -i -pe 's/"\@id\//"\@+id\//g'

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -I "$framework" \
    -F "$t/resources.ap_" \
    -J "$gen"
# The app's own R is committed with the ids that res/values/public.xml fixes.
rm -f "$gen/com/zaldevel/apps/R.java"
# aapt v1 gives attr the first type id, which the committed R gives anim: public.xml puts anim at
# type 3, and types 1 and 3 trade places in the package and in the libraries' R.
java build/SwapTypes.java "$t/resources.ap_" 1 3
find "$gen" -name R.java -exec perl -i -pe 's/0x7f0([13])([0-9a-f]{4})\b/"0x7f0" . ($1 == 1 ? 3 : 1) . $2/ge' {} +
