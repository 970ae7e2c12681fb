/*
 * Stores and retrieves map tile bytes keyed by x, y and zoom, either as nested files on external
 * storage or as flat files in the app's private files directory. save and load choose the backend
 * with the same external-storage test, so a tile is read back from where it was written as long as
 * storage state does not change in between. Paths are built from the package-derived prefix, then
 * the type and data ID given to the constructor, then z, x and y. Static helpers measure and
 * delete everything under the package prefix, which covers all types and data IDs at once.
 */
package jp.minodex.core.map;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import jp.minodex.core.application.StorageUtil;

/**
 * タイル画像のストレージアクセスのためのクラス
 */
public class TileImageStorage {
    /**
     * Chunk size for reading internal-storage files; the external reader uses its own 1024-byte
     * buffer.
     */
    private final static int BUFFER_SIZE = 16384;

    private Context mContext;
    /**
     * Type and data ID become the first two path segments after the prefix, which keeps tile sets
     * with different values apart.
     */
    private String mType;
    private String mDataID;

    TileImageStorage(final Context context, final String type, final String osmDataCacheID) {
        this.mContext = context;
        this.mType = type;
        this.mDataID = osmDataCacheID;
    }

    /**
     * タイル画像を保存する.
     * @param data バイトデータ
     * @param x x座標
     * @param y y座標
     * @param z ズームレベル
     * @return true: 成功, false: 失敗.
     */
    public boolean save(final byte[] data, int x, int y, int z) {
        // External storage is used only when it is present and writable; otherwise the tile goes
        // to internal storage.
        if(StorageUtil.isExternalStorageAvailable() && !StorageUtil.isExternalStorageReadOnly()) {
            // 外部ストレージ.
            return  writeToExternalStorage(data, x, y, z);
        } else {
            // 内部ストレージ.
            return writeToLocalStorage(data, x, y, z);
        }
    }

    /**
     * タイル画像を読み出す.
     * @param x x座標
     * @param y y座標
     * @param z ズームレベル
     * @return バイトデータ
     */
    public byte[] load(int x, int y, int z) {
        if(StorageUtil.isExternalStorageAvailable() && !StorageUtil.isExternalStorageReadOnly()) {
            // 外部ストレージ.
            return readFromExternalStorage(x, y, z);
        } else {
            // 内部ストレージ.
            return readFromLocalStorage(x, y, z);
        }
    }

    /**
     * タイル画像を格納するディレクトリの相対パスを取得する.
     * @param x x座標
     * @param y y座標
     * @param z ズームレベル
     * @return 相対パス
     */
    public String getDirectoryName(int x, int y, int z) {
        String seperator = StorageUtil.seperator();
        // The directory is the prefix, type, data ID, zoom and x; y is left out here and becomes
        // the file name. For type "t", data ID "d", x=3 and z=10 the result is the prefix followed
        // by t, d, 10 and 3 joined by the StorageUtil separator.
        return StorageUtil.prefix(mContext.getPackageName())
                + mType + seperator
                + mDataID + seperator
                + String.valueOf(z) + seperator
                + String.valueOf(x);
    }

    /**
     * タイル画像のファイルパスを取得する.
     * @param x x座標
     * @param y y座標
     * @param z ズームレベル
     * @return ファイルパス
     */
    public String getFilePath(int x, int y, int z) {
        String seperator = StorageUtil.seperator();
        // Appends y as the last segment, so tile (3, 5, 10) maps to the directory above plus "5";
        // writeToExternalStorage builds the same path from getDirectoryName and getFileName.
        return getDirectoryName(x, y, z) + seperator + String.valueOf(y);
    }

    /**
     * タイル画像のファイル名を取得する.
     * @param y y座標
     * @return ファイル名
     */
    private String getFileName(final int y) {
        // Locale.US keeps the number in ASCII digits, so the name matches the String.valueOf(y)
        // used by getFilePath.
        return String.format(Locale.US, "%d", y);
    }

