/*
 * Gets user tokens from REST endpoints, either by email and password or by refresh token, and can
 * revoke them; each successful response is parsed into a Token, saved, then passed to the caller's
 * callback. The token JSON is kept in default shared preferences, encrypted with a 256-bit AES key
 * that is stored Base64-encoded in a private app file. createNewKeys must succeed before a token
 * is saved or read, because encryptString and decryptString return null while the key file is
 * missing. refreshTokenByAllMeansOrLogOut chains a refresh, then a new login with the stored
 * credentials, then a logout when that login gets a 401.
 */
package com.solsanor.gopro.model;

import android.support.v7.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solsanor.generic.utils.FileUtils;
import com.solsanor.gopro.Constants;
import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.api.GPRestAPI;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * tokenManager manage how token works and the storage.
 */
public class TokenManager {
    private static final String LOG_TAG = TokenManager.class.getSimpleName();
    /**
     * Name of the app-private key file, passed both to getFileStreamPath for existence checks and
     * to FileUtils for reading and writing the key.
     */
    private static String privateAlias = "privateAlias";

    /**
     * Refresh the token, falling back to the stored credentials and logging out on a 401.
     *
     * @param successCallback the callback to be notified at the end of the request
     */
    public static void refreshTokenByAllMeansOrLogOut(final SuccessCallback successCallback) {
        // The stored refresh token is tried first; only if that fails does this fall back to a
        // full login with the saved email and password.
        refreshToken(new TokenCallback() {
            @Override
            public void done(Token token, boolean success, Exception e, int statusCode) {
                if (success) {
                    successCallback.done(true, null);
                } else {
                    UserManager.getUserTokenWithCurrentCredential(new TokenCallback() {
                        @Override
                        public void done(Token token, boolean success, Exception e, int statusCode) {
                            if (success) {
                                successCallback.done(true, null);
                            } else {
                                // Only a 401 from the credential login clears the session. Other
                                // failures, including status 0 when no credentials are stored,
                                // leave the user logged in and only report the error.
                                if (statusCode == 401) {
                                    UserManager.getInstance().logout();
                                    successCallback.done(false, e);
                                } else {
                                    successCallback.done(false, e);
                                }
                            }
                        }
                    });
                }
            }

        });
    }

    /**
     * Refresh the token
     *
     * @param tokenCallback the callback to be notified at the end of the request
     */
    public static void refreshToken(final TokenCallback tokenCallback) {
        // Reads and decrypts the saved token; a missing key, a missing entry or data that cannot
        // be decoded all give null here.
        Token token = currentUserToken();

        if (token != null) {
            refreshToken(token.refreshToken, tokenCallback);
        } else {
            // With no saved token this fails at once without a request, passing status 0 and no
            // exception.
            tokenCallback.done(null, false, null, 0);
        }
    }

