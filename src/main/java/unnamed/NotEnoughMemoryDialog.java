/*
 * Builds an alert reporting that there is not enough space to finish the operation. Its single
 * button has a null listener, so pressing it merely closes the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.R;

public class NotEnoughMemoryDialog extends DialogFragment {

    /**
     * Informa que não existe espaço em memória para concluir a operação
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the host only as a context, so any activity can show it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_warning)
                .setTitle(R.string.diag_not_enough_memory_title)
                .setMessage(R.string.diag_not_enough_memory_msg)
                .setPositiveButton(R.string.diag_not_enough_memory_ok, null);
        return builder.create();
    }
}
