#!/usr/bin/env bash
# Unpacks every AAR that copy-dependencies left in target/aar-files: classes.jar and libs/*.jar into target/classes
# (the reactor hands that folder to the app as this module's classes), the rest under target/aars/<name>/ for aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aars classes && mkdir -p aars classes
for aar in aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=aars/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d classes -x 'META-INF/*' 'module-info.class' 2>/dev/null || true; fi
  done
done
exit 0
