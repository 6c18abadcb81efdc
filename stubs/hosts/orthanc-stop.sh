#!/bin/bash
# Stops the Orthanc started by orthanc-start.sh (same variables); removes its folder with -c.
DICOM_PORT="${ORTHANC_DICOM_PORT:-4242}"
DIR="${ORTHANC_DIR:-/tmp/lyria-orthanc-$DICOM_PORT}"
if [ -f "$DIR/orthanc.pid" ]; then
	PID="$(cat "$DIR/orthanc.pid")"
	# waits until it has exited (gone, or a zombie left to its new parent)
	kill "$PID" 2>/dev/null && for _ in $(seq 1 100); do
		STATE="$(ps -o stat= -p "$PID" 2>/dev/null || true)"
		case "$STATE" in ""|Z*) break ;; esac
		sleep 0.1
	done
	rm -f "$DIR/orthanc.pid"
fi
[ "${1:-}" = "-c" ] && rm -rf "$DIR"
exit 0
