#!/usr/bin/env bash
# Starts DaltaLio in MicroEmulator with the stand-ins of stubs/ (builds it first if needed): the
# stand-in web server on localhost:${DALTALIO_WEB_PORT:-8765}, used as the emulator's HTTP proxy.
# Under xvfb-run when there is no display.
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/DaltaLio.jad ] && [ -f target/daltalio-stubs.jar ] || mvn -B -q -DskipTests package
PORT=${DALTALIO_WEB_PORT:-8765}
java -cp target/daltalio-stubs.jar stubs.WebServer "$PORT" &
WEB=$!
trap 'kill $WEB' EXIT
CP=target/emulator/microemulator.jar:target/emulator/microemu-jsr-75.jar:target/emulator/bluecove.jar
CP=$CP:target/emulator/bluecove-emu.jar:target/daltalio-stubs.jar
# DALTALIO_FILE_API=motorola: the phone has the Motorola file API only, without JSR-75.
FILES=(--impl org.microemu.cldc.file.FileSystem)
[ "${DALTALIO_FILE_API:-}" = motorola ] && FILES=()
CMD=(java -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$PORT" -Dmicroedition.commports=COM1
     -Dmicroedition.pim.version=1.0 -cp "$CP" org.microemu.app.Main
     "${FILES[@]}" --impl stubs.MotorolaFiles
     --impl stubs.BluetoothGps --appclasspath target/daltalio.jar
     com.daltalio.ui.DaltaLio --propertiesjad target/DaltaLio.jad)
if [ -n "${DISPLAY:-}" ]; then
    "${CMD[@]}"
else
    xvfb-run -a "${CMD[@]}"
fi
