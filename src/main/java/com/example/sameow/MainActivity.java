/*
 * Hosts one web portal in a full-screen WebView and connects native services to it: a biometric or
 * device-credential lock, camera and microphone grants, file picking, a notification and speech
 * recognition. onCreate configures the WebView, registers the script bridge and the two clients,
 * then either asks for unlock or loads the home page. Every navigation passes through handleUrl,
 * which keeps the allowed origin in the app, hands other links to external apps and runs
 * custom-scheme commands. Work that waits on a system dialog is parked in fields (pendingMode,
 * pendingWebPermission, pendingFileCallback), which the result callbacks later read and clear.
 * Speech results return to the page as dispatched DOM events.
 */
package com.example.sameow;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Minimal WebView shell with an optional biometric lock.
 *
 * Flow:
 *  - If lock enabled -> prompt biometrics (or device credential) -> open web
 *  - If neither biometrics nor a device credential prompt is available -> open web directly
 *  - From web: goldtrade://biometric/enable  -> enable lock + open webapp PHP page
 *              goldtrade://biometric/disable -> disable lock + open webapp PHP page
 */
public class MainActivity extends Activity {
    /**
     * Start page that loadWeb opens after unlock, or at once when no lock is set.
     */
    private static final String HOME_URL = "https://portal.example/";
    private static final String ALLOWED_HOST = "portal.example";
    private WebView webView;
    private NativeVoiceBridge nativeVoiceBridge;

    /**
     * File-input callback from the page, held until onActivityResult gets REQ_FILE_CHOOSER; the
     * WebView expects it to receive exactly one value.
     */
    private ValueCallback<Uri[]> pendingFileCallback;
    /**
     * Request codes route results back to the right branch: web media and native voice in
     * onRequestPermissionsResult, file chooser and device credential in onActivityResult.
     */
    private static final int REQ_WEB_MEDIA = 7101;
    private static final int REQ_NATIVE_VOICE = 7102;
    private static final int REQ_FILE_CHOOSER = 7103;
    /**
     * Web media request waiting on the runtime permission dialog; at most one is held, and an
     * older one is denied when a different request replaces it.
     */
    private PermissionRequest pendingWebPermission;

    private static final int REQ_DEVICE_CREDENTIAL = 7104;

    /**
     * Modes carried through authentication; onBioSuccess acts on them, and only MODE_UNLOCK falls
     * back to the credential screen on a prompt error or closes the app when the credential screen
     * is cancelled.
     */
    private static final int MODE_UNLOCK = 1;
    private static final int MODE_ENABLE = 2;
    private static final int MODE_DISABLE = 3;

    /**
     * Mode of the authentication in progress; stays 0 until requestBiometric sets it, and is read
     * again when the credential result arrives in onActivityResult.
     */
    private int pendingMode = 0;

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setLoadsImagesAutomatically(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // HTTPS pages are not allowed to load HTTP subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Append the app marker to the user agent once.
        String userAgent = s.getUserAgentString();
        // Null guard so the contains check and the concatenation below cannot throw.
        if (userAgent == null) userAgent = "";
        if (!userAgent.contains("GoldTradeAndroid/")) {
            s.setUserAgentString(userAgent + " GoldTradeAndroid/2.3.84");
        }

        nativeVoiceBridge = new NativeVoiceBridge(this, webView);
        // Exposes startVoiceRecognition and stopVoiceRecognition to page scripts under
        // GoldTradeNative; starting rechecks the page origin before it does anything.
        webView.addJavascriptInterface(nativeVoiceBridge, "GoldTradeNative");

        webView.setWebChromeClient(new GoldTradeChromeClient());
        webView.setWebViewClient(new GoldTradeWebViewClient());

        // The lock flag is read from preferences on every create; when it is set, nothing loads
        // until authentication succeeds or fallbackCredential finds no prompt to show.
        if (isLockEnabled()) {
            // Gate first
            requestBiometric(MODE_UNLOCK);
        } else {
            loadWeb();
        }
    }

