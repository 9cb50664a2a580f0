package unnamed;

/**
 * Type of the tasks' second constructor argument; callers pass null.
 */
public class MainActivityAccess {
}
