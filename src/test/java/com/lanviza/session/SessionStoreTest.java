/*
 * Checks how SessionStore keeps parts of a server reply in saved storage: options per build,
 * credentials, one-use previous session tokens, and the session-end request to a stub server. Each
 * store() call makes a new SessionStore on the same application, so a later call sees what an
 * earlier one saved.
 */
package com.lanviza.session;

import com.fenvorio.driver2v.BuildConfig;
import com.fenvorio.driver2v.TestServer;
import com.lanviza.stubserver.SessionServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {

    private static SessionStore store(String reply) throws JSONException {
        // The reply text is parsed by org.json, which accepts the unquoted keys and single-quoted
        // strings used in these tests.
        return new SessionStore(RuntimeEnvironment.getApplication(), new JSONObject(reply), "app-token");
    }

    @Test
    public void optionsAreKeptPerBuildAndDroppedWhenTheReplyHasNone() throws JSONException {
        assertEquals("a,b", store("{build: 5, options: 'a,b'}").getOptions());
        // With the same build and no options, the next store still returns the saved "a,b", but
        // the one after that returns "", so the saved value is served once more and then dropped.
        assertEquals("a,b", store("{build: 5}").getOptions());
        assertEquals("", store("{build: 5}").getOptions());

        store("{build: 5, options: 'c'}");
        // Options saved for build 5 are not returned for build 6.
        assertEquals("", store("{build: 6}").getOptions());
    }

    @Test
    public void hasOptionMatchesWholeNames() throws JSONException {
        SessionStore store = store("{options: 'record,autoupdate'}");
        assertTrue(store.hasOption("autoupdate"));
        assertFalse(store.hasOption("auto"));
        // Matching is by whole comma-separated names, so neither a prefix nor the full list string
        // matches.
        assertFalse(store.hasOption("record,autoupdate"));
    }

    @Test
    public void credentialsAreSavedAndTheTesterIdReadBack() throws JSONException {
        SessionStore first = store("{credentials: {testerId: 7, secret: 's3'}}");
        assertEquals(7, first.getTesterId());
        assertEquals("s3", first.getSecret());

        // The tester id stays saved from the earlier reply, while the secret is not kept, and
        // absent fields fall back to -1 and "".
        SessionStore later = store("{}");
        assertEquals(7, later.getTesterId());
        assertEquals("", later.getSecret());
        assertEquals(-1, later.getProjectId());
        assertEquals("", later.getServerEndpoint());
    }

    @Test
    public void previousSessionTokensAreReadOnce() throws JSONException {
        SessionStore store = store("{}");
        store.savePreviousSessionToken("t1", "s1");
        store.savePreviousSessionToken("t0", null);
        // Tokens are keyed by session id: a different id gets null, each read removes the token,
        // and a null id is a key of its own.
        assertNull(store.consumePreviousSessionToken("s2"));
        assertEquals("t1", store.consumePreviousSessionToken("s1"));
        assertNull(store.consumePreviousSessionToken("s1"));
        assertEquals("t0", store.consumePreviousSessionToken(null));
    }

    @Test
    public void sendSessionEndReachesTheServer() throws Exception {
        // The stub server listens on the host of the build's server URL, so the store's request
        // reaches it.
        SessionServer.start(URI.create(BuildConfig.SERVER_URL).getHost());
        long before = System.currentTimeMillis();
        // The current time makes the token unique, so find() can pick out this request among the
        // sessions recorded.
        String token = "previous-" + before;

        store("{}").sendSessionEnd(token);
        // The request is sent in the background, so the test waits until the server has recorded
        // it.
        TestServer.idleUntil(() -> find(token) != null);
        Map<String, String> session = find(token);
        assertEquals("app-token", session.get("appToken"));
        assertTrue(Long.parseLong(session.get("endTime")) >= before);
    }

    /**
     * Linear search over recorded sessions; returns null when none match, which also serves as the
     * wait condition.
     */
    private static Map<String, String> find(String sessionToken) {
        for (Map<String, String> session : SessionServer.sessions()) {
            if (sessionToken.equals(session.get("sessionToken"))) {
                return session;
            }
        }
        return null;
    }
}
