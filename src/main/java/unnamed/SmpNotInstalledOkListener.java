/*
 * Handles OK on the not-installed dialog by showing a new SmpInstallDialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class SmpNotInstalledOkListener implements DialogInterface.OnClickListener
{
    final SmpNotInstalledDialog owner;
    final MainActivity activity;

    SmpNotInstalledOkListener(SmpNotInstalledDialog dialog, MainActivity activity)
    {
        this.owner = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Nothing about the check box is read here, because the check box listener has already
        // saved its state.
        SmpInstallDialog smpInstallDialog = new SmpInstallDialog();
        smpInstallDialog.show(activity.getSupportFragmentManager(), "smp_install");
    }

}
