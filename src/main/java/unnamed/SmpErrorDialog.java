/*
 * Builds a warning dialog whose OK button opens the install choice dialog through
 * SmpErrorOkListener.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class SmpErrorDialog extends DialogFragment
{

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    MainActivity activity = (MainActivity) getActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setIcon(R.drawable.ic_warning)
           .setTitle(R.string.diag_smp_error_title)
           .setMessage(R.string.diag_smp_error_msg)
           .setPositiveButton(R.string.diag_smp_error_ok,
                              new SmpErrorOkListener(this, activity))
           .setNegativeButton(R.string.diag_gen_cancel, null);
    return builder.create();
  }

}
