#!/bin/bash
# Starts nginx (Debian package "nginx-light" or "nginx") in the background on loopback as the
# viewer's WADO web server: http://127.0.0.1:$NGINX_PORT/lyriaViewer-web/wado?... is handed on to
# Orthanc's WADO at http://127.0.0.1:$ORTHANC_HTTP_PORT/wado. Its own prefix, configuration, pid,
# logs and temporary folders are under $NGINX_DIR; not the system service. Prints the PID. If an
# nginx of ours already answers on the port, it is reused.
#   NGINX_PORT (default 8088, the wadoPort of cfg/pacs-sources.xml),
#   ORTHANC_HTTP_PORT (default 8042), NGINX_DIR (default /tmp/lyria-nginx-$NGINX_PORT)
# Stop it with nginx-stop.sh (same variables).
set -euo pipefail
PORT="${NGINX_PORT:-8088}"
ORTHANC_PORT="${ORTHANC_HTTP_PORT:-8042}"
DIR="${NGINX_DIR:-/tmp/lyria-nginx-$PORT}"
NGINX="$(command -v nginx || echo /usr/sbin/nginx)"

# any HTTP answer on the port (bash's /dev/tcp)
answers() {
	(exec 3<>"/dev/tcp/127.0.0.1/$PORT" && printf 'GET / HTTP/1.0\r\n\r\n' >&3 \
		&& head -1 <&3 | grep -q '^HTTP/') 2>/dev/null
}

if answers; then
	cat "$DIR/nginx.pid" 2>/dev/null || echo 0
	exit 0
fi
[ -x "$NGINX" ] || { echo "nginx not installed (apt-get install nginx-light)" >&2; exit 1; }

mkdir -p "$DIR/logs" "$DIR/tmp"
cat > "$DIR/nginx.conf" <<CONF
daemon off;
worker_processes 1;
pid $DIR/nginx.pid;
error_log $DIR/logs/error.log;
events { worker_connections 64; }
http {
  access_log $DIR/logs/access.log;
  client_body_temp_path $DIR/tmp/body;
  proxy_temp_path $DIR/tmp/proxy;
  fastcgi_temp_path $DIR/tmp/fastcgi;
  uwsgi_temp_path $DIR/tmp/uwsgi;
  scgi_temp_path $DIR/tmp/scgi;
  server {
    listen 127.0.0.1:$PORT;
    # WADO-URI of the viewer's web application, served by Orthanc; the query goes along
    location = /lyriaViewer-web/wado {
      proxy_pass http://127.0.0.1:$ORTHANC_PORT/wado;
      proxy_max_temp_file_size 0;
    }
    location / { return 404; }
  }
}
CONF
nohup "$NGINX" -p "$DIR" -c "$DIR/nginx.conf" > "$DIR/logs/nginx.out" 2>&1 < /dev/null &
PID=$!
for _ in $(seq 1 100); do
	if answers; then
		echo "$PID"
		exit 0
	fi
	kill -0 "$PID" 2>/dev/null || { echo "nginx exited, see $DIR/logs" >&2; cat "$DIR/logs/nginx.out" "$DIR/logs/error.log" >&2 2>/dev/null; exit 1; }
	sleep 0.1
done
echo "nginx did not answer in 10 s, see $DIR/logs" >&2
kill "$PID" 2>/dev/null || true
exit 1
