package unnamed;

/**
 * DELETE keeps clearSelection from clearing, COPY is set by deselectAll, and PASTE keeps
 * copySelection from clearing copied marks.
 */
public enum ActionMode {
    NORMAL,
    DELETE,
    COPY,
    PASTE
}
