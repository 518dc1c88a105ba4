/*
 * Stand-in for the MTK framework's android.drm.DrmInfo. Android's own refuses the MTK info types
 * (2009, the secure time request); this one accepts any type. Members that are called only; the
 * stand-in needs no mime type.
 */
package android.drm;

public class DrmInfo {
    private final int mInfoType;
    private final byte[] mData;

    public DrmInfo(int infoType, byte[] data, String mimeType) {
        mInfoType = infoType;
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }

    public int getInfoType() {
        return mInfoType;
    }
}
