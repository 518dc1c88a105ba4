/*
 * Checks how the manager watches a DRM ringtone. The ringtone is a MediaStore audio row whose
 * _data path is given a separate-delivery DCF, and the settings drm_audio_set_as_ringtone and
 * drm_video_set_as_ringtone both point at that path. checkDrmRingtoneStatus queues its work on the
 * manager's event thread, so check idles that looper before anything is read. Also covers the
 * default ringtone lookup through the active audio profile, ringtone type names, the media rescan
 * broadcast and the file-name toast.
 */
package com.jalrarel.drm.frameworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.drm.DrmInfo;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * Jobs 17 to 20: watching a DRM ringtone, the default ringtone, rescans and toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmRingtoneTest extends DrmTestBase {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A MediaStore audio row; its _data is the path that MediaStore chose. */
    private Uri insertAudio(Uri table, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Ringtones/");
        return app.getContentResolver().insert(table, values);
    }

    private String dataOf(Uri uri) {
        // The cursor is closed by try-with-resources once the single _data column of the row has
        // been read.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** A DRM ringtone in MediaStore, chosen as the voice and video call ringtone. */
    private Uri drmRingtone(String rights) throws Exception {
        Uri uri = insertAudio(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.dcf");
        // The file must be written at the path MediaStore chose for the row, so its parent folder
        // is created first.
        File file = new File(dataOf(uri));
        file.getParentFile().mkdirs();
        // The "cid:" content URI together with the Rights-Issuer header is what makes this file
        // read as separate delivery. The payload is 16 zero bytes.
        dcf(file, "audio/mpeg", "cid:sd_3@test", "Rights-Issuer: " + ISSUER + "\r\n" + rights, new byte[16]);
        Settings.System.putString(app.getContentResolver(), "drm_audio_set_as_ringtone", file.getPath());
        Settings.System.putString(app.getContentResolver(), "drm_video_set_as_ringtone", file.getPath());
        return uri;
    }

    private void check(Uri uri) {
        manager.checkDrmRingtoneStatus(app, uri.toString());
        // Idling the event thread's looper runs the check that checkDrmRingtoneStatus queued.
        shadowOf(manager.mEventThread.getLooper()).idle();
    }

    @Test
    public void deletedRingtoneIsReplacedByTheDefaultWithToast() throws Exception {
        // The fallback row's name matches ro.config.ringtone, which makes it the default that
        // replaces the deleted ringtone.
        Uri fallback = insertAudio(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "default.mp3");
        ShadowSystemProperties.override("ro.config.ringtone", "default.mp3");
        Uri uri = drmRingtone("");
        String path = dataOf(uri);
        assertTrue(new File(path).delete());
        check(uri);
        // After the deletion the ringtone setting holds the fallback row's Uri, and both
        // drm_audio_set_as_ringtone and video_call are emptied.
        assertEquals(fallback.toString(), Settings.System.getString(app.getContentResolver(), "ringtone"));
        assertEquals("", Settings.System.getString(app.getContentResolver(), "drm_audio_set_as_ringtone"));
        assertEquals("", Settings.System.getString(app.getContentResolver(), "video_call"));
        // This toast names the full path of the file, not just its name.
        assertEquals(String.format(app.getString(50724912), path), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeWindowSendsTheRingtoneCheckersWithTheWait() throws Exception {
        // The end is 300 s ahead. The audio checker is sent first and the video checker second.
        check(drmRingtone("X-End: " + (now() + 300) + "\r\n"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(MtkDrmManager.ACTION_SET_RINGTONE_CHECKER, sent.get(0).getAction());
        assertEquals(MtkDrmManager.ACTION_SET_VIDEO_RINGTONE_CHECKER, sent.get(1).getAction());
        // delta is in milliseconds: at most 300000, and above 290000 to leave room for the time
        // the test itself takes.
        long delta = sent.get(0).getLongExtra("delta", -1);
        assertTrue(delta > 290000 && delta <= 300000);
    }

    @Test
    public void withoutSecureTimeTheWaitCountsFromTheDeviceClock() throws Exception {
        // Here processExtraDrmInfoSync answers OK with no DrmInfo. The wait is still expected to
        // fall between 290000 and 300000 ms, counted from the device clock.
        useClient(new DrmManagerClient(app) {
            @Override
            public DrmInfoStatus processExtraDrmInfoSync(DrmInfo info) {
                return new DrmInfoStatus(DrmInfoStatus.STATUS_OK, null);
            }
        });
        check(drmRingtone("X-End: " + (now() + 300) + "\r\n"));
        long delta = shadowOf(app).getBroadcastIntents().get(0).getLongExtra("delta", -1);
        assertTrue(delta > 290000 && delta <= 300000);
    }

    @Test
    public void activeProfileRingtoneFoundInMediaStore() throws Exception {
        // The row's _data is rewritten to a fixed folder path. While no audio profile is active,
        // the lookup for "ringtone" finds nothing.
        Uri uri = insertAudio(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "bell.mp3");
        ContentValues data = new ContentValues();
        data.put("_data", "/custpack/JRD_custres/audio/ringtones/bell.mp3");
        app.getContentResolver().update(uri, data, null, null);
        assertNull(manager.getDefaultRingtoneUri(app, "ringtone"));
        // With the meeting profile active and its voice-ringtone property naming bell.mp3,
        // video_call resolves to that row. alarm_alert still gives null.
        ShadowSystemProperties.override("ro_voice_ringtone_uri_meeting", "bell.mp3");
        Settings.System.putString(app.getContentResolver(), "mtk_audioprofile_active", "mtk_audioprofile_meeting");
        assertEquals(uri, manager.getDefaultRingtoneUri(app, "video_call"));
        assertNull(manager.getDefaultRingtoneUri(app, "alarm_alert"));
        assertTrue(MtkDrmManager.isUriExisted(app, uri));
        assertFalse(MtkDrmManager.isUriExisted(app, Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "99")));
        // Types 3, 4 and 8 map to "ringtone", "alarm_alert" and "video_call", and 0 maps to null.
        // The reverse lookup gives 2 for notification_sound and -1 for video_call.
        assertEquals("ringtone", MtkDrmManager.getRingtoneStrType(3));
        assertEquals("alarm_alert", MtkDrmManager.getRingtoneStrType(4));
        assertEquals("video_call", MtkDrmManager.getRingtoneStrType(8));
        assertNull(MtkDrmManager.getRingtoneStrType(0));
        assertEquals(2, manager.getRingtoneTypeFromName("notification_sound"));
        assertEquals(-1, manager.getRingtoneTypeFromName("video_call"));
    }

    @Test
    public void refreshMediaStoreSendsScanOfTheFile() {
        manager.refreshMediaStore(app, "/sdcard/Ringtones/song.dcf");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/Ringtones/song.dcf", scan.getDataString());
    }

    @Test
    public void toastNamesTheFile() {
        manager.showToast(50724911, "/sdcard/Ringtones/song.dcf");
        // This toast formats the resource string with the file name alone, "song.dcf", not the
        // full path.
        assertEquals(String.format(app.getString(50724911), "song.dcf"), ShadowToast.getTextOfLatestToast());
    }
}
