/*
 * Shows a single-button warning dialog for an unknown error, with no action beyond closing it.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.R;

public class UnknownErrorDialog extends DialogFragment
{

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setIcon(R.drawable.ic_warning)
           .setTitle(R.string.diag_unknown_error_title)
           .setMessage(R.string.diag_unknown_error_msg)
           .setPositiveButton(R.string.diag_unknown_error_ok, null);
    return builder.create();
  }

}
