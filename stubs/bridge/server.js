#!/usr/bin/env node
/*
 * Stand-in for the outside servers the app talks to (not the real ones, which can't be had here):
 *  - the bridge backend: the bridge API answered by bridge.js over catalog.json, with Range
 *    handling for streams;
 *  - its content upstream, which also serves standalone mode as its CDN: covers (/covers/{id}.png,
 *    one plain colour each) and media bytes (/media/{episodeId}.mp4, made from the episode and the
 *    offset, sized by the catalog);
 *  - the remote sync server: /api/sync/handshake, /api/sync/push, /api/sync/pull behind a Bearer
 *    key, and the legacy /api/history list built from the history events it holds.
 * Listens on 127.0.0.1 only. Events live in memory; each start has a new instance id.
 *
 *   node stubs/bridge/server.js [--port 8788] [--key tv-sync]   (or PORT and SYNC_KEY)
 */
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');
const zlib = require('zlib');

function option(name, env, fallback) {
  const at = process.argv.indexOf('--' + name);
  return at > 0 ? process.argv[at + 1] : process.env[env] || fallback;
}
const port = Number(option('port', 'PORT', '8788'));
const syncKey = option('key', 'SYNC_KEY', 'tv-sync');
const instanceId = crypto.randomUUID();
let origin = 'http://127.0.0.1:' + port;

const catalogFile = JSON.parse(fs.readFileSync(path.join(__dirname, 'catalog.json'), 'utf8'));

global.host = {
  asset: (name) => {
    if (name !== 'catalog.json') throw new Error('no asset ' + name);
    return JSON.stringify(Object.assign({}, catalogFile, { cdn: origin }));
  },
  openMedia: (address) => JSON.stringify({ token: address, total: mediaSize(new URL(address).pathname) }),
  recommendationProfile: () => '',
};
const bridge = require('./bridge.js');

// ---- media and covers ----
function mediaSeries(pathname) {
  const match = /^\/media\/(.+)e(\d+)\.mp4$/.exec(pathname);
  const series = match && catalogFile.series.find((s) => s.id === match[1]);
  return series && Number(match[2]) >= 1 && Number(match[2]) <= series.episodes ? series : null;
}
function mediaSize(pathname) {
  const series = mediaSeries(pathname);
  if (!series) throw new Error('no media ' + pathname);
  return series.mediaBytes;
}
function mediaBytes(pathname, start, end) {
  const seed = crypto.createHash('sha256').update(pathname).digest()[0];
  const out = Buffer.alloc(end - start + 1);
  for (let i = 0; i < out.length; i++) {
    const offset = start + i;
    out[i] = (seed + offset * 7 + Math.floor(offset / 4096)) & 0xff;
  }
  return out;
}

const crcTable = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buffer) {
  let c = 0xffffffff;
  for (const byte of buffer) c = crcTable[(c ^ byte) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, data) {
  const head = Buffer.alloc(4);
  head.writeUInt32BE(data.length);
  const body = Buffer.concat([Buffer.from(type), data]);
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(crc32(body));
  return Buffer.concat([head, body, crc]);
}
function coverPng(color, width = 90, height = 120) {
  const rgb = [1, 3, 5].map((i) => parseInt(color.slice(i, i + 2), 16));
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array(width).fill(rgb).flat())]);
  const header = Buffer.alloc(13);
  header.writeUInt32BE(width, 0);
  header.writeUInt32BE(height, 4);
  header.set([8, 2, 0, 0, 0], 8);
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(height).fill(row)))),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

