/*
 * Stand-in for the lockscreen library's PIN screen (not served by a registry). Started with
 * getIntent(context, true) it sets a PIN; started plainly it asks for the PIN that was set. It
 * finishes with RESULT_OK when the PIN is set or right, stays open when it is wrong, and gives
 * RESULT_FIRST_USER on back. The PIN is kept in its own preferences.
 */
package com.amirarcane.lockscreen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EnterPinActivity extends Activity {

    private static final String EXTRA_SET_PIN = "set_pin", PREFERENCES = "pin_lock", KEY_PIN = "pin";

    private TextView title;
    private EditText pinField;

    public static Intent getIntent(Context context, boolean setPin) {
        return new Intent(context, EnterPinActivity.class).putExtra(EXTRA_SET_PIN, setPin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean setPin = getIntent().getBooleanExtra(EXTRA_SET_PIN, false);
        title = new TextView(this);
        title.setText(setPin ? "Set a PIN of 4 digits" : "Enter your PIN");
        pinField = new EditText(this);
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPin(pinField.getText().toString(), setPin);
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(title);
        layout.addView(pinField);
        layout.addView(ok);
        setContentView(layout);
    }

    private void onPin(String pin, boolean setPin) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (setPin && pin.matches("\\d{4}")) {
            preferences.edit().putString(KEY_PIN, pin).commit();
        } else if (setPin || !pin.equals(preferences.getString(KEY_PIN, null))) {
            title.setText(setPin ? "The PIN must have 4 digits" : "Wrong PIN");
            pinField.setText("");
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_FIRST_USER);
        finish();
    }
}
