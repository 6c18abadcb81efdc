#!/bin/bash
# Stops the dcmprscp started by dcmprscp-start.sh (same variables); removes its folder with -c.
PORT="${PRINTSCP_PORT:-10400}"
DIR="${PRINTSCP_DIR:-/tmp/lyria-printscp-$PORT}"
if [ -f "$DIR/dcmprscp.pid" ]; then
	PID="$(cat "$DIR/dcmprscp.pid")"
	# waits until it has exited (gone, or a zombie left to its new parent)
	kill "$PID" 2>/dev/null && for _ in $(seq 1 100); do
		STATE="$(ps -o stat= -p "$PID" 2>/dev/null || true)"
		case "$STATE" in ""|Z*) break ;; esac
		sleep 0.1
	done
	rm -f "$DIR/dcmprscp.pid"
fi
[ "${1:-}" = "-c" ] && rm -rf "$DIR"
exit 0
