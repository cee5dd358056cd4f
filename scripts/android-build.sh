#!/usr/bin/env bash
# The Android steps that Maven has no plugin for, run by pom.xml at generate-sources:
# 1. unpack the AARs that the dependency plugin copied into target/aars/{main,test}: their classes
#    go to target/classes (main) or target/test-classes (test only);
# 2. aapt makes the R classes (the app's and every library's) and the resource table Robolectric reads;
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -f $t/aar/.done ] || [ pom.xml -nt $t/aar/.done ]; then
  rm -rf $t/aar && mkdir -p $t/aar $t/classes $t/test-classes
  for scope in main test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    for a in $t/aars/$scope/*.aar; do
      n=$(basename "$a" .aar)
      case $n in *-0) continue ;; esac                     # system-scope stand-ins of jar-named AARs
      [ $scope = test ] && [ -e $t/aars/main/$n.aar ] && continue
      d=$t/aar/$scope/$n && mkdir -p $d && unzip -q -o "$a" -d $d
      for j in $d/classes.jar $d/libs/*.jar; do
        [ -f "$j" ] || continue
        unzip -Z1 "$j" | grep '\.class$' | sed "s|^|$n |" >> $t/aar/classes.txt || true
        unzip -q -o "$j" -d $out
      done
    done
  done
  awk '{print $2}' $t/aar/classes.txt | sort | uniq -d | head -5 | while read -r c; do
    echo "WARNING: more than one AAR carries $c: $(grep " $c\$" $t/aar/classes.txt | cut -d' ' -f1 | tr '\n' ' ')"
  done
  # aapt (v1) knows API 29 resources: drop what it can't read from the libraries' resources.
  for r in $t/aar/main/*/res; do
    find "$r" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    find "$r" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's/android:lStar="[^"]*"//g' -e '/android:lStar/d' {} +
  done
  touch $t/aar/.done
fi

# The manifest as aapt v1 reads it: attributes API 29 lacks are left out.
mkdir -p $t/generated-sources/aapt $t/robolectric
sed -E -e 's/android:dataExtractionRules="[^"]*"//' -e 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/robolectric/AndroidManifest.xml
packages=$(for m in $t/aar/main/*/AndroidManifest.xml; do
  [ -f "$(dirname "$m")/R.txt" ] && grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2
done | sort -u | paste -sd: -)
resdirs=()
for r in $t/aar/main/*/res; do [ -d "$r" ] && resdirs+=(-S "$r"); done
aapt package -f -m --auto-add-overlay --non-constant-id -M $t/robolectric/AndroidManifest.xml -I $framework \
  -S src/main/res "${resdirs[@]}" -J $t/generated-sources/aapt -F $t/robolectric/resources.ap_ \
  --extra-packages "$packages"

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$t/robolectric/AndroidManifest.xml
android_resource_apk=$PWD/$t/robolectric/resources.ap_
android_custom_package=com.example
EOF

