#!/bin/bash
# Starts dcmtk's dcmprscp (Debian package "dcmtk") in the background as the DICOM print SCP
# (AE PRINTSCP) for tests and tries, with its own folder, and waits until it takes connections.
# Prints the PID. If a dcmprscp of ours already answers on the port, it is reused.
#   PRINTSCP_PORT (default 10400), PRINTSCP_DIR (default /tmp/lyria-printscp-$PRINTSCP_PORT),
#   PRINTSCP_OPTS (more dcmprscp options, e.g. -d to log every message in $PRINTSCP_DIR/dcmprscp.log)
# Printed films land in $PRINTSCP_DIR/database (Stored Print + Hardcopy Grayscale Image files).
# Stop it with dcmprscp-stop.sh (same variables).
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
PORT="${PRINTSCP_PORT:-10400}"
DIR="${PRINTSCP_DIR:-/tmp/lyria-printscp-$PORT}"
PRSCP="$(command -v dcmprscp || echo /usr/bin/dcmprscp)"

# something listens on the port (read from /proc/net/tcp: a probe connection would make
# dcmprscp log a rejected association)
answers() { grep -qE "^ *[0-9]+: [0-9A-F]{8}:$(printf '%04X' "$PORT") [0-9A-F]{8}:0000 0A" /proc/net/tcp; }

if answers && [ -f "$DIR/dcmprscp.pid" ]; then
	cat "$DIR/dcmprscp.pid"
	exit 0
fi
[ -x "$PRSCP" ] || { echo "dcmprscp not installed (apt-get install dcmtk)" >&2; exit 1; }

mkdir -p "$DIR/spool" "$DIR/database" "$DIR/lut" "$DIR/reports" "$DIR/log"
sed "s/@PORT@/$PORT/" "$HERE/dcmprscp.cfg" > "$DIR/dcmprscp.cfg"
cd "$DIR"
nohup "$PRSCP" ${PRINTSCP_OPTS:-} -c "$DIR/dcmprscp.cfg" -p PRINTSCP > "$DIR/dcmprscp.log" 2>&1 < /dev/null &
PID=$!
echo "$PID" > "$DIR/dcmprscp.pid"
for _ in $(seq 1 100); do
	if answers; then
		echo "$PID"
		exit 0
	fi
	kill -0 "$PID" 2>/dev/null || { echo "dcmprscp exited, see $DIR/dcmprscp.log" >&2; tail -20 "$DIR/dcmprscp.log" >&2; exit 1; }
	sleep 0.1
done
echo "dcmprscp did not answer in 10 s, see $DIR/dcmprscp.log" >&2
kill "$PID" 2>/dev/null || true
exit 1
