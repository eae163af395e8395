package com.quararo.common.dbpool;

import com.quararo.common.util.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 * This class is a Connection Pool Manager, which instantiate Connections into a pool of connection.
 * getConnection() returns a Connection that is free from being used by other agents (threads). 
 * There is also the ability to close all connections and release all connections
 *
 */
public class ConnectionPool {

  protected static final boolean debug = true;

  private Vector free;      // Contains free Connections
  private Vector used;      //  Contains Connections being used
  private Vector orphans;   //  Contains orphaned Connections
  private Hashtable connectHash; // Contains DBCon, Timestamp get
  
  protected boolean IS_AVAIL = true;  //Is the DB connection good
  protected String driver;
  protected String url;
  protected String user;
  protected String password;
  protected Properties info;
  protected String DB_CHECK_SQL;  //SQL Query to check DB
  
  /* The m_trycount variable holds the number of times to wait for a released
   * connection before failing with an exception on getting a connection.
   */
  protected int m_trycount = 1;


  protected int initialCons = 0;
  protected int maxCons = 0;
  protected int numCons = 0;
  protected boolean block;
  protected long timeout;
  
  /* If TRUE, this pool will attempt to reuse connections.

  If not supplied, assumed true
  */
  protected boolean reuseCons = true;

  public void setAvailTrue() {
    this.IS_AVAIL = true;
  }

  public void setAvailFalse() {
    this.IS_AVAIL = false;
  }

  public boolean getAvail() {
    return IS_AVAIL;
  }
  
  public void getConnectHashInfo(Connection con) {
    if(connectHash.containsKey(con)) {
      Debug.print(this,
        "Connection:"+con.hashCode() +
        " Get:" + connectHash.get(con).toString() +
        " Free:" + new Date(),Debug.HIGH);
      Debug.print(this,"Hashtablesiz:"+connectHash.size(),Debug.HIGH);
    } else {
      Debug.print(this,"Connection:"+con.hashCode()+
        " Not found in HashTable",Debug.HIGH);
    }
  }

  public void putConnectHash(Connection con) {
    if(connectHash.containsKey(con))
      connectHash.remove(con);
      
    connectHash.put(con,new Date());
    Debug.print(this,"Hashed_Connection:"+con.hashCode(),Debug.HIGH);
  }

  public void getConnectionCount() {
    Debug.print(this,"ConInfo "+
        "URL:"+url +
        " Free:" + free.size() +
        " Used:" + used.size() +
        " Orph:" + orphans.size(),Debug.HIGH);
  }

  public void setTimeout(long timeout) {
    this.timeout=timeout;
  }

  public void setBlock(boolean block) {
    this.block=block;
  }

  public String getDriver() {
    return this.driver;
  }

  public String getUrl() {
    return this.url;
  }

  public boolean getBlock() {
    return this.block;
  }

  public long getTimeout() {
    return this.timeout;
  }

  public boolean getReuseConnections() {
    return this.reuseCons;
  }

  public int getMaxCons() {
    return this.maxCons;
  }
  
