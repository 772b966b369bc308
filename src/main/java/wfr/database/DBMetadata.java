package wfr.database;

import java.io.Serializable;
import java.util.List;

/**
 * What differs from one database to another in the SQL the system writes:
 * each database the system connects to has a subclass (see DBConnection.getMetaData()).
 */
public abstract class DBMetadata implements Serializable {

  private static final long serialVersionUID = -3071567542413624420L;

  protected transient DBConnection connection;

  public void setConnection(DBConnection connection) {
    this.connection = connection;
  }

  public abstract boolean procedureExists(String name);

  public abstract List<String> procedureINFields(String name);

  public abstract List<String> procedureOUTFields(String name);

  public String concatOperator() {
    return "+";
  }

  /**
   * @return the values joined by the concatenation operator of the database
   */
  public String concatValues(String... values) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      if (values[i].length() > 0) {
        if (sb.length() > 0) {
          sb.append(concatOperator());
        }
        sb.append(values[i]);
      }
    }
    return sb.toString();
  }

  /**
   * @return a query that only checks that the connection answers
   */
  public String checkSQL() {
    return "SELECT 1";
  }

  /**
   * @return what follows INSERT INTO table when no column has a value, empty where the database has no such form
   */
  public String suportEmptyINSERT() {
    return "";
  }

  public String getUpperFunctionStart() {
    return "UPPER(";
  }

  public String getUpperFunctionEnd() {
    return ")";
  }

  public boolean isRemoveNonAsciiCharsOnTextSearch() {
    return connection != null && connection.getProperties().removeNonAsciiCharsOnTextSearch;
  }
}
