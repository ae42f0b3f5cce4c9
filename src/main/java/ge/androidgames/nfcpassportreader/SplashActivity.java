/*
 * Startup screen with no layout: loads the saved language from the "Settings" preferences into
 * Constants, applies it as the locale, and then starts MainActivity with no transition animation.
 */
package ge.androidgames.nfcpassportreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        SharedPreferences sharedPreferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        Constants.CURRENT_LANGUAGE =  sharedPreferences.getString("Language", "");
        Tools.setLocale(this, Constants.CURRENT_LANGUAGE);

        Intent intent = new Intent (this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        // Finishing here keeps the splash out of the back stack, so pressing back from
        // MainActivity does not return to it.
        finish();
    }
}
