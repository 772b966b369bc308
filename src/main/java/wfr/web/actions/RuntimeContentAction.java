/*
 * Answers a request with one value printed as a line. A Base64-encoded query parameter is decoded,
 * and its ending picks one of two paths. One path computes an MD5 string from a column of a named
 * form's result set. The other runs the query, with an optional bind variable, and formats the
 * first column of the first row through WFRDataType. Any failure is logged and the value falls
 * back to an empty string, so a line is printed even on error.
 */
package wfr.web.actions;

import com.oreilly.servlet.Base64Decoder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRDataType;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.web.Action;

public class RuntimeContentAction extends Action {

	private static final long serialVersionUID = -6436943691105745741L;
	private static final Logger logger = Logger.getLogger(RuntimeContentAction.class);

	@Override
	protected void execute() throws Exception {
		// Starts empty so the println below still has a value when the query fails or returns no
		// row.
		String value = "";

		try {
			String query = Functions.fromISOtoBASE(request.getParameter(a.a("")));
			String key = Functions.fromISOtoBASE(request.getParameter(a.a("")));

			// Decoding follows the ISO-to-base conversion and precedes the suffix test, so the
			// test sees the decoded text.
			query = Base64Decoder.decode(query);

			if (query.endsWith(a.a(""))) {
				ResultSet rs = data
						.getFormResultSet(Functions.fromISOtoBASE(request.getParameter(a.a(""))),
								request);
				// A fixed string is appended to the column value before hashing, so the result
				// differs from the plain MD5 of the column.
				value = Functions
						.MD5AsString(rs.getString(a.a("")) + a.a(""));
			} else {

				// the first matching placeholder is replaced by a bind variable filled with the key
				boolean hasVarBind = Pattern.compile(a.a("")).matcher(query).find();
				if (hasVarBind) {
					query = query.replaceFirst(a.a(""), a.a(""));
				}
				PreparedStatement ps = data.connection().getPreparedStatement(query);

				// The key is bound only when a placeholder was replaced, so a query without one
				// runs with no parameters.
				if (hasVarBind)
					ps.setString(1, key);

				ResultSet rs = ps.executeQuery();
				// Only the first row and its first column are read; an empty result leaves value
				// empty.
				if (rs.next()) {
					// The first column's JDBC type decides the mask that getMaskedValue applies.
					WFRDataType ret = new WFRDataType(rs.getMetaData().getColumnType(1), system);
					value = rs.getString(1);
					// A SQL NULL becomes an empty string before masking.
					if (value == null)
						value = "";
					value = ret.getMaskedValue(value);
				}
			}
		} catch (Exception e) {
			logger.error(htmlInterface.getUser(), system.getCode(), e.getMessage(), e);
		}
		out.println(value);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false;
		isInnerPrintWriter = true;
	}

	public RuntimeContentAction(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
}
