#!/usr/bin/env bash
# Opens the AARs that maven-dependency-plugin copied into target/aar: their classes go on the class
# path (target/classes; target/test-classes for androidx.test, which only the tests use), and their
# resources join the app's in Debian's aapt, which writes R for the app and for each library.
set -euo pipefail
target=$1 gen=$2
res=() pkgs=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case ${dir##*/} in androidx.test*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  mkdir -p "$out" && unzip -qo "$dir/classes.jar" -d "$out"
  [ "$out" = "$target/classes" ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
