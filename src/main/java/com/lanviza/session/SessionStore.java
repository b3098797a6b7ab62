/*
 * Loads and saves session settings in a private SharedPreferences file. The constructor reads the
 * project, build and endpoint from a server JSON response. It restores saved options only if they
 * were stored for the same build, and overwrites options and credentials when the response carries
 * them. Previous session tokens are stored under a key that includes the session id, and
 * consumePreviousSessionToken reads and removes them in one call. Every write uses commit(), so it
 * completes before the method returns.
 */
package com.lanviza.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.library.http.RequestParams;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.network.api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionStore {

    public static final String PREFERENCES_NAME = "lanviza.preferences";
    private final SharedPreferences prefs;

    private final int buildId;
    private final int projectId;
    private final String serverEndpoint;
    private final String appToken;

    private String options;
    private int testerId = 0;
    private String secret = "";
    private static final String SESSION_FILE_NAME = "lanviza_session.json";

    public SessionStore(Context context, JSONObject jsonResponse, String token) throws JSONException {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // A missing "project" or "build" becomes -1, and a missing endpoint becomes "". Only the
        // "options" and "credentials" reads below can make the constructor throw JSONException.
        projectId = jsonResponse.optInt("project", -1);
        buildId = jsonResponse.optInt("build", -1);
        serverEndpoint = jsonResponse.optString("serverEndpoint", "");

        this.appToken = token;

        // loadOptions compares against buildId, so this call must stay after buildId is assigned;
        // otherwise it would compare against 0.
        options = loadOptions();

        // Options in the response always win and are saved with the current build. Without them
        // the stored options are removed, but the value loaded above is kept in memory for this
        // instance.
        if (jsonResponse.has("options")) {
            String newOptions = jsonResponse.getString("options");
            options = newOptions;
            saveOptions(newOptions);
        } else {
            clearOptions();
        }

        // The stored tester id is the fallback. The secret is not read from preferences and stays
        // "" unless the response includes credentials.
        this.testerId = prefs.getInt("testerId", 0);
        if (jsonResponse.has("credentials")) {
            JSONObject credentials = jsonResponse.getJSONObject("credentials");
            testerId = credentials.getInt("testerId");
            secret = credentials.getString("secret");
            saveCredentials(testerId, secret);
        }
    }

    private String loadOptions() {
        SharedPreferences prefs = getPrefs();
        int savedBuildId = prefs.getInt("buildId", -1);
        // The -1 check rejects the case where nothing was saved. For example, saved 12 and current
        // 12 returns the stored options, while saved 11 and current 12 returns "".
        if (savedBuildId != -1 && savedBuildId == buildId) {
            // same build is used
            return prefs.getString("options", "");
        } else {
            return "";
        }
    }

    private SharedPreferences getPrefs() {
        return prefs;
    }

    public void saveCredentials(int testerId, String secret) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("testerId", testerId);
        editor.putString("secret", secret);
        editor.commit();
    }

    public int getBuildId() {
        return buildId;
    }

    public void saveOptions(String options) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("options", options);
        editor.putInt("buildId", buildId);
        editor.commit();
    }

    public int getProjectId() {
        return projectId;
    }

    public String getSecret() {
        return secret;
    }

    public String getServerEndpoint() {
        return serverEndpoint;
    }

    public int getTesterId() {
        return testerId;
    }

    public int getSavedBuildId() {
        return getPrefs().getInt("buildId", -1);
    }

    public void clearOptions() {
        getPrefs().edit().remove("options").commit();
    }

    /**
     * Because it reads and then removes, a second call with the same session id returns null. A
     * null session id uses the plain key with no suffix.
     */
    public String consumePreviousSessionToken(String sessionId) {
        String key;
        if (sessionId != null) {
            key = "previousSessionToken"+sessionId;
        } else {
            key = "previousSessionToken";
        }
        String token = getPrefs().getString(key, null);
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        editor.commit();
        return token;
    }

    /**
     * Sends the current epoch milliseconds as the end time through a new ApiClient built from the
     * app token. The result of the request is not checked here.
     */
    public void sendSessionEnd(String previousToken) {
        ApiClient httpClient = new ApiClient(appToken);
        RequestParams body = new RequestParams();
        body.put("sessionToken", previousToken);
        body.put("endTime", String.valueOf(System.currentTimeMillis()));
        httpClient.endSession(body, new ResponseHandler());
    }

    public boolean hasOption(String option) {
        String options = getOptions();
        // Options are a comma-separated list matched exactly, with no trimming. For "a,b", the
        // option "b" matches, but in "a, b" only " b" would. An empty options string splits into
        // one empty entry.
        String[] optionsList = options.split(",");
        if (optionsList != null) {
            for (int i=0; i<optionsList.length; i++) {
                if (optionsList[i].equals(option)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getOptions() {
        return options;
    }

    public String getAppToken() {
        return appToken;
    }

    public void savePreviousSessionToken(String previousSessionToken, String sessionId) {
        String key;
        if (sessionId != null) {
            key = "previousSessionToken"+sessionId;
        } else {
            key = "previousSessionToken";
        }
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, previousSessionToken);
        editor.commit();
    }

    /**
     * Writes only the build id and leaves the stored options in place, so options saved under
     * another build would then pass the build check in loadOptions.
     */
    public void saveBuildId(int buildId) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("buildId", buildId);
        editor.commit();
    }
}
