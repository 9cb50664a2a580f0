/*
 * Feeds a ListView with one row per folder, then one row per file, from the folders and files
 * lists of an NtfsFileSystem. Each row shows an icon, the name, the formatted size for files, the
 * selection checkbox and a tint for marked entries. Checkbox clicks go to an
 * NtfsItemCheckListener, which also gets the list header's select-all checkbox. Selection changes
 * go through the shared NtfsFileSystem and the owning MainActivity.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

class NtfsListAdapter extends BaseAdapter {

    /**
     * Static, so all adapters share it and each new adapter replaces it; getView needs an adapter
     * to have been constructed first.
     */
    private static LayoutInflater inflater = null;
    MainActivity activity;
    NtfsFileSystem fileList;

    public NtfsListAdapter(Context context, NtfsFileSystem folderList) {
        // The context must be a MainActivity, or this cast fails; formatSize and the check
        // listener rely on it.
        activity = (MainActivity) context;
        fileList = folderList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Folders and files share one index space, so 3 folders and 4 files give 7 rows.
        return fileList.folders.size() +  
            fileList.files.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View currentView = view;
        
        // The header checkbox lives in the list's parent view, not in the row, so the ListView
        // must sit directly in the container that holds listheader_checkbox.
        View parentContainer = (View)parent.getParent();
        CheckBox headerCheckBox = (CheckBox)parentContainer.findViewById(R.id.listheader_checkbox);

        // A new listener is made on each call so that it binds this row's position, because a
        // recycled view would otherwise keep the listener of the row it showed before.
        NtfsItemCheckListener checkListener = new NtfsItemCheckListener(this, this, position, headerCheckBox);

        // Only a missing view is inflated; a recycled one is refilled below, so both branches must
        // set every field the row shows.
        if(currentView == null) {
            currentView = inflater.inflate(R.layout.list_item, parent, false);
        }

        Resources res = currentView.getResources();

        ImageView view1 = (ImageView)currentView.findViewById(R.id.list_icon);
        TextView view2  = (TextView)currentView.findViewById(R.id.list_filename);
        TextView view3  = (TextView)currentView.findViewById(R.id.list_filesize);
        CheckBox checkBox = (CheckBox)currentView.findViewById(R.id.list_checkbox);

        // Positions below the folder count are folders; the rest index files after subtracting
        // that count, so with 3 folders position 5 shows files.get(2).
        if(position < fileList.folders.size()) {
            checkBox.setChecked(((FolderEntry) fileList.folders.get(position)).selected);
            checkBox.setOnClickListener(checkListener);

            view1.setImageDrawable(res.getDrawable(R.drawable.ic_directory));
            view2.setText(((FolderEntry) fileList.folders.get(position)).name);
            // Folders hide the size field and the file branch shows it again, since a recycled row
            // may have held either kind.
            view3.setVisibility(View.GONE);

            if(((FolderEntry) fileList.folders.get(position)).marked) {
                // The background is set on both paths because a recycled row keeps the tint of the
                // entry it showed before.
                currentView.setBackgroundColor(Color.parseColor("#6633b5e5"));
            } else {
                currentView.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            checkBox.setChecked(((FileEntry) fileList.files.get(position - fileList.folders.size())).selected);
            checkBox.setOnClickListener(checkListener);

            view1.setImageDrawable(res.getDrawable(R.drawable.ic_file));
            view2.setText(((FileEntry) fileList.files.get(position - fileList.folders.size())).name);
            view3.setVisibility(View.VISIBLE);
            view3.setText(activity.formatSize(((FileEntry) fileList.files.get(position - fileList.folders.size())).fileSize));

            if(((FileEntry) fileList.files.get(position - fileList.folders.size())).marked) {
                currentView.setBackgroundColor(Color.parseColor("#6633b5e5"));
            } else {
                currentView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        return currentView;
    }
}
