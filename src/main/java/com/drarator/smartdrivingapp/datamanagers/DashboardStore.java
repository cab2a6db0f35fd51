/*
 * Saves the dashboard page layout as one JSON string under the "pages" key of a private
 * preferences file, through a single instance created on first use. setPages turns each page
 * holder into an object with its type and its integer title list, and getPages parses that string
 * back into a JSONArray. Both methods use only that one key, so every successful setPages replaces
 * the whole stored layout rather than merging with it.
 */
package com.drarator.smartdrivingapp.datamanagers;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.adapters.DashboardPagerAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardStore {
    private static DashboardStore sDashStore;
    private SharedPreferences mSharedPreferences;

    private final String DASH_PREFS = "dash_settings";
    private final String PAGES = "pages";

    /**
     * Opens the preferences file once, so every call through the shared instance reads and writes
     * the same file.
     */
    private DashboardStore () {
        mSharedPreferences = SmartDrivingApp.getContext().getSharedPreferences(DASH_PREFS, Context.MODE_PRIVATE);

    }

    /**
     * Builds the instance on the first call and hands back that same object on every later call.
     */
    public static DashboardStore getInstance() {
        if(sDashStore == null) {
            sDashStore = new DashboardStore();
        }
        return sDashStore;
    }

    /**
     * Returns an empty array when the key is missing, holds an empty string, or fails to parse, so
     * callers never get null.
     */
    public JSONArray getPages() {
        JSONArray jsonArrayPages = new JSONArray();
        String strPages = mSharedPreferences.getString(PAGES, "");
        if (!strPages.isEmpty()) {
            try {
                jsonArrayPages = new JSONArray(strPages);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArrayPages;
    }

    /**
     * An empty list writes nothing and keeps the old layout, and a holder whose title list is
     * empty is left out. For example, holders of types 1 and 2 where the second has no titles
     * store one object: {"fragment_type":1,"fragment_pages":[...]}.
     */
    public void setPages(ArrayList<DashboardPagerAdapter.PageHolder> mPagesList) {
        if (mPagesList.size() != 0) {
            JSONArray jsonArrayPages = new JSONArray();
            for (int i = 0; i < mPagesList.size(); i++) {
                DashboardPagerAdapter.PageHolder fragment = mPagesList.get(i);
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArrayFragment = new JSONArray();
                try {
                    jsonObject.put("fragment_type", fragment.getType());
                    ArrayList<Integer> titleList = fragment.getTitleList();
                    for (int x = 0; x < titleList.size(); x++) {
                        // Putting at index x fills the array in the same order as the title list.
                        jsonArrayFragment.put(x, titleList.get(x));
                    }
                    if (jsonArrayFragment.length() != 0) {
                        jsonObject.put("fragment_pages", jsonArrayFragment);
                        jsonArrayPages.put(jsonObject);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Save to shared prefs
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a getPages right after sees the new value.
            editor.putString(PAGES, jsonArrayPages.toString());
            editor.apply();
        }
    }
}
