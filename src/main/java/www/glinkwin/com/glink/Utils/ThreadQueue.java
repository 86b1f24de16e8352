/*
 * Runs queued tasks in order on one background thread started by the constructor. addTask appends
 * a task with its parameter and wakes the thread. The thread takes the head task, runs it, then
 * removes it and its parameter together, so the head of param belongs to the running task. close
 * stops the thread once the current task returns, and tasks still queued are never run.
 */
package www.glinkwin.com.glink.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs tasks one after another on a worker thread. param.get(0) is the parameter of the task that
 * is running.
 */
public class ThreadQueue {
    public final List<Object> param = new ArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private boolean closed;

    public ThreadQueue() {
        new Thread() {
            @Override
            public void run() {
                Runnable task;
                while ((task = next()) != null) {
                    try {
                        task.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    synchronized (ThreadQueue.this) {
                        tasks.remove(0);
                        param.remove(0);
                    }
                }
            }
        }.start();
    }

    private synchronized Runnable next() {
        while (!closed && tasks.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return closed ? null : tasks.get(0);
    }

    public synchronized void addTask(Runnable task, Object p) {
        if (closed)
            return;
        tasks.add(task);
        param.add(p);
        notifyAll();
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
