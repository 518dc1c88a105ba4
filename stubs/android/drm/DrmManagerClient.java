/*
 * Stand-in for the MTK framework's android.drm.DrmManagerClient and the phone's OMA DRM v1 agent
 * behind it, which no package serves. It reads DRM content files (DCF) itself: version 1, the
 * content type and content uri with their lengths, the headers and data lengths as uintvars, the
 * headers as "Name: value" lines, then the data, which it keeps unencrypted. The delivery method
 * comes from the content uri (MTK_FL_cid: forward lock, MTK_CD_cid: combined delivery, else
 * separate delivery); the rights from the X-Count, X-Start, X-End (epoch seconds) and X-Interval
 * (seconds, opened by the first use) headers. Uses of rights are kept in memory for the process.
 * Besides Android's members it answers the MTK info types 2021 (consume rights) and 2009 (secure
 * time). Members that are called only.
 */
package android.drm;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;

public class DrmManagerClient {
    private static final int METHOD_FL = 1;
    private static final int METHOD_CD = 2;
    private static final int METHOD_SD = 4;
    private static final int INFO_TYPE_SECURE_TIME = 2009;
    private static final int INFO_TYPE_CONSUME_RIGHTS = 2021;

    /** Uses made and interval windows opened, by path, for the whole process. */
    private static final HashMap<String, Usage> sUsage = new HashMap<String, Usage>();

    private final Context mContext;

    private static class Usage {
        int used;
        long windowStart;
        long windowEnd;
    }

    public DrmManagerClient(Context context) {
        mContext = context;
    }

    public int checkRightsStatus(Uri uri, int action) {
        return checkRightsStatus(convertUriToPath(uri), action);
    }

    /**
     * TRANSFER is valid for separate delivery alone; forward lock is valid for every other action;
     * combined and separate delivery follow their rights, the same for every action.
     */
    public int checkRightsStatus(String path, int action) {
        Dcf dcf = Dcf.read(path);
        if (dcf == null) {
            return DrmStore.RightsStatus.RIGHTS_INVALID;
        }
        if (action == DrmStore.Action.TRANSFER) {
            return dcf.method == METHOD_SD ? DrmStore.RightsStatus.RIGHTS_VALID
                    : DrmStore.RightsStatus.RIGHTS_INVALID;
        }
        if (dcf.method == METHOD_FL) {
            return DrmStore.RightsStatus.RIGHTS_VALID;
        }
        Usage usage = usage(path);
        long now = now();
        Long count = dcf.number("X-Count");
        if (count != null && usage.used >= count) {
            return DrmStore.RightsStatus.RIGHTS_EXPIRED;
        }
        long start = dcf.start(usage);
        if (start > 0 && now < start) {
            return DrmStore.RightsStatus.RIGHTS_INVALID;
        }
        long end = dcf.end(usage);
        if (end > 0 && now > end) {
            return DrmStore.RightsStatus.RIGHTS_EXPIRED;
        }
        return DrmStore.RightsStatus.RIGHTS_VALID;
    }

    public String getOriginalMimeType(Uri uri) {
        return getOriginalMimeType(convertUriToPath(uri));
    }

    public String getOriginalMimeType(String path) {
        Dcf dcf = Dcf.read(path);
        return dcf == null ? null : dcf.contentType;
    }

    public ContentValues getMetadata(Uri uri) {
        return getMetadata(convertUriToPath(uri));
    }

    public ContentValues getMetadata(String path) {
        Dcf dcf = Dcf.read(path);
        if (dcf == null) {
            return null;
        }
        ContentValues cv = new ContentValues();
        cv.put("drm_method", dcf.method);
        cv.put("drm_rights_issuer", dcf.headers.get("Rights-Issuer"));
        cv.put("drm_content_name", dcf.headers.get("Content-Name"));
        cv.put("drm_content_description", dcf.headers.get("Content-Description"));
        cv.put("drm_content_vendor", dcf.headers.get("Content-Vendor"));
        cv.put("drm_icon_uri", dcf.headers.get("Icon-URI"));
        cv.put("drm_content_uri", dcf.contentUri);
        cv.put("drm_offset", dcf.offset);
        cv.put("drm_dataLen", dcf.length);
        cv.put("is_drm", 1);
        return cv;
    }

    public ContentValues getConstraints(Uri uri, int action) {
        return getConstraints(convertUriToPath(uri), action);
    }

    /**
     * Null for a plain file and for forward lock. Times are decimal strings of epoch seconds, "0"
     * where there is none; the count is -1 where uses are not counted.
     */
    public ContentValues getConstraints(String path, int action) {
        Dcf dcf = Dcf.read(path);
        if (dcf == null || dcf.method == METHOD_FL) {
            return null;
        }
        Usage usage = usage(path);
        Long count = dcf.number("X-Count");
        ContentValues cv = new ContentValues();
        cv.put("license_start_time", String.valueOf(dcf.start(usage)));
        cv.put("license_expiry_time", String.valueOf(dcf.end(usage)));
        cv.put("remaining_repeat_count", count == null ? -1 : (int) (count - usage.used));
        return cv;
    }

