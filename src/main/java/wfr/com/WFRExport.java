package wfr.com;

import java.io.PrintWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.List;

import unnamed.a;

import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.Settings;

/**
 * This class is used to provide export functionalities on {@link WFRForm} elements.
 */
public class WFRExport {
	
	//Connection used in export
	private DBConnection connection;
	
	//Writer where to write the output of export functions
	private PrintWriter writer;
	
	/**
	 * Creates a new export object with give writer
	 * @param con Connection used in export
	 * @param writer Writer where to write the output buffer
	 */
	public WFRExport(DBConnection con, Writer writer){
		this.writer = new PrintWriter(writer);
		this.connection = con;
	}
	
	/**
	 * Prepares data for an XML export
	 * @param form {@link WFRForm} The form to use
	 * @param cachedResultSet {@link CachedResultSet} Data to export
	 * @param metaData {@link List}&lt;{@link WFRMetaData}&gt; A list of meta data to use
	 * @throws Exception
	 */
	public void exportToXml(WFRForm form, ResultSet cachedResultSet, List<WFRMetaData> metaData) throws Exception {
		ResultSet rs = null;
		try {
			rs = connection.getResultSet(((CachedResultSet)cachedResultSet).getSQL(), ((CachedResultSet)cachedResultSet).getParams());
			writer.println(a.a("") + Settings.CHARSET + a.a(""));
			writer.println(a.a(""));
			while (rs.next()) {
				writer.println(a.a(""));
				for (int i = 0, size = metaData.size(); i < size; i++) {
					WFRMetaData meta = metaData.get(i);
					if (meta.getGridShow()) {
						writer.println(a.a("") + meta.getField() + a.a("") + getCheckNull(meta, rs.getString(meta.getField())) + a.a("") + meta.getField() + a.a(""));
					}
				}
				writer.println(a.a(""));
			}
			writer.println(a.a(""));
		}
		finally{
			DBConnection.close(rs);
		}
	}
	
	/**
	 * Prepares data for a simple HTML export
	 * 
	 * @param form {@link WFRForm} The form to use
	 * @param cachedResultSet {@link CachedResultSet} Data to export
	 * @param metaData {@link List}&lt;{@link WFRMetaData}&gt; A list of meta data to use
	 * @throws Exception
	 */
	public void exportSimpleHtml(WFRForm form, ResultSet cachedResultSet, List<WFRMetaData> metaData) throws Exception {
		ResultSet rs = null;
		int rec = 0;
		try {
			rs = connection.getResultSet(((CachedResultSet)cachedResultSet).getSQL(), ((CachedResultSet)cachedResultSet).getParams());
			writer.println(a.a(""));
			for (int i = 0, size = metaData.size(); i < size; i++) {
				WFRMetaData meta = metaData.get(i);
				if (meta.getGridShow()) {
					writer.println(a.a("") + Functions.stringToHTMLString(Functions.translate(meta.getDescription(), form, form.getSystem().getApplicationResources())) + a.a(""));
				}
			}
			writer.println(a.a(""));
			while (rs.next()) {
				rec++;
				writer.println(a.a(""));
				for (int i = 0, size = metaData.size(); i < size; i++) {
					WFRMetaData meta = metaData.get(i);
					if (meta.getGridShow()) {
						//Alternate the cell style on even and odd rows
						if (rec % 2 == 0) {
							writer.println(a.a(""));
						}
						else {
							writer.println(a.a(""));
						}
						writer.println(Functions.stringToHTMLString(getCheckNull(meta, rs.getString(meta.getField()))) + a.a(""));
					}
				}
			}
			writer.println(a.a(""));
			writer.println(a.a(""));
		}
		finally{
			DBConnection.close(rs);
		}
	}
	
	/**
	 * Prepares data for a delimited TEXT export
	 * 
	 * @param form {@link WFRForm} The form to use
	 * @param cachedResultSet {@link CachedResultSet} Data to export
	 * @param metaData {@link List}&lt;{@link WFRMetaData}&gt; A list of meta data to use
	 * @throws Exception
	 */
	public void exportToText(WFRForm form, ResultSet cachedResultSet, List<WFRMetaData> metaData) throws Exception {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		
		for (int i = 0, size = metaData.size(); i < size; i++) {
			WFRMetaData meta = metaData.get(i);
			if (meta.getGridShow()) {
				if (!first) {
					sb.append(a.a(""));
				}
				first = false;
				sb.append(a.a("")).append(Functions.translate(meta.getDescription(), form, form.getSystem().getApplicationResources())).append(a.a(""));
			}
		}

		ResultSet rs = null;
		try {
			rs = connection.getResultSet(((CachedResultSet)cachedResultSet).getSQL(), ((CachedResultSet)cachedResultSet).getParams());
			
			while (rs.next()) {
				first = true;
				sb.append("\n");
				for (int i = 0, size = metaData.size(); i < size; i++) {
					WFRMetaData meta = metaData.get(i);
					if (meta.getGridShow()) {
						if (!first) {
							sb.append(a.a(""));
						}
						first = false;
						//Non numeric values are enclosed in a text delimiter
						String textdelimiter = "";
						if (!meta.isNumeric()) {
							textdelimiter = a.a("");
						}
						
						sb.append(textdelimiter).append(getCheckNull(meta, rs.getString(meta.getField()))).append(textdelimiter);
					}
				}
			}
		}
		finally{
			DBConnection.close(rs);
		}
		
		this.writer.print(sb.toString());
	}
	
