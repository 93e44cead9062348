/*
 * Completes one call by trying child invokers in turn. childListener sees each child future: on
 * failure it retries the same invoker, delayed on a shared daemon thread, up to retryCount times.
 * After that it removes the invoker from the shared CyclicIterator, either for checkBackTime
 * seconds or for good, and calls the next one at once. The first success, or the final failure,
 * including the case where every invoker is gone, is passed to setReady, which the inherited
 * waiters and listeners observe.
 */
package com.nhncorp.lucy.net.invoker;

import com.nhncorp.lucy.net.invoker.exception.UnreachableRemoteObjectException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class FailoverInvocationFuture extends DefaultInvocationFuture {
    /**
     * Runs the delayed retries, so no thread that completes a child future waits for them.
     */
    private static final ScheduledExecutorService RETRY_TIMER = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                public Thread newThread(Runnable task) {
                    Thread thread = new Thread(task, "FailoverInvocationFuture Retry Timer");
                    // A daemon thread, so a pending retry does not keep the JVM running.
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private final Logger log = Logger.getLogger(getClass().getName());
    private final CyclicIterator<? extends Invoker> childInvokers;
    private final int retryCount;
    private final int retryDelay;
    private final int checkBackTime;
    private final String objectName;
    private final String methodName;
    private final Object[] params;

    /**
     * These fields are changed by childListener, which may run on the retry thread or on whatever
     * thread completes a child future; volatile makes the latest values visible to each run.
     */
    private volatile Invoker currentChildInvoker;
    private volatile InvocationFuture currentFuture;
    private volatile int currentRetryCount;

    private final InvocationFutureListener childListener = new InvocationFutureListener() {
        public void invocationComplete(InvocationFuture future) throws Exception {
            Exception exception = future.getException();

            // instanceof is true only for a non-null exception, so a successful child goes
            // straight to setReady.
            if (exception instanceof Exception) {
                // With retryCount 2, the first failure and the first retry each schedule one more
                // try, and the third failure on the same invoker leads to a switch.
                if (currentRetryCount < retryCount) {
                    // Retry with the same child invoker after the retry delay.
                    currentRetryCount ++;
                    logRetrying();
                    RETRY_TIMER.schedule(new Runnable() {
                        public void run() {
                            executeCall();
                        }
                    }, retryDelay, TimeUnit.SECONDS);
                    return;
                }

                // A switch happens without delay; any exception thrown here, including the one for
                // no invoker left, becomes this future's failure below.
                try {
                    // Retries exhausted: switch to another child invoker.
                    excludeCurrentInvoker();
                    executeCall();
                    return;
                } catch (UnreachableRemoteObjectException newE) {
                    logUnreachableRemoteObject(newE);
                    exception = newE;
                } catch (Exception newE) {
                    exception = newE;
                }
            }

            if (exception == null) {
                // The child's success value is passed through unchanged, so the inherited get
                // unwraps it as usual.
                setReady(future.getReturnValue());
            } else {
                setReady(exception);
            }
        }
    };

    FailoverInvocationFuture(CyclicIterator<? extends Invoker> childInvokers, int retryCount, int retryDelay,
            int checkBackTime, String objectName, String methodName, Object[] params) {
        // The no-argument constructor sets no timeout, so this future completes only through
        // childListener.
        super();
        this.childInvokers = childInvokers;
        this.retryCount = retryCount;
        this.retryDelay = retryDelay;
        this.checkBackTime = checkBackTime;
        this.objectName = objectName;
        this.methodName = methodName;
        this.params = params;

        // Initialize startup values.
        currentChildInvoker = childInvokers.current();

        // Do call!
        executeCall();
    }

    private void executeCall() {
        // Each attempt creates a new child future; addListener may run childListener immediately
        // if that future is already complete.
        currentFuture = currentChildInvoker.invoke(objectName, methodName, params);
        currentFuture.addListener(childListener);
    }

    private void excludeCurrentInvoker() throws UnreachableRemoteObjectException {
        boolean excluded;
        // A checkBackTime of 0 removes the invoker for good, while a positive value removes it for
        // that many seconds.
        if (checkBackTime > 0) {
            excluded = childInvokers.removeTemporarilly(currentChildInvoker, checkBackTime, TimeUnit.SECONDS);
            if (excluded && log.isLoggable(Level.WARNING)) {
                log.warning("Excluding '" + currentChildInvoker + "' for " + checkBackTime + " second(s).");
            }
        } else {
            excluded = childInvokers.remove(currentChildInvoker);
            if (excluded && log.isLoggable(Level.WARNING)) {
                log.warning("Excluding '" + currentChildInvoker + "' permanantly.");
            }
        }

        // A newly chosen invoker starts with a fresh retry count. When the removal did not take
        // effect, current() selects the invoker again.
        if (childInvokers.hasNext()) {
            currentRetryCount = 0;
            if (excluded) {
                currentChildInvoker = childInvokers.next();
            } else {
                currentChildInvoker = childInvokers.current();
            }
        } else {
            throw new UnreachableRemoteObjectException(
                    "All invokers have been excluded while reaching '" + objectName + "'.");
        }
    }

    private void logUnreachableRemoteObject(UnreachableRemoteObjectException lastCause) {
        if (log.isLoggable(Level.WARNING)) {
            log.log(Level.WARNING, "A remote object '" + objectName + "' is unreachable via '" + currentChildInvoker + "'.", lastCause);
        }
    }

    private void logRetrying() {
        if (!log.isLoggable(Level.FINE)) {
            return;
        }

        String counterStat = "(" + currentRetryCount + " of " + retryCount + ")";

        // The switch only picks the wording; for example, retryDelay 1 with count 1 of 2 logs
        // "Retrying in 1 second (1 of 2) ...".
        switch(retryDelay) {
        case 0:
            log.fine("Retrying " + counterStat + " ...");
            break;
        case 1:
            log.fine("Retrying in 1 second " + counterStat + " ...");
            break;
        default:
            log.fine("Retrying in " + retryDelay + " seconds " + counterStat + " ...");
        }
    }
}
