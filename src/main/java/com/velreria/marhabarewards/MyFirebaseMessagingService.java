/*
 * Receives Firebase Cloud Messaging callbacks for the app. For a message with a data payload, it
 * reads the "fromnotification" and "image" fields, downloads the image through loadBitmap and
 * stores the promo values with PrefsStore. For a message with a notification payload, it posts a
 * system notification whose tap opens SplashScreen. A refreshed registration token is written to
 * PrefsStore together with a "true" flag. The data and notification branches are checked
 * independently, so one message can run both.
 */
package com.velreria.marhabarewards;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * fromNotification holds the value last read from a data payload; both fields are handed to
     * PrefsStore.saveNotificationPromo.
     */
    String fromNotification,notificationSource;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {


            try {
                JSONObject jsonObject = new JSONObject(remoteMessage.getData());

                // getString throws JSONException when a key is absent, so a data payload missing
                // "fromnotification" or "image" skips the download and the PrefsStore save. The
                // notification branch below still runs.
                fromNotification = jsonObject.getString("fromnotification");
                String imageURL= jsonObject.getString("image");

                // loadBitmap blocks until the image request finishes or fails, so the save below
                // waits for the network.
                Bitmap bitmap = loadBitmap(imageURL);

                PrefsStore.saveNotificationPromo(getApplicationContext(), fromNotification, notificationSource);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {

            String title=remoteMessage.getNotification().getTitle();
            String body= remoteMessage.getNotification().getBody();
            String clickAction = remoteMessage.getNotification().getClickAction();

            // A missing click action becomes "NOTIFY", so showNotification can call equals on it
            // without meeting null.
            clickAction = Objects.equals(clickAction, null) ?"NOTIFY":clickAction;
            showNotification(title,body,clickAction);
        }
    }



    private void showNotification(String title,String body,String clickAction){

        Intent mainIntent;

        if (clickAction.equals("NOTIFY")){
            mainIntent =(isAppInBackground(this))?new Intent(this, SplashScreen.class): new Intent(this,SplashScreen.class);
        }
        else {
            mainIntent = (isAppInBackground(this))? new Intent(this, SplashScreen.class):new Intent(this,SplashScreen.class);
        }

        // The intent for SplashScreen carries the extra "notification" = "yes" into the launched
        // activity.
        mainIntent.putExtra("notification","yes");

        String channelId = getString(R.string.default_notification_channel_id);
        // FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing SplashScreen in the
        // task, so the tap brings that screen back on top instead of piling a new one over them.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every notification uses request code 0 with FLAG_ONE_SHOT, so the pending intent can be
        // fired only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.notifylogo)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setColor(getResources().getColor(R.color.MarhabaLight))
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setSound(defaultSoundUri)
                        .setContentIntent(contentIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel, so running
            // this on every notification registers it only the first time.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        if (notificationManager != null) {
            // The fixed id 0 makes each new notification replace the one currently shown rather
            // than adding another.
            notificationManager.notify(0, notificationBuilder.build());
        }

    }

    /**
     * Returns false if any process with foreground importance lists this app's package in pkgList.
     * It returns true otherwise, including when no process is in the foreground.
     */
    private boolean isAppInBackground(final Context context) {
        boolean isInBackground = true;
        // requireNonNull throws NullPointerException instead of continuing when the activity
        // service is unavailable.
        ActivityManager am = (ActivityManager) Objects.requireNonNull(context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }
        return isInBackground;
    }

    @Override
    public void onDeletedMessages() {

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

       Log.d("notificationcheck", "token received");
       storeToken(token);
    }

    /**
     * Both writes run on every token refresh, so the stored token is the latest one passed to
     * onNewToken.
     */
    private void storeToken(String token) {

        PrefsStore.saveToken(getApplicationContext(),token);
        PrefsStore.saveFlag(getApplicationContext(),"true");
    }

    /**
     * Returns null on any failure (bad URL, network error, undecodable data); the stream and
     * connection are closed once the image is read.
     */
    public Bitmap loadBitmap(String imageUrl) {
        Bitmap bitmap = null;
        InputStream in;
        try {
            HttpURLConnection connection=(HttpURLConnection)new URL(imageUrl).openConnection();
            connection.setDoInput(true);
            connection.connect();
            in=connection.getInputStream();

            bitmap = BitmapFactory.decodeStream(in);
            in.close();
            connection.disconnect();

        } catch (Exception e) {

            e.printStackTrace();
        }
        return bitmap;
    }
}
