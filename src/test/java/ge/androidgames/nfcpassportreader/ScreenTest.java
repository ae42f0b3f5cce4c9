package ge.androidgames.nfcpassportreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

/** Jobs 1, 2, 7 and 8: start, date pickers, language and NFC status. */
public class ScreenTest extends AppTest {

    @Test
    public void firstStartWritesTheSettingsAndLaterStartsLoadThem() {
        MainActivity main = launch().get();
        SharedPreferences settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        assertFalse(settings.getBoolean("FirstStart", true));
        assertEquals("en", settings.getString("Language", null));
        assertFalse(settings.getBoolean("PassportInfo", true));
        assertEquals(View.GONE, main.findViewById(R.id.myPassportLayout).getVisibility());

        settings.edit().putInt("dropDownListCode", 2).putString("Language", "ru").putBoolean("PassportInfo", true)
                .putString("IdOrPassport", "P").commit();
        main = launch().get();
        assertEquals(2, Constants.CURRENT_LANGUAGE_CODE);
        assertEquals("P", Constants.CURRENT_ID_OR_PASSPORT);
        assertTrue(Constants.CURRENT_PASSPORT_INFO);
        assertEquals(View.VISIBLE, main.findViewById(R.id.myPassportLayout).getVisibility());
        assertEquals(2, ((Spinner) main.findViewById(R.id.customSpiner)).getSelectedItemPosition());
        assertEquals("Введите данные документа и приложите его к задней стороне телефона.", text(main, R.id.info_txt));
    }
}
