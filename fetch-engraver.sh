#!/bin/bash
# Brings the engraving page's packages in from the npm registry: verovio (renders MusicXML to SVG), jspdf and
# svg2pdf.js (SVG to PDF), each one file, into src/main/assets/verovio/ next to index.html. Files already
# there are kept, so the build runs offline once they are in. Argument: the build directory (npm's work place).
set -euo pipefail
target=$1; cd "$(dirname "$0")"
out=src/main/assets/verovio; work=$target/npm
mkdir -p "$work"
for f in verovio@6.3.0:dist/verovio-toolkit-wasm.js jspdf@4.2.1:dist/jspdf.umd.min.js svg2pdf.js@2.8.1:dist/svg2pdf.umd.min.js; do
  path=${f#*:}; name=$(basename "$path")
  [ -s "$out/$name" ] && continue
  tgz=$(cd "$work" && npm pack --silent "${f%%:*}" | tail -1)
  rm -rf "$work/package"; tar xzf "$work/$tgz" -C "$work" "package/$path"
  cp "$work/package/$path" "$out/$name"
done
