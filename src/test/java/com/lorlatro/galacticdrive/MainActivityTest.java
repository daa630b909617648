/*
 * Drives MainActivity under Robolectric through launch, the portal's HTTP auth prompt, the
 * injected video-link script, playback through the JavaScript bridge, back presses and lifecycle
 * changes. Before each test, setUp registers the in-memory keystore provider and starts a loopback
 * video host that records every Authorization header it receives. Each test then calls launch(),
 * which builds and sets up a fresh controller. Helpers call the activity's own WebViewClient and
 * its "Android" bridge directly to mimic page events and link clicks. Playback checks step the
 * main looper's clock through idleUntil, since the player makes progress only as that clock moves.
 */
package com.lorlatro.galacticdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.lorlatro.galacticdrive.stubs.AndroidKeyStoreStub;
import com.lorlatro.galacticdrive.stubs.PortalVideoHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Compared with host.authorizations, so it must match the header PortalVideoHost builds from
     * the "user"/"secret" login given in setUp.
     */
    private static final String BASIC_USER_SECRET = "Basic dXNlcjpzZWNyZXQ="; // user:secret
    /**
     * The host serves WAV bytes for any path that does not end in .m3u8, so this item plays once
     * the login is accepted.
     */
    private static final String VIDEO = "http://portal.example/movie.wav"; // reaches the PortalVideoHost
    private PortalVideoHost host;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The keys live in a static map in the provider, so a key made in one test is still
        // present in the next one within the same JVM.
        AndroidKeyStoreStub.install();
        // The constructor points the JVM's HTTP proxy at this server, so player requests for
        // portal.example are answered by it.
        host = new PortalVideoHost("user", "secret");
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void launcherStartsPortalAndBindsPlayer() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lorlatro.galacticdrive");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        launch(launch);

        ShadowWebView web = shadowOf(webView());
        assertEquals("https://portal.example", web.getLastLoadedUrl());
        // The launch must wipe cache, history and form data before loading the portal root.
        assertTrue(web.wasClearCacheCalled() && web.wasClearHistoryCalled() && web.wasClearFormDataCalled());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertTrue(webView().getSettings().getDomStorageEnabled());
        assertNotNull(web.getJavascriptInterface("Android"));
        // The app installs its own client subclass, and the auth and page-finished tests call that
        // client directly.
        assertTrue(web.getWebViewClient().getClass() != WebViewClient.class);
        // The player is already bound while hidden, so a later playVideo needs only to show it.
        assertEquals(View.GONE, playerView().getVisibility());
        assertNotNull(playerView().getPlayer());
    }

    @Test
    public void portalLoginIsAskedSavedAndThenAnsweredAtOnce() {
        launch(null);
        Auth asked = authRequest();
        answerLogin("user", "secret", AlertDialog.BUTTON_POSITIVE);
        assertEquals("user:secret", asked.answer);

        // After the reset, a non-null latest dialog can only come from a new prompt, so the null
        // check shows the saved login answered without asking.
        ShadowAlertDialog.reset();
        Auth saved = authRequest();
        assertEquals("user:secret", saved.answer);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Auth refused = new Auth(); // the portal refused the saved login: it is asked for again
        refused.rejected = true;
        // A refused saved login, or a request from another host, gets no answer from storage and
        // opens the dialog again.
        assertNull(authRequest(refused, "portal.example").answer);
        assertNull(authRequest(new Auth(), "elsewhere.example").answer);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cancelledPortalLoginCancelsTheRequest() {
        launch(null);
        Auth asked = authRequest();
        answerLogin("user", "secret", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(asked.cancelled);
        // Cancelling must not store the typed login.
        assertNull(new CredentialManager(activity).getCredentials());
    }

    @Test
    public void savedLoginIsLoadedAtNextStartUntilThirtyOneDaysPass() {
        launch(null);
        authRequest();
        answerLogin("user", "secret", AlertDialog.BUTTON_POSITIVE);
        // Destroying the activity makes the next launch read the login back from storage, not from
        // memory.
        controller.pause().stop().destroy();

        // One minute short of 31 days the login is still valid; the two extra minutes below carry
        // it past 31 days.
        idle(Duration.ofDays(31).minusMinutes(1));
        launch(null);
        ShadowAlertDialog.reset();
        assertEquals("user:secret", authRequest().answer);

        idle(Duration.ofMinutes(2));
        assertNull(new CredentialManager(activity).getCredentials());
        Auth expired = authRequest();
        assertNull(expired.answer);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void finishedPageGetsTheVideoLinkScript() {
        launch(null);
        // The client is called with the portal URL as if the page had just loaded; the script must
        // match each video extension and pass the link's href to the bridge.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "https://portal.example");
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        for (String part : new String[] {"'.mp4'", "'.m3u8'", "'.mkv'", "indexOf('video')", "Android.playVideo(this.href)"}) {
            assertTrue(part, script.contains(part));
        }
    }

    @Test
    public void playVideoStreamsWithTheSavedLogin() throws Exception {
        launch(null);
        // Saving the login first lets playback start without a prompt.
        new CredentialManager(activity).saveCredentials("user", "secret");
        List<Integer> states = new ArrayList<>();
        player().addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                states.add(state);
            }
        });
        playVideo(VIDEO);
        assertEquals(View.GONE, webView().getVisibility());
        assertEquals(View.VISIBLE, playerView().getVisibility());
        assertTrue(keepsScreenOn());

        // READY means the host accepted the login and served the tone, so the first header
        // recorded must be the Basic one.
        idleUntil(() -> states.contains(Player.STATE_READY));
        assertEquals(BASIC_USER_SECRET, host.authorizations.get(0));

        playVideo("http://portal.example/movie.m3u8"); // a playlist's media are read from it
        // A non-null manifest shows the playlist itself was fetched and parsed.
        idleUntil(() -> player().getCurrentManifest() != null);
        // Holds the count so the next request's header can be found at index sent.
        int sent = host.authorizations.size();
        playVideo(host.url("/movie.wav")); // not the portal's host: no login is sent to it
        idleUntil(() -> host.authorizations.size() > sent);
        // The host records a missing header as the text "null", through String.valueOf.
        assertEquals("null", host.authorizations.get(sent));
    }

    @Test
    public void unauthorizedPlaybackClearsLoginAsksAgainAndReplays() throws Exception {
        launch(null);
        // The host answers this wrong password with 401, and the app must then drop the saved
        // login and ask again.
        new CredentialManager(activity).saveCredentials("user", "old");
        playVideo(VIDEO);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertNull(new CredentialManager(activity).getCredentials());

        answerLogin("user", "secret", AlertDialog.BUTTON_POSITIVE);
        // Waits until the newest request carries the new login, which proves the same item was
        // replayed after the dialog.
        idleUntil(() -> BASIC_USER_SECRET.equals(host.authorizations.get(host.authorizations.size() - 1)));
        assertEquals(VIDEO, player().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void refusedPlaybackWithCancelledLoginReturnsToPortal() throws Exception {
        launch(null);
        new CredentialManager(activity).saveCredentials("user", "secret");
        // With the server stopped the request fails, and the app must still show the login dialog.
        host.close();
        playVideo(host.url("/movie.wav"));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        answerLogin("user", "secret", AlertDialog.BUTTON_NEGATIVE);
        // Cancelling here must stop the player and bring the portal back, with a toast.
        assertEquals("Authentication cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals(View.GONE, playerView().getVisibility());
    }

    @Test
    public void backStopsPlaybackThenGoesBackInPortalThenLeaves() throws Exception {
        launch(null);
        new CredentialManager(activity).saveCredentials("user", "secret");
        playVideo(VIDEO);

        // The first back press only ends playback and gives the screen back to the portal,
        // clearing the keep-screen-on flag.
        activity.onBackPressed();
        assertEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals(View.GONE, playerView().getVisibility());
        assertFalse(keepsScreenOn());

        // With portal history present, back navigates inside the WebView and the activity stays
        // open.
        shadowOf(webView()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView()).setCanGoBack(false);
        // With no history left, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingPausesVideoAndComingBackResumesOrShowsIt() throws Exception {
        launch(null);
        new CredentialManager(activity).saveCredentials("user", "secret");
        playVideo(VIDEO);

        // Pausing the activity must pause the player, and resuming must restart it.
        controller.pause();
        assertFalse(player().getPlayWhenReady());
        controller.resume();
        assertTrue(player().getPlayWhenReady());

        playerView().setVisibility(View.GONE);
        // A new launch intent while a video is loaded must show the player again, without
        // reloading the portal.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(View.VISIBLE, playerView().getVisibility());
        assertEquals(0, shadowOf(webView()).getReloadInvocations());
    }

    @Test
    public void comingBackWithoutVideoReloadsAndRecreationRestoresPortal() {
        launch(null);
        assertEquals(0, shadowOf(webView()).getReloadInvocations());
        // With no video loaded, returning to the activity reloads the page exactly once.
        controller.pause().resume();
        assertEquals(1, shadowOf(webView()).getReloadInvocations());

        shadowOf(webView()).pushEntryToHistory("https://portal.example/videos");
        // Recreation must restore the saved WebView history instead of wiping it and loading the
        // root again, as a first launch does.
        controller.recreate();
        // The controller holds a new activity after recreate, so the field must be refreshed
        // before webView() is used.
        activity = controller.get();
        assertFalse(shadowOf(webView()).wasClearHistoryCalled());
        assertEquals("https://portal.example/videos", webView().copyBackForwardList().getCurrentItem().getUrl());
    }

    private void launch(Intent intent) {
        // setup() runs create, start and resume; a null intent gives the activity a default one.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private WebView webView() {
        return activity.findViewById(R.id.main_webview);
    }

    private PlayerView playerView() {
        return activity.findViewById(R.id.player_view);
    }

    private Player player() {
        return playerView().getPlayer();
    }

    private boolean keepsScreenOn() {
        // The activity must set this window flag only while a video is shown.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** The portal asks for HTTP auth through the app's WebViewClient. */
    private Auth authRequest() {
        return authRequest(new Auth(), "portal.example");
    }

    private Auth authRequest(Auth auth, String host) {
        // The realm passed here is "portal"; the host argument decides whether a saved login may
        // answer.
        shadowOf(webView()).getWebViewClient().onReceivedHttpAuthRequest(webView(), auth, host, "portal");
        return auth;
    }

    /** Types a login into the showing login dialog and presses Login or Cancel. */
    private static void answerLogin(String username, String password, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's username and password fields are looked up by the app's layout ids.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.username)).setText(username);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(button).performClick();
        // Runs the work the button click posted, so callers can check the result straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A link click in the page, as the injected script makes it: Android.playVideo(href). */
    private void playVideo(String url) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("Android");
        Method playVideo = bridge.getClass().getMethod("playVideo", String.class);
        // Made accessible because the bridge's class need not be public to the test.
        playVideo.setAccessible(true);
        playVideo.invoke(bridge, url);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** ExoPlayer moves on only while the main looper's clock does, in small steps. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 2 ms of real time so the player's loader threads can run, then moves
        // the clock on 10 ms; at most 3000 rounds is 30 s of simulated time.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(2);
            idle(Duration.ofMillis(10));
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Records how the app's client answered an auth request: with a login, with a cancel, or not
     * at all.
     */
    private static class Auth extends HttpAuthHandler {
        String answer;
        boolean cancelled;
        boolean rejected;

        @Override
        public boolean useHttpAuthUsernamePassword() {
            // A rejected handler tells the client that the stored login must not be reused, which
            // forces the dialog.
            return !rejected;
        }

        @Override
        public void proceed(String username, String password) {
            answer = username + ":" + password;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
