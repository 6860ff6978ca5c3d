#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources (see pom.xml).
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar-files (main) and
#     target/aar-test-files (test scope) into target/aar/<name>/ (the dependency plugin itself
#     cannot unpack them: "No such archiver: 'aar'");
#  2. runs aapt once over the app's res plus every AAR's res/: the resource apk Robolectric
#     loads, the app's R.java and the merged R.txt; then writes an R.java for every library
#     package from the library's own R.txt with the merged values (so all ids agree with the apk);
#  3. writes com/android/tools/test_config.properties (Robolectric's build-system API).
set -euo pipefail

: "${BASEDIR:?}" "${TARGET:?}" "${TEST_OUT:?}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
GEN=$TARGET/generated-sources/r
APK=$TARGET/resources.ap_

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$TARGET/aar" "$GEN"
mkdir -p "$TARGET/aar/main" "$TARGET/aar/test" "$GEN"

unpack() { # $1 = dir of .aar files, $2 = destination
  local f
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    local d="$2/$(basename "$f" .aar)"
    mkdir -p "$d"
    if command -v unzip >/dev/null; then unzip -q -o "$f" -d "$d"; else (cd "$d" && jar xf "$f"); fi
  done
}
unpack "$TARGET/aar-files" "$TARGET/aar/main"
unpack "$TARGET/aar-test-files" "$TARGET/aar/test"

# AARs ship aapt2-era resource XML; make it digestible by aapt 1 (edits our unpacked copy only):
#  - <id name="x"/> (aapt2 shorthand)                -> <item type="id" name="x"/>
#  - <attr format="float" name="android:alpha"/> in a declare-styleable (re-declares a framework
#    attr: "Attribute "android:alpha" has already been defined")  -> drop the format
find "$TARGET/aar/main" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<id name="([^"]*)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
#  - "@id/x" referring to an id declared later in the same layout (aapt2 accepts forward
#    references, aapt 1 says "No resource found") -> "@+id/x"
find "$TARGET/aar/main" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#"@id/#"@+id/#g'

# Resource directories: the app's first (aapt: the first -S that has a resource wins), then the
# libraries, Material first. (This dependency set has no resource defined by two libraries, so
# the order among libraries does not matter here.)
RES_ARGS=(-S "$APP_RES" -S "$BASEDIR/stubs/res")
LIBS=()
for d in $(ls -d "$TARGET"/aar/main/com.google.android.material.* 2>/dev/null; \
           ls -d "$TARGET"/aar/main/* | grep -v '/com\.google\.android\.material\.'); do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  LIBS+=("$d")
done

# The app's assets plus the OCR language data of Debian's tesseract-ocr-eng (TessOCR copies
# tessdata/ from the assets on first use).
ASSETS=$TARGET/assets
rm -rf "$ASSETS"; mkdir -p "$ASSETS/tessdata"
cp -r "$APP_ASSETS"/. "$ASSETS"/
TRAINED=$(ls /usr/share/tesseract-ocr/*/tessdata/eng.traineddata 2>/dev/null | head -1)
[ -n "$TRAINED" ] || { echo "missing eng.traineddata: apt-get install tesseract-ocr-eng" >&2; exit 1; }
cp "$TRAINED" "$ASSETS/tessdata/"
ASSET_ARGS=(-A "$ASSETS")

# One aapt run over the merged resource set: resource apk + the app's R.java (final ids) +
# R.txt (the symbol table with the final values).
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -J "$GEN" \
  --output-text-symbols "$TARGET" \
  -F "$APK"
set +x

# An R class for every library package, with exactly the fields the library's own R.txt lists
# (what AGP does) and the values of the merged table above; symbols the merged table lacks are
# dropped, as AGP does (constraintlayout 2.0.1's and material 1.4.0's R.txt still name 13
# appcompat drawables/bools that appcompat 1.3.1 no longer has). Same ids as the apk.
declare -A PKG_RTXT=()
for d in "${LIBS[@]}"; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  PKG_RTXT[$pkg]+=" $d/R.txt"
done
for pkg in "${!PKG_RTXT[@]}"; do
  out="$GEN/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  sort -u ${PKG_RTXT[$pkg]} | awk -v pkg="$pkg" '
    NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; jt[k] = $1; next }
    { k = $2 " " $3
      if (!(k in val)) { dropped++; next }  # stale symbol of an older dependency version (AGP drops these too)
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " jt[k] " " $3 " = " val[k] ";\n" }
    END { if (dropped) print pkg ": dropped " dropped " symbol(s) absent from the merged resources" > "/dev/stderr"
      print "/* generated by tools/aapt-package.sh from the merged R.txt */"
      print "package " pkg ";"
      print "public final class R {"
      for (i = 1; i <= n; i++) { print "  public static final class " order[i] " {"; printf "%s", body[order[i]]; print "  }" }
      print "}" }' "$TARGET/R.txt" - > "$out"
done

mkdir -p "$TEST_OUT/com/android/tools"
{
  echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$APK"
  # (android_merged_resources / android_merged_assets are not read by Robolectric 4.18.1;
  #  assets go into the apk via aapt -A)
  echo "android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)"
} > "$TEST_OUT/com/android/tools/test_config.properties"
echo "R classes: $(find "$GEN" -name R.java | wc -l), apk: $(du -h "$APK" | cut -f1)"
