/*
 * Shows the stored identity document as a two-sided card in a full-screen landscape activity, and
 * lets the user flip it, leave, or delete it. onCreate loads the SQLCipher libraries, then
 * ReadData fills the card's text fields, photo and signature from row 1 of the encrypted table.
 * Deleting goes through a confirmation dialog; on confirm, deletePassport empties the table,
 * clears the saved document flags in the "Settings" preferences and in Constants, and then shows a
 * success dialog whose OK reveals a deleted notice. Sounds play on flip, delete, exit and success.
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
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.wajahatkarim3.easyflipview.EasyFlipView;

import net.sqlcipher.database.SQLiteDatabase;

public class FlipCard extends AppCompatActivity {

    EasyFlipView easyFlipView;
    ImageButton delete, rotate, exit;
/**
 * Kept as fields so a second tap while a dialog is still showing does not stack another dialog on
 * top.
 */
private SweetAlertDialog sweetAlertDialog = null, deletedDialog = null;
TextView deleteText;
LinearLayout deleteTextLayout, buttonsLayout;
    /**
     * Filled by ReadData from the cursor row: imageByte is turned into imageBitmap for the photo,
     * and bitmapBase64 is decoded for the signature.
     */
    Bitmap imageBitmap;
    String bitmapBase64;
    byte[] imageByte;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Called before setContentView, so whatever locale it sets is already in place when the
        // layout's strings are inflated.
        Tools.setLocale(this, Constants.CURRENT_LANGUAGE);
        setContentView(R.layout.activity_flip_card);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        easyFlipView = findViewById(R.id.flip_card);
        easyFlipView.setVisibility(View.VISIBLE);

        deleteTextLayout=findViewById(R.id.deleteTextLayout);
        deleteTextLayout.setVisibility(View.GONE);

        deleteText = findViewById(R.id.deleteText);
        delete = findViewById(R.id.delete);
        rotate = findViewById(R.id.rotate);
        exit = findViewById(R.id.exit_flip);
        delete.setVisibility(View.VISIBLE);
        rotate.setVisibility(View.VISIBLE);
        // The native libraries must be loaded before ReadData opens the encrypted database through
        // DBHelper.
        SQLiteDatabase.loadLibs(this);
        ReadData();

        easyFlipView.setOnFlipListener(new EasyFlipView.OnFlipAnimationListener() {
            @Override
            public void onViewFlipCompleted(EasyFlipView easyFlipView, EasyFlipView.FlipState newCurrentSide) {
                Utils.MediaUtils.PlayMusic(FlipCard.this, R.raw.flip);
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // Re-applied before reading the string, so the dialog text follows
                    // Constants.CURRENT_LANGUAGE at the moment of the tap.
                    Tools.setLocale(FlipCard.this, Constants.CURRENT_LANGUAGE);
                    String confirm = String.format(getResources().getString(R.string.deleteConfirm));

                    sweetAlertConfirm(confirm, SweetAlertDialog.WARNING_TYPE);
                    Utils.MediaUtils.PlayMusic(FlipCard.this, R.raw.alert);

                } catch (Exception ex) {
                }
            }
        });


        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // true animates the flip; the flip listener above plays the flip sound once
                    // the animation completes.
                    easyFlipView.flipTheView(true);
                } catch (Exception ex) {
                }
            }
        });

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    Utils.MediaUtils.PlayMusic(FlipCard.this, R.raw.click);
                    // Leaves the activity the same way the system back action would.
                    FlipCard.this.onBackPressed();

                } catch (Exception ex) {
                }
            }
        });
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putSerializable("LOCALE", Constants.CURRENT_LANGUAGE);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads row 1 only, the id the first insert into a freshly created table receives. An empty
     * cursor is closed at once and leaves the layout's default text and images untouched.
     */
    public void ReadData() {
        @SuppressLint("Recycle") Cursor res = DBHelper.getInstance(this).getData(1);

        if (res.getCount() == 0) {
            res.close();
            return;
        } else {
            // id is the primary key, so at most one row matches and the loop body runs at most
            // once.
            while (res.moveToNext()) {
                TextView firstname = findViewById(R.id.firstname);
                firstname.setText(res.getString(res.getColumnIndex("first_name")));

                TextView lastname = findViewById(R.id.lastname);
                lastname.setText(res.getString(res.getColumnIndex("last_name")));

                TextView gender = findViewById(R.id.gender);
                gender.setText(res.getString(res.getColumnIndex("gender")));

                TextView personalNumber = findViewById(R.id.personalNumber);
                personalNumber.setText(res.getString(res.getColumnIndex("personal_number")));

                TextView dateOfBirth = findViewById(R.id.dateOfBirth);
                dateOfBirth.setText(res.getString(res.getColumnIndex("date_of_birth")));

                TextView state = findViewById(R.id.state);
                state.setText(res.getString(res.getColumnIndex("state")));

                TextView city = findViewById(R.id.city);
                city.setText(res.getString(res.getColumnIndex("city")));

                TextView issuanceDate = findViewById(R.id.issuanceDate);
                issuanceDate.setText(res.getString(res.getColumnIndex("issuance_date")));

                TextView dateOfExpiry = findViewById(R.id.dateOfExpiry);
                dateOfExpiry.setText(res.getString(res.getColumnIndex("date_of_expiry")));

                TextView issuer = findViewById(R.id.issuer);
                issuer.setText(res.getString(res.getColumnIndex("issuer")));

                TextView documentNumber = findViewById(R.id.documentNumber);
                documentNumber.setText(res.getString(res.getColumnIndex("document_number")));

                // The signature is stored as Base64 text and the photo as raw bytes, which is why
                // they are decoded in different ways below.
                bitmapBase64 = res.getString(res.getColumnIndex("signatureBase64"));
                imageByte = res.getBlob(res.getColumnIndex("image"));

            }
            res.close();

            // Decoding happens after the cursor is closed; a null blob leaves imageBitmap null and
            // the photo view unchanged.
            if (imageByte != null)
                imageBitmap = Tools.getImage(imageByte);

            if(imageBitmap!=null){
                ((ImageView) findViewById(R.id.photo)).setImageBitmap(imageBitmap);
            }

            // A null or empty signature string skips decoding and leaves the signature view as it
            // is.
            if (bitmapBase64 != null && !bitmapBase64.isEmpty())
                ((ImageView) findViewById(R.id.signature)).setImageBitmap(decodeBase64(bitmapBase64));

        }
    }

    /**
     * Base64.DEFAULT accepts text that contains line breaks; BitmapFactory returns null for bytes
     * it cannot decode, and setImageBitmap then shows no image.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    private void sweetAlertConfirm(String DialogBody,int alertType) {
        // A new confirm dialog is built only when none exists or the previous one is no longer
        // showing.
        if (sweetAlertDialog == null || !sweetAlertDialog.isShowing()) {

            Resources resources = getResources();

            String dialogTitle = String.format(resources.getString(R.string.attention));
            String confirmText = (String.format(resources.getString(R.string.ok_)));
            String cancelText = (String.format(resources.getString(R.string.cancel)));


            sweetAlertDialog = new SweetAlertDialog(this, alertType);
            // The window is not focusable while it is being shown, so the activity's full-screen
            // flags are left alone; the flag is cleared right after show so the dialog can take
            // input.
            sweetAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // The user must pick OK or Cancel; tapping outside does not close the dialog.
            sweetAlertDialog.setCanceledOnTouchOutside(false);
            sweetAlertDialog.setTitleText(dialogTitle)
                    .setContentText(DialogBody)
                    .setConfirmText(confirmText)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {

                            // Deletion runs before the dismiss animation, and deletePassport opens
                            // the success dialog itself.
                            deletePassport();
                            sDialog.dismissWithAnimation();
                        }
                    })
                    .setCancelButton(cancelText, new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {

                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });

            sweetAlertDialog.show();
            sweetAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    @SuppressLint("SetTextI18n")
    private void sweetAlert(String Body, int alertType) {
        // Same one-at-a-time guard as the confirm dialog, using its own field.
        if (deletedDialog == null || !deletedDialog.isShowing()) {

            Resources resources = getResources();

            String dialogTitle = String.format(resources.getString(R.string.attention));
            String Ok = String.format(resources.getString(R.string.ok));

            deletedDialog = new SweetAlertDialog(this, alertType);
            deletedDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            deletedDialog.setTitleText(dialogTitle)
                    .setContentText(Body);

            deletedDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    deletedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(Ok);
                }
            });

            deletedDialog.setConfirmText(Ok)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                          sweetAlertDialog.dismissWithAnimation();

                            // The deleted notice appears only after OK is tapped, and it flips in
                            // once over 700 ms because repeat is 0.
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
     * The table is recreated before the preferences are touched, so stored data is gone even if
     * the commit below fails. Only a successful commit clears the Constants fields and hides the
     * card and buttons.
     */
    private synchronized void deletePassport() {

        DBHelper.getInstance(this).upgrade();
        SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
        editor.putBoolean("PassportInfo", false);
        editor.putString("IdOrPassport", "");

        // commit writes synchronously and reports success, and that result picks between the
        // success path and the error toast.
        if (editor.commit()) {
            Constants.CURRENT_PASSPORT_INFO=false;
            Constants.CURRENT_ID_OR_PASSPORT="";

            sweetAlert(String.format(getResources().getString(R.string.idcardDeleted)), SweetAlertDialog.SUCCESS_TYPE);
            Utils.MediaUtils.PlayMusic(FlipCard.this, R.raw.success);
            // The exit button is not hidden, so the user can still leave the emptied screen.
            easyFlipView.setVisibility(View.GONE);
            delete.setVisibility(View.GONE);
            rotate.setVisibility(View.GONE);
        } else {
            Toast.makeText(this, R.string.saved_error, Toast.LENGTH_SHORT).show();
        }
    }

}
