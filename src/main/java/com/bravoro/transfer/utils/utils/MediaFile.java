/*
 * Classifies a path as image, video or other by its extension, the text after the last dot,
 * lower-cased with Locale.ROOT so the match does not depend on the device language.
 */
package com.bravoro.transfer.utils.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaFile {
    public static final int FILE_TYPE_OTHER = 0, FILE_TYPE_IMAGE = 1, FILE_TYPE_VIDEO = 2;
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi");

    public static class MediaFileType {
        public final int fileType;

        MediaFileType(int fileType) {
            this.fileType = fileType;
        }
    }

    public static MediaFileType getFileType(String path) {
        int dot = path.lastIndexOf('.');
        // No dot gives an empty extension and so other; a dot only in a folder name, as in
        // a.d/file, yields d/file, also other; photo.PNG yields png, an image.
        String extension = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
        return new MediaFileType(IMAGES.contains(extension) ? FILE_TYPE_IMAGE
                : VIDEOS.contains(extension) ? FILE_TYPE_VIDEO : FILE_TYPE_OTHER);
    }

    public static boolean isImageFileType(int fileType) {
        return fileType == FILE_TYPE_IMAGE;
    }

    public static boolean isVideoFileType(int fileType) {
        return fileType == FILE_TYPE_VIDEO;
    }
}
