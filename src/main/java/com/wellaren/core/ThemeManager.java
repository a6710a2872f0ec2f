/*
 * Holds the theme read from the data file. Because the Theme instance is shared, changes to its
 * fields take effect everywhere at once.
 */
package com.wellaren.core;

public class ThemeManager {

    public enum ThemeType {
        Dark, Light
    }

    public static class Theme {
        public ThemeType Type;
        public String PrimaryBgColor;
    }

    public Theme theme;

    public ThemeManager(Theme theme) {
        this.theme = theme;
    }

    public ThemeType getThemeType() {
        return theme.Type;
    }
}
