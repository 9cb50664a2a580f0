package unnamed;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * This is an adapter used to bridge a {@link BrowserHost} to a {@link HostCallbacks} that
 * encapsulates the host's functionality.
 */
class ActivityHostAdapter extends HostCallbacks {
    final BrowserHost host;

    public ActivityHostAdapter(BrowserHost host) {
        super(host);
        this.host = host;
    }

    @Override
    public View findViewById(int id) {
        return host.findViewById(id);
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        host.dump(prefix, fd, writer, args);
    }

    @Override
    public void startFragmentActivity(Fragment fragment, Intent intent, int requestCode) {
        host.startFragmentActivity(fragment, intent, requestCode);
    }

    @Override
    public boolean hasWindow() {
        // True only once the window exists and its decor view has been created. peekDecorView does
        // not create it.
        Window w = host.getWindow();
        return w != null && w.peekDecorView() != null;
    }

    @Override
    public boolean isActive(Fragment f) {
        // Depends only on whether the host is finishing. The fragment argument is not consulted.
        return !host.isFinishing();
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        // Returns a clone of the host's inflater, bound to the host as its context.
        return host.getLayoutInflater().cloneInContext(host);
    }

    @Override
    public void attachFragment(Fragment fragment) {
        host.attachFragment(fragment);
    }

    @Override
    public void refresh() {
        host.refresh();
    }

    @Override
    public boolean isWindowAttached() {
        // Unlike hasWindow, this ignores whether a decor view exists.
        return (host.getWindow() != null);
    }

    @Override
    public int getWindowAnimations() {
        Window window = host.getWindow();
        // 0 when there is no window yet.
        return (window == null)
                ? 0 : window.getAttributes().windowAnimations;
    }
}
