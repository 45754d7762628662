/*
 * Queues Event objects and runs them in FIFO order, either on its own worker thread or when the
 * caller invokes proccess(). init() must come before push() succeeds; uninit() stops the worker,
 * drops queued events and joins the thread. The event list serves as the lock and monitor for
 * every shared flag, and each event runs outside that lock.
 */
package pa.tools.events;

import java.util.LinkedList;

public class EventManager implements Runnable
{
    private boolean m_inited = false;
    private boolean m_stopFlag = false;
    private Thread m_thread = null;
    /**
     * Fixed by init() until the next uninit(); in separate-thread mode proccess() refuses to run.
     */
    private boolean m_separateThread;

    private final LinkedList<Event> m_events = new LinkedList<Event>();

    public EventManager()
    {
    }

    public boolean init()
    {
        return init(true);
    }

    public boolean init(boolean separateThread)
    {
        synchronized(m_events)
        {
            if(m_inited)
                return false;
            m_separateThread = separateThread;
            m_stopFlag = false;
            if(m_separateThread)
            {
                m_thread = new Thread(this);
                m_thread.start();
            }
            m_inited = true;
            return true;
        }
    }

    public void uninit()
    {
        Thread thread = null;
        synchronized(m_events)
        {
            if(m_separateThread)
            {
                m_stopFlag = true;
                // Pending events are discarded, and notifyAll wakes run() from wait() so it sees
                // the stop flag and returns.
                m_events.clear();
                m_events.notifyAll();
                thread = m_thread;
                m_thread = null;
            }
            // In caller-driven mode only this flag is reset, so queued events stay listed and can
            // run after a later init(false).
            m_inited = false;
        }
        //ждём завершения потока вне блокировки, иначе он не сможет выйти из wait()
        if(thread != null && thread != Thread.currentThread())
        {
            try
            {
                thread.join();
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    public boolean push(Event e)
    {
        synchronized(m_events)
        {
            if(e == null || !m_inited)
                return false;
            m_events.add(e);
            if(m_separateThread)
                m_events.notifyAll();
            return true;
        }
    }

    public boolean proccess()
    {
        synchronized(m_events)
        {
            if(m_separateThread || !m_inited)
                return false;
        }
        handler();
        return true;
    }

    protected void handler()
    {
        while(true)
        {
            Event e;
            synchronized(m_events)
            {
                // handler drains until the list is empty, including events pushed while earlier
                // ones ran, since push() can take the lock during e.process().
                if(m_stopFlag || m_events.isEmpty())
                    break;
                e = m_events.remove();
            }

            e.process();
        }
    }

    @Override
    public void run()
    {
        while(true)
        {
            synchronized(m_events)
            {
                // Checked before waiting so a stop requested while handler() ran ends the loop
                // without blocking.
                if(m_stopFlag)
                    return;
                try
                {
                    // Waits only while nothing is queued; woken by notifyAll from push() or uninit().
                    if(m_events.isEmpty())
                        m_events.wait();
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            handler();
        }
    }
}
