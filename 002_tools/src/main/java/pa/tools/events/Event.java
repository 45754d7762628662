package pa.tools.events;

public abstract class Event
{
    public enum Status
    {Created, Processing, Completed}

    private final Object m_lock = new Object();
    private Status m_status = Status.Created;

    public Status getStatus()
    {
        synchronized(m_lock)
        {
            return m_status;
        }
    }

    //повторный вызов во время обработки сразу возвращается
    public final void process()
    {
        synchronized(m_lock)
        {
            if(m_status == Status.Processing)
                return;
            m_status = Status.Processing;
        }

        // run() executes outside the lock so getStatus() never waits on it; a Completed event may
        // be processed again. An event whose run() throws is Completed too.
        try
        {
            run();
        }
        finally
        {
            synchronized(m_lock)
            {
                m_status = Status.Completed;
            }
        }
    }

    public abstract void run();

}
