package unnamed;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

/**
 * Handles a click on a row checkbox. checkBox is the header "select all" box, not the clicked one.
 */
class NtfsItemCheckListener implements View.OnClickListener {

    final NtfsListAdapter adapterOwner;

    final BaseAdapter adapter;
    final int position;
    final CheckBox checkBox;

    /**
     * getView passes the same adapter as owner and adapter.
     */
    NtfsItemCheckListener(NtfsListAdapter owner, BaseAdapter adapter, int pos, CheckBox checkBox) {
        this.adapterOwner = owner;
        this.adapter = adapter;
        this.position = pos;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View view) {
        // The clicked row checkbox, whose state already reflects this click.
        CheckBox checked = (CheckBox)view;

        /// If anything is selected and we're in copy mode we're done by this button
        if(adapterOwner.fileList.mode == ActionMode.COPY) {
            // In copy mode a click first ends copy mode, then selection handling still runs.
            adapterOwner.fileList.clearCopied();
            adapterOwner.activity.exitCopyMode();
            adapter.notifyDataSetChanged();
        }

        if (checked.isChecked()){
            /// the click on the checkbox selects the entry
            adapterOwner.fileList.selectItem(position);

            /// start the action mode if not already started
            adapterOwner.activity.startActionMode();
            adapterOwner.activity.updateSelectionTitle(adapterOwner.fileList.getSelectionCount());

            /// if all items in the list are selected we also check the "select all" button
            if(adapterOwner.fileList.isAllSelected()) {
                checkBox.setChecked(true);
            }
        } else {
            if(adapterOwner.fileList.isAllSelected()) {
                /// uncheck the "select all" button if it was checked
                checkBox.setChecked(false);
                // Positions are list positions counting folders, not file indexes.
                adapterOwner.fileList.deselectItem(position);

            } else {
                /// remove selection
                adapterOwner.fileList.deselectItem(position);
            }

            /// finish the action bar if no more items are selected
            if(adapterOwner.fileList.isNothingSelected()){
                adapterOwner.activity.finishActionMode();
            } else {
                /// update number of selected items
                adapterOwner.activity.updateSelectionTitle(adapterOwner.fileList.getSelectionCount());
            }
        }
    }
}
