#!/usr/bin/env bash
# Run by Maven (initialize). Args: out-dir "exclusion list" source-root...
# Links every .java/.kt file of the source roots into out-dir, but those under a path of the exclusion list
# (the pom's build.excluded: paths relative to a source root, e.g. com/welnolin/).
set -euo pipefail
OUT=$1; read -r -a EXCL <<< "$(echo $2)"; shift 2
rm -rf "$OUT"; mkdir -p "$OUT"
for root in "$@"; do
  [ -d "$root" ] || continue
  SRC=$(cd "$root" && pwd)
  (cd "$SRC" && find . -type f \( -name '*.java' -o -name '*.kt' \)) | sed 's|^\./||' | while read -r f; do
    for e in "${EXCL[@]}"; do case "$f" in "$e"*) continue 2;; esac; done
    mkdir -p "$OUT/$(dirname "$f")"; ln -s "$SRC/$f" "$OUT/$f"
  done
done
