/*
 * Handles the positive button of WritePermissionDialog by asking for WRITE_EXTERNAL_STORAGE
 * through CompatUtil; request code 0 identifies this request in the activity's permission result.
 */
package unnamed;

import android.Manifest;
import android.content.DialogInterface;

class PermissionRequestListener implements DialogInterface.OnClickListener {
    final WritePermissionDialog dialog;

    PermissionRequestListener(WritePermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        CompatUtil.requestPermissionsCompat(this.dialog.getActivity(),
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0);
    }
}
