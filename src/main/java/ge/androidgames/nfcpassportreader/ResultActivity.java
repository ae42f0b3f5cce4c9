/*
 * Shows identity-document fields passed as string extras in the launching intent, a photo passed
 * as a Bitmap extra, and a Base64 signature image taken from default shared preferences under
 * "imagePreferance". onCreate reads that preference key and then deletes it, so afterwards the
 * signature lives only in bitmapBase64 and in the saved instance state. The save button opens the
 * PIN screen for a result. On RESULT_OK, onActivityResult calls saveIDcard, which fills the shared
 * static IDcard and hands it to SaveData to insert through DBHelper. A successful insert records
 * the document code in the "Settings" preferences and in Constants, then shows a dialog through
 * sweetAlert.
 */
package ge.androidgames.nfcpassportreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.amirarcane.lockscreen.activity.EnterPinActivity;

import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

public class ResultActivity extends AppCompatActivity {

    Button backButton, saveButton;
    /**
     * Base64 signature image, shown in signature_photo and stored with the card; it comes from
     * preferences on first creation or from the saved state after recreation.
     */
    String bitmapBase64;
    /**
     * These keys must match the extra names the sender uses exactly as written, including the
     * value of KEY_DATE_OF_EXPIRY.
     */
    public static final String KEY_FULL_NAME = "fullName";
    public static final String KEY_FIRST_NAME = "firstName";
    public static final String KEY_LAST_NAME = "lastName";
    public static final String KEY_DATE_OF_BIRTH = "dateOfBirth";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_DOCUMENT_NUMBER = "documentNumber";
    public static final String KEY_PERSONAL_NUMBER = "personalNumber";
    public static final String KEY_SIGNATURE_BASE64 = "signatureBase64";
    public static final String KEY_PHOTO_BASE64 = "photoBase64";
    public static final String KEY_ISSUER = "issuer";
    public static final String KEY_ISSUANCE_DATE = "issuanceDate";
    public static final String KEY_DATE_OF_EXPIRY = "dateOfExpry";
    public static final String KEY_DOCUMENT_CODE = "documentCode";
    public static final String KEY_STATE = "state";
    public static final String KEY_CITY = "city";
    public static final String KEY_NATIONALITY = "nationality";
    public static final String KEY_PHOTO = "photo";
    ProgressBar progressBar;
    /**
     * Marks the PIN screen's result so onActivityResult handles only that request.
     */
    private static final int REQUEST_CODE = 123;
    /**
     * Static, so every instance shares one card object; saveIDcard overwrites all of its fields on
     * each save, and SaveData reads fullName from here.
     */
    public static final IDcard idcard = new IDcard();
    /**
     * Last dialog created by sweetAlert, kept so that a new alert is not stacked over one that is
     * still showing.
     */
    private SweetAlertDialog sweetAlertDialog = null;

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The locale is applied before setContentView so that the inflated layout picks up strings
        // in the chosen language.
        Tools.setLocale(this, Constants.CURRENT_LANGUAGE);
        setContentView(R.layout.activity_result);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Utils.MediaUtils.PlayMusic(ResultActivity.this, R.raw.success);

