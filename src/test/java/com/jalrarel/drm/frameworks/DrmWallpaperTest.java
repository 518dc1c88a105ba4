/*
 * Checks the DRM wallpaper flow. drmSetAsWallpaper accepts only a picture that has display rights
 * and no count, and records its path under CROPIMAGE_FILEPATH and WALLPAPER_FILEPATH_RIGHTS_OVER.
 * setDrmWallpaperFilepath then moves it to WALLPAPER_FILEPATH, empties CROPIMAGE_FILEPATH and
 * sends a checker broadcast with the wait until the rights end. The status checks run on the
 * manager's event thread, which runChecks idles. Once the rights lapse or the file is deleted, the
 * wallpaper path is emptied and a toast names it.
 */
package com.jalrarel.drm.frameworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.drm.DrmManagerClient;
import android.provider.Settings;

import com.jalrarel.drm.frameworks.MtkDrmManager.Action;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * Jobs 15 and 16: setting a DRM wallpaper and watching it.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmWallpaperTest extends DrmTestBase {

    private String setting(String name) {
        return Settings.System.getString(app.getContentResolver(), name);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast is taken, as the checker is sent last.
        return sent.get(sent.size() - 1);
    }

    private void runChecks() {
        shadowOf(manager.mEventThread.getLooper()).idle();
    }

    @Test
    public void wallpaperIsStoredAsPendingThenPromotedAndWatched() throws Exception {
        // An X-Interval of 600 s is opened by the right that the set uses, so the checker's delta
        // falls just under 600000 ms.
        String path = separateDelivery("sd.dcf", "image/png", "X-Interval: 600\r\n").getPath();
        assertTrue(manager.drmSetAsWallpaper(app, path));
        assertEquals(path, setting(MtkDrmManager.CROPIMAGE_FILEPATH));
        assertEquals(path, setting(MtkDrmManager.WALLPAPER_FILEPATH_RIGHTS_OVER));
        manager.setDrmWallpaperFilepath(app);
        assertEquals(path, setting(MtkDrmManager.WALLPAPER_FILEPATH));
        assertEquals("", setting(MtkDrmManager.CROPIMAGE_FILEPATH));
        // The set used a right and opened the window; the watch sends the wait until its end.
        Intent checker = lastBroadcast();
        assertEquals(MtkDrmManager.ACTION_SET_WALLPAPER_CHECKER, checker.getAction());
        long delta = checker.getLongExtra("delta", -1);
        assertTrue(delta > 590000 && delta <= 600000);
        manager.clearDrmWallpaperFilepath(app);
        assertEquals("", setting(MtkDrmManager.WALLPAPER_FILEPATH));
    }

    @Test
    public void wallpaperRefusedWithoutDisplayRightsOrWithCount() throws Exception {
        File expired = separateDelivery("late.dcf", "image/png", "X-End: " + (now() - 60) + "\r\n");
        File counted = combinedDelivery("cd.dcf", 5, png(8, 8));
        // An expired file and a count-limited file are both refused.
        assertFalse(manager.drmSetAsWallpaper(app, expired.getPath()));
        assertFalse(manager.drmSetAsWallpaper(app, counted.getPath()));
        // The count still reads 5 and CROPIMAGE_FILEPATH was never written (null, not empty), so a
        // refusal uses no right and records nothing.
        assertEquals(5, (int) manager.getConstraints(counted.getPath(), Action.DISPLAY).getAsInteger("remaining_repeat_count"));
        assertNull(setting(MtkDrmManager.CROPIMAGE_FILEPATH));
    }

    @Test
    public void lapsedRightsClearTheWallpaperWithToast() throws Exception {
        String path = separateDelivery("sd.dcf", "image/png", "X-Interval: 1\r\n").getPath();
        manager.drmSetAsWallpaper(app, path);
        manager.setDrmWallpaperFilepath(app);
        // The 1-second interval opened by the set is left to lapse in real time, 2.1 s, before the
        // check runs.
        Thread.sleep(2100);
        manager.checkDrmWallpaperStatus(app, path);
        runChecks();
        assertEquals("", setting(MtkDrmManager.WALLPAPER_FILEPATH));
        // Resource 50724910 is formatted with the full path.
        assertEquals(String.format(app.getString(50724910), path), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletedFileClearsTheWallpaperWithToast() throws Exception {
        File file = forwardLock("fl.dcf", "image/png", png(8, 8));
        Settings.System.putString(app.getContentResolver(), MtkDrmManager.WALLPAPER_FILEPATH, file.getPath());
        Settings.System.putString(app.getContentResolver(), MtkDrmManager.WALLPAPER_FILEPATH_RIGHTS_OVER, file.getPath());
        manager.checkDrmWallpaperStatus(app, file.getPath());
        runChecks();
        // While the file exists, the check keeps the wallpaper path.
        assertEquals(file.getPath(), setting(MtkDrmManager.WALLPAPER_FILEPATH));
        assertTrue(file.delete());
        // The delayed check fires once the event looper is advanced 5 seconds. It empties
        // WALLPAPER_FILEPATH and removes WALLPAPER_FILEPATH_RIGHTS_OVER altogether, which then
        // reads as null.
        manager.checkDrmWallpaperStatusDelay(app, file.getPath());
        shadowOf(manager.mEventThread.getLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("", setting(MtkDrmManager.WALLPAPER_FILEPATH));
        assertNull(setting(MtkDrmManager.WALLPAPER_FILEPATH_RIGHTS_OVER));
        assertEquals(String.format(app.getString(50724909), file.getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unopenedIntervalIsOpenedByTheWatch() throws Exception {
        String path = separateDelivery("sd.dcf", "image/png", "X-Interval: 600\r\n").getPath();
        // An unopened interval has no time constraint until the watch opens it, after which the
        // end is non-zero.
        assertFalse(manager.hasTimeConstraint(path));
        manager.watchingDrmWallpaperStatus(app, path);
        assertTrue(manager.hasTimeConstraint(path));
        assertNotEquals(0, manager.getTimeConstraint(path));
    }

    @Test
    public void startWithoutExpiryIsWatchedWithoutFailing() throws Exception {
        String path = separateDelivery("sd.dcf", "image/png", "X-Start: " + (now() - 60) + "\r\n").getPath();
        // This client removes license_expiry_time from the constraints, leaving only a start that
        // is already past. The watch must neither throw nor send a checker broadcast.
        useClient(new DrmManagerClient(app) {
            @Override
            public ContentValues getConstraints(String path, int action) {
                ContentValues cv = super.getConstraints(path, action);
                cv.remove("license_expiry_time");
                return cv;
            }
        });
        manager.watchingDrmWallpaperStatus(app, path);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
