/*
 * List fragment for the first tab that browses the Fat32FileSystem held by the activity. onAttach
 * registers the fragment with the activity; onActivityCreated takes fileSystems[0], refreshes it
 * and installs the adapter. After that, a tap on a row either descends into a folder or toggles a
 * file's selection. Either way, the header checkbox, the path text and the action mode are kept in
 * step before the list is redrawn.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

import java.util.ArrayList;

public class Fat32ListFragment extends BaseFileFragment {
	Fat32FileSystem fileManager = null;
	Fat32ListAdapter listAdapter = null;
	
	public Fat32ListFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_device_list, container, false);
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity)activity;
		((MainActivity) activity).tab0Fragment = this;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// As in the row checkbox listener, any tap first cancels a pending copy.
		if (fileManager.mode == ActionMode.COPY) {
			fileManager.clearCopied();
			activity.exitCopyMode();
			listAdapter.notifyDataSetChanged();
		}
		
		// Checked before the directory push below, so the return icon is set while still at the
		// root, when a directory is tapped.
		if (fileManager.isAtRoot() && position < fileManager.subdirs.size()) {
			Drawable drawable = v.getResources().getDrawable(R.drawable.ic_return);
			((ImageView)((View)l.getParent()).findViewById(R.id.listheader_return_icon)).setImageDrawable(drawable);
		}
		
		// A directory entry opens it; a file entry toggles its selection
		if (position < fileManager.subdirs.size()) {
			// Records the position tapped in the parent directory before entering it; this list
			// exists only once onActivityCreated found a model, and taps rely on that.
			selectedPositions.add(Integer.valueOf(position));
			
			// Action mode stays open only when the activity is in copy mode and the model's mode
			// is not COPY.
			if (fileManager.mode == ActionMode.COPY || !activity.copyMode)
				activity.finishActionMode();
			
			fileManager.enterDirectory((Fat32FolderEntry) fileManager.subdirs.get(position));
			fileManager.refresh();
			
			((CheckBox)((View)l.getParent()).findViewById(R.id.listheader_checkbox)).setChecked(false);
			((TextView)((View)l.getParent()).findViewById(R.id.listheader_path)).setText(fileManager.getCurrentPath());
			
			ListView list = this.getListView();
			// Posted rather than run now, so the jump to the first row happens after this handler
			// returns and the adapter has been notified.
			list.post(new Fat32ScrollToTopTask(this, list));
		} else {
			if (((Fat32FileEntry) fileManager.files.get(position - fileManager.subdirs.size())).selected) {
				if (fileManager.isAllSelected()) {
					((CheckBox)((View)l.getParent()).findViewById(R.id.listheader_checkbox)).setChecked(false);
					// clearSelected and setSelected receive the adapter position, which counts
					// folders before files.
					fileManager.clearSelected(position);
				} else {
					fileManager.clearSelected(position);
				}
				
				if (fileManager.isNothingSelected()) {
					activity.finishActionMode();
				} else {
					activity.updateSelectionTitle(fileManager.getSelectionCount());
				}
			} else {
				fileManager.setSelected(position);
				activity.startActionMode();
				activity.updateSelectionTitle(fileManager.getSelectionCount());
				if (fileManager.isAllSelected())
					((CheckBox)((View)l.getParent()).findViewById(R.id.listheader_checkbox)).setChecked(true);
			}
		}
		
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// If the first file system slot is empty, the file manager, adapter and selection list are
		// never created.
		model = activity.fileSystems[0];
		
		if (model != null) {
			fileManager = (Fat32FileSystem)model;
			fileManager.refresh();
			listAdapter = new Fat32ListAdapter(activity, fileManager);
			setListAdapter(listAdapter);
			selectedPositions = new ArrayList<Integer>();
			activity.startPrimaryTask();
		}
	}
}
