#!/bin/bash
# Starts each stand-in server of stubs/ whose port doesn't answer yet in the background on 127.0.0.1
# (see README, "Stand-ins"), and waits until each one answers. Logs go to target/stubs/.
set -e
cd "$(dirname "$0")"
mkdir -p ../target/stubs
LOG=../target/stubs

answers() {  # port
  (echo > /dev/tcp/127.0.0.1/$1) 2>/dev/null
}

wait_port() {  # port
  for i in $(seq 1 50); do
    answers $1 && return 0
    sleep 0.2
  done
  echo "stand-in on port $1 did not start" >&2; return 1
}

answers 8090 || { python3 http_server.py > $LOG/http_server.log 2>&1 & wait_port 8090; }
answers 8089 || { nohup python3 push_server.py > $LOG/push_server.log 2>&1 & wait_port 8089; }
answers 8091 || { nohup python3 janus_gateway.py > $LOG/janus_gateway.log 2>&1 & wait_port 8091; }
export TOKTV_PROSODY_DATA="$(pwd)/../target/stubs/prosody" TOKTV_PROSODY_MODULES="$(pwd)/prosody"
mkdir -p "$TOKTV_PROSODY_DATA"
answers 5222 || { nohup prosody --config prosody/prosody.cfg.lua > $LOG/prosody.out 2>&1 & wait_port 5222; }
