#!/usr/bin/env bash
# Запуск мода на заглушках: бот-сервер, ретранслятор discovery и Discord IPC — здесь, auth-сервер мод
# поднимает сам (backendDir "backend" в папке run/ указывает на stubs/). Без DISPLAY игра идёт под Xvfb :99.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
cd "$root"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p run/config
ln -sfn ../stubs run/backend
pids=()
cleanup() { kill "${pids[@]}" 2>/dev/null || true; pkill -f "node auth-server.js" 2>/dev/null || true; }
trap cleanup EXIT
node stubs/bot-server.js & pids+=($!)
RELAY_CONFIG_DIR="$root/run/config" node stubs/discovery-relay.js & pids+=($!)
node stubs/discord-ipc.js & pids+=($!)
if [ -z "${DISPLAY:-}" ]; then
    Xvfb :99 -screen 0 1280x720x24 >/dev/null 2>&1 & pids+=($!)
    export DISPLAY=:99
    sleep 1
fi
cd run
java -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" net.fabricmc.loader.launch.ExampleLauncher --gameDir .
