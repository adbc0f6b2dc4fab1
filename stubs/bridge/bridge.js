/*
 * Stand-in for the bridge's own script (not the real one, which can't be had here).
 * It answers the bridge API as localContent(path, params) from the stand-in catalog
 * (catalog.json). The same file runs in the app's StandaloneEngine, packaged as an app asset by
 * the build, and in stubs/bridge/server.js. Plain ES5, for Rhino's interpreter.
 *
 * Its host hands it `host` with three calls:
 *   host.asset(name)              -> the text of a file beside the script (catalog.json)
 *   host.openMedia(address)       -> JSON text {"token": ..., "total": bytes} for a media address
 *   host.recommendationProfile()  -> JSON text of the viewer's profile, or "" where there is none
 */
var catalogData = null;

function catalog() {
  if (!catalogData) catalogData = JSON.parse(String(host.asset('catalog.json')));
  return catalogData;
}

function fail(status, message) {
  return { status: status, type: 'application/json; charset=utf-8', data: JSON.stringify({ error: message }) };
}

function each(list, action) {
  for (var i = 0; list && i < list.length; i++) action(list[i], i);
}

function select(list, test) {
  var out = [];
  each(list, function (item) { if (test(item)) out.push(item); });
  return out;
}

function splitTags(value) {
  return select(String(value || '').split(/[ ·,#]+/), function (tag) { return tag.length > 0; });
}

function findSeries(id) {
  return select(catalog().series, function (s) { return s.id === String(id); })[0] || null;
}

function seriesJson(s) {
  return {
    id: s.id, title: s.title, cover: catalog().cdn + '/covers/' + s.id + '.png', description: s.description,
    badge: s.badge, tags: s.tags.join(' · '), contentType: s.contentType
  };
}

function pageNumber(value) {
  var page = value === undefined || value === '' ? 1 : Number(value);
  return page >= 1 && Math.floor(page) === page ? page : null;
}

function paged(list, params, size) {
  var page = pageNumber(params.page);
  if (page === null) return fail(400, 'page must be a whole number from 1');
  var per = size || catalog().pageSize;
  var items = [];
  each(list.slice((page - 1) * per, page * per), function (s) { items.push(seriesJson(s)); });
  return { items: items, pagination: { page: page, pageSize: per, total: list.length, totalPages: Math.ceil(list.length / per) } };
}

function byScore(score) {
  return function (a, b) { return score(b) - score(a) || (a.id < b.id ? -1 : a.id > b.id ? 1 : 0); };
}

function profile() {
  var text = String(host.recommendationProfile() || '');
  return text ? JSON.parse(text) : null;
}

function recommend(params) {
  var viewer = profile();
  var preferences = (viewer && viewer.preferences) || {};
  var mode = preferences.recommendationMode || 'mixed';
  var resetAt = Number(preferences.recommendationResetAt || 0);
  var liked = {};
  function like(tags, weight) { each(splitTags(tags), function (tag) { liked[tag] = (liked[tag] || 0) + weight; }); }
  if (viewer) {
    each(viewer.recommendationSignals, function (signal) {
      if (Number(signal.updatedAt || 0) < resetAt) return;
      like(signal.tags, signal.watchMs / 60000 + (signal.completed ? 2 : 0) - 2 * (signal.skips || 0));
    });
    each(viewer.favorites, function (favorite) {
      if (Number(favorite.updatedAt || 0) >= resetAt) like(favorite.tags, 3);
    });
  }
  var list = select(catalog().series, function (s) { return mode === 'mixed' || s.contentType === mode; });
  list.sort(byScore(function (s) {
    var score = s.plays / 10000;
    each(s.tags, function (tag) { score += liked[tag] || 0; });
    return score;
  }));
  return paged(list, params);
}

function search(params) {
  var query = String(params.q || '').replace(/^\s+|\s+$/g, '').toLowerCase();
  if (!query) return fail(400, 'q is required');
  return paged(select(catalog().series, function (s) {
    return (s.title + ' ' + s.tags.join(' ') + ' ' + s.description).toLowerCase().indexOf(query) >= 0;
  }), params);
}

function findType(id) {
  return select(catalog().contentTypes, function (t) { return t.id === id; })[0] || null;
}

function categoryTags(params) {
  if (params.type === undefined) {
    var types = [];
    each(catalog().contentTypes, function (t) { types.push({ id: t.id, name: t.name }); });
    return { types: types };
  }
  var type = findType(params.type);
  if (!type) return fail(404, 'unknown type ' + params.type);
  var tags = [];
  each(type.tags, function (tag) { tags.push({ id: tag, name: tag }); });
  return { type: type.id, tags: tags };
}

function categoryList(params) {
  var type = findType(params.type);
  if (!type) return fail(404, 'unknown type ' + params.type);
  var tag = params.tag || '';
  return paged(select(catalog().series, function (s) {
    return s.contentType === type.id && (!tag || s.tags.indexOf(tag) >= 0);
  }), params);
}

function rankTypes() {
  var types = [];
  each(catalog().rankTypes, function (r) { types.push({ id: r.id, name: r.name }); });
  return { types: types };
}

function rankList(params) {
  var rank = select(catalog().rankTypes, function (r) { return r.id === params.type; })[0];
  if (!rank) return fail(404, 'unknown rank type ' + params.type);
  var list = catalog().series.slice();
  list.sort(byScore(function (s) { return s[rank.sort]; }));
  return paged(list, params);
}

function episodes(s) {
  var out = [];
  for (var n = 1; n <= s.episodes; n++) out.push({ id: s.id + 'e' + n, number: n, title: '第 ' + n + ' 集' });
  return out;
}

function detail(id) {
  var s = findSeries(id);
  if (!s) return fail(404, 'unknown series ' + id);
  var json = seriesJson(s);
  json.episodes = episodes(s);
  return json;
}

function related(id, params) {
  var s = findSeries(id);
  if (!s) return fail(404, 'unknown series ' + id);
  var limit = pageNumber(params.limit || '16');
  if (limit === null) return fail(400, 'limit must be a whole number from 1');
  function shared(other) { return select(other.tags, function (tag) { return s.tags.indexOf(tag) >= 0; }).length; }
  var list = select(catalog().series, function (o) { return o.id !== s.id && (o.contentType === s.contentType || shared(o) > 0); });
  list.sort(byScore(function (o) { return shared(o) * 100000 + o.plays; }));
  return paged(list, params, limit);
}

// The episode and its series, or the error answer.
function findEpisode(id, seriesId) {
  var s = findSeries(seriesId);
  if (!s) return { error: fail(404, 'unknown series ' + seriesId) };
  var match = /^(.+)e(\d+)$/.exec(String(id));
  if (!match || match[1] !== s.id || Number(match[2]) < 1 || Number(match[2]) > s.episodes) {
    return { error: fail(404, 'unknown episode ' + id) };
  }
  return { series: s, number: Number(match[2]) };
}

function qualitiesOf(s) {
  return select(catalog().qualities, function (q) { return !s.qualities || s.qualities.indexOf(q.key) >= 0; });
}

function qualities(id, params) {
  var found = findEpisode(id, params.seriesId);
  if (found.error) return found.error;
  return { episodeId: String(id), qualities: qualitiesOf(found.series) };
}

function stream(id, params) {
  var found = findEpisode(id, params.seriesId);
  if (found.error) return found.error;
  if (!select(qualitiesOf(found.series), function (q) { return q.key === params.quality; }).length) {
    return fail(400, 'unknown quality ' + params.quality);
  }
  var media = JSON.parse(String(host.openMedia(catalog().cdn + '/media/' + id + '.mp4')));
  var total = Number(media.total), start = 0, end = total - 1, status = 200;
  var headers = { 'Accept-Ranges': 'bytes' };
  if (params.range) {
    var range = /^bytes=(\d*)-(\d*)$/.exec(String(params.range));
    if (!range || (range[1] === '' && range[2] === '')) return fail(416, 'bad range ' + params.range);
    if (range[1] === '') {
      start = Math.max(0, total - Number(range[2]));
    } else {
      start = Number(range[1]);
      if (range[2] !== '') end = Math.min(Number(range[2]), total - 1);
    }
    if (start > end) return fail(416, 'range not satisfiable');
    status = 206;
    headers['Content-Range'] = 'bytes ' + start + '-' + end + '/' + total;
  }
  return { status: status, type: 'video/mp4', nativeToken: String(media.token), start: start, end: end, headers: headers };
}

function localContent(path, params) {
  params = params || {};
  var parts = String(path).split('/');
  // parts[0] is the empty text before the leading "/".
  if (path === '/health') return { service: 'zennelin-custom-bridge', ok: true, series: catalog().series.length };
  if (parts[1] !== 'api') return fail(404, 'no route ' + path);
  var route = parts.slice(2).join('/');
  if (route === 'recommend') return recommend(params);
  if (route === 'search') return search(params);
  if (route === 'category/tags') return categoryTags(params);
  if (route === 'category/list') return categoryList(params);
  if (route === 'rank/types') return rankTypes();
  if (route === 'rank/list') return rankList(params);
  var id = decodeURIComponent(parts[3] || '');
  if (parts[2] === 'series' && parts.length === 4) return detail(id);
  if (parts[2] === 'series' && parts[4] === 'related' && parts.length === 5) return related(id, params);
  if (parts[2] === 'episodes' && parts[4] === 'qualities' && parts.length === 5) return qualities(id, params);
  if (parts[2] === 'episodes' && parts[4] === 'stream' && parts.length === 5) return stream(id, params);
  return fail(404, 'no route ' + path);
}

if (typeof module !== 'undefined') module.exports = { localContent: localContent };
