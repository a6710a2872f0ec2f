/*
 * Shows one module's web content. It picks the AppCompat dark or light theme from the data file's
 * theme, then puts a ModuleWebFragment for the chosen module into the content area. The module id
 * comes from the "ModuleId" extra, or else the first module in the data file.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.usa.press.newspapers.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.core.ThemeManager;
import com.wellaren.web.ModuleWebFragment;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // Dark: a dark bar for the white icons; Light: a light bar for the black ones
        if (appContext.themeManager.getThemeType() == ThemeManager.ThemeType.Dark) {
            setTheme(R.style.Theme_AppCompat);
        } else {
            setTheme(R.style.Theme_AppCompat_Light);
        }
        // setTheme must run before super.onCreate, or the views created from here on would not
        // take the chosen theme.
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the old fragment and its state, so a new one
        // is added only on a first start.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // The default is worked out even when the extra is given, so the data file needs at
            // least one module.
            arguments.putLong("ModuleId", getIntent().getLongExtra("ModuleId", appContext.dataManager.getFirstModuleId()));
            Fragment fragment = new ModuleWebFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
