#!/usr/bin/env bash
# Packages src/main/AndroidManifest.xml and src/main/res with Debian's aapt into target/resources.ap_,
# the apk that Robolectric loads. Every resource keeps the id that the committed R.java gives it:
# a first aapt pass lists what res/ defines, and public.xml pins each of those to its R.java id
# (ids that layouts make with @+id are declared there too, since aapt reads values before layouts).
# Usage: build/resources.sh FRAMEWORK_RES_APK TARGET_DIR
set -euo pipefail
fw=$1; out=$2
cd "$(dirname "$0")/.."
manifest=src/main/AndroidManifest.xml; res=src/main/res; rjava=src/main/java/com/fentavik/grocery/R.java
work=$out/aapt; rm -rf "$work"; mkdir -p "$work/gen" "$work/public/values"
aapt package -f -m -M "$manifest" -S "$res" -I "$fw" -J "$work/gen" --output-text-symbols "$work"
awk '
  FNR == NR {
    if ($0 ~ /static final class/) { t = $5 }
    else if ($0 ~ /static final int [A-Za-z_0-9]+ = 0x/) { n = $5; v = $7; sub(/;/, "", v); id[t "/" n] = v }
    next
  }
  $1 == "int" && $2 != "styleable" {
    k = $2 "/" $3
    if (!(k in id)) { printf "res/ defines %s, which R.java lacks\n", k > "/dev/stderr"; bad = 1; next }
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $2, $3, id[k]
    if ($2 == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", $3
  }
  END { exit bad }
' "$rjava" "$work/R.txt" > "$work/entries"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$work/entries"; echo '</resources>'; } > "$work/public/values/public.xml"
aapt package -f -M "$manifest" -S "$res" -S "$work/public" --auto-add-overlay -I "$fw" -F "$out/resources.ap_"
