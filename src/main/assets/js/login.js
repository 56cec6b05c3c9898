/* Login page. AuthManager puts LGN.data after this file: {welcome, salt, iter}, or Base64 of it. */
var LGN = {
    data: null,

    info: function () {
        return typeof LGN.data === 'string' ? WEB.decode(LGN.data) : LGN.data;
    },

    /* salt + Base64(MD5 rounds of salt + the stored password hash), as AuthManager.sign makes it. */
    hash: function (password, info) {
        var stored = WEB.md5Rounds(password, 1000);
        return info.salt + btoa(WEB.md5Rounds(info.salt + stored, info.iter));
    },

    submit: function () {
        var info = LGN.info();
        var password = document.getElementById('password').value;
        document.getElementById('login').value = LGN.hash(password, info);
        document.getElementById('form').submit();
        return false;
    }
};

window.addEventListener('load', function () {
    var info = LGN.info();
    if (info && info.welcome) {
        document.getElementById('welcome').innerHTML = info.welcome;
    }
    document.getElementById('password').focus();
});
