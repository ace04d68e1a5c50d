/*
 * Runs Task objects on a lazily created singleton pool of reusable PoolThread workers, and posts
 * Tasks to the Android main looper. The static execute methods reach dispatch. Dispatch either
 * hands a task to the first idle worker and wakes it, grows the pool, or parks the task in
 * waitingTasks according to its priority. A worker runs its task, marks the returned Completion
 * and interrupts a blocked caller; it then takes the oldest waiting task, or puts itself back in
 * freeThreads and sleeps until dispatch interrupts it. The free, all and waiting lists are shared
 * between callers and workers, and each is guarded by locking on that list.
 */
package ch.cec.ircontrol.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import ch.cec.ircontrol.browse.Log;
import ch.cec.ircontrol.browse.LogCategory;

public class ThreadPool {
    /**
     * Decremented once when the singleton is first created; nothing else in this class reads it.
     */
    public static int instanceCount = 5;
    /**
     * Workers created by dispatch minus those whose run loop has ended; shrink and the maxThreads
     * check in dispatch read it.
     */
    private int threadCount = 0;
    /**
     * 300; once threadCount reaches it, tasks below PRIORITY_NORM are queued instead of growing
     * the pool, while NORM and higher still create threads.
     */
    private int maxThreads = 30*10;
    /**
     * Idle workers in the order they became free; dispatch takes from the front and finished
     * workers are appended at the end.
     */
    private final LinkedList<PoolThread> freeThreads = new LinkedList<PoolThread>();
    /**
     * Every live worker; its size feeds the 30-thread thresholds in dispatch and in the worker
     * loop, and getThreads copies it.
     */
    private final ArrayList<PoolThread> allThreads = new ArrayList<>();
    /**
     * TaskThreads from createTaskThread, each removed when its run method ends.
     */
    private final ArrayList<TaskThread> runningTasks = new ArrayList<>();
    /**
     * Tasks that found no worker, served oldest first by workers that finish a task.
     */
    private final LinkedList<WaitingTask>  waitingTasks = new LinkedList<>();
    private static ThreadPool instance;

    private ThreadPool() {
    }

