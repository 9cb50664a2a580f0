/*
 * Supplies the two pages of a pager for MainActivity and keeps each page's fragment in the
 * activity's tab0Fragment and tab1Fragment fields, so that getItem reuses them instead of building
 * new ones. getItemPosition compares a page the pager already holds with those fields. It tells
 * the pager to rebuild that page when the activity has put a different kind of fragment there. On
 * the way it clears the activity's noDevice or modeChanged flag.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.renvavia.nexususbotgfilemanager.MainActivity;

public class MainPagerAdapter extends FragmentStatePagerAdapter
{
    final MainActivity activity;

    public MainPagerAdapter(MainActivity activity, FragmentManager fm)
    {
        super(fm);
        this.activity = activity;
        // The constructor also gives the activity the fragment manager that this adapter was built
        // with.
        activity.fragmentManager = fm;
    }

    @Override
    public int getItemPosition (Object object)
    {
        // -2 is PagerAdapter.POSITION_NONE, which makes the pager drop the page and call getItem
        // again. -1 is POSITION_UNCHANGED, which keeps the page. For example, if the held page is
        // a UsbFragment and tab0Fragment is now a Fat32ListFragment, the result is -2 and page 0
        // is rebuilt.
        int result = -2;
        // Because && binds tighter than ||, this matches a USB page being replaced by a FAT32 or
        // NTFS list, or either list being replaced by a USB page.
        if (((object instanceof UsbFragment) &&
            ((activity.tab0Fragment instanceof Fat32ListFragment) ||
            (activity.tab0Fragment instanceof NtfsListFragment))) ||
            (((object instanceof Fat32ListFragment) ||
                    (object instanceof NtfsListFragment))) &&
                    (activity.tab0Fragment instanceof UsbFragment))
            activity.noDevice = false;
        else if (((object instanceof PublicFolderFragment) &&
            (activity.tab1Fragment instanceof ExtendedPageFragment))||
            ((object instanceof ExtendedPageFragment) &&
                    (activity.tab1Fragment instanceof PublicFolderFragment)))
            activity.modeChanged = false;
        else
            result = -1;
        return result;

    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment;
        // Only position 1 is tab 1, and every other position falls through to tab 0.
        if (position == 1)
        {
            // advancedMode is read only while the field is null, so an existing tab 1 fragment is
            // returned unchanged whatever the mode.
            if (activity.tab1Fragment == null)
                if (activity.advancedMode)
                    activity.tab1Fragment = new ExtendedPageFragment();
                else
                    activity.tab1Fragment = new PublicFolderFragment();
            fragment = activity.tab1Fragment;
        }
        else
        {
            if (activity.tab0Fragment == null)
                activity.tab0Fragment = new UsbFragment();
            fragment = activity.tab0Fragment;
        }

        return fragment;
    }

    @Override
    public int getCount()
    {
        // The count is fixed, which is why getItem only has to handle positions 0 and 1.
        return 2;
    }
}
