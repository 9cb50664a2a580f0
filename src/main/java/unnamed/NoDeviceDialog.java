/*
 * Builds an alert reporting that the attached USB device could not be reached. Its single button
 * has a null listener, so pressing it only closes the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.R;

public class NoDeviceDialog extends DialogFragment {

    /**
     * Alerta para acusar que o sistema não conseguiu se conectar ao dispositivo USB conectado
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the activity's context is needed, so any host works.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_warning)
                .setTitle(R.string.diag_nodev_error_title)
                .setMessage(R.string.diag_nodev_error_msg)
                .setPositiveButton(R.string.diag_nodev_error_ok, null);
        return builder.create();
    }
}
