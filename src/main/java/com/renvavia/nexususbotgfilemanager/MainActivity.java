/*
 * Runs a two-tab file manager in which tab 0 lists a USB mass-storage device reached over OTG and
 * tab 1 lists local storage, both shown in a ViewPager whose adapter is notified whenever a tab
 * fragment field is swapped. usbConnection asks UsbManager for permission on an attached device,
 * and the answer comes back as a broadcast to usbPermissionReceiver. mountVolume reads the
 * partition table and puts a FAT32 or NTFS model into fileSystems[0], and disconnectUsb tears the
 * USB tab back down. File actions pick their source fragment from the static currentTab, go
 * through that fragment's model or a background task, and turn FileOpResult codes into dialogs. A
 * contextual action mode tracks the selection, and copy mode flips to the other tab and swaps the
 * menu to paste, while lifecycle callbacks pair receiver registration and handle deferred cleanup.
 */
package com.renvavia.nexususbotgfilemanager;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import unnamed.UsbFragment;
import unnamed.UsbError;
import unnamed.WritePermissionDialog;
import unnamed.PartitionTable;
import unnamed.NtfsFileSystem;
import unnamed.NtfsListFragment;
import unnamed.Partition;
import unnamed.FileSystemType;
import unnamed.LocalHttpServer;
import unnamed.BlockDevice;
import unnamed.CompatUtil;
import unnamed.ExtendedPageFragment;
import unnamed.PublicFolderFragment;
import unnamed.FileOpResult;
import unnamed.ActionMode;
import unnamed.Fat32FileSystem;
import unnamed.Fat32ListFragment;
import unnamed.FileManagerModel;
import unnamed.BaseFileFragment;
import unnamed.TabChangeListener;
import unnamed.FileActionCallback;
import unnamed.UsbPermissionReceiver;
import unnamed.UsbDetachReceiver;
import unnamed.UsbKeepReceiver;
import unnamed.UsbPlaylistDeletedReceiver;
import unnamed.CacheFileTask;
import unnamed.MemoryUsageTask;
import unnamed.CopyTask;
import unnamed.FileDeleteTask;
import unnamed.CreateDirDialog;
import unnamed.ExistingFileDialog;
import unnamed.ExistingFileRenameDialog;
import unnamed.IllegalFilenameDialog;
import unnamed.IllegalFilenameEditDialog;
import unnamed.InvalidFilenameDialog;
import unnamed.InvalidFilenameEditDialog;
import unnamed.NoDeviceDialog;
import unnamed.NoDirDialog;
import unnamed.NotEnoughMemoryDialog;
import unnamed.MainPagerAdapter;
import unnamed.SmpMenuInstallDialog;
import unnamed.SmpNotInstalledDialog;
import unnamed.UnknownErrorDialog;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    // All fragments
    public Fragment tab0Fragment = null;
    /**
     * Local-storage tab fragment, replaced by ExtendedPageFragment or PublicFolderFragment when
     * the advanced toggle flips.
     */
    public BaseFileFragment tab1Fragment = null;
    /**
     * Used to remove the outgoing tab fragment before the field is pointed at its replacement.
     */
    public FragmentManager fragmentManager;
    // Pager & Adapter
    public MainPagerAdapter pagerAdapter;
    /**
     * Set up once in onCreate; tab clicks, enterCopyMode and the page listener all move through
     * it.
     */
    ViewPager pager;
    // Tab state
    public int selectedTab;
    /**
     * Set true whenever the USB tab is reset to the no-device fragment.
     */
    public boolean noDevice;
    /**
     * Set true each time the advanced toggle swaps the local tab fragment.
     */
    public boolean modeChanged;
    public boolean copyMode;
    /**
     * One flag per tab; while set, the disconnect and add-folder menu items do nothing for that
     * tab.
     */
    public boolean[] tabLocked;
    // Tab header objects
    public View[] tabUnderlines;
    /**
     * Index 0 belongs to the USB tab and index 1 to the local tab, matching the pager positions.
     */
    public TextView[] tabTitles;
    public TextView[] tabMemoryViews;
    // Toolbar menu
    public boolean advancedMode;
    // Action mode
    public android.support.v7.view.ActionMode actionMode = null;
    private android.support.v7.view.ActionMode.Callback actionCallback;
    // USB connectivity
    private final BroadcastReceiver usbPermissionReceiver = new UsbPermissionReceiver(this);
    private BroadcastReceiver usbDetachReceiver;
    /**
     * Broadcast PendingIntent handed to UsbManager.requestPermission; its action matches the
     * filter registered for usbPermissionReceiver.
     */
    PendingIntent usbPermissionIntent;
    private BroadcastReceiver smpKeepReceiver;
    private BroadcastReceiver smpDeletedReceiver;
    /**
     * Device whose LUN mountVolume selects and whose partition table it reads; closed by
     * disconnectUsb.
     */
    public BlockDevice usbDevice;
    /**
     * Consumed once by onResume, which clears it and then calls disconnectUsb.
     */
    public boolean disconnectPending;
    public boolean smpActive;
    /**
     * Stopped and cleared by disconnectUsb, and by onResume whenever keepFsOpen is false.
     */
    public LocalHttpServer httpServer;
    /**
     * While true, back presses only send the task to the background and onResume leaves httpServer
     * running.
     */
    public boolean keepFsOpen;
    public String cacheFileName;
    public String cacheMimeType;
    /**
     * Becomes true only when mountVolume built a valid file system; gates disconnectUsb, USB back
     * navigation and folder creation on tab 0.
     */
    public boolean mountPending;
    /**
     * Two slots; mountVolume fills slot 0 and nulls it again when the built file system is not
     * valid.
     */
    public FileManagerModel[] fileSystems;
    // Mounted volume
    public boolean ntfsMode;
    /**
     * Type of the first partition, recorded even when the type turns out to be unsupported.
     */
    public FileSystemType volumeFsType;
    // Memory units
    String[] unitNames;
    public int cacheIndex;
    public boolean smpInstalled;
    public boolean resumed;
    /**
     * Holds a name rejected by createFile or createDirectory; cleared only on success and left as
     * is by the not-enough-memory and unknown-error branches.
     */
    public static String pendingName;
    public static String copyError;
    // Error codes
    public UsbError usbError;
    public static String[] labels;
    /**
     * Static view holding the USB status and error texts; it must be set before showUsbError runs
     * with an error.
     */
    public static View usbErrorView;
    /**
     * Static index of the tab the file actions work on; create, rename, delete and header handlers
     * pick tab0Fragment for 0 and tab1Fragment otherwise.
     */
    public static int currentTab;
    // Temporary file
    public File tempFile;

    /**
     * The receivers and the action-mode callback all take the activity, so they are created here
     * once per instance.
     */
    public MainActivity() {
        usbDetachReceiver = new UsbDetachReceiver(this);
        smpKeepReceiver = new UsbKeepReceiver(this);
        smpDeletedReceiver = new UsbPlaylistDeletedReceiver(this);
        actionCallback = new FileActionCallback(this);
        smpInstalled = false;
        tempFile = null;
    }

    public void tab0Click(View view) {
        // Only moves the pager; the TabChangeListener set in onCreate receives the resulting page
        // change.
        pager.setCurrentItem(0);
    }

    public void tab1Click(View view) {
        pager.setCurrentItem(1);
    }

    public void stopSmp(View view) {
        // Sends the USB_LOSS broadcast before hiding the player controls, then clears smpActive;
        // tab0Fragment must be a listing fragment with its view set.
        Intent keepIntent = new Intent("com.renvavia.nexususbotgfilemanager.USB_LOSS");
        sendBroadcast(keepIntent);
        // Hide the music player controls
        BaseFileFragment usbListFragment = (BaseFileFragment) tab0Fragment;
        View fragmentParent = usbListFragment.view;
        RelativeLayout smpView = (RelativeLayout) fragmentParent.findViewById(R.id.smp_view);
        smpView.setVisibility(View.GONE);
        smpActive = false;
    }

    public void startPrimaryTask() {
        // Runs MemoryUsageTask on the USB tab's fragment in the background.
        BaseFileFragment fragment0 = (BaseFileFragment) tab0Fragment;
        new MemoryUsageTask(this, null).execute(fragment0);
    }

    public void showMemoryInfo(long free, long total) {
        TextView memoryInfo = (TextView) findViewById(R.id.tab0_memory);
        // NTFS volumes show a fixed read-only label; otherwise the text is formatted free size,
        // the tab_memory_free string, then formatted total size.
        if (ntfsMode == false) {
            String info = formatSize(free);
            String usage = getString(R.string.tab_memory_free);
            memoryInfo.setText(info + usage + formatSize(total));
        } else {
            memoryInfo.setText(getString(R.string.tab_read_only));
        }
    }

    public void detectSmp() {
        // Looks up two player package names, the second only when the first is missing;
        // NameNotFoundException is swallowed, so absence just leaves packageInfo null.
        PackageInfo packageInfo = null;
        boolean packageFound = false;
        PackageManager packageManager = getPackageManager();
        try {
            // Get Simple Music Player
            packageInfo = packageManager.getPackageInfo("com.renvavia.simplemusicplayer", 0);
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            // Do nothing
        }
        try {
            // Get Simple Music Player (free)
            if (packageInfo == null) packageInfo = packageManager.getPackageInfo("com.renvavia.simplemusicplayer.free", 0);
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            // Do nothing
        }
        if (packageInfo != null) packageFound = true;
        // Read by onCreate for the not-installed warning and by onCreateOptionsMenu to hide the
        // install item.
        this.smpInstalled = packageFound;
    }

    public void startTask() {
        // Runs CacheFileTask on the USB tab's fragment in the background.
        BaseFileFragment srcFragment = (BaseFileFragment) tab0Fragment;
        new CacheFileTask(this, null).execute(srcFragment);
    }

    public String formatSize(long bytes) {
        // Zero or negative sizes return "0" with no unit, which also keeps log10 away from zero.
        if (bytes <= 0) return "0";
        // Floor of log base 1024: 1536 gives 3.186/3.010, about 1.06, so unit 1, and 5000000 gives
        // about 2.22, so unit 2.
        int unit = (int) (Math.log10(bytes) / Math.log10(1024));
        // The size is scaled by 1024 to the unit, so 1536 becomes 1.5, is formatted with the
        // tab_memory_format pattern and is followed by a space and unitNames[1].
        return new DecimalFormat(getString(R.string.tab_memory_format)).format(bytes / Math.pow(1024, unit)) + " " + unitNames[unit];
    }

    public void showMemory(long free, long total) {
        // Local-tab counterpart of showMemoryInfo, with no read-only branch.
        TextView memoryInfo = (TextView) findViewById(R.id.tab1_memory);
        String info = formatSize(free);
        String usage = getString(R.string.tab_memory_free);
        memoryInfo.setText(info + usage + formatSize(total));
    }

    public void showUsbError() {
        // NO_ERROR leaves the status text untouched; any other code hides usbcom_text and shows a
        // message plus the code.
        if (usbError != UsbError.NO_ERROR) {
            View channelText = usbErrorView.findViewById(R.id.usbcom_text);
            channelText.setVisibility(View.GONE);
            // Codes 01 to 05 show the general error text and 06 to 09 the file-system error text;
            // here usbConnection sets 01 when no device is found, and mountVolume sets 06 for a
            // non-bootable table, 07 for an unsupported type, 08 for an invalid FAT32 volume and
            // 09 for an invalid NTFS volume.
            switch (usbError) {
                case ERROR_01:
                    usbErrorView.findViewById(R.id.usbcom_error_text).setVisibility(View.VISIBLE);
                    usbErrorView.findViewById(R.id.usbcom_fs_error_text).setVisibility(View.GONE);
                    break;
                case ERROR_02:
                    usbErrorView.findViewById(R.id.usbcom_error_text).setVisibility(View.VISIBLE);
                    usbErrorView.findViewById(R.id.usbcom_fs_error_text).setVisibility(View.GONE);
                    break;
                case ERROR_03:
                    usbErrorView.findViewById(R.id.usbcom_error_text).setVisibility(View.VISIBLE);
                    usbErrorView.findViewById(R.id.usbcom_fs_error_text).setVisibility(View.GONE);
                    break;
                case ERROR_04:
                    usbErrorView.findViewById(R.id.usbcom_error_text).setVisibility(View.VISIBLE);
                    usbErrorView.findViewById(R.id.usbcom_fs_error_text).setVisibility(View.GONE);
                    break;
                case ERROR_05:
                    usbErrorView.findViewById(R.id.usbcom_error_text).setVisibility(View.VISIBLE);
                    usbErrorView.findViewById(R.id.usbcom_fs_error_text).setVisibility(View.GONE);
                    break;
                case ERROR_06:
                    usbErrorView.findViewById(R.id.usbcom_error_text).setVisibility(View.GONE);
                    usbErrorView.findViewById(R.id.usbcom_fs_error_text).setVisibility(View.VISIBLE);
                    break;
                case ERROR_07:
                    usbErrorView.findViewById(R.id.usbcom_error_text).setVisibility(View.GONE);
                    usbErrorView.findViewById(R.id.usbcom_fs_error_text).setVisibility(View.VISIBLE);
                    break;
                case ERROR_08:
                    usbErrorView.findViewById(R.id.usbcom_error_text).setVisibility(View.GONE);
                    usbErrorView.findViewById(R.id.usbcom_fs_error_text).setVisibility(View.VISIBLE);
                    break;
                case ERROR_09:
                    usbErrorView.findViewById(R.id.usbcom_error_text).setVisibility(View.GONE);
                    usbErrorView.findViewById(R.id.usbcom_fs_error_text).setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // Reached for every non-NO_ERROR code, including ones that fall to default, so the
            // code name from toString is always shown.
            usbErrorView.findViewById(R.id.usbcom_error_code).setVisibility(View.VISIBLE);
            TextView errorText = (TextView) usbErrorView.findViewById(R.id.usbcom_error_code);
            errorText.setText(usbError.toString());
        }
    }

    public void askForWritePermission(View target) {
        // Click handler for the no-permission banner; when already granted it just hides the
        // banner.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog is shown only when hasPermissionCompat returns true, but the
            // request with code 0 is made either way and its answer arrives in
            // onRequestPermissionsResult.
            if (CompatUtil.hasPermissionCompat(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                WritePermissionDialog permissionDialog = new WritePermissionDialog();
                permissionDialog.show(getSupportFragmentManager(), "write_perm_diag");
            }
            CompatUtil.requestPermissionsCompat(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 0);
        } else {
            hideNoWritePermission();
        }
    }

    void hideNoWritePermission() {
        View target = findViewById(R.id.nowritepermission_view);
        target.setVisibility(View.GONE);
    }

    public void showNoWritePermission() {
        View target = findViewById(R.id.nowritepermission_view);
        target.setVisibility(View.VISIBLE);
    }

    public void startActionMode() {
        // A new bar is started only when none exists, so later selections in the same tab reuse
        // it.
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionCallback);
        } else if (copyMode && selectedTab != currentTab) {
            // When selecting in other tab during Copy Mode...
            // Reset action mode
            actionMode.finish();
            actionMode = startSupportActionMode(actionCallback);
        }
    }

    public void finishActionMode() {
        // Safe to call with no bar open; the field itself is not reset here.
        if (actionMode != null) actionMode.finish();
    }

    public void updateSelectionTitle(int count) {
        // Needs a live actionMode. A count of 0 falls to the plural branches, giving a title such
        // as "0 " plus the plural string.
        if (count == 1) {
            if (copyMode == false) {
                actionMode.setTitle(getString(R.string.cab_1_file));
                BaseFileFragment srcFragment;
                // Picks the fragment the same way as the other handlers, from the static
                // currentTab.
                if (currentTab == 0) {
                    // USB device listing
                    srcFragment = (BaseFileFragment) tab0Fragment;
                } else {
                    // Local listing
                    srcFragment = tab1Fragment;
                }
                // No editing at root of external storage
                if (currentTab == 1 && (!advancedMode) && srcFragment.model.isAtRoot()) {
                    actionMode.getMenu().findItem(R.id.cab_edit).setVisible(false);
                    actionMode.getMenu().findItem(R.id.cab_open).setVisible(false);
                } else {
                    actionMode.getMenu().findItem(R.id.cab_edit).setVisible(true);
                    // With one entry selected, its index decides whether Open applies: only files
                    // get Open, folders get Edit alone.
                    int fileEntry = srcFragment.model.getSingleSelectedIndex();
                    if (srcFragment.model.isFileAt(fileEntry)) {
                        actionMode.getMenu().findItem(R.id.cab_open).setVisible(true);
                    } else actionMode.getMenu().findItem(R.id.cab_open).setVisible(false);
                }
            } else {
                actionMode.setTitle(getString(R.string.cab_1_copied_file));
            }
        } else if (copyMode == false) {
            // Title is the count, a space and cab_files, so 3 selected gives "3 " followed by that
            // string; editing is single-item only.
            actionMode.setTitle(count + " " + getString(R.string.cab_files));
            actionMode.getMenu().findItem(R.id.cab_edit).setVisible(false);
            if (currentTab == 0) {
                // Several entries can be opened together only on the USB tab and only when every
                // selected entry is media.
                if (((BaseFileFragment) tab0Fragment).model.isOnlyMediaSelected()) {
                    actionMode.getMenu().findItem(R.id.cab_open).setVisible(true);
                } else actionMode.getMenu().findItem(R.id.cab_open).setVisible(false);
            } else actionMode.getMenu().findItem(R.id.cab_open).setVisible(false);
        } else {
            actionMode.setTitle(count + " " + getString(R.string.cab_copied_files));
        }
    }

    /**
     * Applies name to the entry at position through the model's renameAt and reports the outcome.
     */
    public void createFile(int position, String name) {
        BaseFileFragment srcFragment;
        if (currentTab == 0) {
            // USB device listing
            srcFragment = (BaseFileFragment) tab0Fragment;
        } else {
            // Local listing
            srcFragment = tab1Fragment;
        }
        // Trying to create file
        FileOpResult result;
        // An empty name is rejected here as INVALID_FILENAME without reaching the model.
        if (name.isEmpty()) result = FileOpResult.INVALID_FILENAME;
        else result = srcFragment.model.renameAt(position, name);
        // Name problems keep the rejected name in pendingName and show an edit dialog; success
        // clears it, closes the action bar and reloads the list.
        switch (result) {
            case NO_ERROR:
                // OK, file created
                pendingName = null;
                // Success assumes an action bar is open, since the rename runs from a selection.
                actionMode.finish();
                srcFragment.model.refresh();
                ((BaseAdapter) srcFragment.getListAdapter()).notifyDataSetChanged();
                break;
            case EXISTING_FILENAME:
                // Advise user
                pendingName = name;
                ExistingFileRenameDialog errorDiag = new ExistingFileRenameDialog();
                errorDiag.show(getSupportFragmentManager(), "existing_filename");
                break;
            case INVALID_FILENAME:
                // Advise user
                pendingName = name;
                InvalidFilenameEditDialog errorDiag2 = new InvalidFilenameEditDialog();
                errorDiag2.show(getSupportFragmentManager(), "invalid_filename");
                break;
            case ILLEGAL_FILENAME:
                // Advise user
                pendingName = name;
                IllegalFilenameEditDialog errorDiag3 = new IllegalFilenameEditDialog();
                errorDiag3.show(getSupportFragmentManager(), "illegal_filename");
                break;
            case NOT_ENOUGH_MEMORY:
                // Advise user
                NotEnoughMemoryDialog errorDiag4 = new NotEnoughMemoryDialog();
                errorDiag4.show(getSupportFragmentManager(), "not_enough_memory");
                break;
            default:
                // Unhandled
                UnknownErrorDialog errorDiag5 = new UnknownErrorDialog();
                errorDiag5.show(getSupportFragmentManager(), "unknown_error");
        }
    }

    /**
     * Needs a live actionMode; only paste stays available, and the pager flips to the other tab, 0
     * to 1 and anything else to 0.
     */
    public void enterCopyMode() {
        copyMode = true;
        actionMode.getMenu().findItem(R.id.cab_copy).setVisible(false);
        actionMode.getMenu().findItem(R.id.cab_delete).setVisible(false);
        actionMode.getMenu().findItem(R.id.cab_edit).setVisible(false);
        actionMode.getMenu().findItem(R.id.cab_open).setVisible(false);
        actionMode.getMenu().findItem(R.id.cab_paste).setVisible(true);
        if (currentTab == 0) pager.setCurrentItem(1);
        else pager.setCurrentItem(0);
    }

    /**
     * Edit and Open stay hidden here; updateSelectionTitle sets them again on the next selection
     * change outside copy mode.
     */
    public void exitCopyMode() {
        copyMode = false;
        actionMode.getMenu().findItem(R.id.cab_copy).setVisible(true);
        actionMode.getMenu().findItem(R.id.cab_delete).setVisible(true);
        actionMode.getMenu().findItem(R.id.cab_paste).setVisible(false);
    }

    /**
     * Creates a folder in the current directory of the active tab's model; unlike createFile it
     * leaves the action bar open.
     */
    public void createDirectory(String name) {
        BaseFileFragment srcFragment;
        if (currentTab == 0) {
            // USB device listing
            srcFragment = (BaseFileFragment) tab0Fragment;
        } else {
            // Local listing
            srcFragment = tab1Fragment;
        }
        // Trying to create directory
        FileOpResult result;
        // An empty name is rejected as INVALID_FILENAME without calling the model.
        if (name.isEmpty()) result = FileOpResult.INVALID_FILENAME;
        else result = srcFragment.model.createFolder(name);
        switch (result) {
            case NO_ERROR:
                // OK, directory created
                pendingName = null;
                // The model is reloaded before the adapter is notified, so the list shows the new
                // folder.
                srcFragment.model.refresh();
                ((BaseAdapter) srcFragment.getListAdapter()).notifyDataSetChanged();
                break;
            case EXISTING_FILENAME:
                // Advise user
                pendingName = name;
                ExistingFileDialog errorDiag = new ExistingFileDialog();
                errorDiag.show(getSupportFragmentManager(), "existing_dir");
                break;
            case INVALID_FILENAME:
                // Advise user
                pendingName = name;
                InvalidFilenameDialog errorDiag2 = new InvalidFilenameDialog();
                errorDiag2.show(getSupportFragmentManager(), "invalid_dir_name");
                break;
            case ILLEGAL_FILENAME:
                // Advise user
                pendingName = name;
                IllegalFilenameDialog errorDiag3 = new IllegalFilenameDialog();
                errorDiag3.show(getSupportFragmentManager(), "illegal_dir_name");
                break;
            case NOT_ENOUGH_MEMORY:
                // Advise user
                NotEnoughMemoryDialog errorDiag4 = new NotEnoughMemoryDialog();
                errorDiag4.show(getSupportFragmentManager(), "not_enough_memory");
                break;
            default:
                // Unhandled
                UnknownErrorDialog errorDiag5 = new UnknownErrorDialog();
                errorDiag5.show(getSupportFragmentManager(), "unknown_error");
        }
    }

    public void deleteItems() {
        BaseFileFragment srcFragment;
        if (currentTab == 0) {
            // USB device listing
            srcFragment = (BaseFileFragment) tab0Fragment;
        } else {
            // Local listing
            srcFragment = tab1Fragment;
        }
        // The model's mode is set before the task starts, so the task runs with DELETE in place.
        srcFragment.model.setMode(ActionMode.DELETE);
        new FileDeleteTask(this, null).execute(srcFragment);
    }

    public void pasteItems() {
        ((BaseFileFragment) tab0Fragment).model.setMode(ActionMode.PASTE);
        tab1Fragment.model.setMode(ActionMode.PASTE);
        // selectedTab decides direction: 0 copies from the USB tab to the local tab, anything else
        // copies the other way.
        if (selectedTab == 0) new CopyTask(this, null).execute((BaseFileFragment) tab0Fragment, tab1Fragment);
        else new CopyTask(this, null).execute(tab1Fragment, (BaseFileFragment) tab0Fragment);
    }

    public void disconnectUsb() {
        // Does nothing unless a volume is mounted, so repeated calls are harmless.
        if (mountPending) {
            // The action bar is closed before the listing fragment it belongs to is removed.
            finishActionMode();
            fragmentManager.beginTransaction().remove(tab0Fragment).commit();
            tab0Fragment = new UsbFragment();
            noDevice = true;
            mountPending = false;
            pagerAdapter.notifyDataSetChanged();
            TextView memoryInfo = (TextView) findViewById(R.id.tab0_memory);
            memoryInfo.setText(getString(R.string.tab_usb_nodev));
            // The device is closed only after the tab and label have switched to the no-device
            // state.
            usbDevice.close();
            if (httpServer != null) {
                httpServer.stop();
                httpServer = null;
            }
        }
    }

    /**
     * Click handler that asks permission for an attached USB device; the answer comes back through
     * usbPermissionIntent.
     */
    public void usbConnection(View target) {
        // Detect USB over OTG
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            // Each failure path, whether no service, no map or an empty map, sets ERROR_01 and
            // shows it immediately.
            HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
            if (deviceMap != null) {
                Collection<UsbDevice> deviceCollection = deviceMap.values();
                Iterator<UsbDevice> deviceIterator = deviceCollection.iterator();
                // Only one device is requested; HashMap iteration order is unspecified, so with
                // several attached devices which one is chosen is not fixed.
                if (deviceIterator.hasNext()) {
                    UsbDevice usbDevice = deviceIterator.next();
                    usbManager.requestPermission(usbDevice, usbPermissionIntent);
                } else {
                    usbError = UsbError.ERROR_01;
                    showUsbError();
                }
            } else {
                usbError = UsbError.ERROR_01;
                showUsbError();
            }
        } else {
            usbError = UsbError.ERROR_01;
            showUsbError();
        }
    }

    /**
     * partitionNumber is passed to selectLun, after which only the first entry of the partition
     * table is mounted.
     */
    public void mountVolume(int partitionNumber) {
        usbDevice.selectLun(partitionNumber);
        PartitionTable partitionTable = new PartitionTable(usbDevice);
        if (partitionTable.isBootable() == true) {
            // Unless the table is bootable, the mount stops with ERROR_06; only partition 0 is
            // considered.
            Partition partition = partitionTable.getPartitions()[0];
            volumeFsType = partition.type;
            if (partition.type == FileSystemType.FAT32) {
                fileSystems[0] = new Fat32FileSystem(usbDevice, partition);
                // A FAT32 model that fails isValid is dropped again and the code is set to
                // ERROR_08.
                if (fileSystems[0].isValid()) {
                    ntfsMode = false;
                    mountPending = true;
                } else {
                    fileSystems[0] = null;
                    usbError = UsbError.ERROR_08;
                }
            } else if (partition.type == FileSystemType.NTFS) {
                fileSystems[0] = new NtfsFileSystem(usbDevice, partition);
                // NTFS mounts set ntfsMode so memory display switches to read-only; an invalid
                // volume gives ERROR_09.
                if (fileSystems[0].isValid()) {
                    ntfsMode = true;
                    mountPending = true;
                } else {
                    fileSystems[0] = null;
                    usbError = UsbError.ERROR_09;
                }
            } else {
                // Any other type gives ERROR_07 and leaves fileSystems[0] untouched.
                usbError = UsbError.ERROR_07;
            }
        } else usbError = UsbError.ERROR_06;
    }

    /**
     * Header checkbox handler: checking selects every entry, unchecking clears the selection and
     * closes the bar.
     */
    public void headerCheckBoxClick(View clickedBox) {
        CheckBox checkBox = (CheckBox) clickedBox;
        BaseFileFragment srcFragment;
        if (currentTab == 0) {
            // USB device listing
            srcFragment = (BaseFileFragment) tab0Fragment;
        } else {
            // Local listing
            srcFragment = tab1Fragment;
        }
        if (checkBox.isChecked()) {
            srcFragment.model.selectAll();
            // An empty folder selects nothing, so the box is unchecked again and no bar is
            // started.
            if (srcFragment.model.isNothingSelected() == false) {
                startActionMode();
                updateSelectionTitle(srcFragment.model.getSelectionCount());
            } else checkBox.setChecked(false);
        } else {
            srcFragment.model.clearSelection();
            finishActionMode();
        }
        ((BaseAdapter) srcFragment.getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Header return handler that moves the active tab's listing up one folder and restores the
     * header and scroll state.
     */
    public void headerClick(View clickedArea) {
        BaseFileFragment srcFragment;
        if (currentTab == 0) {
            // USB device listing
            srcFragment = (BaseFileFragment) tab0Fragment;
        } else {
            // Local listing
            srcFragment = tab1Fragment;
        }
        // At the root the click does nothing.
        if (srcFragment.model.isAtRoot() == false) {
            srcFragment.model.navigateUp();
            srcFragment.model.refresh();
            if (srcFragment.model.isAtRoot()) {
                Resources moduleResources = clickedArea.getResources();
                Drawable usbIcon = moduleResources.getDrawable(R.drawable.ic_root);
                // Header views are found through clickedArea's parent, so the clicked view must
                // sit directly in the header layout.
                ImageView returnIcon = (ImageView) ((View) clickedArea.getParent()).findViewById(R.id.listheader_return_icon);
                returnIcon.setImageDrawable(usbIcon);
            }
            CheckBox selectionBox = (CheckBox) ((View) clickedArea.getParent()).findViewById(R.id.listheader_checkbox);
            selectionBox.setChecked(false);
            // In copy mode on the tab that is not the selection's source, the bar survives so the
            // copy selection stays alive while browsing the destination.
            if ((!copyMode) || (currentTab == selectedTab)) finishActionMode();
            TextView currentProcessingPath = (TextView) ((View) clickedArea.getParent()).findViewById(R.id.listheader_path);
            currentProcessingPath.setText(srcFragment.model.getCurrentPath());
            ((BaseAdapter) srcFragment.getListAdapter()).notifyDataSetChanged();
            // selectedPositions is used as a stack: its last entry becomes the list selection and
            // is then removed.
            if (srcFragment.selectedPositions.isEmpty() == false) {
                // Restore the previous list position
                srcFragment.getListView().setSelection((Integer) srcFragment.selectedPositions.get(srcFragment.selectedPositions.size() - 1));
                srcFragment.selectedPositions.remove(srcFragment.selectedPositions.size() - 1);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // keepFsOpen turns back into a plain move to the background.
        if (keepFsOpen == false) {
            BaseFileFragment srcFragment = null;
            // On the USB tab, navigation applies only with a mounted volume; otherwise srcFragment
            // stays null.
            if (currentTab == 0) {
                // USB device listing
                if (mountPending) srcFragment = (BaseFileFragment) tab0Fragment;
            } else {
                // Local listing
                srcFragment = tab1Fragment;
            }
            // Emulate return click
            if (srcFragment != null && srcFragment.model.isAtRoot() == false) {
                srcFragment.model.navigateUp();
                srcFragment.model.refresh();
                // The list view stands in for the clicked header area, so the header views must
                // share its parent.
                View clickedArea = srcFragment.getListView();
                if (srcFragment.model.isAtRoot()) {
                    Resources moduleResources = clickedArea.getResources();
                    Drawable usbIcon = moduleResources.getDrawable(R.drawable.ic_root);
                    ImageView returnIcon = (ImageView) ((View) clickedArea.getParent()).findViewById(R.id.listheader_return_icon);
                    returnIcon.setImageDrawable(usbIcon);
                }
                CheckBox selectionBox = (CheckBox) ((View) clickedArea.getParent()).findViewById(R.id.listheader_checkbox);
                selectionBox.setChecked(false);
                if ((!copyMode) || (currentTab == selectedTab)) finishActionMode();
                TextView currentProcessingPath = (TextView) ((View) clickedArea.getParent()).findViewById(R.id.listheader_path);
                currentProcessingPath.setText(srcFragment.model.getCurrentPath());
                ((BaseAdapter) srcFragment.getListAdapter()).notifyDataSetChanged();
                if (srcFragment.selectedPositions.isEmpty() == false) {
                    // Restore the previous list position
                    srcFragment.getListView().setSelection((Integer) srcFragment.selectedPositions.get(srcFragment.selectedPositions.size() - 1));
                    srcFragment.selectedPositions.remove(srcFragment.selectedPositions.size() - 1);
                }
            } else moveTaskToBack(true);
        } else moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Initialize tab underlines
        tabUnderlines = new View[2];
        tabUnderlines[0] = findViewById(R.id.tab0_underline);
        tabUnderlines[1] = findViewById(R.id.tab1_underline);
        // Initialize title TextViews
        tabTitles = new TextView[2];
        tabTitles[0] = (TextView) findViewById(R.id.tab0_title);
        tabTitles[1] = (TextView) findViewById(R.id.tab1_title);
        // Initialize memory usage TextViews
        tabMemoryViews = new TextView[2];
        tabMemoryViews[0] = (TextView) findViewById(R.id.tab0_memory);
        tabMemoryViews[1] = (TextView) findViewById(R.id.tab1_memory);
        // Initialize units of memory usage
        unitNames = new String[5];
        unitNames[0] = getString(R.string.tab_memory_B);
        unitNames[1] = getString(R.string.tab_memory_KB);
        unitNames[2] = getString(R.string.tab_memory_MB);
        unitNames[3] = getString(R.string.tab_memory_GB);
        unitNames[4] = getString(R.string.tab_memory_TB);
        // Initialize flags
        currentTab = 0;
        selectedTab = 0;
        noDevice = false;
        modeChanged = false;
        copyMode = false;
        mountPending = false;
        tabLocked = new boolean[2];
        tabLocked[0] = false;
        tabLocked[1] = false;
        disconnectPending = false;
        smpActive = false;
        httpServer = null;
        keepFsOpen = false;
        // Initialize file systems
        fileSystems = new FileManagerModel[2];
        // Toolbar options default values
        SharedPreferences sharedPref = getSharedPreferences("nuofmPrefFile", Context.MODE_PRIVATE);
        advancedMode = sharedPref.getBoolean("advancedMode", false);
        // PagerAdapter initialization
        if (pagerAdapter == null) pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
        // ViewPager initialization
        if (pager == null) {
            pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);
            pager.setOnPageChangeListener(new TabChangeListener(this));
        }
        // Reset the USB tab to the no-device view
        if (tab0Fragment instanceof Fat32ListFragment || tab0Fragment instanceof NtfsListFragment) {
            fragmentManager.beginTransaction().remove(tab0Fragment).commit();
            tab0Fragment = new UsbFragment();
            noDevice = true;
            mountPending = false;
            pagerAdapter.notifyDataSetChanged();
            tabMemoryViews[0].setText(getString(R.string.tab_usb_nodev));
        }
        // USB permission listener
        usbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.renvavia.nexususbotgfilemanager.USB_PERMISSION"), 0);
        IntentFilter permissionFilter = new IntentFilter("com.renvavia.nexususbotgfilemanager.USB_PERMISSION");
        registerReceiver(usbPermissionReceiver, permissionFilter);
        // USB detach listener
        IntentFilter detachFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbDetachReceiver, detachFilter);
        // SMP keep listener
        IntentFilter keepFilter = new IntentFilter("com.renvavia.simplemusicplayer.USB_KEEP");
        registerReceiver(smpKeepReceiver, keepFilter);
        // SMP playlist deleted listener
        IntentFilter playlistDeletedFilter = new IntentFilter("com.renvavia.simplemusicplayer.USB_PL_DELETED");
        registerReceiver(smpDeletedReceiver, playlistDeletedFilter);
        // SMP detection
        detectSmp();
        // Warn user: SMP not installed
        if ((!smpInstalled) && (!sharedPref.getBoolean("smpNotInstalledDoNoShow", false))) {
            new SmpNotInstalledDialog().show(getSupportFragmentManager(), "smp_not_installed");
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, and its menu is built by onCreateOptionsMenu.
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Modify menu availability
        if (advancedMode) menu.findItem(R.id.action_advanced).setTitle(R.string.action_normal);
        // The install item is hidden once a player package has been detected.
        if (smpInstalled) menu.findItem(R.id.action_smp_install).setVisible(false); 
        // Return
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_disconnect:
                // Ignored while tab 0 is locked.
                if (!tabLocked[0]) disconnectUsb();
                return true;
            case R.id.action_add_dir:
                if (!tabLocked[currentTab]) {
                    // Folders cannot be created at the local root, or on the USB tab with nothing
                    // mounted; each case shows its own dialog.
                    if ((currentTab == 1) && (tab1Fragment.model.isAtRoot())) {
                        new NoDirDialog().show(getSupportFragmentManager(), "no_dir");
                        return true;
                    }
                    if ((currentTab == 0) && (!mountPending)) {
                        new NoDeviceDialog().show(getSupportFragmentManager(), "nodev_error");
                        return true;
                    }
                    new CreateDirDialog().show(getSupportFragmentManager(), "create_dir");
                }
                return true;
            case R.id.action_advanced:
                // The old local fragment is removed before a new one of the other kind replaces
                // it, and the adapter is notified so the pager shows it.
                if (advancedMode == false) {
                    // Switch to ExtendedPageFragment
                    fragmentManager.beginTransaction().remove(tab1Fragment).commit();
                    tab1Fragment = new ExtendedPageFragment();
                    modeChanged = true;
                    pagerAdapter.notifyDataSetChanged();
                    // Set menu item to "Normal"
                    advancedMode = true;
                    item.setTitle(R.string.action_normal);
                } else {
                    // Switch to PublicFolderFragment
                    fragmentManager.beginTransaction().remove(tab1Fragment).commit();
                    tab1Fragment = new PublicFolderFragment();
                    modeChanged = true;
                    pagerAdapter.notifyDataSetChanged();
                    // Set menu item to "Advanced"
                    advancedMode = false;
                    item.setTitle(R.string.action_advanced);
                }
                // Save new settings
                SharedPreferences        sharedPref   = getSharedPreferences("nuofmPrefFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor       = sharedPref.edit();
                editor.putBoolean("advancedMode", advancedMode);
                // apply writes the preference in the background; the in-memory flag is already
                // updated.
                editor.apply();
                return true;
            case R.id.action_smp_install:
                new SmpMenuInstallDialog().show(getSupportFragmentManager(), "smp_menu_install");
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // resumed tracks whether the activity is between onResume and onPause.
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        // The receivers registered in onCreate
        unregisterReceiver(usbPermissionReceiver);
        unregisterReceiver(usbDetachReceiver);
        unregisterReceiver(smpKeepReceiver);
        unregisterReceiver(smpDeletedReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 is the one used by both askForWritePermission and onResume.
        if (requestCode == 0) {
            // An empty grantResults, as when the request is cancelled, counts as a denial and
            // shows the banner.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hideNoWritePermission();
            } else {
                showNoWritePermission();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // After a denial the banner asks again on a tap: asking here would re-prompt on every resume
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && findViewById(R.id.nowritepermission_view).getVisibility() != View.VISIBLE) {
            // Same explanation-then-request sequence as askForWritePermission, run only while the
            // banner is not showing.
            if (CompatUtil.hasPermissionCompat(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                WritePermissionDialog permissionDialog = new WritePermissionDialog();
                permissionDialog.show(getSupportFragmentManager(), "write_perm_diag");
            }
            CompatUtil.requestPermissionsCompat(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 0);
        }
        // The flag is cleared before disconnectUsb runs, so a deferred disconnect happens at most
        // once per request.
        if (disconnectPending) {
            disconnectPending = false;
            disconnectUsb();
        }
        // The HTTP server is kept only while keepFsOpen is set.
        if ((keepFsOpen == false) && (httpServer != null)) {
            httpServer.stop();
            httpServer = null;
        }
        if (tempFile != null) {
            // The delete result is not checked, and the reference is cleared either way.
            tempFile.delete();
            tempFile = null;
        }
    }
}
