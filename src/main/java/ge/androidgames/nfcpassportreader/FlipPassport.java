/*
 * Shows one stored passport record in a locked landscape, full-screen view and lets the user
 * delete it. onCreate binds the views, loads the SQLCipher native libraries and calls ReadData.
 * ReadData fills the text fields from the DBHelper cursor, builds two '<'-padded MRZ-style lines,
 * and decodes the photo blob and a Base64 signature image. The delete button opens a confirm
 * dialog whose OK runs deletePassport. That method calls DBHelper.upgrade, clears two preference
 * keys and mirrors them into Constants, then opens a success dialog whose OK reveals the deleted
 * message.
 */
package ge.androidgames.nfcpassportreader;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import net.sqlcipher.database.SQLiteDatabase;

public class FlipPassport extends AppCompatActivity {
    /**
     * Kept across taps so sweetAlertConfirm can tell whether a confirm dialog is already on screen
     * and avoid stacking a second one; deletedDialog plays the same role for the success dialog.
     */
    private SweetAlertDialog sweetAlertDialog = null;
    private SweetAlertDialog deletedDialog = null;
    LinearLayout passportLayout, deleteTextLayout;
    TextView deleteText;
    Bitmap imageBitmap;
    ImageButton delete,exit;
    String bitmapBase64;
    byte[] imageByte;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Tools.setLocale(FlipPassport.this, Constants.CURRENT_LANGUAGE);

        setContentView(R.layout.activity_flip_passport);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        passportLayout = findViewById(R.id.passport);
        passportLayout.setVisibility(View.VISIBLE);
        deleteTextLayout = findViewById(R.id.deleteTextLayout);
        deleteTextLayout.setVisibility(View.GONE);
        deleteText = findViewById(R.id.deleteText);
        delete = findViewById(R.id.delete);
        exit = findViewById(R.id.exit_flip);

        delete.setVisibility(View.VISIBLE);

