/*
 * Drives the splash, login, forgot-password and main screens under Robolectric against the test
 * server, which setUp resets before each test. Static helpers read the latest alert's text, take
 * the class of the next started activity, sign in through the real login form, and rebuild
 * AppManager as a new process would. After a click, a test spins the main looper with idleUntil
 * until the server's reply shows up as an alert, a closed dialog or a finishing screen. Saved
 * login state is then checked across restarts.
 */
package com.fenvorio.driver2v.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.TestServer;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: the splash screen, login, forgot password and the saved session. */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    @Before
    public void setUp() {
        // Resets the server data and the per-process local broadcasts, so each test starts from
        // the same state.
        TestServer.start();
    }

    /** The text of the custom_dialog alert on screen, or null. */
    public static String alertMessage() {
        // Null when no dialog was shown, when the latest one is closed, or when it has no
        // messageTxt view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.messageTxt);
        return message == null ? null : message.getText().toString();
    }

    public static String nextActivity(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so a second call for the same
        // start gets null.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Signs in through the login screen, so the server knows this device. */
    public static void signIn(String email, String password) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.email_et.setText(email);
        login.pass_et.setText(password);
        login.button_login.performClick();
        // Idles the main looper for up to 10 seconds until the login screen finishes after the
        // server's reply, and fails the test otherwise.
        TestServer.idleUntil(login::isFinishing);
    }

    /** A new process: the application reads the saved state again. */
    public static void restart() {
        // Activities set up after this see only what was saved.
        AppManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void splashOffersSignUpAndLoginAndLoginBackReturns() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Sign-up opens the docUrl page with a VIEW intent, not an in-app screen.
        splash.findViewById(R.id.btnSignUp).performClick();
        Intent signUp = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, signUp.getAction());
        assertEquals(AppHttpClient.docUrl, signUp.getDataString());

        splash.findViewById(R.id.btnLogin).performClick();
        // The sign-up intent was already taken from the queue above, so this reads the login
        // start.
        assertEquals(LoginActivity.class.getName(), nextActivity(splash));

        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Back on the login screen starts the splash screen and finishes the login screen.
        login.onBackPressed();
        assertEquals(SplashActivity.class.getName(), nextActivity(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordAlertsAndStaysRightOneOpensMainScreen() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.email_et.setText("anna@driver.example");
        login.pass_et.setText("not-her-pass");
        login.button_login.performClick();
        // The wrong password brings the user-not-found alert; the screen stays, starts nothing and
        // leaves the driver signed out.
        TestServer.idleUntil(() -> alertMessage() != null);
        assertEquals(login.getString(R.string.txt_user_not_found), alertMessage());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(AppManager.getInstance().isLoggedIn);

        // A second attempt on the same screen: the server accepts this password, and its record
        // for the email gives the id 17.
        login.pass_et.setText("anna-pass");
        login.button_login.performClick();
        TestServer.idleUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextActivity(login));
        assertEquals("17", AppManager.getInstance().userId);
    }

    @Test
    public void savedDetailsFillTheFormOnlyWhileChecked() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.email_et.setText("anna@driver.example");
        login.pass_et.setText("anna-pass");
        // With save details checked, the email and password are kept for the next start.
        login.save_details_chb.setChecked(true);
        login.button_login.performClick();
        TestServer.idleUntil(login::isFinishing);

        // After a restart, the form comes back filled from the saved details with the box checked.
        restart();
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("anna@driver.example", again.email_et.getText().toString());
        assertEquals("anna-pass", again.pass_et.getText().toString());
        assertTrue(again.save_details_chb.isChecked());
        // Signing in with the box unchecked must clear the saved details, so the third start shows
        // empty fields and an unchecked box.
        again.save_details_chb.setChecked(false);
        again.button_login.performClick();
        TestServer.idleUntil(again::isFinishing);

        restart();
        LoginActivity third = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("", third.email_et.getText().toString());
        assertEquals("", third.pass_et.getText().toString());
        assertFalse(third.save_details_chb.isChecked());
    }

    @Test
    public void forgotPasswordWantsAKnownEmailThenSendsAndCloses() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The intent that login started is handed to the new activity, so it starts as it would
        // from the login screen.
        login.findViewById(R.id.forgotPassTxt).performClick();
        Intent forgot = shadowOf(login).getNextStartedActivity();
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class, forgot).setup().get();

        // An empty email is turned down with a toast and the screen stays open.
        activity.findViewById(R.id.btnSend).performClick();
        assertEquals("Enter email", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.email_et)).setText("nobody@driver.example");
        activity.findViewById(R.id.btnSend).performClick();
        // An unknown email: waits until the latest dialog closes after the reply, and the screen
        // stays open.
        TestServer.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.email_et)).setText("anna@driver.example");
        activity.findViewById(R.id.btnSend).performClick();
        // A known email is sent and the screen closes.
        TestServer.idleUntil(activity::isFinishing);
    }

    @Test
    public void signedInDriverSkipsSplashUntilSignOut() {
        // Signing in saves the session, so after a restart the splash screen goes straight to the
        // main screen and finishes.
        signIn("anna@driver.example", "anna-pass");
        restart();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(MainActivity.class.getName(), nextActivity(splash));
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.signOut, 0);
        assertEquals(SplashActivity.class.getName(), nextActivity(main));
        assertTrue(main.isFinishing());

        // After sign-out and another restart, the splash screen stays with its login button and
        // the driver is signed out.
        restart();
        SplashActivity after = Robolectric.setupActivity(SplashActivity.class);
        assertFalse(after.isFinishing());
        assertNotNull(after.findViewById(R.id.btnLogin));
        assertFalse(AppManager.getInstance().isLoggedIn);
    }
}
