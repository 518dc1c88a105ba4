/*
 * Checks the picture side of the manager on DCF files: square thumbnails with and without using a
 * display right, raw decrypting of .dcf files, the GIF movie inside a file, renewing rights
 * through the rights issuer, the DRM icon overlay and the dialogs. The dialogs are driven through
 * Robolectric. The latest dialog shown is taken from ShadowDialog, a button is clicked, and the
 * main looper is idled before the listener's record is read.
 */
package com.jalrarel.drm.frameworks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Movie;

import com.jalrarel.drm.frameworks.MtkDrmManager.Action;
import com.mediatek.drm.OmaDrmUiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 10 to 14: thumbnails, the animated picture, renewing rights, the DRM icon and the dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmPictureTest extends DrmTestBase {

    @Test
    public void thumbnailIsSquareOfTheSampledPicture() throws Exception {
        File fl = forwardLock("fl.dcf", "image/png", png(400, 300));
        // 300 / 100 leaves a sample size of 2: 200x150, cropped to 150x150.
        Bitmap thumbnail = manager.getDrmThumbnail(fl.getPath(), 100);
        assertEquals(150, thumbnail.getWidth());
        assertEquals(150, thumbnail.getHeight());
        // A 60x90 picture with size 100 gets sample size 1, as 60 is below 100. The square takes
        // the shorter side, 60, and is not scaled up to 100.
        Bitmap small = manager.getSquareThumbnailFromBuffer(png(60, 90), 100);
        assertEquals(60, small.getWidth());
        assertEquals(60, small.getHeight());
        // A null buffer gives null, not an exception.
        assertNull(manager.getSquareThumbnailFromBuffer(null, 100));
    }

    @Test
    public void noThumbnailWithoutRightsAndConsumingFormUsesOne() throws Exception {
        File cd = combinedDelivery("cd.dcf", 2, png(64, 64));
        // The count starts at 2. With 64x64 and size 32, the sample size is 64/32 = 2, giving 32
        // pixels a side, and this form of the call uses one right.
        assertEquals(32, manager.getThumbnailConsume(cd.getPath(), 32).getWidth());
        assertEquals(1, (int) manager.getConstraints(cd.getPath(), Action.DISPLAY).getAsInteger("remaining_repeat_count"));
        assertNotNull(manager.getDrmThumbnail(cd.getPath(), 32));
        // getDrmThumbnail does not use a right, so the count stays at 1. The next consuming call
        // takes the last right, after which neither form returns a thumbnail.
        assertEquals(1, (int) manager.getConstraints(cd.getPath(), Action.DISPLAY).getAsInteger("remaining_repeat_count"));
        assertNotNull(manager.getThumbnailConsume(cd.getPath(), 32));
        assertNull(manager.getDrmThumbnail(cd.getPath(), 32));
        assertNull(manager.getThumbnailConsume(cd.getPath(), 32));
    }

    @Test
    public void forceDecryptFileTakesDcfNamesAlone() throws Exception {
        // forceDecryptFile accepts the .dcf extension in any case, as fl.DCF shows. It refuses the
        // same bytes named fl.bin, and refuses a plain PNG even when it is named .dcf.
        byte[] picture = png(8, 8);
        File fl = forwardLock("fl.DCF", "image/png", picture);
        File other = forwardLock("fl.bin", "image/png", picture);
        assertArrayEquals(picture, MtkDrmManager.forceDecryptFile(fl.getPath(), false));
        assertNull(MtkDrmManager.forceDecryptFile(other.getPath(), false));
        assertNull(MtkDrmManager.forceDecryptFile(plain("plain.dcf").getPath(), false));
    }

    @Test
    public void movieOfTheGifInside() throws Exception {
        // A GIF89a header followed by the logical screen width and height as little-endian 16-bit
        // values, 12 and 34, then three zero bytes and the ';' trailer.
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 12, 0, 34, 0, 0, 0, 0, ';'};
        Movie movie = manager.getMovie(forwardLock("a.dcf", "image/gif", gif).getPath());
        assertEquals(12, movie.width());
        assertEquals(34, movie.height());
        assertNull(manager.getMovie(plain("plain.dcf").getPath()));
    }

    @Test
    public void activateContentOpensHttpRightsIssuerElseToast() throws Exception {
        // Separate delivery has an http Rights-Issuer, so an ACTION_VIEW intent for that address
        // is started and the message "none" is not shown.
        manager.activateContent(app, separateDelivery("sd.dcf", "audio/mpeg", "").getPath(), "none");
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(ISSUER, viewer.getDataString());
        // Forward lock has no rights issuer, so the given message is toasted and no activity is
        // started.
        manager.activateContent(app, forwardLock("fl.dcf", "image/png", png(8, 8)).getPath(), "no issuer");
        assertEquals("no issuer", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void drmIconForDrmContentAlone() throws Exception {
        // An icon bitmap comes back for DRM content only. A plain file gives null.
        Bitmap icon = manager.overlayDrmIconSkew(app.getResources(),
                forwardLock("fl.dcf", "image/png", png(8, 8)).getPath(), Action.DISPLAY,
                android.R.drawable.ic_dialog_alert);
        assertNotNull(icon);
        assertNull(manager.overlayDrmIconSkew(app.getResources(), plain("plain.png").getPath(),
                Action.DISPLAY, android.R.drawable.ic_dialog_alert));
    }

    @Test
    public void dialogsAreShownAndReachTheCallersListeners() throws Exception {
        final List<Integer> clicks = new ArrayList<Integer>();
        Dialog consume = MtkDrmManager.showConsumeDialog(app, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        }, null);
        assertSame(consume, ShadowDialog.getLatestDialog());
        ((AlertDialog) consume).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks as a message on the main looper, so the looper must
        // be idled before the listener's record can be read.
        ShadowLooper.idleMainLooper();
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));

        Dialog video = MtkDrmManager.showConsumeRightsDialogForVideoPlayer(app,
                new OmaDrmUiUtils.DrmOperationListener() {
                    @Override
                    public void onOperated(int type) {
                        clicks.add(type);
                    }
                });
        assertSame(video, ShadowDialog.getLatestDialog());
        ((AlertDialog) video).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button of the video-player dialog reaches the DrmOperationListener as STOP.
        assertEquals(OmaDrmUiUtils.DrmOperationListener.STOP, (int) clicks.get(1));
        assertNotNull(MtkDrmManager.showRefreshLicenseDialog(app, "/a.dcf"));
    }

    @Test
    public void refreshDialogsNullBeforeGetInstance() throws Exception {
        // Clearing the static instance shows that both refresh-license dialogs return null when no
        // manager exists. The finally block puts the same manager back.
        Field instance = MtkDrmManager.class.getDeclaredField("mMtkDrmManager");
        instance.setAccessible(true);
        instance.set(null, null);
        try {
            assertNull(MtkDrmManager.showRefreshLicenseDialog(app, "/a.dcf"));
            assertNull(MtkDrmManager.showRefreshLicenseDialogForVideoPlayer(app, "/a.dcf", null));
        } finally {
            instance.set(null, manager);
        }
    }
}
