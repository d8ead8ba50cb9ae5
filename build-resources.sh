#!/bin/bash
# Unpacks the support library AARs (classes into the class folders, res for aapt),
# then makes R and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/aar-res $T/r
RES=""
PKGS=""
for scope in compile runtime test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for aar in $T/aar/$scope/*.aar; do
        [ -f "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$T/aar-res/$name
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" -d $out -x 'META-INF/*' || [ $? = 11 ]; }
        if [ $scope != test ] && [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
            RES="$RES -S $dir/res"
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            PKGS="$PKGS:$pkg"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${PKGS#:}" -J $T/r -F $T/resources.ap_
javac -nowarn -source 8 -target 8 -d $T/classes $(find $T/r -name '*.java') 2>&1 | grep -v warning || true
