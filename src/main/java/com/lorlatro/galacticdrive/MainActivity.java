/*
 * Hosts a WebView showing the portal page and an ExoPlayer view that replaces it when a video link
 * is tapped. Credentials flow from CredentialManager into the username and password fields, which
 * are updated by HTTP auth requests, the login dialog and getAuthHeaders, and are then sent as
 * Basic auth headers on video requests to PORTAL_HOST. After each page load, a script rewires
 * video links to call the Android bridge, which moves to the UI thread and starts playback. A 401
 * or a connection failure clears stored credentials and asks for them again. isVideoPlaying ties
 * player state to the screen-on flag and to what pause, resume, new intents and back do.
 */
package com.lorlatro.galacticdrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.PlayerView;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    private static final String WEBVIEW_STATE_KEY = "webViewState";
    private static final String PORTAL_HOST = "portal.example";
    private WebView webView;
    private PlayerView playerView;
    private ExoPlayer player;
    private String username;
    private String password;
    private CredentialManager credentialManager;
    /**
     * Lets the first onResume, which follows onCreate, skip the resume-or-refresh step.
     */
    private boolean isFirstRun = true;
    /**
     * Written by the state listener, startPlayback and stopPlayback; read by the lifecycle methods
     * to choose between the player and the WebView.
     */
    private boolean isVideoPlaying = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        credentialManager = new CredentialManager(this);
        // Null when nothing is stored or the expiry has passed, which leaves both fields null
        // until a login or auth request fills them.
        String[] savedCredentials = credentialManager.getCredentials();
        if (savedCredentials != null) {
            username = savedCredentials[0];
            password = savedCredentials[1];
            Log.d(TAG, "Loaded saved credentials for user: " + username);
        }

        webView = findViewById(R.id.main_webview);
        playerView = findViewById(R.id.player_view);
        setupWebView();

        // A fresh start loads the portal with caches cleared, while a recreated activity restores
        // the saved back-forward history instead.
        if (savedInstanceState == null) {
            loadInitialPage();
        } else {
            webView.restoreState(savedInstanceState.getBundle(WEBVIEW_STATE_KEY));
        }

        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        playerView.setShowSubtitleButton(true);
        playerView.setShowVrButton(false);
        playerView.setUseController(true);
        playerView.setControllerShowTimeoutMs(5000);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "ExoPlayer error: " + error.getMessage());
                if (error.getCause() != null) {
                    Log.e(TAG, "Cause: " + error.getCause().getMessage());
                }
                error.printStackTrace();

                // Only a connection failure or an HTTP 401 from the data source leads to a new
                // login prompt; every other error is only logged.
                if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                        (error.getCause() instanceof HttpDataSource.InvalidResponseCodeException &&
                                ((HttpDataSource.InvalidResponseCodeException) error.getCause()).responseCode == 401)) {
                    Log.e(TAG, "Playback error, possibly due to authentication. Attempting to re-authenticate.");
                    // reAuthenticate shows a dialog, so it is posted to the UI thread and given
                    // the current item's URI, letting playback restart on the same video.
                    runOnUiThread(() -> reAuthenticate(player.getCurrentMediaItem().playbackProperties.uri.toString()));
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                Log.d(TAG, "Playback state changed to: " + playbackStateToString(state));
                // BUFFERING counts as playing, so the screen stays on while data loads; IDLE and
                // ENDED release the screen-on flag.
                if (state == Player.STATE_READY || state == Player.STATE_BUFFERING) {
                    isVideoPlaying = true;
                    keepScreenOn(true);
                } else {
                    isVideoPlaying = false;
                    keepScreenOn(false);
                }
            }
        });
    }

    private void setupWebView() {
        WebView.setWebContentsDebuggingEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Exposes WebAppInterface to page scripts as the global Android object, which the injected
        // link handlers call.
        webView.addJavascriptInterface(new WebAppInterface(), "Android");
        webView.setWebViewClient(new CustomWebViewClient());
    }

    private void loadInitialPage() {
        // Clearing cache, history and form data means a fresh launch starts at the portal with no
        // earlier pages to go back to.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.loadUrl("https://" + PORTAL_HOST);
    }

    private void keepScreenOn(boolean keepOn) {
        if (keepOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isVideoPlaying) {
            player.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume after onCreate is skipped because the page was just loaded or
        // restored; later returns either resume the video or reload the page.
        if (!isFirstRun) {
            if (isVideoPlaying) {
                player.play();
            } else {
                refreshPage();
            }
        } else {
            isFirstRun = false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent delivered to this instance.
        setIntent(intent);
        if (isVideoPlaying) {
            showPlayerView();
        }
    }

    private void showPlayerView() {
        webView.setVisibility(View.GONE);
        playerView.setVisibility(View.VISIBLE);
    }

    private void refreshPage() {
        Log.d(TAG, "Refreshing page");
        // Drops cached content first so the reload fetches the page again.
        webView.clearCache(true);
        webView.reload();
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            Log.d(TAG, "Received HTTP auth request for host: " + host);
            String[] savedCredentials = credentialManager.getCredentials();
            // Saved credentials are sent automatically only to PORTAL_HOST, and only if the
            // handler allows stored credentials; every other case prompts through the dialog.
            if (savedCredentials != null && PORTAL_HOST.equals(host) && handler.useHttpAuthUsernamePassword()) {
                username = savedCredentials[0];
                password = savedCredentials[1];
                handler.proceed(username, password);
            } else {
                showAuthDialog(new AuthenticationHandler() {
                    @Override
                    public void proceed(String username, String password) {
                        // The dialog has already saved these through CredentialManager; this
                        // copies them into the fields that getAuthHeaders falls back on.
                        MainActivity.this.username = username;
                        MainActivity.this.password = password;
                        handler.proceed(username, password);
                    }

                    @Override
                    public void cancel() {
                        handler.cancel();
                    }
                });
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "Page finished loading: " + url);
            // Runs after every page load because each navigation replaces the DOM and discards the
            // earlier onclick handlers.
            injectJavaScript();
        }
    }

    /**
     * Callback from showAuthDialog that lets each caller decide what happens after a login or a
     * cancel.
     */
    private interface AuthenticationHandler {
        void proceed(String username, String password);
        void cancel();
    }

    private void showAuthDialog(AuthenticationHandler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_login, null);
        builder.setView(dialogView);

        EditText usernameInput = dialogView.findViewById(R.id.username);
        EditText passwordInput = dialogView.findViewById(R.id.password);

        builder.setPositiveButton(R.string.login, (dialog, which) -> {
            String username = usernameInput.getText().toString();
            String password = passwordInput.getText().toString();
            // Every confirmed login is stored and restarts the expiry window before the caller's
            // proceed runs.
            credentialManager.saveCredentials(username, password);
            handler.proceed(username, password);
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> handler.cancel());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Routes clicks on video links in the page to the native player
    private void injectJavaScript() {
        // Matches anchors whose href ends in .mp4, .m3u8 or .mkv or contains 'video'. The click is
        // cancelled and this.href, the resolved absolute URL, is passed to Android.playVideo.
        String js = "javascript:(function() {var links = document.getElementsByTagName('a');for (var i = 0; i < links.length; i++) {    var link = links[i];    var href = link.getAttribute('href');    if (href && (href.endsWith('.mp4') || href.endsWith('.m3u8') || href.endsWith('.mkv') || href.indexOf('video') !== -1)) {        link.onclick = function(event) {            event.preventDefault();            Android.playVideo(this.href);            return false;        };    }}})()";
        webView.evaluateJavascript(js, null);
    }

    private class WebAppInterface {
        @JavascriptInterface
        public void playVideo(String videoUrl) {
            // Bridge methods are not called on the UI thread, so playback is posted to it, where
            // the views and the player are used.
            runOnUiThread(() -> startPlayback(videoUrl));
        }
    }

    private void startPlayback(String videoUrl) {
        Log.d(TAG, "Starting playback for URL: " + videoUrl);
        showPlayerView();

        DataSource.Factory dataSourceFactory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                // Headers are built each time the player opens a data source, so credentials
                // entered during a re-login are picked up; a URL on any other host gets an empty
                // map and no Authorization header.
                Map<String, String> authHeaders = PORTAL_HOST.equals(Uri.parse(videoUrl).getHost()) ? getAuthHeaders() : new HashMap<>();
                Log.d(TAG, "Creating DataSource with auth headers: " + authHeaders.keySet());
                return new DefaultHttpDataSource.Factory()
                        .setDefaultRequestProperties(authHeaders)
                        .createDataSource();
            }
        };

        // Every read for this media item goes through the factory above, so all requests for it
        // carry the chosen headers.
        MediaSource mediaSource = new DefaultMediaSourceFactory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(videoUrl)));

        // Setting a new media source replaces any previous video before prepare and play.
        player.setMediaSource(mediaSource);
        player.prepare();
        player.play();
        // Set here as well as in the listener so the lifecycle logic sees playback at once, before
        // the first state change arrives.
        isVideoPlaying = true;
        keepScreenOn(true);
    }

    private void reAuthenticate(String videoUrl) {
        // Clears both storage and fields so getAuthHeaders cannot fall back to the rejected pair.
        credentialManager.clearCredentials();
        username = null;
        password = null;

        showAuthDialog(new AuthenticationHandler() {
            @Override
            public void proceed(String username, String password) {
                MainActivity.this.username = username;
                MainActivity.this.password = password;
                credentialManager.saveCredentials(username, password);
                // startPlayback builds a new data source factory, which reads the newly entered
                // pair.
                startPlayback(videoUrl);
            }

            @Override
            public void cancel() {
                Toast.makeText(MainActivity.this, "Authentication cancelled", Toast.LENGTH_SHORT).show();
                // Cancelling closes the player and returns to the WebView.
                stopPlayback();
            }
        });
    }

    private Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Stored, unexpired credentials take precedence; otherwise the values last held in the
        // fields are used.
        String[] currentCredentials = credentialManager.getCredentials();
        if (currentCredentials != null) {
            username = currentCredentials[0];
            password = currentCredentials[1];
        }

        if (username != null && password != null) {
            // For user 'a' and password 'b', this gives 'a:b', and the header becomes 'Basic
            // YTpi'; NO_WRAP keeps the encoding on one line with no trailing newline.
            String credentials = username + ":" + password;
            String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            headers.put("Authorization", "Basic " + base64EncodedCredentials);
            Log.d(TAG, "Added auth header for user: " + username);
        } else {
            Log.w(TAG, "No credentials available for auth header");
        }
        return headers;
    }

    /**
     * Maps Player state constants to names for the log only.
     */
    private String playbackStateToString(int state) {
        switch (state) {
            case Player.STATE_IDLE: return "IDLE";
            case Player.STATE_BUFFERING: return "BUFFERING";
            case Player.STATE_READY: return "READY";
            case Player.STATE_ENDED: return "ENDED";
            default: return "UNKNOWN";
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle webViewState = new Bundle();
        // Stores the WebView's back-forward list under WEBVIEW_STATE_KEY for the restoreState
        // branch in onCreate.
        webView.saveState(webViewState);
        outState.putBundle(WEBVIEW_STATE_KEY, webViewState);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the player, then steps back through web history, and only leaves the
        // activity when neither applies.
        if (playerView.getVisibility() == View.VISIBLE) {
            stopPlayback();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void stopPlayback() {
        // Fields and the screen flag are reset directly below rather than through the state
        // listener.
        player.stop();
        player.clearMediaItems();
        playerView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        isVideoPlaying = false;
        keepScreenOn(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check and reset keep release from running twice; the screen flag is cleared in
        // every case.
        if (player != null) {
            player.release();
            player = null;
        }
        keepScreenOn(false);
    }
}
