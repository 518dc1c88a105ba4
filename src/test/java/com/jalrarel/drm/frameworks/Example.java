/*
 * Drives one DRM file through MtkDrmManager as an app would, printing each answer: a rights check,
 * a use, a thumbnail, a second use, then the check and thumbnail again. Nothing is asserted, so
 * only a thrown call fails the test.
 */
package com.jalrarel.drm.frameworks;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's example: an app's calls on a DRM picture with two uses, under Robolectric.
 * Run with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example extends DrmTestBase {

    @Test
    public void run() throws Exception {
        File file = combinedDelivery("picture.dcf", 2, png(640, 480));
        String path = file.getPath();

        MtkDrmManager drm = MtkDrmManager.getInstance(app);
        System.out.println("isDrm:             " + MtkDrmManager.isDrm(path));
        System.out.println("getMethod:         " + drm.getMethod(path));
        // The action comes from the original mime type, and every check and use below shares it.
        int action = MtkDrmManager.getAction(drm.getOriginalMimeType(path));
        System.out.println("checkRightsStatus: " + drm.checkRightsStatus(path, action));
        System.out.println("consumeRights:     " + drm.consumeRights(path, action));
        Bitmap thumbnail = drm.getDrmThumbnail(path, 96);
        // A null thumbnail here ends the test with a NullPointerException, while the final one is
        // printed as is.
        System.out.println("getDrmThumbnail:   " + thumbnail.getWidth() + "x" + thumbnail.getHeight());
        System.out.println("consumeRights:     " + drm.consumeRights(path, action));
        System.out.println("checkRightsStatus: " + drm.checkRightsStatus(path, action));
        System.out.println("getDrmThumbnail:   " + drm.getDrmThumbnail(path, 96));
    }
}