  public void generateHTML(HttpServletResponse response) {
  	
  	try {
  		// User and password are written as a fixed mask; all other settings are written raw,
  		// including the url and the check query.
  		OutputStream out = response.getOutputStream();
  		out.write("<BR>".getBytes());
  		out.write("<BR>".getBytes());
  		out.write("=====================================".getBytes());
  		out.write("<BR>".getBytes());
  		out.write("<B>POOL INFORMATION FOR:</B>".getBytes());
  		out.write("<BR>".getBytes());
  		out.write(this.getClass().toString().getBytes());
  		out.write("<BR>".getBytes());
  		out.write("=====================================".getBytes());
  		out.write("<BR>".getBytes());
  		out.write(("<B>url:&nbsp&nbsp</B>"+url).getBytes());
  		out.write("<BR>".getBytes());
  		out.write("<B>user:&nbsp&nbsp</B>XXXXXXXXX".getBytes());
  		out.write("<BR>".getBytes());
  		out.write("<B>password:&nbsp&nbsp</B>XXXXXXXXX".getBytes());
  		out.write("<BR>".getBytes());
  		out.write(("<B>used vector size:&nbsp&nbsp</B>"+used.size()).getBytes());
  		out.write("<BR>".getBytes());
  		out.write(("<B>free vector size:&nbsp&nbsp</B>"+free.size()).getBytes());
  		out.write("<BR>".getBytes());
  		out.write(("<B>orphans vector size:&nbsp&nbsp</B>"+orphans.size()).getBytes());
  		out.write("<BR>".getBytes());
  		out.write(("<B>IS_AVAIL:&nbsp&nbsp</B>"+IS_AVAIL).getBytes());
  		out.write("<BR>".getBytes());
  		out.write(("<B>DB_CHECK_SQL:&nbsp&nbsp</B>"+DB_CHECK_SQL).getBytes());
  		out.write("<BR>".getBytes());
  		out.write(("<B>initialCons:&nbsp&nbsp</B>"+initialCons).getBytes());
  		out.write("<BR>".getBytes());
  		out.write(("<B>maxCons:&nbsp&nbsp</B>"+maxCons).getBytes());
  		out.write("<BR>".getBytes());
  		out.write(("<B>numCons:&nbsp&nbsp</B>"+numCons).getBytes());
  		out.write("<BR>".getBytes());
  		out.write(("<B>block:&nbsp&nbsp</B>"+block).getBytes());
  		out.write("<BR>".getBytes());
  		out.write(("<B>m_trycount:&nbsp&nbsp</B>"+m_trycount).getBytes());
  		out.write("<BR>".getBytes());
  		out.write(("<B>reuseCons:&nbsp&nbsp</B>"+reuseCons).getBytes());
  		out.write("<BR>".getBytes());
  		out.write(("<B>timeout:&nbsp&nbsp</B>"+timeout).getBytes());
  		
  	} catch (IOException ex) {
  	  System.out.println("From: "+getClass().getName()); 
  	  System.out.println(ex.getMessage()); 
      ex.printStackTrace();
  	}
  	
  	
  }
  
  public ConnectionPool(String constantFileName) throws IOException
  {
    // Property parsing errors, such as a missing numeric key, surface here as runtime exceptions,
    // not IOException.
    DbPoolConstants poolcon = new DbPoolConstants(constantFileName);

    driver = poolcon.getDB_DRIVER();
    Debug.print(this,"DRIVER = "+driver,Debug.HIGH);
    try {
      // Register JDBC Driver
      Debug.print(this,"REGISTER DRIVER",Debug.ALLWAYS);
      Class.forName(driver);
    } catch(Exception e) {
      Debug.printError(this,"FAILURE DRIVER REGISTER",e,Debug.ALLWAYS);
    }

    url = poolcon.getDB_CONNECT_STR();
    Debug.print(this,"URL = "+url,Debug.HIGH);

    user =  poolcon.getDB_USER_ID();
    Debug.print(this,"USER ID = "+user);
    
    password =  poolcon.getDB_PASSWORD();
    Debug.print(this,"PASSWORD = XXXXXXXXX");
    
    initialCons = poolcon.getDB_INIT_CON();
    Debug.print(this,"INITIAL_CONS = "+initialCons);

    maxCons = poolcon.getDB_MAX_CON();
    Debug.print(this,"MAX_CONS = "+maxCons);

    block = poolcon.getDB_BLOCK();
    Debug.print(this,"BLOCK = "+block);

    timeout = poolcon.getDB_TIMEOUT();
    Debug.print(this,"TIMEOUT = "+timeout);

    DB_CHECK_SQL = poolcon.getDB_CHECKQUERY();
    Debug.print(this,"CHECKQUERY = "+DB_CHECK_SQL);

    CreatePool();

  } //end ConnectionPool()

