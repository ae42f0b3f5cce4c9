/*
 * Collects a document number, birth date and expiry date, keeps them in the default shared
 * preferences, and uses them to read an ICAO travel document chip over NFC. Foreground dispatch
 * set up in onResume delivers IsoDep tags to onNewIntent. onNewIntent builds a BAC key and starts
 * ReadTask, which tries PACE and then BAC, reads DG1, DG2, DG11, DG12 and an optional DG7, and
 * hands the fields and images to ResultActivity or to a calling activity. The isrunning flag and
 * the counter of remaining attempts gate new scans; each failure takes one attempt, and at zero
 * the user is pushed to exit. A spinner switches the UI language, and a PIN screen guards the
 * saved-document view.
 */
package ge.androidgames.nfcpassportreader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.amirarcane.lockscreen.activity.EnterPinActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import ge.androidgames.nfcpassportreader.Utils.MediaUtils;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.ISO7816;

import org.jmrtd.BACKey;
import org.jmrtd.BACKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

import static ge.androidgames.nfcpassportreader.Constants.CURRENT_ID_OR_PASSPORT;
import static ge.androidgames.nfcpassportreader.Constants.CURRENT_LANGUAGE;
import static ge.androidgames.nfcpassportreader.Constants.CURRENT_LANGUAGE_CODE;
import static ge.androidgames.nfcpassportreader.Constants.CURRENT_PASSPORT_INFO;

