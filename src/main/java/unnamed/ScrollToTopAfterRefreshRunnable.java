package unnamed;

import android.widget.ListView;

/**
 * Posted after a folder change, so the list shows its first row once refreshed.
 */
class ScrollToTopAfterRefreshRunnable implements Runnable {
	final DeviceListFragment2 fragment;
	final ListView listView;

	ScrollToTopAfterRefreshRunnable(DeviceListFragment2 fragment, ListView listView) {
		this.fragment = fragment;
		this.listView = listView;
	}

	@Override
	public void run() {
		listView.setSelection(0);
	}
}
