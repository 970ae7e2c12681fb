/*
 * Static helpers that read the state of the shared storage and build the path of the app's folder
 * on it; nothing here creates folders or checks permissions.
 */
package jp.minodex.core.application;

import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files on the shared (external) storage.
 */
public class StorageUtil {

    /**
     * @return true when the shared storage is mounted, writable or not
     */
    public static boolean isExternalStorageAvailable() {
        // Both mounted states count, so a caller that writes must also check
        // isExternalStorageReadOnly.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * @return true when the shared storage is mounted read-only
     */
    public static boolean isExternalStorageReadOnly() {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    /**
     * @return the separator of path names
     */
    public static String seperator() {
        return File.separator;
    }

    /**
     * @return the app's own folder on the shared storage, "…/Android/data/{packageName}/files/",
     * ending in a separator
     */
    public static String prefix(String packageName) {
        // For example, with the storage at /storage/emulated/0 and the package a.b, the result is
        // /storage/emulated/0/Android/data/a.b/files/.
        return Environment.getExternalStorageDirectory().getPath() + seperator()
                + "Android" + seperator() + "data" + seperator() + packageName + seperator()
                + "files" + seperator();
    }
}
