package com.nhncorp.lucy.net.invoker;

import java.util.Collection;
import java.util.List;

/**
 * A cyclic {@link java.util.Iterator} which circulates the registered objects in a
 * sequential fashion.
 */
public class SequentialCyclicIterator<E> extends AbstractCyclicIterator<E> {
    /**
     * Creates a new instance with the given initial {@code elements}.
     */
    public SequentialCyclicIterator(Collection<? extends E> elements) {
        super(elements);
    }
    
    /**
     * Creates a new instance with the given initial {@code elements}.
     */
    public SequentialCyclicIterator(E... elements) {
        super(elements);
    }

    @Override
    protected int firstIndex(List<E> elements) {
        return 0;
    }

    @Override
    protected int nextIndex(List<E> elements, int currentIndex, boolean removed) {
        int i = currentIndex;
        if (!removed) {
            i ++;
        }
        if (i == elements.size()) {
            i = 0;
        }
        return i;
    }
}
