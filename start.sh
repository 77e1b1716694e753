#!/bin/sh
# Starts Quillmoor: the server replacement on 127.0.0.1:7710 (data in run/data.txt, seeded from
# stubs/server/seed.txt on the first start) and the MIDlet in MicroEmulator's window with quillmoor.jad.
cd "$(dirname "$0")"
[ -f target/quillmoor.jar ] || mvn -B -q -ntp -DskipTests package || exit 1
mkdir -p run
[ -f run/data.txt ] || cp stubs/server/seed.txt run/data.txt
java -cp target/quillmoor-stubs.jar quillmoor.server.Server 7710 run/data.txt &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT INT TERM
java -Dquillmoor.sms.outbox=run/sms-outbox.txt -Dquillmoor.pim.file=run/pim-contacts.txt \
  -Dmicroedition.pim.version=1.0 -Dsupports.audio.capture=true -Dsupports.video.capture=true \
  -Dvideo.snapshot.encodings="encoding=jpeg&width=320&height=240 encoding=jpeg&width=640&height=480" \
  -cp "target/quillmoor-stubs.jar:target/lib/*:target/quillmoor.jar" \
  org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem --propertiesjad quillmoor.jad Main.MORANGE
