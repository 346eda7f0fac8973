/*
 * Drives sign-in, OTP, the saved token and policy import through the app's own form. Before each
 * test, a PortalServer from stubs/portal.csv and a BackupServer start on free ports, and their
 * addresses go into the default preferences. The helpers fill the form and click, find the OTP
 * dialog among the shown dialogs, and submit the OTP that the portal prints on its output. The
 * tests check the imported rows and backup, reuse of the saved token, error toasts, and data that
 * cannot be imported.
 */
package in.co.lanleto.snutility;

import static in.co.lanleto.snutility.Stub.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONArray;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import ks.sqlite.helper.DBHelper;

/** Sign-in, OTP, saved token and import against stubs/PortalServer.java, driven from the app's own form. */
@RunWith(AppTestRunner.class)
public class PortalTest {
    /**
     * Also used by BackupTest; the text must match the app's toast exactly.
     */
    static final String BACKUP_DONE = "Database Backup Successfully...";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Stub portal, backup;
    File backupDir;

    @Before
    public void startServers() throws Exception {
        // The data file path is relative to the working directory of the test run.
        portal = new Stub("stubs/PortalServer.java", "0", "stubs/portal.csv");
        backupDir = folder.newFolder();
        backup = new Stub("stubs/BackupServer.java", "0", backupDir.getPath());
        // PortalURL has no trailing slash, while BackupURL has one. Both are written to the
        // application's default preferences, which the activity built later reads.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PortalURL", "http://localhost:" + portal.port)
                .putString("BackupURL", "http://localhost:" + backup.port + "/").commit();
    }

    @After
    public void stopServers() {
        portal.close();
        backup.close();
    }

