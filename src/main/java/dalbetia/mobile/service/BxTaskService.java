package dalbetia.mobile.service;

import java.util.concurrent.RunnableFuture;

/**
 * The <tt>BxTaskService</tt> provides application wide task execution.
 */
public interface BxTaskService {

	/* Pre-defined task groups */
	public static final String TASK_GROUP_DEFAULT = "default";

	/**
	 * The enqueue documentation names only PRIORITY_HIGH and PRIORITY_NORMAL. They are plain ints,
	 * so any int still compiles.
	 */
	public static final int PRIORITY_HIGH = 0;

	public static final int PRIORITY_NORMAL = 1;

	/**
	 * Status codes are not contiguous: 0x00001104 is not defined here. Compare against the
	 * constants rather than computing with them.
	 */
	public static final int STATUS_PENDING = 0x00001101;

	public static final int STATUS_RUNNING = 0x00001102;

	public static final int STATUS_SUCCESS = 0x00001103;

	public static final int STATUS_FAILED = 0x00001105;

	public static final int STATUS_CANCELED = 0x00001106;

	/**
	 * @param task
	 * @return
	 */
	BxManageableTask<Void,Void> EnqueueTask(BxTask<Void,Void> task);

	/**
	 * Enqueues a task with the given priority, one of: PRIORITY_HIGH or PRIORITY_NORMAL.
	 * @param task - The task object to execute.
	 * @param priority - Priority of the task.
	 * @return
	 */
	BxManageableTask<Void,Void> EnqueueTask(BxTask<Void,Void> task, int priority);

	/**
	 * Enqueues a task in the given task group.
	 * 
	 * @param task - The task object to execute.
	 * @param group - The task group (TASK_GROUP_...).
	 * @return
	 */
	BxManageableTask<Void,Void> EnqueueTask(BxTask<Void,Void> task, String group);

	/**
	 * @param <P>
	 * @param task
	 * @param params
	 * @return
	 */
	<P> BxManageableTask<Void,P> EnqueueTask(BxTask<Void,P> task, P... params);

	/**
	 * Enqueues a task in the given task group with the given parameters.
	 * @param <P>
	 * @param task
	 * @param group
	 * @param params
	 * @return BxManageableTask<Void,P>
	 */
	<P> BxManageableTask<Void,P> EnqueueTask(BxTask<Void,P> task, String group, P... params);

	/**
	 * Enqueues a task with a listener.
	 * 
	 * @param task - The task object to execute.
	 * @param listener - Listener for handling task events.
	 * @return
	 */
	<R> BxManageableTask<R,Void> EnqueueTask(BxTask<R,Void> task, BxTaskListener<R,Void> listener);

	/**
	 * Enqueues a task with a listener and the given priority, one of: PRIORITY_HIGH or PRIORITY_NORMAL.
	 * 
	 * @param task - The task object to execute.
	 * @param listener - Listener for handling task events.
	 * @param priority - Priority of the task.
	 * @return
	 */
	<R> BxManageableTask<R,Void> EnqueueTask(BxTask<R,Void> task, BxTaskListener<R,Void> listener, int priority);

	/**
	 * Enqueues a task with a listener, the given priority and in the given task group.
	 * 
	 * @param task - The task object to execute.
	 * @param listener - Listener for handling task events.
	 * @param priority - Priority of the task.
	 * @param group - The task group (TASK_GROUP_...).
	 * @return
	 */
	<R> BxManageableTask<R,Void> EnqueueTask(BxTask<R,Void> task, BxTaskListener<R,Void> listener, int priority, String group);

	/**
	 * Enqueues a task with a listener in the given task group.
	 * 
	 * @param task - The task object to execute.
	 * @param listener - Listener for handling task events.
	 * @param group - The task group (TASK_GROUP_...).
	 * @return
	 */
	<R> BxManageableTask<R,Void> EnqueueTask(BxTask<R,Void> task, BxTaskListener<R,Void> listener, String group);

	/**
	 * Enqueues a task with a listener and the given parameters.
	 * 
	 * @param task - The task object to execute.
	 * @param listener - Listener for handling task events.
	 * @param params - An optional parameter array that can be used during execution.
	 * @return
	 */
	<R,P> BxManageableTask<R,P> EnqueueTask(BxTask<R,P> task, BxTaskListener<R,P> listener, P... params);

	/**
	 * Enqueues a task with a listener, the given priority, in the given task group and with the given parameters.
	 * 
	 * @param task - The task object to execute.
	 * @param listener - Listener for handling task events.
	 * @param priority - Priority of the task.
	 * @param group - The task group (TASK_GROUP_...).
	 * @param params - An optional parameter array that can be used during execution.
	 * @return
	 */
	<R,P> BxManageableTask<R,P> EnqueueTask(BxTask<R,P> task, BxTaskListener<R,P> listener, int priority, String group, P... params);

	/**
	 * The <tt>BxManageableTask</tt> interface defins a task that is being managed (handled by task queue manager).
	 * 
	 */
	public interface BxManageableTask<R,P> {

		/**
		 * The future that runs the task. Its result type matches GetResult.
		 */
		RunnableFuture<R> GetExecutorFuture();

		/**
		 * Expected to be one of the PRIORITY_ constants.
		 */
		int GetPriority();

		/**
		 * Expected to be one of the STATUS_ constants.
		 */
		int GetStatus();

		BxTaskListener<R,P> GetTaskListener();

		BxTask<R,P> GetTask();

		/**
		 * The params passed at enqueue time. P is Void for the overloads that take no params.
		 */
		P[] GetParam();

		String GetGroup();

		/**
		 * For tasks with a Void result this is always null, since null is the only Void value.
		 */
		R GetResult();

		/**
		 * Per-task counterpart of CancelTaskGroup.
		 */
		void CancelTask();

	}

	/**
	 * The <tt>BxTaskListener</tt> interface defines the listener that wires up events from running task.
	 * 
	 */
	public interface BxTaskListener<R,P> {
		
		/**
		 * Begin task notification.
		 * @param task
		 */
		void OnStarted(BxTask<R,P> task);

		/**
		 * Success task notification, if the task returns result notify about it.
		 * @param task
		 * @param result
		 */
		void OnSuccess(BxTask<R,P> task, R result);

		/**
		 * Failure from task execution.
		 * @param task
		 * @param error
		 */
		void OnFailure(BxTask<R,P> task, Throwable error);

		/**
		 * Task cancel notification.
		 * 
		 * @param task
		 */
		void OnCancel(BxTask<R,P> task);

	}

	/**
	 * The <tt>BxTask</tt> interface defines a generic task
	 * 
	 */
	public interface BxTask<R,P> {
		
		/**
		 * Executes a task
		 * 
		 * @param params
		 */
		R Execute(P... params);
	}

	/**
	 * @param group
	 */
	void CancelTaskGroup(String group);
}
