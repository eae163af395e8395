/*
 * JUnit tests drive ConnectionPool against in-memory H2 databases, checking construction from
 * arguments and from a settings file, hand-out and return, size limits, blocking waits, shutdown,
 * the HTML status page and debug traces. The pool and props helpers build pools either directly or
 * through a temporary properties file. assertRefused checks that a call fails with an SQLException
 * carrying a given message fragment. Debug settings are global, so they are reset after each test
 * to keep traces from leaking into other tests.
 */
package com.quararo.common.dbpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quararo.common.util.Debug;
import com.quararo.common.util.DebugTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionPoolTest {

  private static final String H2 = "org.h2.Driver";
  /**
   * In H2 an unnamed in-memory URL gives each connection its own private database, so no test
   * shares data through it.
   */
  private static final String URL = "jdbc:h2:mem:";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * statusPageAndTraces turns tracing on at HIGH; without this reset later tests would print
   * traces.
   */
  @After
  public void resetDebug() {
    Debug.setDebugState(false);
    Debug.setDebugLevel(Debug.LOW);
  }

  /**
   * Non-blocking, zero timeout; the user and password are distinctive strings so the status page
   * test can check they never appear.
   */
  private static ConnectionPool pool(int initialCons, int maxCons) {
    return new ConnectionPool(H2, URL, "pooluser", "poolsecret", initialCons, maxCons, false, 0, "SELECT 1");
  }

  /**
   * Writes one key=value line per argument to a new temporary file and returns its path;
   * TemporaryFolder deletes the file after the test.
   */
  private String props(String... lines) throws IOException {
    File file = folder.newFile();
    FileWriter out = new FileWriter(file);
    for (String line : lines)
      out.write(line + "\n");
    out.close();
    return file.getPath();
  }

  private interface SqlCall { void run() throws SQLException; }

  /**
   * Passes only when the call throws an SQLException whose message contains the fragment; the
   * AssertionError from fail is not an SQLException, so it escapes the catch and fails the test.
   */
  private static void assertRefused(String message, SqlCall call) {
    try {
      call.run();
      fail("expected: " + message);
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void settingsFileBuildsPoolNoLargerThanMaximum() throws Exception {
    // DB_INIT_CON=3 with DB_MAX_CON=2 yields 2 free connections, so the initial count is capped at
    // the maximum.
    ConnectionPool p = ConnectionPoolFactory.getConnectionPool(props("DB_DRIVER_NAME=" + H2,
        "DB_CONNECT_STR=" + URL, "DB_USER_ID=sa", "DB_PASSWORD=", "DB_INIT_CON=3", "DB_MAX_CON=2",
        "DB_BLOCK=true", "DB_TIMEOUT=100", "DB_CHECKQUERY=SELECT 1"));
    assertEquals(2, p.getFreeNum());
    assertTrue(p.getBlock());
    Connection con = p.getConnection();
    assertTrue(con.isValid(1));
    p.releaseConnection(con);
  }

  @Test
  public void settingsFileErrors() throws Exception {
    try {
      new ConnectionPool(new File(folder.getRoot(), "missing.props").getPath());
      fail();
    } catch (FileNotFoundException expected) {
    }
    try {
      // A file holding only the driver and URL must fail while parsing its numeric settings.
      new ConnectionPool(props("DB_DRIVER_NAME=" + H2, "DB_CONNECT_STR=" + URL, "DB_INIT_CON=1"));
      fail();
    } catch (NumberFormatException expected) {
    }
  }

  @Test
  public void releasedConnectionIsHandedOutNextWithAutoCommitOn() throws Exception {
    ConnectionPool p = pool(2, 2);
    Connection first = p.getConnection();
    Connection second = p.getConnection();
    assertNotSame(first, second);
    // Autocommit is switched off before release, and the same object comes back with autocommit
    // on, so the pool restores it.
    first.setAutoCommit(false);
    p.releaseConnection(first);
    assertSame(first, p.getConnection());
    assertTrue(first.getAutoCommit());
  }

  @Test
  public void poolWithoutMaximumKeepsOpening() throws Exception {
    // A maximum of 0 sets no cap: starting from 0 connections, three gets all succeed.
    ConnectionPool p = pool(0, 0);
    for (int i = 0; i < 3; i++)
      p.getConnection();
    assertEquals(3, p.getUsedNum());
  }

  @Test
  public void brokenFreeConnectionIsReplaced() throws Exception {
    ConnectionPool p = pool(1, 1);
    Connection broken = p.getConnection();
    p.releaseConnection(broken);
    // Closing after release leaves a dead connection in the free list; the next get must detect it
    // and open a fresh one.
    broken.close();
    Connection con = p.getConnection();
    assertNotSame(broken, con);
    assertFalse(con.isClosed());
  }

  @Test
  public void fullPoolRefusesOrTimesOut() throws Exception {
    final ConnectionPool p = pool(1, 1);
    p.getConnection();
    // Without blocking the refusal is immediate; with blocking and a 50 ms wait the call gives up
    // with a timeout message instead.
    assertRefused("Maximum number of allowed connections reached", () -> p.getConnection(false, 0));
    assertRefused("Timeout waiting for a connection to be released", () -> p.getConnection(true, 50));
  }

  @Test
  public void unavailablePoolRefuses() {
    final ConnectionPool p = pool(1, 1);
    p.setAvailFalse();
    assertRefused("UNABLE TO GET CONNECTION FROM POOL", () -> p.getConnection());
  }

  @Test(timeout = 5000)
  public void releaseWakesBlockedGetConnection() throws Exception {
    final ConnectionPool p = new ConnectionPool(H2, URL, "sa", "", 1, 1, true, 10000, "SELECT 1");
    final Connection con = p.getConnection();
    // After 300 ms this thread returns the only connection, which must wake the get below, blocked
    // with up to 10000 ms to wait; the 5000 ms test timeout catches a hang.
    new Thread(() -> {
      try {
        Thread.sleep(300);
        p.releaseConnection(con);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }).start();
    assertSame(con, p.getConnection());
    assertEquals(10000, p.getTimeout());
  }

  @Test
  public void releaseRefusesForeignAndDoubleReturns() throws Exception {
    final ConnectionPool p = pool(1, 1);
    final Connection con = p.getConnection();
    // A connection from another pool is refused, and so is a second return of the same connection,
    // so the pool tracks which connections it has handed out.
    final Connection foreign = pool(1, 1).getConnection();
    assertRefused("did not come from this ConnectionPool", () -> p.releaseConnection(foreign));
    p.releaseConnection(con);
    assertRefused("did not come from this ConnectionPool", () -> p.releaseConnection(con));
  }

  @Test
  public void releaseClosesWhenReuseIsOff() throws Exception {
    ConnectionPool p = pool(1, 1);
    p.setReuseConnections(false);
    Connection con = p.getConnection();
    p.releaseConnection(con);
    assertTrue(con.isClosed());
    assertEquals(0, p.getFreeNum());
  }

  @Test
  public void urlWithoutDriverGivesNoConnection() {
    // No driver accepts this URL, so the constructor ends up with no free connections instead of
    // throwing, and only get reports the failure.
    final ConnectionPool p = new ConnectionPool(H2, "jdbc:nodriver:x", "sa", "", 2, 2, false, 0, "SELECT 1");
    assertEquals(0, p.getFreeNum());
    assertRefused("FAILURE Obtaining new connection", () -> p.getConnection());
  }

  @Test
  public void tryCountConstructorHandsOutConnection() throws Exception {
    // Same arguments as the blocking constructor plus a trailing 2.
    ConnectionPool p = new ConnectionPool(H2, URL, "sa", "", 1, 1, true, 50, "SELECT 1", 2);
    assertFalse(p.getConnection().isClosed());
  }

  @Test
  public void shutdownClosesFreeThenOrphansAndRebuildTopsUp() throws Exception {
    ConnectionPool p = pool(3, 3);
    Connection returned = p.getConnection();
    Connection kept = p.getConnection();
    // Of 3 connections, 1 stays free and 2 are in use; closeWhenFree closes the free one and moves
    // both used ones to orphans, left open.
    p.closeWhenFree();
    assertEquals(0, p.getFreeNum());
    assertEquals(0, p.getUsedNum());
    assertEquals(2, p.getOrphansNum());
    assertFalse(kept.isClosed());

    // Returning an orphan closes it and drops it from the orphan count, 2 to 1.
    p.releaseConnection(returned);
    assertTrue(returned.isClosed());
    assertEquals(1, p.getOrphansNum());

    p.closeAll();
    assertTrue(kept.isClosed());

    // Rebuilding after closeAll tops the free list back up to the initial 3.
    p.rebuildPool();
    assertEquals(3, p.getFreeNum());
  }

  @Test
  public void statusPageAndTraces() throws Exception {
    final ConnectionPool p = pool(2, 2);
    final Connection con = p.getConnection();
    final ByteArrayOutputStream page = new ByteArrayOutputStream();
    // Copies every byte written into page; isReady and setWriteListener must be implemented for
    // the class to compile.
    final ServletOutputStream out = new ServletOutputStream() {
      public void write(int b) { page.write(b); }
      public boolean isReady() { return true; }
      public void setWriteListener(WriteListener listener) { }
    };
    // A dynamic proxy answers getOutputStream with the stream above and null for any other method.
    HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class[] {HttpServletResponse.class},
        (proxy, method, args) -> method.getName().equals("getOutputStream") ? out : null);
    p.generateHTML(response);
    String html = page.toString();
    assertTrue(html.contains("<B>url:&nbsp&nbsp</B>" + URL));
    assertTrue(html.contains("<B>used vector size:&nbsp&nbsp</B>1"));
    assertTrue(html.contains("<B>free vector size:&nbsp&nbsp</B>1"));
    // The password is masked, and neither the user name nor the password appears anywhere on the
    // page.
    assertTrue(html.contains("<B>password:&nbsp&nbsp</B>XXXXXXXXX"));
    assertFalse(html.contains("pooluser") || html.contains("poolsecret"));

    Debug.setDebugState(true);
    Debug.setDebugLevel(Debug.HIGH);
    // Traces go to System.out, so they are captured while the count and per-connection info are
    // requested.
    String trace = DebugTest.capture(() -> {
      p.getConnectionCount();
      p.getConnectHashInfo(con);
    });
    assertTrue(trace, trace.contains("ConInfo URL:" + URL + " Free:1 Used:1 Orph:0"));
    assertTrue(trace, trace.contains("Connection:" + con.hashCode() + " Get:"));
  }
}
