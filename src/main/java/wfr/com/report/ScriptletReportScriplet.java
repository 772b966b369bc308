/*
 * A JasperReports scriptlet that report expressions call for two jobs: running SQL on a connection
 * taken from a report parameter, and formatting values with Variant masks. getResultSet and
 * getString share resultSetMap, so each distinct query runs once, moves to its first row and is
 * reused by later calls with the same SQL. getBinaryStream copies a column's bytes into memory,
 * caches the copy in streamMap and rewinds it on repeat calls. Each masked getter wraps its value
 * in a Variant and hands it, with a type code, to getMasked.
 */
package wfr.com.report;

import com.borland.dx.dataset.Variant;
import com.borland.dx.text.VariantFormatStr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

import unnamed.a;

public class ScriptletReportScriplet extends JRDefaultScriptlet {

  /**
   * Keyed by the SQL hash code joined with the column name. For example, hash 12345 and column
   * FOTO give "12345FOTO". Values are in-memory copies, so the database stream is read only once
   * per key.
   */
  private final Map<String,InputStream> streamMap = new HashMap<String,InputStream>();
  /**
   * Keyed by the exact SQL text. Entries stay open and sit on their first row for the life of this
   * scriptlet.
   */
  private final Map<String,ResultSet> resultSetMap = new HashMap<String,ResultSet>();

  // Result sets are cached per query, for the report this scriptlet fills, and positioned on the first row
  private ResultSet getResultSet(String sql) throws JRScriptletException{
    ResultSet resultSet = null;
    try {
      resultSet = resultSetMap.get(sql);
      if(resultSet == null) {
          resultSet = ((Connection)getParameterValue(a.a(""))).createStatement(
                 ResultSet.TYPE_FORWARD_ONLY,
                 ResultSet.CONCUR_READ_ONLY).executeQuery(sql);
          // The result of next() is not checked. If the query returns no rows, later column reads
          // throw SQLException, which callers get as JRScriptletException.
          resultSet.next();
          resultSetMap.put(sql,resultSet);
      }
    }
    catch (SQLException e) {
      throw new JRScriptletException(e.getMessage());
    }
    return resultSet;
  }

  public InputStream getBinaryStream(String sql, String colName) throws JRScriptletException {
    InputStream result = null;
    ByteArrayOutputStream baos;
    try {
      result = streamMap.get(sql.hashCode() + colName);
      if(result == null) {
        baos = new ByteArrayOutputStream();
        result = getResultSet(sql).getBinaryStream(colName);
        // Copies one byte at a time until read() returns -1, which drains the whole column value
        // into baos.
        int b = result.read();
        while(b != -1) {
          baos.write(b);
          b = result.read();
        }
        result = new ByteArrayInputStream(baos.toByteArray());
        streamMap.put(sql.hashCode() + colName, result);
        // Marks position 0, so the reset below rewinds to the start. Each later caller then gets
        // all the bytes, not only what is left after an earlier read.
        result.mark(result.available());
      }
      else{
        // A cached stream may already have been read by an earlier report element, so it is
        // rewound before being returned again.
        result.reset();
      }
    }
    catch (SQLException e) {
      throw new JRScriptletException(e.getMessage());
    }
    catch (IOException e) {
      throw new JRScriptletException(e.getMessage());
    }
    return result;
  }

  public String getDateMasked(java.sql.Date value, String mask){
    //Ajusta mascara para o formatador
    mask = mask.replaceAll(a.a(""),a.a(""));
    mask = mask.replaceAll(a.a(""),a.a(""));
    Variant v = new Variant();
    v.setDate(value);
    // The type code 13 is the one these getters pair with setDate; the others use 4 for int, 7 for
    // double, 14 for time, 15 for timestamp and 16 for string.
    String masked = getMasked(v, mask, 13);
    // Three substrings are removed from the formatted text before surrounding whitespace is
    // trimmed.
    return masked.replace(a.a(""),"").replace(a.a(""),"").replace(a.a(""),"").trim();
  }

  /**
   * Prints sample formatting results to standard output. It needs no report parameters, because
   * none of the masked getters touch the connection.
   */
  public static void main (String args[]){
    System.out.println(a.a(""));

    ScriptletReportScriplet sc = new ScriptletReportScriplet();
    System.out.println(sc.getStringMasked(a.a(""), a.a("")));
    System.out.println(sc.getDoubleMasked(1.57777454454E08, a.a("")));
    System.out.println(sc.getDateMasked(new java.sql.Date(0), a.a("")));
  }

  private String getMasked(Variant value, String mask, int varType){
    // With an empty mask, the Variant's own toString is the result.
    String masked = value.toString();
    if(mask.length() > 0){
      VariantFormatStr f = new VariantFormatStr(mask, varType, new java.util.Locale(a.a(""),a.a("")));
      masked = f.format(value);
    }
    // A null from the formatter is turned into an empty string, so callers never receive null.
    if(masked == null)
      masked = "";
    return masked;
  }

  public String getIntegerMasked(Integer value, String mask){
    Variant v = new Variant();
    // The Integer is auto-unboxed, so a null value throws NullPointerException.
    v.setInt(value);
    return getMasked(v,mask,4);
  }

  public String getString(String sql, String alias) throws JRScriptletException {
    String result;
    Statement statement = null;
    ResultSet resultSet = null;
    try {
      // Uses the same cache as getResultSet. Repeated calls with the same SQL read columns from
      // the same first row.
      if((resultSet = resultSetMap.get(sql)) == null) {
        Connection con = (Connection)getParameterValue(a.a(""));
        statement = con.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
        resultSet = statement.executeQuery(sql);
        resultSet.next();
        resultSetMap.put(sql,resultSet);
      }
      result = resultSet.getString(alias);
    } catch (SQLException e) {
      throw new JRScriptletException(e.getMessage());
    }
    return result;
  }

  public java.lang.String getDoubleMasked(Double value, String mask){
    Variant v = new Variant();
    v.setDouble(value);
    return getMasked(v,mask,7);
  }

  public String getStringMasked(String value, String mask){
    Variant v = new Variant();
    v.setString(value);
    return getMasked(v,mask,16);
  }

  public java.lang.String getTimeMasked(java.sql.Time value, String mask){
    // Ajusta mascara para o formatador
    mask = mask.replaceAll(a.a(""),a.a(""));
    mask = mask.replaceAll(a.a(""),a.a(""));

    Variant v = new Variant();
    v.setTime(value);
    return getMasked(v,mask,14);

  }

  public java.lang.String getTimestampMasked(java.sql.Timestamp value, String mask){
    // Ajusta mascara para o formatador
    mask = mask.replaceAll(a.a(""),a.a(""));
    mask = mask.replaceAll(a.a(""),a.a(""));

    Variant v = new Variant();
    v.setTimestamp(value);
    return getMasked(v,mask,15);
  }

}
