package com.nhncorp.lucy.net.invoker;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * An iterator interface which reiterates the elements.
 */
public interface CyclicIterator<E> {

    /**
     * Returns {@code true} if there are any elements in this iterator.
     */
    boolean hasNext();

    /**
     * Returns the next element in this iterator.
     */
    E next();

    /**
     * Returns the current element in this iterator.
     */
    E current();

    /**
     * Removes the specified {@code element} from this iterator.
     *
     * @return {@code true} if the specified {@code element} is removed,
     *         {@code false} if otherwise
     */
    boolean remove(Object element);
    
    /**
     * Removes the specified {@code element} temporarilly from this iterator
     * until the specified {@code delay} (in {@code unit}) elapses.
     *
     * @return {@code true} if the specified {@code element} is removed,
     *         {@code false} if otherwise
     */
    boolean removeTemporarilly(Object element, long delay, TimeUnit unit);
    
    /**
     * Removes the specified {@code element} temporarilly from this iterator
     * until the specified {@code delayMillis} elapses.
     *
     * @return {@code true} if the specified {@code element} is removed,
     *         {@code false} if otherwise
     */
    boolean removeTemporarilly(Object element, long delayMillis);
    
    /**
     * Returns the acyclic snapshot of this {@link CyclicIterator}.
     * The returned {@link Iterator} does not reflect the change of this
     * iterator.
     */
    Iterator<E> toAcyclic();
}
