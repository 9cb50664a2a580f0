/*
 * Handles a tap in the install choice list. It turns the tapped index into a link taken from the
 * string resources, then opens that link with a view intent.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

class SmpInstallChoiceListener implements DialogInterface.OnClickListener
{
    final SmpInstallDialog owner;
    final MainActivity activity;

    SmpInstallChoiceListener(SmpInstallDialog smpInstallDialog, MainActivity activity)
    {
        this.owner = smpInstallDialog;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Index 0 selects the free link. Any other index, so in practice the second item, selects
        // the full link.
        Uri smp = which == 0 ?
                Uri.parse(owner.getString(R.string.diag_smp_install_free_link)) :
                Uri.parse(owner.getString(R.string.diag_smp_install_full_link));
        Intent smpInstall = new Intent();
        smpInstall.setAction(Intent.ACTION_VIEW);
        smpInstall.setData(smp);
        PackageManager pm = activity.getPackageManager();
        // queryIntentActivities returns the activities that can handle this view intent.
        List<ResolveInfo> ri = pm.queryIntentActivities(smpInstall, 0);
        // If at least one activity matches, it is started directly. With no match, the same intent
        // is wrapped in a chooser titled from a resource string.
        if (ri.size() > 0)
            owner.startActivity(smpInstall);
        else
        {
            Intent smpInstallChooser = Intent.createChooser(smpInstall,
                    owner.getString(R.string.cab_open_chooser));
            owner.startActivity(smpInstallChooser);
        }
    }

}
