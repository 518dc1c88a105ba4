package com.jalrarel.drm.frameworks;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.mediatek.dcfdecoder.DcfDecoder;
import com.mediatek.drm.OmaDrmClient;
import com.mediatek.drm.OmaDrmUiUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class MtkDrmManager {
    public static final String TAG = "MtkDrmManager";
    public static final int DRMFRAMEWORKS_NULL = -1;
    /**
     * Same value as Action.TRANSFER.
     */
    public static final int TRANSFER = 3;
    /**
     * Set once by getInstance; the static dialog helpers and consumeRights(Uri) test it and its
     * client for null before using them.
     */
    private static MtkDrmManager mMtkDrmManager = null;
    /**
     * Taken from mOmaDrmClient in init. Some methods guard on null and return -1, false or an
     * empty string, while others call it directly.
     */
    private DrmManagerClient mDrmManagerClient = null;
    OmaDrmClient mOmaDrmClient;
    /**
     * First set by init, then overwritten by every check and watch call, so toasts, settings
     * writes and broadcasts made on the handler thread use the Context of the most recent caller.
     */
    private Context mContext = null;

    /**
     * MIME prefixes that getAction tests with startsWith.
     */
    public static final String MIME_HAED_IMAGE = MimePrefix.IMAGE;
    public static final String MIME_HEAD_VIDEO = MimePrefix.VIDEO;
    public static final String MIME_HEAD_AUDIO = MimePrefix.AUDIO;

    /**
     * Settings.System key holding the path of the DRM image set as wallpaper; deleteDrmWallpaper
     * compares it with a file path and setDrmWallpaperFilepath writes it.
     */
    public static final String WALLPAPER_FILEPATH = "drm_wallpaper_filepath";
    /**
     * Scheme codes returned by getDrmScheme; they equal the matching Scheme constants, so isSdType
     * and isCDType can compare against either set.
     */
    public static final int DRM_SCHEME_OMA1_FL = 1;
    public static final int DRM_SCHEME_OMA1_CD = 2;
    public static final int DRM_SCHEME_OMA1_SD = 3;
    /**
     * Keys of the metadata ContentValues returned by the client; this class reads RIGHTS_ISSUER in
     * activateContent and DRM_METHOD in getMethod.
     */
    public static final String RIGHTS_ISSUER = "drm_rights_issuer";
    public static final String TCT_IS_DRM = "is_drm";
    public static final String CONTENT_VENDOR = "drm_content_vendor";
    public static final String DRM_CONTENT_URI = "drm_content_uri";
    public static final String DRM_OFFSET = "drm_offset";
    public static final String DRM_DATA_LEN = "drm_dataLen";

    public static final String DRM_CONTENT_NAME ="drm_content_name";
    public static final String DRM_CONTENT_DESCRIPTION ="drm_content_description";
    public static final String DRM_ICON_URI ="drm_icon_uri";
    public static final String DRM_METHOD ="drm_method";

    public static class MimePrefix {
        public static final String IMAGE = "image/";
        public static final String AUDIO = "audio/";
        public static final String VIDEO = "video/";
    }

    /**
     * Scheme codes; getSDRawDrmScheme reports only DRM_SCHEME_NOT_PROTECTED or DRM_SCHEME_OMA1_SD.
     */
    public static class Scheme {
        public static final int DRM_SCHEME_NOT_PROTECTED = 0;
        public static final int DRM_SCHEME_OMA1_FL = 1;
        public static final int DRM_SCHEME_OMA1_CD = 2;
        public static final int DRM_SCHEME_OMA1_SD = 3;
    }

    /**
     * MIME type strings; DRM_MIMETYPE_CONTENT_STRING is the type given to every DrmInfo and
     * DrmInfoRequest built in this class.
     */
    public static class MimeType {
        public static final String DRM_MIMETYPE_MESSAGE_STRING = "application/vnd.oma.drm.message";
        public static final String DRM_MIMETYPE_RIGHTS_XML_STRING = "application/vnd.oma.drm.rights+xml";
        public static final String DRM_MIMETYPE_RIGHTS_WBXML_STRING = "application/vnd.oma.drm.rights+wbxml";
        public static final String DRM_MIMETYPE_CONTENT_STRING = "application/vnd.oma.drm.content";
        public static final String DRM_MIMETYPE_DCF_STRING = "application/vnd.oma.drm.dcf";
        public static final String DRM_MIMETYPE_DD_STRING = "application/vnd.oma.dd+xml";
    }

    /**
     * Action codes passed to checkRightsStatus and getConstraints to say what the caller wants to
     * do with the content.
     */
    public static class Action {
        public static final int DEFAULT = 0x00;
        public static final int PLAY = 0x01;
        public static final int RINGTONE = 0x02;
        public static final int TRANSFER = 0x03;
        public static final int OUTPUT = 0x04;
        public static final int PREVIEW = 0x05;
        public static final int EXECUTE = 0x06;
        public static final int DISPLAY = 0x07;
        public static final int PRINT = 0x08;
        public static final int WALLPAPER = 0x09;

        /**
         * Accepts exactly the ten codes 0x00 through 0x09; consumeRights returns ERROR_UNKNOWN for
         * anything else before it contacts the client.
         */
        static boolean isValid(int action) {
            switch (action) {
                case DEFAULT:
                case PLAY:
                case RINGTONE:
                case TRANSFER:
                case OUTPUT:
                case PREVIEW:
                case EXECUTE:
                case DISPLAY:
                case PRINT:
                case WALLPAPER:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Status codes from checkRightsStatus; every check here treats only RIGHTS_VALID as
     * permission, so the other four all count as denied.
     */
    public static class RightsStatus {
        public static final int RIGHTS_VALID = 0x00;
        public static final int RIGHTS_INVALID = 0x01;
        public static final int RIGHTS_EXPIRED = 0x02;
        public static final int RIGHTS_NOT_ACQUIRED = 0x03;
        public static final int SECURE_TIMER_INVALID = 0x04;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private MtkDrmManager(Context context) {
            init(context);
    }

    /**
     * Creates the instance on the first call with that call's Context; later calls return the same
     * object and ignore their argument.
     */
    public static MtkDrmManager getInstance(Context context) {
        if (mMtkDrmManager == null) {
            mMtkDrmManager = new MtkDrmManager(context);
        }
        return mMtkDrmManager;
    }

    /**
     * The OmaDrmClient is built first because the DrmManagerClient is taken from it. Calling init
     * again replaces both clients and the Context but keeps an existing handler thread.
     */
    public void init(Context context) {
        mOmaDrmClient = new OmaDrmClient(context);
        mDrmManagerClient = mOmaDrmClient.getDrmClient();
        mContext = context;
        createEventThreads();
    }
    /**
     * Cached value of the ro.drm.enable property; null means it has not been read yet.
     */
    private static Boolean mMTKDrmEable = null;

    /**
     * Any Exception or NoSuchMethodError from the property lookup is logged and turned into false,
     * so a failed lookup disables DRM handling.
     */
    public static boolean isDrmEnabled() {
        boolean flag = true;
        try {
            flag = isMTKDrmEnable();
        } catch (Exception e) {
            Log.e(TAG, "DRM fatal , no method 'isDrmEnabled' ");
            e.fillInStackTrace();
            flag = false;
        } catch (NoSuchMethodError e) {
            Log.e(TAG, "DRM fatal NoSuchMethodError, no method 'isDrmEnabled' ");
            e.fillInStackTrace();
            flag = false;
        }
        return flag;
    }

    private static boolean isMTKDrmEnable() {
        // The property is read once per process. A missing property counts as "true", and
        // Boolean.parseBoolean turns any other value except a case-insensitive "true" into false,
        // so "1" disables DRM.
        if (mMTKDrmEable == null)
            mMTKDrmEable = Boolean.parseBoolean(SystemProperties.get("ro.drm.enable", "true"));
        return mMTKDrmEable;
    }

    /**
     * Decodes in two passes: first only the bounds, to pick a sample size for targetSize, then the
     * pixels at that reduced scale.
     */
    private static Bitmap decode(byte[] buffer, int targetSize) {
        if (buffer == null) {
            Log.i(TAG, "DRM <decode> buffer == null, error args, return null");
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeByteArray only fills outWidth and outHeight and
        // returns no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
        options.inSampleSize = BitmapUtils.computeSampleSizeLarger(options.outWidth,
                options.outHeight, targetSize);
        // Must be cleared before the second pass, or that pass would again return no pixels.
        options.inJustDecodeBounds = false;
        BitmapUtils.setOptionsMutable(options);
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
    }

    /**
     * Gives a center-cropped square whose side is the shorter edge of the decoded bitmap; a
     * 640x480 decode passes 480 to resizeAndCropCenter. Returns null when decoding fails.
     */
    public static Bitmap decodeSquareThumbnail(byte[] buffer, int targetSize) {
        Bitmap bitmap = decode(buffer, targetSize);
        if (bitmap == null) {
            return null;
        }

        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return BitmapUtils.resizeAndCropCenter(bitmap, size, true);
    }

    /**
     * Instance wrapper that returns null for a null buffer.
     */
    public Bitmap getSquareThumbnailFromBuffer(byte[] buffer, int targetSize) {
        if (buffer == null) {
            return null;
        }
        return decodeSquareThumbnail(buffer, targetSize);
    }

    /**
     * Checks rights for the action that fits the content: DISPLAY for image/ originals, PLAY
     * otherwise. An unknown MIME type comes back as an empty string and so maps to PLAY.
     */
    public boolean hasRightsToShow(Context context, String filePath) {
        String mimeType =  getOriginalMimeType(filePath);
        int actionId = MtkDrmManager.getAction(mimeType);
        int valid = mDrmManagerClient.checkRightsStatus(filePath, actionId);
        return valid == RightsStatus.RIGHTS_VALID;
    }

    /**
     * Makes a thumbnail without using up rights: the rights check runs first, then only .dcf or
     * .mudp names are decrypted, with consume set to false.
     */
    public Bitmap getDrmThumbnail(String filePath, int size) {
        boolean hasRightsToShow = hasRightsToShow(mContext, filePath);
        if (!hasRightsToShow){
            Log.e(TAG, "DRM <getDrmThumbnail> no rights to show, return");
            return null;
        }
        byte[] buffer = null;
        // The extension test is case-insensitive: "a.DCF" passes, "a.jpg" returns null.
        if (null == filePath || !filePath.toLowerCase().endsWith(".dcf") && !filePath.toLowerCase().endsWith(".mudp")) {
            return null;
        }
        DcfDecoder dcfDecoder = new DcfDecoder();
        buffer = dcfDecoder.forceDecryptFile(filePath, false);

        if (buffer == null) {
            Log.e(TAG, "DRM <getDrmThumbnail> buffer == null, return");
            return null;
        }
        Log.w(TAG, "DRM getDrmThumbnail ");
        return getSquareThumbnailFromBuffer(buffer, size);
    }

    /**
     * Static decrypt helper with the same extension filter; gives null for a null path, another
     * extension or a failed decrypt, and leaves the use of rights to the consume flag.
     */
    public static byte[] forceDecryptFile(String filePath, boolean consume) {
        byte[] buffer = null;
        if (null != filePath) {
            if (filePath.toLowerCase().endsWith(".dcf")
                    || filePath.toLowerCase().endsWith(".mudp")) {
                DcfDecoder dcfDecoder = new DcfDecoder();
                buffer = dcfDecoder.forceDecryptFile(filePath, consume);
            }
        }
        return buffer;
    }

    /**
     * Same steps as getDrmThumbnail, but decrypts with consume set to true, so the decoder is
     * asked to use up a right for this view.
     */
    public Bitmap getThumbnailConsume(String filePath, int size){
        boolean hasRightsToShow = hasRightsToShow(mContext, filePath);
        if (!hasRightsToShow){
            Log.e(TAG, "DRM <getThumbnailConsume> no rights to show, return");
            return null;
        }
        byte[] buffer = null;
        if (null == filePath || !filePath.toLowerCase().endsWith(".dcf") && !filePath.toLowerCase().endsWith(".mudp")) {
            return null;
        }
        DcfDecoder dcfDecoder = new DcfDecoder();
        buffer = dcfDecoder.forceDecryptFile(filePath, true);

        if (buffer == null) {
            Log.e(TAG, "DRM <getThumbnailConsume> buffer == null, return");
            return null;
        }
        Log.e(TAG, "DRM getThumbnailConsume ");
        return getSquareThumbnailFromBuffer(buffer, size);
    }

    /**
     * Decrypts a .dcf or .mudp file without consuming and decodes it as a Movie, the platform's
     * frame-by-frame image type. Returns null for a bad path, a failed decrypt or bytes Movie
     * cannot decode.
     */
    public Movie getMovie(String filePath) {
        byte[] buffer = null;
        if (null == filePath || !filePath.toLowerCase().endsWith(".dcf") && !filePath.toLowerCase().endsWith(".mudp")) {
            return null;
        }
        DcfDecoder dcfDecoder = new DcfDecoder();
        buffer = dcfDecoder.forceDecryptFile(filePath, false);
        if (buffer == null) {
            Log.i(TAG, "DRM getMovie buffer == null, return null");
            return null;
        }
        Log.w(TAG, "DRM getMovie ");
        return Movie.decodeByteArray(buffer, 0, buffer.length);
    }

    /**
     * Sends the user to the rights issuer when the metadata names one starting with "http", which
     * also covers https, by starting an ACTION_VIEW intent on it; otherwise it only shows
     * drmtoast. Any exception, including one from startActivity, is logged and swallowed.
     */
    public void activateContent(Context context, String filepath, String drmtoast) {
        try {
            Log.w(TAG, "DRM activateContent ");
            String rightsIssuer = null;
            ContentValues cv = mDrmManagerClient.getMetadata(filepath);
            if (cv != null && cv.containsKey(RIGHTS_ISSUER))
                    rightsIssuer = cv.getAsString(RIGHTS_ISSUER);
            if (rightsIssuer == null || rightsIssuer.startsWith("http") == false) {
                Toast.makeText(context, drmtoast, Toast.LENGTH_LONG).show();
                return;
            } else {
                Log.d(TAG, "DRM activateContents: start to refresh license");
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(rightsIssuer));
                context.startActivity(it);
            }

        } catch (Exception e) {
            Log.e(TAG, "isRightValid exception:" + e);
        }
    }

    /**
     * Never returns null: a missing client or a null answer becomes an empty string, so callers
     * can pass the result straight to getAction.
     */
    public String getOriginalMimeType(String path){
        if (mDrmManagerClient != null) {
            String mimeType = mDrmManagerClient.getOriginalMimeType(path);
            Log.w(TAG, "DRM  getOriginalMimeType mimeType = " + mimeType);
            if (mimeType == null ) {
                Log.w(TAG, "DRM #getOriginalMimeType(),mDrmManagerClient.getOriginalMimeType(path) return null." + "path:" + path);
                mimeType = "";
            }
            return mimeType;
        } else {
            return "";
        }
    }

    /**
     * Maps a MIME type to the action checked for it. "image/png" gives DISPLAY (0x07);
     * "audio/mpeg", "video/mp4" and any other string, "" included, give PLAY (0x01). A null mime
     * throws NullPointerException.
     */
    public static int getAction(String mime) {
        int action = Action.PLAY;
        if (mime.startsWith(MIME_HAED_IMAGE)) {
            action = Action.DISPLAY;
        } else if (mime.startsWith(MIME_HEAD_AUDIO) || mime.startsWith(MIME_HEAD_VIDEO)) {
            action = Action.PLAY;
        }
        return action;
    }


    /**
     * Alias of getOriginalMimeType.
     */
    public String getFileMimeType(String absolutePath) {
        return getOriginalMimeType(absolutePath);
    }

    /**
     * Delegates to OmaDrmUiUtils with this instance's OmaDrmClient; the other arguments pass
     * through unchanged.
     */
    public android.graphics.Bitmap overlayDrmIconSkew(android.content.res.Resources resources, String path, int actionId, int iconId){
        Log.w(TAG, "DRM  overlayDrmIconSkew  ");
        return OmaDrmUiUtils.overlayDrmIconSkew(mOmaDrmClient, resources, path, actionId, iconId);
    }

    /**
     * Returns a RightsStatus code, or DRMFRAMEWORKS_NULL (-1) when no client exists; -1 matches no
     * RightsStatus value, so every comparison here reads it as not valid.
     */
    public int checkRightsStatus(android.net.Uri uri, int action){
        if(mDrmManagerClient != null){
            return mDrmManagerClient.checkRightsStatus(uri, action);
        }
        return DRMFRAMEWORKS_NULL;
    }

    public int checkRightsStatus(String path, int action){
        if(mDrmManagerClient != null){
            return mDrmManagerClient.checkRightsStatus(path, action);
        }
        return DRMFRAMEWORKS_NULL;
    }

    /**
     * Results of consumeRights; ERROR_UNKNOWN also covers a missing client in consumeRights(Uri).
     */
    public static final int ERROR_NONE                  = 0;
    public static final int ERROR_UNKNOWN               = -2000;

    /**
     * False without a client, true for content that isDrm does not recognise, and otherwise true
     * only for RIGHTS_VALID on the action from the original MIME type. Null or Uri.EMPTY throws
     * IllegalArgumentException; later exceptions are logged and give false.
     */
    public boolean isRightValid(Uri uri){
        if(mDrmManagerClient == null){
            return false;
        }
        if (null == uri || Uri.EMPTY == uri) {
            throw new IllegalArgumentException("LZH Uri should be non null");
        }else{
            if (!isDrm(uri)) {
                Log.w(TAG, "DRM isRightValid not a drm content file  return true");
                return true;
            }
            boolean rightValid = false;
            try{
                String mimeType = mDrmManagerClient.getOriginalMimeType(uri);
                Log.d(TAG, "DRM AFTER getOriginalMimeType mimeType: " + mimeType);
                int action = getAction(mimeType);
                int status = checkRightsStatus(uri, action);
                if (status == RightsStatus.RIGHTS_VALID) {
                    rightValid = true;
                }
                Log.d(TAG, String.format("DRM file %s mime type = %s, action = %d, " +
                        "right status = ", uri.toString(), mimeType, action) + rightValid);
            }catch (Exception e) {
                Log.w(TAG, "isRightValid(URI) exception:" + e);
            }
            return rightValid;
        }
    }

    public boolean isRightValid(String filePath){
        if(mDrmManagerClient == null){
            return false;
        }
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        if (filePath.startsWith("content://")) {
             // convertUriToPath can throw IllegalArgumentException here, and this method does not
             // catch it.
             filePath = convertUriToPath(Uri.parse(filePath));
        } else if (filePath.startsWith("file://")) {
            int index = "file://".length();
            filePath = filePath.substring(index);
        }
        File file = new File(filePath);
        if (file == null || !file.exists()) {
            Log.d(TAG, String.format("DRM LZH file %s not exist", filePath));
            return false;
        }
        if (!isDrm(filePath)) {
            Log.d(TAG, String.format("DRM LZH not a drm content file %s", filePath));
            return true;
        }
        boolean rightValid = false;
        String mimeType = mDrmManagerClient.getOriginalMimeType(filePath);
        int action = getAction(mimeType);
        int status = checkRightsStatus(filePath, action);
        if (status == RightsStatus.RIGHTS_VALID) {
            rightValid = true;
        }
        Log.w(TAG, "DRM  isRightValid3 rightValid = " + rightValid);
        return rightValid;
    }


    /**
     * Resolves the Uri to a path and defers to the static isDrm(String). An unsupported scheme or
     * a content Uri missing from the media store makes convertUriToPath throw; that is caught, the
     * path stays null and the answer is false.
     */
    public boolean isDrm(Uri uri){
        if(mDrmManagerClient != null){
            String filePath = null;
            if ( false == MtkDrmManager.isDrmEnabled() || null == uri || Uri.EMPTY == uri) {
                return false;
            }
            try{
                filePath = convertUriToPath(uri);
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "Given Uri scheme is not supported");
            }

            if (MtkDrmManager.isDrmEnabled() == false || null == filePath ||
                    TextUtils.isEmpty(filePath)) {
                return false;
            }
            return isDrm(filePath);
        } else{
            return false;
        }
    }

    /**
     * Always throws; overlayDrmIconSkew is the replacement named in the message.
     */
    public Bitmap getDrmVideoThumbnail(Bitmap bitmap,String filePath, int size) {
        throw new IllegalArgumentException("it's invalid method,pls use methid ---> overlayDrmIconSkew");
    }

    /**
     * Always throws, like getDrmVideoThumbnail.
     */
    public android.graphics.Bitmap getDrmRealThumbnail(String filePath, android.graphics.BitmapFactory.Options options, int size){
        throw new IllegalArgumentException("it's invalid method,pls use methid ---> overlayDrmIconSkew");
    }
    /**
     * True when getDrmScheme reports SD, which comes from a drm_method value of 4.
     */
    public boolean isSdType(String filePath) {
        return getDrmScheme(filePath) == Scheme.DRM_SCHEME_OMA1_SD;
    }

    public boolean isCDType(String filePath) {
        return getDrmScheme(filePath) == Scheme.DRM_SCHEME_OMA1_CD;
    }

    /**
     * Maps drm_method to a scheme code. Any other value, including the 0 that getMethod returns
     * for a missing key, and a missing client, give DRMFRAMEWORKS_NULL (-1). A null or empty path
     * makes getMethod throw.
     */
    public int getDrmScheme(String filePath){
        int drmScheme = DRMFRAMEWORKS_NULL;
        if (mDrmManagerClient != null) {
            // drm_method values: 1 = FL, 2 = CD, 4 = SD
            int method = getMethod(filePath);
            if (method == 1) {
                 drmScheme = MtkDrmManager.DRM_SCHEME_OMA1_FL;
            }else if(method == 2){
                 drmScheme = MtkDrmManager.DRM_SCHEME_OMA1_CD;
            }else if(method == 4){
                 drmScheme = MtkDrmManager.DRM_SCHEME_OMA1_SD;
            }
        }
        return drmScheme;
    }


    /**
     * Direct pass-throughs to the client, with no null guard.
     */
    public android.content.ContentValues getMetadata(String path){
        return mDrmManagerClient.getMetadata(path);
    }

    public android.content.ContentValues getConstraints(android.net.Uri uri, int action){
        return mDrmManagerClient.getConstraints(uri, action);
    }

    public android.content.ContentValues getConstraints(String path, int action){
        return mDrmManagerClient.getConstraints(path, action);
    }

    /**
     * Checks TRANSFER rights directly, without asking isDrm first, so a non-DRM path gets whatever
     * status the client reports; the Uri overload below answers true for non-DRM content.
     */
    public boolean isAllowForward(String path) {
        if (mDrmManagerClient != null) {
            boolean forward = false;
            int action = Action.TRANSFER;
            int status = mDrmManagerClient.checkRightsStatus(path, action);
            if (status == RightsStatus.RIGHTS_VALID) {
                forward = true;
            }
            return forward;
        } else {
             return false;
        }
    }

    /**
     * Null or Uri.EMPTY throws; any other Uri goes through convertUriToPath, which can also throw
     * IllegalArgumentException.
     */
    public int getMethod(Uri uri) {
        if (null == uri || Uri.EMPTY == uri) {
            throw new IllegalArgumentException("Given uri is not valid");
        }

        String path = convertUriToPath(uri);
        return getMethod(path);
    }

    /**
     * Returns drm_method from the metadata, or 0 when there is no metadata, no key, or a value
     * ContentValues cannot read as an Integer. A null or empty path throws.
     */
    public int getMethod(String path){
        if (null == path || path.equals("")) {
            throw new IllegalArgumentException(
                    "Given path should be non null");
        }
        int method = 0;
        ContentValues cv = getMetadata(path);
        if(cv != null && cv.containsKey(DRM_METHOD)){
            Integer m = cv.getAsInteger(DRM_METHOD);
            if(m != null){
                method = m;
            }
        }
        return method;
    }

    /**
     * Checks the singleton's client, converts the Uri to a path and calls the two-argument
     * overload; gives ERROR_UNKNOWN when there is no client.
     */
    public int consumeRights(android.net.Uri uri, int action){
        if(mMtkDrmManager != null && mMtkDrmManager.mDrmManagerClient != null){
            return consumeRights(convertUriToPath(uri), action);
        }
        return ERROR_UNKNOWN;
    }

    /**
     * This helper and the next three call OmaDrmUiUtils without a client, so they need no
     * instance.
     */
    public static  Dialog showSecureTimerInvalidDialog(Context context,
            android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnDismissListener dismissListener){
        return OmaDrmUiUtils.showSecureTimerInvalidDialog(context, clickListener, dismissListener);
    }


    public static Dialog showConsumeDialog(Context context,
            android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnDismissListener dismissListener){
        return OmaDrmUiUtils.showConsumeDialog(context, listener, dismissListener);
    }


    public static Dialog showProtectionInfoDialog(Context context, android.net.Uri uri){
        return OmaDrmUiUtils.showProtectionInfoDialog(context, uri);
    }

    public static Dialog showProtectionInfoDialog(Context context, String path) {
        return OmaDrmUiUtils.showProtectionInfoDialog(context, path); 
    }

    /**
     * The refresh-license and video-player dialogs need the singleton's OmaDrmClient, so these
     * helpers return null until getInstance has created one with a client.
     */
    public static Dialog showRefreshLicenseDialog(Context context, android.net.Uri uri, android.content.DialogInterface.OnDismissListener dismissListener){
        if(mMtkDrmManager != null && mMtkDrmManager.mDrmManagerClient != null){
            return OmaDrmUiUtils.showRefreshLicenseDialog(mMtkDrmManager.mOmaDrmClient, context, uri, dismissListener);
        }
        return null;
    }


    public static Dialog showRefreshLicenseDialog(Context context, String path, android.content.DialogInterface.OnDismissListener dismissListener){
        if(mMtkDrmManager != null && mMtkDrmManager.mDrmManagerClient != null){
            return OmaDrmUiUtils.showRefreshLicenseDialog(mMtkDrmManager.mOmaDrmClient, context, path, dismissListener);
        }
        return null;
    }


    public static Dialog showRefreshLicenseDialog(Context context, android.net.Uri uri){
        if(mMtkDrmManager != null && mMtkDrmManager.mDrmManagerClient != null){
            return OmaDrmUiUtils.showRefreshLicenseDialog(mMtkDrmManager.mOmaDrmClient, context, uri);
        }
        return null;
    }

    public static Dialog showRefreshLicenseDialog(Context context, String path){
        if(mMtkDrmManager != null && mMtkDrmManager.mDrmManagerClient != null){
            return OmaDrmUiUtils.showRefreshLicenseDialog(mMtkDrmManager.mOmaDrmClient, context, path);
        }
        return null;
    }

    public static Dialog showConsumeRightsDialogForVideoPlayer(Context context,
            OmaDrmUiUtils.DrmOperationListener listener){
        if(mMtkDrmManager != null && mMtkDrmManager.mDrmManagerClient != null){
            return OmaDrmUiUtils.showConsumeRightsDialogForVideoPlayer(mMtkDrmManager.mOmaDrmClient,
                    context, listener);
        }
        return null;
    }

    public static Dialog showSecureTimerInvalidDialogForVideoPlayer(Context context, 
            OmaDrmUiUtils.DrmOperationListener listener){
        if(mMtkDrmManager != null && mMtkDrmManager.mDrmManagerClient != null){
            return OmaDrmUiUtils.showSecureTimerInvalidDialogForVideoPlayer(mMtkDrmManager.mOmaDrmClient, context, listener);
        }
        return null;
    }

    public static Dialog showRefreshLicenseDialogForVideoPlayer(Context context,
            android.net.Uri uri, OmaDrmUiUtils.DrmOperationListener listener){
        if(mMtkDrmManager != null && mMtkDrmManager.mDrmManagerClient != null){
            return OmaDrmUiUtils.showRefreshLicenseDialogForVideoPlayer(mMtkDrmManager.mOmaDrmClient, context, uri, listener);
        }
        return null;
    }

    public static Dialog showRefreshLicenseDialogForVideoPlayer(Context context,
            String path, OmaDrmUiUtils.DrmOperationListener listener){
        if(mMtkDrmManager != null && mMtkDrmManager.mDrmManagerClient != null){
            return OmaDrmUiUtils.showRefreshLicenseDialogForVideoPlayer(mMtkDrmManager.mOmaDrmClient, context, path, listener);
        }
        return null;
    }


    /**
     * Watcher settings keys: CROPIMAGE_FILEPATH holds a path chosen by drmSetAsWallpaper until
     * setDrmWallpaperFilepath promotes it. A non-empty WALLPAPER_FILEPATH_RIGHTS_OVER lets the
     * watcher show its toast when a wallpaper's rights run out.
     */
    public static final String WALLPAPER_FILEPATH_RIGHTS_OVER = "drm_wallpaper_filepath_rights_over";
    public static final String CROPIMAGE_FILEPATH = "drm_cropimage_filepath";
    /**
     * Broadcast while a watched item still has rights; the extra "delta" carries the wait in
     * milliseconds.
     */
    public static final String ACTION_SET_WALLPAPER_CHECKER = "jrdcom.intent.action.SET_WALLPAPER_CHECKER";
    public static final String ACTION_SET_RINGTONE_CHECKER = "jrdcom.intent.action.SET_RINGTONE_CHECKER";
    public static final String ACTION_SET_VIDEO_RINGTONE_CHECKER = "jrdcom.intent.action.SET_VIDEO_RINGTONE_CHECKER";
    /**
     * Message codes of EventHandler; obj carries the Uri string or the file path.
     */
    private static final int ACTION_CHECK_DRM_RINGTONE_INFO = 1003;
    private static final int ACTION_CHECK_DRM_WALLPAPER_INFO = 1004;
    /**
     * Times in seconds shared by the wallpaper and ringtone watchers, -1 when unknown. Both
     * computing methods are synchronized on this instance, so one computation cannot overwrite
     * them while another runs.
     */
    private long drmConstraintsTime = -1;
    private long drmTrustSecureTime = -1;

    /**
     * Last path and Uri string handed to the watchers; watchStatus reads mUri to reschedule and to
     * update the media store row.
     */
    private String mFilePath;
    private String mUri;
    private EventHandler mEventHandler;
    HandlerThread mEventThread;

    /**
     * Runs the watch work on mEventThread, one message at a time, so file reads, DRM calls and
     * settings writes stay off the caller's thread.
     */
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case ACTION_CHECK_DRM_RINGTONE_INFO:
                String uri = (String) msg.obj;
                // Uses mContext, the Context saved by the last check call, not one carried in the
                // message.
                watchingDrmRingtoneStatus(mContext,uri);
                break;
            case ACTION_CHECK_DRM_WALLPAPER_INFO:
                String filepath = (String) msg.obj;
                watchingDrmWallpaperStatus(mContext,filepath);
                break;

            default:
                Log.e(TAG, "Unknown message type " + msg.what);
                return;
            }
        }
    }

    /**
     * Gives a path usable as a file: no scheme, an empty scheme or file gives getPath(); http
     * gives the whole string unchanged; content reads the DATA column from the media store. Null
     * in gives null, and any other scheme, https included, throws IllegalArgumentException.
     */
    private String convertUriToPath(Uri uri) {
        String path = null;
        if (null != uri) {
            String scheme = uri.getScheme();
            if (null == scheme || scheme.equals("") ||
                    scheme.equals(ContentResolver.SCHEME_FILE)) {
                path = uri.getPath();

            } else if (scheme.equals("http")) {
                path = uri.toString();

            } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                String[] projection = new String[] {MediaStore.Images.Media.DATA};
                Cursor cursor = null;
                try {
                    cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
                    // An empty cursor or a failed moveToFirst counts as not found; finally still
                    // closes the cursor after this throw.
                    if (null == cursor || 0 == cursor.getCount() || !cursor.moveToFirst()) {
                        throw new IllegalArgumentException("Given Uri could not be found" +
                                " in media store");
                    }
                    int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    path = cursor.getString(pathIndex);
                } catch (SQLiteException e) {
                    throw new IllegalArgumentException("Given Uri is not formatted in a way " +
                            "so that it can be found in media store.");
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
            } else {
                throw new IllegalArgumentException("Given Uri scheme is not supported");
            }
        }
        return path;
    }

    /**
     * Takes seconds, multiplies by 1000 for Date and formats with the default locale pattern; used
     * only in log lines, where -1 prints one second before the epoch.
     */
    private String toDateTimeString(Long sec){
        java.util.Date date = new java.util.Date(sec * 1000);
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat();
        return dateFormat.format(date);
    }
    /**
     * Recognises the raw SD layout from header bytes. Byte 1 is read as a content-type length and
     * byte 2 as a content-id length. When both are non-zero, the three bytes after a content-type
     * field that starts at index 3 must read "cid", and "Rights-Issuer" must appear somewhere in
     * the buffer.
     */
    private static int getSDRawDrmScheme(byte[] data, int offset, int length) {
        int scheme = Scheme.DRM_SCHEME_NOT_PROTECTED;
        int start_index = 0;
        int cid_length = 0;
        int ctype_length = 0;
        // Default-charset text of the whole buffer, used only for the Rights-Issuer search.
        String str = new String(data);
        // get and check the drm advanced raw type
        byte second_byte = data[1];
        byte third_byte = data[2];
        cid_length = third_byte & 0xFF;
        ctype_length = second_byte & 0xFF;
        Log.i(TAG, "cid_length " + " " + cid_length);

        if (cid_length > 0 && ctype_length > 0) {
            // Example: a content-type length of 10 gives start_index 12, so bytes 13 to 15, the
            // first three after the field at 3..12, are compared with "cid".
            start_index = ctype_length + 2;
        }

        // Keeps start_index + 3 inside the bytes actually read; with a length of -1 from an empty
        // file the test fails and the result stays DRM_SCHEME_NOT_PROTECTED.
        if (start_index != 0 && start_index + 3 < length) {
            byte[] cid_byte_array = {data[start_index + 1], data[start_index + 2],
                                     data[start_index + 3]};
            String cid_str = new String(cid_byte_array);
            Log.i(TAG, "cid_Str: " + cid_str);
            if (cid_str.equals("cid")) {
                if (str.indexOf("Rights-Issuer") != -1) {
                    scheme = Scheme.DRM_SCHEME_OMA1_SD;
                }
            }
        }
        return scheme;
    }

    /**
     * Starts the thread only when no handler exists, so repeated init calls reuse it; getLooper
     * waits until the new thread's Looper is ready before the handler binds to it.
     */
    private void createEventThreads() {
        if (mEventHandler == null) {
            Log.v(TAG, "create event handler thread.");
            mEventThread = new HandlerThread("DrmManagerClient.EventHandler");
            mEventThread.start();
            mEventHandler = new EventHandler(mEventThread.getLooper());
        }
    }
    /**
     * Quits the looper and drops the handler; after this the check methods do nothing until init
     * runs again.
     */
    public void release() {
        Log.d(TAG, "release event threads.");
        if (mEventHandler != null) {
            Log.v(TAG, "quit event handler thread.");
            mEventThread.quit();
            mEventThread = null;
        }
        mEventHandler = null;
    }
    /**
     * Releases the thread when the instance is collected; finally makes the superclass finalizer
     * run even if release throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            Log.d(TAG, "finalize DrmManagerClient instance.");
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * Queues an immediate wallpaper check on the event thread and records context for it; nothing
     * is queued after release.
     */
    public void checkDrmWallpaperStatus(Context context, String filepath) {
        mContext = context;
        if (null != mEventHandler) {
            Message msg = mEventHandler.obtainMessage(ACTION_CHECK_DRM_WALLPAPER_INFO, filepath);
            mEventHandler.sendMessage(msg);
        }
    }

    /**
     * Removes every pending wallpaper check and queues one that fires after 5000 ms, so repeated
     * rescheduling leaves at most one waiting.
     */
    public void checkDrmWallpaperStatusDelay(Context context, String  filepath){
        mContext = context;
        if (null != mEventHandler) {
            mEventHandler.removeMessages(ACTION_CHECK_DRM_WALLPAPER_INFO);
            Message msg = mEventHandler.obtainMessage(ACTION_CHECK_DRM_WALLPAPER_INFO, filepath);
            mEventHandler.sendMessageDelayed(msg, 5000);
        }
    }

    /**
     * Decides the fate of a wallpaper file. If the file is gone or has lost DISPLAY rights, the
     * wallpaper is cleared. If it still has rights and a time limit, the method works out how long
     * until the next check. If it has no time limit but is CD or SD content, a right is consumed.
     * Synchronized because setDrmWallpaperFilepath calls it on the caller's thread while the
     * handler calls it on the event thread.
     */
    public synchronized void watchingDrmWallpaperStatus(Context context, String  filepath) {
        mContext = context;
        mFilePath = filepath;
        Log.i(TAG, "mFilePath " + mFilePath);
        if (mFilePath == null) {
            return;
        }
        // Takes the clearing branch when the file no longer exists or DISPLAY rights are anything
        // but RIGHTS_VALID; an empty path skips both branches.
        if (mFilePath != null
                && mFilePath.length() > 0
                && (!(new File(mFilePath)).exists() || RightsStatus.RIGHTS_VALID != mDrmManagerClient
                        .checkRightsStatus(mFilePath, Action.DISPLAY))) {
            try {
                Log.d(TAG, "clear drm wallpaper");
                // Read before deleteDrmWallpaper, which sets this key to null; only a non-empty
                // value allows the toasts below.
                String wallpaper_rightsover_path = Settings.System.getString(
                        mContext.getContentResolver(), WALLPAPER_FILEPATH_RIGHTS_OVER);
                Log.i(TAG, "watchingDrmWallpaperStatus wallpaper_rightsover_path = " + wallpaper_rightsover_path);
                // Toasts only when this file was the stored wallpaper: one string resource when
                // the file still exists and only its rights are gone, another when it has been
                // deleted.
                if (deleteDrmWallpaper(mContext, mFilePath)) {
                    if (new File(mFilePath).exists()) {
                        if (wallpaper_rightsover_path == null
                                || wallpaper_rightsover_path.length() == 0) {
                        } else {
                            final String toastMsg = String.format(mContext
                                            .getString(50724910),
                                            mFilePath);
                            Toast.makeText(mContext, toastMsg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (wallpaper_rightsover_path == null
                                || wallpaper_rightsover_path.length() == 0) {
                        } else {
                            final String toastMsg = String.format(mContext
                                            .getString(50724909),
                                            mFilePath);
                            Toast.makeText(mContext, toastMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "clear DRM wallpaper fail. ", e);
            }
        } else {
            // A valid, existing file that isDrm does not recognise is left alone.
            if (mFilePath != null && mFilePath.length() > 0 && isDrm(mFilePath)) {
                if (hasTimeConstraint(mFilePath)) {
                    if(mDrmManagerClient == null){
                        getInstance(mContext);
                    }
                    // Constraints for DISPLAY, the action a wallpaper uses.
                    ContentValues cv = mDrmManagerClient.getConstraints(mFilePath, Action.DISPLAY);
                    if (cv == null) {
                        return;
                    }
                    // license_expiry_time must be a decimal string of seconds; a missing one
                    // counts as 0 and a non-numeric one throws NumberFormatException out of this
                    // method. Only a positive expiry leads to the secure time request.
                    long rightsEndtime = cv.containsKey("license_expiry_time")
                            ? Long.valueOf(cv.getAsString("license_expiry_time")) : 0;
                    if (rightsEndtime > 0) {
                        // Expiry in seconds again, this time from constraints looked up with the
                        // MIME-based action, kept in the shared field.
                        drmConstraintsTime = getTimeConstraint(mFilePath);
                        byte[] data = new byte[1];
                        data[0] = 0;

                        // 2009: secure time info request
                        DrmInfo drmInfo = new DrmInfo(
                                2009,
                                data,
                                MimeType.DRM_MIMETYPE_CONTENT_STRING);
                        // With no reply or a non-OK status, nothing is broadcast or rescheduled.
                        // An OK reply must carry ASCII decimal seconds; anything unparsable sets
                        // drmTrustSecureTime to -1.
                        DrmInfoStatus drmStatus = mDrmManagerClient.processExtraDrmInfoSync(drmInfo);
                        if (null != drmStatus) {
                            if (drmStatus.statusCode == DrmInfoStatus.STATUS_OK) {
                                try {
                                    byte[] currentTime = drmStatus.data.getData();
                                    if (null != currentTime) {
                                        drmTrustSecureTime = Long.valueOf
                                                (new String(currentTime, "US-ASCII"));
                                    }
                                } catch (java.lang.NumberFormatException ex) {
                                    Log.i(TAG, "The drm secure time is invalid-need-synchronization!");
                                    drmTrustSecureTime = -1;
                                } catch (Exception e) {
                                    Log.i(TAG, "Got an other Exception.");
                                    drmTrustSecureTime = -1;
                                }
                                if (drmTrustSecureTime == -1) {
                                    Log.d(TAG, "can not get trust drm time");
                                }
                                Log.d(TAG, "drmConstraintsTime := " + drmConstraintsTime + " date: " + toDateTimeString(drmConstraintsTime));
                                Log.d(TAG, "drmTrustSecureTime := " + drmTrustSecureTime + " date: " + toDateTimeString(drmTrustSecureTime));

                                // Device clock in seconds, to match the constraint and trusted
                                // times.
                                long systemTime = System.currentTimeMillis() / 1000;
                                long offset;
                                if (drmTrustSecureTime != -1) {
                                    offset = drmTrustSecureTime - systemTime;
                                } else {
                                    offset = -1 - systemTime;
                                }

                                // Whether the trusted time is known or -1, offset cancels it, and
                                // delta becomes the constraint time minus the device clock, in
                                // milliseconds. Example: constraint 1000 s, trusted 900 s and
                                // device 950 s give offset -50, so delta = (1000 - 900 - 50) * 1000
                                // = 50000 ms.
                                long delta = (drmConstraintsTime - drmTrustSecureTime + offset) * 1000;
                                Log.d(TAG,  "drmConstraintsTime - drmTrustSecureTime + offset = delta: " + delta);
                                long currentTime = System.currentTimeMillis();
                                Log.d(TAG, "currentTime =" + currentTime);
                                // Milliseconds until rightsEndtime by the device clock.
                                long currentInteval = rightsEndtime * 1000 - currentTime;
                                Log.d(TAG, "currentInteval =" + currentInteval);
                                // Caps delta at the remaining license time when both are positive:
                                // delta 50000 with currentInteval 20000 leaves 20000, and a
                                // non-positive currentInteval leaves delta as it is.
                                if (delta > currentInteval && delta > 0
                                        && currentInteval > 0) {
                                    delta = currentInteval;
                                }

                                // A negative delta means the constraint time has passed; instead
                                // of broadcasting, the check is retried after five seconds.
                                if (delta < 0) {
                                    checkDrmWallpaperStatusDelay(mContext, mFilePath);
                                } else {
                                    // The receiver gets the wait in milliseconds under "delta"; a
                                    // delta of 0 is still broadcast.
                                    Intent it = new Intent(ACTION_SET_WALLPAPER_CHECKER);
                                    Bundle bl = new Bundle();
                                    bl.putLong("delta", delta);
                                    it.putExtras(bl);
                                    mContext.sendBroadcast(it);
                                }
                            }
                        }
                    }
                }else{
                    // With no time constraint, CD (method 2) or SD (method 4) content has a right
                    // consumed each time this runs, and a recheck is queued if a time constraint
                    // exists afterwards.
                    if (isValidCDSDType(mFilePath)) {
                        Log.d(TAG, "filepath=: " + mFilePath + " has interval constraint, consume drm right!");
                        consumeRights(mFilePath);
                        if (hasTimeConstraint(mFilePath)) {
                            checkDrmWallpaperStatusDelay(mContext, mFilePath);
                        }
                    }
                }
            }
        }
    }

    public void consumeRights(String filePath){
        Log.i(TAG, "DrmManagerClietn.consumeRights method invoked.");
        if (!TextUtils.isEmpty(filePath)) {
            if (filePath.startsWith("content://")) {
                filePath = convertUriToPath(Uri.parse(filePath));
            } else if (filePath.startsWith("file://")) {
                    int start_index =  "file://".length();
                    filePath = filePath.substring(start_index);
            }
            String mimeType = mDrmManagerClient.getOriginalMimeType(filePath);
            int action = Action.DEFAULT;

            if (!TextUtils.isEmpty(filePath)) {
                action = MtkDrmManager.getAction(mimeType);
                Log.i(TAG, "filepath :"+filePath + "action :" +action);
            }

            consumeRights(filePath,action);
        }
    }

    /**
     * Only an ASCII reply of exactly "success" counts as ERROR_NONE. No reply, no reply data or
     * any other text gives ERROR_UNKNOWN, as do an empty path and an action outside 0x00..0x09.
     */
    public int consumeRights(String path, int action) {
        Log.v(TAG, "consumeRights : " + path + " with action "+ action);

        if (null == path || path.equals("")) {
            Log.e(TAG, "consumeRights : Given path is not valid");
            return MtkDrmManager.ERROR_UNKNOWN;
        }

        if (!Action.isValid(action)) {
            Log.e(TAG, "consumeRights : Given action is not valid");
            return MtkDrmManager.ERROR_UNKNOWN;
        }

        // The request carries three string entries; the action travels as decimal text, so DISPLAY
        // (0x07) is sent as "7".
        DrmInfoRequest request = new DrmInfoRequest(2021,
                                                    MimeType.DRM_MIMETYPE_CONTENT_STRING);
        request.put("action", "consumeRights");
        request.put("data", path);
        request.put("data_extra_1", String.valueOf(action));

        DrmInfo info = mDrmManagerClient.acquireDrmInfo(request);
        // A null DrmInfo and a DrmInfo without data both leave message empty, which maps to
        // ERROR_UNKNOWN.
        byte[] data = (null != info) ? info.getData() : null;
        String message = "";

        if (null != data) {
            try {
                message = new String(data, "US-ASCII");

            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unsupported encoding type of the returned DrmInfo data");
            }
        }
        Log.v(TAG, "consumeRights : >" + message);
        return ("success".equals(message)) ? MtkDrmManager.ERROR_NONE : MtkDrmManager.ERROR_UNKNOWN;
    }


    public static boolean isDrm(String filePath){
        boolean result = false;
        if(false == isMTKDrmEnable() || TextUtils.isEmpty(filePath)){
            return result;
        }
        if(filePath.startsWith("http://") || filePath.startsWith("https://") || filePath.startsWith("rtsp://") || filePath.endsWith(".sdp")){
            Log.w(TAG, "streaming url " + filePath + " can not be handled by drm");
            return false;
        }
        if(filePath.startsWith("content://")) {
            // Uses the static singleton, so this branch needs getInstance to have run;
            // IllegalArgumentException from convertUriToPath leaves this method uncaught.
            filePath = mMtkDrmManager.convertUriToPath(Uri.parse(filePath));
        } else if(filePath.startsWith("file://")) {
            int start_index = "file://".length();
            filePath = filePath.substring(start_index);
        }
        java.io.FileInputStream fis = null;
        try {
            if (filePath != null) {
                fis = new java.io.FileInputStream(filePath);
                // Reads at most the first 1000 bytes; count is -1 for an empty file.
                byte[] buffer = new byte[1000];
                int count = fis.read(buffer);
                result = isDrm(buffer, 0, count);
            }
        } catch (java.io.IOException ie) {
            Log.e(TAG, "fail to create input stream for file: " + filePath);
        } finally {
            if (fis != null) {
               try {
                    fis.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(TAG, "file " + filePath + ", drm status = " + result);
        return result;
    }


    /**
     * Looks for the FL or CD marker strings in the first 100 bytes from index 0, so b must hold at
     * least 100 bytes; both callers pass 1000-byte buffers. An empty file leaves the buffer
     * zero-filled: no marker matches and bytes 1 and 2 are 0, so the result is false.
     */
    public static boolean isDrm(byte[] b, int off, int len)  throws NullPointerException, ArrayIndexOutOfBoundsException {
        boolean result = false;
        String header = new String(b, 0, 100);
        if (header != null &&
                (header.contains("MTK_FL_cid") || header.contains("MTK_CD_cid"))) {
            result = true;
        } else {
            int scheme = getSDRawDrmScheme(b, off, len);
            if (scheme != Scheme.DRM_SCHEME_NOT_PROTECTED) {
                    result = true;
            }
        }
        return result;
    }

    /**
     * Null or empty Uri gives false, content that isDrm does not recognise gives true, and
     * protected content needs RIGHTS_VALID for TRANSFER.
     */
    public boolean isAllowForward(Uri uri) {
        if (null == uri || Uri.EMPTY == uri) {
            Log.v(TAG, "uri is null or empty");
            return false;
        }else {
            if (!isDrm(uri)) {
                Log.d(TAG, String.format("not a drm content file %s", uri.toString()));
                return true;
            }
            boolean forward = false;
            int action = Action.TRANSFER;
            int status = checkRightsStatus(uri, action);
            if (status == RightsStatus.RIGHTS_VALID) {
                forward = true;
            }
            if (forward) {
                Log.i(TAG, "uri: " + uri.toString() + " is allowed for forwarding ");
            } else {
                Log.i(TAG, "uri: " + uri.toString() + " is not allowed for forwarding ");
            }
            return forward;
        }
    }

    /**
     * Formats the string resource with the file's last name segment, so "/sdcard/a.dcf" gives
     * "a.dcf". Any failure, such as a bad resId or a null path, is printed and no toast is shown.
     */
    public void showToast(int resId, String path) {
        Log.i(TAG, "show toast "+path);
        try {
            final String message = String.format(mContext.getString(resId), new File(path).getName());
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the first 1000 bytes and is true only for the raw SD layout; unlike isDrm, it skips
     * the enabled flag and the marker strings.
     */
    public static boolean isDrmSD(String filePath) {
        boolean result = false;
        java.io.FileInputStream fis = null;
        try {
            fis = new java.io.FileInputStream(filePath);
            byte[] buffer = new byte[1000];
            int count = fis.read(buffer);
            int scheme = getSDRawDrmScheme(buffer, 12, count);
            if (scheme == Scheme.DRM_SCHEME_OMA1_SD) {
                result = true;
            }
        } catch (java.io.IOException ie) {
            Log.e(TAG, "fail to create input stream for file: " + filePath);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns license_expiry_time in seconds, or 0 when no constraints come back. Constraints
     * without that key give a null string, which Long.valueOf rejects with NumberFormatException.
     */
    public long getTimeConstraint(String filepath) {
        ContentValues cv = getConstraintFromFilePath(filepath);
        String timeConstraintStr = "0";
        if (cv != null) {
            timeConstraintStr = cv.getAsString("license_expiry_time");
            Log.i(TAG, "getTimeConstraint getTimeInSecondes:= " + timeConstraintStr);
        }
        Log.i(TAG, "  timeConstraintStr " + timeConstraintStr);
        return Long.valueOf(timeConstraintStr);
    }

    /**
     * True only when remaining_repeat_count is present and above zero, such as 3 plays left;
     * drmSetAsWallpaper refuses such files.
     */
    public boolean hasCountConstraint(String filePath) {
        ContentValues cv = getConstraintFromFilePath(filePath);
        if (cv != null) {
            return cv.containsKey("remaining_repeat_count") &&
                    cv.getAsInteger("remaining_repeat_count") > 0;
        }
        return false;
    }

    /**
     * Picks the action from the original MIME type, falling back to the extension: "/sdcard/a.jpg"
     * gives "jpg", MimeTypeMap maps it to image/jpeg and the action is DISPLAY. With no usable
     * type the action stays DEFAULT (0x00).
     */
    public ContentValues getConstraintFromFilePath(String filePath) {
        String original_mimetype = null;
        int action = Action.DEFAULT;
        try {
            original_mimetype = mDrmManagerClient.getOriginalMimeType(filePath);
        } catch (IllegalArgumentException iae) {
            Log.i(TAG, "fail to get mimetype");
        }

        if (original_mimetype == null) {
            // Without a dot, lastIndexOf gives -1 and the whole path is treated as the extension.
            int index = filePath.lastIndexOf(".");
            final String extension = filePath.substring(index + 1);
            original_mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (original_mimetype != null) {
            action = MtkDrmManager.getAction(original_mimetype);
        }
        return mDrmManagerClient.getConstraints(filePath, action);
    }

    /**
     * True when license_start_time is above zero, otherwise when license_expiry_time is; a start
     * of "0" with an expiry of "100" gives true. Missing constraints or any parse error give
     * false.
     */
    public boolean hasTimeConstraint(String filePath) {
        try {
            ContentValues cv = getConstraintFromFilePath(filePath);
            if (cv != null && cv.containsKey("license_start_time")
                    && Long.valueOf(cv.getAsString("license_start_time")) > 0) {
                        return true;
            }
            if (cv != null && cv.containsKey("license_expiry_time")) {
                return Long.valueOf(cv.getAsString("license_expiry_time")) > 0;
            }
        } catch (Exception ex) {
            Log.e(TAG, "DRM hasTimeConstraint Exception = " + ex);
        }
        return false;
    }

    /**
     * True for drm_method 2 (CD) or 4 (SD); a null or empty path gives false before getMethod is
     * reached.
     */
    public boolean isValidCDSDType(String filePath) {
        boolean result = false;
        if (TextUtils.isEmpty(filePath)) {
            return false;
        } else if (2 == getMethod(filePath) ||
                4 == getMethod(filePath)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }


    /**
     * Promotes the path that drmSetAsWallpaper left in CROPIMAGE_FILEPATH: when it differs from
     * the stored wallpaper, it becomes both the wallpaper path and the rights-over path and is
     * watched at once. CROPIMAGE_FILEPATH is set to an empty string at the end of every call.
     */
    public void setDrmWallpaperFilepath(Context context) {
        String cropimage_path = Settings.System.getString(context.getContentResolver(), CROPIMAGE_FILEPATH);
        String wallpaper_path = Settings.System.getString(context.getContentResolver(), WALLPAPER_FILEPATH);
        Log.i(TAG, "setDrmWallpaperFilePath cropimage " + cropimage_path);
        Log.i(TAG, "setDrmWallpaperFilePath wallpaper_path " + wallpaper_path);
        if (cropimage_path != null && !cropimage_path.equals(wallpaper_path)) {
            Settings.System.putString(context.getContentResolver(), WALLPAPER_FILEPATH,
                    cropimage_path);
            Settings.System.putString(context.getContentResolver(),
                    WALLPAPER_FILEPATH_RIGHTS_OVER, cropimage_path);
             watchingDrmWallpaperStatus(context, cropimage_path);
        }
        Settings.System.putString(context.getContentResolver(), CROPIMAGE_FILEPATH,"");
    }

    /**
     * Empties the wallpaper and crop paths but leaves WALLPAPER_FILEPATH_RIGHTS_OVER as it is.
     */
    public void clearDrmWallpaperFilepath(Context context) {
        Settings.System.putString(context.getContentResolver(), WALLPAPER_FILEPATH,"");
        Settings.System.putString(context.getContentResolver(), CROPIMAGE_FILEPATH,"");
    }

    /**
     * Refuses files whose DISPLAY rights are not valid or that have a positive repeat count.
     * Otherwise it stores the path for setDrmWallpaperFilepath, consumes a right and returns true
     * even if the settings write failed.
     */
    public boolean drmSetAsWallpaper(Context context, String filePath) {
        Log.i(TAG, "enter drmSetWallpaper " );
        if (mDrmManagerClient.checkRightsStatus(filePath, Action.DISPLAY) != RightsStatus.RIGHTS_VALID) {
            final String toastMsg = String.format("", filePath);
            Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
            return false;
        }
        if (hasCountConstraint(filePath)) {
            final String toastMsg = String.format("", filePath);
            Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
            return false;
        }
        // putString returns false when the write fails; then the rights-over key is left
        // unchanged.
        if (Settings.System.putString(context.getContentResolver(), CROPIMAGE_FILEPATH, filePath)) {
            Settings.System.putString(context.getContentResolver(),
                    WALLPAPER_FILEPATH_RIGHTS_OVER, filePath);
            Log.i(TAG, "drmSetAsWallpaper  successful" +filePath);
        } else {
            Log.i(TAG, "drmSetAsWallpaper faile" + filePath);
        }
        consumeRights(filePath);
        return true;
    }

    /**
     * Clears only when filepath equals the stored wallpaper path: WallpaperManager.clear reverts
     * to the built-in wallpaper and the three wallpaper keys are reset. Any exception is logged
     * and reported as false.
     */
    public boolean deleteDrmWallpaper(Context context, String filepath) {
        final ContentResolver cr = context.getContentResolver();
        String wallpaper = Settings.System.getString(cr,
                WALLPAPER_FILEPATH);
        Log.i(TAG, "deletedrmwallpaper wallpaper:" +wallpaper);
        Log.i(TAG, "deletedrmwallpaper filepath:" +filepath);
        try{
            if(wallpaper != null && wallpaper.equals(filepath)) {
            WallpaperManager wallpaperMgr = (WallpaperManager)context.getSystemService(Context.WALLPAPER_SERVICE);
            wallpaperMgr.clear();
            Settings.System.putString(mContext.getContentResolver(),
                    WALLPAPER_FILEPATH_RIGHTS_OVER,
                    null);
            clearDrmWallpaperFilepath(context);
            return true;
            }else{
            return false;
            }
        }catch(Exception ex){
            Log.e(TAG, "Clear DRM wallpaper failed. "+ex);
            return false;
        }
    }

    /**
     * Queues an immediate ringtone check for a Uri string.
     */
    public void checkDrmRingtoneStatus(Context context, String uri) {
        mContext = context;
        if (null != mEventHandler) {
            Message msg = mEventHandler.obtainMessage(ACTION_CHECK_DRM_RINGTONE_INFO, uri);
            mEventHandler.sendMessage(msg);
        }
    }

    /**
     * Like checkDrmWallpaperStatusDelay: pending ringtone checks are dropped and one is queued for
     * 5000 ms later.
     */
    public void checkDrmRingtoneStatusDelay(Context context, String uri) {
        mContext = context;
        if (null != mEventHandler) {
            mEventHandler.removeMessages(ACTION_CHECK_DRM_RINGTONE_INFO);
            Message msg = mEventHandler.obtainMessage(ACTION_CHECK_DRM_RINGTONE_INFO, uri);
            mEventHandler.sendMessageDelayed(msg, 5000);
        }
    }

    /**
     * Runs on the event thread. Returns early unless external storage is mounted, read-only
     * included. It then resolves the Uri to a path and calls watchStatus for each stored DRM
     * ringtone setting, audio and video, that holds that same path. Any exception is logged.
     */
    private void watchingDrmRingtoneStatus(Context context, String uri) {
        Log.d(TAG, "enter watchingDrmRingtoneStatus uri= " + uri);
        mContext = context;
        mUri = uri;
        String status = Environment.getExternalStorageState();
        if (!status.equals(Environment.MEDIA_MOUNTED) &&
              !status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
              Log.d(TAG, "watchingDrmRingtoneStatus status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)");
              return;
        }

        try {
            final ContentResolver cr = mContext.getContentResolver();
            // One ContentValues serves both watchStatus calls, so keys put by the first are still
            // present in the second.
            ContentValues values = new ContentValues(3);
            String ringtonePath = null;
            String beforeAudioRingtoneFilePath = null;
            String beforeVedioRingtoneFilePath = null;
            // Falls back to a bare DrmManagerClient so the rights checks below still have a
            // client.
            if (mDrmManagerClient == null) {
                Log.w(TAG, "mDrmManagerClient is null,new a mDrmManagerClient instance");
                mDrmManagerClient = new DrmManagerClient(mContext);
            }
            ringtonePath = convertUriToPath(Uri.parse(mUri));
            Log.i(TAG, "ringtonePath:" + ringtonePath);
            beforeAudioRingtoneFilePath = Settings.System.getString(cr, "drm_audio_set_as_ringtone");
            Log.w(TAG, "beforeAudioRingtoneFilePath:" + beforeAudioRingtoneFilePath);
            beforeVedioRingtoneFilePath = Settings.System.getString(cr, "drm_video_set_as_ringtone");
            if(beforeAudioRingtoneFilePath != null && ringtonePath != null && beforeAudioRingtoneFilePath.equals(ringtonePath)){
                Log.w(TAG, "Watching status of voice_call_ringtone, ringtonePath:" + ringtonePath);
                watchStatus(mContext, ringtonePath, "ringtone", cr, values);
            }

            if(beforeVedioRingtoneFilePath != null && ringtonePath != null && beforeVedioRingtoneFilePath.equals(ringtonePath)){
                Log.w(TAG, "Watching status of video_call_ringtone, ringtonePath:" + ringtonePath);
                watchStatus(mContext, ringtonePath, "video_call", cr, values);
            }
        } catch (Exception e) {
            Log.e(TAG, "clear drm ringtone fail. ", e);
        }
    }

    /**
     * Maps a settings name to a RingtoneManager type: "ringtone" 1, "notification_sound" 2,
     * "alarm_alert" 4. Anything else, including "video_call", null and "", gives -1.
     */
    public int getRingtoneTypeFromName(String name) {
        int defType = -1;
        if (name == null || name.equals("")) {
            return defType;
        }

        if (name.equals("ringtone")) {
            defType = RingtoneManager.TYPE_RINGTONE;
        } else if(name.equals("notification_sound")) {
            defType = RingtoneManager.TYPE_NOTIFICATION;
        } else if(name.equals("alarm_alert")) {
                defType = RingtoneManager.TYPE_ALARM;
        }
        return defType;
    }

    /**
     * Handles one ringtone slot, "ringtone" or "video_call". When the file is gone or PLAY rights
     * are not valid, the slot is reset to a default tone and a toast is shown. When rights remain
     * with a time limit, the wait is broadcast or a recheck is queued; otherwise CD or SD content
     * has a right consumed.
     */
    public synchronized void watchStatus(Context context, String ringtonePath,String typeName, ContentResolver cr, ContentValues values){
        Log.d(TAG, "watchStatus  mUri= " + mUri + " ringtonePath " + ringtonePath);
        // This is the guarded checkRightsStatus overload, so a missing client gives -1 and leads
        // to the reset branch.
        Log.d(TAG, "watchingDrmRingtoneStatus audio_CALL:" + checkRightsStatus(ringtonePath, Action.PLAY));
        if ((new File(ringtonePath)).exists() == false
                || RightsStatus.RIGHTS_VALID != checkRightsStatus(ringtonePath, Action.PLAY)) {
            Log.w(TAG, "Drm file deleted or without valid right, get the default ringtone uri for:" + typeName);
            Uri defaultringtoneuir = null;
            try {
                // The profile-specific default is tried first; any failure becomes null.
                defaultringtoneuir = getDefaultRingtoneUri(context, typeName);
            } catch(Exception ex) {
                defaultringtoneuir = null;
                Log.d(TAG, "@watchStatus | getDefaultRingtoneUri error:" + ex);
            }
            // Clears the DRM marker setting of the slot being reset, so later watch runs no longer
            // match this path.
            if(typeName.equals("ringtone")){
                Settings.System.putString(cr, "drm_audio_set_as_ringtone",
                        "");
                Log.d(TAG, "watchingDrmRingtoneStatus audio_CALL:" + ringtonePath);
            }
            if(typeName.equals("video_call")){
                Settings.System.putString(cr, "drm_video_set_as_ringtone",
                        "");
                Log.d(TAG, "watchingDrmRingtoneStatus VIDEO_CALL:" + ringtonePath);
            }
            Log.d(TAG, "watchingDrmRingtoneStatus  defaultringtoneuir= " + defaultringtoneuir);
            int type = getRingtoneTypeFromName(typeName);
            // Falls back to the platform default only for names with a positive RingtoneManager
            // type, so "video_call" gets no fallback.
            if(defaultringtoneuir == null && type > 0) {
                defaultringtoneuir = RingtoneManager.getDefaultRingtoneUri(context, type);
                Log.d(TAG, "defaultringtoneuir = " + defaultringtoneuir + ", not available, use default ringtone!");
            }
            // The slot's own setting, named by typeName, gets the default Uri string, or "" when
            // none was found.
            if (defaultringtoneuir == null) {
                Settings.System.putString(cr, typeName,"");
            } else {
                Settings.System.putString(cr, typeName,
                        defaultringtoneuir.toString());
                Log.d(TAG, "watchingDrmRingtoneStatus  = " + defaultringtoneuir.toString());
            }
            // Marks the chosen default row as a ringtone; a failed update, such as one with a null
            // Uri, is only logged.
            if( ("ringtone".equalsIgnoreCase(typeName)) || ("video_call".equalsIgnoreCase(typeName)) ){
                values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
                try {
                    cr.update(defaultringtoneuir, values, null, null);
                } catch (Exception ex) {
                    Log.d(TAG, "@watchStatus | update defaultringtoneuir error:" + ex);
                }
            }
            Log.e(TAG, "clear drm ringtone");
            Uri ringtoneUri = null;
            try{
                ringtoneUri = getUri(context,ringtonePath);
            } catch(Exception ex){
               Log.e(TAG, "get ringtone path fail,set the uri = null!");
               ringtoneUri = null;
            }

            // Counts as deleted only when the file is gone and isRingtoneExist also reports false;
            // then a media scan of the path is requested so the store can catch up.
            if ((new File(ringtonePath)).exists() == false && RingtoneManager.isRingtoneExist(context,
                  ringtoneUri) == false) {
                  Log.w(TAG, "drm ringtone file is deleted.");
                  refreshMediaStore(context, ringtonePath);
                  final String toastMsg = String.format(
                              context.getString(50724911),
                              ringtonePath);
                  try{
                        Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
                  } catch (Exception ex){
                        Log.e(TAG, "Toast error!" + ex);
                  }
            } else{
                 // The file still exists, so only its rights ran out: the toast uses another
                 // resource and the media store row at mUri loses its ringtone, alarm and
                 // notification flags.
                 Log.e(TAG, "ringtonePath : " + ringtonePath+"is exsited and show toast");
                 final String toastMsg = String.format(
                              context.getString(50724912),
                              ringtonePath);
                 try{
                     Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
                 }catch (Exception ex){
                     Log.e(TAG, "Toast error!" + ex);
                 }
                 Log.w(TAG, "set the drm IS_RINGTONE,IS_ALARM,IS_NOTIFICATION to 0");
                 // Overwrites the IS_RINGTONE value of "1" that may have been put above for the
                 // default tone.
                 values.put(MediaStore.Audio.Media.IS_RINGTONE, "0");
                 values.put(MediaStore.Audio.Media.IS_ALARM, "0");
                 values.put(MediaStore.Audio.Media.IS_NOTIFICATION, "0");
                 cr.update(Uri.parse(mUri), values, null, null);
            }
        } else {
            if (ringtonePath != null && ringtonePath.length() > 0) {
                if(mDrmManagerClient == null){
                    getInstance(context);
                }
                // Constraints are looked up by the Uri string for PLAY, while getTimeConstraint
                // below goes by the path.
                ContentValues cv = mDrmManagerClient.getConstraints(Uri.parse(mUri), Action.PLAY);
                if (cv == null) {
                    return;
                }
                // Same rule as on the wallpaper path: a missing value counts as 0, a non-numeric
                // one throws NumberFormatException. It is logged by the caller's catch.
                long rightsEndtime = cv.containsKey("license_expiry_time")
                        ? Long.valueOf(cv.getAsString("license_expiry_time")) : 0;
                if (rightsEndtime > 0) {
                    drmConstraintsTime = getTimeConstraint(ringtonePath);
                    byte[] data = new byte[1];
                    data[0] = 0;

                    // 2009: secure time info request
                    DrmInfo drmInfo = new DrmInfo(
                            2009,
                            data,
                            MimeType.DRM_MIMETYPE_CONTENT_STRING);
                    DrmInfoStatus drmStatus = mDrmManagerClient.processExtraDrmInfoSync(drmInfo);
                    if(null != drmStatus) {
                        if (drmStatus.statusCode == DrmInfoStatus.STATUS_OK) {
                            try {
                                byte[] currentTime = drmStatus.data.getData();
                                if(null != currentTime) {
                                   drmTrustSecureTime = Long.valueOf(new String(currentTime, "US-ASCII"));
                                }
                            } catch (java.lang.NumberFormatException ex) {
                                Log.i(TAG, "The drm secure time is invalid-need-synchronization!");
                                drmTrustSecureTime = -1;
                            } catch (Exception e) {
                                Log.i(TAG, "Got an other Exception.");
                                drmTrustSecureTime = -1;
                            }
                            if (drmTrustSecureTime == -1) {
                                Log.d(TAG, "can not get trust drm time");
                            }
                            Log.d(TAG, "drmConstraintsTime := " + drmConstraintsTime + " date: " + toDateTimeString(drmConstraintsTime));
                            Log.d(TAG, "drmTrustSecureTime := " + drmTrustSecureTime + " date: " + toDateTimeString(drmTrustSecureTime));

                            long systemTime = System.currentTimeMillis() / 1000;
                            long offset;
                            if (drmTrustSecureTime != -1) {
                                offset = drmTrustSecureTime - systemTime;
                            } else {
                                offset = -1 - systemTime;
                            }

                            // Same delta as on the wallpaper path: with or without a trusted
                            // time, it is the constraint time minus the device clock, in
                            // milliseconds. Unlike the wallpaper path, there is no cap at the
                            // remaining license time.
                            long delta = (drmConstraintsTime - drmTrustSecureTime + offset) * 1000;
                            Log.d(TAG,  "watchStatus drmConstraintsTime - drmTrustSecureTime + offset = delta: " + delta);

                            // A passed constraint time makes the ringtone check retry after five
                            // seconds.
                            if (delta < 0) {
                                Log.w(TAG, "delta < 0, recheck drm ringtone, mUri = " + mUri.toString());
                                checkDrmRingtoneStatusDelay(context, mUri);
                            } else {
                                // Each slot has its own checker action; both carry the wait in
                                // milliseconds under "delta".
                                if(typeName.equals("ringtone")){
                                    final Intent it = new Intent(ACTION_SET_RINGTONE_CHECKER);
                                    Log.d(TAG, "watchtrustingDrmRingtoneStatus ACTION_SET_RINGTONE_CHECKER:" + ringtonePath);
                                    Bundle bl = new Bundle();
                                    bl.putLong("delta", delta);
                                    it.putExtras(bl);
                                    context.sendBroadcast(it);
                                }
                                if(typeName.equals("video_call")){
                                    final Intent it = new Intent(ACTION_SET_VIDEO_RINGTONE_CHECKER);
                                    Log.d(TAG, "watchingDrmRingtoneStatus ACTION_SET_VIDEO_RINGTONE_CHECKER:" + ringtonePath);
                                    Bundle bl = new Bundle();
                                    bl.putLong("delta", delta);
                                    it.putExtras(bl);
                                    context.sendBroadcast(it);
                                }
                            }
                        }
                    }
                }else{
                    // As on the wallpaper path, CD or SD content without a time limit has a right
                    // consumed, and a time limit found afterwards queues a recheck of mUri.
                    if (isValidCDSDType(ringtonePath)) {
                        Log.d(TAG, "filepath=: " + ringtonePath + " has interval constraint, consume drm right!");
                        consumeRights(ringtonePath);
                        if (hasTimeConstraint(ringtonePath)) {
                            checkDrmRingtoneStatusDelay(context, mUri);
                        }
                    }
                }
            }
        }
    }
    /**
     * Asks the media scanner to rescan one file by broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE
     * with its file Uri.
     */
    public void refreshMediaStore(Context context, String filePath) {
        Log.w(TAG, "refreshMediaStore for filePath:" +filePath);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(new File(filePath))));
    }

     /**
      * The profile name is the active-profile setting with its fixed prefix removed, or "general"
      * when the setting is null or empty; a setting ending in "outdoor" after the prefix gives
      * "outdoor". That name selects a system property holding a file name, which parsePath turns
      * into a media store Uri. Types other than "ringtone", "video_call" and "notification_sound"
      * give null.
      */
     public Uri getDefaultRingtoneUri(Context context, String type) {
        String activeProfileKey = Settings.System.getString(context.getContentResolver(), "mtk_audioprofile_active");

        String profileName = "general";
        if ( "".equals(activeProfileKey) || activeProfileKey == null) {
            profileName = "general";
        } else {
            profileName = activeProfileKey.replace("mtk_audioprofile_", "");
        }

        Uri defaultringtoneuri = null;
        Log.i(TAG, "@getDefaultRingtoneUri | activeProfileKey = " + activeProfileKey + " | profileName = " + profileName);

        if ("ringtone".equals(type) || "video_call".equals(type)) {
            // SystemProperties.get gives an empty string for an unset property, which parsePath
            // looks up as "silent".
            defaultringtoneuri = parsePath(context, SystemProperties.get("ro_voice_ringtone_uri_" + profileName), "ringtones");
        }

        if ("notification_sound".equals(type)) {
            defaultringtoneuri = parsePath(context, SystemProperties.get("ro_notification_uri_" + profileName), "notifications");
        }

        return defaultringtoneuri;
    }

    /**
     * Starts from true and turns false when the query gives no cursor, no rows or throws, so one
     * row for the Uri is enough.
     */
    public static boolean isUriExisted(Context context, Uri uri) {
        String[] projection = new String[] {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        boolean result = true;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (null == cursor || 0 == cursor.getCount() || !cursor.moveToFirst()) {
                result = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Tests bits in a fixed order, so the first match wins: 3 gives "ringtone", 6 gives
     * "notification_sound", 8 gives "video_call" and 0 gives null.
     */
    public static String getRingtoneStrType(int type) {
        if ((type & RingtoneManager.TYPE_RINGTONE)!= 0) {
            return "ringtone";
        }else if ((type & RingtoneManager.TYPE_NOTIFICATION)!= 0) {
            return "notification_sound";
        }else if ((type & RingtoneManager.TYPE_ALARM)!= 0) {
            return "alarm_alert";
        }else if ((type & 8) != 0) {
            return "video_call";
        }
        return null;
    }

    /**
     * Looks up a resource id by name and logs its value for bool, string and integer types; 0
     * means not found and is returned as it is.
     */
    private int getIdentifier(Resources res, String name, String defType, String defPackage){
        int id = res.getIdentifier(name, defType, defPackage);
        if (0 == id) {
            Log.d(TAG, name+": id= 0");
        } else if("bool".equals(defType)) {
            Log.d(TAG, name+": i ="+id+"  value ="+res.getBoolean(id));
        } else if("string".equals(defType)) {
            Log.d(TAG, name+": i ="+id+"  value ="+res.getString(id));
        } else if("integer".equals(defType)) {
            Log.d(TAG, name+": i ="+id+"  value ="+res.getInteger(id));
        }
        return id;
    }


    /**
     * Builds an absolute path in a fixed custom audio directory under the type folder, so
     * "ring.ogg" with "ringtones" ends in "/audio/ringtones/ring.ogg". An empty name or "silent"
     * in any case is looked up as the literal path "silent".
     */
    private Uri parsePath(Context context, String path, String type) {
        Log.i(TAG, "@parsePath | path = " + path + " | type = " + type);
        String fullPath = "silent";
        if (!"".equals(path) && !"silent".equalsIgnoreCase(path)) {
            fullPath = "/custpack/JRD_custres/audio/" + type + "/" + path;
        }
        Log.d(TAG, "fullPath = " + fullPath);
        Log.d(TAG, "uri = " + getUri(context, fullPath));
        return getUri(context, fullPath);
    }

    /**
     * Searches the internal audio table first and the external one second, and returns the first
     * match as the table Uri plus "/" and its _id; _id 12 gives INTERNAL_CONTENT_URI + "/12". Each
     * cursor is closed on both paths, and the result is null when neither table has the path.
     */
    private Uri getUri(Context context, String path) {
        Cursor internalCursor = getInternalRingtones(context, path);
        if (internalCursor != null) {
            if (internalCursor.getCount() > 0) {
                internalCursor.moveToFirst();
                String uriString = MediaStore.Audio.Media.INTERNAL_CONTENT_URI
                        + "/" + internalCursor.getString(internalCursor.getColumnIndex("_id"));
                internalCursor.close();
                return Uri.parse(uriString);
            } else {
                internalCursor.close();
            }
        }

        Cursor mediaCursor = getMediaRingtones(context, path);
        if (mediaCursor != null) {
            if (mediaCursor.getCount() > 0) {
                mediaCursor.moveToFirst();
                String uriString = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        + "/" + mediaCursor.getString(mediaCursor.getColumnIndex("_id"));
                mediaCursor.close();
                return Uri.parse(uriString);
            } else {
                mediaCursor.close();
            }
        }
        return null;
    }

    /**
     * Queries internal audio rows whose DATA equals path exactly, sorted by TITLE_KEY; the third
     * column is the internal content Uri written as a quoted constant.
     */
    private Cursor getInternalRingtones(Context context, String path) {
        return context.getContentResolver().query(
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"",
                        MediaStore.Audio.Media.TITLE_KEY
                },
                MediaStore.Audio.Media.DATA + "=?",
                new String[] { path },
                MediaStore.Audio.Media.TITLE_KEY
                );
    }

    /**
     * Returns null unless external storage is mounted, read-only included, so getUri then skips
     * the external table.
     */
    private Cursor getMediaRingtones(Context context, String path) {
        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED) ||
                status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                return context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media.TITLE_KEY,
                    },
                    MediaStore.Audio.Media.DATA + "=?",
                    new String[] { path },
                    MediaStore.Audio.Media.TITLE_KEY
                    );
        }
        return null;
    }
}