    public static TaskThread newNamedTaskThread(String name){
        // The thread is registered in runningTasks before it is named or started.
        TaskThread thread = getInstance().createTaskThread();
        thread.setName(name);
        return thread;
    }
    // Führt die übergebene Task im ersten freien PoolThread aus. Ist keiner frei,
    // wird der Pool vergrössert oder die Task in die Liste der wartenden Tasks gestellt.
    private Completion dispatch(Task task, String taskName, Thread callerThread, int priority) {
        Completion completion;
        try {

            PoolThread freeThread;
            synchronized (freeThreads) {
                // A low-priority task is sent down the waiting path when at most two workers are
                // idle and more than 30 exist, keeping the last idle workers for other tasks; this
                // throw shares the catch below with the empty-list case.
                if (priority == PRIORITY_MIN && freeThreads.size() <= 2 && allThreads.size() > 30) {
                    throw new java.util.NoSuchElementException();
                }
                // removeFirst throws NoSuchElementException on an empty list, which is how the
                // absence of an idle worker reaches the catch.
                freeThread = freeThreads.removeFirst();
            }
            // The task is stored before the wake-up, so the worker finds it as soon as its sleep
            // is interrupted.
            completion = freeThread.assign(task, taskName, callerThread);
            // Ends the worker's 10-second sleep so the task starts at once instead of on the next
            // poll.
            freeThread.interrupt();
        } catch (java.util.NoSuchElementException ex) {
            // Low-priority tasks wait here once more than 30 threads exist, and tasks below PRIORITY_NORM
            // wait once maxThreads is reached; everything else grows the pool, even past maxThreads.
            if ((priority == PRIORITY_MIN && allThreads.size() > 30) || (threadCount >= maxThreads && priority < PRIORITY_NORM)) {
                synchronized (waitingTasks) {
                    Log.log("There is no free PoolThread, task " + taskName + " has to wait.", LogCategory.THREADPOOL);
                    // The worker that later picks this task up marks this Completion, but no
                    // caller thread is stored, so a blocked caller only notices it on its next
                    // poll.
                    completion = new Completion();
                    WaitingTask waiting = new WaitingTask(task, taskName, completion);
                    waitingTasks.add(waiting);
                }
            } else {
                // Counted before the thread starts, so the next dispatch already sees the larger
                // pool.
                threadCount++;
                Log.log("Increasing size of ThreadPool for task " + taskName + ". Number of threads now " + threadCount, LogCategory.THREADPOOL);
                PoolThread newThread = new PoolThread();
                synchronized (allThreads) {
                    allThreads.add(newThread);
                }
                // Assigned before start, so the first pass of run finds the task without sleeping.
                completion = newThread.assign(task, taskName, callerThread);
                newThread.start();
            }
        }
        return completion;
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    private static synchronized ThreadPool getInstance() {
        if (instance == null) {
            instance = new ThreadPool();
            ThreadPool.instanceCount--;
        }
        return instance;
    }

    public static void shrink(int optimalInstanceCount) {
        ThreadPool instance = getInstance();
        // How many workers to stop; zero or a negative value leaves the loop unrun. Example: 12
        // workers with optimal 5 gives 7.
        int toberemoved = instance.threadCount - optimalInstanceCount;
        String message = null;
        for (int i = 0; i < toberemoved; i++) {
            PoolThread forDelete = null;
            synchronized (instance.freeThreads) {
                // Only idle workers are stopped; busy ones keep running.
                if (instance.freeThreads.size() > 0) {
                    forDelete = instance.freeThreads.removeFirst();
                }
            }
            if (forDelete != null) {
                synchronized (instance.allThreads) {
                    instance.allThreads.remove(forDelete);
                }
                // threadCount drops only when the stopped thread leaves its loop, so the count
                // logged below can still include it.
                forDelete.shutdown();
            }
            // Fewer idle workers than requested ends the loop early: 7 to remove with 3 idle stops
            // on the fourth pass, and the log names the requested size.
            if (forDelete == null) {
                message = "Poolsize decreased to " + instance.threadCount + " Threads (" + optimalInstanceCount + " requested)";
                break;
            }
        }
        if (message == null) {
            message = "Poolsize decreased to " + instance.threadCount + " Threads";
        }
        Log.logVerbose(message, LogCategory.THREADPOOL);
    }

    public static void sleepQuietly(long millis) {
        try {
            // Any exception, including interruption, is swallowed; Thread.sleep clears the
            // interrupt status when it throws.
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    public static void runOnUiThread(Task task) {
        // The Handler queues the task on the main looper and returns at once; the caller does not
        // wait for it.
        new Handler(Looper.getMainLooper()).post(new ResultRunnable<Task>(task) {
            @Override
            public void run() {
                // Exceptions from the task are logged under the UI category instead of reaching
                // the main looper.
                try {
                    getValue().run();
                } catch (Exception ex) {
                    Log.logThrowable("Error while executing UI process", LogCategory.UI, ex);
                }
            }
        });
    }

    public static void execute(Task task, String taskName) {
        // Fire-and-forget at normal priority: the Completion from enqueue is dropped, so the
        // caller cannot wait on it.
        getInstance().enqueue(task, taskName, PRIORITY_NORM);
    }

    public static void execute(Task task) {
        // The task's class name becomes the worker's thread name while it runs.
        execute(task, task.getClass().getName());
    }

    public static void executeNamed(Task task, String taskName) {
        execute(task, taskName);
    }

    public static void addNamedThread(Task task, String taskName) {
        // No dedicated thread is created; the task goes through the pool like execute.
        execute(task, taskName);
    }

    /**
     * Runs the task on the UI thread, as runOnUiThread does.
     */
    public static void postToUiThread(Task task) {
        runOnUiThread(task);
    }

    public static void post(Task task) {
        runOnUiThread(task);
    }

    public static void executeWithPriority(Task task, String taskName, int priority) {
        // The priority only matters when no worker is idle, where dispatch uses it to choose
        // between queuing and growing the pool.
        getInstance().enqueue(task, taskName, priority);
    }

    private void addFreeThread(PoolThread thread) {
        synchronized (freeThreads) {
            // A duplicate entry is only logged; the add below runs in either case.
            if (freeThreads.contains(thread)) {
                Log.logWithoutThrowable("Thread already listed als free " + thread.getName(), LogCategory.THREADPOOL);
            }
            freeThreads.add(thread);
        }
    }

    public static void executeAndWait(Task task, String taskName) {
        executeAndWaitWithPriority(task, taskName, PRIORITY_NORM);
    }

    public static void executeAndWaitWithPriority(Task task, String taskName, int priority) {
        // At NORM dispatch never queues a task, while MIN can park it in waitingTasks, so MIN is
        // raised before the caller blocks.
        if (priority == PRIORITY_MIN) {
            Log.logError("Priority MIN is not allowed for blocking tasks. Priority changed to NORM", LogCategory.THREADPOOL);
            priority = PRIORITY_NORM;
        }
        Thread currentThread = Thread.currentThread();

        // Pool and task threads are not checked; any other thread named main writes a warning and
        // its stack trace to the log file and closes the log before blocking.
        if (!(currentThread instanceof PoolThread) &&
            !(currentThread instanceof TaskThread)) {
            if (!currentThread.getName().startsWith("Timer") && currentThread.getName().equals("main")) {
                Log.logToFile("Main Thread should never been locked !!!", LogCategory.CORE, null);
                Log.logToFile("Block of Thread " + currentThread.getName() + " from Thread " + taskName + ". Could be dangerous!", LogCategory.CORE, null);
                String stackTrace = StringUtils.stackTraceToString(currentThread.getStackTrace());
                Log.logToFile("Stack: " + stackTrace, LogCategory.CORE, null);
                Log.closeLog();
            }
        }
        // Passing the current thread lets the worker interrupt it as soon as the task ends.
        Completion completion = getInstance().dispatch(task, taskName, Thread.currentThread(), priority);
        // Polls every 2 seconds; an interrupt from the worker ends the sleep early, and the loop
        // then rechecks isDone, which is marked whether the task succeeded or threw.
        while (!completion.isDone()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ie) {
                Thread.interrupted();
            }
        }
    }

    public static TaskThread[] getRunningTasks() {
        ThreadPool threadPool = getInstance();
        synchronized (threadPool.runningTasks) {
            // toArray returns a copy taken under the list lock, so callers can iterate it while
            // threads finish.
            return threadPool.runningTasks.toArray(new TaskThread[threadPool.runningTasks.size()]);
        }
    }

    public static int getFreeThreadCount() {
        ThreadPool threadPool = getInstance();
        // Read without taking the list's lock; the number can change right after the call.
        return threadPool.freeThreads.size();
    }

    private Completion enqueue(Task task, String taskName, int priority) {
        // No caller thread is passed, so the worker interrupts nobody when the task ends.
        return dispatch(task, taskName, null, priority);
    }

    public static PoolThread[] getThreads() {
        ThreadPool threadPool = getInstance();
        synchronized (threadPool.allThreads) {
            return threadPool.allThreads.toArray(new PoolThread[threadPool.allThreads.size()]);
        }
    }
    
    public static int getWaitingTaskCount() {
        ThreadPool threadPool = getInstance();
        return threadPool.waitingTasks.size();
    }

    /**
     * Set once by the worker that ran the task and polled by executeAndWaitWithPriority; nothing
     * sets it back to false.
     */
    public class Completion {
        private boolean done = false;

        public boolean isDone() {
            return done;
        }

        void markDone() {
            done = true;
        }

    }

    public class PoolThread extends Thread {
        private Task task;
        private String taskName;
        private Completion completion;
        /**
         * Set only by shutdown and checked once per loop pass, so a worker ends after its current
         * task or sleep.
         */
        private boolean stopped = false;
        private Thread callerThread;
        /**
         * Counts tasks this worker has started, including ones that threw.
         */
        private int executedCount = 0;

        public int getExecutedCount() {
            return executedCount;
        }

        @Override
        public void interrupt() {
            super.interrupt();
            // Thread.interrupted() clears the interrupt flag of the thread calling this method,
            // not of this worker.
            Thread.interrupted();
        }

        /**
         * Called by dispatch on a worker that is idle or not yet started; each assignment gets a
         * fresh Completion.
         */
        public Completion assign(Task task, String taskName, Thread callerThread) {
            this.task = task;
            this.taskName = taskName;
            this.callerThread = callerThread;
            this.completion = new Completion();
            return completion;
        }

        public void shutdown() {
            // The interrupt ends the idle sleep, so the loop sees stopped without waiting up to 10
            // seconds.
            this.stopped = true;
            this.interrupt();
        }

        @Override
        public void run() {
            while (!stopped) {
                if (task != null) {
                    executedCount++;
                        try {
                            // The thread's name shows the running task for as long as the task
                            // runs.
                            setName(taskName);
                            // Locking on the task object means one Task instance handed to two
                            // workers runs on only one of them at a time.
                            synchronized (task) {
                                task.run();
                                if (completion != null){
                                    // Marked, and the caller woken, right after run and before
                                    // onFinish, so a waiter does not wait for the finish hook.
                                    completion.markDone();
                                }
                                if (callerThread != null) {
                                    callerThread.interrupt();
                                    this.callerThread = null;
                                }
                            }
                            try {
                                task.onFinish();
                                // clearValue is reached only when onFinish returned without
                                // throwing.
                                if (task instanceof HoldingTask){
                                    ((HoldingTask)task).clearValue();
                                }
                            } catch (Throwable ex) {
                                Log.logThrowable("Task " + taskName + " terminated without errors, but with error in onFinish handler.", LogCategory.THREADPOOL, ex);
                            }
                        }catch(Throwable ex){
                            Log.logThrowable("Task " + taskName + " was terminated with error " + ex.toString(), LogCategory.THREADPOOL, ex);
                            // onError is called after a failure; the completion is still marked
                            // below, so a blocked caller is released even when the task throws.
                            try {
                                task.onError();
                            } catch (Throwable hookEx) {
                                Log.logThrowable("Task " + taskName + " failed in its onStart handler.", LogCategory.THREADPOOL, hookEx);
                            }
                        }

                    // On success these steps already ran inside the lock; they are repeated here
                    // for the error path, and marking twice leaves the flag true.
                    final Completion thisCompletion = this.completion;
                    if (thisCompletion != null) {
                        thisCompletion.markDone();
                        this.completion = null;
                    }
                    Thread savedCallerThread = this.callerThread;
                    if (savedCallerThread != null) {
                        savedCallerThread.interrupt();
                        this.callerThread = null;
                    }
                    // Before setting the State to free, we check if more tasks are in waiting state to execute.
                    // This is only done, if there are more than 2 free Threads
                    WaitingTask waitingTask = null;
                    synchronized (waitingTasks) {
                        // Busy workers are all minus free: 40 workers with 5 free means 35 busy,
                        // above 30, so the waiting task stays queued.
                        if (waitingTasks.size() > 0 && freeThreads.size() > 2 && allThreads.size() - freeThreads.size() <= 30) {
                            waitingTask = waitingTasks.removeFirst();
                        }
                    }
                    if (waitingTask != null) {
                        Log.log("Start task " + waitingTask.getName() + " from List of waiting tasks.", LogCategory.THREADPOOL);
                        // The waiting task runs on the next loop pass; this worker never goes back
                        // into freeThreads in between.
                        this.task = waitingTask.task;
                        this.setName(waitingTask.getName());
                        this.completion = waitingTask.getCompletion();
                        // Drops the queue entry's references once they have moved to this worker.
                        waitingTask.release();
                    } else {
                        this.task = null;
                        this.callerThread = null;
                        this.completion = null;
                        this.setName("Waiting PoolThread");
                        // The fields are cleared first, so dispatch never takes a worker that
                        // still holds the old task.
                        addFreeThread(this);
                    }
                }
                // Idle workers sleep in 10-second slices; dispatch and shutdown end the sleep by
                // interrupting.
                if (task == null) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException ie) {
                        Thread.interrupted();
                    }
                }
            }
            // Removes this worker from both lists if it is still there, then lowers threadCount.
            synchronized (freeThreads) {
                freeThreads.remove(this);
            }
            synchronized (allThreads) {
                allThreads.remove(this);
            }
            threadCount--;
            this.task = null;
            this.completion = null;
            Log.log("Thread terminated", LogCategory.THREADPOOL);
        }
    }

