/*
 * Robolectric tests drive the activity and the messaging service together through the bridge that
 * the activity registers on its WebView. Each test gets a fresh service, an activity launched with
 * no intent, and that activity's "NativeBridge" object. They check the default start URL and later
 * URL intents, that a token given to the service reaches both the running bridge and a new
 * activity, that a data message yields a high-importance notification whose tap reopens its URL,
 * and that permissions gate recording.
 */
package ir.dordatra.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NamAvarTest {
    private final NamAvarMessagingService service = Robolectric.setupService(NamAvarMessagingService.class);
    private final MainActivity app = start(null);
    /**
     * Fields initialise in order, so app exists before its WebView is asked for the bridge.
     */
    private final NativeBridge bridge = (NativeBridge) web(app).getJavascriptInterface("NativeBridge");

    private static MainActivity start(Intent intent) {
        // setup runs the full create, start and resume sequence, so onCreate has loaded a URL
        // before any assertion.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(MainActivity activity) {
        // The content view is the WebView set in onCreate; its shadow records the last loaded URL.
        return shadowOf((WebView) shadowOf(activity).getContentView());
    }

    @Test
    public void startsOnTheSchoolAppWithTheStoredTokenThenOpensANewIntentsUrl() {
        assertEquals("https://school.example/app", web(app).getLastLoadedUrl());
        app.onNewIntent(new Intent().putExtra("url", "https://school.example/b"));
        assertEquals("https://school.example/b", web(app).getLastLoadedUrl());
        service.onNewToken("t1");
        assertEquals("t1", bridge.getFcmToken());
        // A freshly started activity must pick up the stored token at creation, not only through a
        // later change.
        assertEquals("t1", ((NativeBridge) web(start(null)).getJavascriptInterface("NativeBridge")).getFcmToken());
    }

    @Test
    public void aMessageShowsANotificationWhoseTapOpensItsUrl() {
        // Both "gcm.n.title" and data "title" are set; the assertion below expects the data value
        // "d" as the title.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("gcm.n.e", "1").addData("gcm.n.title", "n")
                .addData("title", "d").addData("url", "https://school.example/m").build());
        var nm = service.getSystemService(NotificationManager.class);
        var n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("d", shadowOf(n).getContentTitle());
        assertEquals("پیام جدید", shadowOf(n).getContentText());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(n.getChannelId()).getImportance());
        // The notification's saved tap intent is replayed as the launch intent of a new activity,
        // which must load the message URL.
        assertEquals("https://school.example/m", web(start(shadowOf(n.contentIntent).getSavedIntent())).getLastLoadedUrl());
    }

    @Test
    public void permissionsGateRecordingAndAreAskedFor() throws Exception {
        // Before any grant all three must be false; recording is refused because the microphone is
        // not granted.
        assertFalse(bridge.isNotificationPermissionGranted() || bridge.hasMicrophonePermission() || bridge.startVoiceRecording());
        bridge.requestNotificationPermission();
        assertEquals(POST_NOTIFICATIONS, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        bridge.requestMicrophonePermission();
        assertEquals(RECORD_AUDIO, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getApplication()).grantPermissions(POST_NOTIFICATIONS, RECORD_AUDIO);
        assertTrue(bridge.isNotificationPermissionGranted() && bridge.hasMicrophonePermission());

        assertTrue(bridge.startVoiceRecording());
        File file = new File(app.getCacheDir(), "voice.m4a");
        // Known bytes are written to the recording path so stop has content to encode; the
        // expected value is their NO_WRAP Base64.
        Files.write(file.toPath(), "voice".getBytes());
        assertEquals("dm9pY2U=", bridge.stopVoiceRecording());
        // Stop always deletes the recording file.
        assertFalse(file.exists());
        assertTrue(bridge.startVoiceRecording());
        bridge.cancelVoiceRecording();
        // After cancel the recorder is null, so stop returns the empty string.
        assertEquals("", bridge.stopVoiceRecording());
    }
}
