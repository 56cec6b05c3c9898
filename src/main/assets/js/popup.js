/* Item details: the item path is the page's hash. */
window.addEventListener('load', function () {
    var path = decodeURIComponent(location.hash.substring(1));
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
});
