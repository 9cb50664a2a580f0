package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

/**
 * Lists the partitions named in MainActivity.labels. The position tapped is passed unchanged to
 * mountVolume, so the label order decides which index it gets.
 */
public class LunChooserDialog extends DialogFragment {

    /**
     * Mostra uma lista de partições encontradas no dispositivo e permite a escolha de uma através de um dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MainActivity activity = (MainActivity)getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(R.drawable.ic_warning)
               .setTitle(R.string.diag_lun_title)
               .setItems(MainActivity.labels, new LunChooserClickListener(this, activity));
        return builder.create();
    }
}
