/* Item details: the page's hash is the item path and its mime type; audio and video play from their bookmark. */
window.addEventListener('load', function () {
    var parts = location.hash.substring(1).split('&');
    var path = decodeURIComponent(parts[0]);
    var mime = decodeURIComponent(parts[1] || '');
    WEB.post({q: 'i', p: path}, function (status, text) {
        if (status !== 200) {
            document.getElementById('title').textContent = 'Error ' + status;
            return;
        }
        var json = WEB.decode(text);
        if (json.icon) {
            document.getElementById('icon').src = '/' + json.icon;
        }
        var table = document.getElementById('list');
        json.list.forEach(function (row) {
            var tr = document.createElement('tr');
            tr.innerHTML = '<th>' + WEB.escape(row[0]) + '</th><td>' + WEB.escape(row[1]) + '</td>';
            table.appendChild(tr);
        });
    });
    if (/^(audio|video)\//.test(mime)) {
        POP.play(path, mime.charAt(0) === 'a' ? 'audio' : 'video');
    }
});

var POP = {
    play: function (path, tag) {
        var player = document.createElement(tag);
        player.controls = true;
        player.src = '/?' + WEB.query({q: 'f', p: path});
        document.getElementById('player').appendChild(player);
        WEB.post({q: 'b', p: path}, function (status, text) {
            var json = status === 200 ? WEB.decode(text) : {};
            if (json.play && json.play.bookmark) {
                player.currentTime = json.play.bookmark / 1000;
            }
        });
        player.addEventListener('pause', function () {
            WEB.post({q: 'b', p: path, b: Math.round(player.currentTime * 1000)}, function () {
            });
        });
    }
};
