/*
 * Positive-button handler for RenameFileDialog. It reads the EditText at click time and calls
 * activity.createFile with that text and the index captured when the dialog was built.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class RenameClickListener implements DialogInterface.OnClickListener {
    final RenameFileDialog parentDialog;
    final MainActivity activity;
    /**
     * The single-selection index taken at dialog creation.
     */
    final int index;
    final EditText text;

    RenameClickListener(RenameFileDialog renamefiledialog, MainActivity activity1, int i, EditText edittext) {
        parentDialog = renamefiledialog;
        activity = activity1;
        index = i;
        text = edittext;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.createFile(index, text.getText().toString());
    }
}
