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

/**
 * Lists fileSystems[0]. Tapping a folder enters it; tapping a file toggles its selection.
 */
public class NtfsListFragment extends BaseFileFragment {

    NtfsFileSystem fileList = null;
    NtfsListAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_device_list, container, false);
        return view;
    }

    @Override
    public void onAttach(Activity activity){
        // Registered as tab 0 so UsbConnectTask can replace it after a mount.
        super.onAttach(activity);

        this.activity = (MainActivity)activity;
        this.activity.tab0Fragment = this;
    }


    @Override
    public void onListItemClick(ListView listView, View contentView, int pos, long id) {
        /// If anything is selected and we're in copy mode we're done by this button
        if(fileList.mode == ActionMode.COPY) {
            // Any tap ends copy mode before navigation or selection.
            fileList.clearCopied();
            activity.exitCopyMode();
            adapter.notifyDataSetChanged();
        }

        // Checked before the tap is handled, so it reflects the folder shown before this tap; only
        // a folder tap leaves the root.
        if(fileList.isAtRoot() && pos < fileList.folders.size()) {
            Drawable dir_img = contentView.getResources().getDrawable(R.drawable.ic_return);
            ((ImageView)((View)listView.getParent()).findViewById(R.id.listheader_return_icon)).setImageDrawable(dir_img);
        }

        // Positions below folders.size() are folders. Files follow, offset by folders.size().
        if(pos < fileList.folders.size()) {
            /// The folder is entered
            selectedPositions.add(pos);

            /// The action bar needs to be finished if a folder is entered
            if(fileList.mode == ActionMode.COPY || activity.copyMode == false) {
                activity.finishActionMode();
            }

            // Sorted after entering so the new listing is in the order the adapter expects.
            fileList.enterFolder((FolderEntry) fileList.folders.get(pos));
            fileList.refresh();

            /// Remove the selection in the list header
            ((CheckBox)((View)listView.getParent()).findViewById(R.id.listheader_checkbox)).setChecked(false);

            /// Update the path in the list header
            ((TextView)((View)listView.getParent()).findViewById(R.id.listheader_path)).setText(fileList.getCurrentPath());

            /// Scroll the list back to the top
            ListView searchListView = getListView();
            // Posted so the scroll runs after the data change below is laid out.
            searchListView.post(new NtfsScrollToTopTask(this, searchListView));

        } else {
            /// This entry is a file
            if (((FileEntry) fileList.files.get(pos - fileList.folders.size())).selected) {
                /// this item was already selected

                if(fileList.isAllSelected()) {
                    /// uncheck the "select all" button if it was checked
                    ((CheckBox)((View)listView.getParent()).findViewById(R.id.listheader_checkbox)).setChecked(false);
                    // Selection calls take the list position, not the file index.
                    fileList.deselectItem(pos);

                } else {
                    /// remove selection
                    fileList.deselectItem(pos);
                }

                /// finish the action bar if no more items are selected
                if(fileList.isNothingSelected()){
                    activity.finishActionMode();
                } else {
                    /// update number of selected items
                    activity.updateSelectionTitle(fileList.getSelectionCount());
                }
            } else {
                /// this item was not selected yet, so now it is
                fileList.selectItem(pos);

                /// start the action mode if not already started
                activity.startActionMode();
                // Runs after startActionMode so the title reflects the new count.
                activity.updateSelectionTitle(fileList.getSelectionCount());

                /// if all items in the list are selected we also check the "select all" button
                if(fileList.isAllSelected()) {
                    ((CheckBox)((View)listView.getParent()).findViewById(R.id.listheader_checkbox)).setChecked(true);
                }
            }
        }

        // Runs for every tap, including folder entry, to redraw the new listing.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If there is no file system, no adapter is set and the primary task is not started.
        model = activity.fileSystems[0];/// the first file system is shown by default
        if (model != null) {
            fileList = (NtfsFileSystem) model;
            fileList.refresh();

            adapter = new NtfsListAdapter(activity, fileList);
            setListAdapter(adapter);
            selectedPositions = new ArrayList<Integer>();

            // Started only once the adapter is in place.
            activity.startPrimaryTask();
        }
    }
}
