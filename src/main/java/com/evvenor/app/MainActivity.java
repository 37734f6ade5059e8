/*
 * Lets the hosted web app use native features through the Capacitor bridge activity. Two objects
 * exposed to JavaScript let page scripts start media downloads through the system DownloadManager
 * and check or request microphone permission. The WebView's own download listener also routes
 * through downloadMedia, so downloads from both sources face one address check. Back presses go
 * first to a page-side handler, then to WebView history, then to the default dispatcher. onCreate
 * reads the WebView from the bridge after super.onCreate and skips all WebView wiring when none is
 * present.
 */
package com.evvenor.app;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;

public class MainActivity extends BridgeActivity {
    private static final String EVVENOR_HOST = "media-host.example";

    /**
     * Kept as a field so the evaluateJavascript callback can disable and re-enable this same
     * callback around the fallback dispatch.
     */
    private OnBackPressedCallback evvenorBackCallback;

    /**
     * Exposed to page scripts as EvvenorAndroidDownloads. It holds a context for the download
     * service and toasts, and the WebView for its user agent and for posting toasts.
     */
    private static final class EvvenorDownloadBridge {
        private final Context context;
        private final WebView webView;

        EvvenorDownloadBridge(Context context, WebView webView) {
            this.context = context;
            this.webView = webView;
        }

        @JavascriptInterface
        public void downloadMedia(String sourceUrl, String requestedFilename, String mediaKind) {
            try {
                // A null URL becomes an empty string, which parses with no scheme and so fails the
                // check below.
                Uri uri = Uri.parse(sourceUrl == null ? "" : sourceUrl.trim());
                String scheme = uri.getScheme();
                String host = uri.getHost();
                String path = uri.getPath();
                // A download only starts for an https URL on EVVENOR_HOST under one of the two
                // generated-media paths. Host and scheme match without regard to case, but the
                // path must match exactly.
                boolean trustedAddress = scheme != null
                    && scheme.equalsIgnoreCase("https")
                    && host != null
                    && EVVENOR_HOST.equalsIgnoreCase(host)
                    && path != null
                    && (path.startsWith("/api/evvenor/openai/generated-images/") || path.startsWith("/api/evvenor/openai/generated-videos/"));

                if (!trustedAddress) {
                    notifyCustomer("Download blocked: invalid media address.");
                    return;
                }

                // Either signal is enough. For example, a generated-images path with mediaKind
                // "Video" still gets video/mp4 and the video fallback name.
                boolean video = "video".equalsIgnoreCase(mediaKind) || path.contains("/generated-videos/");
                String filename = sanitizeFilename(requestedFilename, video ? "evvenor-video.mp4" : "evvenor-image.png");
                String mimeType = video ? "video/mp4" : "image/png";

                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setTitle(filename);
                request.setDescription(video ? "Saving Ítsika video" : "Saving Ítsika image");
                request.setMimeType(mimeType);
                request.setAllowedOverMetered(true);
                request.setAllowedOverRoaming(true);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.allowScanningByMediaScanner();

                // Cookies are read for the same trimmed, parsed uri that the request uses. The
                // WebView's cookies and user agent are copied because DownloadManager does not
                // share the WebView session.
                String cookies = CookieManager.getInstance().getCookie(uri.toString());
                if (cookies != null && !cookies.trim().isEmpty()) {
                    request.addRequestHeader("Cookie", cookies);
                }
                String userAgent = webView.getSettings().getUserAgentString();
                if (userAgent != null && !userAgent.trim().isEmpty()) {
                    request.addRequestHeader("User-Agent", userAgent);
                }

                // Saved in the public Downloads directory under the sanitized name, which can hold
                // no slash and so cannot point into a subdirectory.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // Checked only after the request is built; on null nothing is enqueued and the
                // user is told.
                if (manager == null) {
                    notifyCustomer("Phone download service is unavailable.");
                    return;
                }
                manager.enqueue(request);
                notifyCustomer(video ? "Video download started." : "Image download started.");
            } catch (Exception error) {
                Log.e("EvvenorDownload", "Media download failed", error);
                notifyCustomer("Download could not be started: " + error.getClass().getSimpleName());
            }
        }

        /**
         * Every character outside letters, digits, dot, underscore and hyphen becomes an
         * underscore. Empty, "." and ".." give the fallback, and names over 160 characters keep
         * their last 160, which preserves the extension. Example: " my clip?.mp4 " trims to "my
         * clip?.mp4" and becomes "my_clip_.mp4".
         */
        private static String sanitizeFilename(String candidate, String fallback) {
            String value = candidate == null ? "" : candidate.trim();
            value = value.replaceAll("[^A-Za-z0-9._-]", "_");
            if (value.isEmpty() || value.equals(".") || value.equals("..")) {
                return fallback;
            }
            return value.length() > 160 ? value.substring(value.length() - 160) : value;
        }

        private void notifyCustomer(String message) {
            // Posted to the WebView's thread because bridge methods run off the UI thread.
            webView.post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Exposed as EvvenorAndroidMicrophone. Nothing is returned from the request, so the page
     * learns the outcome only by calling hasPermission again.
     */
    private static final class EvvenorMicrophoneBridge {
        private final MainActivity activity;

        EvvenorMicrophoneBridge(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public boolean hasPermission() {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface
        public void requestPermission() {
            // The check is repeated on the UI thread, so an already granted permission shows no
            // dialog; the request code matches the startup request in onCreate.
            activity.runOnUiThread(() -> {
                if (!hasPermission()) {
                    ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.RECORD_AUDIO }, 141);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no WebView, neither interface, the startup prompt nor the download listener is
        // installed, but the back callback still registers.
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
            EvvenorDownloadBridge downloadBridge = new EvvenorDownloadBridge(this, webView);
            webView.addJavascriptInterface(downloadBridge, "EvvenorAndroidDownloads");
            webView.addJavascriptInterface(new EvvenorMicrophoneBridge(this), "EvvenorAndroidMicrophone");

            // Asked at startup whenever not yet granted, regardless of whether the page ever uses
            // the microphone.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.RECORD_AUDIO },
                    141
                );
            }

            webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                // MIME types starting with video/ in any case count as video; everything else,
                // including null, counts as image.
                String kind = mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("video/")
                    ? "video"
                    : "image";
                downloadBridge.downloadMedia(url, filename, kind);
            });
        }

        evvenorBackCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The WebView is read again on each press; without one the activity just finishes.
                WebView currentWebView = getBridge() != null ? getBridge().getWebView() : null;
                if (currentWebView == null) {
                    finish();
                    return;
                }

                // The web app handles back first; then WebView history; then the default dispatcher.
                currentWebView.evaluateJavascript(
                    "(window.evvenorHandleNativeBack && window.evvenorHandleNativeBack()) === true",
                    result -> {
                        // evaluateJavascript delivers a JSON-encoded result, so only a handler
                        // returning exactly true yields "true". A missing handler gives "false"
                        // and falls through.
                        if ("true".equals(result)) {
                            return;
                        }

                        if (currentWebView.canGoBack()) {
                            currentWebView.goBack();
                            return;
                        }

                        // Disabling this callback lets the dispatcher reach the next enabled
                        // callback or its default instead of re-entering here; it is re-enabled
                        // for later presses.
                        evvenorBackCallback.setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                        evvenorBackCallback.setEnabled(true);
                    }
                );
            }
        };

        // Bound to this activity's lifecycle, so the dispatcher only uses it while the activity is
        // started.
        getOnBackPressedDispatcher().addCallback(this, evvenorBackCallback);
    }
}