        // SQLCipher needs its native libraries loaded before any SQLiteDatabase use, so this must
        // precede ReadData and any later DBHelper call such as the one in deletePassport.
        SQLiteDatabase.loadLibs(this);
        // Runs after setContentView and the view lookups because it writes straight into views
        // found by id.
        ReadData();

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // The locale is reapplied before the message string is looked up, so the
                    // dialog text follows CURRENT_LANGUAGE even if the configuration changed since
                    // onCreate.
                    Tools.setLocale(FlipPassport.this, Constants.CURRENT_LANGUAGE);
                    String msg = String.format(getResources().getString(R.string.deleteConfirm));
                    sweetAlertConfirm(msg, SweetAlertDialog.WARNING_TYPE);
                    Utils.MediaUtils.PlayMusic(FlipPassport.this, R.raw.alert);
                }catch (Exception e){}
            }
        });

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Utils.MediaUtils.PlayMusic(FlipPassport.this, R.raw.click);
                    onBackPressed();
                }catch (Exception e){}
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current language under "LOCALE" before the superclass saves the view state.
        outState.putSerializable("LOCALE", Constants.CURRENT_LANGUAGE);
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("SetTextI18n")
    public void ReadData() {
        // Queries record 1; the cursor is always closed, either on the empty path or after the
        // loop.
        Cursor res = DBHelper.getInstance(this).getData(1);
        // With no rows the views keep their layout defaults and no photo or signature is set.
        if (res.getCount() == 0) { res.close(); return; }

        // Each row overwrites the same views and fields, so if several rows come back, the last
        // one is what is shown.
        while (res.moveToNext()) {
            ((TextView)findViewById(R.id.firstname)).setText(res.getString(res.getColumnIndex("first_name")));
            ((TextView)findViewById(R.id.lastname)).setText(res.getString(res.getColumnIndex("last_name")));
            ((TextView)findViewById(R.id.gender)).setText(res.getString(res.getColumnIndex("gender")));
            ((TextView)findViewById(R.id.dateOfBirth)).setText(res.getString(res.getColumnIndex("date_of_birth")));
            ((TextView)findViewById(R.id.state)).setText(res.getString(res.getColumnIndex("state")));
            ((TextView)findViewById(R.id.dateOfExpiry)).setText(res.getString(res.getColumnIndex("date_of_expiry")));
            ((TextView)findViewById(R.id.issuer)).setText(res.getString(res.getColumnIndex("issuer")));
            ((TextView)findViewById(R.id.documentNumber)).setText(res.getString(res.getColumnIndex("document_number")));
            ((TextView)findViewById(R.id.type)).setText(res.getString(res.getColumnIndex("document_code")));
            // Both image sources are kept in fields so decoding happens once, after the cursor is
            // closed.
            bitmapBase64 = res.getString(res.getColumnIndex("signatureBase64"));
            imageByte = res.getBlob(res.getColumnIndex("image"));

            // Dashes are stripped for the machine-readable line, e.g. "1990-05-12" becomes
            // "19900512".
            String birthDate = res.getString(res.getColumnIndex("date_of_birth")).trim().replace("-","");
            String expDate = res.getString(res.getColumnIndex("date_of_expiry")).trim().replace("-","");
            String gender;
            // Only an exact "MALE" after trimming maps to "M"; any other value, including
            // lowercase "male", maps to "F".
            if (res.getString(res.getColumnIndex("gender")).trim().equals("MALE")){
                gender = "M";
            }else {
                gender = "F";
            }
            // First MRZ-style line, padded with '<' to 44 characters
            int length1 = 44 - (res.getString(res.getColumnIndex("document_code")).trim().length()
                    + 1
                    + res.getString(res.getColumnIndex("state")).trim().length()
                    + res.getString(res.getColumnIndex("last_name")).trim().length()
                    + 2
                    + res.getString(res.getColumnIndex("first_name")).trim().length());

            String text1 = res.getString(res.getColumnIndex("document_code")).trim()
                    + "<"
                    + res.getString(res.getColumnIndex("state")).trim()
                    + res.getString(res.getColumnIndex("last_name")).trim()
                    + "<<"
                    + res.getString(res.getColumnIndex("first_name")).trim();

            // Worked example: code "P" (1) + 1 + state "GEO" (3) + last name "SMITH" (5) + 2 +
            // first name "JOHN" (4) gives 16, so 28 '<' are appended for 44 characters. If the
            // parts exceed 44, length1 is negative, the loop does nothing and the line stays
            // longer than 44.
            for (int i = 0; i < length1; i++){
                text1 = text1 + "<";
            }

            // Second MRZ-style line, padded with '<' to 44 characters
            int length2 = 44 - (res.getString(res.getColumnIndex("document_number")).trim().length()
                    + res.getString(res.getColumnIndex("state")).trim().length()
                    + birthDate.length()
                    + gender.length()
                    + expDate.length());
            String text2 = res.getString(res.getColumnIndex("document_number")).trim()
                    + res.getString(res.getColumnIndex("state")).trim()
                    + birthDate.trim()
                    + gender.trim()
                    + expDate.trim();

            // Unlike the first line, no separators are inserted. For example, number "12AB34567"
            // (9) + "GEO" (3) + 8 + 1 + 8 gives 29, so 15 '<' follow.
            for (int i = 0; i < length2; i++){
                text2 = text2 + "<";
            }

            ((TextView)findViewById(R.id.text1)).setText(text1);
            ((TextView)findViewById(R.id.text2)).setText(text2);
        }
        res.close();
        // The same bitmap goes to both photo views; if the blob is null or Tools.getImage yields
        // null, both keep their layout image.
        if (imageByte != null) imageBitmap = Tools.getImage(imageByte);
        if (imageBitmap != null) {
            ((ImageView)findViewById(R.id.photo)).setImageBitmap(imageBitmap);
            ((ImageView)findViewById(R.id.photo_)).setImageBitmap(imageBitmap);
        }

        // The signature is optional; a null or empty column leaves the signature view untouched.
        if (bitmapBase64 != null && !bitmapBase64.isEmpty()) {
            Bitmap signature = decodeBase64(bitmapBase64);
            // Only pixels exactly equal to opaque white become transparent, so the signature shows
            // over the passport background; near-white anti-aliased pixels are kept.
            Bitmap bitmap = replaceColor(signature, Color.WHITE, Color.TRANSPARENT);
            ((ImageView)findViewById(R.id.signature)).setImageBitmap(bitmap);
        }
    }

    public static Bitmap decodeBase64(String input) {
        // BitmapFactory returns null for bytes it cannot decode, and
        // replaceColor passes that null straight through.
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    private void sweetAlertConfirm(String msg,int type ){

        // A new dialog is built only when none exists or the previous one is no longer showing, so
        // repeated taps while it is open do nothing.
        if (sweetAlertDialog == null || !sweetAlertDialog.isShowing()) {
            Resources res = getResources();
            String attention = String.format(res.getString(R.string.attention));
            String ok = String.format(res.getString(R.string.ok_));
            String cancel = String.format(res.getString(R.string.cancel));
            sweetAlertDialog = new SweetAlertDialog(FlipPassport.this,type);
            // The window is made non-focusable while show() runs and cleared right after on 210,
            // so it can take focus and input from then on.
            sweetAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            sweetAlertDialog.setCanceledOnTouchOutside(false);

            sweetAlertDialog.setTitleText(attention)
                    .setContentText(msg)
                    .setConfirmText(ok)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            // deletePassport runs before this dialog closes, and it opens the
                            // success dialog itself.
                            deletePassport();
                            dialog.dismissWithAnimation();
                        }
                    })
                    .setCancelButton(cancel, new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismissWithAnimation();
                        }
                    });
            sweetAlertDialog.show();
            sweetAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Success dialog shown after a deletion; its OK handler is what makes the deleted message
     * visible.
     */
    private void sweetAlert(String text, int type) {
        if (deletedDialog == null || !deletedDialog.isShowing()) {
            Resources res = getResources();
            String title = String.format(res.getString(R.string.attention));
            String Ok = String.format(res.getString(R.string.ok));
            deletedDialog = new SweetAlertDialog(FlipPassport.this, type);
            deletedDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            deletedDialog.setTitleText(title)
                    .setContentText(text)
                    .setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // Once the dialog is on screen, its positive button gets the same OK
                            // text passed to setConfirmText.
                            deletedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(Ok);
                        }
                    });

            deletedDialog.setConfirmText(Ok)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                            // The message layout appears only when the user confirms, and
                            // deleteText flips in once over 700 ms because repeat is 0.
                            deleteTextLayout.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.FlipInX).duration(700).repeat(0).playOn(findViewById(R.id.deleteText));
                        }
                    });
            deletedDialog.setCanceledOnTouchOutside(false);
            deletedDialog.show();
            deletedDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Synchronized on the activity, so overlapping calls run one at a time.
     */
    synchronized private void deletePassport(){
        DBHelper.getInstance(this).upgrade();
        // "Settings" is read in private mode; the two keys below are reset so other screens see no
        // stored passport.
        SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("PassportInfo", false);
        editor.putString("IdOrPassport", "");
        // commit writes synchronously and reports success. Only then are Constants updated and the
        // passport hidden. On failure a toast is shown, though DBHelper.upgrade has already run.
        if (editor.commit()) {
            Constants.CURRENT_PASSPORT_INFO=false;
            Constants.CURRENT_ID_OR_PASSPORT="";
            sweetAlert(String.format(getResources().getString(R.string.idcardDeleted)), SweetAlertDialog.SUCCESS_TYPE);
            Utils.MediaUtils.PlayMusic(FlipPassport.this, R.raw.success);
            passportLayout.setVisibility(View.GONE);
            // Hiding the delete button prevents a second delete on an already cleared screen.
            delete.setVisibility(View.GONE);
        }else{
            Toast.makeText(this,R.string.saved_error,Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Returns a new bitmap and leaves src unchanged; a null src, such as a failed decodeBase64,
     * gives null.
     */
    public Bitmap replaceColor(Bitmap src, int fromColor, int toColor) {
        if (src == null) {
            return null;
        }
        // Source image size
        int width = src.getWidth();
        int height = src.getHeight();
        // One int per pixel; e.g. a 400 by 150 signature needs 60000 entries, so memory grows with
        // image area.
        int[] pixels = new int[width * height];
        // Copy pixels into the array
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each pixel is compared as a full ARGB value, so a match needs the same alpha as well as
        // the same color.
        for (int x = 0; x < pixels.length; ++x) {
            pixels[x] = (pixels[x] == fromColor) ? toColor : pixels[x];
        }
        // Create a new bitmap from the modified pixel data
        Bitmap bmOut = Bitmap.createBitmap(width, height, src.getConfig());
        bmOut.setPixels(pixels, 0, width, 0, 0, width, height);
        return bmOut;
    }

}
