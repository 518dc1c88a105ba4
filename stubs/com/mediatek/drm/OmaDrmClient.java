/*
 * Stand-in for MTK's com.mediatek.drm.OmaDrmClient, the phone's OMA DRM client, which no package
 * serves. It holds the DrmManagerClient through which the DRM stand-in answers.
 */
package com.mediatek.drm;

import android.content.Context;
import android.drm.DrmManagerClient;

public class OmaDrmClient {
    private final DrmManagerClient mDrmManagerClient;

    public OmaDrmClient(Context context) {
        mDrmManagerClient = new DrmManagerClient(context);
    }

    public DrmManagerClient getDrmClient() {
        return mDrmManagerClient;
    }
}
