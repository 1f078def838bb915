// Stand-in for ParseUI's ParseLoginDispatchActivity: a plain sign-in screen, then the target activity.
package com.parse.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

// Views are found by tag: "email", "password", "name", "login", "signup", "error".
public abstract class ParseLoginDispatchActivity extends Activity {
    private static final int TARGET_REQUEST = 1;

    private EditText email;
    private EditText password;
    private EditText name;
    private TextView error;

    protected abstract Class<?> getTargetClass();

    /**
     * The email form is built in this activity itself, with no Facebook or Twitter option, where
     * ParseUI starts its separate login activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ParseUser.getCurrentUser() != null) {
            startTarget();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        email = addField(layout, "Email", "email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = addField(layout, "Password", "password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        name = addField(layout, "Name", "name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        addButton(layout, "Log in", "login").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logIn();
            }
        });
        addButton(layout, "Sign up", "signup").setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signUp();
            }
        });
        error = new TextView(this);
        error.setTag("error");
        layout.addView(error);
        setContentView(layout);
    }

    private EditText addField(LinearLayout layout, String hint, String tag, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setTag(tag);
        field.setInputType(inputType);
        layout.addView(field);
        return field;
    }

    private Button addButton(LinearLayout layout, String text, String tag) {
        Button button = new Button(this);
        button.setText(text);
        button.setTag(tag);
        layout.addView(button);
        return button;
    }

    private boolean checkFields() {
        if (email.getText().toString().trim().isEmpty() || password.getText().toString().isEmpty()) {
            showError("Please enter your email and password.");
            return false;
        }
        error.setText("");
        return true;
    }

    private void logIn() {
        if (!checkFields())
            return;
        ParseUser.logInInBackground(email.getText().toString().trim(), password.getText().toString(), new LogInCallback() {
            public void done(ParseUser user, ParseException e) {
                if (user != null)
                    startTarget();
                else
                    showError(e.getMessage());
            }
        });
    }

    private void signUp() {
        if (!checkFields())
            return;
        ParseUser user = new ParseUser();
        user.setUsername(email.getText().toString().trim());
        user.setEmail(email.getText().toString().trim());
        user.setPassword(password.getText().toString());
        user.put("name", name.getText().toString().trim());
        user.signUpInBackground(new SignUpCallback() {
            public void done(ParseException e) {
                if (e == null)
                    startTarget();
                else
                    showError(e.getMessage());
            }
        });
    }

    private void showError(String message) {
        error.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void startTarget() {
        startActivityForResult(new Intent(this, getTargetClass()), TARGET_REQUEST);
    }

    /**
     * Only the target's result is passed on; there is no separate login activity result to handle.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TARGET_REQUEST) {
            setResult(resultCode);
            finish();
        }
    }
}
