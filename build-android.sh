#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) from the project root,
# after maven-dependency-plugin copied the AARs to target/aar/{main,test}/*.aar.
# Needs the Debian packages aapt, android-framework-res and unzip.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r

# 1. unpack each AAR; its classes go onto Maven's class paths (target/classes or target/test-classes)
unpack() { # $1 = main|test, $2 = class output dir
  for aar in $T/aar/$1/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}
unpack main $T/classes
unpack test $T/test-classes

# 2. AAR res/ for aapt v1: rewrite two aapt2-only forms; collect -S dirs and package names
S=(-S src/main/res); P=()
for d in $T/aar/main/*/; do
  if [ -d "${d}res" ]; then
    find "${d}res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    S+=(-S "${d}res")
  fi
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
done
EXTRA=$(IFS=:; echo "${P[*]}")

# 3. aapt: R.java for the app and every library package, and the compiled resources (.ap_)
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${S[@]}" "${ASSETS[@]}" \
  -I $FRAMEWORK \
  -J $T/generated-sources/r --extra-packages "$EXTRA" \
  -F $T/resources.ap_

# 4. tell Robolectric (binary resources mode) where the compiled resources and the manifest are
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
