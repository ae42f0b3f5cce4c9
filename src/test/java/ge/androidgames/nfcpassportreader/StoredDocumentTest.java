/*
 * Robolectric tests for storing a scanned document behind a PIN. They cover saving from the result
 * screen, reopening after a simulated restart, showing the document as a passport or as a flipping
 * card, and deleting it. Each test scans with AppTest.scan, saves with PIN, and reaches the saved
 * document through MainActivity's myPassport button and the PIN screen. A last test checks
 * Sqlite's delete by row id.
 */
package ge.androidgames.nfcpassportreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4, 5 and 6: save the scanned document behind a PIN, open it, delete it. */
public class StoredDocumentTest extends AppTest {

    @Test
    public void aSavedPassportOpensBehindThePinAfterARestart() throws Exception {
        ResultActivity result = scan(passport());
        // Saving opens the PIN screen. Once the PIN is accepted, the saved dialog shows and the
        // save button hides.
        result.findViewById(R.id.saveButton_).performClick();
        assertTrue(enterPin(result, PIN));
        assertEquals(app.getString(R.string.idcard_saved), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        assertEquals(View.GONE, result.findViewById(R.id.saveButton_).getVisibility());
        // The document code P is kept as the ID type.
        assertEquals("P", app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("IdOrPassport", null));

        // Resetting the static state mimics a new process, while the preferences and the database
        // stay.
        freshProcess();
        MainActivity main = launch().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.myPassportLayout).getVisibility());
        main.findViewById(R.id.myPassport).performClick();
        // A wrong PIN leaves MainActivity without a started screen.
        assertFalse(enterPin(main, "9999"));
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.myPassport).performClick();
        assertTrue(enterPin(main, PIN));

        // A document stored with code P opens as FlipPassport.
        FlipPassport passport = open(main, FlipPassport.class);
        assertEquals("JOHN PAUL", text(passport, R.id.firstname));
        assertEquals("12AB34567", text(passport, R.id.documentNumber));
        // The two MRZ lines are rebuilt from the stored fields. The second joins number,
        // nationality, birth date, gender initial and expiry, with the dates as yyyyMMdd and no
        // check digits.
        assertEquals("P<GEODOE<<JOHN PAUL<<<<<<<<<<<<<<<<<<<<<<<<<", text(passport, R.id.text1));
        assertEquals("12AB34567GEO19900105M20300101<<<<<<<<<<<<<<<", text(passport, R.id.text2));
        assertNotNull(((ImageView) passport.findViewById(R.id.photo_)).getDrawable());
        Bitmap signature = ((BitmapDrawable) ((ImageView) passport.findViewById(R.id.signature)).getDrawable()).getBitmap();
        // The white background of the signature is expected to become transparent, while the black
        // bar at (32, 12) stays opaque.
        assertEquals(Color.TRANSPARENT, signature.getPixel(0, 0));
        assertEquals(0xFF, Color.alpha(signature.getPixel(32, 12)));
    }

    @Test
    public void aSavedIdCardOpensAsACardThatFlipsAndIsDeleted() throws Exception {
        ResultActivity result = scan(idCard());
        result.findViewById(R.id.saveButton_).performClick();
        enterPin(result, PIN);
        MainActivity main = launch().get();
        main.findViewById(R.id.myPassport).performClick();
        enterPin(main, PIN);

        // The card from idCard() opens as FlipCard, not as FlipPassport.
        FlipCard card = open(main, FlipCard.class);
        assertEquals("ERIKA", text(card, R.id.firstname));
        assertEquals("T22000129", text(card, R.id.documentNumber));
        assertEquals("01001012345", text(card, R.id.personalNumber));
        ViewGroup sides = card.findViewById(R.id.flip_card);
        // After rotate, side 0 is expected to be visible and side 1 hidden.
        card.findViewById(R.id.rotate).performClick();
        assertEquals(View.VISIBLE, sides.getChildAt(0).getVisibility());
        assertEquals(View.GONE, sides.getChildAt(1).getVisibility());

        // The first confirm answers the delete question. The second confirms the dialog that
        // reports the deletion.
        card.findViewById(R.id.delete).performClick();
        confirm();
        assertEquals(app.getString(R.string.idcardDeleted), confirm());
        assertEquals(View.VISIBLE, card.findViewById(R.id.deleteTextLayout).getVisibility());
        // Row 1 is gone, PassportInfo is false and the ID type is cleared.
        assertEquals(0, DBHelper.getInstance(app).getData(1).getCount());
        SharedPreferences settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        assertFalse(settings.getBoolean("PassportInfo", true));
        assertEquals("", Constants.CURRENT_ID_OR_PASSPORT);

        // After deletion, the next start hides the stored-document row, and tapping it reports
        // that nothing was found.
        main = launch().get();
        assertEquals(View.GONE, main.findViewById(R.id.myPassportLayout).getVisibility());
        main.findViewById(R.id.myPassport).performClick();
        assertEquals(app.getString(R.string.info_not_found), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
    }

    @Test
    public void theSqliteHelperDeletesARowById() {
        // Inserts two identical rows. Deleting id "1" succeeds once, gives false the second time,
        // and leaves one row.
        Sqlite sqlite = new Sqlite(app);
        for (int i = 0; i < 2; i++) {
            sqlite.insertData("JOHN", "DOE", "MALE", "GEO", "GEO", "1990-01-05", "2030-01-01", "12AB34567", "P", null, null, null, null, null, null, null);
        }
        assertTrue(sqlite.deleteRow("1"));
        assertFalse(sqlite.deleteRow("1"));
        assertEquals(1, sqlite.getDataList().getCount());
    }
}
