/*
 * Writes the "do not show" check box state of the not-installed dialog to the private preference
 * file "nuofmPrefFile" under the key "smpNotInstalledDoNoShow".
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import com.renvavia.nexususbotgfilemanager.MainActivity;

class SmpNotInstalledCheckListener implements View.OnClickListener
{
    final SmpNotInstalledDialog owner;
    final MainActivity activity;

    SmpNotInstalledCheckListener(SmpNotInstalledDialog smpNotInstalledDialog, MainActivity activity)
    {
        this.owner = smpNotInstalledDialog;
        this.activity = activity;
    }

    // Save the state of the "do not show this dialog" check box.
    @Override
    public void onClick(View v)
    {
        // The cast only works if this listener is attached to a CheckBox.
        CheckBox doNotShow = (CheckBox) v;
        // The file name and key have to match wherever this flag is read.
        SharedPreferences preferences =
                activity.getApplicationContext().getSharedPreferences("nuofmPrefFile",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The saved value is the box's state after the click, so each click records the latest
        // state.
        if (doNotShow.isChecked())
        {
            editor.putBoolean("smpNotInstalledDoNoShow", true);
            editor.apply();
        }
        else
        {
            editor.putBoolean("smpNotInstalledDoNoShow", false);
            editor.apply();
        }
    }

}
