/*
 * Holds the outcome of one asynchronous call: a value or exception set once through isReadyAndSet,
 * threads blocked in await or awaitUninterruptibly, and listeners run after completion. An
 * optional deadline is a TimerTask on one daemon Timer that all instances share and that init and
 * destroy reference count; when the deadline fires first, the TimeoutHandler's return value
 * becomes the result. get then unwraps that result: a ReturnValue yields its content, while a
 * Fault becomes a FailureException whose cause createThrowable rebuilds from a stack trace string
 * in the fault detail.
 */
package com.nhncorp.lucy.net.invoker;

import com.nhncorp.lucy.net.call.Fault;
import com.nhncorp.lucy.net.call.ReturnValue;
import com.nhncorp.lucy.net.invoker.exception.FailureException;
import com.nhncorp.lucy.net.invoker.timeout.SimpleTimeoutHandler;
import com.nhncorp.lucy.net.invoker.timeout.TimeoutHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A default {@link InvocationFuture} implementation
 * 
 */
public class DefaultInvocationFuture implements InvocationFuture {

	/**
	 * The first listener is kept apart so the common single-listener case needs no list;
	 * otherListeners is created only when a second listener arrives.
	 */
	private InvocationFutureListener firstListener;
	private List<InvocationFutureListener> otherListeners;
	/**
	 * Becomes true once, inside the monitor; after that no listener is stored and the result
	 * fields no longer change.
	 */
	private volatile boolean ready;
	private Object returnValue;
	private Exception exception;
	/**
	 * Number of threads currently inside await calls, so notifyAll runs only when somebody is
	 * waiting.
	 */
	private int waiters;

	private TimeoutHandler timeoutHandler;

	/**
	 * Null until init runs, and null again after the last matching destroy.
	 */
	private static Timer callTimer = null;
	private static final AtomicInteger referenceCount = new AtomicInteger(0);

	private TimeoutTask timeoutTask;

	/**
	 * Each call adds one reference and creates the daemon Timer if it is missing, so each call
	 * should be paired with one destroy.
	 */
	public static synchronized void init() {
		referenceCount.incrementAndGet();

		if (callTimer == null) {
			callTimer = new Timer("DefaultInvocationFuture Timer", true);
		}
	}

	/**
	 * The Timer is cancelled only when the count reaches zero; for example, two init calls and one
	 * destroy leave it running.
	 */
	public static synchronized void destroy() {
		int count = referenceCount.decrementAndGet();

		if (count == 0 && callTimer != null) {
			callTimer.purge();
			callTimer.cancel();
			callTimer = null;
		}
	}