  /**
   * Creates a new pool of  Connections
   *
   * @param driver A valid fully qualified classname which supports JDBC2 methods
   * @param url the JDBC database connection url
   * @param user database user
   * @param password database user password
   * @param initialCons number of connections to add initially to the pool
   * @param maxCons maximum number allowable connections that can exist in the pool, if 0 then infinite
   * @param block If true then if all connections are in use block waiting for orphan release
   * @param timeout If block is true then the length of time in milliseconds to block before timeout
   * @param db_check_sql_string SQL query string used to check for valid connectivity
   */

  public ConnectionPool(String driver, String url,
    String user, String password, int initialCons, int maxCons, boolean block,
    long timeout, String db_check_sql_string) {
    this.driver=driver;

    try {
      // Register JDBC Driver
      Debug.print(this,"REGISTER DRIVER",Debug.ALLWAYS);
      Class.forName(driver);
    } catch(Exception e) {
      Debug.printError(this,"FAILURE DRIVER REGISTER",e,Debug.ALLWAYS);
    }

    this.url=url;
    this.user=user;
    this.password=password;
    this.initialCons=initialCons;
    this.maxCons=maxCons;
    this.block=block;
    this.timeout=timeout;
    this.DB_CHECK_SQL=db_check_sql_string;
    
    CreatePool();
  } //end ConnectionPool()

  public ConnectionPool(String driver, String url,
      String user, String password, int initialCons, int maxCons, boolean block,
      long timeout, String db_check_sql_string, int maxtries) {
      this.driver=driver;

      try {
        // Register JDBC Driver
        Debug.print(this,"REGISTER DRIVER",Debug.ALLWAYS);
        // This constructor always loads the fixed Oracle driver class named here, not the driver
        // argument, which is kept only in this.driver.
        Class.forName("oracle.jdbc.driver.OracleDriver");
      } catch(Exception e) {
        Debug.printError(this,"FAILURE DRIVER REGISTER",e,Debug.ALLWAYS);
      }

      this.url=url;
      this.user=user;
      this.password=password;
      this.initialCons=initialCons;
      this.maxCons=maxCons;
      this.block=block;
      this.timeout=timeout;
      // maxtries sets how many extra waits getConnection makes before failing; the other
      // constructors leave it at 1.
      this.m_trycount = maxtries;
      this.DB_CHECK_SQL=db_check_sql_string;
      
      CreatePool();
  } //end ConnectionPool()


  /** Closes all free connections, moves the used connections to the orphans
   * and then closes the orphaned connections.
   * 
  **/
  public synchronized void closeAll() {
    Debug.print(this,"BEGIN closeAll()",Debug.ALLWAYS);
    // Get all the free connections and close them
    closeWhenFree();
	// Each orphan is taken off orphans, counted out of numCons once and closed.
	Enumeration cons=((Vector)orphans.clone()).elements();
    while (cons.hasMoreElements()) {
      Connection con=(Connection)cons.nextElement();
      orphans.removeElement(con);
      numCons--;
      try {
        con.close();
      } catch (SQLException ignored) {
        // Oh, well, we tried
      }
    }
    Debug.print(this,"END closeAll()",Debug.ALLWAYS);
  } // end closeAll()

  /**
   * Closes all free connections and moves the used connections to the orphans,
   * where they are closed when they are released.
   */
  public synchronized void closeWhenFree() {
    Debug.print(this,"BEGIN closeWhenFree()",Debug.ALLWAYS);
    //Get all free connections and close them
    Enumeration cons=((Vector)free.clone()).elements();
    while (cons.hasMoreElements()) {
      Connection con=(Connection)cons.nextElement();
      free.removeElement(con);
      numCons--;
      try {
        con.close();
      } catch (SQLException ignored) {
        // Oh, well, we tried
      }
    }
    // All Used connections are moved to orphans
    cons=((Vector)used.clone()).elements();
    while (cons.hasMoreElements()) {
      Connection con=(Connection)cons.nextElement();
      // Each connection is added to orphans before being removed from used, so it is never absent
      // from both.
      orphans.addElement(con);
      used.removeElement(con);
    }
    Debug.print(this,"END closeWhenFree()",Debug.ALLWAYS);
    if(Debug.getDebugState())
      getConnectionCount();
  } // end closeWhenFree()

