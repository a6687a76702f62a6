#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aar-files,
# then links src/main/res with their res/ through Debian's aapt (R.java + resource apk for Robolectric).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "needs: apt-get install -y aapt android-framework-res" >&2; exit 1; }

for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p $out $T/aar/$scope
  for f in $T/aar-files/$scope/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d=$T/aar/$scope/$n
    [ $scope = test ] && [ -e $T/aar-files/main/$n.aar ] && continue
    [ $d/.done -nt "$f" ] && [ -d $out/META-INF ] && continue
    rm -rf $d; mkdir -p $d; unzip -qo "$f" -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    # aapt v1 rejects <id name="x"/> in values files
    [ -d $d/res ] && find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id( name="[^"]*")[[:space:]]*/>#<item type="id"\1/>#g' {} +
    touch $d/.done
  done
  rm -rf $out/module-info.class $out/META-INF/versions $out/META-INF/*.SF $out/META-INF/*.RSA $out/META-INF/*.DSA
done

apk=$T/android/resources.ap_
# relink only when a resource, the manifest or the AAR set changed (names, sizes, times)
sum=$(find src/main/res src/main/AndroidManifest.xml $T/aar-files/main -type f -printf '%p %s %T@\n' | sort | md5sum)
[ -f $apk ] && [ "$sum" = "$(cat $T/android/inputs.sum 2>/dev/null)" ] && exit 0
pkgs=com.draviza.sdk.area.en:com.draviza.sdk.area.base:com.draviza.sdk.base:com.draviza.sdk.faq
res=(-S src/main/res)
for d in $T/aar/main/*/; do
  [ -d $d/res ] && res+=(-S $d/res)
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [[ ":$pkgs:" != *":$p:"* ]] && pkgs=$pkgs:$p
done
rm -rf $T/generated-sources/r $apk; mkdir -p $T/generated-sources/r $T/android $T/test-config/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $FW \
  -J $T/generated-sources/r --extra-packages $pkgs -F $apk 2>&1 | grep -v 'nothing matches overlay\|^\s*$' >&2 || true
[ -f $apk ] || exit 1
echo "android_resource_apk=$PWD/$apk" > $T/test-config/com/android/tools/test_config.properties
echo "$sum" > $T/android/inputs.sum