	/**
	 * Creates a new instance.
	 */
	public DefaultInvocationFuture() {
		// Long.MAX_VALUE means no deadline: the main constructor returns before it creates any
		// TimerTask.
		this(Long.valueOf(Long.MAX_VALUE));
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param timeout
	 *            timeout duration of this future
	 */
	public DefaultInvocationFuture(Long timeout) {
		this(timeout, SimpleTimeoutHandler.SIMPLE_TIMEOUT_HANDLER);
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param timeout
	 *            timeout duration of this future
	 * @param timeoutHandler
	 *            timeoutHandler object that handles timeout event
	 */
	public DefaultInvocationFuture(long timeout, TimeoutHandler timeoutHandler) {

		// Zero is rejected along with negative values, so the smallest accepted delay is 1 ms for
		// Timer.schedule.
		if (timeout <= 0L) {
			throw new IllegalArgumentException(
					"timeout must not be negative timeout:" + timeout);
		}

		if (timeoutHandler == null) {
			throw new NullPointerException("timeoutHandler");
		}

		this.timeoutHandler = timeoutHandler;

		if (timeout == Long.MAX_VALUE) {
			return;
		}

		timeoutTask = new TimeoutTask();
		// A constructor that finds no Timer starts one through init, which also takes a reference
		// on the shared Timer.
		if (callTimer == null) {
			init();
		}
		callTimer.schedule(timeoutTask, timeout);
	}

	/**
	 * Whether to notify now is decided under the lock, but the listener runs after the lock is
	 * released; a listener added after completion is called once and never stored.
	 */
	public InvocationFuture addListener(InvocationFutureListener listener) {
		boolean notifyNow = false;
		synchronized (this) {
			if (ready) {
				notifyNow = true;
			} else {
				if (firstListener == null) {
					firstListener = listener;
				} else {
					if (otherListeners == null) {
						otherListeners = new ArrayList<InvocationFutureListener>(
								1);
					}
					otherListeners.add(listener);
				}
			}
		}
		if (notifyNow) {
			InvocationFutureListeners.notify(this, listener);
		}
		return this;
	}

	/**
	 * Acts only before completion; after completion the listeners have already been notified and
	 * cleared, so removal has nothing to do.
	 */
	public synchronized InvocationFuture removeListener(
			InvocationFutureListener listener) {
		if (!ready) {
			if (listener == firstListener) {
				// Removing the first listener promotes the oldest entry of otherListeners, which
				// keeps notification in the order listeners were added.
				if (otherListeners != null && !otherListeners.isEmpty()) {
					firstListener = otherListeners.remove(0);
				} else {
					firstListener = null;
				}
			} else if (otherListeners != null) {
				otherListeners.remove(listener);
			}
		}
		return this;
	}

	private void notifyListeners() {
		// This method doesn't need synchronization because:
		// 1) This method is always called after synchronized (this) block.
		// 2) future.ready is set to true only once.
		//
		// Please note that this method is not called before the future.ready
		// becomes true. Therefore, the listeners can never be notified prior to
		// the listeners are added by #addListener(InvocationFutureListener)
		// method.
		if (firstListener != null) {
			InvocationFutureListeners.notify(this, firstListener);
			// Help GC: there's no need to let the notified listeners are
			// reachable from this future.
			firstListener = null;
			if (otherListeners != null) {
				for (InvocationFutureListener listener : otherListeners) {
					InvocationFutureListeners.notify(this, listener);
				}
				// Help GC: there's no need to let the notified listeners are
				// reachable from this future.
				otherListeners = null;
			}
		}
	}

	public synchronized boolean isReady() {
		return ready;
	}

	public void setReady(Object value) {
		isReadyAndSet(value);
	}

	/**
	 * Only the first call wins: it stores the result and returns true, while any later call
	 * returns false and changes nothing, so a reply racing the timeout produces just one outcome.
	 */
	public boolean isReadyAndSet(Object value) {

		synchronized (this) {
			if (ready) {
				return false;
			}

			// Cancelling the pending deadline keeps the Timer from calling actionWhenTimeout
			// later; purge drops the cancelled task from the Timer queue.
			if (timeoutTask != null) {
				timeoutTask.cancel();

				Timer timer = callTimer;
				if (timer != null) {
					timer.purge();
				}

				timeoutTask = null;
			}

			// An Exception value marks failure, and getReturnValue later throws it; any other
			// value, null included, is stored as the normal result.
			if (value instanceof Exception) {
				exception = (Exception) value;
			} else {
				returnValue = value;
			}

			ready = true;
			if (waiters > 0) {
				notifyAll();
			}
		}
		// Listeners run after the synchronized block, except when this is reached through
		// actionWhenTimeout, which still holds the monitor at that point.
		notifyListeners();
		return true;
	}

	/**
	 * Runs on the Timer thread. The ready check skips this step when a result already arrived;
	 * otherwise whatever the handler returns goes to setReady, so an Exception from the handler
	 * becomes the failure.
	 */
	private synchronized void actionWhenTimeout() {
		if (!isReady()) {
			setReady(timeoutHandler.timeout());

			timeoutHandler = null;
		}
	}

	/**
	 * wait sits in a loop because it can return before completion; the finally block keeps waiters
	 * correct when the thread is interrupted.
	 */
	public synchronized InvocationFuture await() throws InterruptedException {
		waiters++;
		try {
			while (!isReady()) {
				wait();
			}
		} finally {
			waiters--;
		}
		return this;
	}

	/**
	 * An interrupt is caught and waiting continues until the future is ready.
	 */
	public synchronized InvocationFuture awaitUninterruptibly() {
		waiters++;
		while (!isReady()) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		waiters--;
		return this;
	}

	public synchronized Object getReturnValue() throws Exception {
		if (exception != null) {
			// exception is not null when the RPC call has failed at
			// client side.
			throw exception;
		} else {
			return returnValue;
		}
	}

	public synchronized Exception getException() {
		return exception;
	}

	private class TimeoutTask extends TimerTask {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			actionWhenTimeout();
		}
	}

	/**
	 * Typed view of the result. An exception stored by isReadyAndSet is wrapped in
	 * FailureException, and null stays null. A Fault is turned into a thrown FailureException, and
	 * any other value is cast to ReturnValue and its content returned.
	 */
	public <T> T get() throws FailureException {

		Object returnValue = null;
		try {
			returnValue = getReturnValue();
		} catch (Exception e) {
			throw new FailureException(e);
		}

		if (returnValue == null) {
			return null;
		}

		if (returnValue instanceof Fault) {
			Fault fault = (Fault) returnValue;

			String faultCode = fault.getCode();
			String faultMessage = fault.getMessage();
			Object detail = fault.getDetail();

			// A Map detail with a String under "stacktrace" lets the remote exception chain be
			// rebuilt as the cause; any other detail is only attached to the FailureException.
			if (detail == null) {
				throw new FailureException(faultCode, faultMessage);
			} else if (detail instanceof Map<?, ?>) {

				@SuppressWarnings("unchecked")
				Map<String, Object> exceptionDetail = (Map<String, Object>) detail;

				Object stackTraceValue = exceptionDetail.get("stacktrace");
				String stackTraceDetail = null;

				if (stackTraceValue instanceof String) {
					stackTraceDetail = (String) stackTraceValue;
				} else {
					throw new FailureException(faultCode, faultMessage, detail);
				}

				// createThrowable returns null when no exception line was found, for example when
				// every line starts with a tab, and then no cause is attached.
				Throwable throwable = createThrowable(stackTraceDetail);

				if (throwable == null) {
					throw new FailureException(faultCode, faultMessage,
							exceptionDetail);
				} else {
					throw new FailureException(faultCode, faultMessage,
							exceptionDetail, throwable);
				}
			} else {
				throw new FailureException(faultCode, faultMessage, detail);
			}
		} else {
			// Any value that is not a Fault must be a ReturnValue; a value of another type fails
			// this cast with ClassCastException.
			ReturnValue returnValueCasted = (ReturnValue) returnValue;
			Object realReturnValue = returnValueCasted.get();
			if (realReturnValue == null) {
				return null;
			} else {
				return (T) realReturnValue;
			}
		}

	}

	/**
	 * Rebuilds an exception chain from the text of a printed stack trace. Lines are pushed onto a
	 * stack and popped starting from the last line, so the innermost Caused by section is built
	 * first. Each exception line found above it takes the previously built exception as its cause,
	 * and the outermost exception is returned.
	 */
	private Throwable createThrowable(String stackTraceDetail) {

		if (stackTraceDetail == null) {
			throw new IllegalArgumentException("stackTraceDetail is null.");
		}

		BufferedReader stackTraceReader = new BufferedReader(new StringReader(
				stackTraceDetail));

		Stack<String> stackTraceStringStack = new Stack<String>();
		String line = null;

		try {
			while ((line = stackTraceReader.readLine()) != null) {
				stackTraceStringStack.push(line);
			}
		} catch (IOException e) {
			return null;
		}

		Throwable prevThrowable = null;

		LinkedList<StackTraceElement> stackTraceElementList = new LinkedList<StackTraceElement>();

		int stackTraceLines = stackTraceStringStack.size();

		// Frame lines are collected with addFirst while moving upward, which restores their
		// top-to-bottom order; when the exception line above them is reached, they become its
		// stack trace and the list is cleared.
		for (int i = 0; i < stackTraceLines; i++) {
			// [Constructing exception]
			line = stackTraceStringStack.pop();

			if (!line.startsWith("\t")) {
				// it is an exception line ex) "foo.bar.Exception: foo message"
				// or Caused by: ...

				// 1. Throwable class and throwable message
				String exceptionClassName = null;
				String exceptionMessage = null;

				int exceptionClassNameIndex = 0;

				// 11 is the length of "Caused by: ", so the class name starts just after the
				// prefix and its trailing space.
				if (line.startsWith("Caused by:")) {
					exceptionClassNameIndex = 11;
				} else {
					exceptionClassNameIndex = 0;
				}

				int messageIndex = line.indexOf(":", exceptionClassNameIndex);

				if (messageIndex != -1) {
					// The +2 skips the colon and the space after it. For example,
					// "java.io.IOException: closed" gives class "java.io.IOException" and message
					// "closed"; with no colon the message stays null.
					exceptionMessage = line.substring(messageIndex + 2);
					exceptionClassName = line.substring(
							exceptionClassNameIndex, messageIndex);
				} else {
					exceptionClassName = line.substring(exceptionClassNameIndex);
				}

				// 2. create real exception
				boolean throwableFailed = false;

				try {
					// Only a Throwable class is used; it is loaded without running its initializer.
					Class<?> throwableClass = Class.forName(exceptionClassName, false,
							DefaultInvocationFuture.class.getClassLoader()).asSubclass(Throwable.class);

					@SuppressWarnings("unchecked")
					Constructor<Throwable>[] constructors = (Constructor<Throwable>[]) throwableClass
							.getConstructors();

					Constructor<Throwable> targetConstrunctor = null;
					Object[] parametersForCreating = null;
					for (Constructor<Throwable> constructor : constructors) {

						Class<?>[] params = constructor.getParameterTypes();

						// The innermost exception looks for a (String) constructor, and every
						// later one looks for (String, Throwable) so the cause can be passed in;
						// getConstructors returns only public constructors.
						if (prevThrowable == null) // first
						{
							// first priority: (String) constructor
							if (params.length == 1
									&& params[0] == String.class) {
								targetConstrunctor = constructor;
								parametersForCreating = new Object[1];
								parametersForCreating[0] = exceptionMessage;
								break;
							}
						} else {
							// first priority: (String, Throwable) constructor
							if (params.length == 2
									&& params[0] == String.class
									&& params[1] == Throwable.class) {
								targetConstrunctor = constructor;
								parametersForCreating = new Object[2];
								parametersForCreating[0] = exceptionMessage;
								parametersForCreating[1] = prevThrowable;
								break;
							}
						}
					}

					if (targetConstrunctor == null) {
						// cannot find suitable construnctor
						throwableFailed = true;
					} else {
						prevThrowable = targetConstrunctor
								.newInstance(parametersForCreating);
					}
				} catch (Exception e) {
					throwableFailed = true;
				}

				// When the class cannot be loaded or lacks the wanted constructor, a plain
				// Exception is created instead. For example, message "boom" and class "x.Y" give
				// "boomrealException: x.Y", and it is still chained to the previous cause.
				if (throwableFailed) {

					String switchedExceptionMessage = null;

					if (exceptionMessage != null) {
						switchedExceptionMessage = exceptionMessage;
					} else {
						switchedExceptionMessage = "";
					}

					switchedExceptionMessage = switchedExceptionMessage
							+ "realException: " + exceptionClassName;

					prevThrowable = (prevThrowable == null) ? new Exception(
							switchedExceptionMessage) : new Exception(
							switchedExceptionMessage, prevThrowable);
				}

				// [2] set stack trace
				prevThrowable.setStackTrace(stackTraceElementList
						.toArray(new StackTraceElement[0]));

				// [3] flush old stack trace elements
				stackTraceElementList.clear();

			} else {
				// it is a stack trace line ex) "at foo.FooClass(Foo.java:10)"
				int fileNameIndex = line.indexOf('(');

				// Lines with no '(' at all, such as "\t... 3 more", or with nothing after it, are
				// skipped.
				if (fileNameIndex < 0 || fileNameIndex + 2 > line.length()) {
					continue;
				}

				// Index 4 skips the tab and the "at " of a frame line, so "\tat a.B.m(B.java:10)"
				// gives "a.B.m", which is then split at its last dot.
				String fqName = line.substring(4, fileNameIndex);

				// ex) fqName: java.util.concurrent.atomic.AtomicInteger.set

				int methodNameIndex = fqName.lastIndexOf('.');

				String methodName = fqName.substring(methodNameIndex + 1);

				// methodName: set // className: java.util.concurrent.atomic.
				// AtomicInteger
				String className = fqName.substring(0, methodNameIndex);

				String fileName = null;
				int lineNumber = 0;
				boolean isNative;
				boolean isUnknownMethod;

				// 1. java.util.concurrent.atomic.AtomicInteger.set(Native
				// Method)
				// 2. sun.reflect.NativeMethodAccessorImpl.invoke0(Native Method)
				// 3. at java.util.concurrent.syncSet.diff.testExceptionAPI3(T
				// estCase.java:258)
				// 4. org.apache.commons.mail.Email.send(Unknown Source)
				if (line.substring(fileNameIndex + 1).startsWith("Native Method")) {
					// 1,2 case
					isNative = true;
					lineNumber = -2;
					isUnknownMethod = false;
				} else {
					// 3,4 case
					isNative = false;
					if (line.substring(fileNameIndex + 1).startsWith(
							"Unknown Source")) {
						// 4 case
						isUnknownMethod = true;
					} else {
						// 3 case
						isUnknownMethod = false;
					}

					if (!isUnknownMethod) {
						// For "\tat a.B.m(B.java:10)", the colon and the closing parenthesis bound
						// the file name "B.java" and the line number 10.
						int colonIndex = line.indexOf(':');
						int rightP = line.indexOf(')');
						if (colonIndex < 0) {
							// a file name without a line number: "Foo.java)"
							fileName = line.substring(fileNameIndex + 1, rightP);
							// -1 marks a frame whose line number is unknown.
							lineNumber = -1;
						} else {
							fileName = line.substring(fileNameIndex + 1, colonIndex);
							lineNumber = Integer.parseInt(line.substring(
									colonIndex + 1, rightP));
						}
					}
				}

				StackTraceElement stackTraceElement = new StackTraceElement(
						className, methodName, fileName, lineNumber);

				stackTraceElementList.addFirst(stackTraceElement);
			}
		}
		// Null when the text held no exception line, for example an empty string or only frame
		// lines.
		return prevThrowable;
	}
}
