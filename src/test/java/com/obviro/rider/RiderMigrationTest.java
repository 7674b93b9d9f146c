/*
 * Checks the one-time rider migration MainActivity runs on launch, where rider_app_migrated in
 * obviro_app records that it has run. An updated install with nothing remembered is sent to
 * /rider/portal once. A fresh install keeps START_PATH, a remembered portal wins, and the flag is
 * written even when the package lookup fails.
 */
package com.obviro.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9, run by the rider profile only (mvn test -Prider). */
@RunWith(RobolectricTestRunner.class)
public class RiderMigrationTest {

    private static final String ORIGIN = "https://portal.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("obviro_app", Context.MODE_PRIVATE);

    private void updatedInstall() {
        // Adds 1000 ms to the package's lastUpdateTime so the install reads as updated rather than
        // fresh.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime += 1000;
    }

    private static String mainLaunch() {
        return MainActivityTest.shownUrl(MainActivityTest.launcher());
    }

    @Test
    public void updatedInstallIsPinnedToRiderPortalOnce() {
        assertEquals("rider", BuildConfig.FLAVOR);
        updatedInstall();
        assertEquals(ORIGIN + "/rider/portal", mainLaunch());
        assertTrue(prefs.getBoolean("rider_app_migrated", false));

        // With the stored path removed, the launch falls back to START_PATH. This shows the pin
        // lived in last_portal_path and that the set flag stops the migration from pinning again.
        prefs.edit().remove("last_portal_path").commit();
        assertEquals(ORIGIN + BuildConfig.START_PATH, mainLaunch());
    }

    @Test
    public void freshInstallAndRememberedPortalAreKept() {
        assertEquals(ORIGIN + BuildConfig.START_PATH, mainLaunch());
        assertTrue(prefs.getBoolean("rider_app_migrated", false));

        // clear() also removes the flag, so this launch faces an unmigrated, updated install, and
        // the remembered /supplier still wins over the rider pin.
        prefs.edit().clear().putString("last_portal_path", "/supplier").commit();
        updatedInstall();
        assertEquals(ORIGIN + "/supplier", mainLaunch());
    }

    @Test
    public void flagIsWrittenWhenPackageLookupFails() {
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        assertEquals(ORIGIN + BuildConfig.START_PATH, mainLaunch());
        assertTrue(prefs.getBoolean("rider_app_migrated", false));
    }
}
