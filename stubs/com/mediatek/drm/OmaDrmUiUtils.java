/*
 * Plain stand-in for MTK's com.mediatek.drm.OmaDrmUiUtils, the phone's DRM dialogs and DRM icon,
 * which no package serves. Each dialog is a plain AlertDialog with plain texts, shown and returned;
 * its buttons reach the caller's listeners. The icon is the caller's icon as it is.
 */
package com.mediatek.drm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.TreeSet;

public class OmaDrmUiUtils {
    /** Tells a video player to go on or to stop. */
    public interface DrmOperationListener {
        int CONTINUE = 1;
        int STOP = 2;

        void onOperated(int type);
    }

    /** The caller's icon for DRM content; null for a plain file. */
    public static Bitmap overlayDrmIconSkew(OmaDrmClient client, Resources resources, String path,
            int action, int iconId) {
        if (client.getDrmClient().getMetadata(path) == null) {
            return null;
        }
        return BitmapFactory.decodeResource(resources, iconId);
    }

    public static Dialog showSecureTimerInvalidDialog(Context context,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnDismissListener dismissListener) {
        return show(new AlertDialog.Builder(context)
                .setTitle("Secure timer invalid")
                .setMessage("The DRM time is not synchronized yet. Connect to the network and try again.")
                .setPositiveButton(android.R.string.ok, clickListener)
                .setOnDismissListener(dismissListener));
    }

    public static Dialog showConsumeDialog(Context context,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnDismissListener dismissListener) {
        return show(new AlertDialog.Builder(context)
                .setTitle("DRM content")
                .setMessage("Opening this content uses one of its rights. Go on?")
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnDismissListener(dismissListener));
    }

    public static Dialog showProtectionInfoDialog(Context context, Uri uri) {
        DrmManagerClient client = new DrmManagerClient(context);
        return showProtectionInfo(context, client.getMetadata(uri),
                client.getConstraints(uri, DrmStore.Action.DEFAULT));
    }

    public static Dialog showProtectionInfoDialog(Context context, String path) {
        DrmManagerClient client = new DrmManagerClient(context);
        return showProtectionInfo(context, client.getMetadata(path),
                client.getConstraints(path, DrmStore.Action.DEFAULT));
    }

    public static Dialog showRefreshLicenseDialog(OmaDrmClient client, Context context, Uri uri,
            DialogInterface.OnDismissListener dismissListener) {
        return showRefreshLicense(context, client.getDrmClient().getMetadata(uri), null,
                dismissListener);
    }

    public static Dialog showRefreshLicenseDialog(OmaDrmClient client, Context context,
            String path, DialogInterface.OnDismissListener dismissListener) {
        return showRefreshLicense(context, client.getDrmClient().getMetadata(path), null,
                dismissListener);
    }

    public static Dialog showRefreshLicenseDialog(OmaDrmClient client, Context context, Uri uri) {
        return showRefreshLicenseDialog(client, context, uri, null);
    }

    public static Dialog showRefreshLicenseDialog(OmaDrmClient client, Context context,
            String path) {
        return showRefreshLicenseDialog(client, context, path, null);
    }

    public static Dialog showConsumeRightsDialogForVideoPlayer(OmaDrmClient client,
            Context context, DrmOperationListener listener) {
        return show(new AlertDialog.Builder(context)
                .setTitle("DRM content")
                .setMessage("Playing this video uses one of its rights. Go on?")
                .setPositiveButton(android.R.string.ok, report(listener, DrmOperationListener.CONTINUE))
                .setNegativeButton(android.R.string.cancel, report(listener, DrmOperationListener.STOP)));
    }

    public static Dialog showSecureTimerInvalidDialogForVideoPlayer(OmaDrmClient client,
            Context context, DrmOperationListener listener) {
        return show(new AlertDialog.Builder(context)
                .setTitle("Secure timer invalid")
                .setMessage("The DRM time is not synchronized yet, so the video cannot play.")
                .setPositiveButton(android.R.string.ok, report(listener, DrmOperationListener.STOP)));
    }

    public static Dialog showRefreshLicenseDialogForVideoPlayer(OmaDrmClient client,
            Context context, Uri uri, DrmOperationListener listener) {
        return showRefreshLicense(context, client.getDrmClient().getMetadata(uri),
                report(listener, DrmOperationListener.STOP), null);
    }

    public static Dialog showRefreshLicenseDialogForVideoPlayer(OmaDrmClient client,
            Context context, String path, DrmOperationListener listener) {
        return showRefreshLicense(context, client.getDrmClient().getMetadata(path),
                report(listener, DrmOperationListener.STOP), null);
    }

    /**
     * Renewing opens the content's rights issuer in a viewer, when it is an http(s) address; both
     * buttons then reach clickListener.
     */
    private static Dialog showRefreshLicense(final Context context, final ContentValues metadata,
            final DialogInterface.OnClickListener clickListener,
            DialogInterface.OnDismissListener dismissListener) {
        return show(new AlertDialog.Builder(context)
                .setTitle("Rights over")
                .setMessage("The rights of this content are over. Renew them?")
                .setPositiveButton("Renew", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String rightsIssuer = metadata == null ? null
                                : metadata.getAsString("drm_rights_issuer");
                        if (rightsIssuer != null && rightsIssuer.startsWith("http")) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(rightsIssuer)));
                        }
                        if (clickListener != null) {
                            clickListener.onClick(dialog, which);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnDismissListener(dismissListener));
    }

    /** Lists the metadata and constraints, a "key: value" line each. */
    private static Dialog showProtectionInfo(Context context, ContentValues metadata,
            ContentValues constraints) {
        StringBuilder message = new StringBuilder();
        for (ContentValues values : new ContentValues[] {metadata, constraints}) {
            if (values != null) {
                for (String key : new TreeSet<String>(values.keySet())) {
                    message.append(key).append(": ").append(values.get(key)).append('\n');
                }
            }
        }
        return show(new AlertDialog.Builder(context)
                .setTitle("Protection information")
                .setMessage(metadata == null ? "This content is not DRM protected." : message)
                .setPositiveButton(android.R.string.ok, null));
    }

    private static DialogInterface.OnClickListener report(final DrmOperationListener listener,
            final int type) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onOperated(type);
            }
        };
    }

    private static Dialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
