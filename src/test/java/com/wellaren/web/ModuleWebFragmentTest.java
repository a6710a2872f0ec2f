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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ModuleWebFragmentTest {

    private static final long LINK_MODULE = 1;
    private static final long HTML_MODULE = 2;
    private static final String LINK_URL = "https://example.com/";

    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();

    private static ActivityController<MainActivity> launch(long moduleId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ModuleId", moduleId);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.web);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    /** A tap on a link of a loaded page: the intent that it started, if any. */
    private static Intent tap(Activity activity, String url) {
        client(activity).onPageFinished(web(activity), LINK_URL);
        assertTrue(url, client(activity).shouldOverrideUrlLoading(web(activity), url));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Menu menu(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    private static int iconOf(Menu menu, int id) {
        return shadowOf(menu.findItem(id).getIcon()).getCreatedFromResId();
    }

    @Test
    public void startShowsTheFirstModule() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ModuleWebFragment);
        assertEquals(LINK_URL, shadowOf(web(activity)).getLastLoadedUrl());
    }

    @Test
    public void linkModuleLoadsItsUrlAndFollowsThePage() {
        MainActivity activity = launch(LINK_MODULE).get();
        WebView webView = web(activity);
        ProgressBar progress = activity.findViewById(R.id.web_progress);

        assertEquals(LINK_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals("en-US,en;q=0.9", shadowOf(webView).getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertEquals(app.userAgent, webView.getSettings().getUserAgentString());
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        assertEquals(1, app.getSharedPreferences("ModuleOpens", Context.MODE_PRIVATE).getInt("3f1c2a9e-news", 0));

        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Today's news");
        assertEquals("Today's news", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void htmlModuleLoadsItsHtmlAndOpensItsLinksInTheBrowser() {
        MainActivity activity = launch(HTML_MODULE).get();
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web(activity)).getLastLoadDataWithBaseURL();

        assertEquals("http://wellaren_base", loaded.baseUrl);
        assertEquals(app.dataManager.getWeb(HTML_MODULE).getData(), loaded.data);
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

        assertFalse(menu.findItem(R.id.menu_backward).isVisible());
        assertFalse(menu.findItem(R.id.menu_cancel).isVisible());
        assertTrue(menu.findItem(R.id.menu_refresh).isVisible());
        assertEquals(R.drawable.ic_refresh_white_24dp, iconOf(menu, R.id.menu_refresh));
        assertEquals(R.drawable.holo_dark_navigation_back, iconOf(menu, R.id.menu_backward));

        client(activity).onPageStarted(webView, "https://example.com/next", null);
        shadowOf(webView).pushEntryToHistory(LINK_URL);
        shadowOf(webView).pushEntryToHistory("https://example.com/next");
        app.themeManager.theme.Type = ThemeManager.ThemeType.Light;
        activity.supportInvalidateOptionsMenu();
        menu = menu(activity);
        assertTrue(menu.findItem(R.id.menu_backward).isVisible());
        assertTrue(menu.findItem(R.id.menu_cancel).isVisible());
        assertEquals(R.drawable.ic_refresh_black_24dp, iconOf(menu, R.id.menu_refresh));
        assertEquals(R.drawable.holo_light_navigation_cancel, iconOf(menu, R.id.menu_cancel));

        ShadowActivity shadow = shadowOf(activity);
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
        webView.loadUrl("https://example.com/elsewhere");

        client(activity).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", LINK_URL);
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<h1>" + activity.getString(R.string.page_not_found) + "</h1>"));
        assertTrue(page.contains(activity.getString(R.string.page_not_found_desc)));

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(LINK_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, shadowOf(webView).getReloadInvocations());
    }
}
