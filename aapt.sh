#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, and their
# resources are linked with the app's by Debian's aapt v1 into target/generated-sources/r (R.java
# for the app and each library) and target/res.apk (what Robolectric loads).
set -euo pipefail
cd target
mkdir -p classes generated-sources/r
res=; pkgs=
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
# forms that aapt v1 does not read
sed -i -E 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|' aar/*/res/values/values.xml
sed -i -E 's|<attr format="[a-z]*" name="(android:[^"]*)"/>|<attr name="\1"/>|g' aar/constraintlayout-*/res/values/values.xml
sed -i 's|"@id/|"@+id/|g' aar/material-*/res/layout*/*.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -A ../src/main/assets \
  -J generated-sources/r -F res.apk --extra-packages "${pkgs#:}"
