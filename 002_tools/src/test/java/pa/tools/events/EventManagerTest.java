/*
 * Runs EventManager in both of its modes. After init() a worker thread runs the pushed events.
 * After init(false) events wait until the caller calls proccess() and then run on the caller's
 * thread. Recorded stores the thread its run() ran on, and waitCompleted polls the event's status
 * for up to about 1 s (200 × 5 ms).
 */
package pa.tools.events;

import static org.junit.Assert.*;

import org.junit.Test;

public class EventManagerTest {
  static class Recorded extends Event {
    /**
     * Volatile because a worker thread writes it and the test thread reads it.
     */
    volatile Thread thread;

    @Override
    public void run() {
      thread = Thread.currentThread();
    }
  }

  private static void waitCompleted(Event e) throws InterruptedException {
    for (int i = 0; i < 200 && e.getStatus() != Event.Status.Completed; i++)
      Thread.sleep(5);
  }

  @Test
  public void workerRunsAnEventPushedRightAfterInit() throws Exception {
    // Repeated 50 times because an event pushed right after init() races with the worker starting
    // up.
    for (int i = 0; i < 50; i++) {
      EventManager manager = new EventManager();
      Recorded e = new Recorded();
      assertTrue(manager.init());
      assertFalse("second init", manager.init());
      assertTrue(manager.push(e));
      waitCompleted(e);
      assertEquals(Event.Status.Completed, e.getStatus());
      assertNotSame(Thread.currentThread(), e.thread);
      // proccess() returns false when a worker owns the queue.
      assertFalse("proccess in worker mode", manager.proccess());
      manager.uninit();
    }
  }

  @Test
  public void callersThreadModeRunsOnProccess() {
    EventManager manager = new EventManager();
    Recorded e = new Recorded();
    assertFalse("push before init", manager.push(e));
    assertTrue(manager.init(false));
    assertFalse(manager.push(null));
    assertTrue(manager.push(e));
    // In caller's-thread mode the event stays Created until proccess() runs it.
    assertEquals(Event.Status.Created, e.getStatus());
    assertTrue(manager.proccess());
    assertEquals(Event.Status.Completed, e.getStatus());
    assertSame(Thread.currentThread(), e.thread);
    manager.uninit();
  }
}
