#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied, puts their classes
# into the build's class folder (which javac, kotlinc and the tests have on their class path) and keeps
# their resource folders (AARs built on the old support library pass through Jetifier first), then makes R
# and the resource APK with Debian's aapt.  Usage: tools/android-build.sh <build directory>
set -e
cd "$(dirname "$0")/.."
B=$(realpath -m "$1")
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if [ ! -f "$B/aar/.done" ] || [ pom.xml -nt "$B/aar/.done" ]; then
    rm -rf "$B/aar" "$B/aar-jetified"
    mkdir -p "$B/aar" "$B/classes"
    java -cp "$B/jetifier/*" tools/Jetify.java "$B/aar-jetified" $(ls "$B"/aar-files/*.aar | grep -v '/aar-files/androidx\.')
    for f in "$B"/aar-files/*.aar; do
        n=$(basename "$f" .aar)
        [ -f "$B/aar-jetified/$n.aar" ] && f="$B/aar-jetified/$n.aar"
        mkdir -p "$B/aar/$n"
        (cd "$B/aar/$n" && jar xf "$f")
        for j in "$B/aar/$n"/classes.jar "$B/aar/$n"/libs/*.jar; do
            [ -f "$j" ] && (cd "$B/classes" && jar xf "$j")
        done
        # aapt 1 refuses <id name="x"/> in values files, and an @id used before its @+id in a layout
        if [ -d "$B/aar/$n/res" ]; then
            find "$B/aar/$n/res" -path '*/values*' -name '*.xml' \
                -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
            mkdir -p "$B/aar/$n/res/values"
            (echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_]+' "$B/aar/$n/res" | sort -u \
                | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'; echo '</resources>') > "$B/aar/$n/res/values/layout_ids.xml"
        fi
    done
    # material's time picker layout names an attribute that constraintlayout has only from 2.0, whose
    # resources aapt 1 can't read
    for d in "$B"/aar/androidx.constraintlayout.constraintlayout-*/res/values; do
        echo '<resources><attr name="barrierMargin" format="dimension"/></resources>' > "$d/barrier_margin.xml"
    done
    touch "$B/aar/.done"
fi
RES=()
PACKAGES=()
for d in "$B"/aar/*/; do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
        PACKAGES+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
rm -rf "$B/assets"
mkdir -p "$B/assets"
for d in "$B"/aar/*/assets src/main/assets; do
    [ -d "$d" ] && cp -r "$d"/. "$B/assets/"
done
mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A "$B/assets" \
    -I "$FRAMEWORK" -J "$B/generated-sources/r" -F "$B/resources.ap_" \
    --extra-packages "$(IFS=:; echo "com.fenvevo.merchant:${PACKAGES[*]}")"
