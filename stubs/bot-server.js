// Заглушка (stand-in) бот-сервера: настоящий бот-сервер управляет ботами на игровых серверах,
// здесь он не воссоздаётся. Этот скрипт — простая замена для мода (BotApi): держит ботов из своего
// файла настроек, двигает их по присланному вводу (без мира и физики, кроме прыжка), хранит флаг
// трансляции вида, отдаёт кадр — маленькую PNG-картинку 64x36, посчитанную из состояния бота,
// записывает строки чата и печатает всё, что получает.
//
// Запуск: node bot-server.js
// Настройки: bot-server.json рядом со скриптом ({"port": 8765, "bots": [{"id", "username", x, y, z,
// yaw, pitch, health, food}]}); другой файл настроек — переменная окружения BOT_SERVER_CONFIG
// (для тестов); порт можно переопределить переменной BOT_SERVER_PORT. Слушает только 127.0.0.1.
//
// HTTP (JSON):
//   GET    /api/state                   — {bots: [{id, username, status, statusText, viewActive,
//                                           hasStats, health, food, x, y, z, yaw, pitch, hotbar,
//                                           attacks, uses}]}
//   POST   /api/bots/:id/input          — {forward, back, left, right, jump, sneak, sprint,
//                                           dx, dy, attack, use, hotbar}
//   POST   /api/bots/:id/view           — {on}
//   GET    /api/bots/:id/frame?known=N  — {version, image}: image (base64 PNG) только когда версия
//                                           не N; при выключенной трансляции — {version: -1}
//   POST   /api/bots/:id/chat           — {text}: строка чата или команда, если начинается с "/"
//   GET    /api/bots/:id/chat           — {lines: [...]} записанные строки
//   DELETE /api/bots/:id                — удалить бота (админ-вызов)
// Неизвестный бот — 404 {error}.
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');

const configPath = process.env.BOT_SERVER_CONFIG || path.join(__dirname, 'bot-server.json');
const settings = JSON.parse(fs.readFileSync(configPath, 'utf8'));
const port = Number(process.env.BOT_SERVER_PORT || settings.port || 8765);

const TICK_MS = 50;
const GROUND = {};
const bots = new Map();
for (const b of settings.bots || []) {
    const bot = {
        id: String(b.id), username: String(b.username || b.id),
        x: +b.x || 0, y: b.y === undefined ? 64 : +b.y, z: +b.z || 0,
        yaw: +b.yaw || 0, pitch: +b.pitch || 0,
        health: b.health === undefined ? 20 : +b.health, food: b.food === undefined ? 20 : +b.food,
        vy: 0, hotbar: 0, attacks: 0, uses: 0, viewActive: false,
        input: {}, chat: [], version: 0, frame: null, frameVersion: -1,
    };
    GROUND[bot.id] = bot.y;
    bots.set(bot.id, bot);
}

function log(...a) { console.log('[bot-server]', ...a); }

function publicBot(b) {
    return {
        id: b.id, username: b.username, status: 'online', statusText: 'в игре',
        viewActive: b.viewActive, hasStats: true, health: b.health, food: b.food,
        x: round(b.x), y: round(b.y), z: round(b.z), yaw: round(b.yaw), pitch: round(b.pitch),
        hotbar: b.hotbar, attacks: b.attacks, uses: b.uses,
    };
}

function round(v) { return Math.round(v * 1000) / 1000; }

function changed(b) { b.version++; }

// Ввод держится до следующего: каждый тик бот идёт по зажатым клавишам относительно взгляда.
function tick() {
    for (const b of bots.values()) {
        const i = b.input;
        const before = b.x + ',' + b.y + ',' + b.z;
        let f = (i.forward ? 1 : 0) - (i.back ? 1 : 0);
        let s = (i.right ? 1 : 0) - (i.left ? 1 : 0);
        if (f || s) {
            const speed = i.sneak ? 0.065 : (i.sprint && f > 0 ? 0.28 : 0.215);
            const len = Math.hypot(f, s);
            f /= len; s /= len;
            const r = b.yaw * Math.PI / 180;
            // Как в игре: yaw 0 смотрит на +Z, вправо — это −X.
            b.x += (-Math.sin(r) * f - Math.cos(r) * s) * speed;
            b.z += (Math.cos(r) * f - Math.sin(r) * s) * speed;
        }
        const ground = GROUND[b.id];
        if (i.jump && b.y <= ground) b.vy = 0.42;
        if (b.y > ground || b.vy > 0) {
            b.y += b.vy;
            b.vy -= 0.08;
            if (b.y <= ground) { b.y = ground; b.vy = 0; }
        }
        if (before !== b.x + ',' + b.y + ',' + b.z) changed(b);
    }
}
setInterval(tick, TICK_MS);

function applyInput(b, i) {
    const keys = {
        forward: !!i.forward, back: !!i.back, left: !!i.left, right: !!i.right,
        jump: !!i.jump, sneak: !!i.sneak, sprint: !!i.sprint,
    };
    if (JSON.stringify(keys) !== JSON.stringify(b.input) || i.attack || i.use || i.hotbar >= 0)
        log('ввод', b.username + ':', JSON.stringify(i));
    b.input = keys;
    const dx = +i.dx || 0, dy = +i.dy || 0;
    if (dx || dy) {
        b.yaw = ((b.yaw + dx) % 360 + 540) % 360 - 180;
        b.pitch = Math.max(-90, Math.min(90, b.pitch + dy));
        changed(b);
    }
    const hb = Number.isInteger(i.hotbar) ? i.hotbar : -1;
    if (hb >= 0 && hb <= 8 && hb !== b.hotbar) { b.hotbar = hb; changed(b); }
    if (i.attack) { b.attacks++; changed(b); }
    if (i.use) { b.uses++; changed(b); }
}

