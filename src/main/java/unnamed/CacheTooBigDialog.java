/*
 * Builds a warning alert whose single button has a null listener, so pressing it only dismisses
 * the dialog. No result is returned to whoever showed it.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.R;

public class CacheTooBigDialog extends DialogFragment {

    /**
     * Alerta caso o tamanho do arquivo exceda o espaço disponível em memória
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() is used uncast, so unlike the confirmation dialogs this works with any
        // host activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_warning)
                .setTitle(R.string.diag_file_caching_toobig_error_title)
                .setMessage(R.string.diag_file_caching_toobig_error_msg)
                .setPositiveButton(R.string.diag_file_caching_toobig_error_ok, null);
        return builder.create();
    }
}
