/*
 * Base64 and hashing helpers. Strings are turned into bytes with the platform default charset,
 * digests are rendered through StringUtils.toHex, and random values come from SecureRandom or
 * Random.
 */
package app.util;

import android.util.Base64;

import app.logging.RemoteLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class CryptoUtils {
    /**
     * Base64.NO_WRAP leaves out line breaks, so encoded output is always one line.
     */
    public static String decodeBase64(byte[] data) {
        return new String(Base64.decode(data, Base64.NO_WRAP));
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decodeBase64(String data) {
        return new String(decodeBase64(data.getBytes()));
    }

    public static String encodeBase64(String data) {
        return encodeBase64(data.getBytes());
    }

    /**
     * Logs and returns an empty string when the algorithm name is unknown.
     */
    public static String hashString(String algorithm, String data) {
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(data.getBytes());
            return StringUtils.toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            RemoteLogger.error("JSCipher", e);
            return "";
        }
    }

    /**
     * Hash string repeatedly
     */
    public static String md5IteratedBase64(String data, int k) {
        return encodeBase64(md5Iterated(data, k));
    }

    /**
     * Hash string repeatedly
     */
    public static String md5Iterated(String data, int k) {
        String hash = hashString("MD5", data);
        for (int i = 0; i < k; i++) {
            hash = hashString("MD5", hash);
        }
        return hash;
    }

    /**
     * Returns n bytes from SecureRandom in Base64; for example, n of 3 gives 4 characters.
     */
    public static String randomBase64(int n) {
        byte[] bytes = new byte[n];
        SecureRandom random = new SecureRandom();
        random.nextBytes(bytes);

        return encodeBase64(bytes);
    }

    /**
     * The result lies between start and start+range-1. Random.nextInt throws
     * IllegalArgumentException when range is 0 or negative.
     */
    public static int randomInRange(int start, int range) {
        return start + new Random().nextInt(range);
    }
}