        // SQLCipher's native libraries have to be loaded before any SQLCipher database is opened.
        SQLiteDatabase.loadLibs(this);
        saveButton = findViewById(R.id.saveButton_);
        saveButton.setVisibility(View.VISIBLE);
        backButton = findViewById(R.id.backButton);
        progressBar = findViewById(R.id.progressBar);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ResultActivity.this);
        bitmapBase64 = preferences.getString("imagePreferance", "");
        // Saved state takes priority because the preference key is deleted at the end of the first
        // onCreate, so after recreation the preferences would only give "".
        if (savedInstanceState != null) {
            bitmapBase64 = savedInstanceState.getString("imagePreferance", "");
        }

        // Only full name, city, personal number and issuance date get an explicit "" fallback when
        // their extra is absent; the other fields pass the extra straight to setText.
        if(getIntent().getStringExtra(KEY_FULL_NAME) != null) {
            ((TextView) findViewById(R.id.output_full_name)).setText(getIntent().getStringExtra(KEY_FULL_NAME));
        } else {
            ((TextView) findViewById(R.id.output_full_name)).setText("");
        }
        ((TextView) findViewById(R.id.output_first_name)).setText(getIntent().getStringExtra(KEY_FIRST_NAME));
        ((TextView) findViewById(R.id.output_last_name)).setText(getIntent().getStringExtra(KEY_LAST_NAME));
        ((TextView) findViewById(R.id.output_gender)).setText(getIntent().getStringExtra(KEY_GENDER));
        ((TextView) findViewById(R.id.output_dateOfBirth)).setText(getIntent().getStringExtra(KEY_DATE_OF_BIRTH));
        ((TextView) findViewById(R.id.output_state)).setText(getIntent().getStringExtra(KEY_STATE));

        if(getIntent().getStringExtra(KEY_CITY) != null) {
            ((TextView) findViewById(R.id.output_city)).setText(getIntent().getStringExtra(KEY_CITY));
        } else {
            ((TextView) findViewById(R.id.output_city)).setText("");
        }
        ((TextView) findViewById(R.id.output_nationality)).setText(getIntent().getStringExtra(KEY_NATIONALITY));

        if(getIntent().getStringExtra(KEY_PERSONAL_NUMBER) != null) {
            ((TextView) findViewById(R.id.output_personalNumber)).setText(getIntent().getStringExtra(KEY_PERSONAL_NUMBER));
        } else {
            ((TextView) findViewById(R.id.output_personalNumber)).setText("");
        }
        ((TextView) findViewById(R.id.output_documentCode)).setText(getIntent().getStringExtra(KEY_DOCUMENT_CODE));
        ((TextView) findViewById(R.id.output_documentNumber)).setText(getIntent().getStringExtra(KEY_DOCUMENT_NUMBER));
        ((TextView) findViewById(R.id.output_issuer)).setText(getIntent().getStringExtra(KEY_ISSUER));

        if(getIntent().getStringExtra(KEY_ISSUANCE_DATE) != null) {
            ((TextView) findViewById(R.id.output_issuanceDate)).setText(getIntent().getStringExtra(KEY_ISSUANCE_DATE));
        } else {
            ((TextView) findViewById(R.id.output_issuanceDate)).setText("");
        }
        ((TextView) findViewById(R.id.output_dateOfExpire)).setText(getIntent().getStringExtra(KEY_DATE_OF_EXPIRY));

        // The image is decoded only when a non-empty string exists; malformed Base64 would throw
        // from decodeBase64 at this point.
        if(!(bitmapBase64 == null || bitmapBase64.isEmpty())){
            ((ImageView) findViewById(R.id.signature_photo)).setImageBitmap(decodeBase64(bitmapBase64));
        }

        // The photo arrives as a Parcelable Bitmap extra, not as Base64.
        if (getIntent().hasExtra(KEY_PHOTO)) {
            ((ImageView) findViewById(R.id.view_photo)).setImageBitmap(getIntent().getParcelableExtra(KEY_PHOTO));
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // The progress bar stays visible until onActivityResult hides it.
                    progressBar.setVisibility(View.VISIBLE);

                    Utils.MediaUtils.PlayMusic(ResultActivity.this, R.raw.click);
                    // Nothing is saved here; saving happens only after the PIN screen returns
                    // RESULT_OK to onActivityResult.
                    Intent intent = EnterPinActivity.getIntent(ResultActivity.this, true);
                    startActivityForResult(intent, REQUEST_CODE);
                } catch (Exception ex) {
                    Toast.makeText(ResultActivity.this, ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Utils.MediaUtils.PlayMusic(ResultActivity.this, R.raw.click);
                    // Back goes through the same path as the system back key.
                    onBackPressed();
                } catch (Exception ex) {
                    Toast.makeText(ResultActivity.this, ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The signature key is removed right after reading it, so bitmapBase64 is the only copy
        // from here on. onSaveInstanceState keeps it for a recreated activity.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ResultActivity.this);
        settings.edit().remove("imagePreferance").commit();

    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The preference copy is already gone, so this bundle is the only way the signature
        // survives recreation.
        outState.putString("imagePreferance", bitmapBase64);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            // RESULT_FIRST_USER only hides the progress bar and saves nothing.
            if (resultCode == Activity.RESULT_FIRST_USER) {

                progressBar.setVisibility(View.GONE);
            } else if (resultCode == Activity.RESULT_OK) {

                try {
                    progressBar.setVisibility(View.GONE);
                    // An IOException is only printed, and the user sees no message.
                    saveIDcard();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Copies every extra into the shared static card, converts the photo extra to bytes with
     * Tools.getBytes, and passes the card to SaveData; the photo is null if the KEY_PHOTO extra
     * was not sent.
     */
    public void saveIDcard() throws IOException
    {

        idcard.fullName = getIntent().getStringExtra(KEY_FULL_NAME);
        idcard.firstName = getIntent().getStringExtra(KEY_FIRST_NAME);
        idcard.lastName = getIntent().getStringExtra(KEY_LAST_NAME);
        idcard.gender = getIntent().getStringExtra(KEY_GENDER);
        idcard.dateOfBirth = getIntent().getStringExtra(KEY_DATE_OF_BIRTH);
        idcard.state = getIntent().getStringExtra(KEY_STATE);
        idcard.city = getIntent().getStringExtra(KEY_CITY);
        idcard.nationality = getIntent().getStringExtra(KEY_NATIONALITY);
        idcard.personalNumber = getIntent().getStringExtra(KEY_PERSONAL_NUMBER);
        idcard.documentCode = getIntent().getStringExtra(KEY_DOCUMENT_CODE);
        idcard.documentNumber = getIntent().getStringExtra(KEY_DOCUMENT_NUMBER);
        idcard.issuer = getIntent().getStringExtra(KEY_ISSUER);
        idcard.issuanceDate = getIntent().getStringExtra(KEY_ISSUANCE_DATE);
        idcard.dateOfExpiry = getIntent().getStringExtra(KEY_DATE_OF_EXPIRY);
        idcard.signatureBase64 = bitmapBase64;
        Bitmap photo = getIntent().getParcelableExtra(KEY_PHOTO);
        idcard.image = Tools.getBytes(photo);

        SaveData(idcard);
    }
    /**
     * Malformed Base64 throws IllegalArgumentException. Bytes that are
     * not an image make decodeByteArray return null.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
    /**
     * Synchronized on the activity instance, so two calls on the same activity cannot interleave
     * their insert and preference writes.
     */
    public synchronized void SaveData(IDcard idcard)
    {

            DBHelper dbHelper = DBHelper.getInstance(this);
            dbHelper.upgrade();

            // The full name is taken from the shared static card, not from the parameter
            if (DBHelper.getInstance(this).insertData(idcard.firstName,
                    idcard.lastName,
                    idcard.gender,
                    idcard.state,
                    idcard.nationality,
                    idcard.dateOfBirth,
                    idcard.dateOfExpiry,
                    idcard.documentNumber,
                    idcard.documentCode,
                    idcard.personalNumber,
                    ResultActivity.idcard.fullName,
                    idcard.city,
                    idcard.issuer,
                    idcard.issuanceDate,
                    idcard.signatureBase64,
                    idcard.image)) {
                // This is the same "Settings" file that SplashActivity reads the language from;
                // commit writes synchronously and returns whether the write succeeded.
                SharedPreferences.Editor editor = getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
                editor.putBoolean("PassportInfo", true);
                editor.putString("IdOrPassport", idcard.documentCode.trim());
                boolean isSuccess = editor.commit();
                if (isSuccess) {

                    // Constants are updated only after the preference write succeeds, so the
                    // in-memory values match what was stored.
                    Constants.CURRENT_PASSPORT_INFO = true;
                    Constants.CURRENT_ID_OR_PASSPORT = idcard.documentCode.trim();

                    sweetAlert(String.format(getResources().getString(R.string.idcard_saved)), SweetAlertDialog.SUCCESS_TYPE);


                    Utils.MediaUtils.PlayMusic(ResultActivity.this, R.raw.success);

                    // Hiding the button after a successful save stops the same card from being
                    // inserted again from this screen.
                    saveButton.setVisibility(View.GONE);

                } else {
                    Toast.makeText(ResultActivity.this, R.string.saved_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                // When the insert fails, the "Settings" preferences and Constants are left
                // unchanged.
                sweetAlert(String.format(getResources().getString(R.string.icard_not_saved)), SweetAlertDialog.ERROR_TYPE);
                Utils.MediaUtils.PlayMusic(ResultActivity.this, R.raw.alert);
            }
    }

    private void sweetAlert(String msg, int type) {
        // If a dialog is already showing, the call returns without doing anything and the new
        // message is dropped.
        if (this.sweetAlertDialog == null || !this.sweetAlertDialog.isShowing()) {
            Resources resources = getResources();
            String Attention = String.format(resources.getString(R.string.attention));
            final String Ok = String.format(resources.getString(R.string.ok));
            this.sweetAlertDialog = new SweetAlertDialog(this, type);
            // FLAG_NOT_FOCUSABLE is set before show() and cleared right after it, so it is in
            // effect only while the window is first attached.
            this.sweetAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            this.sweetAlertDialog.setCanceledOnTouchOutside(false);
            // The confirm button text is replaced with the localized Ok once the dialog is shown,
            // using the field captured by the listener.
            this.sweetAlertDialog.setTitleText(Attention).setContentText(msg).setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    sweetAlertDialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).setText(Ok);
                }
            });
            this.sweetAlertDialog.show();
            this.sweetAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

    }

}