    private boolean isAllowedOrigin(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(scheme) || host == null) return false;
        boolean allowedHost = host.equalsIgnoreCase(ALLOWED_HOST) || host.equalsIgnoreCase("www." + ALLOWED_HOST);
        boolean allowedPort = uri.getPort() == -1 || uri.getPort() == 443;
        return allowedHost && allowedPort;
    }

    /**
     * Runs on the UI thread through the chrome client. Denies foreign origins, works out which of
     * camera and microphone the page asked for and which app permissions are still missing, then
     * grants at once or parks the request and opens the permission dialog.
     */
    private void handleWebPermissionRequest(PermissionRequest request) {
        if (!isAllowedOrigin(request.getOrigin())) {
            request.deny();
            return;
        }

        boolean wantsCamera = Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        boolean wantsMic    = Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);

        ArrayList<String> missing = new ArrayList<>();
        if (wantsCamera && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.CAMERA);
        }
        if (wantsMic && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.RECORD_AUDIO);
        }

        if (missing.isEmpty()) {
            grantAllowedWebResources(request);
            return;
        }

        // A different new request replaces the parked one, which is denied so that page gets an
        // answer; the same request arriving twice is not denied.
        if (pendingWebPermission != null && pendingWebPermission != request) {
            pendingWebPermission.deny();
        }
        pendingWebPermission = request;
        requestPermissions(missing.toArray(new String[0]), REQ_WEB_MEDIA);
    }

    /**
     * Grants only those requested capture resources whose matching app permission is held right
     * now; any other resource the page asked for is never granted. Example: page asks for video
     * and audio, the user allowed only the microphone, so only audio capture is granted; with
     * neither held, the whole request is denied.
     */
    private void grantAllowedWebResources(PermissionRequest request) {
        ArrayList<String> granted = new ArrayList<>();
        List<String> resources = Arrays.asList(request.getResources());
        if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            granted.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        }
        if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            granted.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        }

        if (granted.isEmpty()) {
            request.deny();
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }

    /**
     * Completes work parked before a permission dialog. The web media branch rechecks the page
     * shown now, which can differ from the one that asked, then grants whatever is held now and
     * ignores grantResults itself.
     */
    @Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQ_WEB_MEDIA) {
        PermissionRequest request = pendingWebPermission;
        pendingWebPermission = null;
        if (request == null) return;

        if (!isAllowedOrigin(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) {
            request.deny();
            return;
        }
        grantAllowedWebResources(request);
        return;
    }

    // For voice, the bridge decides whether to start, because only it knows whether a start was
    // waiting on this dialog.
    if (requestCode == REQ_NATIVE_VOICE) {
        boolean granted = nativeVoiceBridge != null &&
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (nativeVoiceBridge != null) nativeVoiceBridge.onMicrophonePermissionResult(granted);
    }
}

    /**
     * Returns true when the WebView must not load the URL itself and false to let it load. Null is
     * consumed. Allowed-origin URLs return false; any other non-custom URL is consumed, and those
     * with http, https, mailto or tel schemes are handed to an external ACTION_VIEW activity, with
     * a missing handler ignored.
     */
    public boolean handleUrl(String url) {
        if (url == null) return true;

        // Smart routing: the allowed origin stays inside the app;
        // external http/https/mailto/tel links open outside the WebView.
        if (isAllowedOrigin(Uri.parse(url))) return false;

        if (!url.startsWith("goldtrade://")) {
            Uri external = Uri.parse(url);
            String scheme = external.getScheme();
            if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)
                    || "mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme)) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, external)); } catch (Exception ignored) {}
            }
            return true;
        }

        // Custom scheme commands are only accepted from the allowed origin
        if (!isAllowedOrigin(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) return true;

        // Only exact matches run a command; any other goldtrade URL, for example one with a query
        // string, is still consumed and does nothing.
        if (url.equals("goldtrade://biometric/enable")) {
            requestBiometric(MODE_ENABLE);
            return true;
        }
        if (url.equals("goldtrade://biometric/disable")) {
            requestBiometric(MODE_DISABLE);
            return true;
        }
        if (url.equals("goldtrade://notify")) {
            showNotification();
            return true;
        }
        return true; // consume custom scheme
    }

    /**
     * Always loads the fixed home page, dropping the current page.
     */
    public void loadWeb() {
        webView.loadUrl(HOME_URL);
    }

    @Override
