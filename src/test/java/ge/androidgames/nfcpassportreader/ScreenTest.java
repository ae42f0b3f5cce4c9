/*
 * Robolectric tests for MainActivity's screen. They cover settings written on first start and read
 * on later starts, the language spinner, the date picker, the NFC status line and the exit button.
 * The checks go through the "Settings" preferences file, the default preferences and the static
 * Constants that AppTest resets before each test.
 */
package ge.androidgames.nfcpassportreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.tsongkha.spinnerdatepicker.DatePicker;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import android.widget.Spinner;

import org.junit.Test;

import java.security.Permission;

/** Jobs 1, 2, 7, 8 and 9: start, date pickers, language, NFC status and exit. */
public class ScreenTest extends AppTest {

    /**
     * The info text expected on screen once Georgian is chosen, compared as it stands.
     */
    static final String GEORGIAN_INFO = "შეიყვანეთ დოკუმენტის მონაცემები და მიადეთ დოკუმენტი ტელეფონის უკანა მხარეს.";

    @Test
    public void firstStartWritesTheSettingsAndLaterStartsLoadThem() {
        MainActivity main = launch().get();
        SharedPreferences settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // On the first start, FirstStart is written as false, the language as "en" and
        // PassportInfo as false. With no passport info, the stored-document row stays hidden.
        assertFalse(settings.getBoolean("FirstStart", true));
        assertEquals("en", settings.getString("Language", null));
        assertFalse(settings.getBoolean("PassportInfo", true));
        assertEquals(View.GONE, main.findViewById(R.id.myPassportLayout).getVisibility());

        // Seeds the settings that a later start should load: spinner code 2, Russian, a stored
        // passport and ID type "P".
        settings.edit().putInt("dropDownListCode", 2).putString("Language", "ru").putBoolean("PassportInfo", true)
                .putString("IdOrPassport", "P").commit();
        main = launch().get();
        // The loaded values reach Constants, the spinner position and the Russian info text.
        assertEquals(2, Constants.CURRENT_LANGUAGE_CODE);
        assertEquals("P", Constants.CURRENT_ID_OR_PASSPORT);
        assertTrue(Constants.CURRENT_PASSPORT_INFO);
        assertEquals(View.VISIBLE, main.findViewById(R.id.myPassportLayout).getVisibility());
        assertEquals(2, ((Spinner) main.findViewById(R.id.customSpiner)).getSelectedItemPosition());
        assertEquals("Введите данные документа и приложите его к задней стороне телефона.", text(main, R.id.info_txt));
    }

    @Test
    public void georgianRereadsTheScreenAndIsKeptForTheNextStart() {
        MainActivity main = launch().get();
        ((Spinner) main.findViewById(R.id.customSpiner)).setSelection(1);
        // Idling lets the spinner's selection listener run before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GEORGIAN_INFO, text(main, R.id.info_txt));
        assertEquals("დოკუმენტის ნომერი", ((TextInputLayout) main.findViewById(R.id.input_passport_number_layout)).getHint());
        assertEquals("გასვლა", text(main, R.id.exit_app));
        SharedPreferences settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Choosing Georgian stores "ka" and spinner code 1 in the settings.
        assertEquals("ka", settings.getString("Language", null));
        assertEquals(1, settings.getInt("dropDownListCode", 0));

        // A new launch restores Georgian from the settings.
        main = launch().get();
        assertEquals(1, ((Spinner) main.findViewById(R.id.customSpiner)).getSelectedItemPosition());
        assertEquals(GEORGIAN_INFO, text(main, R.id.info_txt));
    }

    @Test
    public void aDateFieldOpensThePickerAtItsDate() {
        MainActivity main = launch().get();
        pickDate(main, R.id.input_date_of_birth, 1990, 0, 5);
        assertEquals("1990-01-05", text(main, R.id.input_date_of_birth));
        assertEquals("1990-01-05", PreferenceManager.getDefaultSharedPreferences(app).getString("birthDate", null));
        // Reopening the picker is expected to start at the stored date: year 1990, month 0 and day
        // 5.
        main.findViewById(R.id.input_date_of_birth).performClick();
        DatePicker picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class);
        assertEquals(1990, picker.getYear());
        assertEquals(0, picker.getMonth());
        assertEquals(5, picker.getDayOfMonth());
    }

    @Test
    public void theNfcStatusFollowsTheAdapterAndATapOpensItsSettings() {
        ActivityController<MainActivity> main = launch();
        assertEquals(app.getString(R.string.nfc_enabled), text(main.get(), R.id.status));
        // After the adapter is switched off, pause, resume and a focus change make the screen read
        // the NFC status again.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        main.pause().resume().windowFocusChanged(true);
        TextView status = main.get().findViewById(R.id.status);
        assertEquals(app.getString(R.string.nfc_disabled), status.getText().toString());
        // The disabled status is expected in the colour #DC143C.
        assertEquals(Color.parseColor("#DC143C"), status.getCurrentTextColor());
        status.performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());
        // Both the status text and the NFC image open the system NFC settings.
        main.get().findViewById(R.id.nfcImage).performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutNfcTheScreenSaysSoAndCloses() {
        // With no NFC hardware, MainActivity is only created, not resumed. It is expected to show
        // "not supported" and finish.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(app.getString(R.string.nfc_not_supported), text(main, R.id.status));
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitClearsTheDefaultPreferencesKeepsTheSettingsAndEndsTheApp() {
        MainActivity main = launch().get();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("birthDate", "1990-01-05").commit();
        int[] status = {-1};
        // This security manager allows every permission but records the exit code. It throws on
        // exit so the test JVM keeps running, and the finally block removes it again.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            main.findViewById(R.id.exit_app).performClick();
        } finally {
            System.setSecurityManager(null);
        }
        // Exit is expected with code 0, a finishing activity and empty default preferences, while
        // the "Settings" file keeps its language.
        assertEquals(0, status[0]);
        assertTrue(main.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        assertEquals("en", app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("Language", null));
    }
}
