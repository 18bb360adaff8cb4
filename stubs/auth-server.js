// Заглушка (stand-in) auth-сервера панели: вход/регистрация и сервер лицензий.
// Настоящий сервер не воссоздаётся. Это простая замена на 127.0.0.1, которая
// хранит пользователей и токены в файле данных, а как сервер лицензий ВСЕГДА
// отказывает: ключи не активируются и не создаются, подписки и лицензии не
// выдаются, активной подписки не бывает. Оплат нет: заказы в админке — только те,
// что даны в настройках (orders).
//
// Запуск: мод сам запускает `node auth-server.js` в папке backendDir.
// Настройки: auth-server.json рядом со скриптом (или файл из env AUTH_CONFIG):
//   port      — порт (env AUTH_PORT важнее), по умолчанию 8766;
//   admins    — ники админов;
//   dataFile  — файл данных (путь относительно файла настроек);
//   relayUrl, topic — куда объявлять свой адрес (discovery-relay.js); пусто — не объявлять;
//   orders    — заказы для GET /api/admin/orders, отдаются как есть; в поставляемом файле их нет.
//
// API (JSON): GET /health; POST /api/register, /api/login {username,password,hwid}
// → {ok, token, profile}; GET /api/profile (Bearer, 401 если токен неизвестен);
// POST /api/activate {key}; POST /api/me/tamper {kind,detail};
// админам: GET /api/admin/users, GET /api/admin/orders, POST /api/admin/reset-hwid,
// /api/admin/grant, /api/admin/revoke, /api/admin/ban, /api/admin/license, /api/admin/keys.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const cfgPath = process.env.AUTH_CONFIG || path.join(__dirname, 'auth-server.json');
let cfg = {};
try { cfg = JSON.parse(fs.readFileSync(cfgPath, 'utf8')); } catch (e) { console.log('нет настроек ' + cfgPath + ', беру значения по умолчанию'); }
const port = Number(process.env.AUTH_PORT || cfg.port || 8766);
const admins = (cfg.admins || []).map(a => String(a).toLowerCase());
const dataPath = path.resolve(path.dirname(cfgPath), cfg.dataFile || 'auth-server.data.json');

// users: ник в нижнем регистре → запись; tokens: токен → ник в нижнем регистре
let data = { users: {}, tokens: {} };
try { data = JSON.parse(fs.readFileSync(dataPath, 'utf8')); } catch (e) { /* файла ещё нет */ }

function save() {
  const tmp = dataPath + '.tmp';
  fs.writeFileSync(tmp, JSON.stringify(data, null, 2));
  fs.renameSync(tmp, dataPath);
}

function hashPassword(password, salt) {
  salt = salt || crypto.randomBytes(16).toString('hex');
  return salt + ':' + crypto.scryptSync(String(password), salt, 32).toString('hex');
}

function checkPassword(password, stored) {
  const [salt, hash] = stored.split(':');
  const got = Buffer.from(hashPassword(password, salt).split(':')[1], 'hex');
  return crypto.timingSafeEqual(got, Buffer.from(hash, 'hex'));
}

const isAdmin = u => admins.includes(u.username.toLowerCase());

function profileOf(u) {
  // подписок и лицензий нет никогда: сервер лицензий всегда отказывает
  return { username: u.username, uid: u.uid, hwid: u.hwid, createdAt: u.createdAt,
    admin: isAdmin(u), subscriptions: [], licenses: [], botLimit: 0 };
}

function userOfToken(req) {
  const m = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  const u = m && data.users[data.tokens[m[1]]];
  return u && !u.banned ? u : null;
}

function issueToken(u) {
  const token = crypto.randomBytes(24).toString('hex');
  data.tokens[token] = u.username.toLowerCase();
  u.lastSeen = Date.now();
  save();
  return { ok: true, token, profile: profileOf(u) };
}

const REFUSED = 'сервер лицензий отказал: выдача недоступна';

