/*
 * Adapter that shows the current directory's folders first and its files after, read straight from
 * the file system's subdirs and files lists. Each row gets an icon, a name, a size for files only,
 * a checkbox bound to the entry's selected flag and a highlight when the entry is marked. Each
 * checkbox click goes to a new Fat32ItemCheckListener, which also drives the list header checkbox.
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

class Fat32ListAdapter extends BaseAdapter {
	/**
	 * Static and replaced by each constructor call, so all instances share the inflater of the
	 * latest activity.
	 */
	private static LayoutInflater inflater = null;
	MainActivity activity;
	Fat32FileSystem fileManager;
	public Fat32ListAdapter(Context context, Fat32FileSystem fileManager) {
		activity = (MainActivity)context;
		this.fileManager = fileManager;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount() {
		// Row positions span both lists: with 3 subdirs and 2 files the count is 5, and position 4
		// maps to files.get(1).
		return fileManager.subdirs.size() + fileManager.files.size();
	}
	
	@Override
	public Object getItem(int arg0) {
		return null;
	}
	
	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// The header checkbox sits in the view that contains the ListView, so it is found through
		// the parent's parent.
		final CheckBox headerCheckBox = (CheckBox)((View)parent.getParent()).findViewById(R.id.listheader_checkbox);
		// A new listener is made on every bind so it carries this row's position, because recycled
		// rows reuse the same checkbox.
		Fat32ItemCheckListener itemCheckListener = new Fat32ItemCheckListener(this, this, position, headerCheckBox);
		View convertView2 = convertView;
		if (convertView2 == null) convertView2 = inflater.inflate(R.layout.list_item, parent, false);
		
		// Every view property is set in both branches, so a recycled row never keeps a folder's
		// hidden size field or another entry's background.
		Resources res = convertView2.getResources();
		ImageView icon = (ImageView)convertView2.findViewById(R.id.list_icon);
		TextView fileName = (TextView)convertView2.findViewById(R.id.list_filename);
		TextView fileSize = (TextView)convertView2.findViewById(R.id.list_filesize);
		CheckBox itemCheckBox = (CheckBox)convertView2.findViewById(R.id.list_checkbox);
		
		// Directories come first in the list, followed by the files
		if (position < fileManager.subdirs.size()) {
			itemCheckBox.setChecked(((Fat32FolderEntry)fileManager.subdirs.get(position)).selected);
			itemCheckBox.setOnClickListener(itemCheckListener);
			
			icon.setImageDrawable(res.getDrawable(R.drawable.ic_directory));
			fileName.setText(((Fat32FolderEntry) fileManager.subdirs.get(position)).name);
			fileSize.setVisibility(View.GONE);
			
			if (((Fat32FolderEntry) fileManager.subdirs.get(position)).marked) {
				convertView2.setBackgroundColor(Color.parseColor("#6633b5e5"));
			} else {
				convertView2.setBackgroundColor(Color.TRANSPARENT);
			}
		} else {
			itemCheckBox.setChecked(((Fat32FileEntry)fileManager.files.get(position - fileManager.subdirs.size())).selected);
			itemCheckBox.setOnClickListener(itemCheckListener);
			icon.setImageDrawable(res.getDrawable(R.drawable.ic_file));
			fileName.setText(((Fat32FileEntry) fileManager.files.get(position - fileManager.subdirs.size())).name);
			fileSize.setVisibility(View.VISIBLE);
			fileSize.setText(activity.formatSize(((Fat32FileEntry) fileManager.files.get(position - fileManager.subdirs.size())).size));
			
			if (((Fat32FileEntry) fileManager.files.get(position - fileManager.subdirs.size())).marked) {
				convertView2.setBackgroundColor(Color.parseColor("#6633b5e5"));
			} else {
				convertView2.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
		return convertView2;
	}
}