  /**
   * getConnection() returns a Connection which is suitable for use
   *
   * @throws SQLException If a SQL Error occurs
   * @return A Connection object
   */

  public Connection getConnection() throws SQLException {
    /* The pool is marked unavailable while a new connection is being opened.
    */
    if(!getAvail()) {
      Debug.print(this, "Avail failure", Debug.ALLWAYS);
      throw new SQLException("UNABLE TO GET CONNECTION FROM POOL");
    }

    Debug.print(this,"BEGIN getConnection()",Debug.HIGH);
    if(Debug.getDebugState())
      getConnectionCount();
    return getConnection(block,timeout);
  } // end getConnection()


  /** getConnection(boolean,long) returns a valid Connection from the pool.
   * 
   * There are several special conditions. 
   *  1) The pool is empty, at its maximum size and block is false - throw an SQLException.
   *  2) The pool is empty, at its maximum size and block is true - wait for a connection to be
   *     released, at most m_trycount times, waiting up to the timeout in milliseconds each time.
   *  3) If still no connection is free and the pool is at its maximum size, throw an SQLException.
   */
  
  public synchronized Connection getConnection(boolean block, long t) throws SQLException {

    int trynumber = 0;

    // The field timeout is overwritten on every call, so the value passed here becomes the
    // pool-wide timeout used by later calls to getConnection().
    timeout = t;
    
    if (free.isEmpty()) {
      // A maxCons of zero or less means no upper limit, so a new connection is always opened when
      // none is free.
      if ((maxCons <= 0) || (numCons < maxCons)) { // If the max connections under the pool is 0 OR under the max amount
        Debug.print(this,"BeforeADD1",Debug.HIGH);
        addConnection();  // Add another connection to the pool
        Debug.print(this,"AfterADD1",Debug.HIGH);
      } else {  //Already at max pool size, get empty spot in pool if any
        if (!block) throw new SQLException("Maximum number of allowed connections reached");
          try {
            // wait until a connection is released or timeout happens; the field timeout stays at t
            long waitTime = t;
            long start=System.currentTimeMillis();
            /*
             * Wait while no connection is free, the pool is at its maximum size
             * and the number of tries has not run out.
            */
            do {
              // wait(0) waits until notified with no time limit, so a timeout of 0 blocks until
              // another thread calls notify().
              wait(waitTime);
              if (waitTime>0) {
                // The remaining time is measured from the single start taken before the loop.
                // Example: t=1000, 300 ms have passed, so the next wait is 700. When it runs out,
                // it is reset to the full t, not ended.
                waitTime = t-(System.currentTimeMillis()-start);
                if(waitTime <= 0)
                  waitTime = t;
              }
              // With m_trycount=1 the loop allows two waits (trynumber 1 and 2) before giving up,
              // because the check is trynumber<=m_trycount.
              trynumber++;
              Debug.print(this,"Trynumber"+trynumber,Debug.ALLWAYS);
            } while ((waitTime>=0)&&(free.isEmpty())&&
              (maxCons>0)&&(numCons>=maxCons)&&(trynumber<=m_trycount));
          } catch (InterruptedException ignored) {} // Why should anyone interrupt us?!
          // The loop also ends when numCons drops below maxCons without a free connection. In that
          // case a new one is opened here instead of throwing.
          if (free.isEmpty()) {
            if ((maxCons>0)&&(numCons>=maxCons))
              throw new SQLException("Timeout waiting for a connection to be released");
            else {
              Debug.print(this,"BeforeADD2",Debug.HIGH);
              addConnection();  // Create a new connection to add to the pool
              Debug.print(this,"AfterADD2",Debug.HIGH);
            }
          }
      }
    }
    Debug.print(this,"Before sync used",Debug.HIGH);
    Connection con = null;
    synchronized (used) {
      // This takes the most recently freed connection. At this point free holds at least one
      // element, either one already present or one just added.
      con = (Connection)free.lastElement();
      free.removeElement(con);
      /* If the connection gotten from the free vector is 
       * invalid - close it, count it out of numCons
       * and create a new connection in its place.
      */
      if(!checkConnection(con)) {
          try {
            con.close();
          } catch (SQLException e) { };
          numCons--;
          Debug.print(this,"BeforegetNewConnection",Debug.HIGH);
          con = getNewConnection();
          Debug.print(this,"AftergetNewConnection",Debug.HIGH);
      }
      used.addElement(con);
    }
    if(Debug.getDebugState())
      getConnectionCount();
    Debug.print(this,"END getConnection(block,timeout)",Debug.HIGH);
	//Save the connection and the time it was handed out to the hashtable
    putConnectHash(con);
    return con;
  } // end getConnection(block,timeout)


