#!/usr/bin/env bash
# Unpacks the Android libraries fetched into target/libs, runs Debian's aapt over the app's and the libraries' res/,
# writes the app's R, one R per library package, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/res"
ress=()
for f in "$t"/libs/*; do
  n=$(basename "$f"); n=${n%.*}
  case "$f" in
    *.jar) (cd "$t/classes" && unzip -qo "$f") ;;
    *.aar)
      d="$t/aar/$n"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$t/classes" && unzip -qo "$j")
      done
      [ -d "$d/res" ] && ress+=(-S "$d/res") ;;
  esac
done
# Robolectric's androidx.test libraries arrive as .aar: their classes go on the test classpath.
for f in "$t"/libs/test/*.aar; do
  d="$t/aar/test-$(basename "$f" .aar)"; mkdir -p "$d"; unzip -qo "$f" classes.jar -d "$d"
  (cd "$t/test-classes" && unzip -qo "$d/classes.jar")
done
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${ress[@]}" \
  -J "$t/generated-sources/r" --output-text-symbols "$t/res" -F "$t/res/resources.ap_"
# aapt writes only the app's R: each library's classes read their own package's R, with the merged ids.
for d in "$t"/aar/*/; do
  [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  mkdir -p "$t/generated-sources/r/${p//.//}"
  awk -v pkg="$p" 'NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; next }
    ($2 " " $3) in val { e[$2] = e[$2] "    public static " ($1 == "int[]" ? "int[]" : "int") " " $3 " = " val[$2 " " $3] ";\n" }
    END { printf "package %s;\npublic final class R {\n", pkg
          for (c in e) printf "  public static final class %s {\n%s  }\n", c, e[c]
          print "}" }' "$t/res/R.txt" "$d/R.txt" > "$t/generated-sources/r/${p//.//}/R.java"
done
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/res/resources.ap_
android_custom_package=com.example.mfs_2.absen
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
