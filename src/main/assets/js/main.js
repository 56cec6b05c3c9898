/* Main page. AuthManager puts RFM.data.setTimestamp after this file; it gives the session token. */
var RFM = {
    data: {},
    token: '',
    file: null,
    history: [],
    clip: null,
    color: -1,
    time: 0,

    /* Calls the server with selector q; done(json) runs on HTTP 200. */
    call: function (q, params, done) {
        params.q = q;
        params.t = RFM.token;
        WEB.post(params, function (status, text) {
            if (status === 200) {
                if (done) {
                    done(WEB.decode(text));
                }
            } else if (status === 401) {
                location.href = '/';
            } else {
                RFM.message('Error ' + status);
            }
        });
    },

    url: function (params) {
        params.t = RFM.token;
        return '/?' + WEB.query(params);
    },

    message: function (text) {
        document.getElementById('message').textContent = text || '';
    },

    options: function () {
        return '_' + document.getElementById('sort').value +
            (document.getElementById('descending').checked ? 'd' : 'a') +
            (document.getElementById('hidden').checked ? 'h' : '') +
            (document.getElementById('albums').checked ? 'b' : '');
    },

    settings: function () {
        RFM.call('s', {j: JSON.stringify({conf: {}})}, function (json) {
            var side = document.getElementById('menu');
            side.innerHTML = '';
            if (json.menu) {
                json.menu.list.forEach(function (entry) {
                    var a = document.createElement('a');
                    a.href = '#';
                    a.innerHTML = '<img src="' + WEB.escape(entry.icons.inactive || entry.icons.active) + '" alt=""> ' + WEB.escape(entry.name);
                    a.onclick = function () {
                        RFM.open(entry.path, true);
                        return false;
                    };
                    side.appendChild(a);
                });
            }
            if (json.conf && json.conf.color) {
                RFM.color = json.conf.color.index;
                var select = document.getElementById('color');
                select.innerHTML = '';
                json.conf.color.list.forEach(function (c, i) {
                    var option = document.createElement('option');
                    option.value = i;
                    option.textContent = c.active;
                    option.style.backgroundColor = c.active;
                    option.selected = i === RFM.color;
                    select.appendChild(option);
                });
            }
            RFM.showInfo(json.info);
        });
    },

    /* The settings poll: new info only when something changed since time. */
    poll: function () {
        RFM.call('s', {j: JSON.stringify({conf: {color: {index: RFM.color}, time: RFM.time}})}, function (json) {
            RFM.showInfo(json.info);
        });
    },

    setColor: function (index) {
        RFM.call('s', {j: JSON.stringify({conf: {update: true, color: {index: +index}}})}, function (json) {
            if (json.conf && json.conf.color) {
                RFM.color = json.conf.color.index;
                document.body.style.backgroundColor = json.conf.color.active;
            }
        });
    },

    showInfo: function (info) {
        if (!info) {
            return;
        }
        RFM.time = info.time;
        var rows = [];
        if (info.storage) {
            var gb = function (n) {
                return (n / 1e9).toFixed(1) + ' GB';
            };
            document.getElementById('status').textContent = gb(info.storage.free) + ' / ' + gb(info.storage.total);
            rows.push(['Storage', gb(info.storage.free) + ' free of ' + gb(info.storage.total)]);
        }
        if (info.server) {
            rows.push(['Server', info.server.name]);
        }
        if (info.network) {
            info.network.list.forEach(function (row) {
                rows.push(row);
            });
        }
        if (info.client && info.client.list) {
            info.client.list.forEach(function (c) {
                rows.push([c[0] ? 'Guest' : 'Client', c[2] + ' ' + c[3] + ' ' + c[4] + (c[5] ? '' : ' (closed)')]);
            });
        }
        if (info.notification) {
            var n = info.notification;
            rows.push(['Battery', Math.round(100 * n.level / n.scale) + '%' + (n.plug ? ' plugged' : '')]);
        }
        var table = document.getElementById('info');
        table.innerHTML = '';
        rows.forEach(function (row) {
            var tr = document.createElement('tr');
            tr.innerHTML = '<th>' + WEB.escape(row[0]) + '</th><td>' + WEB.escape(row[1]) + '</td>';
            table.appendChild(tr);
        });
    },

    /* Lists path; p "." is the start folder. */
    open: function (path, remember) {
        var params = {p: path, o: RFM.options()};
        RFM.list(params, remember);
    },

    list: function (params, remember) {
        RFM.message('');
        RFM.call('l', params, function (json) {
            if (!json.file) {
                return;
            }
            if (remember && RFM.file) {
                RFM.history.push(RFM.file.path);
            }
            RFM.file = json.file;
            RFM.show(json.file);
            RFM.showInfo(json.info);
        });
    },

    back: function () {
        if (RFM.history.length) {
            RFM.open(RFM.history.pop(), false);
        }
    },

    reload: function () {
        if (RFM.file) {
            RFM.open(RFM.file.path, false);
        }
    },

    /* The path of entry i of a listing. */
    childPath: function (file, i) {
        var d = file.data[i];
        if (d.path) {
            return d.path;
        }
        return file.path + (d.id !== undefined ? d.id : d.name);
    },

    isFolder: function (e) {
        return e.album || e.side || (e.auth && e.auth.charAt(0) === 'd');
    },

    show: function (file) {
        document.getElementById('path').textContent = file.name + '  ' + file.path;
        var table = document.getElementById('list');
        table.innerHTML = '';
        var rows = [];
        file.list.forEach(function (e, i) {
            rows.push({entry: e, path: RFM.childPath(file, i), name: file.data[i].name});
        });
        if (file.family) {
            for (var key in file.family) {
                var member = file.family[key].file;
                rows.push({entry: {side: true, size: member.count}, path: member.path, name: member.name});
            }
        }
        rows.forEach(function (row) {
            var e = row.entry;
            var tr = document.createElement('tr');
            tr.innerHTML = '<td><input type="checkbox"></td>' +
                '<td>' + (e.icon ? '<img src="' + WEB.escape(e.icon) + '" alt="">' : '') + '</td>' +
                '<td class="name"><a href="#">' + WEB.escape(row.name || e.name) + '</a></td>' +
                '<td>' + WEB.escape(e.size !== undefined ? e.size : '') + '</td>' +
                '<td>' + WEB.escape(e.date || '') + '</td>' +
                '<td><a href="#" class="info">i</a></td>';
            tr.row = row;
            tr.querySelector('.name a').onclick = function () {
                if (RFM.isFolder(e)) {
                    RFM.open(row.path, true);
                } else if (e.system !== undefined || file.menu === 6) {
                    RFM.download([row]);
                } else if (/^(audio|video)\//.test(e.mime || '')) {
                    RFM.popup(row.path, e.mime);
                } else {
                    window.open(RFM.url({q: 'f', p: row.path}), '_blank');
                }
                return false;
            };
            tr.querySelector('.info').onclick = function () {
                RFM.popup(row.path, e.mime);
                return false;
            };
            table.appendChild(tr);
        });
    },

    /* The details popup; it plays audio and video from the bookmark. */
    popup: function (path, mime) {
        window.open('/?q=i#' + encodeURIComponent(path) + '&' + encodeURIComponent(mime || ''), '_blank', 'width=420,height=560');
    },

    selected: function () {
        var rows = [];
        document.querySelectorAll('#list tr').forEach(function (tr) {
            if (tr.querySelector('input').checked && tr.row) {
                rows.push(tr.row);
            }
        });
        return rows;
    },

    /* The selection as the server reads it (JsonFile.readFrom). */
    selection: function (rows) {
        var file = RFM.file;
        var list = [];
        file.list.forEach(function (e, i) {
            var d = file.data[i];
            rows.forEach(function (row) {
                if (row.path === RFM.childPath(file, i)) {
                    list.push({name: d.name, id: d.id, path: d.path, select: true});
                }
            });
        });
        return JSON.stringify({file: {menu: file.menu, path: file.path, size: list.length, list: list}});
    },

    download: function (rows) {
        if (!rows.length) {
            return;
        }
        RFM.call('d', {a: 'ds', j: RFM.selection(rows)}, function (json) {
            location.href = RFM.url({q: 'd', a: 'dr', k: json.key});
        });
    },

    action: function (a, extra) {
        var rows = RFM.selected();
        var params = {p: RFM.file.path, o: RFM.options(), a: a, j: RFM.selection(rows)};
        for (var name in extra) {
            params[name] = extra[name];
        }
        RFM.list(params, false);
    },

    remove: function () {
        if (RFM.selected().length && confirm('Delete?')) {
            RFM.action('r', {});
        }
    },

    rename: function () {
        var rows = RFM.selected();
        if (rows.length) {
            var name = prompt('Name', rows[0].name);
            if (name) {
                RFM.action('n', {r: name});
            }
        }
    },

    mkdir: function () {
        var name = prompt('New folder');
        if (name) {
            RFM.list({p: RFM.file.path, o: RFM.options(), n: name}, false);
        }
    },

    favorite: function () {
        RFM.list({p: RFM.file.path, o: RFM.options(), a: 'f'}, false);
    },

    share: function () {
        var password = prompt('Share password');
        if (password !== null) {
            RFM.list({p: RFM.file.path, o: RFM.options(), a: 's', k: password, s: ''}, false);
        }
    },

    cut: function (a) {
        var rows = RFM.selected();
        if (rows.length) {
            RFM.clip = {a: a, j: RFM.selection(rows)};
            RFM.message(rows.length + (a === 'm' ? ' to move' : ' to copy'));
        }
    },

    paste: function () {
        var clip = RFM.clip;
        if (!clip) {
            return;
        }
        RFM.call('c', {a: clip.a, p: RFM.file.path, j: clip.j}, function (json) {
            if (json.warn) {
                RFM.message(json.warn.text);
                return;
            }
            if (json.file) {
                RFM.message(json.file.count + ' files, ' + json.file.size + ' bytes');
            }
            RFM.clip = null;
            RFM.list({p: RFM.file.path, o: RFM.options(), a: clip.a, j: clip.j}, false);
        });
    },

    upload: function (input) {
        var files = Array.prototype.slice.call(input.files);
        var size = 0;
        files.forEach(function (f) {
            size += f.size;
        });
        var next = function () {
            var f = files.shift();
            if (!f) {
                input.value = '';
                RFM.reload();
                return;
            }
            RFM.message('Uploading ' + f.name);
            var form = new FormData();
            form.append('file', f, f.name);
            var xhr = new XMLHttpRequest();
            xhr.open('POST', RFM.url({q: 'u', p: RFM.file.path + f.name}), true);
            xhr.onload = next;
            xhr.onerror = next;
            xhr.send(form);
        };
        RFM.call('c', {a: 'u', p: RFM.file.path, j: JSON.stringify({size: size})}, function (json) {
            if (json.warn) {
                input.value = '';
                RFM.message(json.warn.text);
            } else {
                next();
            }
        });
    },

    power: function () {
        if (confirm('Turn off the server?')) {
            RFM.call('s', {j: JSON.stringify({conf: {power: true}})});
        }
    }
};

window.addEventListener('load', function () {
    RFM.data.setTimestamp();
    RFM.token = RFM.data.timestamp;
    RFM.settings();
    RFM.open('.', false);
    setInterval(RFM.poll, 5000);
});
