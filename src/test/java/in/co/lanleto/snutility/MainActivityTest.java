/*
 * Runs Robolectric tests of MainActivity on its own, with no servers: the start screen and
 * Policies table, the form checks made before any request, DBHelper's date conversion, fnGetPPT's
 * plan rules and the round trip of the portal encoding.
 */
package in.co.lanleto.snutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ks.sqlite.helper.DBHelper;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        // setup() drives the activity through create, start and resume, so its views exist.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsFormAndCreatesPoliciesTable() {
        MainActivity activity = start();
        assertNotNull(activity.findViewById(R.id.TxtNBUserName));
        assertNotNull(activity.findViewById(R.id.TxtNBUserPwd));
        assertNotNull(activity.findViewById(R.id.TxtNBUserDOB));
        // A Policies table that is empty but present shows that starting the activity alone
        // creates it.
        Cursor cursor = new DBHelper(activity).getReadableDatabase()
                .rawQuery("select count(*) from Policies", null);
        cursor.moveToFirst();
        assertEquals(0, cursor.getInt(0));
        cursor.close();
    }

    @Test
    public void formChecksShowTheirToastAndSendNothing() {
        // Each row holds the agency code, password, DOB and the expected toast. The last DOB has
        // seven digits and fails the date check although it is not empty.
        String[][] cases = {
                {"", "secret", "28031980", "Please Enter Agency Code"},
                {"AG001", "", "28031980", "Please Enter Password"},
                {"AG001", "secret", "", "Please Enter sDOB"},
                {"AG001", "secret", "2803198", "Please Enter Valid Date (DDMMYYYY)"},
        };
        for (String[] c : cases) {
            MainActivity activity = PortalTest.download(c[0], c[1], c[2]);
            // Idling the main looper lets any posted toast appear before it is read.
            ShadowLooper.idleMainLooper();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            // The test takes a client field that is still null as proof that no request was
            // started.
            assertNull(c[3], activity.client);
        }
    }

    @Test
    public void convertToSQLiteDateWithAndWithoutSeparators() {
        DBHelper dbHelper = new DBHelper(start());
        // A '/' or '-' selects dd/MM/yyyy, and '-' is turned into '/' before parsing. "28031980"
        // has no separator, so ddMMyyyy is used.
        assertEquals("1980-01-01", dbHelper.ConvertToSQLiteDate("01/01/1980"));
        assertEquals("1980-03-28", dbHelper.ConvertToSQLiteDate("28-03-1980"));
        assertEquals("1980-03-28", dbHelper.ConvertToSQLiteDate("28031980"));
    }

    @Test
    public void fnGetPPTRules() {
        MainActivity activity = start();
        assertEquals("12", activity.fnGetPPT("106", "20"));   // fixed
        assertEquals("18", activity.fnGetPPT("833", "21"));   // term minus 3
        assertEquals("16", activity.fnGetPPT("834", "21"));   // term minus 5
        assertEquals("15", activity.fnGetPPT("836", "21"));   // lookup
        // Plan 847's lookup has an entry for term 16, which gives 12.
        assertEquals("12", activity.fnGetPPT("847", "16"));
        assertEquals("15", activity.fnGetPPT("847", "15"));   // lookup falls back to the term
        assertEquals("25", activity.fnGetPPT("914", "25"));   // default
    }

    @Test
    public void portalEncodingRoundTrip() throws Exception {
        // Traced: "ab" in base64 without padding is "YWI". Reversed it is "IWY", and base64 of
        // that is "SVdZ". This is the same scheme PortalServer uses.
        assertEquals("SVdZ", MainActivity.encodeRequest("ab"));
        assertEquals("ab", MainActivity.decodeResponse("SVdZ"));
        JSONObject json = new JSONObject().put("userId", "AG001").put("dob", "1980-03-28T00:00:00");
        String back = MainActivity.decodeResponse(MainActivity.encodeRequest(json.toString()));
        // Both sides pass through JSONObject, so the comparison uses the same serialisation.
        assertEquals(json.toString(), new JSONObject(back).toString());
        // '?' at the end of a group of three gives the 6-bit group 63, the symbol '/'
        assertEquals("{\"message\":\"Continue?\"}", MainActivity.decodeResponse(MainActivity.encodeRequest("{\"message\":\"Continue?\"}")));
    }
}
