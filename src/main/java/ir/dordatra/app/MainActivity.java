/*
 * Hosts one JavaScript-enabled WebView and gives its pages a NativeBridge under the name
 * "NativeBridge", with the public permission and voice-recording methods here for the bridge to
 * reach. The stored "fcm_token" preference goes into the bridge once at creation and again on
 * every change to the "namavar" preferences. Every intent, the launching one too, picks the page
 * from its "url" extra. Recording runs start, then stop or cancel; recorder and voice are set
 * together, and cancel clears both.
 */
package ir.dordatra.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.RandomAccessFile;

public class MainActivity extends Activity {
    private final NativeBridge bridge = new NativeBridge(this);
    /**
     * Kept in a field so it stays reachable for the activity's lifetime; it ignores the changed
     * key and re-reads "fcm_token", so any write to the file refreshes the bridge, with "" when no
     * token is stored.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener tokenListener = (prefs, key) -> bridge.setFcmToken(prefs.getString("fcm_token", ""));
    private WebView web;
    private MediaRecorder recorder;
    private File voice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(bridge, "NativeBridge");
        setContentView(web);
        SharedPreferences prefs = getSharedPreferences("namavar", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(tokenListener);
        // Called once by hand so a token stored before launch reaches the bridge without waiting
        // for a change.
        tokenListener.onSharedPreferenceChanged(prefs, "fcm_token");
        // The launch intent goes through onNewIntent so first load and later intents share one URL
        // rule; web must already exist here.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = intent.getStringExtra("url");
        web.loadUrl(url != null ? url : "https://school.example/app");
    }

    /**
     * Below API 33 there is no runtime notification permission, so the request does nothing and
     * the check below uses whether notifications are enabled.
     */
    public void requestNotificationPermissionFromWeb() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ask(POST_NOTIFICATIONS);
    }

    public boolean isNotificationPermissionGranted() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? checkSelfPermission(POST_NOTIFICATIONS) == PERMISSION_GRANTED : NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    public boolean hasMicrophonePermission() {
        return checkSelfPermission(RECORD_AUDIO) == PERMISSION_GRANTED;
    }

    public void requestMicrophonePermissionFromWeb() {
        ask(RECORD_AUDIO);
    }

    /**
     * Bridge calls from JavaScript arrive off the main thread, so the request is posted to the UI
     * thread; both permissions share request code 1.
     */
    private void ask(String permission) {
        runOnUiThread(() -> requestPermissions(new String[] {permission}, 1));
    }

    public boolean startNativeVoiceRecording() {
        if (!hasMicrophonePermission()) return false;
        // Releases any earlier recorder so only one exists; the fixed file name means each
        // recording replaces the last.
        cancelNativeVoiceRecording();
        voice = new File(getCacheDir(), "voice.m4a");
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(voice.getPath());
            recorder.prepare();
            recorder.start();
            return true;
        } catch (Exception e) {
            // Any setup failure releases the recorder and deletes the partial file before
            // reporting false.
            cancelNativeVoiceRecording();
            return false;
        }
    }

    public String stopNativeVoiceRecordingBase64() {
        // With nothing recording, the JavaScript side gets "" rather than an error.
        if (recorder == null) return "";
        byte[] audio;
        try {
            recorder.stop();
            try (RandomAccessFile in = new RandomAccessFile(voice, "r")) {
                // The buffer is sized from the file length, so the whole recording is read in one
                // piece.
                audio = new byte[(int) in.length()];
                in.readFully(audio);
            }
        } catch (Exception e) {
            // A failed stop or read becomes an empty array, which also encodes to "".
            audio = new byte[0];
        }
        // Runs on success and failure alike so the recorder is released and the file deleted;
        // NO_WRAP keeps the result on one line.
        cancelNativeVoiceRecording();
        return Base64.encodeToString(audio, Base64.NO_WRAP);
    }

    public void cancelNativeVoiceRecording() {
        // Does nothing when idle, which lets start and stop call it unconditionally.
        if (recorder == null) return;
        recorder.release();
        recorder = null;
        voice.delete();
    }
}
