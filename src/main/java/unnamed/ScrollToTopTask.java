package unnamed;

import android.widget.ListView;

/**
 * Posted to the list so setSelection(0) runs after pending layout.
 */
class ScrollToTopTask implements Runnable {
    final DeviceListFragment owner;
    final ListView listView;

    ScrollToTopTask(DeviceListFragment owner, ListView lv) {
        this.owner = owner;
        this.listView = lv;
    }

    @Override
    public void run() {
        listView.setSelection(0);
    }
}
