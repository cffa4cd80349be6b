/*
 * Runs submitted tasks on a pool of up to five daemon threads that takes queued work in priority
 * order, and reports each task's start, success, failure or cancel to its listener on the Android
 * main thread. EnqueueTask wraps a task in a BxManageableTaskImpl and submits it; the executor's
 * newTaskFor stores the resulting FutureTask in that object and hands back a BxFutureTaskWrapper,
 * which is what gets queued, tracked in futuresList and seen by beforeExecute and afterExecute.
 * beforeExecute marks a pending task running and blocks the worker until OnStarted has run;
 * afterExecute reads the finished future to pick one outcome, posts its event and drops the
 * wrapper from futuresList. CancelTaskGroup cancels the tracked tasks of a group through the same
 * objects. InitService must run before any EnqueueTask, and DestroyService stops the pool and
 * releases the shared state.
 */
package dalbetia.mobile.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import dalbetia.mobile.util.BxLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

class BxConcurrentTaskServiceImpl extends BxBaseService implements BxTaskService {

    private static final String LOG_TAG = "BxConcurrentTaskServiceImpl";

    /**
     * Pool size, used as both the core and the maximum thread count, and also as the queue's
     * starting capacity, which is not a bound.
     */
    private static final int DEFAULT_MAX_THREADS = 5;
    /**
     * Number of accepted priority values: EnqueueTask keeps only 0 and 1 and turns any other value
     * into PRIORITY_NORMAL.
     */
    private static final int THREAD_PRIORITIES_COUNT = 2;
    /**
     * Keep-alive in minutes; because of allowCoreThreadTimeOut it applies to every pool thread.
     */
    private static final long THREAD_IDLE_TIME_MINS = 5;

    private BxThreadPoolExecutor threadPoolExecutor;
    private BxTaskExecutorThreadFactory threadFactory;
    /**
     * Work queue of the executor, ordered by BxFuturaTaskWrapperComparator; it holds wrappers that
     * wait for a free thread, while a task handed straight to a new thread never enters it.
     */
    private PriorityBlockingQueue<BxFutureTaskWrapper<?,?>> pendingTasksQueue;
    /**
     * Wrappers submitted and not yet through afterExecute; synchronized because EnqueueTask,
     * CancelTaskGroup and worker threads all read or change it. Null before InitService and after
     * DestroyService.
     */
    private List<BxFutureTaskWrapper<?,?>> futuresList;

    /**
     * Posts listener callbacks to the main looper; only the start event waits for its callback,
     * the other events return at once and their callbacks run later on the main thread.
     */
    private static final class BxTaskNotificationUtils<R> {
        /**
         * Bound to the main looper when the class is first loaded, so every callback runs on the
         * main thread whatever thread raised it.
         */
        private static Handler mainHandler = new Handler(Looper.getMainLooper());

        public static <R, P> void NotifyTaskStartEvent(
                final BxTaskListener<R, P> listener,
                final BxTask<R, P> task) {
            if(listener == null)
                return;

            // The worker holds the task's lock while posting, and wait releases it only once the
            // worker is waiting, so the main-thread notify cannot come before the wait and be
            // lost.
            synchronized (task) {

                // Blocks the worker thread until the listener has handled OnStarted on the main thread
                boolean posted = mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Blocks until the worker has entered wait, which is what lets the notify
                        // below reach it.
                        synchronized (task) {

                            listener.OnStarted(task);

                            task.notify();
                        }
                    }
                });

