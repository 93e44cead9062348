package com.nhncorp.lucy.common.cache;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A state reference which holds a thread-safe reference to value and it's
 * existance state.
 * 
 * A state reference goes from real state to another state by sequential order.
 * In most case only one thread acts as an evaluator to evaluated real state to
 * another state. For other threads, if the state of this reference is not real
 * state, all threads wait using CAS( Compare-And-Set ) method.
 * 
 * @param <V>
 *            Type of the return value.
 */
public class StateReference<V> {

    /**
     * Declares the states which specifies the state of this reference.
     * 
     * <p>
     * Transform is from <code>NONE</code> -> <code>PROGRESS</code> ->
     * <code>COMPLETE</code>
     * </p>
     * 
     */
    public enum STATE {
        /**
         * It's initial state of a reference. This state can transform to
         * <code>PROGRESS</code>.
         */
        NONE,

        /**
         * It's second state of a reference. When the state of a reference
         * becomes <code>PROGRESS</code>, the other threads going to access this
         * reference will wait until the state becomes <code>COMPLETE</code>.
         */
        PROGRESS,

        /**
         * It's last state of a reference. When the state of a reference becomes
         * <code>COMPLETE</code>, the other threads going to access this
         * reference can proceed without waiting.
         */
        COMPLETE,
    }

    /** A lock which achieves thread safety manipulating values. */
    private Lock lock = new ReentrantLock();

    /** Current state of this reference. */
    private STATE state = STATE.NONE;

    /** Actual holder of value */
    private Reference<V> reference;

    /**
     * Watcher of the update state.
     * 
     * It's needed that the state transform from <code>NONE</code>,
     * <code>COMPLETE</code>, <code>NONE</code> for a wild thread, such as a
     * scheduler or a timer, abnormally modifies this state. As soon as the
     * state of this variable changes, it will be not referred any longer.
     */
    private UpdateState<V> updating;

