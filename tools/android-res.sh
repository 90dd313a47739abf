#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources). Args: basedir builddir package [extra R packages, :-separated]
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$2; PKG=$3; OWN=${4:-}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "run tools/setup.sh (aapt, android-framework-res)" >&2; exit 1; }

# unpack each .aar listed in $1 (':'-separated) to target/aar/NAME; its classes.jar (+libs/*.jar)
# go into $2 (target/classes or target/test-classes), the only way javac/kotlinc/surefire see them
unpack() {
  mkdir -p "$2"; [ -s "$1" ] || return 0
  tr ':' '\n' < "$1" | while read -r aar; do
    [ -n "$aar" ] || continue
    d=$OUT/aar/$(basename "$aar" .aar)
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      # AARs are made for aapt2; aapt v1 rejects <id name="x"/>
      [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec \
        sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
    rm -rf "$2/module-info.class" "$2/META-INF/versions"
    echo "$d"
  done
}
mapfile -t AARS < <(unpack "$OUT/aar-main.txt" "$OUT/classes")
unpack "$OUT/aar-test.txt" "$OUT/test-classes" >/dev/null

RES=(-S "$BASE/src/main/res")   # first -S wins over later ones
PKGS=(${OWN//:/ })
for d in "${AARS[@]}"; do
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then   # library has resources -> needs its own R class
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | { grep -vx "$PKG" || true; } | sort -u | paste -sd: -)
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" --custom-package "$PKG" ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_"

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
P
