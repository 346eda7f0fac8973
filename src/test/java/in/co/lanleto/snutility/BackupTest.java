/*
 * Tests the backup button of MainActivity against a BackupServer process and against a bare socket
 * that never answers. withPolicies builds the activity, points BackupURL at the server, types the
 * agency code and inserts two policy rows straight into the database. pressBackup clicks and waits
 * for the success toast. The second test holds the upload open on a helper thread, which shows
 * whether the click leaves the main thread free while the request waits.
 */
package in.co.lanleto.snutility;

import static in.co.lanleto.snutility.Stub.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ks.sqlite.helper.DBHelper;

/** The backup button against stubs/BackupServer.java, and against a service that never answers. */
@RunWith(AppTestRunner.class)
public class BackupTest {
    /**
     * The app's failure toast; the text must match it character for character, spelling included,
     * or the assertions never match.
     */
    static final String TECHNICAL_ERROR = "Some Technical Error Occured !!!";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static MainActivity withPolicies(String backupUrl) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commit writes at once, so the address is in place before any click starts the upload.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("BackupURL", backupUrl).commit();
        ((EditText) activity.findViewById(R.id.TxtNBUserName)).setText("AG001");
        SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
        for (String policyNo : new String[]{"501000001", "501000002"}) {
            // Only three columns are filled; the rest stay null.
            db.execSQL(
                    "insert into Policies(PolicyNo, InsurdName, sMode) values (?, ?, ?)", new Object[]{policyNo, "Ravi Kumar", "YLY"});
        }
        return activity;
    }

    static void pressBackup(MainActivity activity) throws InterruptedException {
        // Without the reset, the second press would pass on the toast left by the first.
        ShadowToast.reset();
        activity.findViewById(R.id.btnBackup).performClick();
        waitFor("the backup", () -> ShadowToast.showedToast(PortalTest.BACKUP_DONE));
    }

    @Test
    public void backupButtonSendsThePoliciesEachTime() throws Exception {
        File dir = folder.newFolder();
        try (Stub backup = new Stub("stubs/BackupServer.java", "0", dir.getPath())) {
            MainActivity activity = withPolicies("http://localhost:" + backup.port + "/");
            // BackupServer counts only the records of each post, so a second press that sent
            // duplicate rows would print 4, not 2.
            for (int press = 1; press <= 2; press++) {
                pressBackup(activity);
                assertFalse("press " + press, ShadowToast.showedToast(TECHNICAL_ERROR));
                // awaitLine takes lines off the queue, so each press reads its own "Kept" line and
                // not the previous one.
                assertEquals("2", backup.awaitLine("Kept (\\d+) policies for AG001"));
                JSONArray kept = new JSONArray(new String(Files.readAllBytes(new File(dir, "AG001.json").toPath())));
                assertEquals(2, kept.length());
                // Index 1 holding 501000002 means the records are expected in the order they were
                // inserted.
                assertEquals("501000002", kept.getJSONObject(1).getString("PolicyNo"));
                assertEquals("YLY", kept.getJSONObject(1).getString("sMode"));
            }
        }
    }

    @Test
    public void uploadWaitsOffTheMainThreadAndItsFailureShowsNoSuccess() throws Exception {
        ServerSocket service = new ServerSocket(0);
        CountDownLatch answer = new CountDownLatch(1);
        AtomicBoolean waiting = new AtomicBoolean();
        new Thread(() -> {
            // takes the upload, keeps it waiting, then closes with no reply
            try (ServerSocket closing = service; Socket upload = service.accept()) {
                waiting.set(true);
                // If the test never counts down, the connection is still closed after 5 seconds.
                answer.await(5, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
            waiting.set(false);
        }).start();
        MainActivity activity = withPolicies("http://localhost:" + service.getLocalPort() + "/");
        ShadowToast.reset();
        activity.findViewById(R.id.btnBackup).performClick();
        // performClick has already returned when this wait starts. If the upload ran on the main
        // thread, the click would block until the socket closed, and waiting would be false again
        // before it could be seen.
        waitFor("the waiting upload, with the main thread free", waiting::get);
        answer.countDown();
        // Releasing the latch closes the connection; the failed request must then give the error
        // toast and no success toast.
        waitFor("the error", () -> ShadowToast.showedToast(TECHNICAL_ERROR));
        assertFalse(ShadowToast.showedToast(PortalTest.BACKUP_DONE));
    }
}
