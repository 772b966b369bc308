/*
 * Stores the current value of one form field as the user's default. The form's result set is
 * fetched. The field's JDBC type, type name and scale choose how the value becomes text. The
 * result goes to WFRDefaultValue along with the user's default-values map and the system code. Any
 * failure is logged and swallowed.
 */
package wfr.web.actions;

import java.sql.ResultSet;
import java.sql.Types;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRDefaultValue;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.web.Action;

public class SaveFieldDefaultValueAction extends Action {

	private static final long serialVersionUID = -3069573140039786544L;
	private static final Logger logger = Logger.getLogger(SaveFieldDefaultValueAction.class);

	@Override
	protected void execute() throws Exception {

		try {
			String formCode = Functions.fromISOtoBASE(request.getParameter(a.a("")));
			String field = request.getParameter(a.a(""));
			Object value = null;

			ResultSet rs = data.getFormResultSet(formCode, request);

			// findColumn throws for a field that is not in the result set, and the catch below
			// logs it.
			int idx = rs.findColumn(field);
			int dataType = rs.getMetaData().getColumnType(idx);
			String type = rs.getMetaData().getColumnTypeName(idx).toUpperCase();
			int scale = rs.getMetaData().getScale(idx);

			// Dates and timestamps become their epoch milliseconds followed by a fixed suffix, but
			// only when the driver reports a non-empty type name; otherwise they fall through to
			// the later tests.
			if ((Types.DATE == dataType || Types.TIMESTAMP == dataType) && !"".equals(type)) {
				value = String.valueOf(rs.getDate(field).getTime()) + a.a("");
			} else if ((Types.DECIMAL == dataType || Types.DOUBLE == dataType || Types.NUMERIC == dataType && scale > 0
					|| Types.FLOAT == dataType || Types.REAL == dataType)) {

				// Because && binds tighter than ||, the scale test applies only to NUMERIC.
				// DECIMAL, DOUBLE, FLOAT and REAL always take this branch, while NUMERIC needs a
				// scale above zero. Example: NUMERIC(10,2) gives getDouble text plus a fixed
				// suffix, while NUMERIC(10,0) falls to getString.
				value = String.valueOf(rs.getDouble(field)) + a.a("");
			} else {
				// Every other type, including NUMERIC with scale zero, is stored as the driver's
				// string form without a suffix.
				value = rs.getString(field);
			}

			WFRDefaultValue df = new WFRDefaultValue(htmlInterface.getUser());
			df.setFieldDefaultValue(htmlInterface.getDefaultValuesMap(), system.getCode(), formCode, field, value);
		} catch (Exception e) {
			logger.error(htmlInterface.getUser(),system.getCode(),e.getMessage(),e);
		}

	}

	public SaveFieldDefaultValueAction(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		checkFormAuthorization = true;
		allowsExternalAccess = true;
		isCacheable = false;
		isInnerPrintWriter = true;
	}
}
