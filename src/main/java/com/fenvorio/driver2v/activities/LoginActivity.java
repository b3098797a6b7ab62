/*
 * Signs a user in. On start it fills the email, password and checkbox from values held on
 * AppManager. The login button first stores or clears those details according to the checkbox,
 * then sends the credentials through AppHttpClient. A response containing "OK" marks the user as
 * logged in, saves that state and opens MainActivity; any other response shows an alert. Back goes
 * to the splash screen.
 */
package com.fenvorio.driver2v.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.helpers.AppHttpClient;
import com.fenvorio.driver2v.helpers.AppManager;

public class LoginActivity extends Activity {

	public EditText email_et, pass_et;
	public CheckBox save_details_chb;
	public Button button_login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initViews();

		email_et.setText(AppManager.getInstance().username);
		pass_et.setText(AppManager.getInstance().password);
		save_details_chb.setChecked(AppManager.getInstance().saveDetails);

	}

	private void initViews() {
		save_details_chb = (CheckBox) findViewById(R.id.save_details_chb);
		button_login = (Button) findViewById(R.id.button_login);
		email_et = (EditText) findViewById(R.id.email_et);
		pass_et = (EditText) findViewById(R.id.pass_et);

	}

	public void forgotPassBtnClicked(View v) {
		startActivity(new Intent(this, ForgotPasswordActivity.class));
	}

	public void loginBtnClicked(View v) {
		// Details are stored or cleared before the request is sent, so this happens even if the
		// login then fails.
		if (save_details_chb.isChecked()) {

			AppManager.getInstance().password = pass_et.getText().toString();
			AppManager.getInstance().username = email_et.getText().toString();
			AppManager.getInstance().saveDetails = true;
			AppManager.getInstance().save();

		} else {

			AppManager.getInstance().password = "";
			AppManager.getInstance().username = "";
			AppManager.getInstance().saveDetails = false;
			AppManager.getInstance().save();
		}

		AppHttpClient.getInstance().showProgress(this)
				.login(email_et.getText().toString(), pass_et.getText().toString(), new AppHttpClient.Callback() {

					@Override
					public void onCompleted(int statusCode, String response) {
						// Success is judged only by the response text: the status code is ignored,
						// so any response containing "OK" counts as a login.
						if (response.contains("OK")) {
							// the user id is made of the digits in the response
							AppManager.getInstance().userId = response.replaceAll("[\\D]", "");
							AppManager.getInstance().isLoggedIn = true;
							AppManager.getInstance().save();
							Log.d("Rub", "UserId: " + AppManager.getInstance().userId);
							startActivity(new Intent(LoginActivity.this, MainActivity.class));
							finish();
						} else
							AppManager.getInstance().showAlert(LoginActivity.this,
									getString(R.string.txt_user_not_found));

					}
				});

	}

	@Override
	public void onBackPressed() {
		// Back opens the splash screen and finishes this activity.
		startActivity(new Intent(this, SplashActivity.class));
		finish();
	}

}
