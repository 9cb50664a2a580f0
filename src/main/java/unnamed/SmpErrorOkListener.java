/*
 * Handles OK on the error dialog by showing a new SmpInstallDialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class SmpErrorOkListener implements DialogInterface.OnClickListener
{
    final SmpErrorDialog owner;
    final MainActivity activity;

    SmpErrorOkListener(SmpErrorDialog smpErrorDialog, MainActivity activity)
    {
        this.owner = smpErrorDialog;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        SmpInstallDialog smpInstallDialog = new SmpInstallDialog();
        // The tag "smp_install" is the same one used by the other listeners that open this dialog.
        smpInstallDialog.show(activity.getSupportFragmentManager(), "smp_install");
    }

}
