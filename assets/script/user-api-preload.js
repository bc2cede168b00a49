// Preload of the LX Music custom source API. The native side evaluates it, calls lx_setup once,
// then evaluates the user script, which sees only the global `lx`, the timers and the native side's
// entry `__lx_native__`, which it can't replace.
(function () {
  'use strict'
  var global = globalThis
  var nativeCall = global.__lx_native_call__
  var utilsStr2b64 = global.__lx_native_call__utils_str2b64
  var utilsB642buf = global.__lx_native_call__utils_b642buf
  var utilsStr2md5 = global.__lx_native_call__utils_str2md5
  var utilsAesEncrypt = global.__lx_native_call__utils_aes_encrypt
  var utilsRsaEncrypt = global.__lx_native_call__utils_rsa_encrypt
  var nativeSetTimeout = global.__lx_native_call__set_timeout
  ;['__lx_native_call__', '__lx_native_call__utils_str2b64', '__lx_native_call__utils_b642buf',
    '__lx_native_call__utils_str2md5', '__lx_native_call__utils_aes_encrypt',
    '__lx_native_call__utils_rsa_encrypt', '__lx_native_call__set_timeout'].forEach(function (name) {
    delete global[name]
  })

  var nativeKey = null
  var EVENT_NAMES = { request: 'request', inited: 'inited', updateAlert: 'updateAlert' }
  var eventHandlers = {}
  var requestQueue = {}
  var requestSeq = 0
  var timeouts = {}
  var timeoutSeq = 0
  var isInited = false
  var isShowedUpdateAlert = false
  var scriptInfo = null

  var send = function (action, data) {
    nativeCall(nativeKey, action, JSON.stringify(data))
  }

  // Node's cipher names, as LX scripts pass them, and the Java transformations they stand for.
  var AES_MODES = { 'aes-128-cbc': 'AES/CBC/PKCS5Padding', 'aes-128-ecb': 'AES/ECB/PKCS5Padding' }
  var B64 = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/'
  var toUint8 = function (data) {
    return data instanceof Uint8Array ? data : new Uint8Array(data)
  }
  var bufferFrom = function (data, encoding) {
    if (typeof data !== 'string') return toUint8(data)
    switch (encoding) {
      case 'base64':
        return new Uint8Array(JSON.parse(utilsB642buf(data)))
      case 'hex':
        var bytes = new Uint8Array(data.length >> 1)
        for (var i = 0; i < bytes.length; i++) bytes[i] = parseInt(data.substr(i * 2, 2), 16)
        return bytes
      default:
        return new Uint8Array(JSON.parse(utilsB642buf(utilsStr2b64(data))))
    }
  }
  var bufToString = function (buf, format) {
    var bytes = toUint8(buf)
    var out = ''
    var i
    switch (format) {
      case 'hex':
        for (i = 0; i < bytes.length; i++) out += (bytes[i] < 16 ? '0' : '') + bytes[i].toString(16)
        return out
      case 'base64':
        for (i = 0; i < bytes.length; i += 3) {
          var n = (bytes[i] << 16) | ((bytes[i + 1] || 0) << 8) | (bytes[i + 2] || 0)
          out += B64.charAt(n >> 18) + B64.charAt((n >> 12) & 63) +
            (i + 1 < bytes.length ? B64.charAt((n >> 6) & 63) : '=') +
            (i + 2 < bytes.length ? B64.charAt(n & 63) : '=')
        }
        return out
      default:
        for (i = 0; i < bytes.length; i++) out += String.fromCharCode(bytes[i])
        return decodeURIComponent(escape(out))
    }
  }
  var toB64 = function (data) {
    return bufToString(bufferFrom(data), 'base64')
  }

  var handleRequest = function (data) {
    var requestKey = data.requestKey
    var fail = function (err) {
      send('response', { requestKey: requestKey, status: false, errorMessage: String((err && err.message) || err) })
    }
    var handler = eventHandlers[EVENT_NAMES.request]
    if (!handler) return fail('Request event is not defined')
    try {
      Promise.resolve(handler.call(lx, { source: data.data.source, action: data.data.action, info: data.data.info }))
        .then(function (result) {
          send('response', { requestKey: requestKey, status: true, result: result })
        })['catch'](fail)
    } catch (err) {
      fail(err)
    }
  }

  var handleResponse = function (data) {
    var request = requestQueue[data.requestKey]
    if (!request) return
    delete requestQueue[data.requestKey]
    if (data.error != null) return request.callback(new Error(data.error), null, null)
    var response = data.response
    var body = response.body
    if (!response.bodyBase64) {
      try { body = JSON.parse(body) } catch (_) {}
    }
    request.callback(null, {
      statusCode: response.statusCode,
      statusMessage: response.statusMessage,
      headers: response.headers,
      body: body,
    }, body)
  }

  var lx = {
    EVENT_NAMES: EVENT_NAMES,
    version: '2.0.0',
    env: 'mobile',
    currentScriptInfo: null,
    on: function (eventName, handler) {
      if (eventName !== EVENT_NAMES.request) return Promise.reject(new Error('The event is not supported: ' + eventName))
      eventHandlers[eventName] = handler
      return Promise.resolve()
    },
    send: function (eventName, data) {
      switch (eventName) {
        case EVENT_NAMES.inited:
          if (isInited) return Promise.reject(new Error('Script is inited'))
          isInited = true
          send('init', { status: true, info: data })
          return Promise.resolve()
        case EVENT_NAMES.updateAlert:
          if (isShowedUpdateAlert) return Promise.reject(new Error('The update alert can only be called once.'))
          isShowedUpdateAlert = true
          send('showUpdateAlert', { log: data.log, updateUrl: data.updateUrl, name: scriptInfo.name })
          return Promise.resolve()
        default:
          return Promise.reject(new Error('Unknown event name: ' + eventName))
      }
    },
    request: function (url, options, callback) {
      var requestKey = 'request__' + (++requestSeq)
      requestQueue[requestKey] = { callback: callback }
      send('request', { requestKey: requestKey, url: url, options: options || {} })
      return function () {
        if (!requestQueue[requestKey]) return
        delete requestQueue[requestKey]
        nativeCall(nativeKey, 'cancelRequest', requestKey)
      }
    },
    utils: {
      crypto: {
        md5: function (str) {
          return utilsStr2md5(encodeURIComponent(str))
        },
        aesEncrypt: function (buffer, mode, key, iv) {
          if (mode === 'aes-128-ecb') iv = null
          return bufferFrom(utilsAesEncrypt(toB64(buffer), toB64(key), iv ? toB64(iv) : '', AES_MODES[mode] || mode), 'base64')
        },
        rsaEncrypt: function (buffer, key) {
          key = key.replace(/-----(BEGIN|END) PUBLIC KEY-----/g, '').replace(/\s/g, '')
          return bufferFrom(utilsRsaEncrypt(toB64(buffer), key, 'RSA/ECB/NoPadding'), 'base64')
        },
        randomBytes: function (size) {
          var bytes = new Uint8Array(size)
          for (var i = 0; i < size; i++) bytes[i] = Math.floor(Math.random() * 256)
          return bytes
        },
      },
      buffer: {
        from: bufferFrom,
        bufToString: bufToString,
      },
    },
  }

  global.setTimeout = function (callback, timeout) {
    var id = ++timeoutSeq
    timeouts[id] = { callback: callback, params: Array.prototype.slice.call(arguments, 2) }
    nativeSetTimeout(id, parseInt(timeout) || 0)
    return id
  }
  global.clearTimeout = function (id) {
    delete timeouts[id]
  }

  Object.defineProperty(global, '__lx_native__', { value: function (key, action, data) {
    if (nativeKey == null || key !== nativeKey) return
    if (data != null) data = JSON.parse(data)
    switch (action) {
      case 'request':
        handleRequest(data)
        break
      case 'response':
        handleResponse(data)
        break
      case '__set_timeout__':
        var timer = timeouts[data]
        if (!timer) return
        delete timeouts[data]
        timer.callback.apply(null, timer.params)
        break
      case '__run_error__':
        if (isInited) return
        isInited = true
        send('init', { status: false, errorMessage: 'Create Script Error' })
        break
    }
  } })

  global.lx_setup = function (key, id, name, description, version, author, homepage, rawScript) {
    delete global.lx_setup
    nativeKey = key
    scriptInfo = { name: name, description: description, version: version, author: author, homepage: homepage, rawScript: rawScript }
    lx.currentScriptInfo = scriptInfo
    global.lx = lx
  }
})()
