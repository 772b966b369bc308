package wfr.sys;

import java.sql.ResultSet;

/**
 * Which moves the navigation bar of a form allows from the current row of its result set.
 */
public class WFRNavigation {

	private boolean first;
	private boolean prev;
	private boolean next;
	private boolean last;

	public WFRNavigation(ResultSet rs, WFRData data) throws Exception {
		if (rs != null && !data.isInInsert(rs) && data.hasData(rs)) {
			prev = first = !rs.isFirst();
			next = last = !rs.isLast();
		}
	}

	public boolean hasFirst() {
		return first;
	}

	public boolean hasPrev() {
		return prev;
	}

	public boolean hasNext() {
		return next;
	}

	public boolean hasLast() {
		return last;
	}
}
