#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources). Unpacks the AndroidX and Firebase libraries that
# maven-dependency-plugin copied to target/libs into target/classes, writes target/AndroidManifest.xml
# (the app's manifest plus the libraries' Firebase component registrars) and makes R with Debian's aapt.
set -e
T=target; G=$T/generated-sources/r
mkdir -p $T/aar $G $T/classes/com/android/tools
unpack() { unzip -qo "$1" -d $T/classes; rm -f $T/classes/module-info.class; }
res=(); pkgs=()
for j in $T/libs/*.jar; do m=$T/aar/${j##*/}; [ -e "$m" ] || { unpack "$j"; touch "$m"; }; done
for a in $T/libs/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unpack "$j"; done
    # aapt here knows API 29 only: no -v30+ folders, no android:lStar, no aapt2 <id> shorthand
    rm -rf "$d"/res/*-v3[0-9]*
    [ ! -d "$d/res" ] || find "$d/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
      -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
  fi
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
grep -ho 'com\.google\.firebase\.components:[^"]*' $T/aar/*/AndroidManifest.xml | sort -u |
  sed 's/.*/<meta-data android:name="&" android:value="com.google.firebase.components.ComponentRegistrar"\/>/' > $T/registrars.xml
sed "/ComponentDiscoveryService/r $T/registrars.xml" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -J $G \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F $T/app.ap_
find $G -name R.java -exec sed -i 's/\(int ColorStateListItem\)_lStar\( = [^;]*;\)/&\n    public static final \1_android_lStar\2/' {} +
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.selbetix.android\n' \
  "$PWD/$T/AndroidManifest.xml" "$PWD/$T/app.ap_" > $T/classes/com/android/tools/test_config.properties
