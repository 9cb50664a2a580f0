/*
 * List adapter showing the browser's directories, then its files, by combined position. Each bound
 * row gets a checkbox tied to the entry's selected flag, a listener carrying that position, an
 * icon, the name, and for files a formatted size. Copied entries get a colored background. getItem
 * and getItemId return null and 0, so rows are reached by position only.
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

class FileBrowserListAdapter extends BaseAdapter {
	private static LayoutInflater inflater = null;
	MainActivity activity;
	FileBrowser browser;

	public FileBrowserListAdapter(Context activity, FileBrowser browser) {
		this.activity = (MainActivity) activity;
		this.browser = browser;
		// The inflater is static, so all instances share it and each new adapter sets it again.
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return browser.directories.size() + browser.files.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView mImgIcon;
		TextView mNameInfo;
		TextView mSizeInfo;
		CheckBox mCheckBox;

		// The header checkbox sits on the list's parent view and is handed to the listener, which
		// checks or unchecks it as the selection fills or leaves the full set.
		CheckBox headerCheckBox = (CheckBox) ((View) parent.getParent()).findViewById(R.id.listheader_checkbox);
		// A new listener per bind carries this position, so a recycled row never keeps the
		// position of the entry it showed before.
		CheckBoxClickListener checkBoxListener = new CheckBoxClickListener(this, this, position, headerCheckBox);

		// A recycled row may have shown either kind of entry, so both branches set the size
		// visibility and background explicitly.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.list_item, parent, false);
		}

		Resources res = convertView.getResources();
		mImgIcon = (ImageView) convertView.findViewById(R.id.list_icon);
		mNameInfo = (TextView) convertView.findViewById(R.id.list_filename);
		mSizeInfo = (TextView) convertView.findViewById(R.id.list_filesize);
		mCheckBox = (CheckBox) convertView.findViewById(R.id.list_checkbox);
		mCheckBox.setVisibility(View.VISIBLE);

		// With 3 directories, position 4 shows files.get(1).
		if(position < browser.directories.size())
		{
			mCheckBox.setChecked(((FileState)browser.directories.get(position)).selected);
			mCheckBox.setOnClickListener(checkBoxListener);
			mImgIcon.setImageDrawable(res.getDrawable(R.drawable.ic_directory));
			mNameInfo.setText(((FileState)browser.directories.get(position)).file.getName());
			mSizeInfo.setVisibility(View.GONE);

			if (((FileState) browser.directories.get(position)).copied)
			{ convertView.setBackgroundColor(Color.parseColor("#6633b5e5")); }
			else
			{ convertView.setBackgroundColor(Color.TRANSPARENT); }
		}
		else
		{
			mCheckBox.setChecked(((FileState)browser.files.get(position - browser.directories.size())).selected);
			mCheckBox.setOnClickListener(checkBoxListener);
			mImgIcon.setImageDrawable(res.getDrawable(R.drawable.ic_file));
			mNameInfo.setText(((FileState)browser.files.get(position - browser.directories.size())).file.getName());
			mSizeInfo.setVisibility(View.VISIBLE);
			mSizeInfo.setText(activity.formatSize(((FileState)browser.files.get(position - browser.directories.size())).file.length()));

			if (((FileState) browser.files.get(position - browser.directories.size())).copied)
			{ convertView.setBackgroundColor(Color.parseColor("#6633b5e5")); }
			else
			{ convertView.setBackgroundColor(Color.TRANSPARENT); }
		}

		return convertView;
	}

}
