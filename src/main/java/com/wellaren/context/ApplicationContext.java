/*
 * Creates the shared managers once when the process starts and exposes them as public fields.
 * Activities reach them by casting getApplicationContext(), which works only when this class is
 * the running Application.
 */
package com.wellaren.context;

import android.app.Application;
import android.os.Build;

import com.wellaren.core.AppMediaPlayer;
import com.wellaren.core.FileManager;
import com.wellaren.core.ModuleTracker;
import com.wellaren.core.Settings;
import com.wellaren.core.ThemeManager;
import com.wellaren.data.DataManager;

public class ApplicationContext extends Application {

    public DataManager dataManager;
    public String userAgent;
    public FileManager fileManager;
    public Settings settings;
    public ModuleTracker moduleTracker;
    public ThemeManager themeManager;
    public AppMediaPlayer mediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        dataManager = new DataManager(this);
        // Package name plus the platform release, e.g. "<package> (Android 9)".
        userAgent = getPackageName() + " (Android " + Build.VERSION.RELEASE + ")";
        fileManager = new FileManager(this);
        settings = new Settings(this);
        moduleTracker = new ModuleTracker(this);
        // This must follow the DataManager construction: it wraps the same Theme object that was
        // filled while the data file was read, so later edits to that object show through both.
        themeManager = new ThemeManager(dataManager.theme);
        mediaPlayer = new AppMediaPlayer();
    }
}
