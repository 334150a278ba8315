#!/bin/bash
# Run by the pom: links the app's resources and assets with the AARs' into target/app.apk, which
# Robolectric reads, and puts the AARs' classes and R classes in target/classes.
set -e
cd target
mkdir -p classes/com/android/tools r
packages=()
for f in aar/*.aar; do
  d=${f%.aar}
  rm -rf $d && mkdir $d && (cd $d && jar xf ../../$f)
  [ ! -f $d/classes.jar ] || (cd classes && jar xf ../$d/classes.jar)
  [ ! -s $d/R.txt ] || packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
# aapt 1 with Debian's framework rejects these
rm -rf aar/*/res/*-v31
find aar/*/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res $(printf -- '-S %s ' aar/*/res) -A ../src/main/assets -F app.apk \
  -J r --custom-package ${packages[0]} --extra-packages $(IFS=:; echo "${packages[*]:1}")
javac -nowarn -d classes $(find r -name R.java)
printf 'android_resource_apk=%s/app.apk\nandroid_merged_manifest=%s/../src/main/AndroidManifest.xml\n' $PWD $PWD \
  > classes/com/android/tools/test_config.properties
