/*
 * Runs a full launch with no assertions. setup() takes MainActivity through create, start, resume
 * and visible. The run then finds the fragment's WebView by id and prints the action bar title,
 * the user agent, what was loaded and the visible menu items.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import com.usa.press.newspapers.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start, with Robolectric as its Android host: launches MainActivity (with the
 * ModuleId given by -DModuleId=N, else none) and prints what the first screen shows.
 * Run by: mvn -q test -Dtest=StartApp [-DModuleId=2]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Without the property no extra is put, so MainActivity falls back to the first module in
        // the data file.
        if (System.getProperty("ModuleId") != null) {
            // A non-numeric value makes parseLong throw NumberFormatException, which fails the
            // run.
            intent.putExtra("ModuleId", Long.parseLong(System.getProperty("ModuleId")));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.web);
        ShadowWebView web = shadowOf(webView);

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        // A null last loaded URL is taken to mean the content went in as HTML through
        // loadDataWithBaseURL, so that record is printed instead.
        if (web.getLastLoadedUrl() != null) {
            System.out.println("URL: " + web.getLastLoadedUrl() + " with headers " + web.getLastAdditionalHttpHeaders());
        } else {
            System.out.println("HTML at " + web.getLastLoadDataWithBaseURL().baseUrl + ": " + web.getLastLoadDataWithBaseURL().data);
        }
        // This is the menu as built during setup, and only visible items are printed, each by its
        // resource entry name.
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("Menu: " + activity.getResources().getResourceEntryName(menu.getItem(i).getItemId()));
            }
        }
    }
}
