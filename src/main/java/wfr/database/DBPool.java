/*
 * Keeps one DataSource per pool id in a static map guarded by the class lock. getConnection builds
 * an id from URL, user and password when none is given. It then reuses the source stored under
 * that id, or else takes a named data source or builds a commons-dbcp BasicDataSource from the
 * pool settings. close removes the entry and shuts down a dbcp pool.
 */
package wfr.database;

import java.sql.Connection;
import java.util.HashMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

public class DBPool {
  /**
   * Both the synchronized close and the synchronized block in getConnection lock DBPool.class, so
   * the map is never changed by two threads at once.
   */
  static private HashMap<String, DataSource> dataSources = new HashMap<String, DataSource>();

  public static synchronized void close(String id){
    try{
      DataSource ds = dataSources.get(id);
      if(ds instanceof BasicDataSource){
        if(ds!=null){
          ((BasicDataSource) ds).close();
        }
      }
    }catch (Exception e){
      //ignora
    }finally{
      // The entry is removed even when closing the pool throws.
      dataSources.remove(id);
    }
  }

  public static void close(DBPoolProperties poolProperties){
    close(poolProperties.id);
  }

  public static class DBPoolProperties implements Cloneable
  {
    /**
     * Fields left at -1 are passed to BasicDataSource unchanged.
     */
    public int minIdle= 20; //IDLE minimo
    public int initialSize= -1; //VALOR INICIAL
    public int maxWait= -1; //milisegundos esperando conexao disponivel (devolvida pelo cliente)
    public String id = null;
    public int maxIdle= -1; //quantidade maxima de IDLES (ociosos, em standby)
    public int maxActive= -1; // quantidade maxima de conexoes entregues (ativas-> busy)
  
    @Override
    protected Object clone() throws CloneNotSupportedException {
      return super.clone();
    }
  }

  static public Connection getConnection(DBConnection.DBConnectionProperties connProperties, DBPoolProperties poolProperties) throws Exception {
    DataSource resp = null;
    if (poolProperties.id == null){
      // Writes the derived id back into the caller's poolProperties. For example, url "jdbc:x",
      // user "u" and password "p" give "jdbc:xup".
      poolProperties.id= connProperties.url.concat(connProperties.user).concat(connProperties.password);
    }
    
    synchronized (DBPool.class) {
      if (dataSources.containsKey(poolProperties.id)){
        resp = dataSources.get(poolProperties.id);
      }
      else{

        if(connProperties.dataSource!=null && connProperties.dataSource.length()>0){
          resp=DBConnection.getDataSource(connProperties.dataSource);
        }
        // A missing or empty data source name, or a failed lookup, falls back to a new dbcp pool.
        if(resp==null){
          BasicDataSource pooledDataSource = new BasicDataSource();
          pooledDataSource.setUsername(connProperties.user);
          pooledDataSource.setPassword(connProperties.password);
          pooledDataSource.setUrl(connProperties.url);
          pooledDataSource.setInitialSize(poolProperties.initialSize);
          pooledDataSource.setMinIdle(poolProperties.minIdle);
          pooledDataSource.setMaxActive(poolProperties.maxActive);
          pooledDataSource.setMaxWait(poolProperties.maxWait);
          pooledDataSource.setMaxIdle(poolProperties.maxIdle);
          resp=pooledDataSource;
        }
        dataSources.put(poolProperties.id ,resp);
      }
    }
    // The connection is taken outside the lock, so waiting on a busy pool does not block other
    // callers.
    return resp.getConnection();
  }
}
