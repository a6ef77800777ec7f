#!/bin/bash
# Puts the classes of the support-library AARs on the class path and links all resources with aapt:
# R.java for the app and each library package, and the resource table that Robolectric loads.
set -e
t=target; res=; pk=
unpack() { # $1 = folder of .aar files, $2 = where their classes go
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d=${a%.aar}; rm -rf "$d"; mkdir -p "$d" "$2"; unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res="$res -S $d/res"
      pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
  done
}
unpack $t/aars $t/classes
res_main=$res; pk_main=$pk
unpack $t/test-aars $t/test-classes
assets=; [ -d src/main/assets ] && assets="-A src/main/assets"
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $res_main \
  $assets --extra-packages "${pk_main#:}" -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" com.mivorio.dev627090.app651573 > $t/test-classes/com/android/tools/test_config.properties
