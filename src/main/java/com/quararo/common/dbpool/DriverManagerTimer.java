/*
 * Watchdog thread that sleeps 75 seconds, then interrupts the thread given to its constructor;
 * ConnectionPool.getNewConnection starts one around DriverManager.getConnection and stops it once
 * that call returns or fails, so no interrupt follows.
 */
package com.quararo.common.dbpool;

import com.quararo.common.util.Debug;

/**
 * Interrupts the calling thread after 75 seconds, unless this timer is stopped first.
 */
public class DriverManagerTimer extends Thread{

  private Thread inThread;
  DriverManagerTimer(Thread callingThread) {
    this.inThread = callingThread;
  }

  public void run() {
    try {
      Debug.print(this,"BEF SLEEP THREAD<"+currentThread()+">",Debug.LOW);
      // 75*1000 = 75,000 ms; if this timer is interrupted while sleeping, the catch below runs and
      // the calling thread is never interrupted.
      sleep(75*1000);
      Debug.print(this,"INTERRUPTING CALL THREAD"+inThread.getName(),Debug.LOW);
      inThread.interrupt();
      Debug.print(this,"INTERRUPT DONE",Debug.LOW);
    } catch (Exception e) {
      Debug.print(this,"PROBLEM WITH TIMER THREAD",Debug.ALLWAYS);
      System.out.println("PROBLEM WITH TIMER THREAD");
    }
  }
}