    /**
     * タイル画像が存在するかを調べる
     * @param x x座標
     * @param y y座標
     * @param z ズームレベル
     * @return 存在する：true, 存在しない：false
     */
    public boolean isFileExists(int x, int y, int z) {
        String filePath = getFilePath(x, y, z);

        // Checks only the nested path used on external storage; tiles written to internal storage
        // live under a flattened name and are not seen by this check.
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * ストレージ内のキャッシュサイズ(バイト)を取得します.
     * @param context Context
     * @return キャッシュサイズ（バイト）
     */
    static public long getCacheSize(Context context) {
        // The size covers the whole package prefix, so it counts every type and data ID, not only
        // this instance's tiles.
        String path = StorageUtil.prefix(context.getPackageName());
        long size = directorySize(new File(path));
        return size;
    }

    /**
     * キャッシュサイズ（MB）文字列を取得します.
     * @param context Context
     * @return キャッシュサイズ（MB）
     */
    static public String getCacheSizeString(Context context) {
        long size = getCacheSize(context);
        // Bytes are divided by 1024 squared and printed with one decimal, e.g. 3,670,016 bytes
        // gives "3.5 MB".
        double mb = (double) size / (1024.0 * 1024.0);
        return String.format(Locale.US, "%.1f%s", mb, " MB");
    }

    /**
     * ディレクトリの容量を取得します.
     * @param dir ディレクトリ
     * @return 容量（バイト）
     */
    static private long directorySize(File dir) {
        /* 再帰的にディレクトリの容量を取得 */
        long size = 0;
        // A missing directory counts as zero bytes; each subdirectory adds its own recursive total
        // and each plain file its length.
        if (dir.exists()) {
            /* ファイル一覧を取得する */
            File[] files = dir.listFiles();

            /* 取得したディレクトリ、ファイル一覧を順に処理する */
            for (int i = 0; i < files.length; i++) {
                /* ディレクトリだった場合は再帰的に容量を取得する */
                size += (files[i].isDirectory() ? directorySize(files[i]) : files[i].length());
            }
        }
        return size;
    }

    /**
     * キャッシュを破棄します.
     */
    static public void removeCache(Context context) {
        String path = StorageUtil.prefix(context.getPackageName());
        File dir = new File(path);
        removeDirectoryRecursive(dir);
    }

    /**
     * ディレクトリ以下を削除します.
     * @param dir ディレクトリ
     */
    static public void removeDirectoryRecursive(File dir) {
        // Children are removed before the directory itself because File.delete fails on a
        // non-empty directory; a plain file skips the loop and is deleted directly. Results of
        // delete are not checked, so anything left behind goes unreported.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                removeDirectoryRecursive(file);
            }
        }
        dir.delete();
    }

    /**
     * バイトデータのストレージへの書き込みを行う.
     * 内部ストレージを使用.
     * @param data バイトデータ
     * @param x x座標
     * @param y y座標
     * @param z ズームレベル
     */
    private boolean writeToLocalStorage(final byte[] data, int x, int y, int z) {
        try {
            // openFileOutput accepts only a plain file name, so every path separator is replaced
            // by '_' to turn the nested path into one flat name in the private files directory;
            // MODE_PRIVATE overwrites any earlier tile with that name.
            FileOutputStream fileOutputStream = mContext.openFileOutput(getFilePath(x, y, z).replace(File.separatorChar, '_'), Context.MODE_PRIVATE);
            final BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
            bos.write(data);
            // flush pushes the buffered bytes to the file stream before it is closed; any
            // exception along the way is reported as false.
            bos.flush();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * バイトデータのストレージへの書き込みを行う.
     * 外部ストレージを使用.
     * @param data バイトデータ
     * @param x x座標
     * @param y y座標
     * @param z ズームレベル
     */
    private boolean writeToExternalStorage(final byte[] data, int x, int y, int z) {
        // Repeats the check from save because storage can be unmounted or become read-only between
        // the two calls.
        if (!StorageUtil.isExternalStorageAvailable() || StorageUtil.isExternalStorageReadOnly()) {
            return false;
        }

        String dirPath = getDirectoryName(x, y, z);
        String fileName = getFileName(y);

        try {
            // ディレクトリ作成.
            new File(dirPath).mkdirs();

            File file = new File(dirPath, fileName);

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data);
            fileOutputStream.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("TileImageStorage", e.toString());
            return false;
        }
    }

    /**
     * ストレージからバイトデータを読込む.
     * @param x x座標
     * @param y y座標
     * @param z ズームレベル
     * @return バイトデータ
     */
    private byte[] readFromLocalStorage(int x, int y, int z) {
        byte[] ret = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        FileInputStream fileInputStream = null;

        try {
            // Uses the same flattened name as writeToLocalStorage; a missing file throws and the
            // method returns null.
            fileInputStream = mContext.openFileInput(getFilePath(x, y, z).replace(File.separatorChar, '_'));

            byte[] buff = new byte[BUFFER_SIZE];
            int readSize = BUFFER_SIZE;
            byteArrayOutputStream = new ByteArrayOutputStream();
            // ByteArrayOutputStreamにデータを格納する.
            while (readSize != -1) {
                // Reads in chunks until read reports -1 and copies only the bytes actually read,
                // so a short final chunk adds no stale buffer contents.
                readSize = fileInputStream.read(buff, 0, BUFFER_SIZE);
                if (readSize != -1)
                    byteArrayOutputStream.write(buff, 0, readSize);
            }
            byteArrayOutputStream.flush();
            ret = byteArrayOutputStream.toByteArray();

            fileInputStream.close();
            byteArrayOutputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            ret = null;
        } finally {
            // The finally block closes both streams again to cover the error path; any exception
            // from closing is swallowed.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception ex) {
                }
            }
            if(byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (Exception ex) {
                }
            }
        }
        return ret;
    }

    /**
     * ストレージからバイトデータを読込む.
     * @param x x座標
     * @param y y座標
     * @param z ズームレベル
     * @return バイトデータ
     */
    private byte[] readFromExternalStorage(int x, int y, int z) {
        // Returns null rather than falling back to internal storage, since load already chose the
        // external path.
        if (!StorageUtil.isExternalStorageAvailable() || StorageUtil.isExternalStorageReadOnly()) {
            return null;
        }

        String dirPath = getDirectoryName(x, y, z);
        String fileName = getFileName(y);
        byte[] buffer = new byte[1024];

        if (!StorageUtil.isExternalStorageReadOnly()) {
            try {
                File file = new File(dirPath, fileName);
                // A missing tile raises FileNotFoundException and yields null, which callers can
                // treat as not cached.
                FileInputStream fileInputStream = new FileInputStream(file);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // ByteArrayOutputStreamにデータを格納する.
                int readSize = fileInputStream.read(buffer, 0, 1024);
                while (readSize != -1) {
                    byteArrayOutputStream.write(buffer, 0, readSize);
                    readSize = fileInputStream.read(buffer, 0, 1024);
                }
                byte[] ret = byteArrayOutputStream.toByteArray();
                fileInputStream.close();
                return  ret;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return buffer;
    }


}
