/*
 * Runnable that moves the given ListView's selection to its first row, scrolling it to the top.
 */
package unnamed;

import android.widget.ListView;

class ScrollToTopRunnable implements Runnable {
    final PublicFolderFragment fragment;
    final ListView listView;

    ScrollToTopRunnable(PublicFolderFragment fragment, ListView listView) {
        this.fragment = fragment;
        this.listView = listView;
    }

    @Override
    public void run() {
        listView.setSelection(0);
    }
}
