package unnamed;

import android.widget.ListView;

/**
 * Posted to the list's queue; moves the list back to row 0.
 */
class ScrollToTopTask2 implements Runnable {
	final FileListFragment fragment;
	final ListView listView;
	ScrollToTopTask2(FileListFragment fragment, ListView listView) {
		this.fragment = fragment;
		this.listView = listView;
	}
	
	@Override
	public void run() {
		listView.setSelection(0);
	}
}
