/*
 * Integer priority levels passed to job Params, spaced from low to high.
 */
package unnamed;

public class JobPriority {
    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_NORMAL = 500;
    public static final int PRIORITY_HIGH = 1000;
}
