/*
 * Feeds the public-folder list from a PublicFolderBrowser model in two layouts. At the root it
 * shows existingRoots followed by missingRoots, where the missing ones become add rows without a
 * checkbox; elsewhere it shows folders followed by files. A row position is mapped by comparing it
 * with the size of the first list and subtracting that size for the second. Each bound row gets a
 * fresh PublicFolderCheckBoxListener carrying its position and the list header checkbox, and that
 * listener does the selection work.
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

class PublicFolderListAdapter extends BaseAdapter {

    /**
     * Static, so the inflater set by the most recent constructor is shared by every instance.
     */
    private static LayoutInflater inflater=null;
    MainActivity activity;
    PublicFolderBrowser model;

    public PublicFolderListAdapter(Context context, PublicFolderBrowser model) {
        // The context must be a MainActivity, or this cast fails.
        activity = (MainActivity)context;
        this.model = model;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // For example, 2 existing roots and 1 missing root give 3 rows.
        if(model.isAtRoot()) {
            return model.existingRoots.size() + model.missingRoots.size();

        } else {
            return model.folders.size() + model.files.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Rows are read straight from the model by position, so no item object or id is provided.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The header checkbox is looked up in the list view's parent, so that layout must contain
        // listheader_checkbox.
        CheckBox headerCheckBox = (CheckBox) ((View) parent.getParent()).findViewById(R.id.listheader_checkbox);
        // Built on every call, so a recycled row always gets a listener for its current position.
        PublicFolderCheckBoxListener checkboxListener = new PublicFolderCheckBoxListener(this, this, position, headerCheckBox);

        View rowView = convertView;
        if(rowView == null) {
            rowView = inflater.inflate(R.layout.list_item, parent, false);
        }

        Resources res = rowView.getResources();
        // Alle Objekte verlinken
        ImageView icon = (ImageView) rowView.findViewById(R.id.list_icon);
        TextView name = (TextView) rowView.findViewById(R.id.list_filename);
        TextView size = (TextView) rowView.findViewById(R.id.list_filesize);
        CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.list_checkbox);

        // Root rows list existingRoots first, then missingRoots: with 2 existing roots, position 2
        // is missingRoots[0].
        if(model.isAtRoot()) {

            // Bestimmte Aktionen für Root-Ordner-Modus
            if(position < model.existingRoots.size()) {

                // Einzutragender Datensatz: wird gefunden
                icon.setImageDrawable(res.getDrawable(R.drawable.ic_directory));

                checkbox.setChecked(model.existingRoots.get(position).selected);
                checkbox.setOnClickListener(checkboxListener);
                // Visibility is set again because a recycled row may come from an add row whose
                // checkbox was set to GONE.
                checkbox.setVisibility(View.VISIBLE);

                name.setText(model.existingRoots.get(position).file.getName());

                size.setVisibility(View.GONE);

                if(model.existingRoots.get(position).copied) {
                    // The background is set in both branches because a recycled row keeps the
                    // colour of the item it showed before.
                    rowView.setBackgroundColor(Color.parseColor("#6633b5e5"));
                } else {
                    rowView.setBackgroundColor(Color.TRANSPARENT);
                }

            } else {

                // Einzutragender Datensatz: fehlt
                checkbox.setVisibility(View.GONE);

                icon.setImageDrawable(res.getDrawable(R.drawable.ic_add));

                // The add label is the missing folder's name placed between two string resources.
                name.setText(activity.getString(R.string.localfs_create_1)
                        + model.missingRoots.get(position-model.existingRoots.size()).file.getName()
                        + activity.getString(R.string.localfs_create_2));

                size.setVisibility(View.GONE);

                rowView.setBackgroundColor(Color.TRANSPARENT);

            }

        } else {

            // Bestimmte Aktionen für Ordner-Modus
            checkbox.setVisibility(View.VISIBLE);

            // Files follow folders: with 3 folders, position 5 is files[2]. The checkbox above is
            // made visible again because a recycled row may come from a root add row.
            if(position < model.folders.size()) {

                // Einzutragender Datensatz: Ordner
                checkbox.setChecked(model.folders.get(position).selected);
                checkbox.setOnClickListener(checkboxListener);

                icon.setImageDrawable(res.getDrawable(R.drawable.ic_directory));

                name.setText(model.folders.get(position).file.getName());

                size.setVisibility(View.GONE);

                if(model.folders.get(position).copied) {
                    rowView.setBackgroundColor(Color.parseColor("#6633b5e5"));
                } else {
                    rowView.setBackgroundColor(Color.TRANSPARENT);
                }

            } else {

                // Einzutragender Datensatz: Datei
                checkbox.setChecked(model.files.get(position-model.folders.size()).selected);
                checkbox.setOnClickListener(checkboxListener);

                icon.setImageDrawable(res.getDrawable(R.drawable.ic_file));

                name.setText(model.files.get(position-model.folders.size()).file.getName());

                // The size is shown only for files and hidden for folders and roots, so it is
                // switched back on for recycled rows.
                size.setVisibility(View.VISIBLE);
                size.setText(activity.formatSize(model.files.get(position-model.folders.size()).file.length()));

                if(model.files.get(position-model.folders.size()).copied) {
                    rowView.setBackgroundColor(Color.parseColor("#6633b5e5"));
                } else {
                    rowView.setBackgroundColor(Color.TRANSPARENT);
                }

            }
        }

        return rowView;
    }
}
