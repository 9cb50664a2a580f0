/*
 * Restyles the tab headers when the pager changes page and keeps MainActivity.currentTab in step.
 * The new tab is highlighted before the old one, read from currentTab, is dimmed, so currentTab
 * must be updated last.
 */
package unnamed;

import android.view.View;
import android.support.v4.view.ViewPager;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

public class TabChangeListener extends ViewPager.SimpleOnPageChangeListener {

	final MainActivity activity;
	
	public TabChangeListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
    public void onPageSelected(int pos) {
		activity.tabUnderlines[pos].setVisibility(View.VISIBLE);
		activity.tabUnderlines[MainActivity.currentTab].setVisibility(View.INVISIBLE);
		activity.tabTitles[pos].setTextColor(activity.getResources().getColor(R.color.primary_text_default_material_dark));
		activity.tabTitles[MainActivity.currentTab].setTextColor(activity.getResources().getColor(R.color.primary_text_disabled_material_dark));
		activity.tabMemoryViews[pos].setTextColor(activity.getResources().getColor(R.color.secondary_text_default_material_dark));
		activity.tabMemoryViews[MainActivity.currentTab].setTextColor(activity.getResources().getColor(R.color.secondary_text_disabled_material_dark));

		// ActionMode beenden, sofern nicht im Einfügemodus
		if(!activity.copyMode) {
			// In copy mode the action mode stays open, so the copied selection can be pasted on
			// the new tab.
			activity.finishActionMode();
		}
		
		MainActivity.currentTab = pos;
    }

}
