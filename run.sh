#!/usr/bin/env bash
# Starts DaltaLio in MicroEmulator with the stand-ins of stubs/ (builds it first if needed).
# Under xvfb-run when there is no display.
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/DaltaLio.jad ] && [ -f target/daltalio-stubs.jar ] || mvn -B -q -DskipTests package
CP=target/emulator/microemulator.jar:target/emulator/microemu-jsr-75.jar:target/daltalio-stubs.jar
CMD=(java -cp "$CP" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem target/DaltaLio.jad)
if [ -n "${DISPLAY:-}" ]; then
    exec "${CMD[@]}"
fi
exec xvfb-run -a "${CMD[@]}"
