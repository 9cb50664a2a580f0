/*
 * Positive-button handler for EditFileNameDialog. When clicked, it reads the EditText's current
 * text and passes it to activity.createFile, together with the index captured when the dialog was
 * built.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class EditFileNameClickListener implements DialogInterface.OnClickListener {
    final EditFileNameDialog parentDialog;
    final MainActivity activity;
    /**
     * The selection index taken at dialog creation. It does not follow later selection changes.
     */
    final int index;
    final EditText text;

    EditFileNameClickListener(EditFileNameDialog dialogEditFile, MainActivity activity1, int i, EditText edittext) {
        parentDialog = dialogEditFile;
        activity = activity1;
        index = i;
        text = edittext;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.createFile(index, text.getText().toString());
    }
}
