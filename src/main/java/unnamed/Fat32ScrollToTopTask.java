/*
 * Runnable that moves a list to its first row when run; the fragment reference is only stored.
 */
package unnamed;

import android.widget.ListView;

class Fat32ScrollToTopTask implements Runnable {
	final Fat32ListFragment fragment;
	final ListView listView;
	Fat32ScrollToTopTask(Fat32ListFragment fragment, ListView listView) {
		this.fragment = fragment;
		this.listView = listView;
	}
	
	@Override
	public void run() {
		listView.setSelection(0);
	}
}
