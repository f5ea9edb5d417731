/*
 * Holds the user's country code in a lazily created singleton, loaded from private shared
 * preferences or fetched over the network when nothing is stored. loadCountry reads the cached
 * value first. If none is stored, it fetches the code either inside the call or through an
 * enqueued callback. saveCountry both sets the field and persists it, so later launches skip the
 * network. Until a value is loaded or saved, getCountry returns defaultCountry, and
 * isRestrictedCountry tests whatever value is current.
 */
package com.dalrelix.colorseverywhere.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.networking.HttpClient;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class CountryManager {
    // VARIABLES
    private static CountryManager instance;
    private static String defaultCountry="";
    private String country = defaultCountry;

    public static CountryManager getInstance(){
        if(instance==null){
            instance = new CountryManager();
        }

        return instance;
    }

    /**
     * With blocking true this call waits for HttpClient.getCountryCode. With false it returns at
     * once and the value arrives later through the callback, so getCountry can still return the
     * old value right after this returns.
     */
    public void loadCountry(Context context, boolean blocking){
        try {
            final SharedPreferences prefs = context.getSharedPreferences("MyPreferencesLocation", Context.MODE_PRIVATE);
            final String countryKey = "countrystrkey";
            String value = prefs.getString(countryKey, "");
            // A stored non-empty value wins and no request is made.
            if (!TextUtils.isEmpty(value)) {
                this.country = value;
            } else {
                if (blocking) {
                    String countryName = HttpClient.getInstance().getCountryCode();
                    saveCountry(countryName, prefs);
                }else{
                    HttpClient.getInstance().enqueue(new retrofit2.Callback() {
                        @Override
                        public void onResponse(retrofit2.Call call, retrofit2.Response response) {
                            if(response.isSuccessful()) {
                                saveCountry((String) response.body(), prefs);
                            }
                        }

                        // Nothing is stored on failure, so the next loadCountry call tries the
                        // network again.
                        @Override
                        public void onFailure(retrofit2.Call call, Throwable t) {

                        }
                    });
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public String getCountry() {
        return country;
    }

    /**
     * The key must match the one in loadCountry, or the saved value is never read back. The field
     * changes at once, while apply writes to preferences in the background.
     */
    private void saveCountry(String value, SharedPreferences prefs) {
        final String countryKey = "countrystrkey";
        country = value;
        prefs.edit().putString(countryKey, country).apply();
    }

    private String readContinentData(){
        String result = null;
        InputStream is = null;
        try {
            is = GuiManager.getInstance().getActivity().getResources().openRawResource(R.raw.continent);
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Convert the buffer into a string.
            result = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isRestrictedCountry(){
        // Upper-casing lets a code stored in lower case match the upper-case literals below.
        String countryCode = country.toUpperCase();
        return countryCode.equals("") ||
        countryCode.equals("") || countryCode.equals("") ||
        countryCode.equals("") || countryCode.equals("") || countryCode.equals("") ||
        countryCode.equals("") || countryCode.equals("") || countryCode.equals("") ||
        countryCode.equals("") || countryCode.equals("") || countryCode.equals("") ||
        countryCode.equals("") || countryCode.equals("") || countryCode.equals("") ||
        countryCode.equals("") || countryCode.equals("") || countryCode.equals("") ||
        countryCode.equals("") || countryCode.equals("") || countryCode.equals("") ||
        countryCode.equals("") || countryCode.equals("") || countryCode.equals("") ||
        countryCode.equals("") || countryCode.equals("") || countryCode.equals("") ||
        countryCode.equals("EE") || countryCode.equals("") || countryCode.equals("");
    }

   }
