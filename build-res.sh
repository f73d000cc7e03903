#!/bin/bash
# Unpacks the AAR dependencies (classes into target/classes, res compiled) and links all resources with aapt2.
set -euo pipefail
target=$1; aar=$target/aar; cd "$(dirname "$0")"
mkdir -p "$target/classes" "$aar/flat" "$target/generated-sources/r"
links=() packages=()
for f in "$aar"/*.aar; do
  n=$(basename "$f" .aar); d=$aar/x/$n
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    sed -i '/android:lStar/d' "$d/res/values/values.xml" 2>/dev/null || true
    aapt2 compile --dir "$d/res" -o "$aar/flat/$n.zip"; links+=(-R "$aar/flat/$n.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o "$aar/flat/app.zip"
sed -n 's/^ *public static final class \([a-z]*\) {/\1/p; s/^ *public static int \([A-Za-z0-9_]*\) = \(0x[0-9a-f]*\);/\1 \2/p' src/main/java/com/velritra/native421/R.java |
  awk 'NF==1{t=$1;next}t=="style"{gsub(/_/,".",$1)}{print "com.velritra.native421:" t "/" $1 " = " $2}' > "$target/stable-ids.txt"
aapt2 link -o "$target/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml -A src/main/assets --auto-add-overlay "${links[@]}" -R "$aar/flat/app.zip" \
  --stable-ids "$target/stable-ids.txt" --java "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$target/generated-sources/r/com/velritra/native421/R.java"
