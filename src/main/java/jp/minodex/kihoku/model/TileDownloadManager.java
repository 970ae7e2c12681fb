/*
 * Sets up offline map data in four steps: fetching a JSON descriptor, downloading a zip archive,
 * extracting it into app storage, and saving a list of places into the local database. A single
 * shared instance keeps the descriptor in fileInfo, and the accessors read it, so fetchFileInfo
 * must succeed before fetchTileArchive can build the archive URL from file.name. The download
 * writes archive.zip under StorageUtil.prefix, and decompressArchive reads that same path, so
 * extraction only makes sense after a successful download. Each step reports through its own
 * listener with onSucceeded or onFailed, posted through one Handler, and the two archive steps
 * also drive a ProgressBar and TextView.
 */
package jp.minodex.kihoku.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import jp.minodex.core.application.StorageUtil;
import jp.minodex.core.json.minodex.Additional;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class TileDownloadManager {
    private static final String TAG = "TileDownloadManager";

    /**
     * Stays null until the first successful fetchFileInfo, and each later successful fetch
     * replaces it; every accessor throws JSONException while it is null.
     */
    JSONObject fileInfo;

    /**
     * Created eagerly when the class is first initialized; the private constructor leaves this as
     * the only instance.
     */
    private static TileDownloadManager ourInstance = new TileDownloadManager();
    public static TileDownloadManager getInstance() {
        return ourInstance;
    }
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the singleton, so
     * every listener callback posted here runs on that thread; constructing it on a thread without
     * a Looper throws.
     */
    Handler handler = new Handler();

    // Fetching File Info
    public interface OnFetchedFileInfoListener {
        void onSucceeded();
        void onFailed();
    }

    private TileDownloadManager() {
        super();

    }

    /**
     * Does the network read and JSON parse on a new thread; any exception from either ends in
     * onFailed. fileInfo is assigned before onSucceeded is posted, so the listener can call the
     * accessors right away.
     */
    public void fetchFileInfo(final OnFetchedFileInfoListener listener) {
        new Thread(() -> {
            try {
                String URL = URLStringFactory.URLForAssetsWithPath("/kihoku/offline_map/info.json");

                String response = HttpClient.getString(URL);

                this.fileInfo = new JSONObject(response);
                this.handler.post(listener::onSucceeded);
            } catch (Exception e) {
                Log.e(TAG, "fetch: ", e);
                this.handler.post(listener::onFailed);
            }
        }).start();
    }

    /**
     * Expects the shape {"file": {key: "text"}} and returns only string values. For example, with
     * {"file":{"name":"a.zip"}}, "name" returns "a.zip", while a numeric value under the key
     * throws.
     */
    public String getFileString(String key) throws JSONException {
        if(this.fileInfo != null && this.fileInfo.has("file") && !this.fileInfo.isNull("file") && this.fileInfo.get("file") instanceof JSONObject) {
            JSONObject file = (JSONObject)this.fileInfo.get("file");
            if(file.has(key) && file.get(key) instanceof String){
                return file.getString(key);
            }
        }
        throw new JSONException("Invalid key(" + key + ") or invalid type of value.");
    }

    /**
     * Converts the byte count in file.size to mebibytes, e.g. 5242880 / 1024 / 1024 = 5.0.
     * org.json yields an Integer only for whole numbers that fit in an int, so larger or
     * fractional sizes fail the instanceof check and throw.
     */
    public double getHumanReadableFileSize() throws JSONException {
        if(this.fileInfo != null && this.fileInfo.has("file") && !this.fileInfo.isNull("file") && this.fileInfo.get("file") instanceof JSONObject) {
            JSONObject file = (JSONObject)this.fileInfo.get("file");
            if(file.has("size") && file.get("size") instanceof Integer) {
                return file.getInt("size") / 1024. / 1024.;
            }
        }
        throw new JSONException("Invalid json.");
    }

    /**
     * Reads view[viewKey][valueKey] and checks each level in turn, so the exception message names
     * the first level that is missing or has the wrong type.
     */
    public String getViewString(String viewKey, String valueKey) throws JSONException {
        if(this.fileInfo == null) throw new JSONException("json value is null.");

        if(!this.fileInfo.has("view") || this.fileInfo.isNull("view") || !(this.fileInfo.get("view") instanceof JSONObject))
            throw new JSONException("json has invalid 'view' node.");

        JSONObject view = (JSONObject)this.fileInfo.get("view");
        if(!view.has(viewKey) || !(view.get(viewKey) instanceof JSONObject)) throw new JSONException("'view' node has invalid '" + viewKey + "' node.");

        JSONObject value = (JSONObject)view.get(viewKey);
        if(!value.has(valueKey) || !(value.get(valueKey) instanceof String)) throw new JSONException("Invalid key(" + valueKey + ") or invalid type of value.");

        return value.getString(valueKey);
    }

    // Fetching Place
    public interface OnFetchedPlaceListener {
        void onSucceeded();
        void onFailed();
    }

    /**
     * Downloads every place, saves them inside one database transaction, and only then sets the
     * progress views to 100%, because no partial progress is reported while this runs.
     */
    public void fetchPlace(Context context, ProgressBar progressBar, TextView progressText, OnFetchedPlaceListener listener) {
        new Thread(() -> {
            try {
                String URL = URLStringFactory.URLForAllPlaceOnLocalGovernment(1093);
                Log.e(TAG, "fetchPlace: " + URL );

                String response = HttpClient.getString(URL);
                Place[] places = new Gson().fromJson(response, Place[].class);

                // If any save throws, setTransactionSuccessful is skipped and endTransaction in
                // the finally block rolls the whole batch back; the outer catch then reports
                // onFailed.
                ActiveAndroid.beginTransaction();
                try {
                    for (Place place : places) {
                        // An existing row matches only when latitude, longitude, title and
                        // identifier are all equal, so a change to any of these creates a new row
                        // and leaves the earlier row as it was.
                        List<jp.minodex.guide.db.Place> row = new Select().from(jp.minodex.guide.db.Place.class)
                                .where("latitude = ? and longitude = ? and title = ? and identifier = ?",
                                        place.getLatitude(), place.getLongitude(), place.getTitle(), place.getId())
                                .limit(1).execute();

                        jp.minodex.guide.db.Place dbPlace = null;
                        if (row.size() == 0) {
                            dbPlace = new jp.minodex.guide.db.Place();
                        } else {
                            dbPlace = row.get(0);
                        }

                        {
                            // Every field is overwritten, so a matched row takes on the server's
                            // current values, including empty ones.
                            dbPlace.identifier = place.getId();
                            dbPlace.latitude = place.getLatitude();
                            dbPlace.longitude = place.getLongitude();
                            dbPlace.altitude = place.getAltitude();
                            dbPlace.title = place.getTitle();
                            dbPlace.zipCode = place.getZipCode();
                            dbPlace.address = place.getAddress();
                            dbPlace.tel = place.getTel();
                            dbPlace.facility = place.getFacility();
                            dbPlace.facilityType = place.getFacilityType();
                            dbPlace.href = place.getHref();
                            dbPlace.storm_level = place.getStorm_level();
                            dbPlace.strom_level = place.getStrom_level();
                            dbPlace.tsunami_level = place.getTsunami_level();
                            dbPlace.annotationId = place.getAnnotationId();
                            dbPlace.annotationImage = place.getAnnotationImage();
                            dbPlace.equipment = place.getEquipment();
                        }
                        // The place is saved before its additional items so that they can
                        // reference a stored row through instance.place.
                        dbPlace.save();

                        // Places with an empty additional list skip the item step.
                        if (place.getAdditional().size() <= 0) continue;

                        for (Additional additional : place.getAdditional()) {
                            // Items are matched by title and description only, so identical text
                            // under two places resolves to one row, and its place is set to
                            // whichever place was saved last.
                            List<jp.minodex.guide.db.Additional> instances =
                                    new Select().from(jp.minodex.guide.db.Additional.class)
                                        .where("title = ? and description = ?",
                                                additional.getTitle(), additional.getDescription())
                                        .limit(1).execute();

                            jp.minodex.guide.db.Additional instance = null;
                            if (instances.size() == 0) {
                                instance = new jp.minodex.guide.db.Additional();
                            } else {
                                instance = instances.get(0);
                            }

                            instance.title = additional.getTitle();
                            instance.description = additional.getDescription();
                            instance.place = dbPlace;

                            instance.save();
                        }
                    }
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }

                // Posted so the views are changed on the handler's thread rather than on this
                // worker thread.
                handler.post(() -> {
                    progressBar.setIndeterminate(false);
                    progressBar.setMax(100);
                    progressBar.setProgress(100);

                    progressText.setText("100%");
                    listener.onSucceeded();
                });

            } catch (Exception e) {
                Log.e(TAG, "fetchPlace: ", e);
                this.handler.post(() -> {
                    listener.onFailed();
                });
            }
        }).start();
    }


    // Fetching Tile
    public interface OnFetchedArchiveListener {
        void onSucceeded();
        void onFailed();
    }


    /**
     * Holds the latest task so cancelFetchingTileArchive can reach it; an AsyncTask executes only
     * once, so each call creates a new task.
     */
    DownloadArchiveTask downloadArchiveTask;
    /**
     * The archive name comes from the descriptor. If it is missing, getFileString throws, the
     * exception is only logged, and the task never starts, so the listener receives no callback.
     */
    public void fetchTileArchive(Context context, ProgressBar bar, TextView text, OnFetchedArchiveListener listener) {
        this.downloadArchiveTask = new DownloadArchiveTask(context, bar, text, listener);

        try {
            String URLString = URLStringFactory.URLForAssetsWithPath("/kihoku/offline_map/" + this.getFileString("name"));
            downloadArchiveTask.execute(URLString);
        } catch (Exception e) {
            Log.e(TAG, "fetchTileArchive: ", e);
        }
    }

    /**
     * cancel(true) makes the download loop stop at its next chunk. onCancelled then runs instead
     * of onPostExecute, so the listener receives neither callback and a partial archive.zip stays
     * on disk.
     */
    public void cancelFetchingTileArchive() {
        if( this.downloadArchiveTask == null ) return;
        this.downloadArchiveTask.cancel(true);
    }

    // Decompressing Tile
    public interface OnDecompressedArchiveListener {
        void onSucceeded();
        void onFailed();
    }


    DecompressArchiveTask decompressArchiveTask;
    public void decompressArchive(Context context, ProgressBar bar, TextView text, OnDecompressedArchiveListener listener) {
        // Must match the path DownloadArchiveTask writes, and entries are extracted into the same
        // storage directory.
        String SrcFile = StorageUtil.prefix(context.getPackageName()) + "archive.zip";
        String DstLoc = StorageUtil.prefix(context.getPackageName());

        this.decompressArchiveTask =
                new DecompressArchiveTask(context, bar, text, SrcFile, DstLoc, listener);
        decompressArchiveTask.execute();
    }

    /**
     * Extraction stops at the next entry boundary, and onPostExecute does not run, so archive.zip
     * is not deleted and no callback is sent.
     */
    public void cancelDecompressingArchive() {
        if( this.decompressArchiveTask == null ) return;
        this.decompressArchiveTask.cancel(true);
    }


    // AsyncTask
    private class DownloadArchiveTask extends AsyncTask<String, Integer, String> {
        private Context context;
        /**
         * Acquired in onPreExecute and released in onPostExecute or onCancelled, depending on how
         * the task ends.
         */
        private PowerManager.WakeLock wakeLock;
        ProgressBar progressBar;
        TextView progressText;
        OnFetchedArchiveListener listener;

        public DownloadArchiveTask(Context context, ProgressBar progressBar, TextView progressText, OnFetchedArchiveListener listener ) {
            this.context = context;
            this.progressBar = progressBar;
            this.progressText = progressText;
            this.listener = listener;
        }

        /**
         * Returns null on success or cancellation and a message string on failure; onPostExecute
         * treats any non-null result as failure.
         */
        @Override
        protected String doInBackground(String... arg0) {
            InputStream input = null;
            OutputStream output = null;
            HttpsURLConnection connection = null;

            try {
                URL url = new URL(arg0[0]);
                // Only arg0[0] is used. An http URL produces a connection that is not an
                // HttpsURLConnection, so the cast throws and is returned as a failure message.
                connection = (HttpsURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // Opening this stream replaces any archive.zip already there.
                String fileNameOnDisk = StorageUtil.prefix(this.context.getPackageName()) + "archive.zip";
                output = new FileOutputStream(fileNameOnDisk);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop when the task has been cancelled
                    if (isCancelled()) {
                        input.close();
                        // The partial file remains on disk. Because the task is cancelled,
                        // onCancelled runs rather than onPostExecute.
                        return null;
                    }
                    // total is a long, so total * 100 cannot overflow for large files; for
                    // example, 1048576 bytes of 4194304 publishes 25.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including a failed cast, bad URL or write error, becomes the
                // failure string; the finally block still closes the streams and disconnects.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // keep the CPU running during the download
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off, and the
            // class name serves as its tag.
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            this.wakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(progress[0]);
            // Locale.US keeps the digits ASCII whatever the device locale.
            progressText.setText(String.format(Locale.US,"%d%%", progress[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            // Released before notifying, so the lock is not held across the listener's work.
            this.wakeLock.release();

            if (result != null) {
                // Posting defers the listener until after onPostExecute returns, and it runs on
                // the handler's thread.
                TileDownloadManager.this.handler.post(() -> this.listener.onFailed());
            } else {
                TileDownloadManager.this.handler.post(() -> this.listener.onSucceeded());
            }
        }

        @Override
        protected void onCancelled(String result) {
            // The null and isHeld checks cover cancellation before onPreExecute acquired the lock
            // and keep it from being released twice.
            super.onCancelled(result);
            // onPostExecute is not called for a cancelled task
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        }
    }

    /**
     * Returns 0 on success and -1 on any failure; onPostExecute chooses the callback from that
     * value.
     */
    private class DecompressArchiveTask extends AsyncTask<Void, Integer, Integer> {
        private Context context;

        private String zipFile;
        private String location;
        private ProgressBar progressBar;
        private TextView progressText;

        private OnDecompressedArchiveListener listener;

        public DecompressArchiveTask(Context c, ProgressBar progressBar, TextView progressText, String zipFile, String location, OnDecompressedArchiveListener listener) {
            this.context = c;
            this.progressBar = progressBar;
            this.progressText = progressText;
            this.zipFile = zipFile;
            this.location = location;
            this.listener = listener;
        }

        /**
         * Canonicalizes location plus the entry name and rejects any entry that resolves outside
         * location. For example, with location "/d/app/", "t/1.png" gives "/d/app/t/1.png" and is
         * accepted, while "../../x" gives "/x" and throws, which aborts the whole extraction with
         * -1.
         */
        private File resolveEntry(String name) throws IOException {
            File base = new File(this.location).getCanonicalFile();
            File file = new File(this.location + name).getCanonicalFile();
            if (!file.equals(base) && !file.getPath().startsWith(base.getPath() + File.separator)) {
                throw new IOException("Invalid zip entry: " + name);
            }
            return file;
        }

        /**
         * Builds the path from the raw entry name, so callers run resolveEntry on the same name
         * first to validate it.
         */
        private void makeDirectory(String dir) {
            File f = new File(this.location + dir);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int error = 0;

            try  {
                // ZipFile is used only to count entries, and that count includes directory
                // entries; the contents are read through the separate ZipInputStream.
                ZipFile zipFile = new ZipFile(this.zipFile);
                final int NumberOfEntry = zipFile.size();

                FileInputStream fileInputStream = new FileInputStream(this.zipFile);
                ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
                ZipEntry zipEntry = null;
                // Counts only file entries, while NumberOfEntry also counts directories. For
                // example, 10 entries with 2 directories leave the last reported value at 80.
                long number_of_entry = 0;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    Log.e(TAG, "doInBackground: " +  zipEntry.getName());

                    // Checked once per entry, so a large file already being written finishes
                    // before cancellation takes effect.
                    if( this.isCancelled() ) {
                        zipInputStream.close();
                        return error;
                    }

                    if (zipEntry.isDirectory()) {
                        resolveEntry(zipEntry.getName());
                        makeDirectory(zipEntry.getName());
                    } else {
                        // Published before the file is written; for example, the third file out of
                        // 4 entries publishes 75.
                        publishProgress((int)(++number_of_entry * 100 / NumberOfEntry));

                        File file = resolveEntry(zipEntry.getName());
                        // Parent directories are created here because an archive may list files
                        // without separate directory entries.
                        new File(file.getParent()).mkdirs();
                        FileOutputStream fout = new FileOutputStream(file);
                        // read() returns -1 at the end of the current entry, not the end of the
                        // archive, so this copies one entry byte by byte.
                        for (int c = zipInputStream.read(); c != -1; c = zipInputStream.read()) {
                            fout.write(c);
                        }
                        zipInputStream.closeEntry();
                        fout.close();
                    }
                }
                zipInputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: ", e);
                // Any failure, including a rejected entry path, marks the whole run as failed even
                // if some files were already written.
                error = -1;
            }

            return error;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            this.progressBar.setIndeterminate(false);
            this.progressBar.setMax(100);
            this.progressBar.setProgress(values[0]);
            this.progressText.setText(String.format(Locale.US,"%d%%", values[0]));
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if( integer == -1 ) {
                TileDownloadManager.this.handler.post(() -> this.listener.onFailed());
            } else {
                // The archive is deleted only after a successful extraction; on failure it stays
                // in place.
                new File(this.zipFile).delete();
                TileDownloadManager.this.handler.post(() -> this.listener.onSucceeded());
            }
        }
    }
}
