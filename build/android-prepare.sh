#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: the AARs' classes onto the class path,
# the resource APK and the libraries' R classes from Debian's aapt, and the JNI library.
# Usage: android-prepare.sh <target dir>
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-x
gen=$target/generated-sources/r
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

# classes.jar of each AAR: main ones into target/classes, test-only ones into target/test-classes.
unpack() { # aar, destination
  local name; name=$(basename "$1" .aar)
  rm -rf "$work/$name"; mkdir -p "$work/$name"
  unzip -q -o "$1" -d "$work/$name"
  [ -f "$work/$name/classes.jar" ] && unzip -q -o "$work/$name/classes.jar" -d "$2"
  return 0
}
stamp=$target/aar-x.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$target/aar" -newer "$stamp" -name '*.aar' | head -1)" ]; then
  for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
  for aar in "$target"/aar/all/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
  done
  touch "$stamp"
fi

# Library res for aapt 1: drop android:lStar lines, rewrite aapt2-only <id name="x"/>.
resargs=(); packages=()
for aar in "$target"/aar/main/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/$name
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  rm -rf "$dir/res-aapt"; cp -r "$dir/res" "$dir/res-aapt"
  find "$dir/res-aapt" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  resargs+=(-S "$dir/res-aapt")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${resargs[@]}" --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.ap_"
# The app's own R is the hand-written one in src/main/java.
rm -f "$gen/com/brivivik/dpp/R.java"

# The JNI library libserial_port (SerialPort.kt) for this machine, against the JDK's JNI headers.
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I "$jdk/include" -I "$jdk/include/linux" \
  -o "$target/native/libserial_port.so" "$root/src/main/cpp/serial_port.c"