    /**
     * The helper returns right after the click; the request is not awaited, so callers must use
     * waitFor.
     */
    static MainActivity download(String agencyCode, String password, String dob) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.TxtNBUserName)).setText(agencyCode);
        ((EditText) activity.findViewById(R.id.TxtNBUserPwd)).setText(password);
        ((EditText) activity.findViewById(R.id.TxtNBUserDOB)).setText(dob);
        activity.findViewById(R.id.btnDownload).performClick();
        return activity;
    }

    static Dialog otpDialog() {
        // getShownDialogs also lists dialogs that have been dismissed, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.txtNewOTP) != null) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Used to check that the progress dialog is gone after a failure.
     */
    static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    static void submitOtp(Dialog dialog, String otp) {
        ((EditText) dialog.findViewById(R.id.txtNewOTP)).setText(otp);
        dialog.findViewById(R.id.btnNewOTP).performClick();
    }

    /** Starts a download for the agent and enters the OTP that the portal printed for it. */
    static MainActivity enterPrintedOtp(Stub portal, String agencyCode) throws Exception {
        // PortalServer compares the dob field with the CSV date plus "T00:00:00". Success here
        // therefore relies on the app turning 28/03/1980 into 1980-03-28T00:00:00.
        MainActivity activity = download(agencyCode, "secret", "28/03/1980");
        waitFor("the OTP dialog", () -> otpDialog() != null);
        // The OTP is six digits in group 1. awaitLine skips any printed lines that do not match.
        submitOtp(otpDialog(), portal.awaitLine("OTP (\\d{6}) for " + agencyCode));
        return activity;
    }

    /** Signs AG001 in with the OTP that the portal printed and waits until import and backup are over. */
    static MainActivity signInWithOtp(Stub portal) throws Exception {
        MainActivity activity = enterPrintedOtp(portal, "AG001");
        // The backup toast comes only after the import and the upload, so the rows are in place
        // once it shows.
        waitFor("the backup", () -> ShadowToast.showedToast(BACKUP_DONE));
        return activity;
    }

    /**
     * Sorting by PolicyNo makes the row order fixed. The column order matches the expected arrays
     * below.
     */
    static Cursor policies(MainActivity activity) {
        return new DBHelper(activity).getReadableDatabase().rawQuery("select PolicyNo, sDOC, sMode, sStatus,"
                + " sPolicyStatus, sMaturity, Term, PPT, sFUP, sOldFup, sSum, Premium from Policies order by PolicyNo", null);
    }

    @Test
    public void signInWithOtpImportsTheAgentsPolicies() throws Exception {
        MainActivity activity = signInWithOtp(portal);
        // Dates are expected as yyyyMMdd. sOldFup lies one mode period before sFUP: YLY 20250328
        // to 20240328, HLY 20250115 to 20240715, QLY 20240315 to 20231215, MLY 20250105 to
        // 20241205. The SGL policy keeps both dates equal.
        String[][] expected = {
                {"501000001", "20150328", "YLY", "Inforce", "In Force", "20360328", "21", "18", "20250328", "20240328", "250000", "12500"},
                {"501000002", "20180715", "HLY", "Inforce", "In Force", "20390715", "21", "15", "20250115", "20240715", "500000", "14000"},
                {"501000003", "20200915", "QLY", "Lapsed", "Lapsed", "20360915", "16", "12", "20240315", "20231215", "100000", "2600"},
                {"501000004", "20211105", "MLY", "Inforce", "In Force", "20411105", "20", "20", "20250105", "20241205", "200000", "1100"},
                {"501000005", "20190510", "SGL", "Inforce", "In Force", "20290510", "10", "10", "20190510", "20190510", "300000", "300000"},
        };
        Cursor cursor = policies(activity);
        assertEquals(expected.length, cursor.getCount());
        for (String[] row : expected) {
            cursor.moveToNext();
            for (int i = 0; i < row.length; i++) {
                // The failure message names the policy and the column.
                assertEquals(row[0] + " " + cursor.getColumnName(i), row[i], cursor.getString(i));
            }
        }
        cursor.close();
        String token = PreferenceManager.getDefaultSharedPreferences(activity).getString("Accesstoken", "");
        // PortalServer's randomText(32) issues 32 letters and digits, saved under Accesstoken.
        assertTrue(token, token.matches("[A-Za-z0-9]{32}"));
        // All five rows go to BackupServer in one post.
        assertEquals("5", backup.awaitLine("Kept (\\d+) policies for AG001"));
        JSONArray kept = new JSONArray(new String(Files.readAllBytes(new File(backupDir, "AG001.json").toPath())));
        assertEquals(5, kept.length());
        assertEquals("501000001", kept.getJSONObject(0).getString("PolicyNo"));
    }

    @Test
    public void savedTokenDownloadsWithoutOtp() throws Exception {
        MainActivity first = signInWithOtp(portal);
        // Emptying the table means the five rows checked below must come from the second import.
        new DBHelper(first).getWritableDatabase().execSQL("delete from Policies");
        ShadowToast.reset();
        MainActivity second = download("AG001", "secret", "28/03/1980");
        waitFor("the backup", () -> ShadowToast.showedToast(BACKUP_DONE));
        Cursor cursor = policies(second);
        assertEquals(5, cursor.getCount());
        cursor.close();
        int otpDialogs = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            otpDialogs += dialog.findViewById(R.id.txtNewOTP) != null ? 1 : 0;
        }
        // Shown dialogs build up over the whole test, so a count of 1 means only the first sign-in
        // asked for an OTP.
        assertEquals(1, otpDialogs);
    }

    @Test
    public void errorRepliesShowTheirToasts() throws Exception {
        // AG009 is not in the data, so the portal answers 401 and the test expects its message as
        // the toast.
        download("AG009", "secret", "28/03/1980");
        waitFor("Invalid UserID/Password", () -> ShadowToast.showedToast("Invalid UserID/Password"));
        download("AG001", "secret", "01/01/1990");
        waitFor("Invalid Date Of Birth", () -> ShadowToast.showedToast("Invalid Date Of Birth"));

        MainActivity activity = download("AG001", "secret", "28/03/1980");
        waitFor("the OTP dialog", () -> otpDialog() != null);
        Dialog dialog = otpDialog();
        // An empty OTP is rejected in the app; the dialog stays open and nothing is sent.
        submitOtp(dialog, "");
        assertEquals("Please Enter OTP", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A wrong OTP gets the portal's 400 "Invalid OTP".
        submitOtp(dialog, "0");
        waitFor("Invalid OTP", () -> ShadowToast.showedToast("Invalid OTP"));
        Cursor cursor = policies(activity);
        assertEquals(0, cursor.getCount());
        cursor.close();
        // The group includes "OTP ", so the value is never null when a line matches. This reads
        // the line of the sign-in above.
        assertNotNull(portal.awaitLine("(OTP \\d{6}) for AG001"));

        download("AG001", "secret", "28/03/1980");
        waitFor("the OTP dialog", () -> otpDialog() != null);
        // The portal is killed after the dialog shows, so the OTP check fails on the connection.
        // Waiting for the process to end ensures it is gone before the submit.
        portal.process.destroy();
        portal.process.waitFor();
        submitOtp(otpDialog(), "123456");
        waitFor("the failed OTP check", () -> ShadowToast.showedToast("Problem with lic site, try later.."));
        assertFalse(progressShowing());
        // With the portal down, the first request of a new download fails and gives a different
        // toast.
        download("AG001", "secret", "28/03/1980");
        waitFor("the portal's absence", () -> ShadowToast.showedToast("LIC Site Not Working Properly,Please Try After Some Time..."));
    }

    @Test
    public void policiesThatCannotBeImportedShowAnErrorAndNoBackup() throws Exception {
        File data = folder.newFile();
        // The header line is skipped by PortalServer. AG003's row has an empty planNumber, and
        // AG004's has an empty firstUnpaid.
        Files.write(data.toPath(), Arrays.asList("userId,dob,policy...",
                "AG003,1980-03-28,501000031,Ravi Kumar,2015-03-28,250000.00,21,12,12500.00,,In Force,2025-03-28",
                "AG004,1980-03-28,501000041,Ravi Kumar,2015-03-28,250000.00,21,12,12500.00,914,In Force,"));
        try (Stub badPortal = new Stub("stubs/PortalServer.java", "0", data.getPath())) {
            // AG003's list has no plan number and can't be read; AG004's policy has no FUP date and can't be stored
            for (String agencyCode : new String[]{"AG003", "AG004"}) {
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                        .putString("PortalURL", "http://localhost:" + badPortal.port).remove("Accesstoken").commit();
                ShadowToast.reset();
                enterPrintedOtp(badPortal, agencyCode);
                waitFor(agencyCode + "'s error", () -> ShadowToast.showedToast("Something Technical Error..Try Again/Later"));
                assertFalse(agencyCode, ShadowToast.showedToast(BACKUP_DONE));
                // After either failure, no backup runs and the progress dialog must be gone.
                assertFalse(agencyCode, progressShowing());
            }
        }
    }
}
