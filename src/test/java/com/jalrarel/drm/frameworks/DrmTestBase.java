package com.jalrarel.drm.frameworks;

import android.app.Application;
import android.drm.DrmManagerClient;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * The shared manager as an app gets it, and DRM content files in the OMA DRM v1 layout that the
 * DRM stand-in reads: forward lock, combined delivery and separate delivery.
 */
abstract class DrmTestBase {
    static final String ISSUER = "http://ri.example/renew";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    MtkDrmManager manager;

    @Before
    public void setUpManager() {
        app = RuntimeEnvironment.getApplication();
        manager = MtkDrmManager.getInstance(app);
        // Robolectric gives each test a new application and loopers: start afresh on them.
        manager.release();
        manager.init(app);
    }

    /** Replaces the manager's client: the DRM service where it answers unlike the stand-in. */
    void useClient(DrmManagerClient client) throws Exception {
        Field field = MtkDrmManager.class.getDeclaredField("mDrmManagerClient");
        field.setAccessible(true);
        field.set(manager, client);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    File forwardLock(String name, String type, byte[] data) throws IOException {
        return dcf(tmp.newFile(name), type, "cid:MTK_FL_cid_1@test", "", data);
    }

    File combinedDelivery(String name, int count, byte[] data) throws IOException {
        return dcf(tmp.newFile(name), "image/png", "cid:MTK_CD_cid_2@test",
                "X-Count: " + count + "\r\n", data);
    }

    /** Separate delivery, with a rights issuer and the given rights headers. */
    File separateDelivery(String name, String type, String rights) throws IOException {
        return dcf(tmp.newFile(name), type, "cid:sd_3@test",
                "Rights-Issuer: " + ISSUER + "\r\nContent-Name: Song\r\n" + rights, png(8, 8));
    }

    File plain(String name) throws IOException {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(8, 8));
        }
        return file;
    }

    /** headers are "Name: value" lines, each ending in CRLF. */
    static File dcf(File file, String type, String contentUri, String headers, byte[] data)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] headerBytes = headers.getBytes(StandardCharsets.US_ASCII);
        out.write(1);
        out.write(type.length());
        out.write(contentUri.length());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(contentUri.getBytes(StandardCharsets.US_ASCII));
        uintvar(out, headerBytes.length, 0);
        uintvar(out, data.length, 0);
        out.write(headerBytes);
        out.write(data);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        }
        return file;
    }

    /** Seven bits a byte, most significant first; continuation is set on all but the last. */
    private static void uintvar(ByteArrayOutputStream out, int value, int continuation) {
        if (value >= 0x80) {
            uintvar(out, value >>> 7, 0x80);
        }
        out.write(continuation | (value & 0x7F));
    }

    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
