package unnamed;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

/**
 * Click handler for one row's checkbox. The position is fixed at bind time, and the checkBox field
 * holds the list header checkbox, not the clicked one.
 */
class PublicFolderCheckBoxListener implements View.OnClickListener {

    final int position;
    final CheckBox checkBox;
    final BaseAdapter baseAdapter;
    final PublicFolderListAdapter adapterOwner;

    PublicFolderCheckBoxListener(PublicFolderListAdapter owner, BaseAdapter baseAdapter, int position, CheckBox checkBox) {
        adapterOwner = owner;
        this.baseAdapter = baseAdapter;
        this.position = position;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {

        // This local is the clicked row checkbox and shadows the header field, which is reached as
        // this.checkBox below.
        CheckBox checkBox = (CheckBox) view;

        // While the clip mode is COPY, any change to the selection drops the clip and leaves copy
        // mode before the selection itself is updated.
        if(adapterOwner.model.clipMode == ActionMode.COPY) {
            // Clip leeren, da es sonst durch die Änderung ungültig wäre
            adapterOwner.model.clearCopied();

            // CopyMode verlassen, falls er noch aktiv ist
            adapterOwner.activity.exitCopyMode();
            baseAdapter.notifyDataSetChanged();
        }

        if(checkBox.isChecked()) {

            adapterOwner.model.select(position);

            // ActionBar einblenden
            adapterOwner.activity.startActionMode();

            adapterOwner.activity.updateSelectionTitle(adapterOwner.model.getSelectionCount());

            // Header Checkbox checken falls nicht schon ermittelt
            if(adapterOwner.model.isAllSelected()) {
                this.checkBox.setChecked(true);
            }
        } else {

            if (adapterOwner.model.isAllSelected()) {

                this.checkBox.setChecked(false);

                adapterOwner.model.deselect(position);

            } else {

                adapterOwner.model.deselect(position);
            }

            // After a deselection, the action mode ends when isNothingSelected reports true;
            // otherwise only the count in the title is refreshed.
            if(adapterOwner.model.isNothingSelected()) {

                adapterOwner.activity.finishActionMode();

            } else {

                adapterOwner.activity.updateSelectionTitle(adapterOwner.model.getSelectionCount());
            }

        }
    }
}
