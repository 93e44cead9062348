package com.nhncorp.lucy.net.invoker;

import java.util.Collection;
import java.util.List;
import java.util.Random;

/**
 * A cyclic {@link java.util.Iterator} which circulates the registered objects in a
 * random fashion.
 * 
 */
public class RandomCyclicIterator<E> extends AbstractCyclicIterator<E> {
    private final Random random = new Random();
    
    /**
     * Creates a new instance with the given initial {@code elements}.
     */
    public RandomCyclicIterator(Collection<? extends E> elements) {
        super(elements);
    }
    
    /**
     * Creates a new instance with the given initial {@code elements}.
     */
    public RandomCyclicIterator(E... elements) {
        super(elements);
    }

    @Override
    protected int firstIndex(List<E> elements) {
        return random.nextInt(elements.size());
    }

    @Override
    protected int nextIndex(List<E> elements, int currentIndex, boolean removed) {
        return random.nextInt(elements.size());
    }
}
