/*
 * Handles OK on the menu install dialog by showing a new SmpInstallDialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class SmpMenuInstallOkListener implements DialogInterface.OnClickListener
{
    final SmpMenuInstallDialog owner;
    final MainActivity activity;

    SmpMenuInstallOkListener(SmpMenuInstallDialog smpMenuInstallDialog, MainActivity activity)
    {
        this.owner = smpMenuInstallDialog;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // A new dialog instance is made on each click and shown by the activity's support fragment
        // manager.
        SmpInstallDialog smpInstallDialog = new SmpInstallDialog();
        smpInstallDialog.show(activity.getSupportFragmentManager(), "smp_install");
    }

}
