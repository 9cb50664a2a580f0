package unnamed;

/**
 * DELETE keeps clearSelection from clearing, COPY is set by copySelected, and PASTE keeps
 * clearCopied from clearing copied marks.
 */
public enum ActionMode {
    NORMAL,
    DELETE,
    COPY,
    PASTE
}
