/*
 * Shows one module's web content in a WebView. onCreate looks up the module and its Web record by
 * the "ModuleId" argument. onViewCreated configures the WebView, its two clients, a download
 * listener and a JavaScript bridge, then loads either a URL (type "Link") or inline HTML under a
 * fixed base URL. The inner AppWebViewClient routes each navigation to another app, a player, a
 * browser activity, the download manager or the WebView itself, and updates the shared fields
 * pageLoading, userNavigated, lastUrl and hasError. onPrepareOptionsMenu reads those fields and
 * the WebView history, so handlers call supportInvalidateOptionsMenu after changing them.
 */
package com.wellaren.web;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.core.ErrorReporter;
import com.wellaren.core.ThemeManager;
import com.wellaren.data.Web;
import com.wellaren.helper.LanguageHeaders;
import com.wellaren.util.FileUtil;
import com.firebase.ui.auth.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Deprecation warnings are suppressed because the class calls deprecated WebView settings such as
 * setSavePassword and setPluginState, CookieSyncManager and the four-argument onReceivedError.
 */
@SuppressWarnings("deprecation")
public final class ModuleWebFragment extends Fragment {

    /**
     * Application object cast to ApplicationContext; it supplies the data, file, settings, theme,
     * tracking and media-player services used throughout the fragment.
     */
    private ApplicationContext appContext;
    private WebView webView;
    /**
     * Read from the arguments in onCreate; both web and module are looked up with this same id.
     */
    private Long moduleId;
    private com.wellaren.data.Module module;
    /**
     * When its type is "Link", getData() is a URL loaded with loadUrl; for any other type
     * getData() is HTML loaded with loadDataWithBaseURL under baseUrl.
     */
    private Web web;
    private ProgressBar progressBar;
    /**
     * Pending single-Uri chooser callback, set by the openFileChooser overloads and answered and
     * cleared in onActivityResult.
     */
    private ValueCallback<Uri> fileCallback;
    /**
     * Pending array chooser callback, set by onShowFileChooser and answered and cleared in
     * onActivityResult.
     */
    private ValueCallback<Uri[]> fileCallbacks;
    /**
     * Last URL seen by shouldOverrideUrlLoading; an immediate repeat of it is swallowed. onResume
     * clears it so the same link can be followed again after returning.
     */
    private String lastUrl;
    /**
     * Starts true. onPageStarted and shouldOverrideUrlLoading set it false, and onPageFinished
     * sets it true again unless the user navigated. onPrepareOptionsMenu shows refresh when it is
     * true and userNavigated is false, and cancel otherwise.
     */
    boolean pageLoading = true;
    /**
     * Set in shouldOverrideUrlLoading and cleared in onPageFinished. While it is true, ordinary
     * links are loaded in this WebView with the Accept-Language header instead of being passed to
     * another activity.
     */
    boolean userNavigated = false;

    /**
     * Set when onReceivedError replaces the page with the generated error HTML. Refresh then loads
     * the module content again, because the WebView's current page is the error page.
     */
    private boolean hasError;
    private String baseUrl = "http://wellaren_base";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();

        // getArguments() must carry a long under "ModuleId". A missing key yields 0.
        moduleId = getArguments().getLong("ModuleId");
        // Both records are dereferenced later without null checks, so the id must match stored
        // data.
        web = appContext.dataManager.getWeb(moduleId);
        module = appContext.dataManager.getModule(moduleId);