  /**
   *  Return the connection back into the pool, if the con did not come from the pool this will
   *  throw an expection. If the reuse Cons is false, then the connection is closed when it is
   *  put back into the Pool.
   *
   * @param con A valid Connection which came from this Pool
   * @throws SQLException
   */

  public synchronized void releaseConnection(Connection con) throws SQLException {
    // The flag is copied on entry; a concurrent setReuseConnections cannot interleave because both
    // methods synchronize on this pool.
    boolean reuseThisCon=reuseCons;
    
    getConnectHashInfo(con);

    if (used.contains(con)) {  // If the connection came from the used stack, BTW never let
      //Connection be on both stack
      used.removeElement(con); //remove from the used stack
      // numCons is decremented on return and incremented again at the point where the connection
      // is put back on free. A closed or non-reused connection therefore stays out of the count.
      numCons--; //Take away 1 from the total number of connections
    } else { //Else if the connection belongs to the orphan stack
      // An orphan is always closed on return, so the isClosed() check below keeps it from
      // re-entering free.
      if (orphans.contains(con)) {
        orphans.removeElement(con); //Take off the orphan stack
        if (numCons>0) numCons--;
		    con.close();
      } else {
        // This is reached for a connection released twice as well as for one from another pool,
        // since it is no longer in used or orphans.
        throw new SQLException("Connection "+con+
          " did not come from this ConnectionPool"); //Something strange happened, now a ConEx.
      }
    }

    try {
      if (reuseThisCon) {
        if (con.isClosed()) {
          /* Do not do anything, since the Connection con is already closed;
           * counting it again in numCons would be wrong.
           */
        } else {
          con.setAutoCommit(true);
          free.addElement(con);
          numCons++;
        }
      } else { //reuse con is false, otherwise same as reuse connection above
        con.close();
      }
    } catch (SQLException e) {
      try { // The connection could not be reset, close it
        con.close();
      } catch (Exception e1) {}
    }
    // Every release wakes a thread blocked in getConnection, whether or not the connection
    // went back to free.
    notify();  // Wake a waiting thread
  } // end releaseConnection(con)

  /**
   * Add a  connection to the pool
   * @throws SQLException
   */
  private void addConnection() throws SQLException {
    free.addElement(getNewConnection());
  } // end addConnection()

  public synchronized void setReuseConnections(boolean reuseCons) {
    this.reuseCons=reuseCons;
  } // end setReuseConnections

