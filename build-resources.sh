#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aar, puts their classes beside the
# app's (main AARs) or the tests' (test AARs), and makes R and target/resources.ap_ with Debian's
# aapt from src/main/res, every AAR's res and src/main/assets.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")"
target=target
packages=()
res_dirs=()
for scope in main test; do
  if [ "$scope" = main ]; then classes=$target/classes; else classes=$target/test-classes; fi
  mkdir -p "$classes"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'; fi
    fi
    if [ "$scope" = main ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      if [ -d "$dir/res" ]; then res_dirs+=(-S "$dir/res"); fi
    fi
  done
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_dirs[@]}" \
  -A src/main/assets \
  -I "$framework_res" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