        // Action Bar
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);

        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not be invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the view is not attached here; the fragment manager adds
        // the returned view itself.
        return inflater.inflate(com.usa.press.newspapers.R.layout.web_toolbar, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The whole setup shares one try. An exception is logged through ErrorReporter and stops
        // the remaining steps, including the content load and the module tracking.
        try {
            progressBar = view.findViewById(com.usa.press.newspapers.R.id.web_progress);
            // A maximum of 100 matches the 0 to 100 progress values that
            // AppChromeClient.onProgressChanged receives.
            progressBar.setMax(100);

            webView = view.findViewById(com.usa.press.newspapers.R.id.web);
            // DOM storage is enabled only from API 7, the level where this setting exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
                webView.getSettings().setDomStorageEnabled(true);
            }

            // The WebView keeps no form data or passwords.
            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setSavePassword(false);

            // JavaScript is needed by page scripts and by the JsBridge interface. Pages may not
            // open windows on their own, and multiple windows are disabled further down.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            // Every request from this WebView uses the app-wide user agent.
            webView.getSettings().setUserAgentString(appContext.userAgent);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
            webView.getSettings().setSupportMultipleWindows(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setGeolocationEnabled(false);
            // setDisplayZoomControls exists only from API 11.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.getSettings().setDisplayZoomControls(false);
            }
            webView.getSettings().setUseWideViewPort(false);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            // The chrome client takes the host activity to reach the application context. The view
            // client uses the fragment's fields directly.
            webView.setWebChromeClient(new AppChromeClient((AppCompatActivity) getActivity()));
            webView.setWebViewClient(new AppWebViewClient());

            webView.setFocusableInTouchMode(true);
            webView.setFocusable(true);
            webView.setHorizontalScrollBarEnabled(false);
            // Requesting focus on each down or up event lets text fields in the page receive the
            // keyboard. Returning false leaves the event to the WebView.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                    }
                    return false;
                }
            });

            // Downloads the page triggers. Before API 9 the URL goes to another app via
            // ACTION_VIEW. Otherwise, if storage permission is granted, a DownloadManager request
            // is queued; if not, permission is requested with code 123 and this download is not
            // started again here.
            webView.setDownloadListener(new DownloadListener() {

                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } else {

                        String perms[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            // The target directory must exist before DownloadManager can write to
                            // the destination Uri.
                            appContext.fileManager.ensureDownloadDirectory();
                            DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                            Uri source = Uri.parse(url);

                            DownloadManager.Request request = new DownloadManager.Request(source);
                            // The file name comes from fileManager, using the url and mime type.
                            // It sets the destination, the notification title and the toast text.
                            String filename = appContext.fileManager.getFileName(null, url, mimetype);
                            Uri dest = appContext.fileManager.getDownloadUri(filename);
                            request.setDestinationUri(dest);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            } else {
                                request.setShowRunningNotification(true);
                            }

                            // With the wifi-only setting on, the download waits for Wi-Fi;
                            // otherwise mobile data is allowed as well. Roaming is always excluded
                            // on the next step.
                            if (appContext.settings.isWifiOnly()) {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                            } else {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                            }

                            request.setAllowedOverRoaming(false);

                            request.setTitle(filename);
                            request.setDescription(url);
                            request.setMimeType(mimetype);

                            // The id returned by enqueue is not kept. The system notification
                            // reports completion.
                            downloadManager.enqueue(request);

                            Toast.makeText(appContext, getString(com.usa.press.newspapers.R.string.downloading) + ": " + filename, Toast.LENGTH_LONG).show();
                        } else {
                            EasyPermissions.requestPermissions(new PermissionRequest.Builder(getActivity(), 123, perms).build());
                        }
                    }
                }
            });

            // Page JavaScript can reach the bridge as window.WellaRen. From API 17 only methods
            // annotated with @JavascriptInterface are callable.
            webView.addJavascriptInterface(new JsBridge(getActivity()), "WellaRen");

            // Cookie setup has its own try so that a failure here does not stop the content load.
            // createInstance must run before CookieSyncManager.getInstance.
            try {
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop, third-party cookies are off by default, so they are enabled
                    // explicitly for this WebView.
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }
                CookieSyncManager.getInstance().sync();
            } catch (Exception e) {
                ErrorReporter.log(e);
            }

            // With saved state, the back/forward list that onSaveInstanceState stored is restored
            // instead of loading the module content again.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // Each load of a Link module adds an Accept-Language header from LanguageHeaders.
                // Refresh, loadContent and user navigation repeat this same pattern.
                if (web.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", LanguageHeaders.getAcceptLanguage(appContext));
                    webView.loadUrl(web.getData(), extraHeaders);
                } else {
                    webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }

                hasError = false;
            }

            // Records a view of the module by its guid each time the view is created, including
            // after a state restore.
            appContext.moduleTracker.track(module.getGuid());

        } catch (Exception ex) {
            ErrorReporter.log(ex);
        }
    }

    /**
     * Methods in this class are invoked from page JavaScript on a thread owned by the WebView, not
     * the main thread.
     */
    public final class JsBridge {

        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String getDisplayTheme() {
            // Returns the current theme's primary background colour so the page can match the app.
            return appContext.themeManager.theme.PrimaryBgColor;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // webView is null if onViewCreated never reached its assignment.
        if (webView == null) {
            return;
        }

        // WebView.onPause is public only from API 11. Older versions reach it through reflection,
        // and a failure only prints a stack trace.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        } else {
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        // Clearing lastUrl means a link that led away from this fragment is not treated as a
        // repeat after returning.
        lastUrl = null;
        if (webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            } else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null).invoke(webView, (Object[]) null);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Action Bar
        ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
        // The host activity must be a MainActivity because of the cast on the line above. Up
        // navigation is enabled on every resume.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // super.onResume runs last, after the WebView has resumed.
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item calls supportInvalidateOptionsMenu so that onPrepareOptionsMenu
        // recomputes visibility from the new history and flags.
        switch (item.getItemId()) {
        case com.usa.press.newspapers.R.id.menu_forward:
            webView.goForward();
            getActivity().supportInvalidateOptionsMenu();
            break;
        case com.usa.press.newspapers.R.id.menu_backward:
            webView.goBack();
            getActivity().supportInvalidateOptionsMenu();
            break;
        case com.usa.press.newspapers.R.id.menu_cancel:
            webView.stopLoading();
            getActivity().supportInvalidateOptionsMenu();
            break;
        case com.usa.press.newspapers.R.id.menu_refresh:
            // After an error, the original content is loaded again and the error flag cleared.
            // Calling reload() would only reload the error HTML.
            if (hasError) {
                if (web.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", LanguageHeaders.getAcceptLanguage(appContext));
                    webView.loadUrl(web.getData(), extraHeaders);
                } else {
                    webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }

                hasError = false;
            } else {
                // Without an error, a Link module reloads whatever page is current, which may be
                // one the user navigated to. Inline HTML is loaded again from the Web record.
                if (web.getType().equals("Link")) {
                    webView.reload();
                } else {
                    webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }

            }

            getActivity().supportInvalidateOptionsMenu();
            break;
        }
        // For every item, including the ones handled above, the result comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.usa.press.newspapers.R.menu.web_fragment_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Back and forward are shown only when the WebView history allows that move. Before the
        // WebView exists, both are hidden.
        if (webView != null && webView.canGoBack()) {
            menu.findItem(com.usa.press.newspapers.R.id.menu_backward).setVisible(true);
        } else {
            menu.findItem(com.usa.press.newspapers.R.id.menu_backward).setVisible(false);
        }

        if (webView != null && webView.canGoForward()) {
            menu.findItem(com.usa.press.newspapers.R.id.menu_forward).setVisible(true);
        } else {
            menu.findItem(com.usa.press.newspapers.R.id.menu_forward).setVisible(false);
        }

        // For example, after a finished load pageLoading is true and userNavigated false, so
        // refresh shows and cancel hides. Once onPageStarted sets pageLoading false, cancel shows
        // instead.
        if (pageLoading && !userNavigated) {
            menu.findItem(com.usa.press.newspapers.R.id.menu_cancel).setVisible(false);
            menu.findItem(com.usa.press.newspapers.R.id.menu_refresh).setVisible(true);
        } else {
            menu.findItem(com.usa.press.newspapers.R.id.menu_cancel).setVisible(true);
            menu.findItem(com.usa.press.newspapers.R.id.menu_refresh).setVisible(false);
        }

        MenuItem refresh = menu.findItem(com.usa.press.newspapers.R.id.menu_refresh);
        MenuItem cancel = menu.findItem(com.usa.press.newspapers.R.id.menu_cancel);
        MenuItem forward = menu.findItem(com.usa.press.newspapers.R.id.menu_forward);
        MenuItem backward = menu.findItem(com.usa.press.newspapers.R.id.menu_backward);

        // Dark themes get white icons and all other themes get the light-theme icons.
        if (appContext.themeManager.getThemeType() == ThemeManager.ThemeType.Dark) {
            refresh.setIcon(com.usa.press.newspapers.R.drawable.ic_refresh_white_24dp);
            cancel.setIcon(com.usa.press.newspapers.R.drawable.holo_dark_navigation_cancel);
            forward.setIcon(com.usa.press.newspapers.R.drawable.holo_dark_navigation_forward);
            backward.setIcon(com.usa.press.newspapers.R.drawable.holo_dark_navigation_back);

        } else {
            refresh.setIcon(com.usa.press.newspapers.R.drawable.ic_refresh_black_24dp);
            cancel.setIcon(com.usa.press.newspapers.R.drawable.holo_light_navigation_cancel);
            forward.setIcon(com.usa.press.newspapers.R.drawable.holo_light_navigation_forward);
            backward.setIcon(com.usa.press.newspapers.R.drawable.holo_light_navigation_back);
        }

        // This overrides the flag-based choice for refresh. Non-Link content never shows it, while
        // a Link module always shows it, so during a Link load both refresh and cancel are
        // visible.
        if (web.getType().equals("Link")) {

            refresh.setVisible(true);

        } else {

            refresh.setVisible(false);

        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the back/forward list that onViewCreated passes to restoreState. webView must
        // already exist when this runs.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the file chooser started by the chrome client
        if (requestCode == 1) {
            // Request code 1 is used by every chooser launch in AppChromeClient. Both callback
            // fields are checked because either form may be waiting.
            if (fileCallback != null) {
                // A cancelled pick or missing data yields null. Passing null completes the page's
                // pending file input without a file.
                Uri result = (data != null && resultCode == Activity.RESULT_OK) ? data.getData() : null;
                if (result != null) {
                    String path = FileUtil.getPath(getActivity(), result);
                    Uri fileUri = Uri.fromFile(new File(path));
                    fileCallback.onReceiveValue(fileUri);
                } else {
                    fileCallback.onReceiveValue(null);
                }
            }

            if (fileCallbacks != null) {
                Uri result = (data != null && resultCode == Activity.RESULT_OK) ? data.getData() : null;
                if (result != null) {
                    String path = FileUtil.getPath(getActivity(), result);
                    Uri fileUri = Uri.fromFile(new File(path));
                    fileCallbacks.onReceiveValue(new Uri[]{fileUri});
                } else {
                    fileCallbacks.onReceiveValue(null);
                }
            }

            // Both fields are cleared so that a later result is not delivered to a callback that
            // has already been answered.
            fileCallback = null;
            fileCallbacks = null;
        }
    }

    /**
     * Handles file choosers, video loading views, load progress and page titles for the WebView.
     */
    final class AppChromeClient extends WebChromeClient {
        private ProgressBar videoProgressView;
        private final FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        private AppCompatActivity activity;
        /**
         * Same application object as the fragment's field, read here from the activity passed in.
         */
        private ApplicationContext appContext;

        public AppChromeClient(AppCompatActivity activity) {
            this.activity = activity;
            this.appContext = (ApplicationContext) this.activity.getApplicationContext();
        }

        // file upload callback (hidden method)
        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // Each openFileChooser overload stores the single-Uri callback and opens an any-type
            // chooser for openable content with request code 1. acceptType and capture are
            // ignored.
            fileCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        // file upload callback (hidden method)
        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            fileCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        // file upload callback (hidden method)
        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            fileCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // The chooser params are ignored. Returning true tells the WebView that the callback
            // will be answered, which happens in onActivityResult.
            fileCallbacks = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
            return true;
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Created once on the application context and reused for later video loads.
            if (videoProgressView == null) {
                // Create a new Loading view programmatically.

                videoProgressView = new ProgressBar(appContext);
            }
            return videoProgressView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Below 100 the bar shows the progress. At 100 it is hidden and reset so the next load
            // starts from 0.
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            } else {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            try {
                // An empty title leaves the previous one, which starts as the app name set in
                // onCreate. After detach, getActivity() can return null, and the resulting
                // exception is logged.
                if (!TextUtils.isEmpty(title)) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
                }
            } catch (Exception ex) {
                ErrorReporter.log(ex);
            }
        }
    }

    /**
     * Shows an error page on load errors, routes each navigation, and keeps the load flags and
     * menu in step with page starts and finishes.
     */
    final class AppWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Shows the error description, marks hasError, and replaces the page with generated
            // HTML whose title and text come from string resources, loaded under baseUrl.
            Toast.makeText(appContext, description, Toast.LENGTH_SHORT).show();
            hasError = true;
            webView.loadDataWithBaseURL(baseUrl,
                                        "<html><head><meta charset=\"utf-8\"> <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"> <title>"
                                                                + getString(com.usa.press.newspapers.R.string.page_not_found)
                                                                + "</title> <style type=\"text/css\"> body{padding-top:40px;background-color:#F7F7F7;-webkit-font-smoothing:antialiased;font-style:normal;font-family:sans-serif} .material404{background-color:#757575;box-shadow:0px 4px 6px rgba(187, 187, 187, 1);padding:25px;} .container{width:95%;vertical-align:middle;} div.material404 h1{color:#FFFFFF;font-size:1.75em;} div.material404 p{color:#FFFFFF;font-size:1.4em;} @media only screen and (min-width : 990px) { .container{width:80%;}div.material404 h1{color:#FFFFFF;font-size:3em;}div.material404 p{color:#FFFFFF;font-size:2.0em;} } </style> </head> <body> <center> <div class=\"container\"> <center><div class=\"material404\"><h1>"
                                                                + getString(com.usa.press.newspapers.R.string.page_not_found) + "</h1> <br /> <p>" + getString(com.usa.press.newspapers.R.string.page_not_found_desc) + "<br></p></div></center> <br /> </div> </center> </body> </html>",
                                        "text/html", "UTF-8", "");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // userNavigated becomes true only when an override arrives while pageLoading is
            // already false, meaning after a page start or an earlier override and before the page
            // finishes. A click on a finished page, where pageLoading is true, leaves it false.
            if (pageLoading == true) {
                // As page load start, webview has not started loading yet.
            } else {
                userNavigated = true;
            }
            // A general clicked link makes user navigated to new page
            pageLoading = false;

            // Returning true keeps the WebView on its current page and opens nothing for these
            // URLs.
            if (url.endsWith("simple-loading.html")) {
                return true;
            }

            // Feeds ending in "/latest.rss" are handed to another app instead of being shown here.
            if (url.endsWith("/latest.rss")) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            if (url.contains("//redirect.disqus.com") || url.startsWith("https://www.facebook.com/sharer.php") || url.startsWith("https://twitter.com/intent/tweet?url=") || url.equals("http://disqus.com/")
                            || url.equals("http://disqus.com/account/") || url.startsWith("http://docs.disqus.com/kb")) {
                String target = url.startsWith("//") ? "http:" + url : url;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                startActivity(intent);
                return true;
            }

            if (url == null) {
                return false;
            }

            // Prevents loading content twice when a link on a page takes user
            // to another page
            if (lastUrl != null && lastUrl.equals(url)) {
                return true;
            } else {
                // lastUrl is set before routing, so a URL later handed to another app is still
                // remembered. An identical request that follows is dropped until a different URL
                // arrives or onResume clears it.
                lastUrl = url;
            }

            try {
                // Store links open the store app.
                if (url != null && url.startsWith("market://")) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(marketIntent);
                    return true;
                }

                try {
                    // The length check requires a non-empty id. For example,
                    // "wellaren.youtube:abc123" gives the id "abc123", opened as
                    // "vnd.youtube:abc123" with a VIDEO_ID extra.
                    if (url.startsWith("wellaren.youtube:") && url.length() > "wellaren.youtube:".length()) {

                        String youtube_id = url.substring("wellaren.youtube:".length());
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtube_id));
                        browserIntent.putExtra("VIDEO_ID", youtube_id);
                        startActivity(browserIntent);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorReporter.log(ex);
                }

                // video
                try {
                    if (url.startsWith("wellaren.video:")) {
                        String video_url = url.replace("wellaren.video:", "");
                        try {
                            Intent ii = new Intent(appContext, ExoMediaPlayerActivity.class);
                            ii.putExtra("URL", video_url);
                            startActivity(ii);

                        } catch (Exception ex) {
                            ErrorReporter.log(ex);
                        }
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorReporter.log(ex);
                }

                // audio
                try {
                    // The stripped URL serves as both media arguments, playback starts, and then
                    // the player screen opens.
                    if (url.startsWith("wellaren.audio:")) {
                        String audio_url = url.replace("wellaren.audio:", "");
                        try {
                            appContext.mediaPlayer.setMedia(audio_url, audio_url);
                            appContext.mediaPlayer.play(false);

                            Intent ii = new Intent(getActivity(), MediaPlayerActivity.class);
                            startActivity(ii);

                        } catch (Exception ex) {
                            ErrorReporter.log(ex);
                        }
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorReporter.log(ex);
                }

                try {
                    if (url.startsWith("http://wellaren_base")) {
                        Intent ii = new Intent(getActivity(), WebBrowserActivity.class);
                        ii.putExtra("URL", url.replace("http://wellaren_base", "http://"));
                        getActivity().startActivity(ii);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorReporter.log(ex);
                }

                try {
                    if (url.startsWith("wtai://wp/") && url.startsWith("wtai://wp/mc;")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.substring(13)));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorReporter.log(ex);
                    return false;
                }

                try {
                    // ACTION_DIAL opens the dialer with the number filled in, and no call is
                    // placed without the user.
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception ex) {
                    ErrorReporter.log(ex);
                    return false;
                }

                // about: URLs are left to the WebView.
                if (url.startsWith("about:")) {
                    return false;
                }

                // mailto links open a mail app. If the user has navigated, other URLs are loaded
                // in this WebView with the language header, and true is returned because the load
                // was started here.
                if (url.startsWith("mailto:")) {
                    final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (userNavigated) {
                    try {
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("Accept-Language", LanguageHeaders.getAcceptLanguage(appContext));
                        view.loadUrl(url, extraHeaders);

                        return true;
                    } catch (Exception ex) {
                        ErrorReporter.log(ex);
                    }
                }

                // For http(s) links, the mime type is guessed from the URL. Video, audio and image
                // types open in WebActionActivity, application types other than xhtml are
                // downloaded, and anything else, including an unknown type, opens in
                // WebBrowserActivity.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    String mimeType = com.wellaren.util.MimeTypeUtil.getMimeType(url);
                    if (mimeType != null && (mimeType.contains("video") || mimeType.contains("audio") || mimeType.contains("image"))) {
                        Intent i = new Intent(getActivity(), WebActionActivity.class);
                        i.putExtra("URL", url);
                        getActivity().startActivity(i);
                        return true;
                    } else if (mimeType != null && mimeType.contains("application") && !mimeType.contains("xhtml")) {
                        // Before API 9, without DownloadManager, the link opens in
                        // WebBrowserActivity instead.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                            Intent i = new Intent(getActivity(), WebBrowserActivity.class);
                            i.putExtra("URL", url);
                            getActivity().startActivity(i);
                            return true;
                        } else {

                            String perms[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

                            if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                                appContext.fileManager.ensureDownloadDirectory();
                                DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                                Uri source = Uri.parse(url);

                                DownloadManager.Request request = new DownloadManager.Request(source);
                                String filename = appContext.fileManager.getFileName(null, url, mimeType);
                                Uri dest = appContext.fileManager.getDownloadUri(filename);
                                request.setDestinationUri(dest);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                } else {
                                    request.setShowRunningNotification(true);
                                }

                                if (appContext.settings.isWifiOnly()) {
                                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                                } else {
                                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                                }

                                request.setAllowedOverRoaming(false);

                                request.setTitle(filename);
                                request.setDescription(url);
                                request.setMimeType(mimeType);

                                downloadManager.enqueue(request);

                                Toast.makeText(appContext, getString(com.usa.press.newspapers.R.string.downloading) + ": " + filename, Toast.LENGTH_LONG).show();
                            } else {
                                // Without storage permission, permission is requested and this
                                // link is not downloaded. The method still returns true.
                                EasyPermissions.requestPermissions(new PermissionRequest.Builder(getActivity(), 123, perms).build());
                            }

                            return true;
                        }
                    }

                    Intent i = new Intent(getActivity(), WebBrowserActivity.class);
                    i.putExtra("URL", url);
                    getActivity().startActivity(i);
                    return true;
                }

                // Try sending intent for unknown apps
                Intent intent;

                // URI_INTENT_SCHEME also parses "intent:" URIs into a full Intent. On bad syntax,
                // returning false lets the WebView try the URL.
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (final URISyntaxException e) {
                    Log.w("Browser", "Bad URI " + url + ": " + e.getMessage());
                    return false;
                }

                try {
                    // When no activity can handle the intent and it names a package, a store
                    // search for that package opens instead.
                    if (appContext.getPackageManager().resolveActivity(intent, 0) == null) {
                        final String packagename = intent.getPackage();
                        if (packagename != null) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packagename));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            startActivity(intent);
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    ErrorReporter.log(ex);
                    return false;
                }

                // The browsable category, the cleared component and selector, and the removed
                // grant flags mean the page cannot aim at a specific component or pass URI
                // read/write permissions to the launched activity.
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }
                    intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                }

                try {
                    // startActivityIfNeeded returns false when this activity would handle the
                    // intent itself, and the code then falls through to the plain view intent
                    // below.
                    if (getActivity().startActivityIfNeeded(intent, -1)) {
                        return true;
                    }
                } catch (ActivityNotFoundException ex) {
                    ErrorReporter.log(ex);
                }
            } catch (Exception ex) {
                ErrorReporter.log(ex);
            }

            try {
                // The last fallback is a plain ACTION_VIEW. If that fails, false lets the WebView
                // load the URL.
                Intent webintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(webintent);
                return true;
            } catch (Exception ex) {
                ErrorReporter.log(ex);
                return false;
            }
        }

        private void loadContent(WebView view) {
            try {

                if (web.getType().equals("Link")) {
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", LanguageHeaders.getAcceptLanguage(appContext));
                    view.loadUrl(web.getData(), extraHeaders);
                } else {
                    view.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }

            } catch (Exception ex) {
                ErrorReporter.log(ex);
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Each page start marks the page as loading and refreshes the menu, so cancel is
            // shown.
            pageLoading = false;

            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }

            if (url.equals("http://wellaren_base")) {
                return;
            } else if (url.startsWith("http://comment")) {
                loadContent(view);
                return;
            }

            if (url.startsWith("http://disqus.com/_ax/google/complete/") || url.startsWith("http://disqus.com/_ax/facebook/complete/")) {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // On a normal finish, userNavigated is false, so pageLoading becomes true and the menu
            // is refreshed to show refresh. If userNavigated was true, pageLoading stays false and
            // only userNavigated is reset.
            if (userNavigated == false) {
                pageLoading = true;
            }

            if (pageLoading == true && userNavigated == false) {
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            } else {
                userNavigated = false;
            }

            // After the logout page, all cookies are removed, the original content is loaded and
            // history is cleared, so back cannot return to signed-in pages.
            if (url.startsWith("http://disqus.com/logout")) {
                CookieManager.getInstance().removeAllCookie();
                loadContent(view);
                webView.clearHistory();
            } else if (url.startsWith("http://disqus.com/next/login-success/") || url.startsWith("http://disqus.com/_ax/twitter/complete/")) {
                loadContent(view);
                webView.clearHistory();
            }
        }
    }
}
