/*
 * Robolectric tests for the scan path: entering the key, tapping a made-up chip, and what follows.
 * They check the result screen, the attempt counter and the result handed to a calling app. Each
 * test starts MainActivity through the splash or with the key as extras, taps the chip with
 * AppTest.tap, and checks the screen that the read opened.
 */
package ge.androidgames.nfcpassportreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.jmrtd.lds.icao.DG7File;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Jobs 2 and 3: the chip's key, a scan, and the result screen. */
public class ScanTest extends AppTest {

    @Test
    public void passportScanShowsTheChipOnTheResultScreen() throws Exception {
        // The number is typed in lower case, and the result screen is expected to show it in upper
        // case. Month 0 is January, so the dates picked below are 1990-01-05 and 2030-01-01,
        // matching the MRZ.
        ActivityController<MainActivity> main = launch();
        ((EditText) main.get().findViewById(R.id.input_passport_number)).setText("12ab34567");
        pickDate(main.get(), R.id.input_date_of_birth, 1990, 0, 5);
        pickDate(main.get(), R.id.input_expiration_date, 2030, 0, 1);
        tap(main, passport(), 3);

        ResultActivity result = open(main.get(), ResultActivity.class);
        // The MRZ name field "JOHN<PAUL" is expected with its filler turned into a space.
        assertEquals("JOHN PAUL", text(result, R.id.output_first_name));
        assertEquals("DOE", text(result, R.id.output_last_name));
        assertEquals("MALE", text(result, R.id.output_gender));
        assertEquals("12AB34567", text(result, R.id.output_documentNumber));
        assertEquals("P", text(result, R.id.output_documentCode));
        assertEquals("GEO", text(result, R.id.output_nationality));
        assertEquals("1990-01-05", text(result, R.id.output_dateOfBirth));
        assertEquals("2030-01-01", text(result, R.id.output_dateOfExpire));
        assertEquals("MINISTRY OF JUSTICE", text(result, R.id.output_issuer));
        assertEquals("20200102", text(result, R.id.output_issuanceDate));
        // The result screen is expected to put a space on each side of the city.
        assertEquals(" TBILISI ", text(result, R.id.output_city));
        assertEquals("01001012345", text(result, R.id.output_personalNumber));
        Bitmap photo = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.view_photo)).getDrawable()).getBitmap();
        assertEquals(350, photo.getHeight());
        // A strong red channel on the left and a strong blue channel on the right of the photo, so
        // swapped channels in the JPEG 2000 path would fail here.
        assertTrue((photo.getPixel(20, 175) & 0xFF0000) > 0xA00000 && (photo.getPixel(240, 175) & 0xFF) > 0xA0);
        assertNotNull(((ImageView) result.findViewById(R.id.signature_photo)).getDrawable());
    }

    @Test
    public void aMissingKeyFieldUsesAnAttemptAndAfterThreeOnlyTheWarningShows() throws Exception {
        // The birth date is missing. The first tap offers only technology 1, not IsoDep, and is
        // expected to show no dialog.
        ActivityController<MainActivity> main = launchWithKey("12AB34567", null, "2030-01-01");
        tap(main, passport(), 1);
        assertNull(ShadowDialog.getLatestDialog());
        // Three IsoDep taps leave 2, 1 and then 0 attempts, each shown in the error dialog.
        for (int left = 2; left >= 0; left--) {
            tap(main, passport(), 3);
            assertEquals(app.getString(R.string.error_input) + " " + left + " " + app.getString(R.string.try_), confirm());
        }
        // After the attempts run out, a further tap shows only the warning text.
        tap(main, passport(), 3);
        assertEquals(app.getString(R.string.warning_txt), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
    }

    @Test
    public void aFailedReadUsesAnAttempt() throws Exception {
        ActivityController<MainActivity> main = launchWithKey("12AB34567", "1990-01-05", "2030-01-01");
        Map<Integer, byte[]> withoutDg12 = passport();
        // Without DG12 the read fails, and the snackbar text starts with "File not found".
        withoutDg12.remove(0x010C);
        tap(main, withoutDg12, 3);
        assertTrue(((TextView) main.get().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString().startsWith("File not found"));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.main_layout).getVisibility());
        // The private attempt counter, read by reflection, is expected to drop to 2 after one
        // failed read.
        Field counter = MainActivity.class.getDeclaredField("counter");
        counter.setAccessible(true);
        assertEquals(2, counter.get(main.get()));
        // A complete chip read afterwards still reaches the result screen.
        tap(main, passport(), 3);
        open(main.get(), ResultActivity.class);
    }

    @Test
    public void aPassportWithoutASignatureIsShownWithoutOne() throws Exception {
        Map<Integer, byte[]> withoutDg7 = passport();
        withoutDg7.remove(0x0107);
        // What a scan handed back to a caller leaves behind.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("imagePreferance", Base64.encodeToString(signature(), Base64.DEFAULT)).commit();
        // The signature stored in the preferences must not appear for a scan that has no DG7.
        ResultActivity result = scan(withoutDg7);
        assertEquals("12AB34567", text(result, R.id.output_documentNumber));
        assertNull(((ImageView) result.findViewById(R.id.signature_photo)).getDrawable());
        Map<Integer, byte[]> emptyDg7 = passport();
        // A DG7 that holds no images still lets the rest of the document show.
        emptyDg7.put(0x0107, new DG7File(List.of()).getEncoded());
        assertEquals("DOE", text(scan(emptyDg7), R.id.output_last_name));
    }

    @Test
    public void startedForAResultMainHandsTheScanBack() throws Exception {
        ActivityController<MainActivity> main = launchWithKey("T22000129", "1964-08-12", "2031-01-01");
        // Sets a calling activity, so MainActivity behaves as if started for a result.
        shadowOf(main.get()).setCallingActivity(new ComponentName("other.app", "other.app.Caller"));
        tap(main, idCard(), 3);
        assertTrue(main.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main.get()).getResultCode());
        Intent scan = shadowOf(main.get()).getResultIntent();
        assertEquals("T22000129", scan.getStringExtra("documentNumber"));
        assertEquals("MUSTERMANN", scan.getStringExtra("lastName"));
        // The birth date is handed back as yyyy-MM-dd, converted from the MRZ value 640812.
        assertEquals("1964-08-12", scan.getStringExtra("dateOfBirth"));
    }
}
