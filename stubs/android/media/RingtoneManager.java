/*
 * Stand-in for the phone framework's android.media.RingtoneManager, which has the MTK statics
 * getDefaultRingtoneUri and isRingtoneExist that Android's lacks. Members that are called only.
 */
package android.media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.MediaStore;

public class RingtoneManager {
    public static final int TYPE_RINGTONE = 1;
    public static final int TYPE_NOTIFICATION = 2;
    public static final int TYPE_ALARM = 4;

    /**
     * The device default for the type: the sound that ro.config.ringtone,
     * ro.config.notification_sound or ro.config.alarm_alert names, found by its display name in
     * MediaStore's internal, then external audio. Null when it is unset or not found.
     */
    public static Uri getDefaultRingtoneUri(Context context, int type) {
        String property = type == TYPE_RINGTONE ? "ro.config.ringtone"
                : type == TYPE_NOTIFICATION ? "ro.config.notification_sound"
                : type == TYPE_ALARM ? "ro.config.alarm_alert" : null;
        String name = property == null ? "" : SystemProperties.get(property);
        if (name.isEmpty()) {
            return null;
        }
        for (Uri table : new Uri[] {MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}) {
            Cursor cursor = context.getContentResolver().query(table,
                    new String[] {MediaStore.Audio.Media._ID},
                    MediaStore.Audio.Media.DISPLAY_NAME + "=?", new String[] {name}, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(table, cursor.getLong(0));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /** True when the uri's row exists; false for a null uri. */
    public static boolean isRingtoneExist(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] {MediaStore.Audio.Media._ID}, null, null, null);
        try {
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
