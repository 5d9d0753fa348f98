#!/usr/bin/env bash
# Run by Maven in generate-sources (argument: the build directory).
# 1. Unpacks the AARs that maven-dependency-plugin copied to aars/main and aars/all, and puts their
#    classes on the class path (main ones in classes/, test-only ones in test-classes/).
# 2. Builds the resources with Debian's aapt (app and AAR resources) into resources.ap_, with the
#    libraries' R classes; checks aapt's ids against the hand-written com.ralvalor.paint.R.
# 3. Copies src/main/java, less the files listed in build/excluded.txt, to src-main/ for the compilers.
# 4. Writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$out"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    if [ -f "$out/aars/main/$name.aar" ]; then dest=$out/classes; else dest=$out/test-classes; fi
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
        done
        # aapt v1 reads no <id name="x"/> and knows no API 31+ attributes such as android:lStar.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -exec sed -i -E \
                -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
                -e 's| android:lStar="[^"]*"||g' -e '/<attr name="android:lStar"/d' {} +
        fi
        touch "$dir/.done"
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

gen=$out/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"

# The app's ids are pinned by res/values/public.xml: each id of the hand-written R must stand in aapt's.
ids() { grep -oE 'int [A-Za-z0-9_]+ ?= ?0x[0-9a-f]+' "$1" | tr -d ' ' | sed 's/^int//' | sort; }
app_r=$gen/com/ralvalor/paint/R.java
comm -23 <(ids src/main/java/com/ralvalor/paint/R.java) <(ids "$app_r") > "$out/r-ids.diff"
if [ -s "$out/r-ids.diff" ]; then
    echo "Resource ids differ from com.ralvalor.paint.R (see $out/r-ids.diff)" >&2
    exit 1
fi
rm "$app_r"

src=$out/src-main
rm -rf "$src" && mkdir -p "$src"
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) \
    | grep -vxF -f <(grep -v '^#' build/excluded.txt | sed '/^$/d'; echo '//none') \
    | (cd src/main/java && xargs cp --parents -t "$src")
cp -r "$gen"/. "$src"/

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.ralvalor.paint
EOF
