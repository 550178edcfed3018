/*
 * Builds one JavaScript source text for a page and returns it from invoke(), doing nothing on the
 * Java side beyond joining string literals. The four script blocks depend on running in order.
 * Each later block returns early unless an object made by an earlier block exists. Each block also
 * returns early if its own marker is already present, so running the text twice leaves the first
 * installation in place. Asynchronous native calls share one pattern: the script makes a random
 * request id, listens for a window event named 'fhta:' plus a kind, passes the id to the bridge,
 * and resolves only on the event whose detail carries that id, removing its listener then. The
 * AndroidAPI layer turns those results into plain-named events tagged with the page's callbackId,
 * and the last block fires 'freeappready' at most once by setting window.__fhtaReady.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;

/**
 * Supplies the page-side API script through invoke(). The class holds no state, and every call
 * builds the same text from string literals. The JavaScript exposes three layers. window.FreeApp
 * sits directly over the bridge objects. The second block extends FreeApp with location, camera,
 * audio, scanning, NFC and review calls. window.AndroidAPI then reuses FreeApp and turns every
 * result into named window events plus an optional onAndroidEvent callback.
 */
public final class NativeBridgeScript implements Function0 {

    /**
     * Rebuilds the whole text on each call by joining literals, so every caller gets an equal
     * string. FreeApp members call once() before its declaration, which works because JavaScript
     * hoists function declarations. Pending promises have no timeout: if no matching event
     * arrives, the listener stays attached. In the AndroidAPI layer, sensorStops holds one stop
     * function per sensor type plus '__loc' for location, so restarting a type first stops the old
     * watch, and stopAllSensors leaves location running. nfc.write turns a bare string into one
     * record: 'geo:1,2' matches the scheme pattern and becomes a uri record, while 'hello' becomes
     * text.
     */
    @Override
    public final Object invoke() {
    // JavaScript bridge over window.AndroidApp, exposed as window.FreeApp.
    return "\n(function(){\n  if (window.FreeApp || !window.AndroidApp) return;\n" +
        "  var A = window.AndroidApp;\n" +
        // JSON-returning bridge calls -> objects
        "  function j(s){ try { return JSON.parse(s); } catch(e) { return s; } }\n" +
        "  window.FreeApp = {\n" +
        "    isNative: true,\n" +
        "    toast: function(m){ A.toast(String(m)); },\n" +
        "    vibrate: function(p, repeat){ return Array.isArray(p) ? A.vibratePatternRepeat(JSON.stringify(p), repeat === undefined ? -1 : repeat) : (A.vibrate(p || 50), true); },\n" +
        "    share: function(text, title){ A.share(String(text), title || null); },\n" +
        "    shareFile: function(name, mime, base64){ return base64 === undefined ? A.shareAppFile(String(name), mime || '') : A.shareFile(name, mime, base64); },\n" +
        "    copy: function(t){ A.copyToClipboard(String(t)); },\n" +
        "    paste: function(){ return A.readClipboard(); },\n" +
        "    open: function(u){ A.openExternal(u); },\n" +
        "    device: function(){ return j(A.getDeviceInfo()); },\n" +
        "    app: function(){ return j(A.getAppInfo()); },\n" +
        "    battery: function(){ return j(A.getBattery()); },\n" +
        "    online: function(){ return A.isOnline(); },\n" +
        "    network: function(){ return A.networkType(); },\n" +
        "    torch: function(on){ return A.torch(!!on); },\n" +
        "    keepAwake: function(on){ A.setKeepScreenOn(!!on); },\n" +
        "    brightness: function(v){ A.setBrightness(v); },\n" +
        "    statusBar: function(c){ A.setStatusBarColor(c); },\n" +
        "    navigationBar: function(c){ A.setNavigationBarColor(c); },\n" +
        "    fullscreen: function(on){ A.setFullscreen(!!on); },\n" +
        "    orientation: function(o){ A.setOrientation(o); },\n" +
        "    notify: function(t, b, opts){ opts = opts || {}; var id = opts.id || Math.floor(Math.random() * 1e9);\n" +
        "      var p = new Promise(function(res){\n" +
        "        function h(e){ if (e.detail && e.detail.id === id) { window.removeEventListener('fhta:notification', h); res(e.detail); } }\n" +
        "        window.addEventListener('fhta:notification', h);\n" +
        "      });\n" +
        "      A.showNotification(id, String(t), String(b || ''), String(opts.bigText || ''));\n" +
        "      p.id = id; return p; },\n" +
        "    speak: function(t, lang){ A.speak(String(t), lang || null); },\n" +
        "    stopSpeaking: function(){ A.stopSpeaking(); },\n" +
        "    print: function(){ A.print(); },\n" +
        "    store: { set: function(k,v){ A.setPref(k, JSON.stringify(v)); }, get: function(k){ var v = A.getPref(k); return v == null ? null : j(v); }, remove: function(k){ A.removePref(k); } },\n" +
        // Accepts a string OR a Blob (read as a data URL).
        "    saveFile: function(name, mime, data){\n" +
        "      if (data instanceof Blob) {\n" +
        "        return new Promise(function(res){ var r = new FileReader(); r.onload = function(){ res(A.saveBase64File(name, mime || data.type, r.result)); }; r.readAsDataURL(data); });\n" +
        "      }\n" +
        "      return Promise.resolve(A.saveBase64File(name, mime, String(data)));\n" +
        "    },\n" +
        "    permissionStatus: function(n){ return A.permissionStatus(n); },\n" +
        // native HTTP; resolves with the response plus json() and text(), rejects on error
        "    http: function(req){\n" +
        "      if (typeof req === 'string') req = {url: req};\n" +
        "      return once('http', function(id){ A.http(id, JSON.stringify(req)); }).then(function(r){\n" +
        "        if (r.error) throw new Error(r.error);\n" +
        "        r.json = function(){ return JSON.parse(r.body); }; r.text = function(){ return r.body; };\n" +
        "        return r;\n" +
        "      });\n" +
        "    },\n" +
        "    hasPermission: function(n){ return A.hasPermission(n); },\n" +
        "    requestPermission: function(n){\n" +
        "      return new Promise(function(res){\n" +
        "        function h(e){ if (e.detail && e.detail.name === n) { window.removeEventListener('fhta:permission', h); res(e.detail.granted); } }\n" +
        "        window.addEventListener('fhta:permission', h); A.requestPermission(n);\n" +
        "      });\n" +
        "    },\n" +
        "    openSettings: function(){ A.openAppSettings(); },\n" +
        "    launchUrl: function(){ return A.getLaunchUrl(); },\n" +
        "    reload: function(){ A.reload(); },\n" +
        "    home: function(){ A.goHome(); },\n" +
        "    clearCache: function(){ A.clearCache(); },\n" +
        "    exit: function(){ A.exitApp(); },\n" +
        "    minimize: function(){ A.minimize(); },\n" +
        // subscribe to 'fhta:' events; returns an unsubscribe function
        "    on: function(name, cb){ var h = function(e){ cb(e.detail); }; window.addEventListener('fhta:' + name, h); return function(){ window.removeEventListener('fhta:' + name, h); }; },\n" +
        "    sensors: {\n" +
        "      available: function(){ return j(A.sensorsAvailable()); },\n" +
        "      start: function(type, cb, intervalMs){\n" +
        "        var h = function(e){ if (e.detail.type === type) cb(e.detail); };\n" +
        "        window.addEventListener('fhta:sensor', h);\n" +
        "        if (!A.sensorStart(type, intervalMs || 100)) { window.removeEventListener('fhta:sensor', h); return null; }\n" +
        "        return function(){ window.removeEventListener('fhta:sensor', h); A.sensorStop(type); };\n" +
        "      },\n" +
        "      stop: function(type){ A.sensorStop(type); }\n" +
        "    },\n" +
        "    compass: function(cb){\n" +
        "      var h = function(e){ cb(e.detail); };\n" +
        "      window.addEventListener('fhta:compass', h);\n" +
        "      if (!A.compass(true)) { window.removeEventListener('fhta:compass', h); return null; }\n" +
        "      return function(){ window.removeEventListener('fhta:compass', h); A.compass(false); };\n" +
        "    },\n" +
        "    biometricAvailable: function(){ return A.biometricAvailable(); },\n" +
        "    biometric: function(title, subtitle){ return once('biometric', function(id){ A.biometric(id, title || '', subtitle || ''); }).then(function(d){ return d.success; }); },\n" +
        "    secure: function(on){ A.setSecure(!!on); },\n" +
        "    deviceId: function(){ return A.getDeviceId(); },\n" +
        "    pickContact: function(){ return once('contact', function(id){ A.pickContact(id); }).then(function(d){ return d.cancelled ? null : {name: d.name, phone: d.phone}; }); },\n" +
        "    call: function(n){ A.call(String(n)); },\n" +
        "    sms: function(n, body){ A.sms(String(n), body || ''); },\n" +
        "    email: function(to, subject, body){ A.email(to || '', subject || '', body || ''); },\n" +
        "    whatsapp: function(n, text){ A.whatsapp(String(n), text || ''); },\n" +
        "    maps: function(q){ A.openMaps(String(q)); },\n" +
        "    rate: function(){ A.rateApp(); },\n" +
        "    openStore: function(pkg){ A.openStore(pkg); },\n" +
        "    calendar: function(ev){ A.addCalendarEvent(ev.title || '', +new Date(ev.start), ev.end ? +new Date(ev.end) : 0, ev.location || '', ev.description || ''); },\n" +
        "    systemSettings: function(which){ A.openSystemSettings(which || ''); },\n" +
        "    scheduleNotification: function(title, body, delayMs, opts){ opts = opts || {}; var id = opts.id || Math.floor(Math.random() * 1e9); A.scheduleNotification(id, String(title), String(body || ''), delayMs || 0, opts.url || null, opts.repeatMs || 0, !!opts.exact); return id; },\n" +
        // resolves with the 'fhta:scheduled' event detail for this id
        "    scheduleNotificationResult: function(id){ return new Promise(function(res){\n" +
        "      function h(e){ if (e.detail && e.detail.id === id) { window.removeEventListener('fhta:scheduled', h); res(e.detail); } }\n" +
        "      window.addEventListener('fhta:scheduled', h); }); },\n" +
        "    scheduledNotifications: function(){ return j(A.listNotifications()); },\n" +
        "    canScheduleExact: function(){ return A.canScheduleExact(); },\n" +
        "    openExactAlarmSettings: function(){ A.openExactAlarmSettings(); },\n" +
        "    cancelNotification: function(id){ A.cancelNotification(id); },\n" +
        // dialogs resolve through 'fhta:dialog' events
        "    alert: function(message, title){ return once('dialog', function(id){ A.dialog(id, title || '', String(message), JSON.stringify(['OK'])); }).then(function(){}); },\n" +
        "    confirm: function(message, title, ok, cancel){ return once('dialog', function(id){ A.dialog(id, title || '', String(message), JSON.stringify([ok || 'OK', cancel || 'Cancel'])); }).then(function(d){ return d.button === 0; }); },\n" +
        "    actionSheet: function(items, title){ return once('action', function(id){ A.actionSheet(id, title || '', JSON.stringify(items)); }).then(function(d){ return d.index; }); },\n" +
        "    haptic: function(kind){ A.haptic(kind || 'tap'); },\n" +
        "    hideKeyboard: function(){ A.hideKeyboard(); },\n" +
        "    interceptBack: function(on){ A.interceptBack(!!on); },\n" +
        "    setTitle: function(t){ A.setTitle(String(t)); },\n" +
        "    shortcuts: function(list){ A.setShortcuts(JSON.stringify(list || [])); },\n" +
        "    download: function(url, name){ A.download(url, name || ''); },\n" +
        // app-private files
        "    fs: {\n" +
        "      write: function(n, t){ return A.fsWrite(n, String(t), false); },\n" +
        "      append: function(n, t){ return A.fsWrite(n, String(t), true); },\n" +
        "      read: function(n){ return A.fsRead(n); },\n" +
        "      remove: function(n){ return A.fsDelete(n); },\n" +
        "      list: function(d){ return j(A.fsList(d || '')); }\n" +
        "    }\n" +
        "  };\n" +
        "  function once(evt, start){\n" +
        "    return new Promise(function(res){\n" +
        "      var id = 'r' + Math.random().toString(36).slice(2);\n" +
        "      function h(e){ if (e.detail && e.detail.id === id) { window.removeEventListener('fhta:' + evt, h); res(e.detail); } }\n" +
        "      window.addEventListener('fhta:' + evt, h); start(id);\n" +
        "    });\n" +
        "  }\n" +
        // window.print() -> the native print
        "  if (!window.__fhtaPrint) { window.__fhtaPrint = true; window.print = function(){ A.print(); }; }\n" +
        "})();\n" +
        "\n" +
        // -- native location / camera / audio / scanner / review / gallery --
        // over window.AndroidAppExt; results arrive as 'fhta:' events.
        "(function(){\n" +
        "  var X = window.AndroidAppExt; if (!X || !window.FreeApp || window.FreeApp.location) return;\n" +
        "  function call(evt, start){ return new Promise(function(res, rej){\n" +
        "    var id = 'x' + Math.random().toString(36).slice(2);\n" +
        "    function h(e){ if (e.detail && e.detail.id === id) { window.removeEventListener('fhta:' + evt, h); e.detail.ok === false ? rej(new Error(e.detail.error)) : res(e.detail); } }\n" +
        "    window.addEventListener('fhta:' + evt, h); start(id);\n" +
        "  }); }\n" +
        "  var F = window.FreeApp;\n" +
        "  F.location = function(opts){ opts = opts || {}; return call('location', function(id){ X.getLocation(id, opts.maxAge || 0); }); };\n" +
        "  F.watchLocation = function(cb, opts){ opts = opts || {}; var id = 'w' + Date.now();\n" +
        "    var h = function(e){ if (e.detail && e.detail.id === id && e.detail.lat !== undefined) cb(e.detail); };\n" +
        "    window.addEventListener('fhta:locationUpdate', h); X.startLocationUpdates(id, opts.interval || 1000, opts.distance || 1);\n" +
        "    return function(){ window.removeEventListener('fhta:locationUpdate', h); X.stopLocationUpdates(); }; };\n" +
        "  F.address = function(lat, lng){ return call('address', function(id){ X.getAddress(id, lat, lng); }); };\n" +
        "  F.takePhoto = function(opts){ opts = opts || {}; return call('camera', function(id){ X.capturePhoto(id, opts.facing || 'back', opts.maxSize || 1600, opts.quality || 85); }); };\n" +
        "  F.compressImage = function(data, opts){ opts = opts || {}; return call('compress', function(id){ X.compressImage(id, data, opts.maxSize || 1280, opts.quality || 80); }); };\n" +
        "  F.saveToGallery = function(data, name){ return call('gallery', function(id){ X.saveToGallery(id, name || '', data); }); };\n" +
        // recording: start -> (use the app) -> stop
        "  F.recordAudio = {\n" +
        "    start: function(opts){ opts = opts || {}; return call('recording', function(id){ X.startRecordingAs(id, opts.fileName || ''); }); },\n" +
        "    read: function(name){ return call('audioFile', function(id){ X.audioFileBase64(id, String(name)); }); },\n" +
        "    stop: function(){ return call('recording', function(id){ X.stopRecording(id); }); }\n" +
        "  };\n" +
        "  F.pickFile = function(opts){ opts = opts || {}; return call('filePicked', function(id){ X.pickFile(id, (opts.accept || ['*/*']).join(','), !!opts.multiple); }).then(function(d){ return opts.multiple ? d.files : d.files[0]; }); };\n" +
        "  F.saveAs = function(name, mime, data){\n" +
        "    if (data instanceof Blob) return new Promise(function(res){ var r = new FileReader(); r.onload = function(){ res(call('fileWritten', function(id){ X.writeFile(id, name, mime || data.type, r.result, true); })); }; r.readAsDataURL(data); });\n" +
        "    return call('fileWritten', function(id){ X.writeFile(id, name, mime || 'text/plain', String(data), false); });\n" +
        "  };\n" +
        "  F.cancelVibrate = function(){ X.cancelVibrate(); };\n" +
        "  F.cancelAllNotifications = function(){ X.cancelAllNotifications(); };\n" +
        "  F.systemBrightness = function(){ return X.getScreenBrightness(); };\n" +
        "  F.requestPermissions = function(names){ return call('permissions', function(id){ X.requestPermissions(id, JSON.stringify(names)); }).then(function(d){ return d.results; }); };\n" +
        // embedded camera preview; box() turns an element, selector or rect into [x, y, w, h]
        "  function box(el){ if (!el) return [0,0,0,0]; if (typeof el === 'string') el = document.querySelector(el);\n" +
        "    if (el && el.getBoundingClientRect) { var r = el.getBoundingClientRect(); return [Math.round(r.left), Math.round(r.top), Math.round(r.width), Math.round(r.height)]; }\n" +
        "    return [el.x || 0, el.y || 0, el.width || 0, el.height || 0]; }\n" +
        "  F.camera = {\n" +
        "    start: function(opts){ opts = opts || {}; var b = box(opts.element || opts.rect);\n" +
        "      return call('cameraPreview', function(id){ X.startCameraPreview(id, opts.facing || 'back', b[0], b[1], b[2], b[3], !!opts.behind); }); },\n" +
        "    stop: function(){ X.stopCameraPreview(); },\n" +
        "    isOpen: function(){ return X.isCameraPreviewOpen(); },\n" +
        "    has: function(facing){ return X.hasCamera(facing || 'back'); },\n" +
        "    switch: function(){ return call('cameraPreview', function(id){ X.switchCamera(id); }); },\n" +
        "    torch: function(on){ return X.cameraTorch(!!on); },\n" +
        "    capture: function(opts){ opts = opts || {}; return call('cameraCapture', function(id){ X.cameraCapture(id, opts.maxSize || 1600, opts.quality || 85, !!opts.mirror); }); }\n" +
        "  };\n" +
        "  F.scanCode = function(opts){ opts = opts || {}; return call('scan', function(id){ X.scanCode(id, JSON.stringify(opts.formats || []), opts.facing === 'front'); }); };\n" +
        "  F.cancelScan = function(){ X.cancelScan(); };\n" +
        // NFC: read a tag, or write records to a tag held to the phone
        "  F.nfc = {\n" +
        "    status: function(){ return X.nfcStatus(); },\n" +
        "    available: function(){ return X.nfcStatus() === 'ready'; },\n" +
        "    read: function(){ return call('nfc', function(id){ X.nfcRead(id); }); },\n" +
        "    write: function(records){ if (!Array.isArray(records)) records = [typeof records === 'string' ? {type: /^[a-z][a-z0-9+.-]*:/i.test(records) ? 'uri' : 'text', value: records} : records];\n" +
        "      return call('nfc', function(id){ X.nfcWrite(id, JSON.stringify(records)); }); },\n" +
        "    stop: function(){ X.nfcStop(); }\n" +
        "  };\n" +
        "  F.review = function(opts){ opts = opts || {}; return call('review', function(id){ X.requestReview(id, opts.fallbackToStore !== false); }); };\n" +
        "})();\n" +
        "\n" +
        // -- AndroidAPI / onAndroidEvent layer over the bridge above --
        "(function(){\n" +
        "  var F = window.FreeApp; if (!F || window.AndroidAPI) return;\n" +
        // every event goes to onAndroidEvent and out as a window event
        "  function ev(name, payload){\n" +
        "    try { if (typeof window.onAndroidEvent === 'function') window.onAndroidEvent(name, payload); } catch(e){ console.error(e); }\n" +
        "    window.dispatchEvent(new CustomEvent(name, {detail: payload}));\n" +
        "  }\n" +
        "  function msg(e){ return String(e && e.message || e); }\n" +
        "  // cb: callbackId echoed in success AND failure payloads so pages can route both.\n" +
        "  function wrap(p, name, map, cb){\n" +
        "    p.then(function(d){ var o = map ? map(d) : d; if (o && typeof o === 'object' && cb !== undefined && o.callbackId === undefined) o.callbackId = cb; ev(name, o); },\n" +
        "           function(e){ var o = {success:false, error: msg(e)}; if (cb !== undefined) o.callbackId = cb; ev(name, o); });\n" +
        "  }\n" +
        "  // Exact Android permission names map to our groups; anything else is passed through unchanged.\n" +
        "  var PERM = {\n" +
        "    'android.permission.camera': 'camera', 'camera': 'camera',\n" +
        "    'android.permission.record_audio': 'microphone', 'microphone': 'microphone', 'audio': 'microphone', 'record_audio': 'microphone',\n" +
        "    'android.permission.access_fine_location': 'location', 'android.permission.access_coarse_location': 'location', 'location': 'location',\n" +
        "    'android.permission.post_notifications': 'notifications', 'notifications': 'notifications', 'notification': 'notifications',\n" +
        "    'android.permission.activity_recognition': 'activity', 'activity': 'activity', 'activity_recognition': 'activity'\n" +
        "  };\n" +
        "  var perm = function(p){ return PERM[String(p).toLowerCase()] || p; };\n" +
        "  var sensorStops = {};\n" +
        "  var A = window.AndroidAPI = {\n" +
        // feedback / visuals
        "    showToast: function(m){ F.toast(m); },\n" +
        "    vibrate: function(ms){ F.vibrate(ms); },\n" +
        "    vibratePattern: function(p, repeat){\n" +
        "      var arr; try { arr = typeof p === 'string' ? JSON.parse(p) : p; } catch(e){ ev('vibrateResult', {success:false, error:'invalid pattern'}); return; }\n" +
        "      var ok = F.vibrate(arr, typeof repeat === 'number' ? repeat : -1);\n" +
        "      ev('vibrateResult', ok ? {success:true} : {success:false, error:'vibration unavailable'});\n" +
        "    },\n" +
        "    cancelVibrate: function(){ F.cancelVibrate && F.cancelVibrate(); },\n" +
        "    setTorch: function(on){ ev('torchResult', {success: F.torch(!!on), enabled: !!on}); },\n" +
        "    showNotification: function(t, m, big){\n" +
        "      F.notify(t, m, {bigText: big}).then(function(r){ ev('notificationResult', r.ok ? {success:true, id:r.id} : {success:false, id:r.id, error:r.error}); });\n" +
        "    },\n" +
        "    cancelNotification: function(id){ F.cancelNotification(id); ev('notificationResult', {success:true, id:id, cancelled:true}); },\n" +
        "    cancelAllNotifications: function(){ F.cancelAllNotifications && F.cancelAllNotifications(); ev('notificationResult', {success:true}); },\n" +
        "    requestNotificationPermission: function(cb){ wrap(F.requestPermission('notifications'), 'permissionResult', function(g){ return {callbackId: cb, permission: 'notifications', granted: g}; }, cb); },\n" +
        // arming is awaited; the page is told whether it is an exact alarm
        "    scheduleNotification: function(id, t, m, delay, repeat){\n" +
        "      var exact = F.canScheduleExact();\n" +
        "      var nid = F.scheduleNotification(t, m, delay, {id: id, repeatMs: repeat || 0, exact: exact});\n" +
        "      F.scheduleNotificationResult(nid).then(function(r){\n" +
        "        if (!r.ok) { ev('scheduledNotificationResult', {success:false, id:nid, error:r.error}); return; }\n" +
        "        var o = {success:true, id:nid, exact: r.mode === 'exact', triggerAt: Date.now() + (delay || 0)};\n" +
        "        if (r.warning) o.warning = r.warning;\n" +
        "        ev('scheduledNotificationResult', o);\n" +
        "      });\n" +
        "    },\n" +
        "    cancelScheduledNotification: function(id){ F.cancelNotification(id); ev('scheduledNotificationResult', {success:true, id:id, cancelled:true}); },\n" +
        "    canScheduleExactAlarms: function(){ return F.canScheduleExact(); },\n" +
        "    openExactAlarmSettings: function(){ F.openExactAlarmSettings(); },\n" +
        "    openNotificationSettings: function(){ F.systemSettings('notifications'); },\n" +
        "    openAppSettings: function(){ F.openSettings(); },\n" +
        "    getLaunchDeepLink: function(){ return F.launchUrl(); },\n" +
        // info
        "    getDeviceInfo: function(){ return JSON.stringify(F.device()); },\n" +
        "    getAppInfo: function(){ var a = F.app(); a.appName = a.name; a.isPro = true; a.deviceSdk = F.device().sdkInt; return JSON.stringify(a); },\n" +
        "    getBatteryLevel: function(){ var b = F.battery(); return b && b.level !== undefined ? b.level : -1; },\n" +
        // permissions
        "    hasPermission: function(p){ return F.hasPermission(perm(p)); },\n" +
        "    requestPermission: function(p, cb){ wrap(F.requestPermission(perm(p)), 'permissionResult', function(g){ return {callbackId: cb, permission: p, granted: g}; }, cb); },\n" +
        "    // Results come back keyed by the exact names the page asked for.\n" +
        "    requestPermissions: function(json, cb){\n" +
        "      var list; try { list = typeof json === 'string' ? JSON.parse(json) : json; } catch(e){ ev('permissionsResult', {callbackId: cb, success:false, error:'invalid list'}); return; }\n" +
        "      wrap(F.requestPermissions(list.map(perm)), 'permissionsResult', function(r){\n" +
        "        var out = {}; list.forEach(function(n){ out[n] = !!r[perm(n)]; }); return {callbackId: cb, results: out};\n" +
        "      }, cb);\n" +
        "    },\n" +
        "    shouldShowRequestPermissionRationale: function(p){ return window.AndroidApp ? AndroidApp.shouldShowRationale(perm(p)) : false; },\n" +
        // screen
        "    getScreenBrightness: function(){ return F.systemBrightness(); },\n" +
        "    setScreenBrightness: function(v){ F.brightness(v); ev('screenSettingResult', {success:true}); },\n" +
        "    keepScreenOn: function(on){ F.keepAwake(on); ev('screenSettingResult', {success:true}); },\n" +
        // network / location
        "    isOnline: function(){ return F.online(); },\n" +
        "    getNetworkType: function(){ return F.network(); },\n" +
        "    getLocation: function(cb){ wrap(F.location(), 'locationResult', function(d){ d.callbackId = cb; d.success = true; return d; }, cb); },\n" +
        "    startLocationUpdates: function(cb){\n" +
        "      if (sensorStops.__loc) sensorStops.__loc();\n" +
        "      // Status changes (started / paused / resumed) and errors are forwarded, not just fixes.\n" +
        "      var h = function(e){ var d = e.detail || {}; if (d.lat !== undefined) return;\n" +
        "        if (d.ok === false) ev('locationUpdate', {callbackId: cb, success:false, error: d.error});\n" +
        "        else if (d.status) ev('locationUpdate', {callbackId: cb, success:true, status: d.status}); };\n" +
        "      window.addEventListener('fhta:locationUpdate', h);\n" +
        "      var stop = F.watchLocation(function(d){ d.callbackId = cb; d.success = true; ev('locationUpdate', d); });\n" +
        "      sensorStops.__loc = function(){ window.removeEventListener('fhta:locationUpdate', h); stop(); };\n" +
        "    },\n" +
        "    stopLocationUpdates: function(){ if (sensorStops.__loc) { sensorStops.__loc(); delete sensorStops.__loc; ev('locationUpdate', {success:true, status:'stopped'}); } },\n" +
        "    getAddress: function(lat, lng, cb){ wrap(F.address(lat, lng), 'addressResult', function(d){ d.callbackId = cb; d.success = true; return d; }, cb); },\n" +
        // camera / audio
        "    capturePhoto: function(cb, facing){ wrap(F.takePhoto({facing: facing || 'back'}), 'cameraResult', function(d){ return {callbackId: cb, success: true, base64: d.dataUrl, width: d.width, height: d.height, facing: d.facing}; }, cb); },\n" +
        "    startCameraPreview: function(facing){ wrap(F.camera.start({facing: facing || 'back'}), 'cameraPreviewResult', function(d){ return {success: true, started: true, facing: d.facing}; }); },\n" +
        "    stopCameraPreview: function(){ F.camera.stop(); ev('cameraPreviewResult', {success: true, started: false}); },\n" +
        "    scanQRCode: function(cb){ wrap(F.scanCode(), 'scanResult', function(d){ return {callbackId: cb, success: true, text: d.text, format: d.format}; }, cb); },\n" +
        "    requestReview: function(){ wrap(F.review(), 'reviewResult', function(d){ return {success: true, shown: d.shown}; }); },\n" +
        "    compressImage: function(data, w, q, cb){ wrap(F.compressImage(data, {maxSize: w, quality: q}), 'imageCompressResult', function(d){\n" +
        "      return {callbackId: cb, success:true, base64: d.dataUrl, width: d.width, height: d.height, w: d.width, h: d.height, bytes: d.bytes}; }, cb); },\n" +
        "    startAudioRecording: function(fileName){ wrap(F.recordAudio.start({fileName: fileName || ''}), 'audioRecordingStartResult', function(d){ return {success:true, status: d.status, fileName: fileName || ''}; }); },\n" +
        "    stopAudioRecording: function(cb){ wrap(F.recordAudio.stop(), 'audioRecordingResult', function(d){\n" +
        "      return {callbackId: cb, success:true, base64: d.dataUrl, size: d.bytes, mime: d.mime, path: d.path, fileName: d.fileName, interrupted: !!d.interrupted}; }, cb); },\n" +
        "    getAudioFileBase64: function(fileName, cb){ wrap(F.recordAudio.read(fileName), 'audioFileResult', function(d){\n" +
        "      return {callbackId: cb, success:true, base64: d.dataUrl, size: d.bytes, mime: d.mime, path: d.path, fileName: d.fileName}; }, cb); },\n" +
        // clipboard / share / print
        "    copyToClipboard: function(t){ F.copy(t); },\n" +
        "    pasteFromClipboard: function(){ return F.paste(); },\n" +
        "    shareText: function(t){ F.share(t); ev('shareResult', {success:true}); },\n" +
        "    shareFileFromBase64: function(name, data, mime){ ev('shareResult', {success: F.shareFile(name, mime, data)}); },\n" +
        "    shareFile: function(path, mime){ ev('shareResult', {success: F.shareFile(String(path).split('/').pop(), mime || '')}); },\n" +
        "    printPage: function(){ F.print(); ev('printResult', {success:true}); },\n" +
        // file picking and writing
        "    pickFile: function(mime, cb){ wrap(F.pickFile({accept: [mime || '*/*']}), 'filePicked', function(f){ return {callbackId: cb, success:true, name: f.name, mimeType: f.mime, base64: f.dataUrl, size: f.size}; }, cb); },\n" +
        "    writeFile: function(name, content, mime, cb){ wrap(F.saveAs(name, mime, content), 'fileWritten', function(d){ d.callbackId = cb; d.success = true; return d; }, cb); },\n" +
        // app-private files
        "    readAppFile: function(n){ return F.fs.read(n); },\n" +
        "    writeAppFile: function(n, c){ return F.fs.write(n, c); },\n" +
        "    deleteAppFile: function(n){ return F.fs.remove(n); },\n" +
        "    listAppFiles: function(){ return JSON.stringify(F.fs.list()); },\n" +
        "    saveToGallery: function(name, data, cb){ wrap(F.saveToGallery(data, name), 'gallerySaveResult', function(d){ d.callbackId = cb; d.success = true; return d; }, cb); },\n" +
        // sensors — readings arrive on 'sensorData'
        "    startSensor: function(type, cb){\n" +
        "      var t = {stepCounter:'steps', orientation:'rotation'}[type] || type;\n" +
        "      if (sensorStops[type]) sensorStops[type]();\n" +
        "      var stop = F.sensors.start(t, function(d){ ev('sensorData', {callbackId: cb, sensor: type, values: d.values, timestamp: d.t, accuracy: d.accuracy}); });\n" +
        "      if (stop) sensorStops[type] = stop; else ev('sensorError', {callbackId: cb, sensor: type, error: 'unavailable'});\n" +
        "    },\n" +
        "    stopSensor: function(type){ if (sensorStops[type]) { sensorStops[type](); delete sensorStops[type]; } },\n" +
        "    stopAllSensors: function(){ Object.keys(sensorStops).forEach(function(k){ if (k !== '__loc') { sensorStops[k](); delete sensorStops[k]; } }); },\n" +
        // native HTTP, then downloads
        "    httpGet: function(url, cb){ wrap(F.http({url: url}), 'httpResult', function(r){ return {callbackId: cb, success: r.ok, status: r.status, body: r.body}; }, cb); },\n" +
        "    // Our downloads report through fhta:saved (below); these only start the save.\n" +
        "    downloadDataUri: function(uri, name, mime){ F.saveFile(name, mime, uri).then(function(ok){ if (!ok) ev('downloadResult', {success:false, fileName: name}); }, function(e){ ev('downloadResult', {success:false, fileName:name, error: msg(e)}); }); },\n" +
        "    downloadBlobUrl: function(url, name, mime){ fetch(url).then(function(r){ return r.blob(); }).then(function(b){ return F.saveFile(name, mime || b.type, b); })\n" +
        "      .then(function(ok){ if (!ok) ev('downloadResult', {success:false, fileName:name}); }, function(e){ ev('blobDownloadError', {error: msg(e)}); }); },\n" +
        "    // Their interceptor callbacks; our interceptor reports by itself, so these only forward.\n" +
        "    onBlobDownloaded: function(name){ ev('downloadResult', {success:true, fileName: name}); },\n" +
        "    onBlobDownloadError: function(e){ ev('blobDownloadError', {error: String(e)}); }\n" +
        "  };\n" +
        "  window.addEventListener('fhta:saved', function(e){ var d = e.detail || {}; ev('downloadResult', {success: !!d.ok, fileName: d.name, location: d.location}); });\n" +
        "\n" +
        "  // ---- ads: always defined, so pages calling them in a build without ads never throw.\n" +
        "  var ADS = !!F.ads;\n" +
        "  ['Interstitial','Rewarded','Banner'].forEach(function(k){\n" +
        "    A['adsLoad' + k] = A['load' + k + 'Ad'] = function(unit, pos){\n" +
        "      if (ADS) F.ads['load' + k](unit, pos); else ev('adFailedToLoad', {adType: k.toLowerCase(), type: k.toLowerCase(), error: 'ads_disabled'});\n" +
        "    };\n" +
        "    A['is' + k + 'AdLoaded'] = function(){ return ADS ? F.ads['is' + k + 'Loaded']() : false; };\n" +
        "  });\n" +
        "  A.adsShowInterstitial = A.showInterstitialAd = function(){ if (ADS) F.ads.showInterstitial(); else ev('adFailedToShow', {adType:'interstitial', type:'interstitial', error:'ads_disabled'}); };\n" +
        // rewarded results are reported through fhta:reward
        "  A.adsShowRewarded = A.showRewardedAd = function(cbName){\n" +
        "    if (!ADS) { ev('adFailedToShow', {adType:'rewarded', type:'rewarded', error:'ads_disabled'}); return; }\n" +
        "    F.ads.showRewarded().then(function(r){ if (cbName && typeof window[cbName] === 'function') window[cbName](r.amount, r.type); }, function(){ /* reported via fhta:reward below */ });\n" +
        "  };\n" +
        "  A.adsShowBanner = A.showBannerAd = function(pos){ if (ADS) F.ads.showBanner(pos); };\n" +
        "  A.adsHideBanner = A.hideBannerAd = function(){ if (ADS) F.ads.hideBanner(); };\n" +
        "  A.adsInitialize = function(){ ev('adResult', {enabled: ADS}); };\n" +
        "  // fhta:ads / fhta:reward -> the event names their pages listen for.\n" +
        "  var MAP = {\n" +
        "    bannerLoaded: ['adLoaded', 'banner'], bannerFailed: ['adFailedToLoad', 'banner'], bannerClicked: ['adClicked', 'banner'],\n" +
        "    interstitialLoaded: ['adLoaded', 'interstitial'], interstitialFailed: ['adFailedToLoad', 'interstitial'],\n" +
        "    interstitialShowFailed: ['adFailedToShow', 'interstitial'], interstitialNotReady: ['adFailedToShow', 'interstitial'],\n" +
        "    interstitialSkipped: ['adSkipped', 'interstitial'], interstitialShown: ['adShowedFullScreenContent', 'interstitial'],\n" +
        "    interstitialDismissed: ['adDismissed', 'interstitial'],\n" +
        "    rewardedLoaded: ['adLoaded', 'rewarded'], rewardedFailed: ['adFailedToLoad', 'rewarded'],\n" +
        "    initialized: ['admobInitialized', null], initFailed: ['adInitFailed', null]\n" +
        "  };\n" +
        "  window.addEventListener('fhta:ads', function(e){\n" +
        "    var d = e.detail || {}, m = MAP[d.event]; if (!m) return;\n" +
        "    var o = {}; for (var k in d) if (k !== 'event') o[k] = d[k];\n" +
        "    if (m[1]) { o.adType = m[1]; o.type = m[1]; }\n" +
        "    if (d.message && !o.error) o.error = d.message;\n" +
        "    if (d.event === 'interstitialNotReady') o.error = 'not_ready';\n" +
        "    ev(m[0], o);\n" +
        "  });\n" +
        "  window.addEventListener('fhta:reward', function(e){\n" +
        "    var d = e.detail || {};\n" +
        "    if (d.ok) ev('rewardEarned', {adType:'rewarded', type: d.type, rewardType: d.type, amount: d.amount});\n" +
        "    else if (d.error === 'dismissed') ev('adDismissed', {adType:'rewarded', type:'rewarded', rewarded:false});\n" +
        "    else ev('adFailedToShow', {adType:'rewarded', type:'rewarded', error: d.error});\n" +
        "  });\n" +
        "\n" +
        "  // ---- deep links: the launch link once per app session, after the page defined its handler.\n" +
        "  function fireDeepLink(u){ if (u && typeof window.onDeepLink === 'function') { try { window.onDeepLink(u); } catch(e){ console.error(e); } } }\n" +
        "  window.addEventListener('fhta:deeplink', function(e){ fireDeepLink(e.detail && e.detail.url); });\n" +
        "  function launchOnce(){\n" +
        "    var u = F.launchUrl(); if (!u) return;\n" +
        "    try { if (sessionStorage.getItem('fhta_dl_done') === u) return; sessionStorage.setItem('fhta_dl_done', u); } catch(e){}\n" +
        "    fireDeepLink(u);\n" +
        "  }\n" +
        "  if (document.readyState === 'complete') setTimeout(launchOnce, 0);\n" +
        "  else window.addEventListener('load', function(){ setTimeout(launchOnce, 0); });\n" +
        "})();\n" +
        // readiness event 'freeappready', dispatched once
        "(function(){ if (window.FreeApp && !window.__fhtaReady) { window.__fhtaReady = true; window.dispatchEvent(new Event('freeappready')); } })();";
    }
}
