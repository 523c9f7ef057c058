#!/usr/bin/env bash
# Android build step for Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies
# put in target/aars, adds their classes to target/classes (test AARs to target/test-classes) and runs
# Debian's aapt to make R for the app's packages and every library, and target/resources.ap_.
set -euo pipefail
base=$1
target=$2
work=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$work" "$target/classes" "$target/test-classes" "$gen"

# unpack AAR CLASSES_DIR: unzips the AAR once, then its jars into CLASSES_DIR.
unpack() {
    local dir=$work/$(basename "$1" .aar)
    if [ ! -d "$dir" ] || [ "$1" -nt "$dir" ]; then
        rm -rf "$dir"
        unzip -qo "$1" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -d "$2" || [ $? -eq 11 ]
        fi
    done
}

for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
done
for aar in "$target"/aars/test/*.aar; do
    if [ ! -f "$target/aars/main/$(basename "$aar")" ]; then
        unpack "$aar" "$target/test-classes"
    fi
done

# Resource folders, dependents before their dependencies (the first -S wins), and R packages.
first="uk.co.chrisjenx.calligraphy com.afollestad.material-dialogs.core me.zhanghai.android.materialprogressbar.library
       com.balysv.material-ripple me.relex.circleindicator com.android.support.preference-v7 com.android.support.design
       com.android.support.appcompat-v7 com.android.support.transition com.android.support.recyclerview-v7
       com.android.support.cardview-v7"
ordered=()
for name in $first; do
    [ -f "$target/aars/main/$name.aar" ] && ordered+=("$name")
done
for aar in "$target"/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    [[ " ${ordered[*]} " == *" $name "* ]] || ordered+=("$name")
done
args=(-S "$base/src/main/res")
packages="com.gopro.goprovr:com.syrovia.android.eyes"
for name in "${ordered[@]}"; do
    dir=$work/$name
    if [ -s "$dir/R.txt" ]; then
        [ -d "$dir/res" ] && args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [[ ":$packages:" == *":$pkg:"* ]] || packages="$packages:$pkg"
    fi
done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
    --extra-packages "$packages"