    /**
     * Info type 2021 with action "consumeRights" uses one right of the file named by "data" for
     * the action in "data_extra_1", while the rights are valid, and answers "success"; else
     * "failure".
     */
    public DrmInfo acquireDrmInfo(DrmInfoRequest request) {
        String answer = "failure";
        if (request.getInfoType() == INFO_TYPE_CONSUME_RIGHTS
                && "consumeRights".equals(request.get("action"))) {
            String path = (String) request.get("data");
            int action = Integer.parseInt((String) request.get("data_extra_1"));
            if (checkRightsStatus(path, action) == DrmStore.RightsStatus.RIGHTS_VALID) {
                Dcf dcf = Dcf.read(path);
                Usage usage = usage(path);
                usage.used++;
                Long interval = dcf.number("X-Interval");
                if (interval != null && usage.windowStart == 0) {
                    usage.windowStart = now();
                    usage.windowEnd = usage.windowStart + interval;
                }
                answer = "success";
            }
        }
        return new DrmInfo(request.getInfoType(), answer.getBytes(StandardCharsets.US_ASCII),
                "application/vnd.oma.drm.content");
    }

    /**
     * Info type 2009 answers the secure time, for which the device clock stands, in seconds as a
     * decimal string; other types answer null.
     */
    public DrmInfoStatus processExtraDrmInfoSync(DrmInfo info) {
        if (info.getInfoType() != INFO_TYPE_SECURE_TIME) {
            return null;
        }
        byte[] time = String.valueOf(now()).getBytes(StandardCharsets.US_ASCII);
        return new DrmInfoStatus(DrmInfoStatus.STATUS_OK, new ProcessedData(time, null));
    }

    /**
     * A file uri names its path; a content uri names the _data of its MediaStore row.
     */
    private String convertUriToPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = mContext.getContentResolver().query(uri, new String[] {"_data"}, null,
                null, null);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static Usage usage(String path) {
        synchronized (sUsage) {
            Usage usage = sUsage.get(path);
            if (usage == null) {
                usage = new Usage();
                sUsage.put(path, usage);
            }
            return usage;
        }
    }

    /**
     * Epoch seconds of the device clock. Under Robolectric System.currentTimeMillis() in android.*
     * classes answers the paused uptime clock, while the callers read the wall clock.
     */
    private static long now() {
        return Instant.now().getEpochSecond();
    }

    /** One DRM content file, as read from its bytes. */
    private static class Dcf {
        String contentType;
        String contentUri;
        int method;
        int offset;
        int length;
        final HashMap<String, String> headers = new HashMap<String, String>();

        /** Null for a missing file or one that is not a DCF. */
        static Dcf read(String path) {
            if (path == null) {
                return null;
            }
            byte[] b;
            try {
                b = Files.readAllBytes(Paths.get(path));
            } catch (IOException | InvalidPathException e) {
                return null;
            }
            try {
                if (b[0] != 1) {
                    return null;
                }
                Dcf dcf = new Dcf();
                int typeLength = b[1] & 0xFF;
                int uriLength = b[2] & 0xFF;
                dcf.contentType = new String(b, 3, typeLength, StandardCharsets.US_ASCII);
                dcf.contentUri = new String(b, 3 + typeLength, uriLength,
                        StandardCharsets.US_ASCII);
                int[] position = {3 + typeLength + uriLength};
                int headersLength = uintvar(b, position);
                dcf.length = uintvar(b, position);
                dcf.offset = position[0] + headersLength;
                if (dcf.offset + dcf.length > b.length) {
                    return null;
                }
                String headers = new String(b, position[0], headersLength, StandardCharsets.UTF_8);
                for (String line : headers.split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        dcf.headers.put(line.substring(0, colon).trim(),
                                line.substring(colon + 1).trim());
                    }
                }
                dcf.method = dcf.contentUri.contains("MTK_FL_cid") ? METHOD_FL
                        : dcf.contentUri.contains("MTK_CD_cid") ? METHOD_CD : METHOD_SD;
                return dcf;
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }

        /** Seven bits a byte, the high bit set on every byte but the last. */
        private static int uintvar(byte[] b, int[] position) {
            int value = 0;
            int next;
            do {
                next = b[position[0]++];
                value = (value << 7) | (next & 0x7F);
            } while ((next & 0x80) != 0);
            return value;
        }

        Long number(String header) {
            String value = headers.get(header);
            return value == null ? null : Long.valueOf(value);
        }

        /** The window that the first use opened, else X-Start; 0 for none. */
        long start(Usage usage) {
            Long start = number("X-Start");
            return usage.windowStart > 0 ? usage.windowStart : start == null ? 0 : start;
        }

        /** The earlier of X-End and the end of an opened window; 0 for none. */
        long end(Usage usage) {
            Long end = number("X-End");
            if (usage.windowEnd > 0) {
                return end == null ? usage.windowEnd : Math.min(end, usage.windowEnd);
            }
            return end == null ? 0 : end;
        }
    }
}
