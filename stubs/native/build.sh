#!/bin/sh
# Puts the two native libraries TestSim loads for the debug view (show_vis) into folder $1
# (default target/native; a relative path is taken from the project folder), to be named in
# -Djava.library.path: libFreeImage.so, a link to Debian's libfreeimage.so.3 (libfreeimage3),
# and the stand-in JNI library, built with gcc from jni_standin.c under the name TestSim gives it.
set -e
cd "$(dirname "$0")/../.."
out=${1:-target/native}
mkdir -p "$out"
fi=$(ls /usr/lib/*/libfreeimage.so.3 /usr/lib/libfreeimage.so.3 2>/dev/null | head -n 1)
[ -n "$fi" ] || { echo "libfreeimage.so.3 not found: apt-get install libfreeimage3" >&2; exit 1; }
ln -sf "$fi" "$out/libFreeImage.so"
name=$(sed -n 's/.*System\.loadLibrary("\([^"]*_jni\)").*/\1/p' src/main/java/inferno/TestSim.java)
gcc -shared -fPIC -o "$out/lib$name.so" stubs/native/jni_standin.c
