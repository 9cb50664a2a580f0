/*
 * Builds the not-installed warning from an inflated layout that holds a "do not show" check box.
 * The box's clicks are saved through SmpNotInstalledCheckListener, and OK opens the install choice
 * dialog through SmpNotInstalledOkListener.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class SmpNotInstalledDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        MainActivity activity = (MainActivity) getActivity();
        // The parent is null because the builder places the view with setView.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_smp_not_installed, null);
        CheckBox doNotShow = (CheckBox) v.findViewById(R.id.smp_not_installed_check_box);
        // The preference is saved on each check box click rather than on OK, so the choice stays
        // even if the user presses Cancel.
        doNotShow.setOnClickListener(new SmpNotInstalledCheckListener(this, activity));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_warning)
               .setTitle(R.string.diag_smp_not_installed_title)
               .setView(v)
               .setPositiveButton(R.string.diag_smp_not_installed_ok,
                                  new SmpNotInstalledOkListener(this, activity))
               .setNegativeButton(R.string.diag_gen_cancel, null);
        return builder.create();
    }

}
