/*
 * Derives and classifies MIME types from file names, media-store records and URIs. Lookups start
 * from a name-based guess, with a small table of extensions as fallback, or from a MediaStore row
 * with that guess as the fallback. Helpers then split a type into main and sub type, map some
 * application types to audio, and classify it as media, text or a supported application subtype.
 * Further helpers build short format names and encode a type and format into a single key string.
 * Failed lookups return an empty string rather than null.
 */
package com.evletor.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.logging.RemoteLogger;
import app.util.FileUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

public class MimeTypes {

    public static String getMimeTypeForExtension(String extension) {
        // Fallback for extensions the platform guess does not know; any other extension returns
        // null.
        switch (extension) {
            case "js":
                return "application/javascript";  // 마임 타입
            case "json":
                return "application/json";  // 마임 타입
            // 여기에 필요한 다른 확장자 추가 가능
            default:
                return null;
        }
    }

    /**
     * Only application/ogg is remapped, to audio; every other main type is returned unchanged.
     */
    public static String normalizeMainType(String mainType, String subType) {
        switch (mainType) {
            case "video":
            case "audio":
            case "image":
                return mainType;
            case "application":
                if (null != subType) {
                    switch (subType) {
                        case "ogg":
                            return "audio";
                    }
                }
                break;
        }
        return mainType;
    }

    public static String normalizeMimeType(String mimeType) {
        if ((null != mimeType) && !mimeType.isEmpty()) {
            String mainType = getMainType(mimeType);
            String subType = getSubType(mimeType);
            return normalizeMainType(mainType, subType);
        }
        return "";
    }

    /**
     * Returns the text before the first slash, so a string with no slash is returned whole.
     */
    public static String getMainType(String mimeType) {
        if ((null != mimeType) && !mimeType.isEmpty()) {
            return mimeType.split("/")[0];
        }
        return "";
    }

    /**
     * A type without a slash gives an empty subtype.
     */
    public static String getSubType(String mimeType) {
        if ((null != mimeType) && !mimeType.isEmpty()) {
            String[] parts = mimeType.split("/");
            if (1 < parts.length) {
                return parts[1];
            }
        }
        return "";
    }

    public static String guessMimeType(String filePath) {
        try {
            // '#' characters are removed before guessing, so a fragment-like marker does not hide
            // the extension. Any exception from the guess or the fallback is logged and yields an
            // empty string.
            String mimeType = URLConnection.guessContentTypeFromName(filePath.replace("#", ""));

            // "guessContentTypeFromName" 실패 시 확장자별 마임 타입 처리
            if (mimeType == null) {
                String extension = FileUtils.getExtension(filePath);
                mimeType = getMimeTypeForExtension(extension);  // 사용자 지정 마임 타입
            }
            return (null == mimeType) ? "" : mimeType;
        } catch (Exception e) {
            RemoteLogger.warn("MimeType", filePath + " " + e.toString());
        }
        return "";
    }

    public static boolean isTextOrAppType(String mimeType) {
        // Example: "application/json" is accepted through the subtype check, while
        // "application/zip" is rejected.
        switch (normalizeMimeType(mimeType)) {
            case "text":
                return true;
            case "application":
                return isSupportedAppSubtype(mimeType);
            default:
                break;
        }
        return false;
    }

    public static boolean isSupportedAppSubtype(String mimeType) {
        // FIXME : 지원하는 타입 추가
        switch (getSubType(mimeType)) {
            case "xml":
            case "pdf":
            case "json":
            case "javascript":
                return true;
            default:
                return false;
        }
    }

    /**
     * Despite the parameter name, this takes a full MIME type and normalises it first, so
     * "application/ogg" counts as media.
     */
    public static boolean isMediaMimeType(String mainType) {
        return isMediaMainType(normalizeMimeType(mainType));
    }

    public static boolean isMediaMainType(String mainType) {
        switch (mainType) {
            case "video":
            case "audio":
            case "image":
                return true;
        }
        return false;
    }


    public static boolean isZipMimeType(String mimeType) {
        return "application/zip".equals(mimeType);
    }

    /**
     * Slashes in the main type are turned into '!' so the key splits cleanly on '@': ("image/png",
     * "PNG") gives "image!png@PNG", and an empty main type becomes "unknown".
     */
    public static String toKey(String mainType, String subType) {
        if ((null == mainType) || mainType.isEmpty()) {
            mainType = "unknown";
        }
        mainType = mainType.replace('/', '!');
        return mainType + "@" + subType;
    }

