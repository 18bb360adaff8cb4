// Stand-in for the Discord desktop client's local IPC socket (the one Rich Presence talks to).
// Not the real client: it only listens, answers the handshake and SET_ACTIVITY, and prints
// every frame it gets as one JSON line on stdout: {"op":N,"data":{...}}.
// Socket path: env DISCORD_IPC_PATH, else computed as the mod does: `discord-ipc-0` in
// $XDG_RUNTIME_DIR, else $TMPDIR, $TMP, $TEMP, else /tmp (Windows: \\.\pipe\discord-ipc-0).
// A child started by a test inherits the test's environment, so both look in the same place.
// Once listening it prints {"listening":"<path>"} first. It refuses to start when something
// already listens there (e.g. a real Discord), and removes a stale socket file otherwise.
// Frames: little-endian int32 opcode, int32 length, UTF-8 JSON.
// Opcodes: 0 handshake, 1 frame, 2 close, 3 ping, 4 pong.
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
  // Is someone (a real Discord) already there? Then leave it alone.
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