    /**
     * Gets or creates an update watcher which watches the state of this
     * reference. If proceed to the <code>PROGRESS</code> from the
     * <code>NONE</code>(initial) state of this reference, nobody can proceed to
     * <code>PROGRESS</code> until it returns to <code>NONE</code> or proceeds
     * to <code>COMPLETE</code>.
     * 
     * @return Update watcher for the current state.
     */
    public UpdateState<V> prepare() {
        // The whole decision runs under one lock, so exactly one caller moves NONE to PROGRESS and
        // gets a fresh Update. Callers during PROGRESS receive that same Update and wait on its
        // condition.
        lock.lock();
        try {
            if (CAS(STATE.NONE, STATE.PROGRESS)) {
                return (updating = new Update());
            }

            // In COMPLETE a handler carries the value seen now. It may be null if the garbage
            // collector already cleared it.
            return (state == STATE.PROGRESS ? updating : new Handler(reference
                    .get()));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Modifies the value into soft reference, which is available within the
     * Garbage Collection.
     * 
     * @param value
     *            Value which should be referrered.
     */
    public void setValue(V value) {
        // A soft reference lets the garbage collector drop the value under memory pressure.
        // Readers then see null and a reload follows. This write does not take the lock.
        this.reference = new SoftReference<V>(value);
    }

    /**
     * Gets the value which is referenced by this reference.
     * 
     * @return Value of this state.
     */
    public V getValue() {
        V result = evaluate();
        // An invalid Validatable is treated like a cleared value: the state drops to NONE so the
        // next prepare starts a reload.
        if (result instanceof Validatable) {
            if (!((Validatable) result).isValid()) {
                compareAndSet(STATE.COMPLETE, STATE.NONE);
                return null;
            }
        }
        return result;
    }

    /**
     * Gets the value which is referenced by this reference within a lock.
     * 
     * @return Value of this reference.
     */
    public V getValueWithLock() {
        // The lock is reentrant, so the compareAndSet calls reached from getValue can lock it
        // again from the same thread.
        lock.lock();
        try {
            return getValue();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Invalidates a value of this reference to make it not to refer any longer.
     * 
     * @return Previous value of this reference.
     */
    public V invalidate() {
        try {
            // The value is read before the state is reset, so the caller gets what was cached.
            return evaluate();
        } finally {
            compareAndSet(STATE.COMPLETE, STATE.NONE);
        }
    }

    /**
     * Evaluates the current state of this reference.
     * 
     * <p>
     * In evaluating, it checks the real existance of value which is referred
     * by. Once it checks a reference is already collected by Garbage
     * Collection, it sets current state to <code>NONE</code>. This is a
     * completion of <code>COMPLETE</code> state.
     * </p>
     * 
     * @return Real existence of value.
     */
    private V evaluate() {
        V cached = reference == null ? null : reference.get();
        if (cached == null) {
            // Only COMPLETE falls back to NONE. A load in PROGRESS is left alone so its waiters
            // are not disturbed.
            compareAndSet(STATE.COMPLETE, STATE.NONE);
        }
        return cached;
    }

    /**
     * Compares the expected state and current state of this reference, and if
     * it is equal, it transforms the current state into the given state.
     * 
     * <p>
     * This is thread-safe and atomic operation.
     * </p>
     * 
     * @param expected
     *            Expected state.
     * @param change
     *            State for change.
     * @return true if the state was changed.
     */
    private boolean compareAndSet(STATE expected, STATE change) {
        lock.lock();
        try {
            return CAS(expected, change);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Compares the expected state and current state of this reference without
     * lock, and if it is equal, it transforms the current state into the given
     * state.
     * 
     * <p>
     * This is not thread-safe, so method calling should be in the lock.
     * </p>
     * 
     * @param expected
     *            Expected state.
     * @param change
     *            State for change.
     * @return true if the state was changed.
     */
    private boolean CAS(STATE expected, STATE change) {
        // The caller must hold the lock; this check and write are not atomic on their own.
        if (state == expected) {
            state = change;
            return true;
        }
        return false;
    }

    public String toString() {
        // Reads state and value without the lock, so under concurrent updates the pair may not
        // match.
        return state.name() + ":" + (reference == null ? null : reference.get());
    }

    /**
     * Handler of a work which is going on another thread.
     */
    private class Handler implements UpdateState<V> {

        /** Value which has been referred when this handler created. */
        private V result;

        /**
         * Handler of existent value.
         * 
         * @param result
         *            Existent value of this reference.
         */
        public Handler(V result) {
            this.result = result;
        }

        /**
         * A handler never lets its caller run the load.
         */
        public boolean start() {
            return false;
        }

        public void success(V value) {
        }

        public void failed(Exception e) {
        }

        public V await() throws Exception {
            // A missing snapshot is read again under the lock. Null again sends the caller back to
            // prepare.
            return (result != null) ? result : getValueWithLock();
        }
    }

    /**
     * Watcher class which waits for the progress to be conpleted.
     */
    private class Update implements UpdateState<V> {

        /** A flag to prepare if this watcher is already started. */
        private AtomicBoolean started = new AtomicBoolean();

        /** Exception which occurred in the progress. */
        private Exception failure;

        /** After notification, switches this value to <code>true</code> */
        private boolean complete;

        /**
         * Generate condition object to notify the completion of progress.
         */
        private Condition condition = lock.newCondition();

        public boolean start() {
            // Several threads can hold the same Update. The atomic flag lets only the first one
            // run the load.
            return started.compareAndSet(false, true);
        }

        /**
         * Waits until the progress finishes.
         */
        public V await() throws Exception {
            lock.lock();
            try {
                // complete is read under the same lock that signal holds, so a signal sent before
                // this thread arrives is not missed.
                while (!complete) {
                    condition.await();
                }

                if (failure != null) {
                    // Every waiter receives the same exception object that the loading thread
                    // rethrows.
                    throw failure;
                }

                // May still be null if the new value was cleared or is invalid.
                return getValue();
            } finally {
                lock.unlock();
            }
        }

        /**
         * Notifies the success of the progress with given value. If this
         * reference is not in the <code>PROGRESS</code> state, it does
         * nothing.
         */
        public void success(V value) {
            lock.lock();
            try {
                // The value is stored and waiters are released only if the state is still
                // PROGRESS.
                if (StateReference.this.compareAndSet(STATE.PROGRESS,
                        STATE.COMPLETE)) {
                    signal(value);
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Notifies the failure of the progress with given exception.
         */
        public void failed(Exception e) {
            lock.lock();
            try {
                // Back to NONE, so the next prepare creates a new Update and another load can
                // start.
                if (StateReference.this.compareAndSet(STATE.PROGRESS,
                        STATE.NONE)) {
                    signal(e);
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Signals all threads waiting for completing the progress. By this
         * method, completed value will be referenced by this watcher, and it's
         * also assigned to {@link StateReference}.
         * 
         * @param reloaded
         *            Reloaded value.
         */
        private void signal(V reloaded) {
            // The value is stored before complete is set and waiters are woken, all under the
            // lock, so every woken waiter sees it.
            StateReference.this.setValue(reloaded);
            complete = true;
            condition.signalAll();
        }

        /**
         * Signals all threads waiting for failure of the progress. This notify
         * an occurred exception to all waiting threads.
         * 
         * @param ex
         *            Exception which occurred in the progress.
         */
        private void signal(Exception ex) {
            this.failure = ex;
            complete = true;
            condition.signalAll();
        }
    }
}
