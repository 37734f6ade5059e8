/*
 * Robolectric tests that launch MainActivity with a reported WebView package and a stub
 * ServiceWorkerController, then drive it the way the web app and the user would. They go through
 * its JavaScript interfaces, the WebView download listener and the back dispatcher. They check the
 * DownloadManager requests, toasts, permission requests and WebView calls that result. Each test
 * gets a fresh activity from launch(). call() idles the main looper, so work the activity posts
 * has run before anything is asserted.
 */
package com.evvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
    /** The host's part: Robolectric has no WebView provider to give Capacitor's bridge a ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Returns a controller whose settings getter gives null and whose client setter does
         * nothing, so the bridge's service-worker setup has no effect in tests.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * The accepted prefix. Tests alter its scheme, host case, path case and generated- suffix to
     * probe which addresses the download filter lets through.
     */
    private static final String MEDIA = "https://media-host.example/api/evvenor/openai/generated-";
    private static final String IMAGES = MEDIA + "images/";

    private MainActivity activity;
    private ShadowWebView web;

    @Before
    public void launch() {
        // Set before setup() so that code querying the current WebView package while the activity
        // starts receives this package.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs the activity through create, start and resume, so the startup microphone
        // request is already recorded here.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.getBridge().getWebView());
    }

    /** Calls an interface on the WebView as the web app does: by name, and only a JavascriptInterface method. */
    private Object call(String bridgeName, String methodName, Object... args) throws Exception {
        Object bridge = web.getJavascriptInterface(bridgeName);
        // Takes the first public method with this name that carries @JavascriptInterface.
        // orElseThrow fails the test if the method was renamed or lost its annotation.
        Method method = Arrays.stream(bridge.getClass().getMethods())
            .filter(m -> m.getName().equals(methodName) && m.isAnnotationPresent(JavascriptInterface.class))
            .findFirst().orElseThrow();
        // Lets invoke succeed even when the interface is a non-public or anonymous class, which
        // would otherwise raise IllegalAccessException.
        method.setAccessible(true);
        Object result = method.invoke(bridge, args);
        // Runs main-thread work the interface posted, such as toasts and enqueues, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private void download(String url, String name, String kind) throws Exception {
        call("EvvenorAndroidDownloads", "downloadMedia", url, name, kind);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    private ShadowRequest lastRequest() {
        // The newest request sits at index count - 1. Call this only after at least one enqueue.
        return shadowOf(downloads().getRequest(downloads().getRequestCount() - 1));
    }

    private static void assertAskedForMicrophone(PermissionsRequest request) {
        // The activity is expected to use request code 141 and list RECORD_AUDIO first.
        assertEquals(141, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    }

    private void back(String webAppResult) {
        // The back press must make the activity evaluate JavaScript. The string passed to its
        // callback stands in for the web app's answer, where "true" means the web app handled the
        // press.
        activity.getOnBackPressedDispatcher().onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(webAppResult);
    }

    @Test
    public void startsBridgeWithInterfacesAndAsksForMicrophoneUnlessGranted() {
        assertTrue(web.getJavascriptInterface("EvvenorAndroidDownloads") != null
            && web.getJavascriptInterface("EvvenorAndroidMicrophone") != null && web.getDownloadListener() != null);
        assertAskedForMicrophone(shadowOf(activity).getLastRequestedPermission());

        // Granting on the application affects later activities, so the second launch makes no
        // request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void downloadMediaSavesImageWithWebViewSession() throws Exception {
        CookieManager.getInstance().setCookie(IMAGES + "a.png", "session=s1");
        activity.getBridge().getWebView().getSettings().setUserAgentString("EvvenorAgent");
        // The address is padded with spaces to show it is trimmed. The space in the name becomes
        // an underscore in the title.
        download("  " + IMAGES + "a.png ", "my cat.png", "image");

        ShadowRequest request = lastRequest();
        assertEquals(IMAGES + "a.png", request.getUri().toString());
        assertEquals("my_cat.png", request.getTitle());
        assertEquals("Saving Ítsika image", request.getDescription());
        assertEquals("image/png", request.getMimeType());
        assertTrue(request.getDestination().getPath().endsWith("/Download/my_cat.png"));
        // The request carries the WebView's cookie for the address and its user agent, so the
        // server sees the same session.
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=s1")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "EvvenorAgent")));
        assertEquals("Image download started.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webViewDownloadOfVideoTypeSavesVideoUnderGuessedName() {
        // The address lies under images/, yet the video/mp4 type gives a video toast. The title
        // comes from the Content-Disposition filename.
        web.getDownloadListener().onDownloadStart(IMAGES + "v1", "agent", "attachment; filename=\"clip.mp4\"", "video/mp4", 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("clip.mp4", lastRequest().getTitle());
        assertEquals("video/mp4", lastRequest().getMimeType());
        assertEquals("Video download started.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void microphoneInterfaceTellsAndAsksOnlyWhileNotGranted() throws Exception {
        PermissionsRequest atStart = shadowOf(activity).getLastRequestedPermission();
        assertEquals(false, call("EvvenorAndroidMicrophone", "hasPermission"));
        call("EvvenorAndroidMicrophone", "requestPermission");
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // While the permission is not granted, requestPermission issues a new request distinct
        // from the startup one.
        assertNotSame(atStart, asked);
        assertAskedForMicrophone(asked);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, call("EvvenorAndroidMicrophone", "hasPermission"));
        call("EvvenorAndroidMicrophone", "requestPermission");
        // Once granted, requestPermission asks nothing, so the last request is still the same
        // object.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void backAsksWebAppThenHistoryThenFinishes() {
        web.setCanGoBack(true);
        // With history available, the web app answering "true" stops goBack. Answering "false"
        // goes back once without finishing.
        back("true");
        assertTrue(web.getLastEvaluatedJavascript().contains("window.evvenorHandleNativeBack()"));
        assertEquals(0, web.getGoBackInvocations());
        back("false");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        // With no history and "false" from the web app, the activity finishes.
        back("false");
        assertTrue(activity.isFinishing());
        Object handled = web.getLastEvaluatedJavascriptCallback();
        // Even after finishing, a press starts a fresh evaluation with a new callback.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNotSame(handled, web.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void onlyHttpsMediaHostGeneratedPathsAreDownloaded() throws Exception {
        // An upper-case host is still accepted, giving the single request counted at the end.
        download(IMAGES.replace("media-host", "MEDIA-HOST") + "a.png", "a.png", "image");
        // Blocked cases are http, another host, a generated-audio path, an upper-case path
        // segment, an empty address and null. So the host match ignores case but the path match
        // does not.
        String[] blocked = { IMAGES.replace("https", "http"), IMAGES.replace("media-host", "other"), MEDIA + "audio/",
            IMAGES.replace("api", "API"), "", null };
        for (String address : blocked) {
            download(address, "a.png", "image");
            assertEquals("Download blocked: invalid media address.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void namesAreCleanedOrFallBack() throws Exception {
        // The name is 196 x's plus ".png", 200 characters in total. The expected title is
        // substring(40), the last 160 characters, so the extension survives.
        String longName = "x".repeat(196) + ".png";
        // Empty, "." and ".." fall back to evvenor-image.png. " ../a b/c.png " is trimmed, and its
        // spaces and slashes become underscores, giving ".._a_b_c.png".
        String[][] namesAndTitles = { { "", "evvenor-image.png" }, { ".", "evvenor-image.png" },
            { "..", "evvenor-image.png" }, { " ../a b/c.png ", ".._a_b_c.png" }, { longName, longName.substring(40) } };
        for (String[] nameAndTitle : namesAndTitles) {
            download(IMAGES + "a.png", nameAndTitle[0], "image");
            assertEquals(nameAndTitle[1], lastRequest().getTitle());
        }
    }

    @Test
    public void videoPathMakesVideoEvenWhenKindSaysImage() throws Exception {
        // The generated-videos path overrides the "image" kind. The empty name falls back to
        // evvenor-video.mp4.
        download(MEDIA + "videos/v.mp4", "", "image");
        assertEquals("evvenor-video.mp4", lastRequest().getTitle());
        assertEquals("video/mp4", lastRequest().getMimeType());
    }
}
