/*
 * Tests ModuleWebFragment as hosted by MainActivity. Each test launches the activity for a module
 * from the bundled data, then calls the WebView's clients, menu items and script bridge directly
 * and checks what was loaded, started, downloaded or shown. launch returns the controller after
 * setup. web and client reach the fragment's WebView by its id. tap stands in for a link click on
 * a finished page. menu runs pending main-looper work before reading the options menu.
 */
package com.wellaren.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.usa.press.newspapers.R;
import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.core.ThemeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Config shadow replaces startActivityIfNeeded in every test of this class, so no app ever
 * accepts an intent offered that way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ModuleWebFragmentTest.RefusingActivity.class)
public class ModuleWebFragmentTest {

    /**
     * The tests expect module 1 in the bundled data to be a Link module for LINK_URL and module 2
     * to be an HTML module.
     */
    private static final long LINK_MODULE = 1;
    private static final long HTML_MODULE = 2;
    private static final String LINK_URL = "https://example.com/";

    /**
     * Robolectric's application for the current test, cast so tests can reach the shared managers
     * and check their state.
     */
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start, resume and visible, so the fragment transaction has run and the
     * first load has happened before this returns. The controller is returned so a test can
     * recreate the activity.
     */
    private static ActivityController<MainActivity> launch(long moduleId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ModuleId", moduleId);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.web);
    }

