/*
 * Stand-in for the MTK framework's android.drm.DrmInfoRequest. Android's own refuses the MTK info
 * types (2021, the consume rights request); this one accepts any type. Members that are called
 * only; the stand-in needs no mime type.
 */
package android.drm;

import java.util.HashMap;

public class DrmInfoRequest {
    private final int mInfoType;
    private final HashMap<String, Object> mRequestInformation = new HashMap<String, Object>();

    public DrmInfoRequest(int infoType, String mimeType) {
        mInfoType = infoType;
    }

    public int getInfoType() {
        return mInfoType;
    }

    public void put(String key, Object value) {
        mRequestInformation.put(key, value);
    }

    public Object get(String key) {
        return mRequestInformation.get(key);
    }
}
