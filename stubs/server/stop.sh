#!/bin/bash
# Stops the local backend: parse-server first (waits for its exit), then its PostgreSQL cluster.
set -e
cd "$(dirname "$0")"
if [ -f parse-server.pid ]; then
  PID=$(cat parse-server.pid)
  if kill "$PID" 2>/dev/null; then
    for _ in $(seq 30); do kill -0 "$PID" 2>/dev/null || break; sleep 1; done
    kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
  fi
  rm -f parse-server.pid
fi
PGDATA=/tmp/placesivepooped-pgdata
if [ -f "$PGDATA/PG_VERSION" ] && runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$PGDATA" status >/dev/null; then
  runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$PGDATA" -m fast -w stop
fi
