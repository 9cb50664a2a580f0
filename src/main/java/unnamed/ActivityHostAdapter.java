/*
 * Adapts a BrowserHost to the support library's fragment host contract by forwarding view lookups,
 * dumps, activity starts from fragments, fragment attachment and options-menu invalidation
 * straight to the host. The window-related callbacks query the host's Window and fall back to
 * false or zero when there is none.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentHostCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * This is an adapter used to bridge a {@link BrowserHost} to a {@link FragmentHostCallback} that
 * encapsulates the host's functionality.
 */
class ActivityHostAdapter extends FragmentHostCallback<BrowserHost> {
    final BrowserHost host;

    public ActivityHostAdapter(BrowserHost host) {
        // new Handler() binds to the Looper of the constructing thread, so the adapter must be
        // built on a thread that has one, such as the UI thread.
        super(host, new Handler(), 0);
        this.host = host;
    }

    @Override
    public View onFindViewById(int id) {
        return host.findViewById(id);
    }

    @Override
    public void onDump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        host.dump(prefix, fd, writer, args);
    }

    @Override
    public void onStartActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        host.startActivityFromFragment(fragment, intent, requestCode);
    }

    @Override
    public boolean onHasView() {
        Window w = host.getWindow();
        // peekDecorView does not create the decor view, so this stays false until the window's
        // view hierarchy already exists.
        return w != null && w.peekDecorView() != null;
    }

    @Override
    public boolean onShouldSaveFragmentState(Fragment f) {
        // Fragment state is saved only while the host is not finishing.
        return !host.isFinishing();
    }

    @Override
    public LayoutInflater onGetLayoutInflater() {
        // Cloning with the host as context gives fragments an inflater bound to the host.
        return host.getLayoutInflater().cloneInContext(host);
    }

    public void onAttachFragment(Fragment fragment) {
        host.onAttachFragment(fragment);
    }

    @Override
    public void onSupportInvalidateOptionsMenu() {
        host.supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onHasWindowAnimations() {
        // Unlike onHasView, this ignores whether a decor view exists.
        return (host.getWindow() != null);
    }

    @Override
    public int onGetWindowAnimations() {
        Window window = host.getWindow();
        // With no window this yields 0; otherwise it reads the animation resource from the
        // window's layout attributes.
        return (window == null)
                ? 0 : window.getAttributes().windowAnimations;
    }

    @Override
    public BrowserHost onGetHost() {
        return host;
    }
}