public void onBackPressed() {
    // Back walks the WebView history first; the activity closes only when no history is left.
    if (webView != null && webView.canGoBack()) webView.goBack();
    else super.onBackPressed();
}

    // === Security prefs ===
    public boolean isLockEnabled() {
        // The lock flag lives in private preferences under gb_security and the biometric key, and
        // is false when never written.
        SharedPreferences sp = getSharedPreferences("gb_security", MODE_PRIVATE);
        return sp.getBoolean("biometric", false);
    }

    public void setLockEnabled(boolean on) {
        SharedPreferences sp = getSharedPreferences("gb_security", MODE_PRIVATE);
        // apply() writes to disk in the background, but isLockEnabled sees the new value
        // immediately.
        sp.edit().putBoolean("biometric", on).apply();
    }

    /**
     * Clears the flag first and then loads the portal's android page.
     */
    public void disableLock() {
        setLockEnabled(false);
        if (webView != null) {
            webView.loadUrl("https://portal.example/android.php");
        }
    }

    // === Biometrics ===
    public void requestBiometric(final int mode) {
        // Stored before the prompt so the success callback and the later credential result both
        // read the same mode.
        pendingMode = mode;
        // BiometricPrompt exists on API 28+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Any exception while building or starting the prompt drops into the catch and then to
            // fallbackCredential.
            try {
                BiometricPrompt.Builder b = new BiometricPrompt.Builder(this)
                        .setTitle("Portal App")
                        .setSubtitle("Parmak izi / yüz veya cihaz kilidi ile doğrulayın");

                // API 29+: allow phone credential fallback
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    b.setDeviceCredentialAllowed(true);
                }

                BiometricPrompt bp = b.build();

                // The signal is never cancelled here; authenticate requires one to be passed.
                CancellationSignal cs = new CancellationSignal();
                bp.authenticate(cs, getMainExecutor(),
                        new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                onBioSuccess(pendingMode);
                            }
                            @Override
                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                // Errors, including the user cancelling, open the credential
                                // screen only when unlocking; for enable or disable the stored
                                // setting simply stays as it was.
                                if (mode == MODE_UNLOCK) {
                                    fallbackCredential(mode);
                                }
                            }
                        });
                return;
            } catch (Throwable t) {
                // fall through to credential fallback
            }
        }
        // Reached below API 28, or when the prompt could not be built or started.
        fallbackCredential(mode);
    }

    /**
     * Opens the system lock-screen confirmation when the keyguard can build one;
     * createConfirmDeviceCredentialIntent returns null when the device has no secure lock, and
     * then unlock proceeds straight to the web page while enable and disable do nothing.
     */
    public void fallbackCredential(final int mode) {
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            Intent i = (km == null) ? null : km.createConfirmDeviceCredentialIntent(
                    "Portal App",
                    "Parmak izi / yüz veya cihaz kilidi ile doğrulayın");
            if (i != null) {
                pendingMode = mode;
                startActivityForResult(i, REQ_DEVICE_CREDENTIAL);
                return;
            }
        } catch (Throwable ignored) {}

        // No credential prompt available: still allow app (prevents hard lock)
        if (mode == MODE_UNLOCK) loadWeb();
    }

    /**
     * Applies a confirmed authentication: enable stores the flag and loads the android page,
     * disable goes through disableLock, and any other mode, meaning unlock, loads the home page.
     */
    public void onBioSuccess(final int mode) {
        if (mode == MODE_ENABLE) {
            setLockEnabled(true);
            if (webView != null) webView.loadUrl("https://portal.example/android.php");
            return;
        }
        if (mode == MODE_DISABLE) {
            disableLock();
            return;
        }

        loadWeb();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // parseResult turns the picker result into URIs, giving null on cancel; the field is
        // cleared before the call so the callback is answered only once.
        if (requestCode == REQ_FILE_CHOOSER) {
            ValueCallback<Uri[]> callback = pendingFileCallback;
            pendingFileCallback = null;
            if (callback != null) {
                callback.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            }
            return;
        }

        // A cancelled credential confirmation for enable or disable just leaves the setting
        // unchanged.
        if (requestCode == REQ_DEVICE_CREDENTIAL) {
    if (resultCode == RESULT_OK) {
        onBioSuccess(pendingMode);
    } else {
        // Unlock cancelled: close app (do NOT enter)
        if (pendingMode == MODE_UNLOCK) finish();
    }
}
    }

    // === Notifications ===
    public void ensureNotificationPermission() {
        // Only API 33 and above need a runtime permission to post notifications;
        // onRequestPermissionsResult does not act on request code 7201.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 7201);
            }
        }
    }

    public void showNotification() {
        // Without the permission this returns right after asking, so a notify command sent before
        // the grant shows nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ensureNotificationPermission();
                return;
            }
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Creating a channel with an existing id does not make a second one, so repeating this on
        // every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    "goldtrade_alerts",
                    "Portal App",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            nm.createNotificationChannel(ch);
        }

        // Tapping the notification opens this activity; FLAG_UPDATE_CURRENT reuses the single
        // request code 0, and FLAG_IMMUTABLE keeps the intent from being changed by the receiver.
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(
                this,
                0,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder nb;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nb = new Notification.Builder(this, "goldtrade_alerts");
        } else {
            nb = new Notification.Builder(this);
        }

        nb.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Portal App")
                .setContentText("Yeni bildiriminiz var. Uygulamayı açarak ayrıntıları görüntüleyin.")
                .setContentIntent(pi)
                .setAutoCancel(true);

        // A fixed id means each new notification replaces the previous one instead of stacking.
        nm.notify(2213, nb.build());
    }

    /**
     * Speech recognition is torn down whenever the activity leaves the foreground, so a listening
     * session never outlives it; the WebView's scripts and media are paused as well.
     */
    @Override
