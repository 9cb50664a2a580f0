/*
 * Lists the file system through a FileBrowser, with folders in the first rows and files after
 * them. Tapping a folder enters it and resets the header's return icon, checkbox and path. Tapping
 * a file toggles its selection and keeps the action mode, its title and the header checkbox in
 * step with the browser. onAttach runs before onCreate, which passes the activity to the adapter
 * and shows free and total space. onCreate runs before onCreateView, which reads the browser.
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

/**
 * Tab 1 in advanced mode: the whole file system through FileBrowser, from external storage up to
 * its root. Tapping a folder enters it; tapping a file toggles its selection.
 */
public class ExtendedPageFragment extends BaseFileFragment {
    FileBrowser browser = null;
    FileBrowserListAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_device_list, container, false);
        // The header shows where the browser starts, as a row click sets it
        if (!browser.isAtRoot()) {
            Drawable returnIcon = getResources().getDrawable(R.drawable.ic_return);
            ((ImageView) view.findViewById(R.id.listheader_return_icon)).setImageDrawable(returnIcon);
        }
        ((TextView) view.findViewById(R.id.listheader_path)).setText(browser.getCurrentPath());
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
        this.activity.tab1Fragment = this;
    }

    @Override
    public void onListItemClick(ListView listView, View contentView, int pos, long id) {
        // Any tap in copy mode ends copy mode before navigation or selection.
        if (browser.mode == ActionMode.COPY) {
            browser.clearCopied();
            activity.exitCopyMode();
            adapter.notifyDataSetChanged();
        }

        // The header views are reached through the list's parent, not through the fragment's own
        // view.
        View header = (View) listView.getParent();
        // Rows below directories.size() are folders, and a file's index in files is pos minus that
        // count. For example, with 3 folders, row 5 is files[2].
        if (pos < browser.directories.size()) {
            // The folder's row is kept in selectedPositions before the browser moves into it.
            selectedPositions.add(pos);
            if (browser.mode == ActionMode.COPY || !activity.copyMode) activity.finishActionMode();

            browser.enterDirectory((FileState) browser.directories.get(pos));
            browser.refresh();

            Drawable returnIcon = contentView.getResources().getDrawable(R.drawable.ic_return);
            ((ImageView) header.findViewById(R.id.listheader_return_icon)).setImageDrawable(returnIcon);
            ((CheckBox) header.findViewById(R.id.listheader_checkbox)).setChecked(false);
            ((TextView) header.findViewById(R.id.listheader_path)).setText(browser.getCurrentPath());
            getListView().setSelection(0);
        } else if (((FileState) browser.files.get(pos - browser.directories.size())).selected) {
            // The header checkbox is unchecked before the deselect, while isAllSelected still
            // counts the full selection.
            if (browser.isAllSelected()) ((CheckBox) header.findViewById(R.id.listheader_checkbox)).setChecked(false);
            browser.deselectItem(pos);
            // Clearing the last selection closes the action mode instead of updating its title.
            if (browser.isNothingSelected()) activity.finishActionMode();
            else activity.updateSelectionTitle(browser.getSelectionCount());
        } else {
            // selectItem and deselectItem take the list row, not the index into files.
            browser.selectItem(pos);
            activity.startActionMode();
            activity.updateSelectionTitle(browser.getSelectionCount());
            if (browser.isAllSelected()) ((CheckBox) header.findViewById(R.id.listheader_checkbox)).setChecked(true);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One FileBrowser serves both as the base class's model and as browser.
        super.model = new FileBrowser();
        browser = (FileBrowser) model;
        adapter = new FileBrowserListAdapter(activity, browser);
        setListAdapter(adapter);

        // A new selection list is made on every onCreate.
        selectedPositions = new ArrayList<Integer>();
        activity.showMemory(browser.getFreeSpace(), browser.getTotalSpace());
    }
}
