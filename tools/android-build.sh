#!/bin/bash
# Unpacks the support AARs (classes onto the class path, res for aapt) and runs aapt to make R and resources.ap_.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
extra=""; res=""
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "../$name.aar")
    # androidx.test (monitor, espresso-idling-resource) is Robolectric's, for tests only
    case $name in monitor|espresso-idling-resource) out=$T/test-classes;; *) out=$T/classes;; esac
    [ -f "$dir/classes.jar" ] && (cd $out && jar xf "../aar/$name/classes.jar")
  fi
  case $name in monitor|espresso-idling-resource) continue;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  extra="$extra${extra:+:}$pkg"
  [ -d "$dir/res" ] && res="$res -S $dir/res"
done
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res $res \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
