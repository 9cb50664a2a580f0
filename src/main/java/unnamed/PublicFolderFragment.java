/*
 * Shows a PublicFolderBrowser listing and turns row clicks into navigation or selection changes.
 * onAttach stores the MainActivity, and onCreate then builds the model, the
 * PublicFolderListAdapter and selectedPositions, so clicks rely on that order. A click first drops
 * any COPY clip. At the root it then opens an existing root or creates a missing one. Below the
 * root it opens a folder or toggles a file's selection. Selection changes drive the activity's
 * action mode and title and the header checkbox in the list's parent, and every click ends by
 * having the adapter rebind its rows.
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
 * Fragment listing PublicFolderBrowser content. At the root, its rows are existingRoots followed by
 * further entries.
 */
public class PublicFolderFragment extends BaseFileFragment {
    PublicFolderBrowser model2;
    PublicFolderListAdapter adapter;

    /**
     * Both fields stay null until onCreate assigns them.
     */
    public PublicFolderFragment()
    {
        model2 = null;
        adapter = null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is stored in the inherited view field as well as returned.
        view = inflater.inflate(R.layout.fragment_device_list, container, false);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, so activity is set by the time onCreate uses it.
        this.activity = (MainActivity) activity;
        // Registers this fragment on the activity as its tab1Fragment.
        this.activity.tab1Fragment = this;

    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {

        // A click while in copy mode cancels the copy before anything else.
        if(model2.clipMode == ActionMode.COPY) {
            model2.clearCopied();
            activity.exitCopyMode();
            adapter.notifyDataSetChanged();
        }

        if(model2.isAtRoot()) {
            // Positions past existingRoots are offset before being passed on.
            if(position < model2.existingRoots.size())
            {
                // Each opened root or folder appends its clicked position to selectedPositions;
                // nothing here removes one.
                selectedPositions.add(Integer.valueOf(position));
                // The action mode is kept only when activity.copyMode is set and clipMode is not
                // COPY; every other case ends it before navigating.
                if(model2.clipMode == ActionMode.COPY || !activity.copyMode) activity.finishActionMode();

                model2.openRoot(model2.existingRoots.get(position));
                // Refreshing before the header is updated makes getCurrentPath report the root
                // just opened, and the header checkbox is cleared for the new listing.
                model2.refresh();
                ((CheckBox)(((View)parent.getParent()).findViewById(R.id.listheader_checkbox))).setChecked(false);
                // Only leaving the root sets the return icon; the folder branch below leaves the
                // icon as it is.
                Drawable returnIcon = view.getResources().getDrawable(R.drawable.ic_return);
                ((ImageView)(((View)parent.getParent()).findViewById(R.id.listheader_return_icon))).setImageDrawable(returnIcon);
                ((TextView)(((View)parent.getParent()).findViewById(R.id.listheader_path))).setText(model2.getCurrentPath());
                final ListView currentListView = getListView();
                // Posted so the scroll runs after the list has taken the new entries.
                currentListView.post(new ScrollToTopRunnable(this, currentListView));
            }
            else {
                // With 4 existing roots, a click on position 5 passes index 1 to
                // createMissingRoot.
                model2.createMissingRoot(position - model2.existingRoots.size());
            }
        }
        else {
            // Below the root, folders come first, so a position under folders.size() is a folder
            // and any higher one is a file.
            if(position < model2.folders.size())
            {
                selectedPositions.add(Integer.valueOf(position));
                if(model2.clipMode == ActionMode.COPY || !activity.copyMode) activity.finishActionMode();

                model2.openFolder(model2.folders.get(position));
                model2.refresh();
                ((CheckBox)(((View)parent.getParent()).findViewById(R.id.listheader_checkbox))).setChecked(false);
                ((TextView)(((View)parent.getParent()).findViewById(R.id.listheader_path))).setText(model2.getCurrentPath());
                final ListView currentListView = getListView();
                currentListView.post(new ScrollToTopAfterRefreshRunnable(this, currentListView));
            }
            else {
                // Clicking a file row toggles its selection instead of opening it.
                if(model2.files.get(position-model2.folders.size()).selected)
                {
                    // The header is unchecked only when every row was selected, and that is tested
                    // before deselect changes the selection.
                    if(model2.isAllSelected())
                    {
                        ((CheckBox)(((View)parent.getParent()).findViewById(R.id.listheader_checkbox))).setChecked(false);
                        model2.deselect(position);
                    }
                    else
                    {
                        model2.deselect(position);
                    }

                    // Deselecting the last selected row ends the action mode; otherwise the title
                    // shows the new count.
                    if(model2.isNothingSelected())
                    {
                        activity.finishActionMode();
                    }
                    else
                    {
                        activity.updateSelectionTitle(model2.getSelectionCount());
                    }
                }
                else
                {
                    // Selecting starts the action mode and shows the count; the header is checked
                    // once this row completes the selection.
                    model2.select(position);
                    activity.startActionMode();
                    activity.updateSelectionTitle(model2.getSelectionCount());
                    if(model2.isAllSelected()) ((CheckBox)(((View)parent.getParent()).findViewById(R.id.listheader_checkbox))).setChecked(true);
                }
            }
        }

        // Runs after every click so rows rebind to the new listing or selection; in copy mode the
        // adapter is notified twice.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The model is stored in the base class field and also kept as PublicFolderBrowser for the
		// calls made here.
		super.model = new PublicFolderBrowser();
        model2 = (PublicFolderBrowser) model;
		// The adapter and its checkbox listeners share model2 with this fragment, so a selection
		// changed in either place shows on the next rebind.
		adapter = new PublicFolderListAdapter(activity, model2);
        setListAdapter(adapter);

        selectedPositions = new ArrayList<Integer>();
        // The memory display is filled from the model's free and total space once, at creation.
        activity.showMemory(model2.getFreeSpace(), model2.getTotalSpace());
    }
}
