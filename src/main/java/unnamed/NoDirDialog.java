/*
 * Builds an alert reporting that the destination directory is missing. The lone button has no
 * listener, so pressing it just dismisses the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.R;

public class NoDirDialog extends DialogFragment {

    /**
     * Informa de que o diretório de destino não existe
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs only a context, so there is no MainActivity cast.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_warning)
                .setTitle(R.string.diag_no_dir_title)
                .setMessage(R.string.diag_no_dir_msg)
                .setPositiveButton(R.string.diag_no_dir_ok, null);
        return builder.create();
    }
}
