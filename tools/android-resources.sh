#!/usr/bin/env bash
# Build helper run by Maven (exec-maven-plugin, phase generate-sources). Usage:
#   android-resources.sh <project basedir> <build dir (target)>
# Reads (written just before by maven-dependency-plugin:build-classpath, phase initialize):
#   target/aar-main.txt  ':'-separated paths of compile-scope AARs, in pom order
#   target/aar-test.txt  ':'-separated paths of test-scope AARs (androidx.test:monitor, ...)
# Env: FRAMEWORK_RES (aapt -I), AAPT (default aapt)
# Does:
#   1. unzips every AAR to target/aar/NNN-<artifact>-<version>/
#   2. copies classes.jar (+ libs/*.jar) of main AARs into target/classes and of test
#      AARs into target/test-classes, so javac and surefire see them
#   3. aapt (v1) package: app res first, then each AAR's res in pom order (= overlay
#      precedence, so list a library before its dependencies) -> app R.java (final ids),
#      R.txt and target/resources.ap_ (binary resources for Robolectric);
#      then library-r.pl writes R.java for every library package whose bytecode references
#      <pkg>/R$... (fields from that library's R.txt, values from the app's R.txt)
#   4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$(cd "$1" && pwd)
OUT=$2
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASE/src/main/AndroidManifest.xml
AAR_DIR=$OUT/aar
GEN=$OUT/generated-sources/r
CLASSES=$OUT/classes
TEST_CLASSES=$OUT/test-classes
APK=$OUT/resources.ap_

rm -rf "$AAR_DIR" "$GEN"
mkdir -p "$AAR_DIR" "$GEN" "$CLASSES" "$TEST_CLASSES"

list() { if [ -s "$1" ]; then { tr ':' '\n' < "$1"; echo; } | sed '/^[[:space:]]*$/d'; fi; }
manifest_package() { tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p'; }
unpack_classes() { # aar-dir dest
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$2"
    echo "$j" >> "$AAR_DIR/jars.txt"
  done
  rm -f "$2/module-info.class"   # a stray module descriptor would turn the build modular
}

: > "$AAR_DIR/jars.txt"
lib_res=()
lib_pkgs=()
lib_rtxt=()
n=0
while IFS= read -r aar; do
  n=$((n + 1))
  d=$AAR_DIR/$(printf %03d "$n")-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  unpack_classes "$d" "$CLASSES"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then lib_res+=("$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(manifest_package "$d/AndroidManifest.xml")
    lib_pkgs+=("$p")
    [ -f "$d/R.txt" ] && lib_rtxt+=("$p=$d/R.txt")
  fi
done < <(list "$OUT/aar-main.txt")
while IFS= read -r aar; do
  d=$AAR_DIR/test-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  unpack_classes "$d" "$TEST_CLASSES"
done < <(list "$OUT/aar-test.txt")

# Library R classes used by library bytecode (constant-pool strings like androidx/appcompat/R$styleable)
refs=$AAR_DIR/r-refs.txt
: > "$refs"
while IFS= read -r j; do
  unzip -p "$j" '*.class' 2>/dev/null | LC_ALL=C grep -aoE '[A-Za-z0-9_/$]+/R\$[a-z]+' >> "$refs" || true
done < "$AAR_DIR/jars.txt"
app_pkg=$(manifest_package "$MANIFEST")
extra=()
for p in $(printf '%s\n' "${lib_pkgs[@]}" | sed '/^$/d' | sort -u); do
  [ "$p" = "$app_pkg" ] && continue
  if LC_ALL=C grep -qF "${p//.//}/R\$" "$refs"; then extra+=("$p"); fi
done

res_args=(-S "$BASE/src/main/res")
[ -d "$BASE/stubs/res" ] && res_args+=(-S "$BASE/stubs/res")   # the stand-ins' own resources
for r in "${lib_res[@]}"; do res_args+=(-S "$r"); done

echo "[android-resources] $n AARs; R classes: $app_pkg ${extra[*]}"
"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" \
  -J "$GEN" --output-text-symbols "$AAR_DIR" -F "$APK"

# Library R classes (what aapt --extra-packages would do, but each one trimmed to the
# symbols in that library's own R.txt, as AGP does: far less code for javac)
specs=()
for p in "${extra[@]}"; do
  t=""
  for s in "${lib_rtxt[@]}"; do [ "${s%%=*}" = "$p" ] && { t=${s#*=}; break; }; done
  specs+=("$p=$t")
done
# R classes of stand-in libraries that the sources name in full (com.firebase.ui.auth.R.color.x):
# each gets just the symbols the sources read
for p in $(grep -rhoE '[a-z][a-z0-9_]*(\.[a-z][a-z0-9_]*)+\.R\.[a-z]+\.[A-Za-z0-9_]+' "$BASE/src/main/java" \
           | sed -E 's/\.R\.[a-z]+\.[A-Za-z0-9_]+$//' | sort -u); do
  case $p in android|"$app_pkg") continue ;; esac
  t=$AAR_DIR/R-$p.txt
  grep -rhoE "${p//./\\.}\.R\.[a-z]+\.[A-Za-z0-9_]+" "$BASE/src/main/java" | sort -u \
    | awk -F. '{print "int", $(NF-1), $NF, 0}' > "$t"
  specs+=("$p=$t")
done
if [ ${#specs[@]} -gt 0 ]; then
  perl "$(dirname "$0")/library-r.pl" "$AAR_DIR/R.txt" "$GEN" "${specs[@]}"
fi

# Robolectric 4.18.1 (DefaultManifestFactory) reads exactly these three keys; the
# android_merged_resources/android_merged_assets keys are ignored
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$app_pkg
PROPS
