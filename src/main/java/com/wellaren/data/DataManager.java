/*
 * Parses the bundled JSON once, in the constructor, into a theme and two maps keyed by module id:
 * one for each module's guid and one for its web content. A read or parse error is logged and
 * keeps whatever was stored before it, so later lookups may return null.
 */
package com.wellaren.data;

import android.content.Context;

import com.wellaren.core.ErrorReporter;
import com.wellaren.core.ThemeManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/** The modules and the theme, read from the app's data file assets/data.json. */
public class DataManager {

    public final ThemeManager.Theme theme = new ThemeManager.Theme();
    /**
     * LinkedHashMap keeps the file's order, which getFirstModuleId relies on.
     */
    private final Map<Long, Module> modules = new LinkedHashMap<Long, Module>();
    private final Map<Long, Web> webs = new LinkedHashMap<Long, Web>();

    public DataManager(Context context) {
        try (InputStream in = context.getAssets().open("data.json")) {
            // The \A delimiter (start of input) makes next() return the whole stream as one token.
            JSONObject data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            JSONObject themeData = data.getJSONObject("theme");
            // valueOf needs the exact constant name, Dark or Light; any other value throws and
            // skips the rest of the load.
            theme.Type = ThemeManager.ThemeType.valueOf(themeData.getString("Type"));
            theme.PrimaryBgColor = themeData.getString("PrimaryBgColor");
            JSONArray list = data.getJSONArray("modules");
            for (int i = 0; i < list.length(); i++) {
                JSONObject module = list.getJSONObject(i);
                JSONObject web = module.getJSONObject("web");
                // A repeated id overwrites the earlier entry in both maps.
                modules.put(module.getLong("id"), new Module(module.getString("guid")));
                webs.put(module.getLong("id"), new Web(web.getString("type"), web.getString("data")));
            }
        } catch (Exception ex) {
            ErrorReporter.log(ex);
        }
    }

    public Module getModule(Long id) {
        return modules.get(id);
    }

    public Web getWeb(Long id) {
        return webs.get(id);
    }

    public long getFirstModuleId() {
        // Throws NoSuchElementException when no module was loaded.
        return modules.keySet().iterator().next();
    }
}