    /**
     * Reverses toKey and lowercases: "image!png@PNG" gives "image/png".
     */
    public static String getMimeTypeFromKey(String key) {
        String[] types = key.split("@");
        return types[0].replace('!', '/').toLowerCase(Locale.ENGLISH);
    }

    public static String getFormatFromKey(String key) {
        String[] types = key.split("@");
        return types[1].toLowerCase(Locale.ENGLISH);
    }

    public static String getFormatName(String mimeType, File file) {
        String mainType = getMainType(mimeType);
        String subType = getSubType(mimeType);

        // "text/plain" becomes TEXT, and APK and EPUB archives get short names. Application
        // subtypes of up to four characters, such as zip or pdf, are kept; longer ones, like all
        // non-text and non-application types, use the file's extension instead. An empty result
        // becomes UNKNOWN.
        switch (normalizeMainType(mainType, subType)) {
            case "text":
                if ("plain".equals(subType)) {
                    subType = "text";
                }
                break;
            case "application":
                switch (subType) {
                    case "vnd.android.package-archive":
                        subType = "apk";
                        break;
                    case "epub+zip":
                        subType = "epub";
                        break;
                    case "javascript":
                        break;
                    default:
                        // only short subtypes are used as the format name
                        if (4 < subType.length()) {
                            subType = FileUtils.getExtension(file);
                        }
                        break;
                }
                break;
            default:
                subType = FileUtils.getExtension(file);
                break;
        }
        return (subType.isEmpty() ? "unknown" : subType).toUpperCase(Locale.ENGLISH);
    }

    public static String getMimeType(Uri uri) {
        return guessMimeType(uri.getPath());
    }

    public static String getCommonMimeType(ArrayList<Uri> selectedUris) {
        String commonType = "";
        for (Uri uri : selectedUris) {
            String mimeType = getMimeType(uri);
            if (mimeType.isEmpty()) {
                return "";
            }
            if (commonType.isEmpty()) {
                commonType = mimeType;
                continue;
            } else {
                if (!commonType.equals(mimeType)) {
                    String mainType = commonType.split("/")[0];
                    if (!mainType.equals(mimeType.split("/")[0])) {
                        return "";
                    }
                    commonType = mainType + "/*";
                }
            }
        }
        return commonType;
    }

    public static String getMimeTypeOfFile(Context context, File file) {
        if ((null == file) || file.isDirectory()) {
            return "";
        }
        // The media-store row is preferred; the cursor is closed in finally even if reading the
        // column throws.
        Cursor cursor = MediaScanner.FileStore.queryByFile(context, file);
        String mimeType = "";
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    mimeType = MediaScanner.getStringColumn(cursor,
                            MediaStore.MediaColumns.MIME_TYPE);
                }
            } finally {
                cursor.close();
            }
        }
        // Falls back to the name-based guess when no row or no type was found.
        if ((null == mimeType) || mimeType.isEmpty()) {
            return MimeTypes.guessMimeType(file.getPath());
        }
        return mimeType;
    }

    public static String guessMainType(File itemFile) {
        String mimeType = "";
        // Directories get an empty type; files get only the normalised main type.
        if (!itemFile.isDirectory()) {
            mimeType = normalizeMimeType(guessMimeType(itemFile.getPath()));
        }
        return mimeType;
    }

    public static String getMimeTypeWithCharset(Context context, File file, String charset) {
        String mimeType = getMimeTypeOfFile(context, file);
        // A charset is appended only to text types and to javascript, json and xml application
        // types, giving for example "text/html; charSet=UTF-8"; all other types are returned
        // unchanged.
        switch (getMainType(mimeType)) {
            case "text":
                if ((null != charset) && !charset.isEmpty()) {
                    // application/json; charset=utf-8
                    return mimeType + "; charSet=" + charset;
                }
                break;
            case "application":
                switch (getSubType(mimeType)) {
                    case "javascript":
                    case "json":
                    case "xml":
                        if ((null != charset) && !charset.isEmpty()) {
                            return mimeType + "; charSet=" + charset;
                        }
                        break;
                }
                break;
        }
        return mimeType;
    }

}
