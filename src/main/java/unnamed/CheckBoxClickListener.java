/*
 * Handles a tap on one row's checkbox by selecting or deselecting that row in the browser. It then
 * keeps the header checkbox, the activity's action mode and its selection title in step with the
 * new count.
 */
package unnamed;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

class CheckBoxClickListener implements View.OnClickListener {
	final FileBrowserListAdapter owner;
	final BaseAdapter adapter;
	final int position;
	final CheckBox checkBox;

	CheckBoxClickListener(FileBrowserListAdapter owner, BaseAdapter adapter, int position, CheckBox headerCheckBox) {
		this.owner = owner;
		this.adapter = adapter;
		this.position = position;
		this.checkBox = headerCheckBox;
	}

	@Override
	public void onClick(final View view) {
		CheckBox cb = (CheckBox) view;

		// A checkbox tap while entries are marked for copying drops those marks and leaves copy
		// mode before the selection changes. The list is redrawn so the copied highlight
		// disappears.
		if((owner.browser.mode == ActionMode.COPY)) {
			owner.browser.clearCopied();
			owner.activity.exitCopyMode();
			adapter.notifyDataSetChanged();
		}

		if(cb.isChecked()) {
			// It's checked
			owner.browser.selectItem(position);
			owner.activity.startActionMode();
			owner.activity.updateSelectionTitle(owner.browser.getSelectionCount());

			if(owner.browser.isAllSelected()) {
				checkBox.setChecked(true);
			}
		} else {
			// It's unchecked
			if(owner.browser.isAllSelected()) {
				// Leaving the all-selected state unchecks the header checkbox as well.
				checkBox.setChecked(false);
				owner.browser.deselectItem(position);
			} else {
				owner.browser.deselectItem(position);
			}

			// When the last selected row is unchecked, the action mode ends; otherwise the title
			// shows the reduced count.
			if(owner.browser.isNothingSelected()) {
				owner.activity.finishActionMode();
			} else {
				owner.activity.updateSelectionTitle(owner.browser.getSelectionCount());
			}
		}
	}

}
