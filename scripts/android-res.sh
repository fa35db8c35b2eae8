#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into target/aar,
# puts their classes on the class path (target/classes), links their res with the app's by aapt2 against
# Debian's framework-res.apk, writes an R class for the app and for every library package, and tells
# Robolectric where the manifest and the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
R_SRC=$T/generated-sources/r
mkdir -p "$T/classes" "$T/aar-x" "$T/flat" "$R_SRC" "$T/test-classes/com/android/tools"

for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  [ -f "$dir.done" ] && continue
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || { touch "$dir.done"; continue; }
  # aapt2 here knows API 29: drop res qualified for API 30 and up, make lStar a local attr, inline <macro>s
  find "$dir/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' -e 's# android:lStar="[^"]*"##g'
  if grep -rqs '<macro ' "$dir/res/values"; then
    cat "$dir"/res/values/*.xml | sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1\\b|\2|g#p' > "$T/macros.sed"
    { grep -rl '@macro/' "$dir/res" || true; } | xargs -r sed -i -f "$T/macros.sed"
    sed -i '/<macro name=/d' "$dir"/res/values/*.xml
  fi
  aapt2 compile --dir "$dir/res" -o "$T/flat/lib-$name.zip"
  touch "$dir.done"
done

libs=()
for flat in "$T"/flat/lib-*.zip; do libs+=(-R "$flat"); done
rm -f "$T/flat/app.zip"
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${libs[@]}" -R "$T/flat/app.zip" -A src/main/assets --java "$R_SRC" --output-text-symbols "$T/R.txt"

# Each library reads its own R: its symbols from its R.txt, with the values linked above (0 or {} where dropped)
for dir in "$T"/aar-x/*/; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  out=$R_SRC/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    NR == FNR { key = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); linked[key] = v; next }
    !seen[$2 " " $3]++ {
      key = $2 " " $3; v = (key in linked) ? linked[key] : ($1 == "int[]" ? "{ }" : "0")
      if (!($2 in body)) types[++n] = $2
      body[$2] = body[$2] "    public static " $1 " " $3 " = " v ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
      print "}"
    }' "$T/R.txt" "$dir/R.txt" > "$out"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.company.myapp
EOF
