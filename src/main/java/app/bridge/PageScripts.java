/*
 * Builds, on each call, one value the activity needs, chosen by caseIndex. It can return the
 * permissions the manifest requests, one of three JavaScript sources for the WebView, or a mutable
 * copy of the permissions recorded as already asked. The scrollbar and dark-background scripts
 * depend on the activity's config JSON and come back null when their setting is off, so a caller
 * can skip injection. Each script sets its own window flag on first run and returns at once when
 * it finds it, so a repeated injection into the same page does nothing more. Nothing is cached;
 * every call reads config, package data or preferences afresh.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;


/** Values built for the activity: declared permissions, page scripts and the set of permissions already asked for. */
public final class PageScripts implements Function0<Object> {
    /**
     * Selects what invoke() builds: 0 the declared permissions, 1 the scrollbar script, 2 the early
     * script, 3 the dark-background script, and any other value the set of permissions already
     * asked for.
     */
    public final int caseIndex;
    /**
     * Supplies the package manager, config, API script and preferences that invoke() reads.
     */
    public final com.garvora.shell.MainActivity activity;

    /**
     * Arguments arrive as activity then caseIndex, the reverse of the field order.
     */
    public PageScripts(com.garvora.shell.MainActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    /**
     * Returns Object because the cases differ: a Set<String> for 0 and the default, a String for
     * 2, and a String or null for 1 and 3.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object invoke() {
        switch (caseIndex) {
            case 0:
                String[] perms;
                try {
                    // GET_PERMISSIONS is what makes requestedPermissions filled with the
                    // uses-permission names of this app's own manifest.
                    perms = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                } catch (PackageManager.NameNotFoundException e) {
                    // Looking up this app's own package is not expected to fail. invoke() cannot
                    // declare the checked exception, so it is rethrown unchecked.
                    throw sneakyThrow(e);
                }
                // requestedPermissions is null when the manifest requests none, so that maps to an
                // empty set rather than a null result.
                return perms != null ? ArraysKt.toSet(perms) : SetsKt.emptySet();
            case 1:
                // hideScrollbars defaults to false, so the script is built only when the config
                // sets it true.
                if (!activity.getConfig().json.optBoolean("hideScrollbars", false)) return null;
                // A single style element hides scrollbars with both the WebKit pseudo-element rule
                // and the standard scrollbar-width rule, each marked important so page styles
                // cannot override them. It falls back to the root element when head does not exist
                // yet, so injecting before parsing still works.
                return "(function(){ if (window.__fhtaNoScrollbar) return; window.__fhtaNoScrollbar = 1;\n"
                        + "  var st = document.createElement(\"style\");\n"
                        + "  st.textContent = \"::-webkit-scrollbar{display:none!important;width:0!important;height:0!important}"
                        + "html,body,*{scrollbar-width:none!important;-ms-overflow-style:none!important}\";\n"
                        + "  (document.head || document.documentElement).appendChild(st);\n})();";
            // Builds one IIFE, guarded by __fhtaEarly, that first adds built-ins only where they
            // are missing; poly() defines them as writable, configurable properties and ignores
            // errors. Worked cases: at(-1) on ['a','b','c'] becomes index 2 and returns 'c', and
            // at(3) returns undefined. roundRect with r 50, w 40 and h 20 clamps the radius to 10,
            // half the height. randomUUID sets the version nibble to 4 and the top variant bits to
            // binary 10. The structuredClone replacement records each Map, Set, array or object
            // copy before descending, so a cycle maps to the same copy, and throws DataCloneError
            // for functions and symbols.
            case 2:
                String earlyScript = "\n(function(){\n"
                    + "  if (window.__fhtaEarly) return; window.__fhtaEarly = true;\n"
                    + "  // crypto.randomUUID arrived in Chrome 92; libraries (PyScript, many SDKs) call it unguarded.\n"
                    + "  if (window.crypto && crypto.getRandomValues && !crypto.randomUUID) {\n"
                    + "    crypto.randomUUID = function(){ var b = crypto.getRandomValues(new Uint8Array(16)); b[6] = (b[6] & 15) | 64; b[8] = (b[8] & 63) | 128;\n"
                    + "      var h = Array.prototype.map.call(b, function(x){ return (x + 256).toString(16).slice(1); }).join('');\n"
                    + "      return h.slice(0, 8) + '-' + h.slice(8, 12) + '-' + h.slice(12, 16) + '-' + h.slice(16, 20) + '-' + h.slice(20); };\n  }\n"
                    + "  // Older WebViews (before Chrome 99, still on many phones) lack canvas roundRect: polyfill it.\n"
                    + "  if (window.CanvasRenderingContext2D && !CanvasRenderingContext2D.prototype.roundRect) {\n"
                    + "    CanvasRenderingContext2D.prototype.roundRect = function(x, y, w, h, r){\n"
                    + "      var rr = Array.isArray(r) ? (r[0] || 0) : (typeof r === 'object' && r ? (r.x || 0) : (r || 0));\n"
                    + "      rr = Math.max(0, Math.min(rr, Math.abs(w) / 2, Math.abs(h) / 2));\n"
                    + "      this.moveTo(x + rr, y); this.arcTo(x + w, y, x + w, y + h, rr); this.arcTo(x + w, y + h, x, y + h, rr);\n"
                    + "      this.arcTo(x, y + h, x, y, rr); this.arcTo(x, y, x + w, y, rr); this.closePath(); return this;\n"
                    + "    };\n  }\n"
                    + "  // Small ES2021+ built-ins missing before Chrome 92-97 (still common on phones); libraries call them unguarded.\n"
                    + "  function poly(o, k, f){ try { if (o && !o[k]) Object.defineProperty(o, k, {value: f, writable: true, configurable: true}); } catch(e){} }\n"
                    + "  function at(n){ n = Math.trunc(n) || 0; if (n < 0) n += this.length; return (n < 0 || n >= this.length) ? undefined : this[n]; }\n"
                    + "  poly(Array.prototype, \"at\", at); poly(String.prototype, \"at\", at);\n"
                    + "  try { poly(Object.getPrototypeOf(Int8Array.prototype), \"at\", at); } catch(e){}\n"
                    + "  poly(Object, \"hasOwn\", function(o, k){ return Object.prototype.hasOwnProperty.call(o, k); });\n"
                    + "  poly(Array.prototype, \"findLast\", function(f, t){ for (var i = this.length - 1; i >= 0; i--) if (f.call(t, this[i], i, this)) return this[i]; });\n"
                    + "  poly(Array.prototype, \"findLastIndex\", function(f, t){ for (var i = this.length - 1; i >= 0; i--) if (f.call(t, this[i], i, this)) return i; return -1; });\n"
                    + "  // structuredClone (Chrome 98): deep copy with cycles, Date, RegExp, Map, Set, buffers and typed arrays.\n"
                    + "  poly(window, \"structuredClone\", function(v){\n"
                    + "    var seen = new Map();\n"
                    + "    function c(x){\n"
                    + "      if (x === null || typeof x !== \"object\") { if (typeof x === \"function\" || typeof x === \"symbol\") throw new DOMException(\"value could not be cloned\", \"DataCloneError\"); return x; }\n"
                    + "      if (seen.has(x)) return seen.get(x);\n"
                    + "      var r, t = Object.prototype.toString.call(x);\n"
                    + "      if (t === \"[object Date]\") r = new Date(x.getTime());\n"
                    + "      else if (t === \"[object RegExp]\") r = new RegExp(x.source, x.flags);\n"
                    + "      else if (t === \"[object ArrayBuffer]\") r = x.slice(0);\n"
                    + "      else if (ArrayBuffer.isView(x)) r = new x.constructor(c(x.buffer), x.byteOffset, x instanceof DataView ? x.byteLength : x.length);\n"
                    + "      else if (t === \"[object Blob]\" || t === \"[object File]\") r = x;\n"
                    + "      else if (t === \"[object Map]\") { r = new Map(); seen.set(x, r); x.forEach(function(val, k){ r.set(c(k), c(val)); }); return r; }\n"
                    + "      else if (t === \"[object Set]\") { r = new Set(); seen.set(x, r); x.forEach(function(val){ r.add(c(val)); }); return r; }\n"
                    + "      else if (x instanceof Error) { r = new x.constructor(x.message); seen.set(x, r); if (x.stack) r.stack = x.stack; return r; }\n"
                    + "      else { r = Array.isArray(x) ? [] : {}; seen.set(x, r); Object.keys(x).forEach(function(k){ r[k] = c(x[k]); }); return r; }\n"
                    + "      seen.set(x, r); return r;\n"
                    + "    }\n"
                    + "    return c(v);\n"
                    + "  });\n"
                    + "  var A = function(){ return window.AndroidApp; };\n"
                    + "  // Keep created blobs alive: pages often revoke the URL right after a.click().\n"
                    + "  var blobs = {};\n"
                    + "  var oc = URL.createObjectURL, orv = URL.revokeObjectURL;\n"
                    + "  URL.createObjectURL = function(o){ var u = oc.call(URL, o); try { if (o instanceof Blob) blobs[u] = o; } catch(e){} return u; };\n"
                    + "  URL.revokeObjectURL = function(u){ setTimeout(function(){ delete blobs[u]; orv.call(URL, u); }, 60000); };\n"
                    + "  function nameFor(name, type){\n"
                    + "    if (name) return name;\n"
                    + "    var ext = (type || '').split('/')[1] || 'bin';\n"
                    + "    ext = ext.split(';')[0].replace('plain','txt').replace('jpeg','jpg').replace('svg+xml','svg').replace('vnd.openxmlformats-officedocument.spreadsheetml.sheet','xlsx');\n"
                    + "    return 'download-' + Date.now() + '.' + ext;\n"
                    + "  }\n"
                    + "  function saveBlob(blob, name){\n"
                    + "    var r = new FileReader();\n"
                    + "    r.onload = function(){ A().saveBase64File(nameFor(name, blob.type), blob.type || '', r.result); };\n"
                    + "    r.readAsDataURL(blob);\n"
                    + "  }\n"
                    + "  function save(url, name){\n"
                    + "    if (!A()) return false;\n"
                    + "    if (url.indexOf('data:') === 0) {\n"
                    + "      var type = url.substring(5, url.search(/[;,]/));\n"
                    + "      A().saveBase64File(nameFor(name, type), type, url.indexOf(';base64,') > 0 ? url : 'data:' + type + ';base64,' + btoa(unescape(encodeURIComponent(decodeURIComponent(url.substring(url.indexOf(',') + 1))))));\n"
                    + "      return true;\n"
                    + "    }\n"
                    + "    if (blobs[url]) { saveBlob(blobs[url], name); return true; }\n"
                    + "    fetch(url).then(function(r){ return r.blob(); }).then(function(b){ saveBlob(b, name); })\n"
                    + "      .catch(function(){ A().toast('Download failed'); });\n"
                    + "    return true;\n"
                    + "  }\n"
                    + "  function isFile(h){ return typeof h === 'string' && (h.indexOf('blob:') === 0 || h.indexOf('data:') === 0); }\n"
                    + "  document.addEventListener('click', function(e){\n"
                    + "    var a = e.target && e.target.closest ? e.target.closest('a[href]') : null;\n"
                    + "    if (a && isFile(a.href) && save(a.href, a.getAttribute('download'))) { e.preventDefault(); e.stopImmediatePropagation(); }\n"
                    + "  }, true);\n"
                    + "  var ac = HTMLAnchorElement.prototype.click;\n"
                    + "  HTMLAnchorElement.prototype.click = function(){\n"
                    + "    if (isFile(this.href) && save(this.href, this.getAttribute('download'))) return;\n"
                    + "    return ac.call(this);\n"
                    + "  };\n"
                    + "  var de = EventTarget.prototype.dispatchEvent;\n"
                    + "  EventTarget.prototype.dispatchEvent = function(ev){\n"
                    + "    if (this instanceof HTMLAnchorElement && ev && ev.type === 'click' && !this.isConnected && isFile(this.href) && save(this.href, this.getAttribute('download'))) return false;\n"
                    + "    return de.call(this, ev);\n"
                    + "  };\n"
                    + "  var wo = window.open;\n"
                    + "  window.open = function(u){ if (isFile(u) && save(u, null)) return null; return wo.apply(window, arguments); };\n"
                    + "  // File System Access API polyfill (WebView has none): collect writes, save on close.\n"
                    + "  if (!window.showSaveFilePicker) window.showSaveFilePicker = function(opts){\n"
                    + "    var name = (opts && opts.suggestedName) || 'file';\n"
                    + "    return Promise.resolve({ kind: 'file', name: name, createWritable: function(){\n"
                    + "      var parts = [];\n"
                    + "      return Promise.resolve({\n"
                    + "        write: function(d){ parts.push(d && d.data !== undefined ? d.data : d); return Promise.resolve(); },\n"
                    + "        close: function(){ saveBlob(new Blob(parts), name); return Promise.resolve(); },\n"
                    + "        abort: function(){ parts = []; return Promise.resolve(); }\n"
                    + "      });\n"
                    + "    }});\n  };\n  "
                    // Opt-in: route http:// requests of local pages through the asset-loader proxy.
                    + (activity.getConfig().json.optBoolean("httpProxy", false) ? (
                    "\n  (function(){\n"
                    + "  // Only our own local pages are https-with-http-subresources; remote sites keep their own networking.\n"
                    + "  if (location.origin !== 'https://appassets.androidplatform.net') return;\n"
                    + "  var P = 'https://appassets.androidplatform.net/__fhta_proxy?u=';\n"
                    + "  var MAXB = 1500000;\n"
                    + "  function abs(u){ try { return new URL(u, location.href).href; } catch(e){ return null; } }\n"
                    + "  function isHttp(u){ var a = abs(u); return !!a && a.indexOf('http://') === 0; }\n"
                    + "  function px(u){ var a = abs(u); return a && a.indexOf('http://') === 0 ? P + encodeURIComponent(a) : u; }\n"
                    + "  function b64(buf){ var b = new Uint8Array(buf), s = '', i; for (i = 0; i < b.length; i += 32768) s += String.fromCharCode.apply(null, b.subarray(i, i + 32768)); return btoa(s); }\n"
                    + "  // Request bodies are invisible to shouldInterceptRequest, so they travel base64 in the query (b=).\n"
                    + "  function bodyBytes(body){\n"
                    + "    if (body == null) return Promise.resolve(null);\n"
                    + "    if (typeof body === 'string') return Promise.resolve(new TextEncoder().encode(body).buffer);\n"
                    + "    if (body instanceof URLSearchParams) return Promise.resolve(new TextEncoder().encode(body.toString()).buffer);\n"
                    + "    if (body instanceof ArrayBuffer) return Promise.resolve(body);\n"
                    + "    if (ArrayBuffer.isView(body)) return Promise.resolve(body.buffer.slice(body.byteOffset, body.byteOffset + body.byteLength));\n"
                    + "    if (body instanceof Blob) return body.arrayBuffer();\n"
                    + "    if (body instanceof FormData) return new Response(body).arrayBuffer();\n"
                    + "    return Promise.resolve(new TextEncoder().encode(String(body)).buffer);\n"
                    + "  }\n"
                    + "  function withBody(url, buf){\n"
                    + "    if (!buf || !buf.byteLength) return url;\n"
                    + "    if (buf.byteLength > MAXB) throw new TypeError('Request body too large for the http:// bridge (1.5 MB); use FreeApp.http');\n"
                    + "    return url + '&b=' + encodeURIComponent(b64(buf));\n"
                    + "  }\n"
                    + "  var of = window.fetch;\n"
                    + "  window.fetch = function(input, init){\n"
                    + "    var url = (typeof input === 'string' || input instanceof URL) ? String(input) : (input && input.url);\n"
                    + "    if (!url || !isHttp(url)) return of.call(window, input, init);\n"
                    + "    init = init || {};\n"
                    + "    var method = (init.method || (input && input.method) || 'GET').toUpperCase();\n"
                    + "    var target = px(url);\n"
                    + "    if (method === 'GET' || method === 'HEAD') return of.call(window, input instanceof Request ? new Request(target, input) : target, init);\n"
                    + "    var body = init.body !== undefined ? init.body : (input instanceof Request ? input.clone().arrayBuffer() : null);\n"
                    + "    var ct = (init.headers && (init.headers['Content-Type'] || init.headers['content-type'])) || (body instanceof URLSearchParams ? 'application/x-www-form-urlencoded;charset=UTF-8' : null);\n"
                    + "    return Promise.resolve(body).then(bodyBytes).then(function(buf){\n"
                    + "      var next = {}; for (var k in init) next[k] = init[k];\n"
                    + "      delete next.body; next.method = method;\n"
                    + "      if (ct) { var h = new Headers(init.headers || {}); h.set('Content-Type', ct); next.headers = h; }\n"
                    + "      return of.call(window, withBody(target, buf), next);\n"
                    + "    });\n"
                    + "  };\n"
                    + "  var xo = XMLHttpRequest.prototype.open, xs = XMLHttpRequest.prototype.send, xh = XMLHttpRequest.prototype.setRequestHeader;\n"
                    + "  XMLHttpRequest.prototype.open = function(m, u){\n"
                    + "    var a = Array.prototype.slice.call(arguments);\n"
                    + "    this.__fhta = isHttp(String(u)) ? { a: a.slice(), headers: [] } : null;\n"
                    + "    if (this.__fhta) a[1] = px(String(u));\n"
                    + "    return xo.apply(this, a);\n"
                    + "  };\n"
                    + "  XMLHttpRequest.prototype.setRequestHeader = function(k, v){ if (this.__fhta) this.__fhta.headers.push([k, v]); return xh.call(this, k, v); };\n"
                    + "  XMLHttpRequest.prototype.send = function(body){\n"
                    + "    var st = this.__fhta, m = st && String(st.a[0]).toUpperCase();\n"
                    + "    if (!st || body == null || m === 'GET' || m === 'HEAD') return xs.call(this, body);\n"
                    + "    var x = this;\n"
                    + "    // Synchronous XHR can't wait for Blob reads; strings and buffers are converted inline.\n"
                    + "    function go(buf){\n"
                    + "      var a = st.a.slice(); a[1] = withBody(px(String(a[1])), buf);\n"
                    + "      xo.apply(x, a); st.headers.forEach(function(h){ xh.call(x, h[0], h[1]); });\n"
                    + "      if (typeof body === 'string' && !st.headers.some(function(h){ return /^content-type$/i.test(h[0]); })) xh.call(x, 'Content-Type', 'text/plain;charset=UTF-8');\n"
                    + "      return xs.call(x, null);\n"
                    + "    }\n"
                    + "    if (typeof body === 'string') return go(new TextEncoder().encode(body).buffer);\n"
                    + "    if (body instanceof ArrayBuffer || ArrayBuffer.isView(body)) return go(ArrayBuffer.isView(body) ? body.buffer.slice(body.byteOffset, body.byteOffset + body.byteLength) : body);\n"
                    + "    bodyBytes(body).then(go);\n"
                    + "  };\n"
                    + "  var tags = [HTMLImageElement, HTMLMediaElement, HTMLSourceElement, HTMLScriptElement, HTMLIFrameElement, HTMLEmbedElement, HTMLTrackElement];\n"
                    + "  tags.forEach(function(C){\n"
                    + "    if (!C) return;\n"
                    + "    var d = Object.getOwnPropertyDescriptor(C.prototype, 'src'); if (!d || !d.set) return;\n"
                    + "    Object.defineProperty(C.prototype, 'src', { get: d.get, set: function(v){ d.set.call(this, px(String(v))); }, configurable: true });\n"
                    + "  });\n"
                    + "  var sa = Element.prototype.setAttribute;\n"
                    + "  Element.prototype.setAttribute = function(n, v){\n"
                    + "    var ln = String(n).toLowerCase();\n"
                    + "    if ((ln === 'src' || ln === 'poster' || (ln === 'href' && this.tagName === 'LINK')) && isHttp(String(v))) v = px(String(v));\n"
                    + "    return sa.call(this, n, v);\n"
                    + "  };\n"
                    + "  // Elements inserted as HTML strings (innerHTML, insertAdjacentHTML) bypass the setters above.\n"
                    + "  new MutationObserver(function(list){\n"
                    + "    list.forEach(function(r){ r.addedNodes.forEach(function(n){\n"
                    + "      if (n.nodeType !== 1) return;\n"
                    + "      [n].concat(Array.prototype.slice.call(n.querySelectorAll ? n.querySelectorAll('[src],[poster],link[href]') : [])).forEach(function(e){\n"
                    + "        ['src', 'poster'].concat(e.tagName === 'LINK' ? ['href'] : []).forEach(function(att){\n"
                    + "          var v = e.getAttribute && e.getAttribute(att); if (v && v.indexOf('http://') === 0) sa.call(e, att, px(v));\n"
                    + "        });\n"
                    + "      });\n"
                    + "    }); });\n"
                    + "  }).observe(document.documentElement || document, { childList: true, subtree: true });\n"
                    + "  })();\n"
                    ) : "") + "\n})();\n";
                // The early script comes first, so its hooks are in place before the appended
                // API script runs.
                return earlyScript + activity.apiScript.getValue();
            case 3:
                // Dark base background for the page root that yields to a background the page paints itself.
                Integer darkBg = activity.getConfig().darkBackground();
                // No configured dark background means no script, and null tells the caller to
                // inject nothing.
                if (darkBg == null) return null;
                // Masking with 0xffffff drops the alpha byte so the hex stays six digits:
                // 0xFF121212 gives 0x121212. Unmasked, a colour with alpha set is a negative int
                // and %X would print eight digits.
                int darkColor = darkBg & 0xffffff;
                // For the example above this yields "#121212"; copyOf only wraps the value in the
                // varargs array that format expects.
                String darkHex = String.format("#%06X", Arrays.copyOf(new Object[]{darkColor}, 1));
                // Frames other than the top window are skipped. The style starts enabled only when
                // the system prefers dark, and check() reruns on DOMContentLoaded, on load and on
                // every colour-scheme change. check() disables the style before reading computed
                // colours so it never sees its own rule, then leaves it off when the root or body
                // paints a non-transparent colour. While the body does not exist yet, own is falsy
                // and the style stays on.
                return "(function(){ if (window.__fhtaDarkBg || window.top !== window) return; window.__fhtaDarkBg = 1;\n"
                        + "  var mq = matchMedia(\"(prefers-color-scheme: dark)\"), st = document.createElement(\"style\");\n"
                        + "  st.textContent = \"html{background-color:"+darkHex+"}\";\n"
                        + "  function clear(v){ return !v || v === \"transparent\" || v === \"rgba(0, 0, 0, 0)\"; }\n"
                        + "  function check(){\n"
                        + "    if (!mq.matches) { st.disabled = true; return; }\n"
                        + "    st.disabled = true;\n"
                        + "    var own = document.body && (!clear(getComputedStyle(document.documentElement).backgroundColor) || !clear(getComputedStyle(document.body).backgroundColor));\n"
                        + "    st.disabled = !!own;\n"
                        + "  }\n"
                        + "  (document.head || document.documentElement).appendChild(st); st.disabled = !mq.matches;\n"
                        + "  document.addEventListener(\"DOMContentLoaded\", check); addEventListener(\"load\", check);\n"
                        + "  if (mq.addEventListener) mq.addEventListener(\"change\", check); else if (mq.addListener) mq.addListener(check);\n})();";
            default:
                // A missing "asked" key yields the empty default, so the result is then an empty
                // but still changeable set.
                Set<String> asked = activity
                        .getSharedPreferences("fhta_perm", Context.MODE_PRIVATE)
                        .getStringSet("asked", SetsKt.emptySet());
                // The set handed out by SharedPreferences must not be modified, so it is copied
                // first. LinkedHashSet keeps the source's iteration order, and the synchronized
                // wrapper guards single calls from several threads, though iterating still needs a
                // lock on the set. Changes to the returned set are not written back to the
                // preferences here.
                return Collections.synchronizedSet(new LinkedHashSet<>(asked));
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception object is thrown
        // unchanged. The compiler infers T as RuntimeException at the call site, so no throws
        // clause is needed. It never returns; the return type only lets callers write throw
        // sneakyThrow(e) so the branch is seen to end.
        throw (T) thrown;
    }

}
