# Unpacks the AARs' classes, compiles the resources with Debian's aapt into R and a resource APK,
# and tells Robolectric where they are. Run by Maven in generate-sources, from the project root.
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
RES="-S src/main/res"; PKGS=""
for aar in $T/aar/test/*.aar; do
  n=$(basename $aar .aar); d=$T/aar/x/$n
  unzip -q -o $aar -d $d
  if [ -e $T/aar/main/$n.aar ]; then out=$T/classes; else out=$T/test-classes; fi
  unzip -q -o $d/classes.jar -d $out
  if [ -e $T/aar/main/$n.aar ] && [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages com.brinedor.adcommon$PKGS \
  -J $T/generated-sources/r -M src/main/AndroidManifest.xml $RES -A src/main/assets \
  -I $FW -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.brinedor.superflashlight
EOT
