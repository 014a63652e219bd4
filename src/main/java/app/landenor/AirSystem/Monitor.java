/*
 * Wraps a private lock so one thread can block for a bounded time and another thread can wake one
 * waiter early.
 */
package app.landenor.AirSystem;

public class Monitor
{
    private final Object lock = new Object();

    public void wake()
    {
        synchronized(lock)
        {
            lock.notify();
        }
    }

    public void await(long duration) throws InterruptedException
    {
        synchronized(lock)
        {
            lock.wait(duration);
        }
    }
}
