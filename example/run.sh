#!/usr/bin/env bash
# Starts the backend's replacement (stubs/BackendStub.java) knowing BACKEND_KEY, runs the example app
# under Robolectric against it with APP_KEY, LINK and REFERRER, prints what the app received, and
# stops the replacement. Usage: bash example/run.sh BACKEND_KEY APP_KEY LINK REFERRER
set -euo pipefail
cd "$(dirname "$0")/.."
backend_key=$1 app_key=$2 link=$3 referrer=$4
mkdir -p target
java stubs/BackendStub.java "${PORT:-0}" "$backend_key=pid-example" > target/example-backend.log 2>&1 &
backend=$!
trap 'kill $backend' EXIT
for _ in $(seq 100); do grep -q listening target/example-backend.log && break; sleep 0.2; done
port=$(sed -n 's|.*http://127.0.0.1:\([0-9]*\).*|\1|p' target/example-backend.log)
mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false \
    -Dindixital.endpoint="http://127.0.0.1:$port" -Dexample.key="$app_key" -Dexample.link="$link" -Dexample.referrer="$referrer" \
    2> target/example-mvn.log | grep "^App received"
