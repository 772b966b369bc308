package wfr.sys;

/**
 * Modes of a form's result set (ResultSetProperties.getMode()) and the ways it is
 * brought back when its updates are cancelled (ResultSetProperties.getRefreshMode()).
 */
public interface ResultSetModes {
    public static final int MODE_BROWSE = 0;
    public static final int MODE_EDIT = 1;
    public static final int MODE_INSERT = 2;

    /** restores the values of the current row */
    public static final int REFRESH_CANCEL = 0;
    /** reads the current row again */
    public static final int REFRESH_ROW = 1;
    /** reads the whole result set again */
    public static final int REFRESH_ALL = 2;
    /** goes back to the current row, the changes stay in the cache */
    public static final int REFRESH_CACHED = 3;
}
