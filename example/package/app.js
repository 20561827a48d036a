// Tells the Shell that the page is ready, then shows the time every second.
var bridge = window.__usherBridge;
if (bridge) bridge.postMessage(JSON.stringify({ v: 1, id: 1, method: 'lifecycle.ready', params: {} }));
setInterval(function () { document.getElementById('time').textContent = new Date().toLocaleTimeString(); }, 1000);