// ---- sync ----
const events = []; // {seq, event}
function authorized(request) {
  return request.headers.authorization === 'Bearer ' + syncKey;
}
function storeEvent(event) {
  const known = events.find((e) => e.event.id === event.id);
  if (known) return known.event;
  events.push({ seq: events.length + 1, event });
  return event;
}
function historyItems() {
  const latest = new Map();
  for (const { event } of events) {
    if (event.kind !== 'history' || event.key === '*') continue;
    const current = latest.get(event.key);
    if (!current || event.at > current.at || (event.at === current.at && event.deviceId > current.deviceId)) latest.set(event.key, event);
  }
  return [...latest.values()]
    .filter((event) => event.op === 'set' && event.value)
    .map((event) => Object.assign({}, event.value, { updatedAt: event.at }))
    .sort((a, b) => b.updatedAt - a.updatedAt);
}
function sync(request, url, body) {
  if (!authorized(request)) return [401, { error: 'unauthorized: wrong or missing sync key' }];
  if (url.pathname === '/api/sync/handshake') return [200, { protocolVersion: 1, instanceId, serverTime: Date.now() }];
  if (url.pathname === '/api/sync/push' && request.method === 'POST') {
    let json;
    try { json = JSON.parse(body || '{}'); } catch (e) { return [400, { error: 'body is not JSON' }]; }
    if (json.instanceId && json.instanceId !== instanceId) return [409, { error: 'remote instance changed: ' + instanceId }];
    if (!Array.isArray(json.events)) return [400, { error: 'events must be a list' }];
    const stored = json.events.filter((e) => e && e.id && e.kind && e.key && e.deviceId).map(storeEvent);
    return [200, { instanceId, acked: stored.map((e) => e.id), events: stored, serverTime: Date.now() }];
  }
  if (url.pathname === '/api/sync/pull') {
    const cursor = Number(url.searchParams.get('cursor') || '0');
    const limit = Number(url.searchParams.get('limit') || '256');
    if (!(cursor >= 0) || !(limit >= 1)) return [400, { error: 'bad cursor or limit' }];
    const page = events.filter((e) => e.seq > cursor).slice(0, limit);
    const next = page.length ? page[page.length - 1].seq : cursor;
    return [200, { instanceId, events: page.map((e) => e.event), cursor: next, hasMore: events.some((e) => e.seq > next), serverTime: Date.now() }];
  }
  return [404, { error: 'no route ' + url.pathname }];
}

// ---- HTTP ----
function send(response, status, type, body, headers) {
  response.writeHead(status, Object.assign({ 'Content-Type': type, 'Content-Length': body.length }, headers || {}));
  response.end(body);
}
function sendJson(response, status, json) {
  send(response, status, 'application/json; charset=utf-8', Buffer.from(JSON.stringify(json)));
}
function serveMedia(request, response, pathname) {
  const total = mediaSize(pathname);
  const range = /^bytes=(\d*)-(\d*)$/.exec(request.headers.range || '');
  if (!range) return send(response, 200, 'video/mp4', mediaBytes(pathname, 0, total - 1), { 'Accept-Ranges': 'bytes' });
  const start = range[1] === '' ? Math.max(0, total - Number(range[2])) : Number(range[1]);
  const end = range[1] !== '' && range[2] !== '' ? Math.min(Number(range[2]), total - 1) : total - 1;
  if (start > end) return sendJson(response, 416, { error: 'range not satisfiable' });
  send(response, 206, 'video/mp4', mediaBytes(pathname, start, end), {
    'Accept-Ranges': 'bytes', 'Content-Range': `bytes ${start}-${end}/${total}`,
  });
}
function serveBridge(request, response, url) {
  const params = Object.fromEntries(url.searchParams);
  if (request.headers.range) params.range = request.headers.range;
  const result = bridge.localContent(url.pathname, params);
  if (result.status === undefined) return sendJson(response, 200, result);
  if (result.nativeToken !== undefined) {
    const pathname = new URL(result.nativeToken).pathname;
    return send(response, result.status, result.type, mediaBytes(pathname, result.start, result.end), result.headers);
  }
  send(response, result.status, result.type, Buffer.from(result.data || ''), result.headers);
}

const server = http.createServer((request, response) => {
  let body = '';
  request.on('data', (part) => { body += part; });
  request.on('end', () => {
    const url = new URL(request.url, origin);
    try {
      const cover = /^\/covers\/(.+)\.png$/.exec(url.pathname);
      if (cover) {
        const series = catalogFile.series.find((s) => s.id === cover[1]);
        if (!series) return sendJson(response, 404, { error: 'no cover ' + cover[1] });
        return send(response, 200, 'image/png', coverPng(series.color));
      }
      if (url.pathname.startsWith('/media/')) {
        if (!mediaSeries(url.pathname)) return sendJson(response, 404, { error: 'no media ' + url.pathname });
        return serveMedia(request, response, url.pathname);
      }
      if (url.pathname.startsWith('/api/sync/')) {
        const [status, json] = sync(request, url, body);
        return sendJson(response, status, json);
      }
      if (url.pathname === '/api/history') return sendJson(response, 200, { items: historyItems() });
      serveBridge(request, response, url);
    } catch (error) {
      sendJson(response, 500, { error: String(error.message || error) });
    }
  });
});
server.listen(port, '127.0.0.1', () => {
  origin = 'http://127.0.0.1:' + server.address().port;
  console.log('stand-in bridge listening on ' + origin);
});
