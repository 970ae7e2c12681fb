/*
 * Entries from putString and putLocation become insertion-ordered maps that put hands to one
 * worker thread. The context, the fluentd setting and the timestamp are all taken on the caller's
 * thread, so a queued entry keeps the moment and setting of its call even if it is written later.
 * Every caller shares one instance and one worker, so entries reach both the file and the
 * telemetry stream in the order put was called.
 */
package jp.minodex.core.log;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import org.fluentd.logger.FluentLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.MainApplication;
import jp.minodex.core.application.UserDefaults;

/**
 * Appends each entry as one line to the log file in the app's storage and, while the fluentd
 * setting of UserDefaults is on, also sends it to the telemetry host of AppConfig
 * (LOG_HOSTNAME:LOG_HOSTPORT, tag "{LOG_TAGPREFIX}.{tag}"). Both happen in order on one
 * background thread, so callers on the main thread never wait for the disk or the network.
 */
public class LogFileWriter {

    public static final String FILE_NAME = "log.txt";

    /**
     * Created when the class loads; all callers share it and its executor, which is what keeps
     * every entry on one ordered thread.
     */
    private static LogFileWriter ourInstance = new LogFileWriter();

    /**
     * A single worker, so file writes never interleave and the tasks run in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static LogFileWriter getInstance() {
        return ourInstance;
    }

    private LogFileWriter() {
    }

    public void putString(String tag, String message) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("message", message);
        put(tag, record);
    }

    /**
     * A null location is logged as such.
     */
    public void putLocation(String tag, Location location) {
        // LinkedHashMap keeps the keys in the order put below, so the file line reads
        // {latitude=..., longitude=..., accuracy=..., provider=..., time=...}.
        Map<String, Object> record = new LinkedHashMap<>();
        if (location == null) {
            record.put("message", "location is null");
        } else {
            record.put("latitude", location.getLatitude());
            record.put("longitude", location.getLongitude());
            record.put("accuracy", location.getAccuracy());
            record.put("provider", location.getProvider());
            record.put("time", location.getTime());
        }
        put(tag, record);
    }

    /**
     * UserDefaults can be read once an activity or a receiver has given its context; before that
     * the setting counts as off.
     */
    private boolean isFluentdOn() {
        if (AppConfig.getInstance().getMainActivity() == null && AppConfig.getInstance().getBroadcastRecieverContext() == null) {
            return false;
        }
        return UserDefaults.getInstance().getUseFluentdLog();
    }

    private void put(final String tag, final Map<String, Object> record) {
        // Read here on the caller's thread; the task below only uses these captured values.
        final Context context = MainApplication.getContext();
        final boolean useFluentd = isFluentdOn();
        // Fixes the timestamp at call time, so an entry that waits in the queue still carries the
        // moment put was called.
        final Date date = new Date();
        this.executor.execute(() -> {
            // A new SimpleDateFormat for each entry; the map prints as {key=value, ...}, so
            // putString("gps", "ok") yields the timestamp, then "gps {message=ok}", then a
            // newline.
            String line = String.format(Locale.US, "%s %s %s\n",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date), tag, record);
            // Append mode keeps earlier lines; try-with-resources closes the stream after each
            // entry, and a failed write loses only this line, with the fluentd step below still
            // run.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), FILE_NAME), true), StandardCharsets.UTF_8)) {
                writer.write(line);
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), "Log file is not writable.", e);
            }
            if (useFluentd) {
                FluentLogger logger = FluentLogger.getLogger(AppConfig.LOG_TAGPREFIX, AppConfig.LOG_HOSTNAME, AppConfig.LOG_HOSTPORT);
                // The event time is in whole seconds, so 1500 ms becomes 1; a false result is only
                // logged and the entry is not sent again.
                if (!logger.log(tag, record, date.getTime() / 1000L)) {
                    Log.e(AppUtil.getTag(), "Log was not sent to " + AppConfig.LOG_HOSTNAME + ":" + AppConfig.LOG_HOSTPORT);
                }
                logger.flush();
            }
        });
    }
}
