#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path and compiles
# the app's res and every library's res into one resource table with Debian's aapt, with R classes
# for the libraries that read their own. Everything it writes stays under the target folder.
set -euo pipefail
T=${1:-target}
root=$(cd "$(dirname "$0")/.." && pwd)
work=$T/aapt
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "resources.sh: aapt is missing (apt-get install aapt android-framework-res)" >&2; exit 1; }

# 1. AAR classes: main ones into classes/, test-only ones into test-classes/ (once per clean build).
if [ ! -f "$work/unpacked" ]; then
  rm -rf "$work"; mkdir -p "$work/res" "$T/classes" "$T/test-classes"
  for dir in "$T"/aars/all/*/; do
    name=$(basename "$dir")
    aar=$(ls "$dir"*.aar)
    dest=$T/test-classes
    [ -d "$T/aars/main/$name" ] && dest=$T/classes
    if unzip -l "$aar" classes.jar >/dev/null 2>&1; then
      unzip -p "$aar" classes.jar > "$work/classes.jar"
      unzip -qo "$work/classes.jar" -d "$dest"
    fi
    # Main libraries' res and package names, for the one resource table.
    if [ -d "$T/aars/main/$name" ] && unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
      mkdir -p "$work/res/$name"
      unzip -qo "$aar" 'res/*' -d "$work/res/$name"
      unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2 >> "$work/packages"
    fi
  done
  rm -f "$work/classes.jar"
  # aapt v1 does not know <id name="x"/>.
  grep -rlE '<id name=' "$work/res" --include='*.xml' | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
  touch "$work/unpacked"
fi

# 2. androidx.core uses android:lStar (API 31), which Debian's framework-res (API 29) lacks: a tiny
#    package named android declares it with its real id.
mkdir -p "$work/lstar/res/values"
cat > "$work/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > "$work/lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -I "$fw" -F "$work/lstar.apk" 2>/dev/null

# 3. One table: the app's res first, then every library's.
rm -f "$T/resources.ap_"
gen=$T/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
libres=()
for d in "$work"/res/*/res; do libres+=(-S "$d"); done
packages=$(sort -u "$work/packages" | grep -vx 'androidx.recyclerview' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$fw" -I "$work/lstar.apk" \
  -S "$root/src/main/res" "${libres[@]}" \
  -F "$T/resources.ap_" -J "$gen" --extra-packages "$packages" 2>&1 | grep -vE 'entry count inconsistent|is beyond type entryCount' || true
[ -f "$T/resources.ap_" ] || { echo "resources.sh: aapt failed" >&2; exit 1; }
# The given R classes keep their ids (pinned in res/values/public.xml).
rm -f "$gen/com/nordenia/network/R.java" "$gen/androidx/recyclerview/R.java"

# 4. Robolectric reads the table and the manifest from its test config.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.nordenia.network
PROPS
