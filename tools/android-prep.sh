#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the AARs
# into target/aars/{main,test}. It
#  1. unpacks each AAR's classes.jar into target/classes (main) or target/test-classes (test),
#     which kotlinc, javac and surefire already have on their class paths;
#  2. links the app's res with the AARs' res using Debian's aapt into target/resources.ap_
#     (read by Robolectric via src/test/resources/com/android/tools/test_config.properties)
#     and compiles the generated R classes of the libraries (not the app's own R) into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y -q aapt android-framework-res >/dev/null 2>&1 \
    || { apt-get update -q >/dev/null && apt-get install -y -q aapt android-framework-res >/dev/null; }
fi
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
res_args=() pkgs=()
for kind in main test; do
  out="$T/classes"; [ "$kind" = test ] && out="$T/test-classes"
  for a in "$T/aars/$kind"/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    unzip -q -o "$a" -d "$d" classes.jar AndroidManifest.xml 'res/*' 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    if [ "$kind" = main ] && [ -d "$d/res" ]; then
      # aapt 1 predates the <id name=".."/> shorthand and API 31's android:lStar
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
      res_args+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FW" -F "$T/resources.ap_" -J "$T/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$T/generated-sources/aapt/com/pelverex/app/R.java"   # the app keeps its hand-written R (ids pinned by public.xml)
find "$T/generated-sources/aapt" -name R.java > "$T/aar/r-sources.txt"
javac -nowarn -d "$T/classes" @"$T/aar/r-sources.txt"
