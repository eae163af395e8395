package com.quararo.common.dbpool;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/*
 * Represents all the constants that are available in this
 * app.
 *
 */

public class DbPoolConstants extends Properties {
	
	/** A <code>FileInputStream</code> holding all default
		options
	 */
	protected FileInputStream m_inputFile = null;

  public DbPoolConstants(String constantFileName) throws IOException {
    	m_inputFile = new FileInputStream(constantFileName);
    	try {
    	  load(m_inputFile);
    	} finally {
	  	  m_inputFile.close();
    	}
  }

  public String getDB_DRIVER() {
  	return getProperty("DB_DRIVER_NAME");
  }
  
  public String getDB_CONNECT_STR() {
  	return getProperty("DB_CONNECT_STR");
  }

  public String getDB_USER_ID() {
  	return getProperty("DB_USER_ID");
  }

  public String getDB_PASSWORD() {
  	return getProperty("DB_PASSWORD");
  }

  public int getDB_MAX_CON() {
  	// A missing key makes getProperty return null, and Integer.parseInt then throws
  	// NumberFormatException. The same holds for DB_INIT_CON and DB_TIMEOUT.
  	return Integer.parseInt(getProperty("DB_MAX_CON"));
  }

  public int getDB_INIT_CON() {
  	return Integer.parseInt(getProperty("DB_INIT_CON"));
  }

  public boolean getDB_BLOCK() {
  	// Only "true", ignoring case, gives true; a missing or other value gives false.
  	return Boolean.parseBoolean(getProperty("DB_BLOCK"));
  }

  public long getDB_TIMEOUT() {
  	return Long.parseLong(getProperty("DB_TIMEOUT"));
  }

  public String getDB_CHECKQUERY() {
  	return getProperty("DB_CHECKQUERY");
  }
  /**
   * This is returned unparsed as a String and is not used by the file-based ConnectionPool
   * constructor.
   */
  public String getDB_MAX_TRY() {
  	return getProperty("DB_MAX_TRY");
  }
  
} // END DbPoolConstants
