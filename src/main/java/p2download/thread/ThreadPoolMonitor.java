/*
 * Watches a ThreadPoolExecutor from a separate thread that starts in the constructor, logging the
 * active thread count and the queue size on each poll, every half of the idle time. Each time the
 * pool looks drained, or a sleep is interrupted, tasksRunning becomes false and the caller's
 * predicate decides whether to stop. Otherwise polling continues until the pool has stayed idle
 * past the deadline. tasksRunning is volatile so that isTasksRunning on other threads sees the
 * change, and it is never set back to true.
 */
package p2download.thread;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * 线程池执行状态监控器。结束条件：
 * 线程池没有活跃线程且完成的任务数量与最大的任务数量一致。
 * 线程池超过指定的空闲时间后没有新的任务执行。
 *
 */
public class ThreadPoolMonitor {
    private volatile boolean tasksRunning = true;
    private final ThreadPoolExecutor executor;

    /**
     * Starts the monitor thread right away. Each time the pool looks finished, or the thread is
     * interrupted, the predicate receives false. Returning true stops monitoring, and returning
     * false keeps polling until the pool has been idle for idleTime.
     */
    public ThreadPoolMonitor(ThreadPoolExecutor executor, long idleTime, TimeUnit timeUnit,
                             Predicate<Boolean> predicate, String name) {
        this.executor = executor;

        Thread monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Example: an idleTime of 10 seconds gives 10000 ms, so polls come every 5000 ms
                // and the first deadline is 10000 ms after start; a busy poll at 5000 ms pushes
                // the deadline to 15000 ms.
                long keepAliveTime = timeUnit.toMillis(idleTime);
                long maxEndTime = System.currentTimeMillis() + keepAliveTime;
                try {
                    Thread.sleep(keepAliveTime / 2);
                } catch (InterruptedException e) {
                    tasksRunning = false;
                    if (predicate.test(tasksRunning)) {
                        return;
                    }
                }
                while (System.currentTimeMillis() < maxEndTime) {
                    System.out.println(name + "线程池状态>>>" + "正在执行任务的线程数: " + executor.getActiveCount() + "队列中等待的任务数: " + executor.getQueue().size());
                    // getTaskCount includes queued tasks, so equality with the completed count,
                    // together with zero active threads, means nothing is running or waiting. Both
                    // counts are read separately, so a task submitted between the reads shows up
                    // only at the next poll.
                    if (executor.getActiveCount() == 0 && executor.getCompletedTaskCount() == executor.getTaskCount()) {
                        tasksRunning = false;
                        if (predicate.test(tasksRunning)) {
                            System.out.println(name + "线程池所有任务已完成且无活跃线程，提前结束.");
                            return;
                        }
                    } else {
                        // Only a busy pool moves the idle deadline.
                        maxEndTime = System.currentTimeMillis() + keepAliveTime;
                    }
                    try {
                        Thread.sleep(keepAliveTime / 2);
                    } catch (InterruptedException e) {
                        tasksRunning = false;
                        if (predicate.test(tasksRunning)) {
                            return;
                        }
                    }
                }

                // When the loop ends by deadline, the predicate is still notified, but its return
                // value is ignored.
                tasksRunning = false;
                predicate.test(tasksRunning);
                System.out.println(name + "线程池超过指定的空闲时间后，没有新的任务执行.");
            }
        });

        monitorThread.setName(name + "线程池任务监视器");
        monitorThread.start();
    }

    public ThreadPoolExecutor getExecutor() {
        return this.executor;
    }

    public boolean isTasksRunning() {
        return this.tasksRunning;
    }
}
