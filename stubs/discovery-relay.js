// Заглушка (stand-in) discovery-relay: место, где сервер объявляет свой адрес,
// а клиент (KarenDiscovery) его находит и проверяет подпись. Простая замена на
// 127.0.0.1, не настоящий relay.
//
// При старте создаёт ключ Ed25519 и пишет karen-discovery.json {topic, pub}
// (pub — 64 hex-символа, сырой 32-байтный открытый ключ) в папку конфигов игры:
// env RELAY_CONFIG_DIR или первый аргумент; без неё только печатает pub.
// Порт: env RELAY_PORT, по умолчанию 8767. Тема файла: env RELAY_TOPIC, по умолчанию karen-auth.
//
// Протокол (JSON):
//   POST /announce {topic, url} → {ok: true}; topic — [A-Za-z0-9._-]{1,64}, url — http(s)://...
//        relay запоминает адрес темы (последнее объявление побеждает);
//   GET /<topic> → {topic, url, sig}, 404 если объявлений не было;
//        sig — hex подписи Ed25519 над UTF-8 строкой topic + "\n" + url.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const port = Number(process.env.RELAY_PORT || 8767);
const topic = process.env.RELAY_TOPIC || 'karen-auth';
const configDir = process.env.RELAY_CONFIG_DIR || process.argv[2];

const { publicKey, privateKey } = crypto.generateKeyPairSync('ed25519');
// DER SubjectPublicKeyInfo ключа Ed25519 кончается сырыми 32 байтами ключа
const pub = publicKey.export({ type: 'spki', format: 'der' }).subarray(-32).toString('hex');

const announced = {}; // тема → {topic, url, sig}

function reply(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', c => { if (raw.length < 65536) raw += c; });
  req.on('end', () => {
    if (req.method === 'POST' && req.url === '/announce') {
      let b;
      try { b = JSON.parse(raw); } catch (e) { return reply(res, 400, { error: 'неверный JSON' }); }
      const t = String((b && b.topic) || ''), url = String((b && b.url) || '');
      if (!/^[A-Za-z0-9._-]{1,64}$/.test(t) || !/^https?:\/\/\S+$/.test(url))
        return reply(res, 400, { error: 'нужны topic и url' });
      const sig = crypto.sign(null, Buffer.from(t + '\n' + url, 'utf8'), privateKey).toString('hex');
      if (!announced[t] || announced[t].url !== url) console.log('объявлен ' + t + ' → ' + url);
      announced[t] = { topic: t, url, sig };
      return reply(res, 200, { ok: true });
    }
    const t = req.url.split('?')[0].slice(1);
    if (req.method === 'GET' && announced[t]) return reply(res, 200, announced[t]);
    reply(res, 404, { error: 'нет объявления' });
  });
});

server.listen(port, '127.0.0.1', () => {
  console.log('discovery-relay (заглушка) на http://127.0.0.1:' + port + ', pub ' + pub);
  if (configDir) {
    fs.mkdirSync(configDir, { recursive: true });
    fs.writeFileSync(path.join(configDir, 'karen-discovery.json'), JSON.stringify({ topic, pub }, null, 2));
    console.log('записан ' + path.join(configDir, 'karen-discovery.json'));
  }
});
