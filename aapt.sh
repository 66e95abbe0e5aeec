#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs' classes into target/classes and links the
# app's, the AARs' and Capacitor's resources and assets with Debian's aapt into target/app.ap_.
set -e
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/lib $t/assets
mkdir -p $t/lib $t/assets $t/classes $t/generated-sources/r
res=() pkgs=()
for a in $t/aar/*.aar; do
  d=$t/lib/$(basename $a .aar)
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then
    # Debian's aapt refuses <id name="x"/> in values files.
    find $d/res -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S $d/res)
  fi
  pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -S $cap/res -A $t/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/app.ap_
