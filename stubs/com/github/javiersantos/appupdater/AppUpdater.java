// Stand-in for com.github.javiersantos:AppUpdater (no registry serves it), with just what MainActivity
// calls: start() reads the update JSON ({"latestVersion": ..., "url": ...}) off the main thread and,
// when latestVersion is newer than the installed versionName, posts a notification that opens url.
// It shows updates only as that notification, read only from JSON, so those settings keep nothing.
package com.github.javiersantos.appupdater;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.json.JSONObject;

public class AppUpdater {
    private static final String TAG = "AppUpdater";
    private static final String CHANNEL_ID = "app_updates";

    private final Context mContext;
    private String mUpdateJson;

    public AppUpdater(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The library shows a dialog when no display is set; this stub always uses a notification.
     */
    public void setDisplay(Display display) {
    }

    public void setButtonDoNotShowAgain(String text) {
    }

    /**
     * The library reads Google Play when no source is set; this stub always fetches the JSON URL.
     */
    public void setUpdateFrom(UpdateFrom updateFrom) {
    }

    public void setUpdateJSON(String url) {
        mUpdateJson = url;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject update = new JSONObject(fetch(mUpdateJson));
                    String latestVersion = update.getString("latestVersion");
                    String installedVersion = mContext.getPackageManager()
                            .getPackageInfo(mContext.getPackageName(), 0).versionName;
                    if (isNewer(latestVersion, installedVersion)) {
                        showNotification(latestVersion, update.getString("url"));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Update check failed: " + mUpdateJson, e);
                }
            }
        }).start();
    }

    private static String fetch(String url) throws IOException {
        try (Reader reader = new InputStreamReader(new URL(url).openStream(), Charsets.UTF_8)) {
            return CharStreams.toString(reader);
        }
    }

    // Compares dotted versions part by part as numbers ("1.10" is newer than "1.9")
    private static boolean isNewer(String latest, String installed) {
        String[] latestParts = latest.split("\\.");
        String[] installedParts = installed.split("\\.");
        for (int i = 0; i < Math.max(latestParts.length, installedParts.length); i++) {
            int difference = part(latestParts, i) - part(installedParts, i);
            if (difference != 0) {
                return difference > 0;
            }
        }
        return false;
    }

    private static int part(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private void showNotification(String version, String url) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Update available")
                .setContentText("Version " + version + " is available")
                .setContentIntent(PendingIntent.getActivity(mContext, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true);
        manager.notify(1, builder.build());
    }
}
