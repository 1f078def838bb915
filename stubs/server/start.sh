#!/bin/bash
# Starts the local backend: own PostgreSQL+PostGIS cluster (port 5433) and parse-server on 127.0.0.1:1337/parse.
set -e
cd "$(dirname "$0")"
BIN=/usr/lib/postgresql/15/bin PGPORT=5433 PGDATA=/tmp/placesivepooped-pgdata URL=http://127.0.0.1:1337/parse/health
curl -sf "$URL" >/dev/null && { echo "parse-server already running"; exit 0; }
[ -d node_modules ] || npm ci --no-audit --no-fund
as_pg() { runuser -u postgres -- "$@"; }
if [ ! -f "$PGDATA/PG_VERSION" ]; then
  mkdir -p "$PGDATA" && chown postgres: "$PGDATA" && chmod 700 "$PGDATA"
  as_pg "$BIN/initdb" -D "$PGDATA" -U postgres --auth=trust >/dev/null
fi
as_pg "$BIN/pg_ctl" -D "$PGDATA" status >/dev/null || as_pg "$BIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/postgres.log" -w \
  -o "-c listen_addresses=127.0.0.1 -p $PGPORT -k $PGDATA" start
sql() { PGOPTIONS=--client-min-messages=warning "$BIN/psql" -h 127.0.0.1 -p $PGPORT -U postgres -v ON_ERROR_STOP=1 -qtA "$@"; }
[ "$(sql -c "select 1 from pg_roles where rolname='placesivepooped'")" = 1 ] ||
  sql -c "create role placesivepooped login password 'placesivepooped'"
[ "$(sql -c "select 1 from pg_database where datname='placesivepooped'")" = 1 ] ||
  sql -c "create database placesivepooped owner placesivepooped"
sql -d placesivepooped -c "create extension if not exists postgis"
if ! { [ -f parse-server.pid ] && kill -0 "$(cat parse-server.pid)" 2>/dev/null; }; then
  nohup node_modules/.bin/parse-server config.js >>parse-server.log 2>&1 </dev/null &
  echo $! >parse-server.pid
fi
for _ in $(seq 60); do
  curl -sf "$URL" >/dev/null && { echo "parse-server up at http://127.0.0.1:1337/parse"; exit 0; }
  sleep 1
done
tail -50 parse-server.log; exit 1
