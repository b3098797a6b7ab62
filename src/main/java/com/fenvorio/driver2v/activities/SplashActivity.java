package com.fenvorio.driver2v.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.AppManager;

/**
 * The launcher: a signed-in driver goes straight on to MainActivity, anyone else may log in or
 * open the sign-up page.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved sign-in skips this screen, and finishing it keeps back from returning here.
        if (AppManager.getInstance().isLoggedIn) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
    }

    // LoginActivity's back starts this screen again, so this one closes.
    public void loginBtnClicked(View v) {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Sign-up happens in the browser at docUrl, outside the app.
     */
    public void signUpBtnClicked(View v) {
        AppManager.getInstance().openUrl(this, AppHttpClient.docUrl);
    }
}
