/*
 * Stand-in for MTK's com.mediatek.dcfdecoder.DcfDecoder, which decrypts DRM content files on the
 * phone. The DRM stand-in (android.drm.DrmManagerClient) keeps the data unencrypted, so this reads
 * it at the offset and length that the client's metadata gives.
 */
package com.mediatek.dcfdecoder;

import android.content.ContentValues;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DcfDecoder {
    /**
     * The DCF's data; null for a missing or plain file. With consume set, one right is used for
     * the content's action (DISPLAY for images, PLAY otherwise), as consumeRights does.
     */
    public byte[] forceDecryptFile(String path, boolean consume) {
        DrmManagerClient client = new DrmManagerClient(null);
        ContentValues metadata = client.getMetadata(path);
        if (metadata == null) {
            return null;
        }
        if (consume) {
            String mimeType = client.getOriginalMimeType(path);
            int action = mimeType.startsWith("image/") ? DrmStore.Action.DISPLAY
                    : DrmStore.Action.PLAY;
            DrmInfoRequest request = new DrmInfoRequest(2021, "application/vnd.oma.drm.content");
            request.put("action", "consumeRights");
            request.put("data", path);
            request.put("data_extra_1", String.valueOf(action));
            client.acquireDrmInfo(request);
        }
        byte[] data = new byte[metadata.getAsInteger("drm_dataLen")];
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            file.seek(metadata.getAsInteger("drm_offset"));
            file.readFully(data);
        } catch (IOException e) {
            return null;
        }
        return data;
    }
}