/**
 * Implements the spinner callback so language changes arrive in onItemSelected; all other work is
 * driven by lifecycle callbacks, click listeners and NFC intents.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    private NfcAdapter mNfcAdapter;
    private TextView statusTextView;

    private Button myPassport, exit_app;

    /**
     * Three language items in a fixed order; an item's index is the value saved as
     * dropDownListCode and passed back to setSelection in onCreate.
     */
    ArrayList<CustomItem> customList;
    Spinner customSpinner;
    TextView infoTxt,loadingText;
    private ProgressBar progressBar;
    public  ImageView passport;
    // remaining attempts; at 0 the app asks the user to exit
    private int counter = 3;
    /**
     * Starts true, so the first tag after launch is read straight away.
     */
    private boolean isrunning = true;
    /**
     * Fallback drop-down width in pixels, used when the item layout cannot be measured in
     * onItemSelected; a measured width replaces it for later selections.
     */
    int width = 150;
    FrameLayout myPassportLayout;
    /**
     * Single shared alert; both alert helpers build a new one only when none is showing, so at
     * most one alert is on screen and a second failure meanwhile shows nothing.
     */
    private SweetAlertDialog sweetAlertDialog = null;
    /**
     * True when the caller passed a document number; onResume then keeps the soft keyboard hidden,
     * because the field is already filled.
     */
    private boolean passportNumberFromIntent = false;

    /**
     * Preference keys for the three inputs. onCreate and the text watcher write the same literal
     * strings directly, so these values must stay equal to those literals.
     */
    private static final String KEY_PASSPORT_NUMBER = "passportNumber";
    private static final String KEY_EXPIRATION_DATE = "expirationDate";
    private static final String KEY_BIRTH_DATE = "birthDate";

    private EditText passportNumberView;
    private EditText expirationDateView;
    private EditText birthDateView;

    private View mainLayout;
    private View loadingLayout;

    /**
     * Matched in onActivityResult to recognise the answer from the PIN screen.
     */
    private static final int REQUEST_CODE = 123;

    /**
     * Parses the field as yyyy-MM-dd and returns that day; an empty or unparsable field gives the
     * current date and time, so the picker opens on today. For example "1990-05-17" gives 17 May
     * 1990 at local midnight; callers read only year, month and day.
     */
    private Calendar loadDate(final EditText editText) {
        final Calendar date = Calendar.getInstance();
        if (!editText.getText().toString().isEmpty()) {
            try {
                date.setTimeInMillis(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(editText.getText().toString()).getTime());
            } catch (final ParseException e) {
                Log.w(MainActivity.class.getSimpleName(), e);
            }
        }
        return date;
    }

    /**
     * The picker reports months from zero, so one is added: (1990, 4, 7) becomes "1990-05-07". The
     * value goes to preferences and to the field in the same yyyy-MM-dd form that loadDate and
     * convertDate parse.
     */
    private void saveDate(final EditText editText, final int year, final int monthOfYear, final int dayOfMonth, final String key) {
        final String value = String.format(Locale.US, "%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString(key, value).apply();
        editText.setText(value);
    }

    /**
     * Assigned later in onCreate; the click handlers read them only when a field is tapped.
     */
    DatePickerDialog.OnDateSetListener expirationDateListener,birthDateListener;
    AnimationDrawable nfcAnimation;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Tools.setLocale(this, CURRENT_LANGUAGE);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must run before the spinner selection and the CURRENT_PASSPORT_INFO check below, because
        // on later runs it loads those static values from the "Settings" preferences.
        checkAppFirstRun();

        customSpinner = findViewById(R.id.customSpiner);

        customList = getCustomList();
        CustomAdapter customAdapter=new CustomAdapter(MainActivity.this, customList);

        if(customSpinner!=null) {
            customSpinner.setAdapter(customAdapter);
            // The stored code is an index into customList, so 0, 1 and 2 select English, Georgian
            // and Russian.
            customSpinner.setSelection(CURRENT_LANGUAGE_CODE);
            customSpinner.setOnItemSelectedListener(this);
        }

        passport = findViewById(R.id.passportImg);
        progressBar = findViewById(R.id.progressBar);
        infoTxt = findViewById(R.id.info_txt);
        loadingText = findViewById(R.id.loading_text);
        ImageView nfcImage = findViewById(R.id.nfcImage);
        nfcImage.setBackgroundResource(R.drawable.animation_nfc);
        nfcAnimation = (AnimationDrawable) nfcImage.getBackground();
        exit_app = findViewById(R.id.exit_app);
        myPassport = findViewById(R.id.myPassport);
        myPassportLayout = findViewById(R.id.myPassportLayout);
        // The saved-document button is shown only when the stored flag says document data was
        // saved; onWindowFocusChanged repeats this check when focus returns.
        if (CURRENT_PASSPORT_INFO) {
            myPassportLayout.setVisibility(View.VISIBLE);
        } else {
            myPassportLayout.setVisibility(View.GONE);
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        // Values passed by a calling app override the stored ones. They are written before the
        // fields are filled from preferences below, so the caller's values appear. Dates must be
        // yyyy-MM-dd, or convertDate later returns null and the scan is refused as missing input.
        final String dateTxt = getIntent().getStringExtra("dateOfBirth");
        final String dateOfExpiry = getIntent().getStringExtra("dateOfExpiry");
        final String passportNumber = getIntent().getStringExtra("passportNumber");

        if (dateTxt != null) {
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("birthDate", dateTxt).apply();
        }
        if (dateOfExpiry != null) {
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("expirationDate", dateOfExpiry).apply();
        }
        if (passportNumber != null) {
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("passportNumber", passportNumber).apply();
            passportNumberFromIntent = true;
        }

        passportNumberView = findViewById(R.id.input_passport_number);
        expirationDateView = findViewById(R.id.input_expiration_date);
        birthDateView = findViewById(R.id.input_date_of_birth);

        mainLayout = findViewById(R.id.main_layout);
        loadingLayout = findViewById(R.id.loading_layout);

        // A missing key gives null, which leaves the field empty.
        passportNumberView.setText(prefs.getString(KEY_PASSPORT_NUMBER, null));
        expirationDateView.setText(prefs.getString(KEY_EXPIRATION_DATE, null));
        birthDateView.setText(prefs.getString(KEY_BIRTH_DATE, null));

        // The document number is forced to upper case as typed, matching the MRZ characters used
        // to build the BAC key.
        passportNumberView.setFilters(new InputFilter[]{ new InputFilter.AllCaps() });

        // Tapping the NFC image opens the system NFC settings; any exception from the sound or the
        // settings launch is dropped.
        nfcImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    MediaUtils.PlayMusic(MainActivity.this, R.raw.click);
                    turnNfc();
                }catch (Exception ignored){}
            }
        });

        // Exit wipes the default preferences (inputs and any saved displayed image) with a
        // synchronous commit before ending the process; the separate "Settings" file with the
        // language choice is kept.
        exit_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    MediaUtils.PlayMusic(MainActivity.this, R.raw.click);
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().clear().commit();
                    finishAndRemoveTask();
                    System.exit(0);
                }catch (Exception ignored){}
            }
        });

        // With saved data, the PIN screen is started for a result and the progress bar stays
        // visible until onActivityResult hides it; without saved data it is hidden at once and a
        // warning is shown.
        myPassport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    progressBar.setVisibility(View.VISIBLE);
                    Tools.setLocale(MainActivity.this, CURRENT_LANGUAGE);
                    if (CURRENT_PASSPORT_INFO) {
                        MediaUtils.PlayMusic(MainActivity.this, R.raw.click);
                        final Intent intent = new Intent(MainActivity.this, EnterPinActivity.class);
                        startActivityForResult(intent, REQUEST_CODE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        String warningTxt = String.format(MainActivity.this.getResources().getString(R.string.info_not_found));
                        sweetAlertError(warningTxt, SweetAlertDialog.WARNING_TYPE);
                        MediaUtils.PlayMusic(MainActivity.this, R.raw.alert);
                    }
                }catch (Exception ignored){}
            }
        });

        // Every edit is saved at once, so onNewIntent always reads the current number from
        // preferences without a save step.
        passportNumberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("passportNumber", s.toString()).apply();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,int before, int count) { }
        });

        // The picker opens on the date already in the field, or on today, and reports through
        // expirationDateListener.
        expirationDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaUtils.PlayMusic(MainActivity.this, R.raw.click);
                final Calendar date = loadDate(expirationDateView);
                final int year = date.get(Calendar.YEAR);
                final int month = date.get(Calendar.MONTH);
                final int day = date.get(Calendar.DAY_OF_MONTH);
                SpinnerDatePickerDialogBuilder dialog = new SpinnerDatePickerDialogBuilder()
                        .context(MainActivity.this)
                        .callback(expirationDateListener)
                        .spinnerTheme(android.R.style.Theme_Holo_Light_Dialog)
                        .showTitle(true).showDaySpinner(true)
                        .defaultDate(year, month, day);
                dialog.build().show();
            }
        });

        // Same as the expiry field, using birthDateListener and the birth-date key.
        birthDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaUtils.PlayMusic(MainActivity.this, R.raw.click);
                final Calendar date = loadDate(birthDateView);
                final int year = date.get(Calendar.YEAR);
                final int month = date.get(Calendar.MONTH);
                final int day = date.get(Calendar.DAY_OF_MONTH);
                SpinnerDatePickerDialogBuilder dialog = new SpinnerDatePickerDialogBuilder()
                        .context(MainActivity.this)
                        .callback(birthDateListener)
                        .spinnerTheme(android.R.style.Theme_Holo_Light_Dialog)
                        .showTitle(true).showDaySpinner(true)
                        .defaultDate(year,month,day);
                dialog.build().show();
            }
        });

        // The date dialogs read expirationDateListener and birthDateListener only when clicked,
        // after onCreate has assigned both.
        expirationDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                MediaUtils.PlayMusic(MainActivity.this, R.raw.click);
                saveDate(expirationDateView, year, monthOfYear, dayOfMonth, KEY_EXPIRATION_DATE);
            }
        };

        birthDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                MediaUtils.PlayMusic(MainActivity.this, R.raw.click);
                saveDate(birthDateView, year, monthOfYear, dayOfMonth, KEY_BIRTH_DATE);
            }
        };

        // Without an NFC adapter the activity finishes and returns early, so the status click
        // listener and the passport animation below are never set up.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        statusTextView = findViewById(R.id.status);

        if (mNfcAdapter == null) {
            statusTextView.setTextColor(Color.parseColor("#DC143C"));
            statusTextView.setText(R.string.nfc_not_supported);
            nfcAnimation.stop();
            finish();
            return;
        } else if (!mNfcAdapter.isEnabled()) {
            statusTextView.setTextColor(Color.parseColor("#DC143C"));
            statusTextView.setText(R.string.nfc_disabled);
            nfcAnimation.stop();
        } else {
            statusTextView.setTextColor(Color.parseColor("#008B8B"));
            statusTextView.setText(R.string.nfc_enabled);
            nfcAnimation.start();
        }

        statusTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    MediaUtils.PlayMusic(MainActivity.this, R.raw.click);
                    turnNfc();
                } catch (Exception ignored) {
                }
            }
        });

        Tools.MovePassport(passport);
    }

    /**
     * We should call this method for NFC scanning
     *
     */
    @Override
    protected void onResume() {
        super.onResume();

        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(MainActivity.this);
        if (adapter != null) {
            final Intent intent = new Intent(getApplicationContext(), getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            adapter.enableForegroundDispatch(MainActivity.this, pendingIntent, null, new String[][] { new String[] { IsoDep.class.getName() } });
        }
        if(passportNumberFromIntent){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror onResume: dispatch may only be active while the activity is resumed.
        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter(MainActivity.this);
        if (adapter != null) {
            adapter.disableForegroundDispatch(MainActivity.this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Tools.setLocale(MainActivity.this, CURRENT_LANGUAGE);
        if(!mNfcAdapter.isEnabled()) {
            statusTextView.setTextColor(Color.parseColor("#DC143C"));
            statusTextView.setText(R.string.nfc_disabled);
            nfcAnimation.stop();
        } else {
            statusTextView.setTextColor(Color.parseColor("#008B8B"));
            statusTextView.setText(R.string.nfc_enabled);
            nfcAnimation.start();
        }

        if (CURRENT_PASSPORT_INFO) {
            myPassportLayout.setVisibility(View.VISIBLE);
        } else {
            myPassportLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Converts yyyy-MM-dd to the six-digit yyMMdd form used in the MRZ and by BACKey: "1990-05-07"
     * becomes "900507". Null input or a parse failure returns null, which onNewIntent treats as a
     * missing value.
     */
    private static String convertDate(final String date) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyMMdd", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        } catch (final ParseException e) {
            Log.w(MainActivity.class.getSimpleName(), e);
            return null;
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

            // Checked before isrunning, so once all attempts are used any further tag intent
            // brings up the exit dialog again whenever none is showing.
            if (counter == 0) {
                String warningTxt = String.format(MainActivity.this.getResources().getString(R.string.warning_txt));
                sweetAlertConfirm(warningTxt, SweetAlertDialog.ERROR_TYPE);
            } else {
                // isrunning is false after a failed attempt. Tags are then ignored until the user
                // confirms the error dialog, which sets it back to true. A failure shown as a
                // Snackbar sets it back at once.
                if (isrunning && NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {

                    // Any tag here is treated as a passport chip only if it offers IsoDep.
                    Tag mytag = intent.getExtras().getParcelable(NfcAdapter.EXTRA_TAG);
                    byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

                    // Prints the tag ID as hex to standard output; the value is not used further.
                    String str = ByteArrayToHexString(tagId);
                    System.out.println("taaaaaaaaaaaaaag ---- " + str);

                    if (Arrays.asList(mytag.getTechList()).contains(IsoDep.class.getName())) {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        final String passportNumber = prefs.getString(KEY_PASSPORT_NUMBER, null);
                        // Dates are stored as yyyy-MM-dd but the key needs yyMMdd, so both pass
                        // through convertDate; a malformed date becomes null here.
                        final String expirationDate = convertDate(prefs.getString(KEY_EXPIRATION_DATE, null));
                        final String birthDate = convertDate(prefs.getString(KEY_BIRTH_DATE, null));

                        if (passportNumber == null || passportNumber.isEmpty() ||
                                expirationDate == null || expirationDate.isEmpty() ||
                                birthDate == null || birthDate.isEmpty()) {
                            // Missing input costs an attempt like a failed read. With counter 3 it
                            // becomes 2 and the text reads "<error_input> 2 <try_>". Tags are
                            // ignored until the dialog is confirmed.
                            isrunning = false;
                            if (counter > 0) {
                                counter = counter - 1;
                            }

                            Resources res = getResources();
                            String tryLastTxt = String.format(res.getString(R.string.try_));
                            String eventTxt = String.format(res.getString(R.string.error_input)) + " " + counter + " " + tryLastTxt;
                            sweetAlertError(eventTxt, SweetAlertDialog.WARNING_TYPE);
                            MediaUtils.PlayMusic(MainActivity.this, R.raw.alert);
                        } else {

                            // The read runs on a background thread. Touch input is blocked and the
                            // loading layout shown until onPostExecute restores the layouts and
                            // clears the untouchable flag on both paths.
                            final BACKeySpec bacKey = new BACKey(passportNumber, birthDate, expirationDate);
                            new ReadTask(IsoDep.get(mytag), bacKey).execute();
                            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            mainLayout.setVisibility(View.GONE);
                            loadingLayout.setVisibility(View.VISIBLE);

                        }
                    }
                }
            }
    }


    /**
     * Each byte becomes two upper-case hex digits, high nibble first; masking with 0xFF stops
     * negative bytes from sign-extending. For example {0x0A, (byte) 0xFF} gives "0AFF".
     */
    private String ByteArrayToHexString(byte[] bytes) {
        final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] hexChars = new char[bytes.length * 2];
        int v, j = 0;
        for (j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * doInBackground does all chip I/O and records results in these fields; onPostExecute reads
     * them on the UI thread. The returned exception is null on success.
     */
    private class ReadTask extends AsyncTask<Void, Void, Exception> {

        private IsoDep isoDep;
        private BACKeySpec bacKey;

        private Bitmap faceBitmap;
        private Bitmap displayedBitmap;

        private DG1File dg1File;
        private DG2File dg2File;
        private DG7File dg7File;
        private DG11File dg11File;
        private DG12File dg12File;

        private String faceBase64;
        private String displayedBase64;

        /**
         * Holds the tag connection and key for a single read; one task is created per tag.
         */
        public ReadTask(IsoDep isoDep, BACKeySpec bacKey) {
            this.isoDep = isoDep;
            this.bacKey = bacKey;
        }

        @Override
        protected Exception doInBackground(Void... params) {

            try {
                // Wraps the IsoDep connection in the card service that JMRTD's passport service
                // talks through; open connects to the chip.
                final CardService cardService = CardService.getInstance(isoDep);
                cardService.open();

                final PassportService service = new PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, true, false);
                service.open();

                // PACE is attempted first from the PACE entries in EF.CardSecurity; doPACE runs
                // for each entry found. Any failure, including a chip without that file, is logged
                // and left to the BAC fallback.
                boolean paceSucceeded = false;
                try {
                    final CardFileInputStream in = service.getInputStream(PassportService.EF_CARD_SECURITY);
                    final CardSecurityFile cardSecurityFile = new CardSecurityFile(in);
                    final Collection<SecurityInfo> securityInfoCollection = cardSecurityFile.getSecurityInfos();
                    for (SecurityInfo securityInfo : securityInfoCollection) {
                        if (securityInfo instanceof PACEInfo) {
                            final PACEInfo paceInfo = (PACEInfo) securityInfo;
                            service.doPACE(bacKey, paceInfo.getObjectIdentifier(), PACEInfo.toParameterSpec(paceInfo.getParameterId()), null);
                            paceSucceeded = true;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }

                // Selects the passport application and tells the library whether a PACE session is
                // in place.
                service.sendSelectApplet(paceSucceeded);

                // Without PACE, an unauthenticated read of EF.COM is tried first; only if the chip
                // refuses it does BAC run. A BAC failure escapes to the outer catch and is
                // reported through onPostExecute.
                if (!paceSucceeded) {
                    try {
                        service.getInputStream(PassportService.EF_COM).read();
                    } catch (Exception e) {
                        service.doBAC(bacKey);
                    }
                }

                // The files are read in this order: DG1, DG2, DG11, DG12, DG7. If any of them
                // cannot be read or parsed, the whole read ends in the outer catch, and none of
                // the data is used. Only DG7, which is optional, may be missing from the chip.
                final CardFileInputStream dg1In = service.getInputStream(PassportService.EF_DG1);
                dg1File = new DG1File(dg1In);
                final CardFileInputStream dg2In = service.getInputStream(PassportService.EF_DG2);
                dg2File = new DG2File(dg2In);
                final CardFileInputStream dg11In = service.getInputStream(PassportService.EF_DG11);
                dg11File = new DG11File(dg11In);
                final CardFileInputStream dg12In = service.getInputStream(PassportService.EF_DG12);
                dg12File = new DG12File(dg12In);
                try {
                    final CardFileInputStream dg7In = service.getInputStream(PassportService.EF_DG7);
                    dg7File = new DG7File(dg7In);
                } catch (CardServiceException e) {
                    // Only "file not found" means DG7 is absent; any other status word is rethrown
                    // and fails the read.
                    if (e.getSW() != ISO7816.SW_FILE_NOT_FOUND) {
                        throw e;
                    }
                }

                // Only the first DG7 image is used; with no DG7 or no image in it, there is no
                // signature. readFully needs exactly imageLength bytes and throws EOFException if
                // the stream is shorter, which fails the whole read.
                if (dg7File != null && !dg7File.getImages().isEmpty()) {
                    final DisplayedImageInfo displayedImageInfo = dg7File.getImages().get(0);
                    final int imageLength = displayedImageInfo.getImageLength();
                    final DataInputStream dataInputStream = new DataInputStream(displayedImageInfo.getImageInputStream());
                    final byte[] buffer = new byte[imageLength];
                    dataInputStream.readFully(buffer, 0, imageLength);
                    final InputStream inputStream = new ByteArrayInputStream(buffer, 0, imageLength);
                    displayedBitmap = ImageUtil.decodeImage(MainActivity.this, displayedImageInfo.getMimeType(), inputStream);
                    displayedBase64 = Base64.encodeToString(buffer, Base64.DEFAULT);
                }

                // Face images are collected across every face record, and only the first one found
                // is decoded.
                final List<FaceImageInfo> allFaceImageInfos = new ArrayList<>();
                final List<FaceInfo> faceInfos = dg2File.getFaceInfos();
                for (final FaceInfo faceInfo : faceInfos) {
                    allFaceImageInfos.addAll(faceInfo.getFaceImageInfos());
                }

                if (!allFaceImageInfos.isEmpty()) {
                    final FaceImageInfo faceImageInfo = allFaceImageInfos.iterator().next();
                    // Same as the DG7 image: the exact declared length is read, or EOFException
                    // fails the read. The raw bytes are decoded into a bitmap and kept as Base64.
                    final int imageLength1 = faceImageInfo.getImageLength();
                    final DataInputStream dataInputStream1 = new DataInputStream(faceImageInfo.getImageInputStream());
                    final byte[] buffer1 = new byte[imageLength1];
                    dataInputStream1.readFully(buffer1, 0, imageLength1);
                    final InputStream inputStream1 = new ByteArrayInputStream(buffer1, 0, imageLength1);
                    faceBitmap = ImageUtil.decodeImage(MainActivity.this, faceImageInfo.getMimeType(), inputStream1);
                    faceBase64 = Base64.encodeToString(buffer1, Base64.DEFAULT);
                }
            } catch (Exception e) {
                return e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception result) {
            if (result == null) {
                final Intent intent;
                // A caller that started this activity for a result gets the data back in an empty
                // result intent; otherwise the data goes to ResultActivity.
                if (getCallingActivity() != null) {
                    intent = new Intent();
                } else {
                    intent = new Intent(MainActivity.this, ResultActivity.class);
                }

                final MRZInfo mrzInfo = dg1File.getMRZInfo();


                // The place of birth is a list whose toString adds brackets, so each bracket
                // becomes a space: "[TBILISI]" becomes " TBILISI ".
                if (dg11File.getPlaceOfBirth() != null) {
                    intent.putExtra("city", dg11File.getPlaceOfBirth().toString().replace("["," ").replace("]", " "));
                }

                // Both sources write the same key, so when DG11 has a personal number it replaces
                // the one from the MRZ.
                if (mrzInfo.getPersonalNumber() != null) {
                    intent.putExtra("personalNumber", mrzInfo.getPersonalNumber());
                }
                if (dg11File.getPersonalNumber() != null) {
                    intent.putExtra("personalNumber", dg11File.getPersonalNumber());
                }

                // '<' is the MRZ filler, so "ANNA<MARIA" becomes "ANNA MARIA". The secondary
                // identifier holds the given names and the primary the surname.
                intent.putExtra("firstName", mrzInfo.getSecondaryIdentifier().replace("<", " "));
                intent.putExtra("lastName", mrzInfo.getPrimaryIdentifier().replace("<", " "));

                intent.putExtra("gender", mrzInfo.getGender().toString());
                intent.putExtra("state", mrzInfo.getIssuingState());

                intent.putExtra("nationality", mrzInfo.getNationality());

                // Both dates come from the input fields in yyyy-MM-dd form, not from the chip. The
                // expiry key is spelled "dateOfExpry", and receivers must use that exact key.
                intent.putExtra("dateOfBirth", birthDateView.getText().toString().trim());

                intent.putExtra("dateOfExpry", expirationDateView.getText().toString().trim());
                intent.putExtra("documentNumber", mrzInfo.getDocumentNumber());
                intent.putExtra("documentCode", mrzInfo.getDocumentCode());
                if (dg11File.getNameOfHolder() != null) {
                    intent.putExtra("fullName", dg11File.getNameOfHolder().replace("<", " "));
                }
                intent.putExtra("issuer", dg12File.getIssuingAuthority());
                if (dg12File.getDateOfIssue() != null) {
                    intent.putExtra("issuanceDate", dg12File.getDateOfIssue());
                }


                // The photo is scaled to a height of 350 pixels with the aspect ratio kept: a
                // 480x640 image gives a scale of 0.546875 and becomes 262x350, since the width is
                // truncated from 262.5.
                if (faceBitmap != null) {
                    final double scale = 350d / faceBitmap.getHeight();
                    final int scaleHeight = (int) (faceBitmap.getHeight() * scale);
                    final int scaleWidth = (int) (faceBitmap.getWidth() * scale);
                    Bitmap resized = Bitmap.createScaledBitmap(faceBitmap, scaleWidth, scaleHeight, false);
                    intent.putExtra("photo", resized);

                }

                // The displayed image is stored as Base64 PNG under "imagePreferance". commit
                // writes it before the next screen starts. decodeBase64 reverses it. Without one, an
                // earlier scan's image is removed, so it is not shown with this document.
                if(displayedBitmap!=null){
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                    String base64 = encodeTobase64(displayedBitmap);
                    editor.putString("imagePreferance", base64);
                    editor.commit();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().remove("imagePreferance").commit();
                }

                // Started for a result, the activity returns RESULT_OK and closes; otherwise it
                // opens ResultActivity and stays underneath.
                if (getCallingActivity() != null) {
                    setResult(RESULT_OK, intent);
                    finish();
                } else {

                    startActivity(intent);

                    // The loading layout stays up for one second after the next screen is
                    // launched, then the form comes back for when the user returns.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mainLayout.setVisibility(View.VISIBLE);
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }, 1000);

                }
            } else {
                // Failure costs an attempt: with counter 2 it becomes 1 and the texts end in " 1
                // <try_>". The counter never drops below zero.
                isrunning = false;
                if (counter > 0) {
                    counter = counter - 1;
                }

                Resources res = getResources();
                String tryLastTxt = String.format(res.getString(R.string.try_));
                String eventTxt = String.format(res.getString(R.string.autentification_failed)) + " " + counter + " " + tryLastTxt;
                String eventTxtForNfcLost = String.format(res.getString(R.string.con_lost)) + " " + counter + " " + tryLastTxt;
                // The choice of message depends on substrings of this text, which begins with the
                // exception message, so a change in the library's message text changes which
                // dialog appears.
                String textException = exceptionStack(result);

                if (textException.contains("Mutual authentication failed")) {
                    sweetAlertError(eventTxt, SweetAlertDialog.ERROR_TYPE);
                } else if (textException.contains("Unexpected exception") || textException.contains("Tag was lost")) {
                    sweetAlertError(eventTxtForNfcLost, SweetAlertDialog.ERROR_TYPE);
                } else {
                    // Errors that match neither text show the full exceptionStack summary,
                    // including the app frames, in a Snackbar anchored to the number field.
                    final Snackbar snackbar = Snackbar.make(passportNumberView, exceptionStack(result), Snackbar.LENGTH_LONG);
                    snackbar.show();
                    // No dialog is shown to reset the flag, so the next tag is read straight away.
                    isrunning = true;
                }
                MediaUtils.PlayMusic(MainActivity.this, R.raw.alert);

                // The form comes back on every failure path so the user can correct the inputs and
                // scan again.
                mainLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
            }
            // Runs on both paths, undoing the untouchable flag set in onNewIntent.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

    }

    /**
     * Builds "message - ClassName (File:line < File:line ...)" from only the frames in the
     * ge.androidgames package, with ".java" cut from file names. At most three distinct file names
     * are printed; a frame from the same file as the previous printed one shows "*". Runs of other
     * frames become "...". Example: frames [library, MainActivity.java:546, MainActivity.java:509,
     * library] give "msg - X (... < MainActivity:546 < *:509 < ...)". With no app frames the
     * result is "msg - X (...)".
     */
    private static String exceptionStack(final Throwable e) {

        final StringBuilder sb = new StringBuilder();

        final String message = e.getMessage();
        if (message != null) {
            sb.append(message);
            sb.append(" - ");
        }

        sb.append(e.getClass().getSimpleName());

        final StackTraceElement[] stackTrace = e.getStackTrace();
        if (stackTrace.length > 0) {

            int i = 3;
            String lastClass = "";

            sb.append(" (");
            boolean firstWrite = true, firstSkip = true;
            for (final StackTraceElement element : stackTrace) {
                // Once three file names have been used up, any remaining app frames fall to the
                // else branch and count as skipped frames.
                if (i > 0 && element.getClassName().startsWith("ge.androidgames")) {
                    if (!firstWrite) {
                        sb.append(" < ");
                    } else {
                        firstWrite = false;
                    }
                    if (!firstSkip) {
                        sb.append("... < ");
                        firstSkip = true;
                    }
                    if (lastClass.equals(element.getFileName())) {
                        sb.append("*");
                    } else {
                        lastClass = element.getFileName();
                        sb.append(lastClass.substring(0, lastClass.length() - 5));
                        i--;
                    }
                    sb.append(":");
                    sb.append(element.getLineNumber());
                } else {
                    firstSkip = false;
                }
            }
            // A trailing run of skipped frames is closed with "...", preceded by a separator if
            // anything was printed.
            if (!firstSkip) {
                if (!firstWrite) {
                    sb.append(" < ");
                }
                sb.append("...");
            }

            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * Also replaces the customList field; the item order here defines the indices 0, 1 and 2 that
     * onItemSelected saves as dropDownListCode.
     */
    private ArrayList<CustomItem> getCustomList() {
        customList = new ArrayList<>();
        customList.add(new CustomItem("English", R.drawable.en));
        customList.add(new CustomItem("ქართული", R.drawable.ka));
        customList.add(new CustomItem("Русский", R.drawable.ru));
        return customList;
    }

    /**
     * Sizes the drop-down to the measured item row; if the row is missing or throws, the previous
     * width stays in use. Each language branch sets the locale and the static CURRENT_LANGUAGE,
     * saves the index and code to "Settings" with apply, then relabels the views in place instead
     * of recreating the activity.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        try {
            LinearLayout element = findViewById(R.id.customSpinnerItemLayout);
            width = element.getWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }
        customSpinner.setDropDownWidth(width);

        CustomItem selectedCustom = (CustomItem) parent.getSelectedItem();

        if (selectedCustom.getSpinnerItemName() == "English" ){
            Tools.setLocale(MainActivity.this,"en");
            CURRENT_LANGUAGE = "en";
            SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
            SharedPreferences.Editor editPref = pref.edit();
            editPref.putInt("dropDownListCode", 0);
            editPref.putString("Language", "en");
            editPref.apply();
            changeActivityLanguage();

        } else if(selectedCustom.getSpinnerItemName() == "ქართული"){
            Tools.setLocale(MainActivity.this,"ka");
            CURRENT_LANGUAGE = "ka";
            SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
            SharedPreferences.Editor editPref = pref.edit();
            editPref.putInt("dropDownListCode", 1);
            editPref.putString("Language", "ka");
            editPref.apply();
            changeActivityLanguage();

        } else if(selectedCustom.getSpinnerItemName() == "Русский") {
            Tools.setLocale(MainActivity.this, "ru");
            CURRENT_LANGUAGE = "ru";
            SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
            SharedPreferences.Editor editPref = pref.edit();
            editPref.putInt("dropDownListCode", 2);
            editPref.putString("Language", "ru");
            editPref.apply();
            changeActivityLanguage();
        }
    }

    /**
     * Views already inflated keep their old text after a locale change, so each visible label and
     * hint is set again from resources. Any new text added to the layout must also be refreshed
     * here, or it stays in the old language.
     */
    private void changeActivityLanguage() {
        if(!mNfcAdapter.isEnabled()) {
            statusTextView.setText(R.string.nfc_disabled);
            nfcAnimation.stop();
        } else {
            statusTextView.setText(R.string.nfc_enabled);
            nfcAnimation.start();
        }

        infoTxt.setText(R.string.info_scan_passport);
        Resources res = getResources();
        String inputNumber = String.format(res.getString(R.string.input_passport_number));
        String birthDate = String.format(res.getString(R.string.input_date_of_birth));
        String expiration = String.format(res.getString(R.string.input_expiration_date));
        String loadingT = String.format(res.getString(R.string.info_loading));

        TextInputLayout inputNumberHint = findViewById(R.id.input_passport_number_layout);
        TextInputLayout birthDateHint = findViewById(R.id.input_date_of_birth_layout);
        TextInputLayout expirationHint = findViewById(R.id.input_expiration_date_layout);
        inputNumberHint.setHint(inputNumber);
        birthDateHint.setHint(birthDate);
        expirationHint.setHint(expiration);

        loadingText.setText(loadingT);

        myPassport.setText(R.string.mypasspot);
        exit_app.setText(R.string.exit);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Both RESULT_FIRST_USER and RESULT_OK hide the progress bar started by the saved-document
     * button; any other result code leaves it as it is. CURRENT_ID_OR_PASSPORT equal to "P" opens
     * the passport view; any other value opens the card view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                progressBar.setVisibility(View.GONE);
            } else if (resultCode == Activity.RESULT_OK) {
                progressBar.setVisibility(View.GONE);
                if (CURRENT_ID_OR_PASSPORT.equals("P")) {
                    startActivity(new Intent(MainActivity.this, FlipPassport.class));
                    overridePendingTransition(0, 0);
                } else {
                    startActivity(new Intent(MainActivity.this, FlipCard.class));
                    overridePendingTransition(0, 0);
                }
            }
        }
    }

    /**
     * On first run it writes the defaults with a synchronous commit and leaves the static values
     * in Constants at their initial values; on later runs it loads the language index, the
     * saved-data flag and the document type from "Settings". A failed commit shows a toast, and
     * FirstStart is then still true on the next launch.
     */
    private synchronized void checkAppFirstRun() {

        SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);

        if (pref.getBoolean("FirstStart", true)) {
            SharedPreferences.Editor editPref = pref.edit();
            editPref.putString("Language", "en");
            editPref.putInt("dropDownListCode", 0);
            editPref.putBoolean("PassportInfo", false);
            editPref.putString("IdOrPassport", "");
            editPref.putBoolean("FirstStart", false);
            boolean success = editPref.commit();
            if (success) {
                return;
            } else {
                Toast.makeText(MainActivity.this, R.string.saved_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            CURRENT_LANGUAGE_CODE = pref.getInt("dropDownListCode",0);
            CURRENT_PASSPORT_INFO = pref.getBoolean("PassportInfo",false);
            CURRENT_ID_OR_PASSPORT = pref.getString("IdOrPassport","");
        }
    }

    /**
     * Shows nothing if an alert is already on screen. The window is made not focusable while show
     * runs and focusable again right after. Confirming is the only action that sets isrunning back
     * to true after a failed scan. The show listener sets the button text to the ok string again
     * once the dialog is up.
     */
    private void sweetAlertError(final String txt, int alertType) {

        if (sweetAlertDialog == null || !sweetAlertDialog.isShowing()) {
            Resources res = getResources();
            String title = String.format(res.getString(R.string.attention));
            final String ok = String.format(res.getString(R.string.ok));
            sweetAlertDialog = new SweetAlertDialog(MainActivity.this, alertType);
            sweetAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            sweetAlertDialog.setCanceledOnTouchOutside(false);
            sweetAlertDialog.setTitleText(title)
                    .setContentText(txt)
                    .setConfirmText(ok)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            isrunning=true;
                            sDialog.dismissWithAnimation();
                        }
                    })
                    .setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            sweetAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(ok);
                        }
                    });
            sweetAlertDialog.show();
            sweetAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Used when no attempts remain: confirming clears the default preferences and ends the
     * process. System.exit does not return normally, so the dismiss call after it is not reached.
     */
    private void sweetAlertConfirm(final String txt, int alertType) {

        if (sweetAlertDialog == null || !sweetAlertDialog.isShowing()) {
            Resources res = getResources();
            String title = String.format(res.getString(R.string.attention));
            String ok = String.format(res.getString(R.string.ok_));
            sweetAlertDialog = new SweetAlertDialog(MainActivity.this, alertType);
            sweetAlertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            sweetAlertDialog.setCanceledOnTouchOutside(false);
            sweetAlertDialog.setTitleText(title)
                    .setContentText(txt)
                    .setConfirmText(ok)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().clear().commit();
                            finishAndRemoveTask();
                            System.exit(0);
                            sDialog.dismissWithAnimation();
                        }
                    });
            sweetAlertDialog.show();
            sweetAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * API 16 and later open the NFC settings page directly; older versions open the wireless
     * settings page.
     */
    private void turnNfc() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
        } else {
            startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * PNG is lossless, so the quality value is ignored. Base64.DEFAULT output contains line
     * breaks, and decodeBase64 uses the same flag to reverse it.
     */
    public static String encodeTobase64(Bitmap image)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b,Base64.DEFAULT);
    }

    public static Bitmap decodeBase64(String input)
    {
        // Base64.DEFAULT is the flag encodeTobase64 uses. BitmapFactory returns null if
        // the bytes are not an image.
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }


}
