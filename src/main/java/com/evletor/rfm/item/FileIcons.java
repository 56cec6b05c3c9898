/*
 * Picks the icon shown for a file from its mime type and subtype. forFile first normalizes the
 * main type. It then returns one of the shared, preset IconInfo objects for video, audio, image,
 * text and a set of application subtypes. Anything not matched falls back to the folder icon for a
 * directory. Any other unmatched file gets a newly built generic file icon whose label comes from
 * the file's extension.
 */
package com.evletor.rfm.item;

import com.evletor.android.rfm.R;
import com.evletor.media.MimeTypes;

import app.util.FileUtils;

import java.io.File;

public class FileIcons {
    private static final IconInfo folderIcon = new IconInfo(null,
            "img/ic_icon_folder_w.png", R.drawable.ic_icon_folder_w);
    private static final IconInfo videoIcon = new IconInfo(null,
            "img/ic_icon_video.png", R.drawable.ic_icon_video);
    private static final IconInfo audioIcon = new IconInfo(null,
            "img/ic_icon_audio.png", R.drawable.ic_icon_audio);
    private static final IconInfo imageIcon = new IconInfo(null,
            "img/ic_icon_image.png", R.drawable.ic_icon_image);
    private static final IconInfo htmlIcon = new IconInfo(null,
            "img/ic_icon_file_html.png", R.drawable.ic_icon_file_html);
    private static final IconInfo textIcon = new IconInfo(null,
            "img/ic_icon_file_text.png", R.drawable.ic_icon_file_text);
    private static final IconInfo apkIcon = new IconInfo(null,
            "img/ic_icon_file_apk.png", R.drawable.ic_icon_file_apk);
    private static final IconInfo docIcon = new IconInfo(null,
            "img/ic_icon_file_doc.png", R.drawable.ic_icon_file_doc);
    private static final IconInfo javascriptIcon = new IconInfo(null,
            "img/ic_icon_file_javascript.png", R.drawable.ic_icon_file_javascript);
    private static final IconInfo jsonIcon = new IconInfo(null,
            "img/ic_icon_file_json.png", R.drawable.ic_icon_file_json);
    private static final IconInfo pptxIcon = new IconInfo(null,
            "img/ic_icon_file_pptx.png", R.drawable.ic_icon_file_pptx);
    private static final IconInfo pdfIcon = new IconInfo(null,
            "img/ic_icon_file_pdf.png", R.drawable.ic_icon_file_pdf);
    private static final IconInfo xlsxIcon = new IconInfo(null,
            "img/ic_icon_file_xlsx.png", R.drawable.ic_icon_file_xlsx);
    private static final IconInfo xmlIcon = new IconInfo(null,
            "img/ic_icon_file_xml.png", R.drawable.ic_icon_file_xml);
    private static final IconInfo zipIcon = new IconInfo(null,
            "img/ic_icon_file_zip.png", R.drawable.ic_icon_file_zip);

    /**
     * Examples: "text" with subtype "html" gives the HTML icon, "text" with any other subtype
     * gives the text icon, and "application" with "pdf" gives the PDF icon. An unlisted
     * application subtype, a null subtype, an unmatched main type or a null mime all reach the
     * fallback at the end.
     */
    static IconInfo forFile(String mime, String subtype, File file) {
        if (mime != null) {
            switch (MimeTypes.normalizeMainType(mime, subtype)) {
                case "video":
                    return videoIcon;
                case "audio":
                    return audioIcon;
                case "image":
                    return imageIcon;
                case "text":
                    // The equals call is made on the literal, so a null subtype simply gives the
                    // plain text icon.
                    if ("html".equals(subtype)) {
                        return htmlIcon;
                    }
                    return textIcon;
                case "application":
                    // The switch on a String would throw on null, so a null subtype skips it and
                    // falls through to the fallback.
                    if (subtype != null) {
                        switch (subtype) {
                            case "vnd.android.package-archive":
                                return apkIcon;
                            case "msword":
                                return docIcon;
                            case "javascript":
                                return javascriptIcon;
                            case "json":
                                return jsonIcon;
                            case "vnd.openxmlformats-officedocument.presentationml.presentation":
                                return pptxIcon;
                            case "pdf":
                                return pdfIcon;
                            case "vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                                return xlsxIcon;
                            case "xml":
                                return xmlIcon;
                            case "zip":
                                return zipIcon;
                        }
                    }
                    break;
            }
        }

        // Only this fallback creates a new IconInfo per call, and it is the only icon with a
        // label; every preset icon has a null label.
        return file != null && file.isDirectory() ? folderIcon :
                new IconInfo(FileUtils.getUpperPrefix(FileUtils.getExtension(file)),
                        "img/ic_icon_file.png", R.drawable.ic_icon_file);
    }

    /**
     * Describes an icon in two forms, an asset path and a drawable resource id that use the same
     * image name, plus an optional text label.
     */
    public static class IconInfo {
        public final int resId;
        public final String label;
        public final String assetPath;

        IconInfo(String label, String assetPath, int resId) {
            this.label = label;
            this.assetPath = assetPath;
            this.resId = resId;
        }
    }
}
