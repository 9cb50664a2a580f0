/*
 * Runnable that scrolls the given list back to its first row when run.
 */
package unnamed;

import android.widget.ListView;

class ScrollToTopAfterRefreshRunnable implements Runnable {
	final PublicFolderFragment fragment;
	final ListView listView;

	ScrollToTopAfterRefreshRunnable(PublicFolderFragment fragment, ListView listView) {
		this.fragment = fragment;
		this.listView = listView;
	}

	@Override
	public void run() {
		listView.setSelection(0);
	}
}
