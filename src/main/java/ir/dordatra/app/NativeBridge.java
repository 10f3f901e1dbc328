/*
 * Exposes the push token, permission checks and voice recording to page JavaScript through
 * @JavascriptInterface methods. Every method except setFcmToken simply delegates to the owning
 * MainActivity. Those calls arrive on the WebView's background thread, which is why the token
 * field is volatile.
 */
package ir.dordatra.app;

import android.webkit.JavascriptInterface;

public final class NativeBridge {
    private final MainActivity activity;
    private volatile String fcmToken = "";

    public NativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getFcmToken() {
        // Gives scripts an empty string, never null, until a token is set.
        return fcmToken == null ? "" : fcmToken;
    }

    /**
     * This method is not annotated, so page script can read the token but cannot replace it. A
     * null token is stored as an empty string.
     */
    public void setFcmToken(String token) {
        this.fcmToken = token == null ? "" : token;
    }

    @JavascriptInterface
    public void requestNotificationPermission() {
        activity.requestNotificationPermissionFromWeb();
    }

    @JavascriptInterface
    public boolean isNotificationPermissionGranted() {
        return activity.isNotificationPermissionGranted();
    }

    @JavascriptInterface
    public boolean hasMicrophonePermission() {
        return activity.hasMicrophonePermission();
    }

    @JavascriptInterface
    public void requestMicrophonePermission() {
        activity.requestMicrophonePermissionFromWeb();
    }

    @JavascriptInterface
    public boolean startVoiceRecording() {
        return activity.startNativeVoiceRecording();
    }

    @JavascriptInterface
    public String stopVoiceRecording() {
        return activity.stopNativeVoiceRecordingBase64();
    }

    @JavascriptInterface
    public void cancelVoiceRecording() {
        activity.cancelNativeVoiceRecording();
    }
}
