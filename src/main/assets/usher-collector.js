// The Shell's collector: runs at document start in the Package's top frame and speaks to the
// Shell over window.__usherAnalytics. It says hello, takes the Shell's config, sends page views
// and clicks while autocapture is on, and full snapshots of the page, with the masked elements'
// text hidden, while the config says record.
(function () {
  'use strict';
  var channel = window.__usherAnalytics;
  if (!channel || typeof channel.postMessage !== 'function') return;
  var config = { autocapture: false, record: false, epoch: -1, masks: [] };
  var recorded = -1;
  var pageviewSent = false;
  var pageviewId = Math.random().toString(36).slice(2) + Date.now().toString(36);
  var nextId = 1;

  function send(message) {
    message.v = 1;
    try { channel.postMessage(JSON.stringify(message)); } catch (e) { /* the Shell is gone */ }
  }

  function page() {
    return {
      $current_url: location.href, $host: location.host, $pathname: location.pathname,
      title: document.title, $viewport_width: innerWidth, $viewport_height: innerHeight,
      $screen_width: screen.width, $screen_height: screen.height, $pageview_id: pageviewId
    };
  }

  function masked(el) {
    for (var i = 0; i < config.masks.length; i++) {
      try { if (el.closest && el.closest(config.masks[i])) return true; } catch (e) { /* a bad selector */ }
    }
    return false;
  }

  function chain(el) {
    var parts = [];
    for (; el && el.nodeType === 1 && parts.length < 10; el = el.parentElement) {
      var part = el.tagName.toLowerCase();
      if (el.id) part += ':attr_id="' + el.id + '"';
      parts.push(part);
    }
    return parts.join(';');
  }

  function node(n, depth, hidden) {
    var id = nextId++;
    if (n.nodeType === 3) {
      var text = n.textContent;
      return { type: 3, id: id, textContent: hidden ? text.replace(/\S/g, '*') : text };
    }
    if (n.nodeType === 9) return { type: 0, id: id, childNodes: children(n, depth, hidden) };
    if (n.nodeType !== 1) return null;
    var attributes = {};
    for (var i = 0; i < n.attributes.length; i++) attributes[n.attributes[i].name] = n.attributes[i].value;
    var hide = hidden || masked(n);
    if (hide && 'value' in attributes) attributes.value = '*';
    return { type: 2, id: id, tagName: n.tagName.toLowerCase(), attributes: attributes,
      childNodes: n.tagName === 'SCRIPT' ? [] : children(n, depth, hide) };
  }

  function children(n, depth, hidden) {
    var out = [];
    if (depth > 400) return out;
    for (var c = n.firstChild; c; c = c.nextSibling) {
      var s = node(c, depth + 1, hidden);
      if (s) out.push(s);
    }
    return out;
  }

  function snapshot() {
    if (!config.record || !document.documentElement) return;
    recorded = config.epoch;
    nextId = 1;
    var now = Date.now();
    send({ t: 'snapshot', epoch: config.epoch, events: [
      { type: 4, timestamp: now, data: { href: location.href, width: innerWidth, height: innerHeight } },
      { type: 2, timestamp: now, data: { node: node(document, 0, false), initialOffset: { left: 0, top: 0 } } }
    ] });
  }

  function pageview() {
    if (!config.autocapture || pageviewSent || document.readyState === 'loading') return;
    pageviewSent = true;
    send({ t: 'event', event: '$pageview', properties: page() });
  }

  function listen(handler) {
    if (typeof channel.addEventListener === 'function') channel.addEventListener('message', handler);
    else channel.onmessage = handler;
  }

  listen(function (event) {
    var message;
    try { message = JSON.parse(event.data); } catch (e) { return; }
    if (!message || message.t !== 'config') return;
    config = {
      autocapture: message.autocapture === true, record: message.record === true,
      epoch: typeof message.epoch === 'number' ? message.epoch : -1,
      masks: Array.isArray(message.masks) ? message.masks : []
    };
    pageview();
    if (config.record && recorded !== config.epoch && document.readyState !== 'loading') snapshot();
  });

  document.addEventListener('DOMContentLoaded', function () {
    pageview();
    if (config.record && recorded !== config.epoch) snapshot();
  });

  document.addEventListener('click', function (event) {
    var el = event.target;
    if (!config.autocapture || !el || el.nodeType !== 1) return;
    var properties = page();
    properties.$event_type = 'click';
    properties.$elements_chain = chain(el);
    if (!masked(el)) properties.$el_text = (el.textContent || '').trim().slice(0, 400);
    send({ t: 'event', event: '$autocapture', properties: properties });
  }, true);

  send({ t: 'hello' });
})();
