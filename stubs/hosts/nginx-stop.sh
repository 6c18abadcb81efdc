#!/bin/bash
# Stops the nginx started by nginx-start.sh (same variables); removes its folder with -c.
PORT="${NGINX_PORT:-8088}"
DIR="${NGINX_DIR:-/tmp/lyria-nginx-$PORT}"
if [ -f "$DIR/nginx.pid" ]; then
	PID="$(cat "$DIR/nginx.pid")"
	# a graceful stop of the master and its worker; waits until it has exited
	kill -QUIT "$PID" 2>/dev/null && for _ in $(seq 1 100); do
		STATE="$(ps -o stat= -p "$PID" 2>/dev/null || true)"
		case "$STATE" in ""|Z*) break ;; esac
		sleep 0.1
	done
	rm -f "$DIR/nginx.pid"
fi
[ "${1:-}" = "-c" ] && rm -rf "$DIR"
exit 0