    /**
     * Refresh the token
     *
     * @param refreshCurrentToken the refresh token
     * @param tokenCallback       the callback to be notified at the end of the request
     */
    public static void refreshToken(String refreshCurrentToken, final TokenCallback tokenCallback) {
        try {
            JSONObject params = new JSONObject();
            params.put("refresh_token", refreshCurrentToken);

            GPRestAPI.post(Constants.URL_TOKEN_REFRESH, params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Log.d(LOG_TAG, "Response:" + statusCode);

                    // The body is decoded with the platform default charset before it is parsed as
                    // JSON.
                    String resultString = new String(response);

                    // Save Data
                    try {
                        // The token is saved before the callback runs, so a callback that calls
                        // currentUserToken gets the new token. A body that is not valid JSON falls
                        // into the catch below, with the HTTP status still reported.
                        Token token = new Token(new JSONObject(resultString));
                        saveUserToken(token);
                        tokenCallback.done(token, true, null, statusCode);
                    } catch (Exception e) {
                        tokenCallback.done(null, false, e, statusCode);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Exception ex = new Exception("Error getting videos", e);
                    ex.printStackTrace();
                    // The failure status is passed on so that callers can branch on it.
                    tokenCallback.done(null, false, ex, statusCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // Status 0 means no request was sent.
            tokenCallback.done(null, false, e, 0);
        }
    }

    /**
     * Asks the server to revoke the given access token. The stored token is left untouched, and
     * the callback learns only success or failure, not the status code.
     */
    public static void revokeToken(String accessToken, final SuccessCallback successCallback) {
        JSONObject params = new JSONObject();
        try {
            params.put("access_token", accessToken);
        } catch (JSONException e) {
            // The error is only printed, and the request below still goes out without the
            // parameter.
            e.printStackTrace();
        }
        GPRestAPI.post(Constants.URL_TOKEN_REVOKE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                successCallback.done(true, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Exception ex = new Exception("Error getting videos", e);
                ex.printStackTrace();
                successCallback.done(false, ex);
            }
        });
    }

    /**
     * Retrieve a token for a specific account
     *
     * @param email         email
     * @param password      password
     * @param tokenCallback the callback to be notified at the end of the request
     */
    public static void getUserToken(String email, String password, final TokenCallback tokenCallback) {
        // Email and password travel inside the URL rather than the body, so both must be
        // percent-encoded first.
        try {
            // URLEncoder encodes for forms; in a path a space is %20, as '+' stays a plus sign.
            email = URLEncoder.encode(email, "utf-8").replace("+", "%20");
            password = URLEncoder.encode(password, "utf-8").replace("+", "%20");

            String url = Constants.URL_TOKEN_AUTHORIZE.replace("{email}", email);
            url = url.replace("{password}", password);

            // The JSON body is empty because the credentials are carried only in the URL.
            JSONObject params = new JSONObject();
            GPRestAPI.post(url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    Log.d(LOG_TAG, "Response:" + statusCode);

                    String resultString = new String(response);

                    // Save Data
                    try {
                        Token token = new Token(new JSONObject(resultString));
                        // As in refreshToken, the token is saved before the callback runs, so a
                        // successful login replaces any stored token.
                        saveUserToken(token);
                        tokenCallback.done(token, true, null, statusCode);
                    } catch (Exception e) {
                        tokenCallback.done(null, false, e, statusCode);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Exception ex = new Exception("Error getting videos", e);
                    ex.printStackTrace();
                    // This status is how a 401 from the credential login reaches
                    // refreshTokenByAllMeansOrLogOut.
                    tokenCallback.done(null, false, ex, statusCode);
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Reached only if the UTF-8 charset is unsupported; it is reported with status 0.
            tokenCallback.done(null, false, e, 0);
        }
    }

    /**
     * Return the token associated to the current user.
     *
     * @return the current saved token
     */
    public static Token currentUserToken() {
        // Creates the key file if it is missing. The method returns null, without throwing, when
        // the key cannot be ensured, nothing is stored, decryption fails or the text is not JSON.
        if (createNewKeys()) {

            String json = PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).getString(Constants.PREFERENCES_USER_TOKEN, null);
            json = TokenManager.decryptString(json);
            if (json != null) {
                try {
                    return new Token(new JSONObject(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Store a token associated to an user account.
     *
     * @param token the token to save
     */
    public static void saveUserToken(Token token) {
        // Null means sign-out: the entry is removed, and no key is needed for that.
        if (token != null) {
            // If no key can be ensured, nothing is written and no error is raised. The full
            // response JSON is stored, so currentUserToken rebuilds every field from it.
            if (createNewKeys()) {
                PreferenceManager.getDefaultSharedPreferences(GoPro.getContext())
                        .edit().putString(Constants.PREFERENCES_USER_TOKEN, encryptString(token.json.toString())).apply();
            }
        } else {
            PreferenceManager.getDefaultSharedPreferences(GoPro.getContext())
                    .edit().remove(Constants.PREFERENCES_USER_TOKEN).apply();
        }
    }

    /**
     * Create a key to encrypt string with, unless one already exists.
     *
     * @return true if the key exists or has been correctly created.
     */
    public static boolean createNewKeys() {
        boolean done = false;

        File file = GoPro.getContext().getFileStreamPath(privateAlias);
        try {
            // An existing file is neither read nor checked; its presence alone counts as success.
            if (!file.exists()) {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(256);
                SecretKey secretKey = keyGen.generateKey();

                String keyToStore = Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT);
                // The result of the write becomes the return value.
                done = FileUtils.writeToFile(GoPro.getContext(), privateAlias, keyToStore);
            } else {
                done = true;
            }
        } catch (Exception e) {
            // Any failure while generating or writing the key is printed and returned as false.
            e.printStackTrace();
        }


        return done;
    }

    /**
     * Encrypt String.
     *
     * @param initialText the text to encrypt.
     * @return the encrypted string.
     */
    public static String encryptString(String initialText) {
        File file = GoPro.getContext().getFileStreamPath(privateAlias);
        // This does not create the key, so createNewKeys must run first; null input or a missing
        // key file gives null.
        if (initialText != null && file.exists()) {
            try {
                String key = FileUtils.readFromFile(GoPro.getContext(), privateAlias);

                byte[] encoded = Base64.decode(key, Base64.DEFAULT);
                SecretKey secretKey = new SecretKeySpec(encoded, "AES");

                // "AES" alone selects the provider's default mode and padding, and only the
                // ciphertext is stored. decryptString must therefore use the same transformation
                // string, and a mode that needs an IV would also need that IV stored.
                Cipher input = Cipher.getInstance("AES");
                input.init(Cipher.ENCRYPT_MODE, secretKey);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
                cipherOutputStream.write(initialText.getBytes("UTF-8"));
                // Closing flushes the final padded block into outputStream, so the bytes must not
                // be read before this.
                cipherOutputStream.close();

                byte[] result = outputStream.toByteArray();
                // Base64.DEFAULT inserts line breaks, which the Base64.decode call in
                // decryptString accepts.
                return Base64.encodeToString(result, Base64.DEFAULT);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Decrypt String.
     *
     * @param encryptedText the text to decrypt.
     * @return the decrypted string.
     */
    public static String decryptString(String encryptedText) {
        File file = GoPro.getContext().getFileStreamPath(privateAlias);
        if (encryptedText != null && file.exists()) {
            try {
                String key = FileUtils.readFromFile(GoPro.getContext(), privateAlias);

                byte[] encoded = Base64.decode(key, Base64.DEFAULT);
                SecretKey secretKey = new SecretKeySpec(encoded, "AES");

                Cipher output = Cipher.getInstance("AES");
                output.init(Cipher.DECRYPT_MODE, secretKey);

                // Reverses encryptString: Base64 text becomes ciphertext bytes, which are then
                // read through the cipher.
                CipherInputStream cipherInputStream = new CipherInputStream(
                        new ByteArrayInputStream(Base64.decode(encryptedText, Base64.DEFAULT)), output);
                // The plaintext length is not known in advance, so bytes are collected one at a
                // time and then copied into an array.
                ArrayList<Byte> values = new ArrayList<>();
                int nextByte;
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }

                byte[] bytes = new byte[values.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = values.get(i);
                }

                // Return String
                return new String(bytes, 0, bytes.length, "UTF-8");
            } catch (Exception e) {
                // Any failure gives null, which currentUserToken treats as having no token.
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Callback used when a token is retrieved.
     */
    public interface TokenCallback {
        /**
         * In this class success is true only together with a non-null token, and statusCode is 0
         * when no HTTP exchange took place.
         */
        void done(Token token, boolean success, Exception e, int statusCode);
    }

    /**
     * Callback used to return if a request succeeded
     */
    public interface SuccessCallback {
        /**
         * e is null on success and can also be null on failure, for example when no credentials
         * are stored.
         */
        void done(boolean success, Exception e);
    }
}
