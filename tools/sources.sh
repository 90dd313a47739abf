#!/usr/bin/env bash
# Run by Maven (initialize). Args: src-root out-dir "exclusion list"
# Links every file of src-root into out-dir but those under a path of the exclusion list (the pom's build.excluded).
set -euo pipefail
SRC=$(cd "$1" && pwd); OUT=$2; read -r -a EXCL <<< "$(echo $3)"
rm -rf "$OUT"; mkdir -p "$OUT"
cd "$SRC"
find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | while read -r f; do
  for e in "${EXCL[@]}"; do case "$f" in "$e"*) continue 2;; esac; done
  mkdir -p "$OUT/$(dirname "$f")"; ln -s "$SRC/$f" "$OUT/$f"
done
