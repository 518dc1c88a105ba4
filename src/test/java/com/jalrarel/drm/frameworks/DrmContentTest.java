/*
 * Checks the shared DRM manager against the DCF files that DrmTestBase builds, in forward lock,
 * combined delivery, separate delivery and plain form. It covers the manager's state once
 * released, the system-property switch, how each kind of content is told apart and typed, and how
 * rights are checked, described and used up. Each test writes fresh files into the temporary
 * folder, so a count used up in one test does not carry into the next. Some tests reach the
 * manager's fields by reflection, or replace its DRM client through useClient, to reach cases the
 * normal client never gives.
 */
package com.jalrarel.drm.frameworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.net.Uri;
import android.provider.Settings;

import com.jalrarel.drm.frameworks.MtkDrmManager.Action;
import com.jalrarel.drm.frameworks.MtkDrmManager.RightsStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Jobs 1 to 9: the shared manager, the DRM switch, and what the manager tells of DRM content.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmContentTest extends DrmTestBase {

    @Test
    public void sharedManagerHasClientsAndEventThreadUntilReleased() throws Exception {
        // getInstance given the base context still returns the object that setUpManager got from
        // the application, so there is one shared manager.
        assertSame(manager, MtkDrmManager.getInstance(app.getBaseContext()));
        assertNotNull(manager.mOmaDrmClient);
        assertTrue(manager.mEventThread.isAlive());
        File fl = forwardLock("a.dcf", "image/png", png(8, 8));
        // The forward-lock rights check passes while the manager is live, in contrast with the
        // released state below.
        assertEquals(RightsStatus.RIGHTS_VALID, manager.checkRightsStatus(fl.getPath(), Action.DISPLAY));

        // The stored wallpaper path names a file that does not exist. After release,
        // checkDrmWallpaperStatus is expected to leave the setting unchanged, since the event
        // thread that runs the wallpaper checks is gone.
        Settings.System.putString(app.getContentResolver(), MtkDrmManager.WALLPAPER_FILEPATH, "/gone.dcf");
        manager.release();
        // release drops the event thread and leaves the field null, not merely a stopped thread.
        assertNull(manager.mEventThread);
        manager.checkDrmWallpaperStatus(app, "/gone.dcf");
        assertEquals("/gone.dcf", Settings.System.getString(app.getContentResolver(), MtkDrmManager.WALLPAPER_FILEPATH));
    }

    @Test
    public void drmSwitchFollowsSystemProperty() throws Exception {
        File fl = forwardLock("a.dcf", "image/png", png(8, 8));
        // The static field holds the switch between calls. Setting it to null before each
        // isDrmEnabled call makes that call read ro.drm.enable afresh.
        Field cached = MtkDrmManager.class.getDeclaredField("mMTKDrmEable");
        cached.setAccessible(true);
        try {
            cached.set(null, null);
            // With ro.drm.enable unset, the switch reads as on.
            assertTrue(MtkDrmManager.isDrmEnabled());
            cached.set(null, null);
            ShadowSystemProperties.override("ro.drm.enable", "false");
            assertFalse(MtkDrmManager.isDrmEnabled());
            // Once the switch is off, even a well-formed forward-lock file is no longer reported
            // as DRM.
            assertFalse(MtkDrmManager.isDrm(fl.getPath()));
        } finally {
            // Cleared in finally so that the false value cannot stay cached for later tests that
            // share the static field.
            cached.set(null, null);
        }
    }

    @Test
    public void tellsDrmContentByItsFirstBytes() throws Exception {
        File fl = forwardLock("fl.dcf", "image/png", png(8, 8));
        File cd = combinedDelivery("cd.dcf", 2, png(8, 8));
        File sd = separateDelivery("sd.dcf", "audio/mpeg", "");
        File plain = plain("plain.png");
        assertTrue(MtkDrmManager.isDrm(fl.getPath()));
        assertTrue(MtkDrmManager.isDrm(cd.getPath()));
        assertTrue(MtkDrmManager.isDrm(sd.getPath()));
        assertFalse(MtkDrmManager.isDrm(plain.getPath()));
        assertTrue(manager.isDrm(Uri.fromFile(sd)));
        assertFalse(manager.isDrm(Uri.fromFile(plain)));
        assertTrue(MtkDrmManager.isDrm("file://" + sd.getPath()));
        // Only the first 100 bytes of the 1000-byte buffer are filled and passed, at offset 0 and
        // length 100. For the combined-delivery file they cover the whole DCF header: 3 length
        // bytes, 9 of type, 21 of content URI, two uintvars and 12 header bytes, about 48 in all.
        byte[] head = new byte[1000];
        System.arraycopy(Files.readAllBytes(cd.toPath()), 0, head, 0, 100);
        assertTrue(MtkDrmManager.isDrm(head, 0, 100));
        // isDrmSD is true for separate delivery only: false for forward lock and for a plain file.
        assertTrue(MtkDrmManager.isDrmSD(sd.getPath()));
        assertFalse(MtkDrmManager.isDrmSD(fl.getPath()));
        assertFalse(MtkDrmManager.isDrmSD(plain.getPath()));
    }

    /**
     * A DCF with a separate-delivery layout is still not reported as DRM when it lacks either the
     * Rights-Issuer header or the "cid:" prefix on its content URI.
     */
    @Test
    public void separateDeliveryNeedsRightsIssuerAndCidToBeTold() throws Exception {
        File noIssuer = dcf(tmp.newFile("a.dcf"), "audio/mpeg", "cid:sd_3@test", "", png(8, 8));
        File noCid = dcf(tmp.newFile("b.dcf"), "audio/mpeg", "sd_3@test",
                "Rights-Issuer: " + ISSUER + "\r\n", png(8, 8));
        assertFalse(MtkDrmManager.isDrm(noIssuer.getPath()));
        assertFalse(MtkDrmManager.isDrm(noCid.getPath()));
    }

    @Test
    public void deliveryMethodAndScheme() throws Exception {
        File fl = forwardLock("fl.dcf", "image/png", png(8, 8));
        File cd = combinedDelivery("cd.dcf", 2, png(8, 8));
        File sd = separateDelivery("sd.dcf", "audio/mpeg", "");
        // The delivery-method codes expected are 1 for forward lock, 2 for combined delivery, 4
        // for separate delivery and 0 for a plain file. The Uri overload gives the same answer as
        // the path overload.
        assertEquals(1, manager.getMethod(fl.getPath()));
        assertEquals(2, manager.getMethod(Uri.fromFile(cd)));
        assertEquals(4, manager.getMethod(sd.getPath()));
        assertEquals(0, manager.getMethod(plain("plain.png").getPath()));
        assertEquals(MtkDrmManager.DRM_SCHEME_OMA1_FL, manager.getDrmScheme(fl.getPath()));
        assertEquals(MtkDrmManager.DRM_SCHEME_OMA1_SD, manager.getDrmScheme(sd.getPath()));
        assertTrue(manager.isSdType(sd.getPath()));
        assertFalse(manager.isSdType(cd.getPath()));
        assertTrue(manager.isCDType(cd.getPath()));
        // isValidCDSDType is true for combined and separate delivery and false for forward lock.
        assertTrue(manager.isValidCDSDType(cd.getPath()));
        assertTrue(manager.isValidCDSDType(sd.getPath()));
        assertFalse(manager.isValidCDSDType(fl.getPath()));
    }

    @Test
    public void typeAndAction() throws Exception {
        File fl = forwardLock("fl.dcf", "image/png", png(8, 8));
        File sd = separateDelivery("sd.dcf", "audio/mpeg", "");
        // The mime type comes from the DCF header, not from the file name. A plain file gives an
        // empty string, not null.
        assertEquals("image/png", manager.getOriginalMimeType(fl.getPath()));
        assertEquals("audio/mpeg", manager.getFileMimeType(sd.getPath()));
        assertEquals("", manager.getOriginalMimeType(plain("plain.png").getPath()));
        // An image type maps to DISPLAY. Audio maps to PLAY, and so does an empty type.
        assertEquals(Action.DISPLAY, MtkDrmManager.getAction("image/png"));
        assertEquals(Action.PLAY, MtkDrmManager.getAction("audio/mpeg"));
        assertEquals(Action.PLAY, MtkDrmManager.getAction(""));
    }

    @Test
    public void rightsStatusTellsValidExpiredAndNotYetValid() throws Exception {
        // now() is in seconds, so 3600 is one hour. A start an hour ahead gives RIGHTS_INVALID and
        // an end an hour back gives RIGHTS_EXPIRED.
        File valid = combinedDelivery("valid.dcf", 1, png(8, 8));
        File early = separateDelivery("early.dcf", "image/png", "X-Start: " + (now() + 3600) + "\r\n");
        File late = separateDelivery("late.dcf", "image/png", "X-End: " + (now() - 3600) + "\r\n");
        File plain = plain("plain.png");
        assertEquals(RightsStatus.RIGHTS_VALID, manager.checkRightsStatus(valid.getPath(), Action.DISPLAY));
        assertEquals(RightsStatus.RIGHTS_INVALID, manager.checkRightsStatus(Uri.fromFile(early), Action.DISPLAY));
        assertEquals(RightsStatus.RIGHTS_EXPIRED, manager.checkRightsStatus(late.getPath(), Action.DISPLAY));
        assertTrue(manager.hasRightsToShow(app, valid.getPath()));
        assertFalse(manager.hasRightsToShow(app, late.getPath()));
        assertTrue(manager.isRightValid(valid.getPath()));
        assertTrue(manager.isRightValid("file://" + valid.getPath()));
        assertFalse(manager.isRightValid(early.getPath()));
        assertFalse(manager.isRightValid(Uri.fromFile(late)));
        assertTrue(manager.isRightValid(plain.getPath()));
        assertTrue(manager.isRightValid(Uri.fromFile(plain)));
        assertFalse(manager.isRightValid(new File(tmp.getRoot(), "missing.dcf").getPath()));
    }

    @Test
    public void separateDeliveryAloneMayBeForwarded() throws Exception {
        // Only separate delivery may be forwarded. Forward lock and combined delivery are refused,
        // by path or by Uri.
        File sd = separateDelivery("sd.dcf", "audio/mpeg", "");
        assertTrue(manager.isAllowForward(sd.getPath()));
        assertTrue(manager.isAllowForward(Uri.fromFile(sd)));
        assertFalse(manager.isAllowForward(forwardLock("fl.dcf", "image/png", png(8, 8)).getPath()));
        assertFalse(manager.isAllowForward(Uri.fromFile(combinedDelivery("cd.dcf", 2, png(8, 8)))));
    }

    @Test
    public void metadataAndConstraintsCarryTheFilesValues() throws Exception {
        // end is in seconds. getConstraints gives it back unchanged under license_expiry_time, and
        // getTimeConstraint returns the same number.
        long end = now() + 3600;
        File sd = separateDelivery("sd.dcf", "image/png", "X-End: " + end + "\r\n");
        File cd = combinedDelivery("cd.dcf", 3, png(8, 8));
        File fl = forwardLock("fl.dcf", "image/png", png(8, 8));
        ContentValues metadata = manager.getMetadata(sd.getPath());
        assertEquals(ISSUER, metadata.getAsString(MtkDrmManager.RIGHTS_ISSUER));
        assertEquals("Song", metadata.getAsString(MtkDrmManager.DRM_CONTENT_NAME));
        assertEquals("cid:sd_3@test", metadata.getAsString(MtkDrmManager.DRM_CONTENT_URI));
        assertEquals(String.valueOf(end), manager.getConstraints(sd.getPath(), Action.DISPLAY)
                .getAsString("license_expiry_time"));
        // An X-Count of 3 shows as remaining_repeat_count 3. Separate delivery with no count
        // header shows -1.
        assertEquals(3, (int) manager.getConstraints(Uri.fromFile(cd), Action.DISPLAY)
                .getAsInteger("remaining_repeat_count"));
        assertEquals(-1, (int) manager.getConstraintFromFilePath(sd.getPath())
                .getAsInteger("remaining_repeat_count"));
        assertTrue(manager.hasCountConstraint(cd.getPath()));
        assertFalse(manager.hasCountConstraint(sd.getPath()));
        assertTrue(manager.hasTimeConstraint(sd.getPath()));
        assertFalse(manager.hasTimeConstraint(cd.getPath()));
        assertEquals(end, manager.getTimeConstraint(sd.getPath()));
        // Forward lock has no constraints: getTimeConstraint gives 0 and getConstraints gives
        // null.
        assertEquals(0, manager.getTimeConstraint(fl.getPath()));
        assertNull(manager.getConstraints(fl.getPath(), Action.DISPLAY));
    }

    @Test
    public void consumeRightsUsesOneUntilNoneIsLeft() throws Exception {
        // The count starts at 3. The first call leaves 2, the one-argument form uses the next, and
        // the Uri form uses the last. After that hasCountConstraint is false, a fourth use fails
        // with ERROR_UNKNOWN, and the status turns to RIGHTS_EXPIRED.
        File cd = combinedDelivery("cd.dcf", 3, png(8, 8));
        assertEquals(MtkDrmManager.ERROR_NONE, manager.consumeRights(cd.getPath(), Action.DISPLAY));
        assertEquals(2, (int) manager.getConstraints(cd.getPath(), Action.DISPLAY).getAsInteger("remaining_repeat_count"));
        manager.consumeRights(cd.getPath());
        assertEquals(MtkDrmManager.ERROR_NONE, manager.consumeRights(Uri.fromFile(cd), Action.DISPLAY));
        assertFalse(manager.hasCountConstraint(cd.getPath()));
        assertEquals(MtkDrmManager.ERROR_UNKNOWN, manager.consumeRights(cd.getPath(), Action.DISPLAY));
        assertEquals(RightsStatus.RIGHTS_EXPIRED, manager.checkRightsStatus(cd.getPath(), Action.DISPLAY));
    }

    @Test
    public void consumeRightsRefusesEmptyPathAndBadAction() throws Exception {
        File cd = combinedDelivery("cd.dcf", 3, png(8, 8));
        // An empty path and action 10 both fail with ERROR_UNKNOWN without using a right, as the
        // count still reads 3 afterwards.
        assertEquals(MtkDrmManager.ERROR_UNKNOWN, manager.consumeRights("", Action.DISPLAY));
        assertEquals(MtkDrmManager.ERROR_UNKNOWN, manager.consumeRights(cd.getPath(), 10));
        assertEquals(3, (int) manager.getConstraints(cd.getPath(), Action.DISPLAY).getAsInteger("remaining_repeat_count"));
        // With a client whose acquireDrmInfo returns null, consumeRights on otherwise valid
        // content fails with ERROR_UNKNOWN.
        useClient(new DrmManagerClient(app) {
            @Override
            public DrmInfo acquireDrmInfo(DrmInfoRequest request) {
                return null;
            }
        });
        assertEquals(MtkDrmManager.ERROR_UNKNOWN, manager.consumeRights(cd.getPath(), Action.DISPLAY));
    }
}
