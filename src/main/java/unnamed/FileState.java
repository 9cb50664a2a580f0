/*
 * Groups a File with three boolean flags; it holds no logic.
 */
package unnamed;

import java.io.File;

class FileState {
    File file;
    boolean selected;
    boolean copied;
    boolean isMedia;
}
