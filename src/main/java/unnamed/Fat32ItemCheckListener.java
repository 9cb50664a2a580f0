/*
 * Click handler for a row checkbox that toggles that row's selection in the file system, opens or
 * closes the action mode, updates the selection count in the title, and keeps the list header
 * checkbox in step with the all-selected state.
 */
package unnamed;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

class Fat32ItemCheckListener implements View.OnClickListener {
	final Fat32ListAdapter owner;
	final BaseAdapter adapter;
	/**
	 * The list header checkbox, not the row's own box, which arrives as the clicked view.
	 */
	final CheckBox checkBox;
	final int position;
	
	Fat32ItemCheckListener(Fat32ListAdapter owner, BaseAdapter adapter, int position, CheckBox checkBox) {
		this.owner = owner;
		this.adapter = adapter;
		this.position = position;
		this.checkBox = checkBox;
	}
	
	@Override
	public void onClick(View v) {
		CheckBox cb = (CheckBox)v;
		
		// A tap while copying cancels the pending copy before the tap changes the selection.
		if (owner.fileManager.mode == ActionMode.COPY) {
			owner.fileManager.clearCopied();
			owner.activity.exitCopyMode();
			adapter.notifyDataSetChanged();
		}
		
		if (cb.isChecked()) {
			owner.fileManager.setSelected(position);
			owner.activity.startActionMode();
			owner.activity.updateSelectionTitle(owner.fileManager.getSelectionCount());
			if (owner.fileManager.isAllSelected())
				checkBox.setChecked(true);
		} else {
			if (owner.fileManager.isAllSelected()) {
				checkBox.setChecked(false);
				owner.fileManager.clearSelected(position);
			} else {
				owner.fileManager.clearSelected(position);
			}
			
			if (owner.fileManager.isNothingSelected()) {
				owner.activity.finishActionMode();
			} else {
				owner.activity.updateSelectionTitle(owner.fileManager.getSelectionCount());
			}
		}
	}
}
