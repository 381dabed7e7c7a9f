/*
 * Reports and clears the app's cache folder. getCacheSize walks the folder tree, adds up the file
 * lengths and turns the byte count into a short string with a unit. clearCache deletes each
 * top-level entry depth first. The singleton keeps no state, so every call reads the file system
 * again.
 */
package com.lorsalix.coopnovels.util2;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * The app's cache folder (downloaded images and other temporary files): its size and clearing it.
 */
public class CacheManager {
    private static CacheManager instance;

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * E.g. "0.0Byte" for an empty cache, "12.50KB", "3.20MB".
     */
    public String getCacheSize(Context context) {
        return formatSize(folderSize(context.getCacheDir()));
    }

    /**
     * Deletes everything in the cache folder. Blocks: call it on a worker thread.
     */
    public void clearCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteAll(file);
        }
    }

    private static long folderSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null for a missing or unreadable folder, which then counts as 0 bytes.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += folderSize(child);
            }
        }
        return size;
    }

    private static void deleteAll(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteAll(child);
            }
        }
        // This runs after the loop over children because File.delete fails on a folder that is not
        // empty; a failed delete is ignored.
        file.delete();
    }

    private static String formatSize(double size) {
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            // Below 1024 bytes the raw double is joined to the unit, so 512 bytes gives
            // "512.0Byte".
            return size + "Byte";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            return String.format(Locale.US, "%.2fKB", kiloByte);
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return String.format(Locale.US, "%.2fMB", megaByte);
        }
        return String.format(Locale.US, "%.2fGB", gigaByte);
    }
}