// Каждый обработчик возвращает [код, тело].
const routes = {
  'GET /health': () => [200, { ok: true }],

  'POST /api/register': (req, b) => {
    const name = String(b.username || '').trim();
    if (!/^[A-Za-z0-9_]{3,16}$/.test(name)) return [400, { ok: false, error: 'ник: 3–16 символов, латиница, цифры, _' }];
    if (String(b.password || '').length < 4) return [400, { ok: false, error: 'пароль слишком короткий' }];
    if (data.users[name.toLowerCase()]) return [409, { ok: false, error: 'ник занят' }];
    const u = { username: name, uid: crypto.randomBytes(4).toString('hex'), hwid: String(b.hwid || ''),
      createdAt: Date.now(), password: hashPassword(b.password), banned: false, lastSeen: 0, tamper: [] };
    data.users[name.toLowerCase()] = u;
    return [200, issueToken(u)];
  },

  'POST /api/login': (req, b) => {
    const u = data.users[String(b.username || '').trim().toLowerCase()];
    // неверный ник или пароль: 401 без текста, клиент сам подставит сообщение
    if (!u || !checkPassword(b.password || '', u.password)) return [401, { ok: false }];
    if (u.banned) return [403, { ok: false, error: 'аккаунт заблокирован' }];
    const hwid = String(b.hwid || '');
    if (u.hwid && hwid && u.hwid !== hwid) return [403, { ok: false, error: 'аккаунт привязан к другому устройству' }];
    if (!u.hwid) u.hwid = hwid;
    return [200, issueToken(u)];
  },

  'GET /api/profile': (req, b, u) => {
    u.lastSeen = Date.now();
    save();
    return [200, { ok: true, profile: profileOf(u) }];
  },

  'POST /api/activate': (req, b) => String(b.key || '').trim() === ''
    ? [400, { ok: false, error: 'введи ключ' }]
    : [400, { ok: false, error: 'ключ не найден или недействителен' }],

  'POST /api/me/tamper': (req, b, u) => {
    const t = { kind: String(b.kind || ''), detail: b.detail == null ? '' : String(b.detail), at: Date.now() };
    u.tamper = (u.tamper || []).concat([t]);
    save();
    console.log('tamper от ' + u.username + ': ' + t.kind + ' ' + t.detail);
    return [200, { ok: true }];
  },

  'GET /api/admin/users': () => [200, { ok: true, users: Object.values(data.users).map(u => ({
    username: u.username, uid: u.uid, hwid: u.hwid, createdAt: u.createdAt, admin: isAdmin(u),
    active: false, banned: !!u.banned, botLimit: 0, lastSeen: u.lastSeen || 0, starsSpent: 0,
    subscriptions: [], licenses: [] })) }],

  'GET /api/admin/orders': () => [200, { ok: true, items: cfg.orders || [] }],

  'POST /api/admin/reset-hwid': (req, b, a, t) => { t.hwid = ''; save(); return [200, { ok: true }]; },
  // отзывать нечего: активных подписок нет
  'POST /api/admin/revoke': () => [200, { ok: true }],
  'POST /api/admin/ban': (req, b, a, t) => { t.banned = !!b.banned; save(); return [200, { ok: true }]; },
  'POST /api/admin/grant': () => [403, { ok: false, error: REFUSED }],
  'POST /api/admin/license': () => [403, { ok: false, error: REFUSED }],
  'POST /api/admin/keys': () => [403, { ok: false, error: REFUSED }],
};

function handle(req, b) {
  const route = routes[req.method + ' ' + req.url.split('?')[0]];
  if (!route) return [404, { ok: false, error: 'нет такого метода' }];
  if (!req.url.startsWith('/api/') || req.url.startsWith('/api/register') || req.url.startsWith('/api/login'))
    return route(req, b);
  const u = userOfToken(req);
  if (!u) return [401, { ok: false }];
  if (!req.url.startsWith('/api/admin/')) return route(req, b, u);
  // не админ: 403 без текста
  if (!isAdmin(u)) return [403, { ok: false }];
  let target = null;
  if (req.method === 'POST' && req.url !== '/api/admin/keys') {
    target = data.users[String(b.username || '').toLowerCase()];
    if (!target) return [404, { ok: false, error: 'нет такого пользователя' }];
  }
  return route(req, b, u, target);
}

const server = http.createServer((req, res) => {
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', c => { if (raw.length < 65536) raw += c; });
  req.on('end', () => {
    let code, body;
    try {
      const b = raw ? JSON.parse(raw) : {};
      [code, body] = handle(req, b && typeof b === 'object' ? b : {});
    } catch (e) {
      [code, body] = e instanceof SyntaxError ? [400, { ok: false, error: 'неверный запрос' }] : [500, { ok: false, error: String(e.message) }];
    }
    res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(body));
  });
});

// Объявить свой адрес relay'ю; повторять, чтобы relay, запущенный позже, тоже узнал его.
function announce() {
  const body = JSON.stringify({ topic: cfg.topic, url: 'http://127.0.0.1:' + server.address().port });
  const req = http.request(cfg.relayUrl.replace(/\/+$/, '') + '/announce',
    { method: 'POST', headers: { 'Content-Type': 'application/json' }, timeout: 2000 }, res => res.resume());
  req.on('error', () => {});
  req.on('timeout', () => req.destroy());
  req.end(body);
}

server.listen(port, '127.0.0.1', () => {
  console.log('auth-сервер (заглушка) на http://127.0.0.1:' + server.address().port + ', данные: ' + dataPath);
  if (cfg.relayUrl && cfg.topic) {
    announce();
    setInterval(announce, 5000);
  }
});
