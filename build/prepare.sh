#!/usr/bin/env bash
# Runs before compile (exec-maven-plugin): puts each AAR's classes into target/classes, pins the
# resource ids to the first commit's R.java, packages the resources with aapt for Robolectric and
# writes the R classes of the libraries whose views the app shows.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$target/aar-x" "$target/aar-res" "$target/pinned" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/aar-x" "$target/aar-res" "$target/pinned/values" "$target/generated-sources/r"
res_dirs=("$base/src/main/res")
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  if unzip -qo "$aar" classes.jar -d "$target/aar-x/$name" 2>/dev/null; then
    unzip -qo "$target/aar-x/$name/classes.jar" -d "$target/classes"
  fi
  case "$name" in
    de.hdodenhof.*|fr.avianey.*|com.github.traex.*)
      unzip -qo "$aar" 'res/*' -d "$target/aar-res/$name"
      res_dirs+=("$target/aar-res/$name/res");;
  esac
done
java "$base/build/PinIds.java" "$base/src/main/java/com/gardevik/gtxl/R.java" "$target/pinned/values/public.xml" "${res_dirs[@]}"
s_args=()
for d in "${res_dirs[@]}"; do s_args+=(-S "$d"); done
aapt package -f -M "$base/src/main/AndroidManifest.xml" "${s_args[@]}" -S "$target/pinned" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/gtxl.ap_" \
  -m -J "$target/generated-sources/r" --extra-packages de.hdodenhof.circleimageview:com.viewpagerindicator:com.andexert.library
rm -rf "$target/generated-sources/r/com/gardevik"
