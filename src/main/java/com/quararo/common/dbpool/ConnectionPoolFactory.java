package com.quararo.common.dbpool;

import com.quararo.common.util.Debug;

import java.io.IOException;
import java.sql.Connection;

/**
 *  Class to factory out ConnectionPool instantiation.
 */

public abstract class ConnectionPoolFactory {

  /**
   *	Read the dbpool configuration file and set up a new Connection Pool
   *
   * @param constantFileName - which holds configuration information for ConnectionPool
   * @throws IOException if configuration file can't be read.
   */
  
  public static ConnectionPool getConnectionPool(String constantFileName) throws IOException {
    // Each call reads the file again and builds a separate pool with its own connections; nothing
    // is cached.
    return new ConnectionPool(constantFileName);
  }

  /**
    * Allows for testing the class.
    */
  
  public static void main(String[] args) {
    try {
      Debug.setDebugState(true);
      Debug.setDebugLevel(Debug.HIGH);
      // The file path is resolved relative to the working directory.
      ConnectionPool myPool=getConnectionPool("dbpool.props");
      Connection myConn=myPool.getConnection();
      // A released connection goes back to free if reuse is on; the pool itself is never closed
      // here.
      myPool.releaseConnection(myConn);
    } catch (Exception e) {
      System.err.println(e);
      }
  }
}
