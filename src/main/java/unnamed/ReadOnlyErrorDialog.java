/*
 * Builds a read-only-mode alert with a single listener-less dismiss button.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.R;

public class ReadOnlyErrorDialog extends DialogFragment {

    /**
     * Alerta para modo somente leitura
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_warning)
                .setTitle(R.string.diag_readonly_error_title)
                .setMessage(getString(R.string.diag_readonly_error_msg))
                .setPositiveButton(R.string.diag_readonly_error_ok, null);
        return builder.create();
    }
}
