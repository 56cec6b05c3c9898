/*
 * Exercises the app's web server as a browser would, sending HTTP requests through WebServerRule,
 * which holds the host, the test folder, the server and the send, call, login and upload helpers.
 * The tests cover login and cookies, listings by sort order and section, file, zip and apk
 * downloads, uploads, file operations, favourite and share toggles, ranged streaming, bookmarks,
 * settings, and refusals with 401, 403, 404 and 500. The rule's status, body and last fields
 * describe the latest exchange and are overwritten by every request, so each assertion reads them
 * right after the call it checks.
 */
package com.evletor.rfm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.time.Duration;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import app.util.ColorUtils;
import app.util.CryptoUtils;
import com.evletor.rfm.AppLauncher;
import com.evletor.android.rfm.R;
import com.evletor.rfm.core.PreferenceStore;
import com.evletor.rfm.core.ThemeColors;
import com.evletor.rfm.item.FavoriteManager;
import com.evletor.rfm.item.ShareRepository;
import standin.MediaScannerConnectionStandIn;

/** The web server's jobs as a browser does them, through RequestHandler on a loopback socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerConnectionStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RequestHandlerTest {
    @Rule
    public WebServerRule web = new WebServerRule();

    /**
     * The test folder with a trailing slash, such as "/x/f" giving "/x/f/". It is used as a folder
     * p value and as the prefix of file paths such as dir() + "song.mp3".
     */
    private String dir() {
        return web.folder.getPath() + "/";
    }

    /**
     * Returns the name of each entry in file.data, in response order, so sort tests can compare
     * whole lists.
     */
    private static List<String> names(JSONObject json) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray data = json.getJSONObject("file").getJSONArray("data");
        for (int i = 0; i < data.length(); i++) names.add(data.getJSONObject(i).getString("name"));
        return names;
    }

    @Test
    public void loginPageThenMainPageWithCookie() throws Exception {
        PreferenceStore.getInstance().setWelcomeText(web.host.app, "Phone of Kim");
        String page = web.send("/", null, null);
        assertTrue(page.contains("<title>" + web.host.app.getString(R.string.app_name) + "</title>"));
        assertTrue(page.contains("style=\"background-color: " + ColorUtils.toHexString(ThemeColors.getInstance().getPrimaryColor(web.host.app)) + ";\""));
        // The login page embeds its data as Base64 JSON in LGN.data; decoding it yields the stored
        // welcome text.
        Matcher data = Pattern.compile("LGN.data='([^']*)'").matcher(page);
        assertTrue(data.find());
        assertEquals("Phone of Kim", new JSONObject(CryptoUtils.decodeBase64(data.group(1))).getString("welcome"));

        // A wrong password yields no token, returns the login page again, and sets a Set-Cookie
        // that starts with timestamp=deleted.
        assertNull(web.login("wrong"));
        assertTrue(web.body.contains("LGN.data="));
        assertTrue(web.last.getHeaderField("Set-Cookie").startsWith("timestamp=deleted"));

        String token = web.login("secret");
        assertNotNull(token);
        // The token comes back as the timestamp cookie for path /. Sending that cookie alone
        // authenticates the listing call.
        assertEquals("timestamp=" + token + "; path=/", web.last.getHeaderField("Set-Cookie"));
        web.send("/", "q=l&p=.&o=_na", null, "Cookie", "timestamp=" + token);
        assertEquals(200, web.status);
    }

    @Test
    public void shareGuestLogsInBeforeAndAfterRestart() throws Exception {
        ShareRepository.getInstance().addRecord(web.host.app, web.folder.getPath(), "guestpw", "");
        // Two rounds with two toggle() calls between them: the second round checks that the same
        // share password still logs in and lists the folder afterwards.
        for (int round = 0; round < 2; round++) {
            web.token = web.login("guestpw");
            assertNotNull(web.token);
            JSONObject share = web.call("l", "p", ".", "o", "_na");
            assertEquals("Share/", share.getJSONObject("file").getString("path"));
            // A guest lists Share/ first, finds this folder's entry by name, and opens it by the
            // path the server gave, not by the disk path.
            int mine = names(share).indexOf(web.folder.getName());
            String inside = share.getJSONObject("file").getJSONArray("data").getJSONObject(mine).getString("path");
            assertTrue(names(web.call("l", "p", inside, "o", "_na")).contains("a.txt"));
            web.toggle();
            web.toggle();
        }
    }

    @Test
    public void listsHomeFoldersAndSections() throws Exception {
        // The default _na listing leaves out .hidden, while _nah includes it. The home family
        // counts show one image and one audio file.
        WebServerRule.write(new File(web.folder, ".hidden"), "h");
        JSONObject family = web.call("l", "p", ".", "o", "_na").getJSONObject("file").getJSONObject("family");
        assertEquals(1, family.getJSONObject("image").getJSONObject("file").getInt("count"));
        assertEquals(1, family.getJSONObject("audio").getJSONObject("file").getInt("count"));

        // _na sorts by name ascending and _nd reverses it. Under _sa, a.txt comes before b.txt
        // because it is smaller.
        assertEquals("[a.txt, b.txt, pic.png, song.mp3, sub]", names(web.call("l", "p", dir(), "o", "_na")).toString());
        assertTrue(names(web.call("l", "p", dir(), "o", "_nah")).contains(".hidden"));
        assertEquals("[sub, song.mp3, pic.png, b.txt, a.txt]", names(web.call("l", "p", dir(), "o", "_nd")).toString());
        List<String> bySize = names(web.call("l", "p", dir(), "o", "_sa"));
        assertTrue(bySize.indexOf("a.txt") < bySize.indexOf("b.txt"));

        String[] sections = {"Video/", "Audio/", "Image/", "Document/", "Application/", "Download/", "Recent/", "Favorite/", "Share/"};
        for (int i = 0; i < sections.length; i++) {
            // Each section's menu number is its index plus 2, so Video/ is 2, Application/ is 6
            // and Share/ is 10.
            assertEquals(i + 2, web.call("l", "p", sections[i], "o", "_na").getJSONObject("file").getInt("menu"));
        }
        assertEquals("[song.mp3]", names(web.call("l", "p", "Audio/", "o", "_na")).toString());
        assertEquals("[pic.png]", names(web.call("l", "p", "Image/", "o", "_na")).toString());
        assertTrue(names(web.call("l", "p", "Recent/", "o", "_na")).contains("a.txt"));
        assertEquals(1, names(web.call("l", "p", "Application/", "o", "_na")).size());
    }

    @Test
    public void downloadsFileZipAndApk() throws Exception {
        web.token = web.login("secret");
        // A download takes two calls: a=ds with the selection returns a key, and q=d&a=dr with
        // that key and the token sends the content. One file comes as itself with its name in
        // Content-Disposition.
        web.send("/", "q=d&a=dr&t=" + web.token + "&k=" + web.call("d", "a", "ds", "j", WebServerRule.selection(dir(), "a.txt")).getString("key"), null);
        assertEquals("hello\n", web.body);
        assertTrue(web.last.getHeaderField("Content-Disposition").contains("filename=\"a.txt\""));

        String key = web.call("d", "a", "ds", "j", WebServerRule.selection(dir(), "a.txt", "sub")).getString("key");
        File zip = new File(web.folder, "../got.zip");
        // Two entries come back as a zip. The body is re-encoded with ISO-8859-1, which maps each
        // char back to one byte, so the file on disk matches what was sent.
        WebServerRule.write(zip, web.send("/", "q=d&a=dr&t=" + web.token + "&k=" + key, null).getBytes("ISO-8859-1"));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) entries.add(e.getName().replaceFirst("^/", ""));
        }
        assertEquals("[a.txt, sub/c.txt]", entries.toString());

        JSONObject app = web.call("l", "p", "Application/", "o", "_na").getJSONObject("file");
        JSONObject item = app.getJSONArray("data").getJSONObject(0);
        // The selection is built by hand with menu 6, the Application/ number from the section
        // check. The reply is named .apk and starts with PK, the zip signature.
        String apps = new JSONObject().put("file", new JSONObject().put("menu", 6).put("path", "Application/").put("size", 1)
                .put("list", new JSONArray().put(new JSONObject().put("id", item.getString("id")).put("name", item.getString("name")).put("select", true)))).toString();
        web.send("/", "q=d&a=dr&t=" + web.token + "&k=" + web.call("d", "a", "ds", "j", apps).getString("key"), null);
        assertEquals(200, web.status);
        assertTrue(web.last.getHeaderField("Content-Disposition").contains(".apk\""));
        assertTrue(web.body.startsWith("PK"));
    }

    @Test
    public void uploadAppearsInListingAndMediaIndex() throws Exception {
        web.call("l", "p", ".", "o", "_na");
        // The upload must return 200 and keep every byte. The new file then appears in the folder
        // listing and in the Image/ section ahead of pic.png, with an icon under ico/image/.
        assertEquals(200, web.upload(dir() + "new.png", WebServerRule.png()));
        assertEquals(WebServerRule.png().length, new File(web.folder, "new.png").length());
        assertTrue(names(web.call("l", "p", dir(), "o", "_na")).contains("new.png"));
        JSONObject images = web.call("l", "p", "Image/", "o", "_na").getJSONObject("file");
        assertEquals("[new.png, pic.png]", names(web.call("l", "p", "Image/", "o", "_na")).toString());
        assertTrue(images.getJSONArray("list").getJSONObject(0).getString("icon").startsWith("ico/image/"));
    }

    @Test
    public void folderActionsChangeDiskAfterPreCheck() throws Exception {
        // The pre-check for copying a.txt and b.txt reports 2 files of 13 bytes: a.txt holds
        // "hello\n", 6 bytes, which leaves 7 for b.txt. An update claiming Long.MAX_VALUE/2 bytes
        // draws warn code 2.
        JSONObject check = web.call("c", "a", "c", "p", dir() + "sub/", "j", WebServerRule.selection(dir(), "a.txt", "b.txt"));
        assertEquals(2, check.getJSONObject("file").getInt("count"));
        assertEquals(13, check.getJSONObject("file").getLong("size"));
        assertEquals(2, web.call("c", "a", "u", "p", dir(), "j", "{\"size\":" + Long.MAX_VALUE / 2 + "}").getJSONObject("warn").getInt("code"));

        // In a listing call, n makes a folder, and with a the action is n (rename to r), c (copy),
        // m (move) or r (remove). The checks confirm each change on disk.
        web.call("l", "p", dir(), "o", "_na", "n", "made");
        assertTrue(new File(web.folder, "made").isDirectory());
        web.call("l", "p", dir(), "o", "_na", "a", "n", "r", "a2.txt", "j", WebServerRule.selection(dir(), "a.txt"));
        assertTrue(new File(web.folder, "a2.txt").exists() && !new File(web.folder, "a.txt").exists());
        web.call("l", "p", dir() + "made/", "o", "_na", "a", "c", "j", WebServerRule.selection(dir(), "a2.txt"));
        assertTrue(new File(web.folder, "made/a2.txt").exists() && new File(web.folder, "a2.txt").exists());
        web.call("l", "p", dir() + "made/", "o", "_na", "a", "m", "j", WebServerRule.selection(dir(), "b.txt"));
        assertTrue(new File(web.folder, "made/b.txt").exists() && !new File(web.folder, "b.txt").exists());
        JSONObject left = web.call("l", "p", dir(), "o", "_na", "a", "r", "j", WebServerRule.selection(dir(), "sub", "a2.txt"));
        assertFalse(new File(web.folder, "sub").exists() || new File(web.folder, "a2.txt").exists());
        // The listing returned by the remove call already reflects the disk after it.
        assertEquals("[made, pic.png, song.mp3]", names(left).toString());

        // Entries listed in a section are selected by their ids, as the page sends them.
        web.call("l", "p", dir() + "made/", "o", "_na", "a", "c", "j", listed("Image/", "pic.png"));
        assertTrue(new File(web.folder, "made/pic.png").exists() && new File(web.folder, "pic.png").exists());
        web.call("l", "p", "Recent/", "o", "_na", "a", "n", "r", "tune.mp3", "j", listed("Recent/", "song.mp3"));
        assertTrue(new File(web.folder, "tune.mp3").exists() && !new File(web.folder, "song.mp3").exists());
        // A move whose target p is the Image/ section answers 200 and leaves tune.mp3 where it
        // was.
        web.call("l", "p", "Image/", "o", "_na", "a", "m", "j", listed("Recent/", "tune.mp3"));
        assertEquals(200, web.status);
        assertTrue(new File(web.folder, "tune.mp3").exists());
    }

    /** The page's selection of one entry of a listing: its name and id. */
    private String listed(String path, String name) throws Exception {
        JSONObject listing = web.call("l", "p", path, "o", "_na");
        JSONObject file = listing.getJSONObject("file");
        JSONObject entry = file.getJSONArray("data").getJSONObject(names(listing).indexOf(name));
        return new JSONObject().put("file", new JSONObject().put("menu", file.getInt("menu")).put("path", path).put("size", 1)
                .put("list", new JSONArray().put(entry.put("select", true)))).toString();
    }

    @Test
    public void favouriteAndShareTogglesOnAFolder() throws Exception {
        String sub = dir() + "sub/";
        assertEquals(1, web.call("l", "p", sub, "o", "_na", "a", "f").getJSONObject("file").getInt("favor"));
        assertEquals(1, web.call("l", "p", sub, "o", "_na", "a", "s", "k", "pw", "s", "").getJSONObject("file").getInt("share"));
        assertEquals("[sub]", names(web.call("l", "p", "Favorite/", "o", "_na")).toString());
        assertEquals("[sub]", names(web.call("l", "p", "Share/", "o", "_na")).toString());
        assertTrue(FavoriteManager.getInstance().contains(web.host.app, sub));
        assertTrue(ShareRepository.getInstance().existsByPath(web.host.app, sub));
        web.call("l", "p", sub, "o", "_na", "a", "f");
        assertEquals("[]", names(web.call("l", "p", "Favorite/", "o", "_na")).toString());
    }

    @Test
    public void streamsDetailsPopupAndImages() throws Exception {
        JSONObject listing = web.call("l", "p", dir(), "o", "_na").getJSONObject("file");
        String song = dir() + "song.mp3";
        // A range of bytes 10 to 13 of the 20-byte song is answered with 206, the four bytes
        // "abcd" and a matching Content-Range.
        web.send("/", WebServerRule.form("q", "f", "p", song, "t", web.token), null, "Range", "bytes=10-13");
        assertEquals(206, web.status);
        assertEquals("abcd", web.body);
        assertEquals("bytes 10-13/20", web.last.getHeaderField("Content-Range"));

        JSONArray rows = web.call("i", "p", song).getJSONArray("list");
        assertEquals("song.mp3", rows.getJSONArray(0).getString(1));
        assertTrue(web.send("/", "q=i&t=" + web.token, null).contains("id=\"player\""));
        assertEquals("img/ic_menu_image_a.png", web.call("i", "p", "Image/").getString("icon"));

        web.send("/img/ic_icon_video.png", null, null);
        assertEquals("image/png", web.last.getContentType());
        // In name order the folder lists a.txt, b.txt, pic.png, so index 2 is pic.png. Its icon is
        // fetched with the token and must be a PNG, whose first bytes are 0x89 followed by PNG.
        String icon = listing.getJSONArray("list").getJSONObject(2).getString("icon");
        web.send("/" + icon, "t=" + web.token, null);
        assertEquals(200, web.status);
        assertEquals("image/png", web.last.getContentType());
        assertTrue(web.body.startsWith("\u0089PNG"));
    }

    @Test
    public void bookmarkIsSavedAndReadBack() throws Exception {
        String song = dir() + "song.mp3";
        // A file with no saved position reports bookmark 0. After saving 61000, the same value is
        // read back.
        assertEquals(0, web.call("b", "p", song).getJSONObject("play").getLong("bookmark"));
        web.call("b", "p", song, "b", "61000");
        assertEquals(200, web.status);
        assertEquals(61000, web.call("b", "p", song).getJSONObject("play").getLong("bookmark"));
    }

    @Test
    public void settingsPollColourWatcherAndPowerOff() throws Exception {
        // An empty conf request returns conf, info and menu. A conf with update and color index 3
        // switches the app's theme to palette 3.
        JSONObject all = web.call("s", "j", "{\"conf\":{}}");
        assertTrue(all.has("conf") && all.has("info") && all.has("menu"));
        assertEquals(80, all.getJSONObject("info").getJSONObject("notification").getInt("level"));
        JSONObject colour = web.call("s", "j", "{\"conf\":{\"update\":true,\"color\":{\"index\":3}}}");
        assertEquals(3, colour.getJSONObject("conf").getJSONObject("color").getInt("index"));
        assertEquals(3, ThemeColors.getInstance().getCurrentThemeIndex(web.host.app));

        // The watcher request is authorised by the cookie in t and answers 200 with an empty body.
        web.send("/", "t=" + AuthManager.getInstance().getCookie() + "&q=w", null);
        assertEquals(200, web.status);
        assertEquals("", web.body);
        // The watcher polls 4 s after the start and, answered 200, polls again 4 s later.
        Looper worker = AppLauncher.getInstance().getHandler(0).getLooper();
        // Moves the clock 5 s, past the first poll, then sleeps up to 100 times 20 ms of real time
        // until the worker's next task lies in the future, which means a poll ran and scheduled
        // the next one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        for (int i = 0; i < 100 && shadowOf(worker).getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) Thread.sleep(20);
        assertTrue(shadowOf(worker).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());

        // The power setting closes the server; waitOpen(false) waits for that before the check.
        web.call("s", "j", "{\"conf\":{\"power\":true}}");
        web.waitOpen(false);
        assertFalse(web.server.isOpen());
    }

    @Test
    public void refusesCallsWithoutLogin() throws Exception {
        // Listing without a token, or with an empty one, gives 401, and so does an app icon. A
        // stylesheet needs no login. A path climbing out with .. gives 404, as does an unknown q.
        web.send("/", "q=l&p=.&o=_na", null);
        assertEquals(401, web.status);
        web.send("/", "q=l&p=.&o=_na&t=", null);
        assertEquals(401, web.status);
        web.send("/ico/apk/com.evletor.android.rfm", null, null);
        assertEquals(401, web.status);
        web.send("/css/main.css", null, null);
        assertEquals(200, web.status);
        web.send("/html/../../shared_prefs/x.xml", null, null);
        assertEquals(404, web.status);
        web.call("z");
        assertEquals(404, web.status);
    }

    @Test
    public void keepsAGuestInsideItsShareAndReadOnly() throws Exception {
        // A guest shared only sub/ gets 403 for listing its parent, removing inside the share,
        // uploading and powering off. The file and the server are still there afterwards.
        ShareRepository.getInstance().addRecord(web.host.app, dir() + "sub", "guestpw", "");
        web.token = web.login("guestpw");
        web.call("l", "p", dir(), "o", "_na");
        assertEquals(403, web.status);
        web.call("l", "p", dir() + "sub/", "o", "_na", "a", "r", "j", WebServerRule.selection(dir() + "sub/", "c.txt"));
        assertEquals(403, web.status);
        assertEquals(403, web.upload(dir() + "sub/x.txt", new byte[1]));
        web.call("s", "j", "{\"conf\":{\"power\":true}}");
        assertEquals(403, web.status);
        assertTrue(new File(web.folder, "sub/c.txt").exists() && web.server.isOpen());
    }

    @Test
    public void answersBadRequestsWithErrors() throws Exception {
        // An unknown download key and a missing folder give 404, and a d call without an action
        // gives 500. The final listing returns 200, showing the server still answers after these
        // errors.
        web.call("d", "a", "dr", "k", "nokey");
        assertEquals(404, web.status);
        web.call("l", "p", dir() + "missing", "o", "_na");
        assertEquals(404, web.status);
        web.call("d");
        assertEquals(500, web.status);
        web.call("l", "p", ".", "o", "_na");
        assertEquals(200, web.status);
    }
}
