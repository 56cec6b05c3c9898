/* Shared by the web pages: MD5, response decoding and requests to the server. */
var WEB = {
    K: (function () {
        var k = [];
        for (var i = 0; i < 64; i++) {
            k[i] = Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296) | 0;
        }
        return k;
    })(),
    S: [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21],

    /* MD5 of the UTF-8 bytes of text, as 32 lower-case hex digits. */
    md5: function (text) {
        var bytes = new TextEncoder().encode(text);
        var n = bytes.length;
        var blocks = ((n + 8) >> 6) + 1;
        var w = new Array(blocks * 16).fill(0);
        for (var i = 0; i < n; i++) {
            w[i >> 2] |= bytes[i] << ((i % 4) * 8);
        }
        w[n >> 2] |= 0x80 << ((n % 4) * 8);
        w[blocks * 16 - 2] = (n * 8) | 0;
        w[blocks * 16 - 1] = Math.floor(n / 536870912);
        var a0 = 0x67452301, b0 = 0xefcdab89 | 0, c0 = 0x98badcfe | 0, d0 = 0x10325476;
        for (var b = 0; b < w.length; b += 16) {
            var A = a0, B = b0, C = c0, D = d0;
            for (var j = 0; j < 64; j++) {
                var F, g;
                if (j < 16) {
                    F = (B & C) | (~B & D);
                    g = j;
                } else if (j < 32) {
                    F = (D & B) | (~D & C);
                    g = (5 * j + 1) % 16;
                } else if (j < 48) {
                    F = B ^ C ^ D;
                    g = (3 * j + 5) % 16;
                } else {
                    F = C ^ (B | ~D);
                    g = (7 * j) % 16;
                }
                var s = WEB.S[(j >> 4) * 4 + (j % 4)];
                F = (F + A + WEB.K[j] + w[b + g]) | 0;
                A = D;
                D = C;
                C = B;
                B = (B + ((F << s) | (F >>> (32 - s)))) | 0;
            }
            a0 = (a0 + A) | 0;
            b0 = (b0 + B) | 0;
            c0 = (c0 + C) | 0;
            d0 = (d0 + D) | 0;
        }
        var hex = '';
        [a0, b0, c0, d0].forEach(function (x) {
            for (var k = 0; k < 4; k++) {
                hex += ('0' + ((x >>> (8 * k)) & 255).toString(16)).slice(-2);
            }
        });
        return hex;
    },

    /* MD5 applied rounds + 1 times, each round hashing the previous hex digits. */
    md5Rounds: function (text, rounds) {
        var h = WEB.md5(text);
        for (var i = 0; i < rounds; i++) {
            h = WEB.md5(h);
        }
        return h;
    },

    /* Server answers are JSON, or Base64 of its UTF-8 bytes. */
    decode: function (text) {
        if (!text) {
            return {};
        }
        if (text.charAt(0) === '{') {
            return JSON.parse(text);
        }
        var bin = atob(text);
        var bytes = new Uint8Array(bin.length);
        for (var i = 0; i < bin.length; i++) {
            bytes[i] = bin.charCodeAt(i);
        }
        return JSON.parse(new TextDecoder('utf-8').decode(bytes));
    },

    query: function (params) {
        var parts = [];
        for (var name in params) {
            if (params[name] !== undefined && params[name] !== null) {
                parts.push(encodeURIComponent(name) + '=' + encodeURIComponent(params[name]));
            }
        }
        return parts.join('&');
    },

    /* POSTs the parameters as a form to "/"; done(status, text). */
    post: function (params, done) {
        var xhr = new XMLHttpRequest();
        xhr.open('POST', '/', true);
        xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
        xhr.onload = function () {
            done(xhr.status, xhr.responseText);
        };
        xhr.onerror = function () {
            done(0, '');
        };
        xhr.send(WEB.query(params));
    },

    escape: function (text) {
        var div = document.createElement('div');
        div.textContent = text === undefined || text === null ? '' : '' + text;
        return div.innerHTML;
    }
};
