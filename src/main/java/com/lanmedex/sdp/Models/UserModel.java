/*
 * Holds a user's id, branch id list, admin flag and role as private fields. It has a private
 * helper that reads a JSON string and treats a missing key or the values "null" and "undefined" as
 * empty.
 */
package com.lanmedex.sdp.Models;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserModel {

    private String UserID;
    private ArrayList<String> BranchIdList;
    private String IsWTAdmin;
    private String UserRole;

    // Returns the value for the key, or "" when missing, "null" or "undefined".
    private static String getString(JSONObject jsonObjToGetDataFrom, String keyAttached) {
        String tempToken = "";

        try {
            tempToken = jsonObjToGetDataFrom.getString(keyAttached);
            if (tempToken.equalsIgnoreCase("null") || tempToken.equalsIgnoreCase("undefined")) {
                tempToken = "";
            }

        } catch (Throwable t) {
            // The failure is printed and the result stays "".
            t.printStackTrace();
        }
        return tempToken;
    }
}