	/**
	 * Prepares data for an HTML page export
	 * 
	 * @param form {@link WFRForm} The form to use
	 * @param cachedResultSet {@link CachedResultSet} Data to export
	 * @param metaData {@link List}&lt;{@link WFRMetaData}&gt; A list of meta data to use
	 * @throws Exception
	 */
	public void exportToHtml(WFRForm form, ResultSet cachedResultSet, List<WFRMetaData> metaData) throws Exception {
		//Initialize resources
		Resources res = form.getSystem().getResources();
		
		double width = 0;
		int totalWidth = 0;
		int totalColumns = 0;
		double percentWidth = 0;
		
		//Calculate columns number and total width
		for (int i = 0, size = metaData.size(); i < size; i++) {
			WFRMetaData meta = metaData.get(i);
			//Check if show grid
			if (meta.getGridShow()) {
				//Increase total width
				totalWidth += meta.getGridWidth();
				//Increase columns number
				totalColumns++;
			}
		}
		//Write the beginning of the HTML page
		writer.println(a.a(""));
		writer.println(a.a(""));
		writer.println(a.a("") + form.getDescription() + a.a(""));
		writer.println(a.a(""));
		writer.println(a.a(""));
		String title = "";
		if ((title = form.getSystem().getEntityName()) != null) {
			title = Functions.translate(form.getSystem().getEntityName(), form, form.getSystem().getApplicationResources());
		}
		if (title == null) {
			title = "";
		}
		writer.println(a.a(""));
		writer.println(a.a("") + title + a.a(""));
		writer.println(a.a("") + form.getSystem().getDescription());
		writer.println(a.a("") + res.getString(ExceptionMessage.LABEL_LISTING) + a.a(""));
		writer.println(a.a("") + form.getDescription() + a.a(""));
		writer.println(a.a(""));
		
		//Write the header of the table
		writer.println(a.a("") + totalColumns + a.a(""));
		writer.println(a.a(""));
		//Iterate on columns and write the headers
		for (int i = 0, size = metaData.size(); i < size; i++) {
			WFRMetaData meta = metaData.get(i);
			//Check if show grid
			if (meta.getGridShow()) {
				//Calculate the width percentage of given column
				width = meta.getGridWidth();
				percentWidth = width / totalWidth * 100.0;
				writer.println(a.a("") + (int)percentWidth + a.a(""));
				//Compose the string header
				writer.println(Functions.stringToHTMLString(Functions.translate(meta.getDescription(), form, form.getSystem().getApplicationResources())) + a.a(""));
			}
		}
		writer.println(a.a(""));
		
		//Write table header cell for records count
		writer.println(a.a("") + totalColumns + a.a(""));
		//Records count
		int rec = 0;
		ResultSet rs = null;
		try {
			rs = connection.getResultSet(((CachedResultSet)cachedResultSet).getSQL(), ((CachedResultSet)cachedResultSet).getParams());
			while (rs.next()) {
				rec++;
				//Write the row
				writer.println(a.a(""));
				//Iterate on columns
				for (int i = 0, size = metaData.size(); i < size; i++) {
					WFRMetaData meta = metaData.get(i);
					//Check if show grid
					if (meta.getGridShow()) {
						//Write the colum data
						writer.println(a.a("") + Functions.stringToHTMLString(getCheckNull(meta, rs.getString(meta.getField()))) + a.a(""));
					}
				}
			}
			writer.println(a.a(""));
			writer.println(a.a("") + totalColumns + a.a(""));
			writer.println(a.a("") + totalColumns + a.a("") + res.getString(ExceptionMessage.INFO_TOTAL_RECORDS) + a.a("") + rec + a.a(""));
			writer.println(a.a(""));
			writer.println(a.a(""));
			writer.println(a.a(""));
		}
		finally 
		{
			DBConnection.close(rs);
		}
	}

	
	/**
	 * Returns the masked value of given column only if this is not null or blank
	 * @param meta meta data from which to find the value
	 * @param stringValue value of the field to mask
	 * @return the masked value of the field if the latter one is not blank, empty string otherwise
	 */
	public String getCheckNull(WFRMetaData meta, String stringValue) { 
		String ret = "";
		try {
			if (stringValue != null && stringValue.trim().length() > 0) {
				ret = meta.getDataField().getDataType().getMaskedValue(stringValue);
			}
		}
		catch (Exception e) 
		{
			//Values that cannot be masked are exported as empty strings
		}
		return ret;
	}
}