  public boolean checkConnection(Connection con) {
    try {
      // The check statement is opened with prepareCall and run as a query, so DB_CHECK_SQL must be
      // a statement that returns a result set. Any exception, including a null query, marks the
      // connection bad.
      // Try a simple select query.  If the database is down this should raise
      // an exception.
      CallableStatement stmt=con.prepareCall(DB_CHECK_SQL);
      stmt.executeQuery();
      stmt.close();
      return true;
    } catch(Exception e) {
      return false;
    }
  } // end checkConnection()

  public void CreatePool() {
    Debug.print(this,"Creating Pool for"+getUrl(),Debug.ALLWAYS);
    // Never start with more than the maximum
    if ( (maxCons>0)&&(maxCons<initialCons) )
      initialCons=maxCons;
    // Initialize
    connectHash=new Hashtable();
    free=new Vector(initialCons);
    used=new Vector(initialCons);
    orphans=new Vector(initialCons);
    // Set up connections
    while (numCons<initialCons) {
      try {
        addConnection();
      } catch (SQLException adbad) {
        Debug.printError(this,"ERROR ADDING CONNECTION:",adbad,Debug.ALLWAYS);
        // After a failed open, lowering initialCons to the current count ends the loop instead of
        // retrying forever.
        initialCons = numCons;
      }
    }
    Debug.print(this,"END createPool()",Debug.ALLWAYS);
    if(Debug.getDebugState())
      getConnectionCount();
  }

  public synchronized void rebuildPool() throws SQLException {
    // This only tops up to initialCons, which a previous failure may have lowered permanently.
    while (numCons<initialCons) {
      try {
        addConnection();
      } catch (SQLException adbad) {
        Debug.printError(this,"ERROR ADDING CONNECTION:",adbad,Debug.ALLWAYS);
        initialCons = numCons;
      }
    }
    Debug.print(this,"END rebuildPool()",Debug.ALLWAYS);
    if(Debug.getDebugState())
      getConnectionCount();
  }

  /**
   * Create a java.sql.Connection. Essentially this calls {@link DriverManager#getConnection} and returns this
   * 
   * @throws SQLException If a SQL Error occurs
   * @return Connection
  */
  
  private Connection getNewConnection() throws SQLException {
    Connection con=null;
    Thread th = Thread.currentThread();
    Debug.print(this,"THREAD=<"+th+">",Debug.LOW);
    // The timer interrupts this thread after 75 seconds if the connect call has not returned and
    // stopped it.
    Thread DMT = new DriverManagerTimer(th);
    DMT.start();
    try {
      Enumeration e = DriverManager.getDrivers(); 
      while(e.hasMoreElements()) {
        Driver d=(Driver)e.nextElement();
        Debug.print(this,"DRIVER:<"+d+">",Debug.LOW);
      }
      // While a connect is in progress, the no-argument getConnection() refuses callers. The flag
      // is cleared on both the success and the failure path.
      setAvailFalse();
      // The login timeout is set globally on DriverManager, affecting every driver in the JVM, not
      // just this pool.
      DriverManager.setLoginTimeout(5);
      con=DriverManager.getConnection(url, user, password);
      if(DMT.isAlive()) {
        Debug.print(this,"NOT IN CATCH STOPPING THE TIMER THREAD",Debug.LOW);
        DMT.stop();
      }
    }
    catch (Exception e) {
      Debug.printError(this,"FAILURE Getting new con",e,Debug.ALLWAYS);
      setAvailTrue();
      if(DMT.isAlive()) {
        Debug.print(this,"IN CATCH STOPPING THE TIMER THREAD",Debug.LOW);
        DMT.stop();
      }
      
      throw new SQLException("FAILURE Obtaining new connection see trace above");
    }
    setAvailTrue();
    // numCons counts every opened connection, whether free or handed out.
    numCons++;
    return con;
  } // End getNewConnection()

public int getFreeNum() {
  return free.size();
}

public int getUsedNum() {
  return used.size();
}

public int getOrphansNum() {
  return orphans.size();
}

} // end class ConnectionPool
