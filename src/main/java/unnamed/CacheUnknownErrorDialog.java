/*
 * Builds a warning alert for an unexpected caching failure. Its only button has a null listener,
 * so pressing it just closes the dialog and nothing else happens.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.R;

public class CacheUnknownErrorDialog extends DialogFragment {

    /**
     * Alerta para erro desconhecido durante o cache do arquivo
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity is used only as the builder's context, so no MainActivity cast is
        // needed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_warning)
                .setTitle(R.string.diag_file_caching_unknown_error_title)
                .setMessage(R.string.diag_file_caching_unknown_error_msg)
                .setPositiveButton(R.string.diag_file_caching_unknown_error_ok, null);
        return builder.create();
    }
}
