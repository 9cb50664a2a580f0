package unnamed;

import android.view.View;
import android.support.v4.app.ListFragment;

import com.renvavia.nexususbotgfilemanager.MainActivity;

import java.util.List;

/**
 * Shared state for the file list fragments. The model stays null until a subclass assigns one.
 */
public abstract class BaseFileFragment extends ListFragment {
	public FileManagerModel model = null;
	public View view;
	MainActivity activity;
	/**
	 * Null here; Fat32ListFragment creates the list only when a model is present.
	 */
	public List selectedPositions;
	
	public BaseFileFragment() {
	}
}