protected void onPause() {
    if (nativeVoiceBridge != null) nativeVoiceBridge.destroy();
    if (webView != null) webView.onPause();
    super.onPause();
}

@Override
protected void onResume() {
    super.onResume();
    if (webView != null) webView.onResume();
}

/**
 * Denies a parked media request so the page gets an answer, and removes the bridge before
 * destroying the WebView.
 */
@Override
protected void onDestroy() {
    if (nativeVoiceBridge != null) nativeVoiceBridge.destroy();
    if (pendingWebPermission != null) {
        pendingWebPermission.deny();
        pendingWebPermission = null;
    }
    if (webView != null) {
        webView.removeJavascriptInterface("GoldTradeNative");
        webView.destroy();
    }
    super.onDestroy();
}

    /**
     * Connects page scripts to the platform speech recognizer. Calls from JavaScript arrive off
     * the UI thread and are moved onto it, where the recognizer is created and used; results and
     * state come back through the RecognitionListener methods and reach the page as CustomEvents.
     * At most one recognizer is kept at a time.
     */
    public static final class NativeVoiceBridge implements RecognitionListener {
        private final MainActivity activity;
        private final WebView webView;
        private SpeechRecognizer speechRecognizer;
        /**
         * Set while a start waits on the microphone dialog, so a later permission result starts
         * recognition only if one was actually asked for.
         */
        private boolean startAfterPermission;

        NativeVoiceBridge(MainActivity activity, WebView webView) {
            this.activity = activity;
            this.webView = webView;
        }

        @JavascriptInterface
        public void startVoiceRecognition() {
            activity.runOnUiThread(() -> {
                // Ignored unless the page shown now is on the allowed origin.
                if (!activity.isAllowedOrigin(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) return;
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    startAfterPermission = true;
                    activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_NATIVE_VOICE);
                    return;
                }
                startInternal();
            });
        }

        @JavascriptInterface
        public void stopVoiceRecognition() {
            activity.runOnUiThread(() -> {
                if (speechRecognizer != null) speechRecognizer.stopListening();
            });
        }

        /**
         * Consumes the waiting flag at most once; a denied permission is reported to the page as
         * an error event.
         */
        void onMicrophonePermissionResult(boolean granted) {
            if (!startAfterPermission) return;
            startAfterPermission = false;
            if (granted) startInternal();
            else emitError("Mikrofon izni verilmedi.");
        }

        /**
         * Destroys any earlier recognizer before making a new one, so repeated starts never leave
         * two listening. The intent asks for free-form speech in tr-TR, one final result and no
         * partial results; any failure while creating or starting becomes an error event.
         */
        private void startInternal() {
            if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
                emitError("Telefonda ses tanıma servisi bulunamadı.");
                return;
            }

            if (speechRecognizer != null) {
                try { speechRecognizer.destroy(); } catch (Throwable ignored) {}
            }

            try {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
                speechRecognizer.setRecognitionListener(this);

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "tr-TR");
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                speechRecognizer.startListening(intent);
                emitState("Dinliyorum…");
            } catch (Exception error) {
                emitError("Ses tanıma servisi başlatılamadı. Telefonun ses tanıma ayarını kontrol edin.");
            }
        }

        /**
         * Posts to the UI thread and checks the page origin when the script runs, so events raised
         * after navigating to another origin are dropped.
         */
        private void runJs(String script) {
            webView.post(() -> {
                if (activity.isAllowedOrigin(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) {
                    webView.evaluateJavascript(script, null);
                }
            });
        }

        /**
         * JSONObject.quote turns the text into a quoted, escaped string literal before it is
         * placed into the script, and null becomes the empty string. Example: the text a"b is
         * inserted as "a\"b".
         */
        private void emitResult(String text) {
            runJs("window.dispatchEvent(new CustomEvent('gcx:native-voice-result',{detail:{text:" +
                    JSONObject.quote(text == null ? "" : text) + "}}));");
        }

        /**
         * A null message falls back to a generic recognition error text.
         */
        private void emitError(String message) {
            runJs("window.dispatchEvent(new CustomEvent('gcx:native-voice-error',{detail:{message:" +
                    JSONObject.quote(message == null ? "Ses tanıma hatası." : message) + "}}));");
        }

        private void emitState(String message) {
            runJs("window.dispatchEvent(new CustomEvent('gcx:native-voice-state',{detail:{message:" +
                    JSONObject.quote(message == null ? "" : message) + "}}));");
        }

        /**
         * Only readiness, start of speech and end of speech become state events; volume, raw
         * audio, partial results and other events are ignored.
         */
        @Override public void onReadyForSpeech(Bundle params) { emitState("Dinliyorum…"); }
        @Override public void onBeginningOfSpeech() { emitState("Ses algılandı…"); }
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() { emitState("İşleniyor…"); }
        @Override public void onPartialResults(Bundle partialResults) {}
        @Override public void onEvent(int eventType, Bundle params) {}

        /**
         * Maps recognizer error codes to user-facing texts; both network errors share one message,
         * and any unlisted code, such as a client or server error, gets the generic text.
         */
        @Override
        public void onError(int error) {
            String message;
            switch (error) {
                case SpeechRecognizer.ERROR_AUDIO:
                    message = "Mikrofon kullanılamıyor.";
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    message = "Ses tanıma ağına ulaşılamadı.";
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    message = "Ses anlaşılamadı, tekrar deneyin.";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    message = "Mikrofon izni verilmedi.";
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    message = "Ses tanıma meşgul, tekrar deneyin.";
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    message = "Ses algılanmadı, tekrar deneyin.";
                    break;
                default:
                    message = "Ses tanıma başlatılamadı.";
            }
            emitError(message);
        }

        @Override
        public void onResults(Bundle results) {
            // Only the first match is used, which with EXTRA_MAX_RESULTS of 1 is the only one; a
            // missing or empty list is reported as speech not understood.
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches != null && !matches.isEmpty()) {
                emitResult(matches.get(0));
            } else {
                emitError("Ses anlaşılamadı, tekrar deneyin.");
            }
        }

        /**
         * Posted to the UI thread so lifecycle and page-start callbacks can call it alike;
         * afterwards the next start creates a fresh recognizer.
         */
        void destroy() {
            activity.runOnUiThread(() -> {
                if (speechRecognizer != null) {
                    try { speechRecognizer.destroy(); } catch (Throwable ignored) {}
                    speechRecognizer = null;
                }
            });
        }
    }

    /**
     * Routes web permission requests, their cancellation and file pickers into the activity's
     * parked state.
     */
    private final class GoldTradeChromeClient extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // handleWebPermissionRequest reads and writes activity state and can open a dialog, so
            // it is run on the UI thread.
            runOnUiThread(() -> handleWebPermissionRequest(request));
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Forgets a parked request that the WebView cancelled, so it is not granted or denied
            // later.
            if (pendingWebPermission == request) pendingWebPermission = null;
            super.onPermissionRequestCanceled(request);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                         FileChooserParams fileChooserParams) {
            // A picker that is still open is answered with null first, since each callback must
            // get exactly one value.
            if (pendingFileCallback != null) {
                pendingFileCallback.onReceiveValue(null);
            }
            pendingFileCallback = callback;
            try {
                Intent intent = fileChooserParams.createIntent();
                startActivityForResult(intent, REQ_FILE_CHOOSER);
                return true;
            } catch (Exception error) {
                // Returning false tells the WebView no chooser was shown, and the callback is
                // released.
                pendingFileCallback = null;
                return false;
            }
        }
    }

    /**
     * Keeps the WebView on the allowed origin and tells loaded pages that native support is
     * present.
     */
    private final class GoldTradeWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A page start outside the allowed origin is stopped and handed to handleUrl, which
            // opens it externally or runs a command.
            if (!isAllowedOrigin(Uri.parse(url))) {
                view.stopLoading();
                handleUrl(url);
                return;
            }
            // A recognition session belongs to the previous page, so it is ended on every allowed
            // navigation.
            if (nativeVoiceBridge != null) nativeVoiceBridge.destroy();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        /**
         * Older overload used by WebViews below API 24; both overloads share handleUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The two flags and the gcx:native-ready event are set only on allowed pages, telling
            // the page that the native bridge is available.
            if (!isAllowedOrigin(Uri.parse(url))) return;
            view.evaluateJavascript(
                    "window.GB_NATIVE_ANDROID=true;window.GB_NATIVE_VOICE=true;window.dispatchEvent(new Event('gcx:native-ready'));",
                    null
            );
        }
    }
}
