/*
 * Carries, without setters, what NotificationUtil needs to post one notification. That is the
 * context for system services and intents, the channel, the id used both for notify and as the
 * PendingIntent request code, the small icon resource and the JSON payload. The worker is only
 * passed through.
 */
package jp.talsaren.pref.bousai.model;

import android.app.NotificationChannel;
import android.content.Context;

import androidx.work.Worker;

import jp.minodex.java.util.wrapper.JSONWrapper;

public class NotificationMeta {
    private Context context;
    private NotificationChannel channel;
    private Worker worker;
    private int id;
    private int icon;
    private JSONWrapper data;

    public NotificationMeta(Context context, Worker worker, NotificationChannel channel, int id, int icon, JSONWrapper data) {
        this.context = context;
        this.channel = channel;
        this.worker = worker;
        this.id = id;
        this.icon = icon;
        this.data = data;
    }

    public Context getContext() {
        return context;
    }

    public Worker getWorker() {
        return worker;
    }

    public NotificationChannel getChannel() {
        return channel;
    }

    public int getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public JSONWrapper getData() {
        return data;
    }
}
