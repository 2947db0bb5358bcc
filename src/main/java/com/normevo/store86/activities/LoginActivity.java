/*
 * Collects credentials, sends them to the service as request 8 and waits for the reply on its own
 * Messenger. login builds the request; ReplyHandler hides the spinner and either returns a result
 * to the caller and finishes, or shows the reply's message and stays for another try.
 */
package com.normevo.store86.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.EditText;

import com.normevo.store86.R;

/**
 * Logs the customer in with email and password, or as a guest when "is_guest_login" allows it.
 * On success the result carries "login" = 10.
 */
public class LoginActivity extends ActivityRequestSender {

    private EditText emailInput;
    private EditText passwordInput;
    private View progressBar;
    /**
     * The handler is created with the activity on the main thread, so replies are handled there
     * and may touch views.
     */
    private final Messenger messenger = new Messenger(new ReplyHandler());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailInput = (EditText) findViewById(R.id.login_email_edittext);
        passwordInput = (EditText) findViewById(R.id.login_password_edittext);
        progressBar = findViewById(R.id.login_progressBar);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(false);
            }
        });
        View guestButton = findViewById(R.id.login_guest_button);
        // Hidden unless the caller sets is_guest_login; the listener is attached either way.
        guestButton.setVisibility(getIntent().getBooleanExtra("is_guest_login", false) ? View.VISIBLE : View.GONE);
        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(true);
            }
        });
    }

    private void login(boolean guest) {
        progressBar.setVisibility(View.VISIBLE);
        Bundle data = new Bundle();
        data.putString("TAG", getString(R.string.tag_login));
        data.putBoolean("is_guest_login", guest);
        // The email is trimmed, while the password is sent exactly as typed.
        data.putString("email", emailInput.getText().toString().trim());
        data.putString("password", passwordInput.getText().toString());
        sendRequest(8, data, messenger);
    }

    @SuppressLint("HandlerLeak")
    private class ReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.GONE);
            Bundle b = msg.getData();
            // Both the request status and the logged-in flag must be true; a successful request
            // that does not log the user in still ends in a message.
            if (b.getBoolean("REQUEST_STATUS") && b.getBoolean(getString(R.string.is_user_loged_in))) {
                setResult(RESULT_OK, new Intent().putExtra("login", 10));
                finish();
            } else {
                // getString with a default gives error_msg when the reply has no message.
                showMessage(b.getString(getString(R.string.message), getString(R.string.error_msg)));
            }
        }
    }
}
