/*
 * Loads the database's stored procedures when a connection is set and splits each procedure's
 * parameter names into input and output lists, kept in a map by procedure name. After that,
 * procedureExists and both field lookups answer from the map without querying again. hasData is a
 * separate static check for whether a result set is on a row.
 */
package wfr.database;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.util.Logger;

public class DBMSSQLMetadata extends DBMetadata implements Serializable {

  private static final long serialVersionUID = 6282880415437558374L;
  /**
   * Filled only by setConnection. Until then every lookup returns an empty list.
   */
  private Map<String, DBMSSQLProcedure> procedures = new HashMap<String, DBMSSQLProcedure>();
  private static Logger logger = Logger.getLogger(DBMSSQLMetadata.class);

  private class DBMSSQLProcedure implements Serializable{

    private static final long serialVersionUID = -6176985634673561102L;
    public List<String> IN = new ArrayList<String>();
    public List<String> OUT = new ArrayList<String>();

  }

  @Override
  public List<String> procedureINFields(String name) {
    if(procedureExists(name)){
      // Returns the stored list itself, so changes made by the caller show up in later lookups.
      return procedures.get(name).IN;
    }
    else{
      return Collections.emptyList();
    }
  }

  @Override
  public List<String> procedureOUTFields(String name) {
    if(procedureExists(name)){
      return procedures.get(name).OUT;
    }
    else{
      return Collections.emptyList();
    }
  }

  @Override
  public void setConnection(DBConnection connection) {
    super.setConnection(connection);
    ResultSet rsProcs = null;
    try {
      try{
        rsProcs = connection.getResultSet(a.a(""));
        while(rsProcs.next()){
          DBMSSQLProcedure dbmssqlProcedure = new DBMSSQLProcedure();
          ResultSet rsParameters = null;
          try{
            // Queries the parameters of each procedure by the numeric id read from the current
            // procedure row.
            rsParameters = connection.getResultSetParameterized(a.a(""), rsProcs.getLong(a.a("")));
            while(rsParameters.next()){
              // Drops the first character of each parameter name; for example, "xcodigo" becomes
              // "codigo".
              String paramName = rsParameters.getString(a.a("")).substring(1);
              boolean isOut = rsParameters.getBoolean(a.a(""));
              if(isOut){
                dbmssqlProcedure.OUT.add(paramName);
              }
              else{
                dbmssqlProcedure.IN.add(paramName);
              }
            }
          }
          finally{
            DBConnection.close(rsParameters);
          }
          // If a procedure name appears twice, the later entry replaces the earlier one.
          procedures.put(rsProcs.getString(a.a("")), dbmssqlProcedure);
        }
      }
      finally{
        DBConnection.close(rsProcs);
      }
    }
    catch (Exception e) {
      // Any failure is logged and swallowed. Procedures loaded before the failure stay in the map.
      logger.error("", "", e);
    }
  }

  @Override
  public boolean procedureExists(String name) {
    return procedures.containsKey(name);
  }

  @Override
  public String suportEmptyINSERT(){
    return a.a("");
  }

  /**
   * For a WFRResultSet, a row number other than 0 means data. Other result sets are probed by
   * reading column 1, and any exception from either path returns false.
   */
  public static  boolean hasData( ResultSet rs ){
    try {
      if(rs instanceof WFRResultSet ){
        return rs.getRow()!=0;
      }
      else{
        rs.getObject(1);
        return true;
      }
    }
    catch (Exception ignore) {
      //ignora excecao gerada
    }
    return false;
  }
}
