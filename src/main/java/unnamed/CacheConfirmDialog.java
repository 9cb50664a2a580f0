/*
 * Builds the confirmation shown before files are cached. The positive button hands control to
 * CacheConfirmClickListener, which calls startTask on the hosting MainActivity. The negative
 * button has a null listener, so it only dismisses the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class CacheConfirmDialog extends DialogFragment {

    /**
     * Aviso de que será feito um cache dos arquivos do dispositivo
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast requires a MainActivity host. Any other activity throws ClassCastException
        // here.
        MainActivity activity = (MainActivity)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.diag_file_caching_title)
                .setMessage(R.string.diag_file_caching_msg)
                .setPositiveButton(R.string.diag_file_caching_ok, new CacheConfirmClickListener(this,activity))
                .setNegativeButton(R.string.diag_gen_cancel, null);
        return builder.create();
    }
}
