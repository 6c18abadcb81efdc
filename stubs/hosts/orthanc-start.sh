#!/bin/bash
# Starts Orthanc (Debian package "orthanc") in the background on loopback for tests and tries,
# with its own storage folder under /tmp, and waits until it answers on DICOM and HTTP.
# Not the system service. Prints the PID. If an Orthanc of ours already answers, it is reused.
#   ORTHANC_DICOM_PORT (default 4242), ORTHANC_HTTP_PORT (default 8042),
#   ORTHANC_DIR (default /tmp/lyria-orthanc-$ORTHANC_DICOM_PORT)
# Stop it with orthanc-stop.sh (same variables).
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
DICOM_PORT="${ORTHANC_DICOM_PORT:-4242}"
HTTP_PORT="${ORTHANC_HTTP_PORT:-8042}"
DIR="${ORTHANC_DIR:-/tmp/lyria-orthanc-$DICOM_PORT}"
ORTHANC="$(command -v Orthanc || echo /usr/sbin/Orthanc)"

# HTTP GET /system gives 200 and the DICOM port takes connections (bash's /dev/tcp, no curl)
answers() {
	(exec 3<>"/dev/tcp/127.0.0.1/$HTTP_PORT" && printf 'GET /system HTTP/1.0\r\n\r\n' >&3 \
		&& head -1 <&3 | grep -q ' 200') 2>/dev/null \
		&& (exec 3<>"/dev/tcp/127.0.0.1/$DICOM_PORT") 2>/dev/null
}

if answers; then
	cat "$DIR/orthanc.pid" 2>/dev/null || echo 0
	exit 0
fi
[ -x "$ORTHANC" ] || { echo "Orthanc not installed (apt-get install orthanc)" >&2; exit 1; }

mkdir -p "$DIR/config" "$DIR/db"
cp "$HERE/orthanc.json" "$DIR/config/orthanc.json"
cat > "$DIR/config/run.json" <<JSON
{
  "StorageDirectory" : "$DIR/db",
  "IndexDirectory" : "$DIR/db",
  "DicomPort" : $DICOM_PORT,
  "HttpPort" : $HTTP_PORT
}
JSON
nohup "$ORTHANC" "$DIR/config" > "$DIR/orthanc.log" 2>&1 < /dev/null &
PID=$!
echo "$PID" > "$DIR/orthanc.pid"
for _ in $(seq 1 150); do
	if answers; then
		echo "$PID"
		exit 0
	fi
	kill -0 "$PID" 2>/dev/null || { echo "Orthanc exited, see $DIR/orthanc.log" >&2; tail -20 "$DIR/orthanc.log" >&2; exit 1; }
	sleep 0.2
done
echo "Orthanc did not answer in 30 s, see $DIR/orthanc.log" >&2
kill "$PID" 2>/dev/null || true
exit 1
