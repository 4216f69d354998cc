#!/usr/bin/env bash
# Links the app's resources with those of every unpacked AAR (Debian's aapt against
# framework-res): writes R.java for dssl.client, the application id and each library
# package into GEN, and the resource APK that Robolectric reads to OUT.
# usage: aapt.sh PROJECT_ROOT AAR_FOLDER GEN OUT
set -euo pipefail
root=$1; aars=$2; gen=$3; out=$4
res=(); pkgs=(com.trassir.android.client.cn)
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
mkdir -p "$gen" "$(dirname "$out")"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" -S "$root/stubs/res" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F "$out"