// ── кадр: минимальный PNG ────────────────────────────────────────────────────

const CRC_TABLE = (() => {
    const t = new Int32Array(256);
    for (let n = 0; n < 256; n++) {
        let c = n;
        for (let k = 0; k < 8; k++) c = c & 1 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
        t[n] = c;
    }
    return t;
})();

function crc32(buf) {
    let c = -1;
    for (let i = 0; i < buf.length; i++) c = CRC_TABLE[(c ^ buf[i]) & 0xFF] ^ (c >>> 8);
    return (c ^ -1) >>> 0;
}

function chunk(type, data) {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    const td = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(crc32(td));
    return Buffer.concat([len, td, crc]);
}

/** RGB-картинка w×h из функции цвета (x, y) → [r, g, b]. */
function png(w, h, color) {
    const raw = Buffer.alloc((w * 3 + 1) * h);
    for (let y = 0; y < h; y++) {
        const row = y * (w * 3 + 1);
        raw[row] = 0; // фильтр None
        for (let x = 0; x < w; x++) {
            const c = color(x, y);
            raw.set(c, row + 1 + x * 3);
        }
    }
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(w, 0);
    ihdr.writeUInt32BE(h, 4);
    ihdr[8] = 8; ihdr[9] = 2; // 8 бит, RGB
    return Buffer.concat([
        Buffer.from([0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A]),
        chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0)),
    ]);
}

const W = 64, H = 36;

/** Вид «глазами бота»: горизонт по наклону, солнце по повороту, полосы земли по координатам. */
function render(b) {
    const horizon = Math.round(H / 2 - b.pitch / 90 * (H / 2)); // вниз (pitch > 0) — больше земли
    const sunX = Math.round(((-b.yaw + 180) % 360 + 360) % 360 / 360 * W * 4) - W * 2 + W / 2;
    const eye = b.y - GROUND[b.id];
    return png(W, H, (x, y) => {
        if (y >= H - 3) { // хотбар: 9 ячеек, выбранная светлая
            const slot = Math.floor((x - 5) / 6);
            if (x < 5 || slot > 8) return [20, 20, 20];
            return slot === b.hotbar ? [240, 240, 240] : [90, 90, 90];
        }
        if (y < horizon - Math.round(eye * 4)) {
            if (Math.abs(x - sunX) < 3 && Math.abs(y - 6) < 3) return [255, 230, 90];
            return [110, 160, 255 - y * 2];
        }
        // полосы на земле сдвигаются при ходьбе
        const stripe = Math.floor(b.x * 2 + b.z * 2 + (y - horizon)) & 1;
        const hit = (b.attacks + b.uses) % 2 ? 40 : 0;
        return stripe ? [70 + hit, 130, 50] : [90 + hit, 150, 60];
    });
}

function frameOf(b, known) {
    if (!b.viewActive) return { version: -1 };
    if (b.frameVersion !== b.version) {
        b.frame = render(b).toString('base64');
        b.frameVersion = b.version;
    }
    if (known === b.version) return { version: b.version };
    return { version: b.version, image: b.frame };
}

// ── HTTP ──────────────────────────────────────────────────────────────────

function send(res, code, obj) {
    const body = JSON.stringify(obj);
    res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(body);
}

function readBody(req) {
    return new Promise((resolve) => {
        let data = '';
        req.setEncoding('utf8');
        req.on('data', (d) => { data += d; });
        req.on('end', () => {
            try { resolve(data ? JSON.parse(data) : {}); } catch (e) { resolve(null); }
        });
    });
}

const server = http.createServer(async (req, res) => {
    const url = new URL(req.url, 'http://127.0.0.1');
    const body = req.method === 'POST' ? await readBody(req) : {};
    if (body === null) return send(res, 400, { error: 'bad json' });
    // Частые запросы (состояние, кадры, ввод без перемен) не печатаются.
    if (req.method !== 'GET' && !/\/(input|chat)$/.test(url.pathname))
        log(req.method, url.pathname, JSON.stringify(body));

    if (req.method === 'GET' && url.pathname === '/api/state')
        return send(res, 200, { bots: [...bots.values()].map(publicBot) });

    const m = url.pathname.match(/^\/api\/bots\/([^/]+)(?:\/(input|view|frame|chat))?$/);
    if (!m) return send(res, 404, { error: 'not found' });
    const id = decodeURIComponent(m[1]);
    const b = bots.get(id);
    if (!b) return send(res, 404, { error: 'бот не найден: ' + id });
    const what = m[2] || '';
    const route = req.method + ' ' + what;

    if (route === 'DELETE ') {
        bots.delete(id);
        return send(res, 200, { ok: true });
    }
    if (route === 'POST input') {
        applyInput(b, body);
        return send(res, 200, { ok: true });
    }
    if (route === 'POST view') {
        if (b.viewActive !== !!body.on) { b.viewActive = !!body.on; changed(b); }
        return send(res, 200, { ok: true, viewActive: b.viewActive });
    }
    if (route === 'GET frame') {
        const k = url.searchParams.get('known');
        return send(res, 200, frameOf(b, k === null ? -1 : Number(k)));
    }
    if (route === 'POST chat') {
        const text = String(body.text || '');
        if (!text) return send(res, 400, { error: 'пустая строка' });
        b.chat.push(text);
        log((text.startsWith('/') ? 'команда ' : 'чат ') + b.username + ':', text);
        return send(res, 200, { ok: true });
    }
    if (route === 'GET chat') return send(res, 200, { lines: b.chat });
    return send(res, 405, { error: 'method not allowed' });
});

server.listen(port, '127.0.0.1', () => {
    log('слушает http://127.0.0.1:' + server.address().port + ', ботов: ' + bots.size);
});
