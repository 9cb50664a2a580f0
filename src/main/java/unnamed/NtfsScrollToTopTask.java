/*
 * Runnable that moves a ListView to its first row; NtfsListFragment posts it after entering a
 * folder so it runs after the refresh.
 */
package unnamed;

import android.widget.ListView;

class NtfsScrollToTopTask implements Runnable {
    final NtfsListFragment owner;
    final ListView listView;

    NtfsScrollToTopTask(NtfsListFragment owner, ListView lv) {
        this.owner = owner;
        this.listView = lv;
    }

    @Override
    public void run() {
        listView.setSelection(0);
    }
}
