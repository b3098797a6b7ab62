/*
 * Lets the user request a password reset by email: the send button checks that the email field is
 * not empty, then shows progress and passes the text to AppHttpClient's forgotPassword call,
 * closing the screen once the server answers.
 */
package com.fenvorio.driver2v.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvorio.driver2v.R;
import com.fenvorio.driver2v.helpers.AppHttpClient;

public class ForgotPasswordActivity extends Activity {

	private EditText email_et;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		initViews();
	}

	private void initViews() {
		email_et = (EditText) findViewById(R.id.email_et);

	}

	public void sendBtnClicked(View v) {
		if (email_et.getText().length() == 0) {

			Toast.makeText(this, "Enter email", Toast.LENGTH_SHORT).show();

		} else

			AppHttpClient.getInstance().showProgress(this)
					.forgotPassword(email_et.getText().toString(), new AppHttpClient.Callback() {

						@Override
						public void onCompleted(int statusCode, String response) {
							// Only status 200 closes the screen; any other status leaves it open
							// so the user can try again.
							if (statusCode == 200)
								finish();
						}
					});

	}

}
