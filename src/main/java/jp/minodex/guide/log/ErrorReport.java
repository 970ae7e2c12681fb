/*
 * Records crashes to a private file and offers to mail them on a later launch. setup stores the
 * application context and package info in static fields and installs an instance as the default
 * uncaught-exception handler. uncaughtException writes a report headed by version, memory and
 * device lines, followed by the stack trace, and then passes the crash on to the handler that was
 * default before. bugreport, called with the main activity, picks up that file once, splits it
 * into a subject line and a body, and asks the user whether to send it.
 */
package jp.minodex.guide.log;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.minodex.core.application.AppConfig;
import jp.talsaren.pref.bousai.MainActivity;
import jp.talsaren.pref.bousai.R;

public class ErrorReport implements Thread.UncaughtExceptionHandler {
    private static Context context;
    private static PackageInfo packageInfo;
    private static String MAIL_TO;
    /**
     * One shared object that getMemoryInfo fills in place on each report.
     */
    private static ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    private static final String BUG_FILE = "BUG";

    /**
     * Set when the class is first initialized, which happens on entry to setup before the new
     * handler is installed, so it holds the previous default handler that uncaughtException
     * forwards to.
     */
    private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    public static void setup(Context context) {
        if (context == null) {
            context = context.getApplicationContext();
        }
        MAIL_TO = "mailto:" + AppConfig.ERROR_REPORT_MAIL;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        // Stored before the handler is installed because uncaughtException needs this context to
        // open the report file.
        ErrorReport.context = context;
        Thread.setDefaultUncaughtExceptionHandler(new ErrorReport());
    }

    /**
     * Shows the prompt only when a crash file exists. The file is renamed to BUG.txt before it is
     * read, so the same crash is not offered again on the next launch, while a new crash writes a
     * fresh BUG.
     */
    public static void bugreport(final MainActivity activity) {
        final File file = activity.getFileStreamPath(BUG_FILE);
        if (!file.exists()) {
            return;
        }

        File renamedFile = activity.getFileStreamPath(BUG_FILE + ".txt");
        file.renameTo(renamedFile);

        final StringBuilder body = new StringBuilder();
        String tmp;
        // The first line, which is the header written by uncaughtException, becomes the subject,
        // and each later line is appended to the body with a newline. If reading fails, subject
        // stays null and the dialog is still shown with whatever body was read.
        String subject = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(renamedFile));
            while ((tmp = reader.readLine()) != null) {
                if (subject == null) {
                    subject = tmp;
                } else {
                    body.append(tmp).append("\n");
                }
            }
            reader.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        final String        finalSubject = subject;
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.application_icon)
                .setTitle(R.string.error_report_title)
                .setMessage(R.string.error_report_message)
                .setPositiveButton(R.string.error_report_positive_button, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int id) {
                        // The captured subject and body go to the activity, which offers the mail
                        // apps; the negative button only dismisses the dialog.
                        activity.presentErrorReportMailerChooser(finalSubject, body.toString());
                    }
                })
                .setNegativeButton(R.string.error_report_negative_button, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int id) { }
                })
                .show();
    }

    /**
     * Formats a fixed epoch-millisecond constant with the default locale's short date-time format;
     * uncaughtException adds it to the header only when the result is non-empty.
     */
    public static String getBuildDateTime() {
        String buildDate = "";
        final Date date = new Date(1751499350335L);
        final DateFormat formatter = SimpleDateFormat.getInstance();
        buildDate = formatter.format(date);
        return buildDate;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();

        String buildDate = getBuildDateTime();

        try {
            // MODE_PRIVATE overwrites any earlier BUG file, so only the latest crash is kept until
            // bugreport renames it.
            PrintWriter writer = new PrintWriter(context.openFileOutput(BUG_FILE, Context.MODE_PRIVATE));
            // This header line becomes the mail subject. With package info it carries the package
            // name, build time, versionName and versionCode; without it, a fixed unknown marker is
            // written.
            if (packageInfo != null) {
                if (buildDate.length() > 0) {
                    writer.printf("[Error report][%s] buildDateTime:%s, versionName:%s, versionCode:%d\n", packageInfo.packageName, buildDate, packageInfo.versionName, packageInfo.versionCode);
                } else {
                    writer.printf("[Error report][%s] versionName:%s, versionCode:%d\n", packageInfo.packageName, packageInfo.versionName, packageInfo.versionCode);
                }

            } else {
                writer.printf("[Error report][Unkown]\n");
            }

            // MEMORY INFO
            try {
                // Heap figures are in KB, and used is total minus free, so 65536KB total and
                // 16384KB free gives 49152KB used. Each memory block has its own catch, so a
                // failure here still lets the device lines and the stack trace be written.
                writer.printf(
                    "Runtime Memory: total: %dKB, free: %dKB, used: %dKB\n",
                    Runtime.getRuntime().totalMemory() / 1024,
                    Runtime.getRuntime().freeMemory() / 1024,
                    (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024
                );
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
                writer.printf("availMem: %dKB, lowMemory: %b\n", memoryInfo.availMem / 1024, memoryInfo.lowMemory);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // DEVICE INFO
            writer.printf("DEVICE: %s\n", Build.DEVICE);
            writer.printf("MODEL: %s\n", Build.MODEL);
            writer.printf("VERSION.SDK: %s\n", Build.VERSION.SDK);
            // The blank line separates the device lines from the stack trace in the mail body.
            writer.println("");

            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {e.printStackTrace();}

        // Runs after the writer is closed, so the report is already on disk when the previous
        // handler, which on Android normally ends the process, takes over.
        defaultHandler.uncaughtException(thread, ex);
    }
}
