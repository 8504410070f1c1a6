#!/usr/bin/env bash
# aapt-gen.sh SDK_DIR AARS_DIR AAR_ORDER ANDROID_ALL_JAR: links the library's resources over the AARs'
# with Debian's aapt v1 into SDK_DIR/target/resources.ap_ (read by Robolectric) and writes the R classes
# to SDK_DIR/target/generated-sources/r.
set -euo pipefail
sdk=$1 aars=$2 order=$3 android_all=$4
fw=/usr/share/android-framework-res/framework-res.apk
tools=$(cd "$(dirname "$0")" && pwd)
t=$sdk/target/aapt
rm -rf "$t" "$sdk/target/generated-sources/r"
mkdir -p "$t/java"
dirs=() pkgs=()
while read -r ga; do
  [ -n "$ga" ] || continue
  d=$aars/${ga%%:*}/${ga#*:}
  [ -d "$d/res" ] && dirs+=("$d/res")
  [ -f "$d/R.txt" ] && pkgs+=("$d")
done < "$order"
python3 "$tools/fix-res.py" "$fw" "$t/res" "$sdk/src/main/res" "${dirs[@]}"
args=()
for i in $(seq 0 ${#dirs[@]}); do args+=(-S "$t/res/$i"); done
assets=()
[ -d "$sdk/src/main/assets" ] && assets=(-A "$sdk/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$sdk/src/main/AndroidManifest.xml" -I "$fw" "${args[@]}" "${assets[@]}" \
  -J "$t/java" -F "$sdk/target/resources.ap_" --output-text-symbols "$t"
python3 "$tools/gen-r.py" "$t/R.txt" "$t/res/navigation.txt" "$android_all" "$sdk/target/generated-sources/r" \
  com.peldavo.nplayer.sdk "${pkgs[@]}"
