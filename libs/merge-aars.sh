#!/usr/bin/env bash
# Unzips each AAR of target/aar: its classes go into target/classes (this module's jar),
# its res/ into target/res/<name> (made readable for aapt v1), its package into target/packages.txt.
set -euo pipefail
# Already merged from these AARs: nothing to do.
if [ -f target/merged.stamp ] && [ -z "$(find target/aar -newer target/merged.stamp)" ]; then exit 0; fi
rm -rf target/res target/unpacked target/packages.txt
mkdir -p target/classes target/res target/unpacked
touch target/packages.txt
for aar in target/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=target/unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/MANIFEST.MF'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "target/res/$name"
    find "target/res/$name" -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> target/packages.txt
  fi
done
touch target/merged.stamp
