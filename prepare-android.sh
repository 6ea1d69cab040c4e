#!/bin/sh
# Called by exec-maven-plugin in generate-sources (cwd = project basedir), after
# maven-dependency-plugin:copy-dependencies put every AAR in target/aar/<scope>/.
#  1. AAR classes.jar -> unzipped into target/classes (compile scope) or
#     target/test-classes (test scope), since Maven never puts an AAR on a class path;
#  2. one aapt run over src/main/res + the AARs' res/ -> R.java for the app, for
#     com.solralor.dailyfeed.api and for every library package that has resources,
#     and target/resources.ap_ (with the assets);
#  3. Robolectric's build-system config: com/android/tools/test_config.properties.
set -eu
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar/x
SRES=""; PKGS="com.solralor.dailyfeed.api"
for a in $T/aar/compile/*.aar; do
  [ -f "$a" ] || continue
  d=$T/aar/x/$(basename "$a" .aar)
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/classes
  if [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then
    SRES="$SRES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
for a in $T/aar/test/*.aar; do
  [ -f "$a" ] || continue
  unzip -p "$a" classes.jar > $T/aar/x/tmp.jar
  unzip -qo $T/aar/x/tmp.jar -d $T/test-classes
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $SRES -A src/main/assets \
  -I $FRAMEWORK --extra-packages "$PKGS" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.solralor.dailyfeed
PROPS
