/*
 * Builds a warning dialog about write access. Its positive button requests the storage write
 * permission through PermissionRequestListener. Its negative button makes MainActivity show the
 * no-permission state through PermissionDeniedListener. Each listener reads the activity from this
 * fragment when clicked.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.R;

public class WritePermissionDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_warning)
                .setTitle(R.string.diag_write_perm_title)
                .setMessage(R.string.diag_write_perm_msg)
                .setPositiveButton(R.string.diag_write_perm_ok, new PermissionRequestListener(this))
                .setNegativeButton(R.string.diag_gen_cancel, new PermissionDeniedListener(this));
        return builder.create();
    }
}
