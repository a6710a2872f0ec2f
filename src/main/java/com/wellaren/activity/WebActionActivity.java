package com.wellaren.activity;

/** Shows the image, audio or video at the extra "URL", as the WebView plays it. */
public class WebActionActivity extends WebBrowserActivity {
}
