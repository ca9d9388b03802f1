package lsh.swd2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.nd.dianjin.DianJinPlatform;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Permission;

import org.hystudio.android.dosbox.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void unpaid() {
        // The stub keeps the balance in a static field, so without this reset a balance set by one
        // test would carry into the next.
        DianJinPlatform.setBalance(0);
    }

    private static Home launch() {
        // setup() takes the activity through create, start and resume, so the buttons exist and
        // onCreate's work has run before a test touches them.
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    /** Presses start game, waits for the extraction thread's message, then runs the service's answers. */
    private static void pressStart(Home home) throws InterruptedException {
        home.findViewById(R.id.about2).performClick();
        // The loop waits at most 1000 passes of 10 ms, about ten seconds, and stops once the
        // progress dialog closes. Idling on each pass lets messages posted by the extraction
        // thread, and the stub's answers posted after them, run on the main looper.
        for (int i = 0; i < 1000 && home.progressDialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertDialogShows(String start) {
        // Only the most recent alert dialog is checked, and only the start of its message is
        // compared.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(start));
    }

    private static Intent started(Home home) {
        // Each call removes the intent from Robolectric's queue, so it gives null when no activity
        // was started since the last call.
        return shadowOf(home).getNextStartedActivity();
    }

    private static float balance(Home home) {
        // The stub answers through a posted handler message, so the one-element array is filled
        // only after the idle below; it stays 0 if no answer arrives.
        final float[] points = new float[1];
        DianJinPlatform.getBalance(home, (code, t) -> points[0] = t);
        shadowOf(Looper.getMainLooper()).idle();
        return points[0];
    }

    @Test
    public void homeShowsThreeButtonsAndCountsTwoTrialLaunches() {
        Home home = launch();
        assertEquals("开始游戏", ((Button) home.findViewById(R.id.about2)).getText().toString());
        assertEquals("推荐列表", ((Button) home.findViewById(R.id.about3)).getText().toString());
        assertEquals("退出", ((Button) home.findViewById(R.id.about)).getText().toString());
        // Every launch() builds a new activity, so true, true, then false shows the trial count is
        // stored outside the instance and only the first two launches are trials.
        assertTrue(home.biao);
        assertTrue(launch().biao);
        assertFalse(launch().biao);
    }

    @Test
    public void startUnpaidExtractsDataOnceAndShowsNotEnoughPoints() throws Exception {
        Home home = launch();
        pressStart(home);
        File a = new File(home.storagePath, "data13/a.dat");
        assertTrue(a.isFile());
        assertTrue(new File(home.storagePath, "data13/b.dat").isFile());
        // The default of 0 means a missing key fails the assertion rather than throwing.
        assertEquals(1, home.getSharedPreferences(home.PREFS_NAME, Context.MODE_PRIVATE).getInt("copyfile", 0));
        assertDialogShows("您的积分不足");
        assertNull(started(home));

        // With a.dat deleted, a second extraction would recreate it, so its absence shows the
        // stored flag stops extraction from running again.
        assertTrue(a.delete());
        pressStart(home);
        assertFalse(a.exists());
    }

    @Test
    public void startWithPointsStartsGameAndTakesTen() throws Exception {
        DianJinPlatform.setBalance(25);
        Home home = launch();
        pressStart(home);
        assertEquals(MainActivity.class.getName(), started(home).getComponent().getClassName());
        // The stub takes an amount only when the balance covers it, so 25 minus the ten-point
        // charge leaves 15.
        assertEquals(15f, balance(home), 0f);
    }

    @Test
    public void failedExtractionTakesNoPointsAndStartsNoGame() throws Exception {
        DianJinPlatform.setBalance(25);
        Home home = launch();
        String storage = home.storagePath;
        // Pointing storage at a folder that does not exist makes extraction fail.
        home.storagePath = storage + "/missing";
        pressStart(home);
        assertDialogShows("初始化失败");
        assertNull(started(home));
        // The balance is still 25, so no points are taken when extraction fails.
        assertEquals(25f, balance(home), 0f);

        home.storagePath = storage;
        // After the path is restored, this press extracts and starts the game, so the failed
        // attempt did not mark the data as copied.
        pressStart(home);
        assertTrue(new File(storage, "data13/a.dat").isFile());
        assertEquals(MainActivity.class.getName(), started(home).getComponent().getClassName());
    }

    @Test
    public void afterTrialFirstPressShowsDialogAndSecondStartsGame() throws Exception {
        DianJinPlatform.setBalance(25);
        launch();
        launch();
        Home home = launch();
        // The two earlier launches use up the trials. Even with 25 points, the first press after
        // them shows the not-enough-points dialog, and the press after that starts the game.
        pressStart(home);
        assertDialogShows("您的积分不足");
        assertNull(started(home));
        pressStart(home);
        assertEquals(MainActivity.class.getName(), started(home).getComponent().getClassName());
    }

    @Test
    public void offerWallIsAskedForWithSensorAndGreen() {
        launch().findViewById(R.id.about3).performClick();
        // The stub logs the enum names under this tag, and get(0) takes the first entry.
        String logged = ShadowLog.getLogsForTag("DianJinPlatform").get(0).msg;
        assertTrue(logged, logged.contains("SENSOR") && logged.contains("GREEN"));
    }

    @Test
    public void quitExitsWithStatusZero() {
        Home home = launch();
        // The empty checkPermission lets every other check pass, including the later reset to
        // null. checkExit throws with the status, so System.exit cannot end the test run and the
        // status can be read from the message.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            home.findViewById(R.id.about).performClick();
            // Reached only if the click returns without calling System.exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void runCopiesEmulatorFilesOnceThenChecksPoints() throws Exception {
        Home home = launch();
        // run() is called on the test thread, and the idle then handles whatever it posted to the
        // main looper.
        home.run();
        shadowOf(Looper.getMainLooper()).idle();
        byte[] mc;
        try (InputStream in = home.getAssets().open("kof98.mc")) {
            mc = in.readAllBytes();
        }
        // The copied file must equal the kof98.mc asset byte for byte.
        assertArrayEquals(mc, Files.readAllBytes(new File(home.filename).toPath()));
        assertTrue(new File(home.path, "neogeo.zip").isFile());
        assertDialogShows("您的积分不足");

        // Writing a single byte marks the file, so a second copy would show up as different
        // content.
        Files.write(new File(home.filename).toPath(), new byte[] {1});
        home.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(new File(home.filename).toPath()));

        File neogeo = new File(home.path, "neogeo.zip");
        // A directory now sits where neogeo.zip goes, so writing that file fails and the copy step
        // reports failure.
        assertTrue(new File(home.filename).delete() && neogeo.delete() && neogeo.mkdir());
        home.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertDialogShows("初始化失败");
        assertFalse(new File(home.filename).exists());
    }
}
