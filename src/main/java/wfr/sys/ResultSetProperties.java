package wfr.sys;

import java.sql.ResultSet;

import wfr.database.DBConnection;

/**
 * State that WFRData keeps for each result set it opens for a form or an object:
 * its mode (browse, edit, insert), how it is refreshed on cancel, and the filter
 * and master-detail link it was opened with.
 */
public class ResultSetProperties implements ResultSetModes {
    private DBConnection connection;
    private ResultSet rs;
    private int mode = MODE_BROWSE;
    private int refreshMode = REFRESH_CANCEL;
    private Criteria filter;
    private Criteria link;

    public ResultSetProperties(DBConnection connection, ResultSet rs) {
        this.connection = connection;
        this.rs = rs;
    }

    public ResultSet getResultSet() {
        return rs;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isInEditMode() {
        return mode == MODE_EDIT;
    }

    public boolean isInIncludeMode() {
        return mode == MODE_INSERT;
    }

    public int getRefreshMode() {
        return refreshMode;
    }

    public void setRefreshMode(int refreshMode) {
        this.refreshMode = refreshMode;
    }

    public Criteria getFilter() {
        return filter;
    }

    public void setFilter(Criteria filter) {
        this.filter = filter;
    }

    public Criteria getLink() {
        return link;
    }

    public void setLink(Criteria link) {
        this.link = link;
    }

    public void close() {
        connection.syncClose(rs);
    }
}
