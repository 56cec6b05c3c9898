/*
 * Checks CryptoUtils' iterated MD5 and Base64 helpers against a local MD5 that gives lowercase
 * hex.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {
    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The login hash the web page computes: H = md5 of the password 1001 times, then
     * salt + base64(md5 of salt + H, iter + 1 times).
     */
    @Test
    public void hashesMatchTheLoginScheme() throws Exception {
        // Zero rounds means a single MD5, because md5Iterated(s, n) hashes n + 1 times; below, one
        // md5 call plus 1000 in the loop matches 1000.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtils.md5Iterated("abc", 0));
        String h = md5("secret");
        for (int i = 0; i < 1000; i++) h = md5(h);
        assertEquals(h, CryptoUtils.md5Iterated("secret", 1000));

        String salt = CryptoUtils.randomBase64(32);
        // 32 random bytes make 11 Base64 groups of 4 characters, which is 44 with padding.
        assertEquals(44, salt.length());
        String t = md5(salt + h);
        for (int i = 0; i < 950; i++) t = md5(t);
        // The expected value is the Base64 of the hex string's ASCII bytes, not of the raw digest;
        // 950 rounds mean 951 hashes.
        assertEquals(Base64.getEncoder().encodeToString(t.getBytes(StandardCharsets.US_ASCII)),
                CryptoUtils.md5IteratedBase64(salt + h, 950));
        // The round trip must keep the non-ASCII é intact.
        assertEquals("héllo", CryptoUtils.decodeBase64(CryptoUtils.encodeBase64("héllo")));
    }
}
