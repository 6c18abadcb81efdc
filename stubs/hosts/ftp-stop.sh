#!/bin/bash
# Stops the FTP host started by ftp-start.sh (same variables); removes its folder with -c.
PORT="${FTP_PORT:-2121}"
DIR="${FTP_DIR:-/tmp/lyria-ftp-$PORT}"
if [ -f "$DIR/ftp.pid" ]; then
	PID="$(cat "$DIR/ftp.pid")"
	kill "$PID" 2>/dev/null && for _ in $(seq 1 100); do
		STATE="$(ps -o stat= -p "$PID" 2>/dev/null || true)"
		case "$STATE" in ""|Z*) break ;; esac
		sleep 0.1
	done
	rm -f "$DIR/ftp.pid"
fi
[ "${1:-}" = "-c" ] && rm -rf "$DIR"
exit 0