                // post returns false when the main looper cannot take the message; nothing would
                // then ever call notify, so the worker goes on without waiting.
                if(posted) {
                    try {
                        task.wait();
                    }
                    catch (InterruptedException ex) {
                        if(BxLogger.IsWarn())
                            BxLogger.warn(LOG_TAG, "OnStart event waiting interrupted.", ex);
                        // The interrupt stays set for the task, as after shutdownNow.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        public static <R, P> void NotifyTaskSuccessEvent(
                final BxTaskListener<R, P> listener,
                final BxTask<R, P> task,
                final R result) {
            if (listener == null)
                return;

            // Not waited on: the worker may already run its next task while OnSuccess is still
            // queued on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.OnSuccess(task, result);
                }
            });
        }

        public static <R, P> void NotifyTaskFailedEvent(
                final BxTaskListener<R, P> listener,
                final BxTask<R, P> task,
                final Throwable ex) {
            if (listener == null)
                return;

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.OnFailure(task, ex);
                }
            });
        }

        public static <R, P> void NotifyTaskCancelEvent(
                final BxTaskListener<R, P> listener,
                final BxTask<R, P> task) {
            if (listener == null)
                return;

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.OnCancel(task);
                }
            });
        }
    }

    /**
     * Makes the pool's threads: named with a running number, daemon, and one step above normal
     * Java thread priority.
     */
    private static class BxTaskExecutorThreadFactory implements ThreadFactory {

        /**
         * Static, so numbering goes on across factories and service instances; the first thread of
         * the process is #1, the next #2, and so on.
         */
        private final static AtomicLong threadNum = new AtomicLong(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            String threadName = "BxTaskService pool thread #" + threadNum.getAndIncrement();
            thread.setName(threadName);
            // Daemon threads do not keep the JVM alive on their own.
            thread.setDaemon(true);

            // NORM_PRIORITY is 5, so pool threads run at 6, below MAX_PRIORITY of 10.
            int threadPriority = Thread.NORM_PRIORITY + 1;
            if (threadPriority > Thread.MAX_PRIORITY)
                threadPriority = Thread.NORM_PRIORITY;

            thread.setPriority(threadPriority);

            if (BxLogger.IsInfo())
                BxLogger.info(LOG_TAG, "New task service thread pool thread created: " + threadName);

            return thread;
        }
    }

    /**
     * Orders queued wrappers by ascending priority value, so PriorityBlockingQueue hands out the
     * lower number first: for values 0 and 1, compare returns 0 - 1 = -1 and the 0 task is taken
     * first. Equal priorities have no set order between them, since the queue does not keep
     * arrival order.
     */
    private static class BxFuturaTaskWrapperComparator implements Comparator<BxFutureTaskWrapper<?,?>> {

        @Override
        public int compare(BxFutureTaskWrapper<?, ?> lhs, BxFutureTaskWrapper<?, ?> rhs) {
            // The subtraction cannot overflow for tasks made by EnqueueTask, whose priorities are
            // only 0 or 1.
            return lhs.GetManageableTask().GetPriority() - rhs.GetManageableTask().GetPriority();
        }
    }

    /**
     * Future the executor queues and runs in place of the plain FutureTask; each Future call goes
     * to the FutureTask held by the manageable task, while the wrapper lets the comparator and the
     * execute hooks reach that task.
     */
    private static class BxFutureTaskWrapper<R, P> implements RunnableFuture<R> {

        private BxManageableTaskImpl<R, P> manageableTask;

        private BxFutureTaskWrapper(BxManageableTaskImpl<R,P> manageableTask) {
            if(manageableTask == null)
                throw new IllegalArgumentException("'manageableTask' cannot be NULL.");

            this.manageableTask = manageableTask;
        }

        public RunnableFuture<R> GetExecutorFuture() {
            return manageableTask.GetExecutorFuture();
        }

        public BxManageableTaskImpl<R,P> GetManageableTask() {
            return manageableTask;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {

            // Status is set before the future is cancelled, so call() and beforeExecute already
            // see CANCELED if a worker picks the task up meanwhile.
            manageableTask.SetStatus(STATUS_CANCELED);

            return manageableTask.GetExecutorFuture().cancel(mayInterruptIfRunning);
        }

        @Override
        public R get() throws InterruptedException, ExecutionException {
            return manageableTask.GetExecutorFuture().get();
        }

        @Override
        public R get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            return manageableTask.GetExecutorFuture().get(timeout, unit);
        }

        @Override
        public boolean isCancelled() {
            return manageableTask.GetExecutorFuture().isCancelled();
        }

        @Override
        public boolean isDone() {
            return manageableTask.GetExecutorFuture().isDone();
        }

        @Override
        public void run() {
            // FutureTask.run invokes BxManageableTaskImpl.call and keeps its result or exception;
            // it does nothing if the future was cancelled first.
            manageableTask.GetExecutorFuture().run();
        }
    }

    /**
     * Inner, not static, so afterExecute can reach the service's futuresList; InitService uses the
     * constructor that takes a thread factory.
     */
    @SuppressWarnings("unchecked")
    private class BxThreadPoolExecutor extends ThreadPoolExecutor {

        public BxThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                    TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
        }

        public BxThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                    TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory,
                                    RejectedExecutionHandler handler) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        }

        public BxThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                    TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }


        public BxThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                    TimeUnit unit, BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }

        @Override
        protected <R> RunnableFuture<R> newTaskFor(Callable<R> callable) {

            // super builds a FutureTask around the callable; for a manageable task it is stored in
            // the task and the wrapper is returned instead, so submit hands the wrapper to
            // EnqueueTask and to the queue.
            RunnableFuture<R> future = super.newTaskFor(callable);

            //After executor's runnable future is created,
            //set the future in BxManageableTask
            if (callable instanceof BxManageableTaskImpl) {
                BxManageableTaskImpl<R, Object> manageableTask = (BxManageableTaskImpl<R, Object>) callable;
                // SetExecutorFuture throws if a future is already set, so each
                // BxManageableTaskImpl can be submitted only once.
                manageableTask.SetExecutorFuture(future);

                //Wrap the manageable task and return
                future = new BxFutureTaskWrapper<R, Object>(manageableTask);
            }

            return future;
        }

        /**
         * Runs on the worker thread just before the wrapper runs, so the start event and its
         * blocking wait come before Execute.
         */
        @SuppressWarnings("rawtypes")
        @Override
        protected void beforeExecute(Thread thread, Runnable runnable) {

            if (runnable instanceof BxFutureTaskWrapper) {
                BxFutureTaskWrapper<Object, Object> futureWrapper = (BxFutureTaskWrapper<Object, Object>) runnable;

                // A wrapper cancelled while queued still reaches here when a worker takes it; it
                // gets no start event and its run then does nothing.
                if (!futureWrapper.isCancelled()) {

                    BxManageableTaskImpl<Object, Object> manageableTask = futureWrapper.GetManageableTask();
                    // Only a task still pending, as it was enqueued, gets the start event, so the
                    // event is raised at most once.
                    if (manageableTask != null && manageableTask.GetStatus() == STATUS_PENDING) {

                        manageableTask.SetStatus(STATUS_RUNNING);

                        //Notify Task Execution start
                        BxTaskNotificationUtils.NotifyTaskStartEvent(
                                manageableTask.GetTaskListener(),
                                manageableTask.GetTask());
                    }
                }
            }

            super.beforeExecute(thread, runnable);
        }


        /**
         * Runs on the worker thread after run, also for cancelled wrappers that were still taken
         * from the queue, and raises exactly one outcome event per wrapper it sees.
         */
        @SuppressWarnings("rawtypes")
        @Override
        protected void afterExecute(Runnable runnable, Throwable throwable) {
            super.afterExecute(runnable, throwable);

            if (runnable instanceof BxFutureTaskWrapper) {

                BxFutureTaskWrapper<Object, Object> futureWrapper = (BxFutureTaskWrapper<Object, Object>) runnable;
                BxManageableTaskImpl<Object, Object> manageableTask = futureWrapper.GetManageableTask();

                if (manageableTask != null) {

                    boolean cancelled = false;

                    if (futureWrapper.isCancelled())
                        cancelled = true;

                    //Check for exception
                    if (!cancelled && throwable == null) {
                        if (futureWrapper.isDone()) {
                            try {
                                // Does not block, since the future is done. Example: if Execute
                                // throws an IOException, get throws an ExecutionException whose
                                // cause is that IOException; it becomes throwable and leads to
                                // STATUS_FAILED and OnFailure.
                                futureWrapper.get();
                            }
                            catch (CancellationException ce) {
                                cancelled = true;
                                throwable = ce;
                            }
                            catch (ExecutionException ee) {
                                throwable = ee.getCause();
                            }
                            catch (Exception e) {
                                throwable = e;
                            }
                        }

                        //If no exception occurred simulate task successful completion
                        if (throwable == null) {

                            // The result is the one call() stored through SetResult.
                            manageableTask.SetStatus(STATUS_SUCCESS);

                            //Notify success
                            BxTaskNotificationUtils.NotifyTaskSuccessEvent(
                                    manageableTask.GetTaskListener(),
                                    manageableTask.GetTask(),
                                    manageableTask.GetResult());
                        }
                    }

                    if (!cancelled && throwable != null) {

                        // An InterruptedException out of Execute, such as after shutdownNow
                        // interrupts the worker, counts as a cancel rather than a failure.
                        if (throwable instanceof InterruptedException) {
                            cancelled = true;
                        }
                        else {
                            manageableTask.SetStatus(STATUS_FAILED);

                            //Notify failure
                            BxTaskNotificationUtils.NotifyTaskFailedEvent(
                                    manageableTask.GetTaskListener(),
                                    manageableTask.GetTask(),
                                    throwable);
                        }
                    }

                    // Example: a task cancelled while still queued has isCancelled true, skips
                    // both branches above and ends here with STATUS_CANCELED and OnCancel.
                    if (cancelled) {

                        manageableTask.SetStatus(STATUS_CANCELED);

                        BxTaskNotificationUtils.NotifyTaskCancelEvent(
                                manageableTask.GetTaskListener(),
                                manageableTask.GetTask());
                    }

                    // Removal comes after notification, so CancelTaskGroup can still find a task
                    // until its outcome is reported. A destroyed service has dropped its list.
                    final List<BxFutureTaskWrapper<?,?>> futures = futuresList;
                    // The field is read once into a local so DestroyService on another thread
                    // cannot turn it null between the check and remove.
                    if (futures != null)
                        futures.remove(futureWrapper);

                    // purge takes out of the queue every other wrapper whose future is cancelled;
                    // those are dropped without passing through beforeExecute or afterExecute.
                    if(cancelled)
                        this.purge();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static class BxManageableTaskImpl<R,P> implements Callable<R>, BxManageableTask<R, P> {

        private final BxTask<R, P> task;
        private BxTaskListener<R, P> taskListener;

        /**
         * Written by EnqueueTask, both execute hooks, the wrapper's cancel, CancelTask and call,
         * from the caller's thread and from workers.
         */
        private int status;
        private int priority;
        private R taskResult;
        private P[] param;
        private String group;
        /**
         * Null until newTaskFor runs during submit; set at most once.
         */
        private RunnableFuture<R> executorFuture;

        /**
         * Defaults are normal priority, pending status and group "default". EnqueueTask overrides all of
         * them.
         */
        public BxManageableTaskImpl(BxTask<R, P> task) {
            this.priority = PRIORITY_NORMAL;
            this.status = STATUS_PENDING;
            this.group = "default";

            if(task == null)
                throw new IllegalArgumentException("''task' cannot be NULL.");

            this.task = task;
        }

        protected void SetExecutorFuture(RunnableFuture<R> future) {
            if(executorFuture != null)
                throw new IllegalStateException("'future' for the manageable task is already set.");

            executorFuture = future;
        }

        @Override
        public RunnableFuture<R> GetExecutorFuture() {
            return executorFuture;
        }

        @Override
        public BxTask<R, P> GetTask() {
            return task;
        }

        protected void SetTaskListener(BxTaskListener<R, P> taskListener) {
            this.taskListener = taskListener;
        }

        @Override
        public BxTaskListener<R,P> GetTaskListener() {
            return taskListener;
        }

        /**
         * The overloads without params pass (Void[]) null, so GetParam then returns null, not an
         * empty array.
         */
        protected void SetParam(P... param) {
            this.param = param;
        }

        @Override
        public P[] GetParam() {
            return param;
        }

        protected void SetStatus(int status) {
            this.status = status;
        }

        @Override
        public int GetStatus() {
            return status;
        }

        protected void SetPriority(int priority) {
            this.priority = priority;
        }

        @Override
        public int GetPriority() {
            return priority;
        }

        protected void SetGroup(String group) {
            // TextUtils.isEmpty is true for null and for "", so both are rejected; EnqueueTask
            // replaces them with "default" before calling this.
            if(TextUtils.isEmpty(group))
                throw new IllegalArgumentException("Task 'group' cannot be EMPTY.");

            this.group = group;
        }

        @Override
        public String GetGroup() {
            return group;
        }

        protected void SetResult(R result) {
            this.taskResult = result;
        }

        @Override
        public R GetResult() {
            return taskResult;
        }

        @Override
        public void CancelTask() {

            // If executorFuture is still null, only the status changes and call() later skips
            // Execute; otherwise cancel(true) also interrupts the worker when the task is running.
            SetStatus(STATUS_CANCELED);

            if(executorFuture != null && !executorFuture.isCancelled())
                executorFuture.cancel(true);
        }

        @Override
        public R call() throws Exception {
            R result = null;

            try {
                //Check current state
                if (GetStatus() != STATUS_CANCELED) {

                    SetStatus(STATUS_RUNNING);

                    result = task.Execute(GetParam());

                    // Kept so afterExecute can pass it to OnSuccess.
                    SetResult(result);
                }
            }
            catch (Exception ex) {
                throw ex;
            }

            return result;
        }
    }

    /**
     * Builds the shared list, queue, factory and executor once; a call while already initialized
     * does nothing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    void InitService() {
        if (!IsInitialized()) {

            futuresList = Collections.synchronizedList(
                    new LinkedList<BxFutureTaskWrapper<?,?>>());

            // The raw cast below lets this wrapper queue serve as the executor's Runnable queue;
            // its comparator casts each element, so only wrappers may be queued. The capacity
            // argument only sizes the queue at start.
            pendingTasksQueue = new PriorityBlockingQueue<>(
                    DEFAULT_MAX_THREADS,
                    new BxFuturaTaskWrapperComparator());

            threadFactory = new BxTaskExecutorThreadFactory();

            // Up to 5 threads. The queue has no bound, so the pool never grows past its core
            // size: the core is the maximum, and idle threads stop after 5 minutes.
            threadPoolExecutor = new BxThreadPoolExecutor(
                    DEFAULT_MAX_THREADS,
                    DEFAULT_MAX_THREADS,
                    THREAD_IDLE_TIME_MINS, TimeUnit.MINUTES,
                    (BlockingQueue) pendingTasksQueue,
                    threadFactory);
            // Without this the core threads, which here are all the threads, would never time out;
            // with it an idle service ends up holding no threads.
            threadPoolExecutor.allowCoreThreadTimeOut(true);

            super.InitService();
        }
    }

    /**
     * Stops the pool and releases its state once; EnqueueTask must not run afterwards.
     */
    @Override
    void DestroyService() {
        if (!IsDestroyed()) {

            // shutdownNow interrupts running workers and removes queued tasks without running
            // them, so queued tasks get no events, while running ones may still reach afterExecute
            // after the fields below are nulled.
            threadPoolExecutor.shutdownNow();
            threadPoolExecutor.purge();
            threadPoolExecutor = null;

            pendingTasksQueue.clear();
            pendingTasksQueue = null;
            futuresList.clear();
            futuresList = null;
            threadFactory = null;

            super.DestroyService();
        }
    }

    /**
     * Main overload that the others call: builds the manageable task, submits it, tracks its
     * wrapper and returns the task as the caller's handle for status, result and CancelTask.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <R, P> BxManageableTask<R, P> EnqueueTask(BxTask<R, P> task,
                                                     BxTaskListener<R, P> taskListener,
                                                     int priority,
                                                     String taskGroup,
                                                     P... param) {
        if (!IsInitialized() || IsDestroyed())
            throw new IllegalStateException("Task Service not ready for execution.");

        if (task == null)
            throw new IllegalArgumentException("'task' cannot be NULL.");

        // Example: priority 2 or -1 falls back to PRIORITY_NORMAL; 0 and 1 pass unchanged.
        if (priority >= THREAD_PRIORITIES_COUNT || priority < 0) {
            priority = PRIORITY_NORMAL;

            if (BxLogger.IsDebug())
                BxLogger.debug(LOG_TAG, "Invalid priority... Setting priority to normal");
        }

        if(TextUtils.isEmpty(taskGroup))
            taskGroup = "default";

        BxManageableTaskImpl<R, P> manageableTask = new BxManageableTaskImpl<R, P>(task);

        manageableTask.SetGroup(taskGroup);
        manageableTask.SetPriority(priority);
        // beforeExecute raises the start event only for a PENDING task, so the status is set
        // explicitly before submit.
        manageableTask.SetStatus(STATUS_PENDING);
        manageableTask.SetParam(param);
        // The listener may be null; each notify helper then does nothing.
        manageableTask.SetTaskListener(taskListener);

        // With fewer than five threads alive the task goes straight to a new thread and skips the
        // priority queue; otherwise it waits there. After shutdown the executor's default
        // AbortPolicy throws RejectedExecutionException.
        Future<?> future = threadPoolExecutor.submit(manageableTask);

        if(future instanceof BxFutureTaskWrapper)
            futuresList.add((BxFutureTaskWrapper<?,?>) future);
        else if(BxLogger.IsWarn())
            BxLogger.warn(LOG_TAG, "Thread pool executor returned unmanageable future! : " + future);

        return manageableTask;
    }

    /**
     * The overloads fill missing arguments with PRIORITY_NORMAL, group "default", a null listener
     * or a null param array.
     */
    @Override
    public <R> BxManageableTask<R, Void> EnqueueTask(BxTask<R, Void> task,
                                                     BxTaskListener<R, Void> taskListener,
                                                     int priority,
                                                     String taskGroup) {
        return this.EnqueueTask(task, taskListener, priority, taskGroup, (Void[]) null);
    }

    @Override
    public <R, P> BxManageableTask<R, P> EnqueueTask(BxTask<R, P> task,
                                                     BxTaskListener<R, P> taskListener,
                                                     P... param) {
        return this.EnqueueTask(task, taskListener, PRIORITY_NORMAL, "default", param);
    }

    @Override
    public <R> BxManageableTask<R, Void> EnqueueTask(BxTask<R, Void> task,
                                                     BxTaskListener<R, Void> taskListener) {
        return this.EnqueueTask(task, taskListener, PRIORITY_NORMAL, "default", (Void[])null);
    }

    @Override
    public BxManageableTask<Void, Void> EnqueueTask(BxTask<Void, Void> task) {
        return this.EnqueueTask(task, null, PRIORITY_NORMAL, "default", (Void[]) null);
    }

    @Override
    public <P> BxManageableTask<Void, P> EnqueueTask(BxTask<Void, P> task, P... param) {
        return this.EnqueueTask(task, null, PRIORITY_NORMAL, "default", param);
    }

    @Override
    public <R> BxManageableTask<R, Void> EnqueueTask(BxTask<R, Void> task,
                                                     BxTaskListener<R, Void> taskListener,
                                                     int priority){
        return this.EnqueueTask(task, taskListener, priority, "default", (Void[]) null);
    }

    @Override
    public BxManageableTask<Void, Void> EnqueueTask(BxTask<Void, Void> task, int priority) {
        return this.EnqueueTask(task, null, priority, "default", (Void[]) null);
    }

    @Override
    public <R> BxManageableTask<R, Void> EnqueueTask(BxTask<R, Void> task,
                                                     BxTaskListener<R, Void> taskListener,
                                                     String taskGroup) {
        return this.EnqueueTask(task, taskListener, PRIORITY_NORMAL, taskGroup, (Void[]) null);
    }

    @Override
    public BxManageableTask<Void, Void> EnqueueTask(BxTask<Void, Void> task, String taskGroup) {
        return this.EnqueueTask(task, null, PRIORITY_NORMAL, taskGroup, (Void[])null);
    }

    @Override
    public <P> BxManageableTask<Void, P> EnqueueTask(BxTask<Void, P> task,
                                                     String taskGroup,
                                                     P... param) {
        return this.EnqueueTask(task, null, PRIORITY_NORMAL, taskGroup, param);
    }

    /**
     * Cancels each submitted, unfinished task whose group equals taskGroup exactly, case included.
     * Example: with groups sync, sync and ui tracked, CancelTaskGroup("sync") cancels two tasks.
     */
    @Override
    public void CancelTaskGroup(String taskGroup) {
        // An empty name is rejected rather than matched; no tracked task can have one, since
        // SetGroup refuses it.
        if(TextUtils.isEmpty(taskGroup))
            throw new IllegalArgumentException("'taskGroup' cannot be EMPTY.");

        List<BxManageableTask<?,?>> tasksToCancel = new LinkedList<BxManageableTask<?, ?>>();

        BxManageableTask<?,?> tasklItem;

        // Only tasks still in futuresList are seen, which means submitted and not yet finished.
        // They are walked in a copy, taken under the list's lock, since finishing tasks leave it.
        for (BxFutureTaskWrapper<?,?> futureWrapper : new ArrayList<BxFutureTaskWrapper<?,?>>(futuresList)) {
            tasklItem = futureWrapper.GetManageableTask();
            if (taskGroup.equals(tasklItem.GetGroup()))
                tasksToCancel.add(tasklItem);
        }

        // Matches are gathered first and cancelled afterwards; a cancelled running task is
        // interrupted and later reported by afterExecute, a queued one is dropped when a worker
        // takes it or a purge removes it.
        if (!tasksToCancel.isEmpty()) {
            for (BxManageableTask<?,?> task : tasksToCancel) {
                task.CancelTask();
            }
        }
    }
}
