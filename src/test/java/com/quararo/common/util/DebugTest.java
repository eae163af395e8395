/*
 * Tests the global Debug switches, covering print output gated by debug state and level, and stat
 * counting gated by stats state. capture is public so other tests can read what code prints.
 */
package com.quararo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class DebugTest {

  /** Runs the action with System.out captured and returns what it printed. */
  public static String capture(Runnable action) {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush pushes each print into buf; the finally block restores the old stream even when
    // the action throws.
    System.setOut(new PrintStream(buf, true));
    try {
      action.run();
    } finally {
      System.setOut(old);
    }
    return buf.toString();
  }

  @After
  public void reset() {
    Debug.setDebugState(false);
    Debug.setDebugLevel(Debug.LOW);
    Debug.setStatsState(false);
  }

  @Test
  public void printFollowsStateAndLevel() {
    final Object who = this;
    Debug.setDebugLevel(Debug.LOW);
    // With debug off even an ALLWAYS message prints nothing.
    assertEquals("", capture(() -> Debug.print(who, "off", Debug.ALLWAYS)));

    Debug.setDebugState(true);
    String out = capture(() -> {
      Debug.print(who, "always", Debug.ALLWAYS);
      Debug.print(who, "high", Debug.HIGH);
      Debug.print(who, "twoArgAtLow");
    });
    assertTrue(out.contains("com.quararo.common.util.DebugTest::always"));
    // At LOW only the ALLWAYS message prints; the HIGH and two-argument messages are dropped,
    // though the two-argument form prints once the level is HIGH.
    assertEquals(1, out.split("\n").length);

    Debug.setDebugLevel(Debug.HIGH);
    assertTrue(capture(() -> Debug.print(who, "twoArgAtHigh")).contains("::twoArgAtHigh"));
  }

  @Test
  public void statsCountKeysAndRestartTable() {
    Debug.setStatsState(true);
    Debug.addStat("pool", "get", "ok");
    Debug.addStat("pool", "get", "ok");
    // A null middle key stops the count at "pool", and with stats off nothing is counted;
    // switching stats back on starts an empty table.
    Debug.addStat("pool", null, "ignored");
    assertEquals(Integer.valueOf(2), Debug.getStatsTable().get("pool.get.ok"));
    assertEquals(Integer.valueOf(1), Debug.getStatsTable().get("pool"));

    Debug.setStatsState(false);
    Debug.addStat("pool", null, null);
    assertEquals(Integer.valueOf(1), Debug.getStatsTable().get("pool"));

    Debug.setStatsState(true);
    assertNull(Debug.getStatsTable().get("pool.get.ok"));
  }
}
