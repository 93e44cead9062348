package com.nhncorp.lucy.net.invoker;

import java.util.Collection;

/**
 * A {@link InvocationFuture} composed of other {@link InvocationFuture}s.  It
 * becomes ready when all the children {@link InvocationFuture}s become ready.
 * You can retrieve Return Values after the {@linkplain #await() computation is
 * finished}:
 * <pre>
 * InvocationFuture child1;
 * InvocationFuture child2;
 * InvocationFuture child3;
 * ...
 * CompositeInvocationFuture f = new CompositeInvocationFuture(child1, child2, child3);
 * f.await();
 * Object[] returnValues = f.getReturnValue();
 * </pre>
 * Please note that you will be able to specify {@link InvocationFutureListener}
 * to a {@link InvocationFuture} you wrapped or even pass it to an
 * <tt><del>aggrgation strategy</del></tt>.  It is, however, not recommended
 * unless you really need to because it is error-prone; determining when the computation
 * ends requires additional work that you don't really need.
 */
public class CompositeInvocationFuture extends DefaultInvocationFuture {
    /**
     * One slot per child, filled by index so results keep the order in which the futures were
     * passed.
     */
    private final Object[] returnValues;
    
    /**
     * Counts the children still pending; reaching 0 makes this future ready. It is changed only
     * while holding this object's lock.
     */
    private volatile int count;

    /**
     * Creates a new instance which wraps other {@link InvocationFuture}s.
     * It completes the computation when all child {@link InvocationFuture}s
     * become ready.
     * 
     * @param futures collection of {@link InvocationFuture}s
     */
    public CompositeInvocationFuture(Collection<InvocationFuture> futures) {
        this(futures.toArray(new InvocationFuture[futures.size()]));
    }

    /**
     * Creates a new instance which wraps other {@link InvocationFuture}s.
     * It completes the computation when all child {@link InvocationFuture}s
     * become ready.
     * 
     * @param futures collection of {@link InvocationFuture}s
     */
    public CompositeInvocationFuture(InvocationFuture... futures) {
        if (futures == null) {
            throw new NullPointerException("futures");
        } else if (futures.length == 0) {
            throw new IllegalArgumentException("futures is empty.");
        }//end of if (futures == null) {...} else if (futures.length == 0) {...}

        returnValues = new Object[futures.length];
        count = futures.length;
        for (int i = 0; i < futures.length; i ++) {
            // Each listener captures its index so its result lands in the matching slot.
            futures[i].addListener(new ChildListener(i));
        }//end of for (int i = 0; i < futures.length; i ++) {...}
    }

    /**
     * {@inheritDoc}
     * @return {@code Object[]} containing the return value of the composite
     *         future.
     */
    @Override
    public Object[] getReturnValue() {
        try {
            // The ready value is the returnValues array. Any exception from the parent is rethrown
            // as InternalError with the original as cause.
            return (Object[]) super.getReturnValue();
        } catch (Exception e) {
            throw (InternalError) new InternalError().initCause(e);
        }//end of try-catch
    }

    private class ChildListener implements InvocationFutureListener {
        private final int index;

        public ChildListener(int index) {
            this.index = index;
        }

        public void invocationComplete(InvocationFuture future) throws Exception {
            synchronized (CompositeInvocationFuture.this) {
                try {
                    // A failed child stores its exception in its slot and does not fail the
                    // composite. Callers must check each element's type.
                    returnValues[index] = future.getReturnValue();
                } catch (Exception e) {
                    returnValues[index] = e;
                }//end of try-catch
    
                // The count is decremented under the lock. A negative count means some child
                // reported more than once.
                count --;
                if (count == 0) {
                    setReady(returnValues);
                } else if (count < 0) {
                    throw new InternalError("Unexpected count value: " + count);
                }//end of if (count == 0) {...} else if (count < 0) {...}
            }
        }
        
    }
}
