#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR's classes.jar (copied to AAR_DIR) into CLASSES_DIR.
# Usage: build/aar-classes.sh AAR_DIR CLASSES_DIR
set -euo pipefail
aars=$(cd "$1" && pwd); mkdir -p "$2"; classes=$(cd "$2" && pwd)
for aar in "$aars"/*.aar; do
  tmp=$(mktemp -d)
  (cd "$tmp" && jar xf "$aar" classes.jar && cd "$classes" && jar xf "$tmp/classes.jar")
  rm -rf "$tmp"
done
rm -rf "$classes/META-INF"
