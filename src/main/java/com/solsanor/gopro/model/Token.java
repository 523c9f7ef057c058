/*
 * Parses a token response into separate fields, keeping the whole JSON object so it can be stored
 * and parsed again; missing keys give empty strings or zero.
 */
package com.solsanor.gopro.model;

import org.json.JSONObject;

public class Token {
    public JSONObject json;
    public String accessToken;
    public int expiredIn;
    public String refreshToken;
    public String ownerId;

    public Token(JSONObject json) {
        this.json = json;
        accessToken = json.optString("access_token");
        expiredIn = json.optInt("expires_in");
        refreshToken = json.optString("refresh_token");
        ownerId = json.optString("resource_owner_id");
    }
}
