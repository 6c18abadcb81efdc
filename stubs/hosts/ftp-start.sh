#!/bin/bash
# Starts the FTP host of the viewer's saved annotation state (FTPUtil): Debian's pyftpdlib
# (package "python3-pyftpdlib") in the background on loopback, serving a folder of its own under
# /tmp with /odonto and /odonto_backup in it, and waits until it greets. Not a system service.
# Prints the PID. If an FTP host of ours already answers on the port, it is reused.
#   FTP_PORT (default 2121, as ftp-port in the shipped settings.properties),
#   FTP_DIR (default /tmp/lyria-ftp-$FTP_PORT; the served folder is $FTP_DIR/root),
#   FTP_USER / FTP_PASSWORD (default FTP_USER / FTP_PASSWORD, the login FTPUtil uses)
# Stop it with ftp-stop.sh (same variables).
set -euo pipefail
PORT="${FTP_PORT:-2121}"
DIR="${FTP_DIR:-/tmp/lyria-ftp-$PORT}"
USER_NAME="${FTP_USER:-FTP_USER}"
PASSWORD="${FTP_PASSWORD:-FTP_PASSWORD}"
PYTHON=/usr/bin/python3

# the server's greeting is a 220 reply (bash's /dev/tcp)
answers() {
	(exec 3<>"/dev/tcp/127.0.0.1/$PORT" && head -1 <&3 | grep -q '^220') 2>/dev/null
}

if answers; then
	cat "$DIR/ftp.pid" 2>/dev/null || echo 0
	exit 0
fi
"$PYTHON" -c 'import pyftpdlib' 2>/dev/null || { echo "pyftpdlib not installed (apt-get install python3-pyftpdlib)" >&2; exit 1; }

mkdir -p "$DIR/root/odonto" "$DIR/root/odonto_backup"
nohup "$PYTHON" -m pyftpdlib -i 127.0.0.1 -p "$PORT" -w -d "$DIR/root" -u "$USER_NAME" -P "$PASSWORD" \
	> "$DIR/ftp.log" 2>&1 < /dev/null &
PID=$!
echo "$PID" > "$DIR/ftp.pid"
for _ in $(seq 1 100); do
	if answers; then
		echo "$PID"
		exit 0
	fi
	kill -0 "$PID" 2>/dev/null || { echo "FTP host exited, see $DIR/ftp.log" >&2; tail -20 "$DIR/ftp.log" >&2; exit 1; }
	sleep 0.1
done
echo "FTP host did not answer in 10 s, see $DIR/ftp.log" >&2
kill "$PID" 2>/dev/null || true
exit 1
