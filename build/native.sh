#!/usr/bin/env bash
# Builds the engine's JNI library, native-lib, from src/main/cpp over Debian's FFmpeg libraries
# into $1; $2 is the JDK whose JNI headers it uses.
set -euo pipefail
mkdir -p "$1"
cc -shared -fPIC -O2 -Wall -o "$1/libnative-lib.so" src/main/cpp/*.c \
  -I"$2/include" -I"$2/include/linux" \
  $(pkg-config --cflags --libs libavformat libavcodec libavfilter libavutil libswscale) -lpthread
