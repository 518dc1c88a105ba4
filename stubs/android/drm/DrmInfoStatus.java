/*
 * Stand-in for the MTK framework's android.drm.DrmInfoStatus, the answer to an MTK info type
 * request such as 2009 (secure time). Members that are called only.
 */
package android.drm;

public class DrmInfoStatus {
    public static final int STATUS_OK = 1;

    public final int statusCode;
    public final ProcessedData data;

    public DrmInfoStatus(int statusCode, ProcessedData data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
