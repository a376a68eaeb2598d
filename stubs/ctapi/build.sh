#!/usr/bin/env bash
# Builds the CT-API stand-ins: the simulated driver under two Linux driver names that
# CtApiReader.open loads, and the IPC peer. Output directory: $1, default target/stubs.
set -euo pipefail
here="$(dirname "$0")"
out="${1:-target/stubs}"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -o "$out/libctapi-cyberjack.so" "$here/ctapi_sim.c"
cp "$out/libctapi-cyberjack.so" "$out/libCTORGT1.so"
gcc -O2 -Wall -o "$out/ctapi-ipc-peer" "$here/ctapi_ipc_peer.c" "$here/ctapi_sim.c"
