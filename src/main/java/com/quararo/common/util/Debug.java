/*
 * Writes timestamped messages tagged with the caller's class name to standard output, gated by a
 * global flag and a verbosity level; error messages and any stack trace go to standard error
 * regardless of both. It also counts hits per dotted key in a shared table. All settings are
 * public static fields shared program-wide.
 */
package com.quararo.common.util;

import java.util.Hashtable;

public class Debug {

	public static boolean _debug = false;
	public static boolean _stats = false;
	public static Hashtable _statsTable = null;
	public static int _level = 2;

	public static int ALLWAYS = 0;
	public static int LOW = 2;
	public static int MED = 4;
	public static int HIGH = 6;

	public static void print(
			Object who, String str) {
		// Prints only when the current level is exactly HIGH, not merely at least HIGH.
		if (_debug && _level==HIGH) 
			System.out.println("("+new java.util.Date().toString()+") "+className(who)+"::"+str);
	}

	public static void print(
			Object who, String str, int level) {
		// A message prints when its level is at or below the current one; at the default 2,
		// ALLWAYS and LOW print, MED does not.
		if (_debug && level<=_level) 
			System.out.println("("+new java.util.Date().toString()+") "+className(who)+"::"+str);
	}

	public static void printError
			(Object who, String str, Exception ex) {
		System.err.println("("+new java.util.Date().toString()+") "+className(who)+"::"+str);
		if (ex!= null) {
			System.err.println("("+new java.util.Date().toString()+") "+className(who)+"::"+" An exception has occurred:  "+ex);
			ex.printStackTrace();
		}
	}

	public static void printError
			(Object who, String str, Exception ex, int level) {
		System.err.println("("+new java.util.Date().toString()+") "+className(who)+"::"+str);
		if (ex!= null) {
			System.err.println("("+new java.util.Date().toString()+") "+className(who)+"::"+" An exception has occurred:  "+ex);
			ex.printStackTrace();
		}
	}

	public static void setDebugLevel(int newLevel) {
		_level = newLevel;
	}

	public static void setDebugState(boolean newVal) {
		_debug = newVal;
	}

	public static boolean getDebugState() {
		return _debug;
	}

	public static int getDebugLevel() {
		return _level;
	}

	public static void setStatsState(boolean newVal) {
		_stats = newVal;
		// Enabling replaces the table, so earlier counts are lost; disabling keeps it.
		if (newVal)
			_statsTable = new Hashtable();
	}

	public static boolean getStatsState() {
		return _stats;
	}

	public static Hashtable getStatsTable() {
		return _statsTable;
	}

	public static void addStat(String global, String local, String item) {
		if (_stats) 
		    synchronized( _statsTable) {
				String key = global;
				if (local!=null) {
					key=key+"."+local;
					// item is used only with local: ("net", null, "x") gives "net"; ("net", "io",
					// "x") gives "net.io.x".
					if (item!=null)
						key=key+"."+item;
				}
				Integer val;
				// A key's first hit stores 1; each later hit stores the old count plus one.
				if ((val = (Integer) _statsTable.get(key))==null)
					val = new Integer(1);
				else
					val = new Integer(val.intValue()+1);
				_statsTable.put(key, val);
			}
	}

	// Strips the "class " / "interface " prefix from Class.toString()
	private static String className(Object ob) {
		// A null caller throws NullPointerException here.
		String fullClassName = ob.getClass().toString();
		return fullClassName.substring(fullClassName.indexOf(' ')+1);
	}


}
