/*
 * Holds the signed-in account's details and a list of saved dashboards in the
 * "prefs_custodash_user" file, with the dashboard list mirrored in memory as AllDashesJSON. Each
 * dashboard entry is an object with a "dash" header (id, name, index, selected) and a "fragments"
 * array of pages. setDashboardData must run before setPages. It picks the current dashboard by
 * name, sets SelectedDashIndex, and either loads that entry's pages or appends a new empty entry.
 * setPages then rebuilds the current entry's pages and writes the whole list back. logOut blanks
 * the account, stores an empty list and clears the current-dashboard fields.
 */
package com.drarator.smartdrivingapp.datamanagers;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.adapters.CustomdashPagerAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCDStore {

    private static UserCDStore sUserStore;
    private SharedPreferences mSharedPreferences;

    private final String USER_PREFS = "prefs_custodash_user";
    private final String USER_EMAIL = "email";
    private final String USER_PASS = "password";
    private final String USER_NICKNAME = "nickname";
    private final String USER_ID = "id";
    private final String USER_TOKEN = "token";
    private final String USER_DASHBOARDS = "dashboards";

    private final String PAGES = "pages";

    /**
     * Fields describing the current dashboard; only setDashboardData assigns them.
     */
    private String Dash_ID;
    private String Dash_NAME;
    private Integer Dash_INDEX;
    private boolean Dash_SELECTED;

    /**
     * Pages of the current dashboard; after makeNewDash this is the same array object held in the
     * new entry's "fragments".
     */
    private JSONArray OneDashPages;

    private JSONArray AllDashesJSON;
    /**
     * Position of the current dashboard inside AllDashesJSON, set by testDashIsSaved and used by
     * setDashboardData and setPages.
     */
    private int SelectedDashIndex;

    private UserCDStore(){
        mSharedPreferences = SmartDrivingApp.getContext().getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        // Loads the stored list into memory; when the key is missing or parsing fails,
        // AllDashesJSON stays null until testDashIsSaved or setDashboards creates it.
        if (mSharedPreferences.contains(USER_DASHBOARDS)) {
            try {
                String dash = mSharedPreferences.getString(USER_DASHBOARDS, null);
                if (dash == null) dash = "";
                AllDashesJSON = new JSONArray(dash);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static UserCDStore getInstance() {
        if (sUserStore == null) {
            sUserStore = new UserCDStore();
        }
        return sUserStore;
    }

    /**
     * Gives "" rather than null when no email is stored, which isUserSetted depends on.
     */
    public String getUserEmail() {
        return mSharedPreferences.contains(USER_EMAIL) ? mSharedPreferences.getString(USER_EMAIL, "") : "";
    }

    public String getApiKey() {
        return mSharedPreferences.contains(USER_TOKEN) ? mSharedPreferences.getString(USER_TOKEN, "") : "";
    }

    public String getPass() {
        return mSharedPreferences.contains(USER_PASS) ? mSharedPreferences.getString(USER_PASS, "") : "";
    }

    /**
     * All five values go into one editor, so they are applied together.
     */
    public void setUser(String id, String email, String pass, String nickname, String apikey) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(USER_EMAIL, email);
        editor.putString(USER_PASS, pass);
        editor.putString(USER_NICKNAME, nickname);
        editor.putString(USER_ID, id);
        editor.putString(USER_TOKEN, apikey);

        editor.apply();
    }

    /**
     * Counts the user as signed in when the email is non-empty; after logOut the email is "" and
     * this returns false.
     */
    public boolean isUserSetted(){
        return !getUserEmail().isEmpty();
    }

    /**
     * Clears the account, then the stored dashboards, then the in-memory current dashboard;
     * passing a null id means setDashboardData does no lookup.
     */
    public void logOut() {
        setUser("", "", "", "", "");
        setDashboards("[]");
        setDashboardData(null, "", null, false);
    }

    /**
     * The string is written to preferences even if it fails to parse, in which case AllDashesJSON
     * keeps its previous contents.
     */
    public void setDashboards(String dashboards) {
        try {
            AllDashesJSON = new JSONArray(dashboards);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(USER_DASHBOARDS, dashboards);

        editor.apply();
    }

    /**
     * Example: with saved dashboards named "A" and "B", calling it with name "B" sets
     * SelectedDashIndex to 1 and loads that entry's pages. With name "C", it appends a new entry
     * at index 2 and forces Dash_SELECTED to true. A null id only sets the four fields.
     */
    public void setDashboardData (String id, String name, Integer index, boolean selected) {
        Dash_ID = id;
        Dash_NAME = name;
        Dash_INDEX = index;
        Dash_SELECTED = selected;
        if (id != null) {
            if (testDashIsSaved(name)) {
                //Get dashboard pages to widgets
                try {
                    // If the entry has no "fragments" array, the exception is caught and
                    // OneDashPages keeps its previous value.
                    OneDashPages = AllDashesJSON.getJSONObject(SelectedDashIndex).getJSONArray("fragments");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                if (AllDashesJSON == null) AllDashesJSON = new JSONArray();

                try {
                    // SelectedDashIndex here is the list length set by testDashIsSaved, so the put
                    // appends.
                    AllDashesJSON.put(SelectedDashIndex, makeNewDash(id, name, true, index));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Dash_SELECTED = true;
            }
        }

    }

    public String getDashboardID() {return Dash_ID;}
    public String getDashboardName() {return Dash_NAME;}
    public Integer getDashboardPosition() { return Dash_INDEX;}
    public boolean getDashboardSelection() {return Dash_SELECTED;}

    public JSONArray getDasboardPages() {return OneDashPages;}

    /**
     * Does nothing for an empty list or when no current dashboard is set. Each widget becomes an
     * object with its id, name and type, and pages with no widgets are left out.
     */
    public void setPages(ArrayList<CustomdashPagerAdapter.PageHolder> mPagesList) {
        if (mPagesList.size() != 0 && Dash_ID != null) {
            JSONArray jsonArrayPages = new JSONArray();
            for (int i = 0; i < mPagesList.size(); i++) {
                CustomdashPagerAdapter.PageHolder fragment = mPagesList.get(i);
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArrayFragment = new JSONArray();
                try {
                    jsonObject.put("fragment_type", fragment.getType());
                    ArrayList<String> titleList = fragment.getIDList();
                    for (int x = 0; x < titleList.size(); x++) {
                        JSONObject onePage = new JSONObject();
                        onePage.put("id", titleList.get(x));
                        onePage.put("name", fragment.getNameByIndex(x));
                        onePage.put("type", fragment.getWidgetsTypeByIndex(x));
                        jsonArrayFragment.put(x, onePage);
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
            OneDashPages = jsonArrayPages;
            try {
                // Replaces the "fragments" of the entry chosen by the last setDashboardData before
                // the full list is saved.
                AllDashesJSON.getJSONObject(SelectedDashIndex).put("fragments", OneDashPages);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(USER_DASHBOARDS, AllDashesJSON.toString());
            editor.apply();
        }
    }
    /**
     * Matches on the "dash" name. On a match it sets SelectedDashIndex to that position; with no
     * match it sets it to the list length as the slot to append at, or to 0 for an empty list. A
     * null list is replaced with an empty one, and SelectedDashIndex is left unchanged.
     */
    private boolean testDashIsSaved(String DashName) {

        boolean saved = false;
        if (AllDashesJSON != null) {
            int len = AllDashesJSON.length();
            if (len != 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject savedDash = null;
                    try {
                        savedDash = AllDashesJSON.getJSONObject(i);
                        // An entry without a "dash" object throws, which is caught, and the scan
                        // moves on to the next entry.
                        if (DashName.equals(savedDash.getJSONObject("dash").optString("name"))) {
                            SelectedDashIndex = i;
                            return true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                SelectedDashIndex = len;
            }
            else
                SelectedDashIndex = 0;
        }
        else
            AllDashesJSON = new JSONArray();

        return saved;
    }

    /**
     * Also points OneDashPages at the new empty pages array, so the new dashboard starts with no
     * pages.
     */
    private JSONObject makeNewDash(String id, String name, boolean selected, int index) {
        JSONObject oneDash_New_Title = new JSONObject();
        JSONObject oneDash_New = new JSONObject();
        try {
            oneDash_New_Title.put("id", id);
            oneDash_New_Title.put("name", name);
            oneDash_New_Title.put("index", index);
            oneDash_New_Title.put("selected", selected);

            oneDash_New.put("dash", oneDash_New_Title);

            OneDashPages = new JSONArray();
            oneDash_New.put("fragments", OneDashPages);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oneDash_New;
    }



    private void addPagesToDash(int index) {

    }
}
