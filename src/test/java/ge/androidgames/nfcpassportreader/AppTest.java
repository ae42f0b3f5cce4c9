/*
 * Shared base for the Robolectric tests that drive the app. Before each test it resets static app
 * state, and it provides helpers to start the app's screens. It builds chip contents with jmrtd
 * and presents them through ShadowDocumentChip as a mock NFC tag. It also answers the PIN screen,
 * date pickers and SweetAlert dialogs. The helpers that open a screen read the next started intent
 * of the previous activity, so each must be called right after the action that started that
 * screen.
 */
package ge.androidgames.nfcpassportreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.amirarcane.lockscreen.activity.EnterPinActivity;
import com.tsongkha.spinnerdatepicker.DatePicker;

import net.sf.scuba.data.Gender;

import nfc.chip.ShadowDocumentChip;

import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.ImageInfo;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Starts the app on a device with NFC switched on, and puts made-up documents on its reader. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The PIN that tests save with and enter to open a stored document.
     */
    static final String PIN = "1234";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test; StoredDocumentTest also calls it mid-test to mimic a restart. Each
     * time, it switches NFC hardware and the adapter on and sets the static Constants back to
     * English, code 0, no ID type and no passport info. It also sets DBHelper's static instance
     * field to null by reflection.
     */
    @Before
    public void freshProcess() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        Constants.CURRENT_LANGUAGE = "en";
        Constants.CURRENT_LANGUAGE_CODE = 0;
        Constants.CURRENT_ID_OR_PASSPORT = "";
        Constants.CURRENT_PASSPORT_INFO = false;
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the launcher activity and the MainActivity that it opens. */
    ActivityController<MainActivity> launch() {
        // The splash must start MainActivity and finish. Its own intent is then used to build
        // MainActivity, so any extras it added arrive too.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** MainActivity started with the chip's key as extras. */
    ActivityController<MainActivity> launchWithKey(String number, String birth, String expiry) {
        // The dates are given as yyyy-MM-dd, the same form the date picker writes into its fields.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("passportNumber", number).putExtra("dateOfBirth", birth).putExtra("dateOfExpiry", expiry)).setup();
    }

    static Map<Integer, byte[]> passport() throws Exception {
        // The document number 12AB34567, birth date 900105 and expiry 300101 match the key that
        // scan() passes, in yyyy-MM-dd form.
        return document(new MRZInfo("P", "GEO", "DOE", "JOHN<PAUL", "12AB34567", "GEO", "900105", Gender.MALE, "300101", "01001012345"));
    }

    static Map<Integer, byte[]> idCard() throws Exception {
        // The key for this card is number T22000129, birth date 640812 (1964-08-12) and expiry
        // 310101 (2031-01-01); startedForAResultMainHandsTheScanBack passes exactly these.
        return document(new MRZInfo("ID", "D", "T22000129", "", "640812", Gender.FEMALE, "310101", "D", "", "MUSTERMANN", "ERIKA"));
    }

    /** A chip's files built with jmrtd: EF.COM, DG1, DG2 (JPEG 2000 face), DG7 (JPEG signature), DG11, DG12. */
    static Map<Integer, byte[]> document(MRZInfo mrz) throws Exception {
        // The face image is a JPEG 2000 file from the test resources, so the app's jj2000 decoding
        // path is exercised.
        byte[] face = ClassLoader.getSystemResourceAsStream("face.jp2").readAllBytes();
        FaceImageInfo faceImage = new FaceImageInfo(Gender.UNSPECIFIED, FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_UNSPECIFIED, new int[3], new int[3],
                FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, new FaceImageInfo.FeaturePoint[0], 30, 40,
                new ByteArrayInputStream(face), face.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG2000);
        Map<Integer, byte[]> files = new HashMap<>();
        // The map keys are the ICAO file identifiers: 0x0101 for DG1, 0x0102 for DG2, 0x0107 for
        // DG7, 0x010B for DG11 and 0x010C for DG12. EF.COM lists the same five groups.
        files.put(ShadowDocumentChip.EF_COM, new COMFile("1.7", "4.0.0", new int[]{LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG,
                LDSFile.EF_DG7_TAG, LDSFile.EF_DG11_TAG, LDSFile.EF_DG12_TAG}).getEncoded());
        files.put(0x0101, new DG1File(mrz).getEncoded());
        files.put(0x0102, new DG2File(List.of(new FaceInfo(List.of(faceImage)))).getEncoded());
        files.put(0x0107, new DG7File(List.of(new DisplayedImageInfo(ImageInfo.TYPE_SIGNATURE_OR_MARK, signature()))).getEncoded());
        // Only the personal number and the place of birth (TBILISI) are set. The result screen is
        // expected to show the place of birth as the city.
        files.put(0x010B, new DG11File(null, null, "01001012345", (String) null, List.of("TBILISI"), null, null, null, null, null, null, null, null).getEncoded());
        // Sets the issuing authority and the date of issue (20200102); the result screen shows
        // both as they are.
        files.put(0x010C, new DG12File("MINISTRY OF JUSTICE", "20200102", null, null, null, null, null, (String) null, null).getEncoded());
        return files;
    }

    /** A black stroke on pure white, as JPEG. */
    static byte[] signature() {
        // Draws a 64 by 24 white image with a black bar from x 8 to 55 and y 8 to 15.
        // StoredDocumentTest checks the pixel at (32, 12), which lies inside the bar, and the
        // corner at (0, 0), which is white.
        Bitmap bitmap = Bitmap.createBitmap(64, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 8; x < 56; x++) {
            for (int y = 8; y < 16; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        return jpeg.toByteArray();
    }

    /** Puts the document on the reader as a tag with these technologies (3 is IsoDep), and waits for the read. */
    static void tap(ActivityController<MainActivity> main, Map<Integer, byte[]> files, int... techs) throws Exception {
        // The shadow chip answers from these files.
        ShadowDocumentChip.present(files);
        // createMockTag takes one extras Bundle per technology, so the two arrays must have the
        // same length.
        Bundle[] extras = new Bundle[techs.length];
        for (int i = 0; i < techs.length; i++) {
            extras[i] = new Bundle();
        }
        byte[] id = {4, 3, 2, 1};
        main.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, techs, extras, 0L)).putExtra(NfcAdapter.EXTRA_ID, id));
        // Polls the main looper every 20 ms while MainActivity's window has FLAG_NOT_TOUCHABLE
        // set, for at most 30 seconds. If the flag is never set, the loop stops after one pass. A
        // timeout does not fail here; the caller's assertions fail instead.
        long end = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while ((main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0
                && System.currentTimeMillis() < end);
    }

    /** Answers the PIN screen that the caller opened; gives whether it let the caller on. */
    static boolean enterPin(Activity caller, String pin) {
        // Builds the PIN screen from the caller's next started intent, which therefore must not
        // have been read yet.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        EnterPinActivity screen = Robolectric.buildActivity(EnterPinActivity.class, intent).setup().get();
        EditText field = find(screen.getWindow().getDecorView(), EditText.class);
        // After the PIN is typed, the third child of the field's container is clicked to submit
        // it.
        field.setText(pin);
        ((ViewGroup) field.getParent()).getChildAt(2).performClick();
        // Only a screen that finishes passes its result code back to the caller's
        // onActivityResult. A rejected PIN delivers nothing.
        if (screen.isFinishing()) {
            shadowOf(caller).receiveResult(intent, shadowOf(screen).getResultCode(), null);
        }
        return screen.isFinishing();
    }

    /** A scanned document on the result screen. */
    ResultActivity scan(Map<Integer, byte[]> document) throws Exception {
        // This key matches passport(). Any other document needs a key that matches its own MRZ.
        ActivityController<MainActivity> main = launchWithKey("12AB34567", "1990-01-05", "2030-01-01");
        tap(main, document, 3);
        return open(main.get(), ResultActivity.class);
    }

    /** The screen that the activity started, which must be of this class. */
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        // Fails if the activity started no screen or a screen of another class. Reading the intent
        // consumes it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks a date in the picker that the date field opens; the month is zero-based. */
    static void pickDate(MainActivity main, int field, int year, int month, int day) {
        // Clicking the field opens an AlertDialog that contains the spinner DatePicker.
        main.findViewById(field).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker's children 2, 1 and 0 are set as the year, month and day spinners, in that
        // order.
        DatePicker picker = find(dialog.getWindow().getDecorView(), DatePicker.class);
        ((NumberPicker) picker.getChildAt(2)).setValue(year);
        ((NumberPicker) picker.getChildAt(1)).setValue(month);
        ((NumberPicker) picker.getChildAt(0)).setValue(day);
        // Idling after the click runs the work the click posted, so the field holds the date once
        // this returns.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the latest SweetAlert dialog and gives its text. */
    static String confirm() {
        // The text is read after the click and two seconds of looper time, so it reflects any
        // change the dialog made on confirming.
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return dialog.getContentText();
    }

    /**
     * A depth-first search that returns the first view of the type, the root view included, or
     * null if no view matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