    /**
     * Used by newNamedTaskThread; the thread is registered here but not started.
     */
    private TaskThread createTaskThread() {
        TaskThread thread = new TaskThread();
        synchronized (runningTasks) {
            runningTasks.add(thread);
        }
        return thread;
    }

    private class WaitingTask {
        private Task task;
        private String taskName;
        private Completion completion;

        public WaitingTask(Task task, String taskName, Completion completion) {
            this.task = task;
            this.taskName = taskName;
            this.completion = completion;
        }

        public void release() {
            this.task = null;
            this.completion = null;
        }

        public Completion getCompletion() {
            return completion;
        }

        public String getName() {
            return taskName;
        }

    }

    public class TaskThread extends Thread {
        private Runnable task;

        @Override
        public void interrupt() {
            super.interrupt();
            Thread.interrupted();
        }

        public void execute(Runnable task) {
            // Later calls while a task is set are ignored, so the thread is started only by the
            // first call.
            if (this.task == null) {
                this.task = task;
                this.start();
            }
        }

        @Override
        public void run() {
            try {
                task.run();
                task = null;
            }finally{
                // Removal runs in finally, so a thread whose task throws still leaves
                // runningTasks.
                synchronized (runningTasks) {
                    runningTasks.remove(this);
                }
            }
        }
    }

    // Prioritäten für die Tasks
    public static int PRIORITY_NORM = 5;
    /**
     * 1; dispatch treats this value apart from all others, queuing the task sooner.
     */
    public static int PRIORITY_MIN = 1;
    public static int PRIORITY_MAX = 10;
}
