// Заглушка (stand-in) локального IPC-сокета клиента Discord (через него идёт Rich Presence).
// Не настоящий клиент: только слушает, отвечает на рукопожатие и SET_ACTIVITY и печатает
// каждый полученный кадр одной строкой JSON: {"op":N,"data":{...}}.
// Путь сокета: env DISCORD_IPC_PATH, иначе как у мода: `discord-ipc-0` в $XDG_RUNTIME_DIR,
// иначе $TMPDIR, $TMP, $TEMP, иначе /tmp (Windows: \\.\pipe\discord-ipc-0).
// Процесс, запущенный тестом, наследует его окружение, так что оба ищут в одном месте.
// Начав слушать, первой строкой печатает {"listening":"<путь>"}. Не стартует, если там уже
// кто-то слушает (например, настоящий Discord); брошенный файл сокета удаляет.
// Кадры: int32 LE опкод, int32 LE длина, JSON в UTF-8.
// Опкоды: 0 рукопожатие, 1 кадр, 2 закрытие, 3 ping, 4 pong.
'use strict';
const net = require('net');
const fs = require('fs');
const path = require('path');

function ipcPath() {
  if (process.env.DISCORD_IPC_PATH) return process.env.DISCORD_IPC_PATH;
  if (process.platform === 'win32') return '\\\\.\\pipe\\discord-ipc-0';
  const e = process.env;
  const dir = e.XDG_RUNTIME_DIR || e.TMPDIR || e.TMP || e.TEMP || '/tmp';
  return path.join(dir, 'discord-ipc-0');
}

function frame(op, obj) {
  const body = Buffer.from(JSON.stringify(obj), 'utf8');
  const head = Buffer.alloc(8);
  head.writeInt32LE(op, 0);
  head.writeInt32LE(body.length, 4);
  return Buffer.concat([head, body]);
}

function onFrame(sock, st, op, data) {
  console.log(JSON.stringify({ op, data }));
  if (op === 0) {
    if (!data || !data.client_id) {
      sock.end(frame(2, { code: 4000, message: 'Invalid Client ID' }));
      return;
    }
    st.clientId = String(data.client_id);
    sock.write(frame(1, {
      cmd: 'DISPATCH', evt: 'READY', nonce: null,
      data: { v: data.v, config: { api_endpoint: '', environment: 'stand-in' },
        user: { id: '0', username: 'stand-in' } },
    }));
  } else if (op === 1) {
    if (!st.clientId) {
      sock.end(frame(2, { code: 4003, message: 'Not handshaken' }));
      return;
    }
    const cmd = data && data.cmd;
    const nonce = data && data.nonce !== undefined ? data.nonce : null;
    if (cmd === 'SET_ACTIVITY') {
      const args = data.args || {};
      const act = args.activity || null;
      sock.write(frame(1, { cmd, evt: null, nonce,
        data: act ? Object.assign({ application_id: st.clientId }, act) : null }));
    } else {
      sock.write(frame(1, { cmd, evt: 'ERROR', nonce,
        data: { code: 4000, message: 'Unknown command: ' + cmd } }));
    }
  } else if (op === 3) {
    sock.write(frame(4, data));
  } else if (op === 2) {
    sock.end();
  }
}

function serve(p) {
  const open = new Set();
  const server = net.createServer((sock) => {
    open.add(sock);
    sock.on('close', () => open.delete(sock));
    const st = { clientId: null };
    let buf = Buffer.alloc(0);
    sock.on('data', (chunk) => {
      buf = Buffer.concat([buf, chunk]);
      while (buf.length >= 8) {
        const op = buf.readInt32LE(0);
        const len = buf.readInt32LE(4);
        if (buf.length < 8 + len) break;
        let data;
        try {
          data = JSON.parse(buf.subarray(8, 8 + len).toString('utf8'));
        } catch (e) {
          sock.end(frame(2, { code: 1003, message: 'Bad payload' }));
          return;
        }
        buf = buf.subarray(8 + len);
        onFrame(sock, st, op, data);
      }
    });
    sock.on('error', () => {});
  });
  server.listen(p, () => console.log(JSON.stringify({ listening: p })));
  const stop = () => {
    server.close(() => process.exit(0));
    for (const s of open) s.destroy();
  };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
}

const p = ipcPath();
if (process.platform === 'win32' || !fs.existsSync(p)) {
  serve(p);
} else {
  // Там уже кто-то (настоящий Discord)? Тогда не трогаем.
  const probe = net.connect(p);
  probe.on('connect', () => {
    console.error('discord-ipc: ' + p + ' is already in use');
    process.exit(1);
  });
  probe.on('error', () => {
    fs.unlinkSync(p);
    serve(p);
  });
}
