/*
 * Turns each incoming push message into a notification and keeps the latest push token. The title,
 * body and url start as fixed defaults. Fields from the notification payload replace them, and
 * then data-payload keys replace those. On Android O and later a high-importance channel is
 * registered before the notification is posted. Tapping the notification opens MainActivity with
 * the chosen url as an extra. Each new token is saved to the "namavar" preferences under
 * "fcm_token".
 */
package ir.dordatra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NamAvarMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL = "namavar_messages";

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        String title = "نام آور";
        String body = "پیام جدید";
        String url = "https://school.example/app";

        if (msg.getNotification() != null) {
            if (msg.getNotification().getTitle() != null) title = msg.getNotification().getTitle();
            if (msg.getNotification().getBody() != null) body = msg.getNotification().getBody();
        }
        // Data keys are applied after the notification payload, so they win: a notification title
        // "A" with a data title "B" shows "B".
        if (msg.getData().get("title") != null) title = msg.getData().get("title");
        if (msg.getData().get("body") != null) body = msg.getData().get("body");
        if (msg.getData().get("url") != null) url = msg.getData().get("url");

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Calling this on every message is harmless, because creating a channel with an existing
        // id only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "پیام\u200cهای نام آور", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("پیام\u200cهای خصوصی، گروه کلاس و اعلان\u200cهای آموزشی");
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(channel);
        }

        // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity instead of stacking a
        // new one.
        Intent open = new Intent(this, MainActivity.class).putExtra("url", url).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the low 28 bits of the clock, so each message gets its own
        // PendingIntent. Under FLAG_UPDATE_CURRENT, a shared code would overwrite the url extra of
        // earlier notifications.
        PendingIntent pi = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        // An id taken from the clock makes each message its own entry, but two messages in the
        // same millisecond would replace each other.
        nm.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), notification);
    }

    @Override
    public void onNewToken(String token) {
        getSharedPreferences("namavar", MODE_PRIVATE).edit().putString("fcm_token", token).apply();
    }
}
