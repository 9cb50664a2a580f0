/*
 * Shows a two-item list dialog, and SmpInstallChoiceListener acts on the item that is tapped.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class SmpInstallDialog extends DialogFragment
{

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    MainActivity activity = (MainActivity) getActivity();
    // Keep this order: the listener maps index 0 to the free link and index 1 to the full link.
    String[] dialogItems = {getString(R.string.diag_smp_install_choice_1),
                            getString(R.string.diag_smp_install_choice_2)};
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.diag_smp_install_title)
           .setItems(dialogItems,
                     new SmpInstallChoiceListener(this, activity))
           .setNegativeButton(R.string.diag_gen_cancel, null);
    return builder.create();
  }

}
