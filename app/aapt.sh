#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt against framework-res.apk ($1), together with the libraries'
# resources (from ../libs/target/aars), into target/resources.ap_ with the assets; writes R.java for the app and,
# from each library's R.txt with the app's final ids, an R class for every library package. Also writes the
# Robolectric test config and unpacks the test-only AARs' classes.
set -euo pipefail
framework=$1
app=$(cd "$(dirname "$0")" && pwd)
main=$app/../src/main
aars=$app/../libs/target/aars
out=$app/target
work=$out/aapt
rdir=$out/generated-sources/r
rm -rf "$work" "$rdir" && mkdir -p "$work/res" "$work/assets" "$work/rlib" "$rdir"

# Library resources, with the aapt2-only syntax that aapt v1 rejects rewritten.
libres=()
for d in "$aars"/*/; do
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$work/res/$name"
    find "$work/res/$name" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr [^>]*name="android:/ s# format="[^"]*"##' {} +
    find "$work/res/$name" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    libres+=(-S "$work/res/$name")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$work/assets/"
done
cp -r "$main/res-assets/." "$work/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$main/AndroidManifest.xml" -S "$main/res" "${libres[@]}" -A "$work/assets" \
  -I "$framework" -J "$rdir" -F "$out/resources.ap_" --output-text-symbols "$work"

# R classes of the libraries: each library's symbols with the ids the app's R.txt gave them.
for d in "$aars"/*/; do
  [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != com.solvera.anymoji ] || continue
  awk 'NR==FNR { v[$2" "$3]=$0; next } ($2" "$3) in v { print v[$2" "$3] }' "$work/R.txt" "$d/R.txt" >> "$work/rlib/$pkg"
done
for f in "$work"/rlib/*; do
  pkg=$(basename "$f")
  dir=$rdir/${pkg//.//}
  mkdir -p "$dir"
  sort -u -k2,2 -k3,3 "$f" | awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    $2 != type { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
    $1 == "int" { print "    public static final int " $3 " = " $4 ";" }
    $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "    public static final int[] " $3 " = " v ";" }
    END { if (type != "") print "  }"; print "}" }' > "$dir/R.java"
done

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(cd "$main" && pwd)/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.solvera.anymoji
PROPS

for aar in "$out"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  unzip -qq -o "$aar" classes.jar -d "$work/test-aar" && unzip -qq -o "$work/test-aar/classes.jar" -d "$out/classes" -x 'META-INF/*' || true
done
