/*
 * Keeps one shared Logger and writes each error record to two places: as one error line in the
 * device log, tagged with AppUtil.getTag(), and as a tag and text pair given to LogFileWriter.
 */
package jp.minodex.guide.log;

import android.content.Context;
import android.util.Log;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.log.LogFileWriter;

/**
 * Sends error records to the app's log: the device log and LogFileWriter, which keeps and forwards them.
 */
public class Logger {
    private static Logger instance;

    /**
     * @return the one Logger of the process
     */
    public static synchronized Logger getInstance() {
        // Creation runs under the class lock, so two threads calling at once still get the same
        // instance.
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    /**
     * Sends one error record.
     * @param context the sender's context; may be null when the sender has left its activity
     * @param data the record
     */
    public void send(Context context, LogData data) {
        if (data == null) {
            return;
        }
        // A record with prettyFunction "f", message "m" and response "r" gives "f m (r)"; a null
        // field prints as "null".
        String line = String.format("%s %s (%s)", data.prettyFunction, data.message, data.response);
        Log.e(AppUtil.getTag(), line);
        LogFileWriter.getInstance().putString(data.prettyFunction, data.message + " " + data.response);
    }
}
