#!/usr/bin/env bash
# Builds the native stand-ins with the machine's gcc: each stubs/native/<name>.c into
# <out>/lib<name>.so, and empty.c into each library that is only loaded. Called by app/pom.xml.
# Usage: build.sh <java home> <out dir>
set -euo pipefail
src="$(cd "$(dirname "$0")" && pwd)" jdk="$1" out="$2"
[ -f "$jdk/include/jni.h" ] || jdk="$jdk/.."
mkdir -p "$out"
for c in "$src"/*.c; do
  name="$(basename "$c" .c)"
  libs=("$name")
  [ "$name" = empty ] && libs=(boost_thread boost_system avutil swscale avcodec upnpc jansson axtls ifaddrs SmartConnection)
  for lib in "${libs[@]}"; do
    so="$out/lib$lib.so"
    [ "$so" -nt "$c" ] || gcc -O2 -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$so" "$c" -lm -lpthread
  done
done
