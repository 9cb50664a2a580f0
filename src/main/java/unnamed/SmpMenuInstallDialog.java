/*
 * Builds a confirmation dialog whose OK button opens the install choice dialog through
 * SmpMenuInstallOkListener.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class SmpMenuInstallDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        MainActivity activity = (MainActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.diag_smp_menu_install_title)
               .setMessage(R.string.diag_smp_menu_install_msg)
               .setPositiveButton(R.string.diag_smp_menu_install_ok,
                                  new SmpMenuInstallOkListener(this, activity))
               .setNegativeButton(R.string.diag_gen_cancel, null);
        return builder.create();
    }

}
