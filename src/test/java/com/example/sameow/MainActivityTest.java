package com.example.sameow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity is expected to load once it is unlocked; it also serves as the allowed
     * origin in the capture and command tests.
     */
    private static final String HOME = "https://portal.example/";
    /**
     * The page the activity is expected to load after the lock flag has been switched on or off.
     */
    private static final String ANDROID_PAGE = "https://portal.example/android.php";
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    /**
     * Preferences and permission grants are made on this application object, so they also hold for
     * every activity launched later in the same test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    private void launch() {
        // setup() runs create, start and resume, so any lock prompt or first load has already
        // happened when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The cast holds only while the activity's content view is the WebView itself.
        webView = (WebView) shadowOf(activity).getContentView();
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private ShadowActivity shadowActivity() {
        return shadowOf(activity);
    }

    private WebChromeClient chrome() {
        return web().getWebChromeClient();
    }

    private MainActivity.NativeVoiceBridge bridge() {
        // The bridge is looked up under the name "GoldTradeNative"; after destroy this lookup
        // gives null, which the lifecycle test checks.
        return (MainActivity.NativeVoiceBridge) web().getJavascriptInterface("GoldTradeNative");
    }

    private void setLockFlag(boolean on) {
        // commit() writes synchronously, so the flag is already stored when a following launch()
        // reads it during creation.
        app.getSharedPreferences("gb_security", Context.MODE_PRIVATE).edit().putBoolean("biometric", on).commit();
    }

    private boolean lockFlag() {
        return app.getSharedPreferences("gb_security", Context.MODE_PRIVATE).getBoolean("biometric", false);
    }

    /** Sends a link or command the way the WebView hands it over. */
    private boolean navigate(String url) {
        // Returns true when the activity handles or blocks the URL itself and false when the
        // WebView should load it.
        return web().getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2213);
    }

    /** The biometric prompt answers through the main executor. */
    private void authenticate(boolean success) {
        if (success) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "cancelled");
        // Without idling, the prompt's callback would stay queued and the test would still see the
        // state from before authentication.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the open runtime permission dialog as the platform does, after the user chose. */
    private void answerPermissionDialog(String... granted) {
        // Permissions are granted before the result is delivered, so the activity sees the final
        // grant state when it handles the answer; with no arguments the user is treated as having
        // declined.
        shadowOf(app).grantPermissions(granted);
        answerNextActivity(Activity.RESULT_OK, null);
    }

    private void answerNextActivity(int resultCode, Intent data) {
        // getNextStartedActivityForResult removes the oldest pending entry, so each answer
        // consumes exactly one open request; tests use peek… when they only need to inspect the
        // request code.
        shadowActivity().receiveResult(shadowActivity().getNextStartedActivityForResult().intent, resultCode, data);
    }

    /** The last script that reached the page once posted work has run. */
    private String pageScript() {
        // Page scripts are posted, and only the last one is kept, so a test has to read this after
        // each event it wants to check.
        shadowOf(Looper.getMainLooper()).idle();
        return web().getLastEvaluatedJavascript();
    }

    private ShadowSpeechRecognizer startListening() {
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Service");
        // A recognition service is registered before launch so the recognizer finds one;
        // voiceErrorsWhenPermissionDeniedOrNoService leaves this out to reach the no-service
        // message.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        launch();
        bridge().startVoiceRecognition();
        answerPermissionDialog(Manifest.permission.RECORD_AUDIO);
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Wraps a single recognition hypothesis under the key the recognizer uses for results.
     */
    private static Bundle results(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return results;
    }

    /** Plays the WebView's capture request and records the answer. */
    private static final class FakePermissionRequest extends PermissionRequest {
        /**
         * granted stays null and denied stays false until the activity answers. That lets tests
         * tell a forgotten request (neither set) apart from a denied one.
         */
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        FakePermissionRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /** Plays the WebView's file input. */
    private static final class FakeFileChooserParams extends WebChromeClient.FileChooserParams {
        /**
         * Multiple selection is reported so the activity may receive several URIs through clip
         * data.
         */
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    // === Features ===

    @Test
    public void launchConfiguresWebViewAndLoadsHome() throws Exception {
        launch();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        String agent = webView.getSettings().getUserAgentString();
        // The user agent must end with the app marker, and the following check requires the marker
        // to appear exactly once.
        assertTrue(agent.endsWith(" GoldTradeAndroid/2.3.84"));
        assertEquals(agent.indexOf("GoldTradeAndroid/"), agent.lastIndexOf("GoldTradeAndroid/"));
        assertTrue(bridge() != null && web().getWebViewClient() != null && chrome() != null);
        assertEquals(HOME, web().getLastLoadedUrl());

        PackageManager pm = app.getPackageManager();
        assertEquals(MainActivity.class.getName(), pm.getLaunchIntentForPackage("com.example.sameow").getComponent().getClassName());
        PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        assertEquals(34, info.applicationInfo.targetSdkVersion);
        // Compared as sets, so the order of declarations in the manifest does not matter.
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.INTERNET, Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.USE_BIOMETRIC)),
                new HashSet<>(Arrays.asList(info.requestedPermissions)));
    }

    @Test
    public void unlockGateLoadsHomeOnlyAfterAuthentication() {
        // With the flag set, nothing may load before authentication succeeds.
        setLockFlag(true);
        launch();
        assertNull(web().getLastLoadedUrl());
        authenticate(true);
        assertEquals(HOME, web().getLastLoadedUrl());
    }

    @Test
    public void unlockGateFallsBackToDeviceCredential() {
        // A secure device lets a failed biometric attempt fall back to the credential screen,
        // started with request code 7104.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        setLockFlag(true);
        launch();
        authenticate(false);
        assertEquals(7104, shadowActivity().peekNextStartedActivityForResult().requestCode);
        answerNextActivity(Activity.RESULT_OK, null);
        assertEquals(HOME, web().getLastLoadedUrl());

        // The flag is still set, so the second launch prompts again; cancelling the credential
        // screen must finish the activity without loading anything.
        launch();
        authenticate(false);
        answerNextActivity(Activity.RESULT_CANCELED, null);
        assertNull(web().getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unlockGateWithoutSecureLockLoadsHome() {
        // The device is not marked secure here, so a failed prompt opens no credential screen and
        // the home page loads anyway.
        setLockFlag(true);
        launch();
        authenticate(false);
        assertNull(shadowActivity().getNextStartedActivityForResult());
        assertEquals(HOME, web().getLastLoadedUrl());
    }

    @Test
    public void enableCommandStoresFlagAfterAuthentication() {
        launch();
        // The command is consumed at once, but the flag changes only after a successful prompt; a
        // failure neither stores it nor opens a credential screen.
        assertTrue(navigate("goldtrade://biometric/enable"));
        authenticate(false);
        assertFalse(lockFlag());
        assertNull(shadowActivity().getNextStartedActivityForResult());

        navigate("goldtrade://biometric/enable");
        authenticate(true);
        assertTrue(lockFlag());
        assertEquals(ANDROID_PAGE, web().getLastLoadedUrl());
    }

    @Test
    public void disableCommandClearsFlagAfterAuthentication() {
        setLockFlag(true);
        launch();
        // The first authenticate clears the unlock gate; the disable command then needs a second
        // successful prompt before the flag is cleared.
        authenticate(true);
        navigate("goldtrade://biometric/disable");
        assertTrue(lockFlag());
        authenticate(true);
        assertFalse(lockFlag());
        assertEquals(ANDROID_PAGE, web().getLastLoadedUrl());
    }

    @Test
    public void notifyCommandPostsNotificationOnlyWithPermission() {
        launch();
        // Without POST_NOTIFICATIONS, the command asks for that permission and posts nothing; once
        // it is granted, the same command posts on channel goldtrade_alerts with a content intent
        // that reopens MainActivity.
        navigate("goldtrade://notify");
        assertNull(notification());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowActivity().getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(navigate("goldtrade://notify"));
        assertEquals("goldtrade_alerts", notification().getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void linkRoutingKeepsOriginAndOpensOtherLinksOutside() {
        launch();
        // A same-origin link returns false and stays in the WebView; web, mail and phone links
        // elsewhere are consumed and handed to an ACTION_VIEW intent carrying the same URI.
        assertFalse(navigate("https://portal.example/markets"));
        for (String external : new String[]{"https://bank.example/", "mailto:a@b.example", "tel:123"}) {
            assertTrue(navigate(external));
            Intent opened = shadowActivity().getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(external, opened.getDataString());
        }
        assertTrue(navigate("intent://scan/#Intent;end"));
        assertTrue(navigate(null));
        assertNull(shadowActivity().getNextStartedActivity());

        // A page that starts loading on a foreign URL is also handed to an outside viewer.
        web().getWebViewClient().onPageStarted(webView, "https://bank.example/login", null);
        assertEquals("https://bank.example/login", shadowActivity().getNextStartedActivity().getDataString());
    }

    @Test
    public void webCaptureRequestIsGrantedAfterPermissionDialog() {
        launch();
        FakePermissionRequest foreign = new FakePermissionRequest("https://bank.example/", VIDEO);
        // A request from a foreign origin is denied on the spot, without a dialog.
        chrome().onPermissionRequest(foreign);
        assertTrue(foreign.denied);

        FakePermissionRequest request = new FakePermissionRequest(HOME, VIDEO);
        chrome().onPermissionRequest(request);
        // A home-origin request opens the runtime dialog with request code 7101 and stays
        // unanswered until the dialog returns.
        assertEquals(7101, shadowActivity().getLastRequestedPermission().requestCode);
        assertNull(request.granted);
        answerPermissionDialog(Manifest.permission.CAMERA);
        assertArrayEquals(new String[]{VIDEO}, request.granted);

        // Once CAMERA is held, a new video request is granted immediately, with no dialog.
        FakePermissionRequest held = new FakePermissionRequest(HOME, VIDEO);
        chrome().onPermissionRequest(held);
        assertArrayEquals(new String[]{VIDEO}, held.granted);
    }

    @Test
    public void fileUploadHandsChosenUrisToPage() {
        launch();
        Uri first = Uri.parse("content://docs/1");
        Uri second = Uri.parse("content://docs/2");
        List<Uri[]> answers = new ArrayList<>();

        // The second call arrives while the first is still open. The first callback then gets
        // null, which is why answers.get(0) is null. The remaining answers are traced in order: a
        // single data URI gives [first], clip data with two items gives [first, second], and a
        // cancel gives null, four answers in all.
        assertTrue(chrome().onShowFileChooser(webView, answers::add, new FakeFileChooserParams()));
        chrome().onShowFileChooser(webView, answers::add, new FakeFileChooserParams());
        assertEquals(7103, shadowActivity().peekNextStartedActivityForResult().requestCode);
        answerNextActivity(Activity.RESULT_OK, new Intent().setData(first));

        chrome().onShowFileChooser(webView, answers::add, new FakeFileChooserParams());
        ClipData clip = ClipData.newRawUri("files", first);
        clip.addItem(new ClipData.Item(second));
        Intent several = new Intent();
        several.setClipData(clip);
        answerNextActivity(Activity.RESULT_OK, several);

        chrome().onShowFileChooser(webView, answers::add, new FakeFileChooserParams());
        answerNextActivity(Activity.RESULT_CANCELED, null);

        assertEquals(4, answers.size());
        assertNull(answers.get(0));
        assertArrayEquals(new Uri[]{first}, answers.get(1));
        assertArrayEquals(new Uri[]{first, second}, answers.get(2));
        assertNull(answers.get(3));
    }

    @Test
    public void voiceInputListensInTurkishAndReportsToPage() {
        // The recognizer intent must ask for tr-TR, and starting must send a state event to the
        // page; results and errors then arrive as gcx:native-voice-result and
        // gcx:native-voice-error window events.
        ShadowSpeechRecognizer recognizer = startListening();
        assertEquals(7102, shadowActivity().getLastRequestedPermission().requestCode);
        assertEquals("tr-TR", recognizer.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        assertTrue(pageScript().contains("'gcx:native-voice-state',{detail:{message:\"Dinliyorum…\"}}"));

        recognizer.triggerOnResults(results("altın fiyatı"));
        assertTrue(pageScript().contains("'gcx:native-voice-result',{detail:{text:\"altın fiyatı\"}}"));
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(pageScript().contains("'gcx:native-voice-error',{detail:{message:\"Ses anlaşılamadı, tekrar deneyin.\"}}"));
        bridge().stopVoiceRecognition();
    }

    @Test
    public void nativeReadySignalOnlyOnAllowedPages() {
        launch();
        // A finished foreign page gets no script; only an allowed page receives the flags and the
        // gcx:native-ready event.
        web().getWebViewClient().onPageFinished(webView, "https://bank.example/");
        assertNull(web().getLastEvaluatedJavascript());
        web().getWebViewClient().onPageFinished(webView, HOME);
        assertEquals("window.GB_NATIVE_ANDROID=true;window.GB_NATIVE_VOICE=true;window.dispatchEvent(new Event('gcx:native-ready'));",
                web().getLastEvaluatedJavascript());
    }

    @Test
    public void backWalksHistoryThenCloses() {
        launch();
        web().pushEntryToHistory(HOME);
        web().pushEntryToHistory(ANDROID_PAGE);
        // With two history entries, the first back press goes back once and keeps the activity;
        // the second finishes it.
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesWebViewAndDestroyReleasesEverything() {
        ShadowSpeechRecognizer recognizer = startListening();
        // Pausing reaches the WebView and destroys the running recognizer, so listening does not
        // survive a pause.
        controller.pause();
        assertTrue(web().wasOnPauseCalled());
        assertTrue(recognizer.isDestroyed());
        controller.resume();
        assertTrue(web().wasOnResumeCalled());

        FakePermissionRequest parked = new FakePermissionRequest(HOME, VIDEO);
        chrome().onPermissionRequest(parked);
        // Destroy must deny a capture request still waiting for its dialog, remove the bridge and
        // destroy the WebView.
        controller.pause().stop().destroy();
        assertTrue(parked.denied);
        assertNull(bridge());
        assertTrue(web().wasDestroyCalled());
    }

    // === Rules behind the features ===

    @Test
    public void allowedOriginNeedsHttpsPortalHostAndDefaultPort() {
        launch();
        for (String inside : new String[]{"https://WWW.Portal.Example/", "https://portal.example:443/"}) {
            assertFalse(inside, navigate(inside));
        }
        for (String outside : new String[]{"http://portal.example/", "https://portal.example:8443/",
                "https://evil.portal.example/", "https://portal.example.evil.com/"}) {
            assertTrue(outside, navigate(outside));
            assertEquals(outside, shadowActivity().getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void commandsRunOnlyExactlyAndFromAllowedOrigin() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        // A query or a trailing slash makes a command inexact. Such URLs are consumed but do
        // nothing, as the final checks for notification, prompt and started activity confirm.
        assertTrue(navigate("goldtrade://notify?x=1"));
        assertTrue(navigate("goldtrade://biometric/enable/"));
        // After moving to a foreign page, even exact commands are consumed and ignored.
        webView.loadUrl("https://bank.example/");
        assertTrue(navigate("goldtrade://notify"));
        assertTrue(navigate("goldtrade://biometric/enable"));
        assertNull(notification());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertNull(shadowActivity().getNextStartedActivity());
    }

    @Test
    public void captureGrantsOnlyHeldResourcesAndRechecksShownPage() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        // RECORD_AUDIO is already held, so the dialog asks only for CAMERA. Declining it grants
        // just AUDIO out of the two resources requested.
        FakePermissionRequest both = new FakePermissionRequest(HOME, VIDEO, AUDIO);
        chrome().onPermissionRequest(both);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowActivity().getLastRequestedPermission().requestedPermissions);
        answerPermissionDialog();
        assertArrayEquals(new String[]{AUDIO}, both.granted);

        // With the microphone denied and the dialog declined, nothing is held, so the request is
        // denied rather than granted empty.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        FakePermissionRequest none = new FakePermissionRequest(HOME, AUDIO);
        chrome().onPermissionRequest(none);
        answerPermissionDialog();
        assertTrue(none.denied);

        FakePermissionRequest leftPage = new FakePermissionRequest(HOME, AUDIO);
        chrome().onPermissionRequest(leftPage);
        // The page changes before the dialog is answered. The request is denied even though the
        // microphone is then granted, because the shown page is checked again.
        webView.loadUrl("https://bank.example/");
        answerPermissionDialog(Manifest.permission.RECORD_AUDIO);
        assertTrue(leftPage.denied);
        assertNull(leftPage.granted);
    }

    @Test
    public void parkedCaptureRequestIsReplacedOrForgotten() {
        launch();
        FakePermissionRequest first = new FakePermissionRequest(HOME, VIDEO);
        chrome().onPermissionRequest(first);
        assertFalse(first.denied);
        // Only one request is parked at a time; a newer one denies the older one before the dialog
        // is answered.
        chrome().onPermissionRequest(new FakePermissionRequest(HOME, AUDIO));
        assertTrue(first.denied);
        answerPermissionDialog();

        FakePermissionRequest cancelled = new FakePermissionRequest(HOME, VIDEO);
        chrome().onPermissionRequest(cancelled);
        // After the WebView cancels the parked request, the dialog answer must leave it untouched:
        // neither granted nor denied.
        chrome().onPermissionRequestCanceled(cancelled);
        answerPermissionDialog(Manifest.permission.CAMERA);
        assertNull(cancelled.granted);
        assertFalse(cancelled.denied);
    }

    @Test
    public void recognizerErrorsMapToMessages() {
        ShadowSpeechRecognizer recognizer = startListening();
        int[] codes = {SpeechRecognizer.ERROR_AUDIO, SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_CLIENT};
        // Messages match codes by index; both network codes share one message.
        String[] messages = {"Mikrofon kullanılamıyor.", "Ses tanıma ağına ulaşılamadı.", "Ses tanıma ağına ulaşılamadı.",
                "Mikrofon izni verilmedi.", "Ses tanıma meşgul, tekrar deneyin.", "Ses algılanmadı, tekrar deneyin.",
                "Ses tanıma başlatılamadı."};
        for (int i = 0; i < codes.length; i++) {
            recognizer.triggerOnError(codes[i]);
            assertTrue(messages[i], pageScript().contains("{detail:{message:\"" + messages[i] + "\"}}"));
        }
        // A result bundle without hypotheses gives the same message as ERROR_NO_MATCH.
        recognizer.triggerOnResults(new Bundle());
        assertTrue(pageScript().contains("{detail:{message:\"Ses anlaşılamadı, tekrar deneyin.\"}}"));
    }

    @Test
    public void recognizedTextIsQuotedIntoScript() {
        // Traced: the double quote becomes \", each slash becomes \/, the newline becomes \n and
        // </script> becomes <\/script>. The single quote and braces are left as they are, because
        // the text sits inside a double-quoted string literal.
        startListening().triggerOnResults(results("a\"b'});alert(1)//\n</script>"));
        assertTrue(pageScript().endsWith("{detail:{text:\"a\\\"b'});alert(1)\\/\\/\\n<\\/script>\"}}));"));
    }

    @Test
    public void voiceErrorsWhenPermissionDeniedOrNoService() {
        launch();
        bridge().startVoiceRecognition();
        // Declining the microphone dialog sends the permission message to the page.
        answerPermissionDialog();
        assertTrue(pageScript().contains("{detail:{message:\"Mikrofon izni verilmedi.\"}}"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission is now held, so no dialog opens. Since no recognition service was
        // registered, the page gets the no-service message and no recognizer is created.
        bridge().startVoiceRecognition();
        assertTrue(pageScript().contains("{detail:{message:\"Telefonda ses tanıma servisi bulunamadı.\"}}"));
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
