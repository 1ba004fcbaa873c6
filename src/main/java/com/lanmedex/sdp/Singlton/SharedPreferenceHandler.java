/*
 * Stores and reads per-user timestamps and the saved login through the app's PreferenceUtils
 * store. Each date setter records Common.getCurrentDate() under a key made of a prefix and the
 * user id. Each date getter returns an empty string when nothing was stored for that user. Login
 * reads try the current store first; when the value is empty they fall back to an older
 * SharedPreferences file, so accounts saved there keep working.
 */
package com.lanmedex.sdp.Singlton;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.lanmedex.sdp.util.PreferenceUtils;

import org.json.JSONObject;

public class SharedPreferenceHandler {
    private Context mContext;
    private String downloadDate;
    private String syncDate;
    private String uploadDate;
    public SharedPreferenceHandler(Context context) {
        this.mContext = context;
    }

    public String getDownloadDate(String userId) {
        // Keys are per user: user id 42 gives downloadDate_42, so users on one device do not share
        // dates.
        String mKey = "downloadDate_"+userId;
        return PreferenceUtils.getDefaultInstance(mContext).getString(mKey, "");
    }

    /**
     * Takes no date argument; the time recorded is always the moment of the call.
     */
    public void setDownloadDate(String userId) {
        String mKey = "downloadDate_"+userId;
        PreferenceUtils.getDefaultInstance(mContext).putString(mKey, Common.getCurrentDate());
    }

    public String getSyncDate(String userId) {
        String mKey = "syncDate_"+userId;
        return PreferenceUtils.getDefaultInstance(mContext).getString(mKey, "");
    }

    public void setSyncDate(String userId) {
        String mKey = "syncDate_"+userId;
        PreferenceUtils.getDefaultInstance(mContext).putString(mKey, Common.getCurrentDate());
    }

    public String getUploadDate(String userId) {
        String mKey = "uploadDate_"+userId;
        return PreferenceUtils.getDefaultInstance(mContext).getString(mKey, "");
    }

    public void setUploadDate(String userId) {
        String mKey = "uploadDate_"+userId;
        PreferenceUtils.getDefaultInstance(mContext).putString(mKey, Common.getCurrentDate());
    }

    /**
     * Overwrites any stored login; a failure is printed and swallowed, so callers get no signal
     * that nothing was saved.
     */
    public void setUserNamePassword(String username, String password){
        try{
            PreferenceUtils.getDefaultInstance(mContext).putString("username", username);
            PreferenceUtils.getDefaultInstance(mContext).putString("password", password);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the login as a JSON string with keys username and password, or "{}" if reading or
     * building it throws.
     */
    public String getUserNamePassword(){
        String username = "", password = "";
        JSONObject jsonObject = new JSONObject();
        try {
            username = PreferenceUtils.getDefaultInstance(mContext).getString("username", "");
            password = PreferenceUtils.getDefaultInstance(mContext).getString("password", "");
            // Fall back to the legacy preferences file
            if(username == null || username.isEmpty()){
                // Mode 0 is Context.MODE_PRIVATE.
                SharedPreferences prf = mContext.getSharedPreferences("sokkaa_prefs", 0);
                username = prf.getString("username", "");
                password = prf.getString("password", "");
            }
            jsonObject.put("username", username);
            jsonObject.put("password", password);
        }catch (Throwable e){
            e.printStackTrace();
            return "{}";
        }
        return jsonObject.toString();
    }

    /**
     * Returns just the password when isPassword is true, otherwise just the username. Unlike the
     * JSON version, each value falls back to the older file on its own, and an empty string comes
     * back on failure.
     */
    public String getUserNamePassword(boolean isPassword) {
        String username = "", password = "";
        try {

            if(isPassword){
                password = PreferenceUtils.getDefaultInstance(mContext).getString("password", "");
                if(password == null || password.isEmpty()){
                    SharedPreferences prf = mContext.getSharedPreferences("sokkaa_prefs", 0);
                    password = prf.getString("password", "");
                }
                return password;
            }else {
                username = PreferenceUtils.getDefaultInstance(mContext).getString("username", "");
                if(username == null || username.isEmpty()){
                    SharedPreferences prf = mContext.getSharedPreferences("sokkaa_prefs", 0);
                    username = prf.getString("username", "");
                }
                return username;
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        return "";
    }


    public String getApplicationVersion() {
        String appVersion = "";
        try {

            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appVersion = pInfo.versionName;

        }catch (Throwable e){
            e.printStackTrace();
        }
        return appVersion;
    }
}
