/*
 * Tests the encrypted token store and the recovery path UserManager takes when the user's video
 * list is answered with a 401. setUp and tearDown both log out, and tearDown restores a
 * 3600-second token lifetime, so a test that shortens it does not affect the next.
 * listWithExpiredToken sets up one of three states: stored password spoiled, server tokens
 * forgotten, or both. It then asks MyVideoManager for the first page. The three tests map those
 * states to a refreshed token, a fresh sign-in, and a logout. The liked-cache test alternates a
 * server sync with a like on the server, to show the cache takes the server's value each round.
 */
package com.solsanor.gopro.model;

import android.support.v7.preference.PreferenceManager;

import com.solsanor.generic.utils.FileUtils;
import com.solsanor.gopro.GoPro;
import com.solsanor.gopro.TestSupport;
import com.solsanor.gopro.stubserver.StubServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The account rules: the token store (AES key in a private file); what a 401 on the user's videos
 * leads to (a refreshed token, else a new sign-in with the stored credentials, else a logout); the
 * liked-videos cache following the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    /**
     * Kept so tests can change the token lifetime and reset the server.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // UserManager is a shared instance, so logging out clears any user left by an earlier
        // test.
        UserManager.getInstance().logout();
    }

    @After
    public void tearDown() {
        server.setTokenLifetimeSeconds(3600);
        UserManager.getInstance().logout();
    }

    @Test
    public void encryptDecryptRoundTripWithKeptKey() {
        // Before any key has been created, encryption returns null.
        assertNull(TokenManager.encryptString("secret"));
        assertTrue(TokenManager.createNewKeys());
        // The key is read from the private file so the second createNewKeys call can be shown to
        // keep it.
        String key = FileUtils.readFromFile(GoPro.getContext(), "privateAlias");
        // The non-ASCII character checks that the round trip keeps characters beyond ASCII.
        String encrypted = TokenManager.encryptString("secret é");
        assertNotEquals("secret é", encrypted);
        assertEquals("secret é", TokenManager.decryptString(encrypted));
        // With a key already present, createNewKeys still returns true and leaves the stored key
        // unchanged.
        assertTrue(TokenManager.createNewKeys());
        assertEquals(key, FileUtils.readFromFile(GoPro.getContext(), "privateAlias"));
    }

    /**
     * Signs u1 in with an already expired token, optionally spoils the stored password or makes
     * the server forget the tokens, then loads My media's first page: the ids, or null for none.
     */
    private ArrayList<String> listWithExpiredToken(boolean spoilPassword, boolean forgetTokens) throws Exception {
        // A lifetime of 0 makes the token from this sign-in already expired; restoring 3600 lets a
        // refreshed or new token stay valid for the list request.
        server.setTokenLifetimeSeconds(0);
        TestSupport.signIn();
        server.setTokenLifetimeSeconds(3600);
        if (spoilPassword) {
            // The stored credential is overwritten with the encryption of another password, so
            // signing in again with it is refused.
            PreferenceManager.getDefaultSharedPreferences(GoPro.getContext()).edit()
                    .putString("preferences_user", TokenManager.encryptString("changed")).apply();
        }
        if (forgetTokens) {
            server.reset();
        }
        final ArrayList<String> ids = new ArrayList<>();
        final boolean[] done = {false};
        new MyVideoManager().getContent("", 0, (objects, e) -> {
            // objects may be null on failure; it is treated as empty so done is still set.
            for (Object video : objects != null ? objects : new ArrayList<>()) {
                ids.add(((Video) video).getId());
            }
            done[0] = true;
        });
        assertTrue(TestSupport.await(() -> done[0]));
        // An empty result becomes null so a test can assert that nothing was listed.
        return ids.isEmpty() ? null : ids;
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        // With the password spoiled but the tokens still known, the refresh alone recovers the
        // five videos.
        assertEquals(5, listWithExpiredToken(true, false).size());
        assertTrue(UserManager.getInstance().isUserLoggedIn);
    }

    @Test
    public void unknownRefreshTokenSignsInAgainWithStoredCredentials() throws Exception {
        assertEquals(5, listWithExpiredToken(false, true).size());
        assertTrue(UserManager.getInstance().isUserLoggedIn);
    }

    @Test
    public void refusedCredentialsLogOut() throws Exception {
        // With both recovery paths failing, the user ends up signed out with no token and no user
        // id.
        assertNull(listWithExpiredToken(true, true));
        assertFalse(UserManager.getInstance().isUserLoggedIn);
        assertNull(TokenManager.currentUserToken());
        assertNull(UserManager.getInstance().getUserId());
    }

    @Test
    public void likedCacheTakesTheServersAnswer() {
        final boolean[] done = {false};
        UserManager user = UserManager.getInstance();
        user.login("demo@example.com", "demo1234", (token, success, e, status) -> done[0] = success);
        assertTrue(TestSupport.await(() -> done[0]));
        // The cache is marked liked locally first, so the first sync reading false shows the
        // server's answer replacing the local one; after likeAVideo the next round expects true.
        user.modifyLikedVideo("k03", true);
        for (boolean liked : new boolean[]{false, true}) {
            done[0] = false;
            user.synchUserLikeValueFromServer("k03", () -> done[0] = true);
            assertTrue(TestSupport.await(() -> done[0]));
            assertEquals(liked, user.isVideoLiked("k03"));
            done[0] = false;
            StatManager.getInstance().likeAVideo("k03", () -> done[0] = true);
            assertTrue(TestSupport.await(() -> done[0]));
        }
        user.modifyLikedVideo("k03", false);
        assertFalse(user.isVideoLiked("k03"));
    }
}