    /**
     * The client the fragment set on the WebView, as the shadow recorded it; tests call its
     * callbacks in place of real network events.
     */
    private static WebViewClient client(Activity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    /** A tap on a link of a loaded page: the intent that it started, if any. */
    private static Intent tap(Activity activity, String url) {
        // The page is marked as finished first. A link that arrives before a finish loads in
        // place, as the last step of the screens test shows, so no activity would start.
        client(activity).onPageFinished(web(activity), LINK_URL);
        // Every tapped link must be claimed by the client; false would let the WebView load it
        // itself.
        assertTrue(url, client(activity).shouldOverrideUrlLoading(web(activity), url));
        // The started intent, or null when the link only caused work such as a download.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Menu menu(Activity activity) {
        // Menu rebuilds run through the main looper, so it is idled first; without this the menu
        // read could be the stale one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    private static int iconOf(Menu menu, int id) {
        // The drawable resource the icon was made from, which tells apart the white and black or
        // dark and light icon sets.
        return shadowOf(menu.findItem(id).getIcon()).getCreatedFromResId();
    }

    @Test
    public void startShowsTheFirstModule() {
        // No extra, so the activity falls back to the first module, which must be the Link module
        // for the URL check below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ModuleWebFragment);
        assertEquals(LINK_URL, shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void linkModuleLoadsItsUrlAndFollowsThePage() {
        MainActivity activity = launch(LINK_MODULE).get();
        WebView webView = web(activity);
        // The fragment's progress bar, which follows the chrome client's progress callbacks.
        ProgressBar progress = activity.findViewById(R.id.web_progress);

        assertEquals(LINK_URL, shadowOf(webView).getLastLoadedUrl());
        // The header value assumes the test host's default en-US locale: language tag, then the
        // bare language at q=0.9.
        assertEquals("en-US,en;q=0.9", shadowOf(webView).getLastAdditionalHttpHeaders().get("Accept-Language"));
        // The WebView's own user agent is replaced by the app's string.
        assertEquals(app.userAgent, webView.getSettings().getUserAgentString());
        // Until a page title arrives, the bar shows the app name.
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        // One launch counts exactly one open under the module's guid in the ModuleOpens store.
        assertEquals(1, app.getSharedPreferences("ModuleOpens", Context.MODE_PRIVATE).getInt("3f1c2a9e-news", 0));

        // Progress below 100 shows the bar with that value; 100 hides it with GONE.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        // A received page title replaces the action bar title.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Today's news");
        assertEquals("Today's news", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void htmlModuleLoadsItsHtmlAndOpensItsLinksInTheBrowser() {
        MainActivity activity = launch(HTML_MODULE).get();
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web(activity)).getLastLoadDataWithBaseURL();

        // HTML goes in with a fixed base URL, so relative links in it resolve under that base.
        assertEquals("http://wellaren_base", loaded.baseUrl);
        assertEquals(app.dataManager.getWeb(HTML_MODULE).getData(), loaded.data);
        // Refresh is hidden for HTML content.
        assertFalse(menu(activity).findItem(R.id.menu_refresh).isVisible());

        Intent started = tap(activity, "http://wellaren_base/example.org/");
        assertEquals(WebBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http:///example.org/", started.getStringExtra("URL"));
    }

    @Test
    public void menuFollowsTheWebViewAndTheTheme() {
        MainActivity activity = launch(LINK_MODULE).get();
        WebView webView = web(activity);
        Menu menu = menu(activity);

        // On a fresh load there is no history and nothing loading, so back and cancel are hidden
        // and refresh is shown. The default dark theme gives the white and dark-holo icons.
        assertFalse(menu.findItem(R.id.menu_backward).isVisible());
        assertFalse(menu.findItem(R.id.menu_cancel).isVisible());
        assertTrue(menu.findItem(R.id.menu_refresh).isVisible());
        assertEquals(R.drawable.ic_refresh_white_24dp, iconOf(menu, R.id.menu_refresh));
        assertEquals(R.drawable.holo_dark_navigation_back, iconOf(menu, R.id.menu_backward));

        // A page start makes cancel visible, and two history entries make going back possible.
        client(activity).onPageStarted(webView, "https://example.com/next", null);
        shadowOf(webView).pushEntryToHistory(LINK_URL);
        shadowOf(webView).pushEntryToHistory("https://example.com/next");
        // The test changes the shared Theme object and invalidates the menu, so the icons are
        // chosen again and refresh turns black.
        app.themeManager.theme.Type = ThemeManager.ThemeType.Light;
        activity.supportInvalidateOptionsMenu();
        menu = menu(activity);
        assertTrue(menu.findItem(R.id.menu_backward).isVisible());
        assertTrue(menu.findItem(R.id.menu_cancel).isVisible());
        assertEquals(R.drawable.ic_refresh_black_24dp, iconOf(menu, R.id.menu_refresh));
        assertEquals(R.drawable.holo_light_navigation_cancel, iconOf(menu, R.id.menu_cancel));

        ShadowActivity shadow = shadowOf(activity);
        // After going back, forward becomes visible. Each menu click maps to exactly one WebView
        // call, counted below.
        shadow.clickMenuItem(R.id.menu_backward);
        assertTrue(menu(activity).findItem(R.id.menu_forward).isVisible());
        shadow.clickMenuItem(R.id.menu_forward);
        shadow.clickMenuItem(R.id.menu_refresh);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void loadErrorShowsTheErrorPageAndRefreshLoadsTheModuleAgain() {
        MainActivity activity = launch(LINK_MODULE).get();
        WebView webView = web(activity);
        // Loading elsewhere first makes the later refresh's return to the module URL visible.
        webView.loadUrl("https://example.com/elsewhere");

        // An error shows its description as a toast and swaps the page for HTML built from the
        // page_not_found string resources.
        client(activity).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", LINK_URL);
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<h1>" + activity.getString(R.string.page_not_found) + "</h1>"));
        assertTrue(page.contains(activity.getString(R.string.page_not_found_desc)));

        // After an error, refresh loads the module URL again with loadUrl rather than
        // WebView.reload(), so the reload count stays at zero.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(LINK_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void downloadsFromTheListenerAndFromLinksIntoTheDownloadFolder() {
        // Granting the write permission up front lets downloads go ahead; without it a download
        // asks for the permission, as the next test shows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch(LINK_MODULE).get();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

        // A download-listener call becomes a DownloadManager request. Its file name, report.pdf,
        // is guessed from the URL, its destination is inside FileManager's folder, it keeps the
        // given MIME type, and both Wi-Fi and mobile are allowed while WifiOnly is false.
        shadowOf(web(activity)).getDownloadListener().onDownloadStart("https://example.com/files/report.pdf", "agent", null, "application/pdf", 100);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(app.fileManager.getDownloadUri("report.pdf"), shadowOf(request).getDestination());
        assertEquals("application/pdf", shadowOf(request).getMimeType());
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE, shadowOf(request).getAllowedNetworkTypes());
        assertEquals("Downloading: report.pdf", ShadowToast.getTextOfLatestToast());

        // commit() writes at once, so the next download already sees WifiOnly set.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("WifiOnly", true).commit();
        // A tapped file link is downloaded instead of opened, so no activity starts and the
        // request is the second one queued.
        assertNull(tap(activity, "https://example.com/files/app.zip"));
        request = shadowOf(downloads).getRequest(1);
        assertEquals(app.fileManager.getDownloadUri("app.zip"), shadowOf(request).getDestination());
        // With WifiOnly set, the request allows Wi-Fi only.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        assertEquals("Downloading: app.zip", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithoutPermissionAsksForIt() {
        MainActivity activity = launch(LINK_MODULE).get();

        // Without the storage permission, a tapped file link asks for it with request code 123 and
        // queues no download.
        tap(activity, "https://example.com/files/report.pdf");
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void linksToOtherAppsStartTheirIntents() {
        MainActivity activity = launch(LINK_MODULE).get();
        String[][] links = {
            {"market://details?id=com.example.app", Intent.ACTION_VIEW, "market://details?id=com.example.app"},
            {"https://example.com/latest.rss", Intent.ACTION_VIEW, "https://example.com/latest.rss"},
            {"//redirect.disqus.com/url?u=x", Intent.ACTION_VIEW, "http://redirect.disqus.com/url?u=x"},
            {"https://twitter.com/intent/tweet?url=https://example.com/", Intent.ACTION_VIEW, "https://twitter.com/intent/tweet?url=https://example.com/"},
            {"wellaren.youtube:abc123", Intent.ACTION_VIEW, "vnd.youtube:abc123"},
            {"wtai://wp/mc;5551234", Intent.ACTION_VIEW, "tel:5551234"},
            {"tel:5551234", Intent.ACTION_DIAL, "tel:5551234"},
            {"mailto:news@example.com", Intent.ACTION_SENDTO, "mailto:news@example.com"},
            {"intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end", Intent.ACTION_VIEW, "market://search?q=pname:com.example.scanner"},
        };
        // The link is the assertion message, so a failing row names itself.
        for (String[] link : links) {
            Intent started = tap(activity, link[0]);
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
        }

        // an unknown scheme is offered to the system; where no app takes it, the ACTION_VIEW fallback
        Intent fallback = tap(activity, "geo:0,0?q=Main+Street");
        // The second read gives the intent the shadow recorded from startActivityIfNeeded, marked
        // BROWSABLE; the one tap returned is the plain ACTION_VIEW fallback without that category.
        Intent offered = shadowOf(activity).getNextStartedActivity();
        assertTrue(offered.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("geo:0,0?q=Main+Street", offered.getDataString());
        assertFalse(fallback.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Intent.ACTION_VIEW, fallback.getAction());
        assertEquals("geo:0,0?q=Main+Street", fallback.getDataString());
    }

    /** The host's part: records what startActivityIfNeeded offers, and no app takes it. */
    @Implements(Activity.class)
    public static class RefusingActivity extends ShadowActivity {
        /**
         * Robolectric injects the activity this shadow stands for, so the offer can be recorded as
         * an ordinary start.
         */
        @RealObject
        private Activity activity;

        /**
         * Replaces the real method for every activity in this class's tests.
         */
        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
            // Recording through startActivity lets tests read the offered intent, and returning
            // false reports that no app took it.
            activity.startActivity(intent);
            return false;
        }
    }

    @Test
    public void linksToTheAppsScreensOpenThemAndTheyShowTheirMedia() {
        MainActivity activity = launch(LINK_MODULE).get();

        // The part after the wellaren.video: prefix is expected to become the video screen's "URL"
        // extra. The screen is then built from that same intent.
        Intent video = tap(activity, "wellaren.video:https://example.com/clip.mp4");
        VideoView videoView = (VideoView) shadowOf(Robolectric.buildActivity(ExoMediaPlayerActivity.class, video).setup().get()).getContentView();
        assertEquals("https://example.com/clip.mp4", shadowOf(videoView).getVideoURIString());
        // The START state shows the view was started straight away in onCreate.
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());

        String audioUrl = "https://example.com/talk.mp3";
        // The player shadow needs media info for this data source before it can prepare: 60000 ms
        // long and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // wellaren.audio: gives the shared player its media and starts it. Its stored title is the
        // URL itself, as the title check below shows.
        Intent audio = tap(activity, "wellaren.audio:" + audioUrl);
        // Idling runs the asynchronous prepare, whose listener starts playback.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.mediaPlayer.isPlaying());
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, audio).setup().get();
        assertEquals(audioUrl, player.getTitle());
        Button button = (Button) shadowOf(player).getContentView();
        // The first click pauses; the second resumes through play(true).
        button.performClick();
        assertFalse(app.mediaPlayer.isPlaying());
        button.performClick();
        assertTrue(app.mediaPlayer.isPlaying());

        // An image link, even on the module's own host, goes to WebActionActivity, which loads it
        // in its own WebView.
        Intent image = tap(activity, "https://example.com/photo.jpg");
        assertEquals(WebActionActivity.class.getName(), image.getComponent().getClassName());
        WebActionActivity action = Robolectric.buildActivity(WebActionActivity.class, image).setup().get();
        assertEquals("https://example.com/photo.jpg", shadowOf((WebView) shadowOf(action).getContentView()).getLastLoadedUrl());

        // A page on another site goes to WebBrowserActivity.
        Intent page = tap(activity, "https://example.org/story");
        assertEquals(WebBrowserActivity.class.getName(), page.getComponent().getClassName());
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, page).setup().get();
        assertEquals("https://example.org/story", shadowOf((WebView) shadowOf(browser).getContentView()).getLastLoadedUrl());

        // a second link before the page has finished: the user navigates, and links load in place
        client(activity).shouldOverrideUrlLoading(web(activity), "https://example.org/next");
        // This time the link is not handed to another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // It loads in place, with the same Accept-Language header as the module's first load.
        assertEquals("https://example.org/next", shadowOf(web(activity)).getLastLoadedUrl());
        assertEquals("en-US,en;q=0.9", shadowOf(web(activity)).getLastAdditionalHttpHeaders().get("Accept-Language"));
    }

    @Test
    public void commentSignInPagesReloadTheContent() {
        MainActivity activity = launch(LINK_MODULE).get();
        WebView webView = web(activity);
        // This cookie lets the test show that the logout page clears it.
        CookieManager.getInstance().setCookie("http://disqus.com", "session=1");

        // Each step first loads elsewhere, so a reload of the module URL can be seen.
        webView.loadUrl("https://example.com/elsewhere");
        // Finishing the logout URL removes that site's cookies and loads the module again.
        client(activity).onPageFinished(webView, "http://disqus.com/logout");
        assertNull(CookieManager.getInstance().getCookie("http://disqus.com"));
        assertEquals(LINK_URL, shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl("https://example.com/elsewhere");
        // A login-success page also loads the module again.
        client(activity).onPageFinished(webView, "http://disqus.com/next/login-success/");
        assertEquals(LINK_URL, shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl("https://example.com/elsewhere");
        // A page on a comment. subdomain loads the module again as soon as it starts, without
        // waiting for it to finish.
        client(activity).onPageStarted(webView, "http://comment.example.com/", null);
        assertEquals(LINK_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void javascriptBridgeShowsToastsAndGivesTheThemeColour() {
        // The bridge is registered under the name WellaRen, the global name page scripts use to
        // reach it.
        ModuleWebFragment.JsBridge bridge = (ModuleWebFragment.JsBridge) shadowOf(web(launch(LINK_MODULE).get())).getJavascriptInterface("WellaRen");

        bridge.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The colour string for this data is expected to be #212121.
        assertEquals("#212121", bridge.getDisplayTheme());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        MainActivity activity = launch(LINK_MODULE).get();
        // One slot per round; each holds what the page would receive from the chooser.
        final Uri[][] picked = new Uri[2][];
        WebView webView = web(activity);

        for (int i = 0; i < 2; i++) {
            final int pick = i;
            // The chrome client must claim the request by returning true and start a chooser for a
            // result.
            assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> picked[pick] = value, null));
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            // The first round returns a file Uri; the second is cancelled.
            if (pick == 0) {
                shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/photo.jpg")));
            } else {
                shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
            }
        }
        // An OK result hands the page an array holding the picked Uri; a cancel hands it null.
        assertEquals(Uri.parse("file:///sdcard/photo.jpg"), picked[0][0]);
        assertNull(picked[1]);
    }

    @Test
    public void recreatedScreenRestoresTheWebViewInsteadOfLoading() {
        ActivityController<MainActivity> controller = launch(LINK_MODULE);
        // A history entry stands in for the user having moved on to a story.
        shadowOf(web(controller.get())).pushEntryToHistory("https://example.com/story");

        // recreate saves and restores instance state. The fragment restores the WebView from it
        // instead of loading the module again, so the story stays the current URL.
        controller.recreate();
        WebView webView = web(controller.get());
        assertEquals("https://example.com/story", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://example.com/story", webView.getUrl());
    }
}
