package com.renvato;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Starts the image loader and the sign-in services, and keeps the followed leagues, which are
 * stored on the device by saveInventory and read back in onCreate.
 */
public class UILApplication extends Application {

    private static final String PREFS_NAME = "Inventory";
    private static final String KEY_LEAGUES = "leagues";

    public List<String> leagues = new ArrayList<String>();

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        Parse.initialize(this);
        ParseFacebookUtils.initialize(this);
        FacebookSdk.sdkInitialize(this);
        loadInventory();
    }

    public List<String> getLeagues() {
        return leagues;
    }

    public void addLeagues(String league) {
        leagues.add(league);
    }

    /**
     * Writes the league list as a JSON array. commit() blocks, which is fine on the background
     * thread it is called from.
     */
    public void saveInventory() {
        JSONArray array = new JSONArray();
        for (String league : leagues) {
            array.put(league);
        }
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_LEAGUES, array.toString()).commit();
    }

    private void loadInventory() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        leagues.clear();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_LEAGUES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                leagues.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
