/*
 * Cycles endlessly over a private copy of the elements, and subclasses choose the visiting order
 * through firstIndex and nextIndex. Elements can be dropped for good or set aside until a
 * deadline. Set-aside items wait in a deadline-ordered queue and rejoin the end of the list on the
 * next hasNext or next call after their deadline. The methods that read or change the lists
 * synchronize on this instance, so removal, reinclusion and index adjustment happen as one step.
 */
package com.nhncorp.lucy.net.invoker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * Abstract base class for {@link CyclicIterator}.
 */
public abstract class AbstractCyclicIterator<E> implements CyclicIterator<E> {
    
    private final String name;
    private final List<E> elements;
    /**
     * Ordered by reinclusion time, earliest first; equal times fall back to the identity hash, so
     * items with the same deadline still get a fixed relative order.
     */
    private final Queue<ExcludedItem> excludedElements = new PriorityQueue<ExcludedItem>(
            16, new Comparator<ExcludedItem>() {
                public int compare(ExcludedItem o1, ExcludedItem o2) {
                    if (o1.getIncludeTime() < o2.getIncludeTime()) {
                        return -1;
                    } else if (o1.getIncludeTime() > o2.getIncludeTime()) {
                        return 1;
                    } else {
                        return System.identityHashCode(o1) - System.identityHashCode(o2);
                    }
                }
            });
    /**
     * Read-only view of elements that is handed to the subclass index methods; it reflects every
     * add and remove made to the backing list.
     */
    private final List<E> unmodifiableElements;
    /**
     * -1 means next() has not run yet; the first call then goes to firstIndex, and current()
     * throws until it does.
     */
    private int currentIndex = -1;
    private E currentElement;
    /**
     * Set when the element at currentIndex was removed, which leaves its successor at that index;
     * nextIndex receives the flag so it does not skip that successor.
     */
    private boolean removed;

    /**
     * Creates a {@link CyclicIterator} with the specified {@code elements}.
     */
    public AbstractCyclicIterator(Collection<? extends E> elements) {
        if (elements == null) {
            throw new NullPointerException("elements");
        } else if (elements.isEmpty()) {
            throw new IllegalArgumentException("elements is empty.");
        }//end of if (elements == null) {...} else if (elements.isEmpty()) {...}
        this.elements = new ArrayList<E>(elements);
        unmodifiableElements = Collections.unmodifiableList(this.elements);
        this.name = makeName();
    }
    
    /**
     * Creates a {@link CyclicIterator} with the specified {@code elements}.
     */
    public AbstractCyclicIterator(E... elements) {
        if (elements == null) {
            throw new NullPointerException("elements");
        } else if (elements.length == 0) {
            throw new IllegalArgumentException("elements is empty.");
        }//end of if (elements == null) {...} else if (elements.length == 0) {...}
        this.elements = new ArrayList<E>(elements.length);
        Collections.addAll(this.elements, elements);
        unmodifiableElements = Collections.unmodifiableList(this.elements);
        this.name = makeName();
    }

    /**
     * Strips a trailing CyclicIterator from the simple class name and lowercases the first letter,
     * so RandomCyclicIterator gives random; a class named exactly CyclicIterator keeps its whole
     * name as cyclicIterator.
     */
    private String makeName(){
        if (this.name == null){
            String name = this.getClass().getSimpleName();
            if(name.endsWith("CyclicIterator") && name.length() > 14){
                name = name.substring(0, name.length() - 14);
            }//end of if(name.endsWith("CyclicIterator") && name.length() > 14){...}
            char[] nameAry = name.toCharArray();
            nameAry[0] = Character.toLowerCase(nameAry[0]);
            return new String(nameAry);
        }//end of if (this.name == null){...}
        return this.name;
    }

    public String getName() {
        return makeName();
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized boolean hasNext() {
            // Reinclusion happens here, so an iterator emptied by temporary removals reports true
            // again once a deadline passes.
            reincludeExludedItems();
            return !elements.isEmpty();
    }

    private void reincludeExludedItems() {
        if (!excludedElements.isEmpty()) {
            long currentTime = System.currentTimeMillis();
            ExcludedItem item;
            // The queue is sorted by deadline, so the scan stops at the first item not yet due;
            // returning items are appended at the end of the list.
            while ((item = excludedElements.peek()) != null &&
                   item.getIncludeTime() <= currentTime) {
                    elements.add((E) excludedElements.poll().getElement());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized E next() {
        if (!hasNext()) {
            // OK, it's really empty.
            throw new NoSuchElementException();
        }//end of if (!hasNext()) {...}

        E nextElement;
        // Advances until it finds a non-null element, skipping null entries in the list.
        for (;;) {
            if (currentIndex < 0) {
                currentIndex = firstIndex(unmodifiableElements);
            } else {
                currentIndex = nextIndex(unmodifiableElements, currentIndex, removed);
            }//end of if (currentIndex < 0) {...} else {...}
                nextElement = elements.get(currentIndex);
            if (nextElement != null) {
                break;
            }//end of if (nextElement != null) {...}
        }//end of for
        
        // The flag covers a single step, so it is cleared once the index has moved past the
        // removed slot.
        removed = false;
        currentElement = nextElement;
        return nextElement;
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized E current(){
        if(currentIndex < 0){
            throw new IllegalStateException("next() not called yet");
        }//end of if(currentIndex < 0){...}
        // Returns the element last handed out by next(), even if it has since been removed.
        return currentElement;
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized boolean remove(Object element) {
            int idx = elements.indexOf(element);
            if (idx < 0) {
                return false;
            }//end of if (idx < 0) {...}

            elements.remove(idx);

            // Keeps currentIndex on the same element: with currentIndex 3, removing index 1 moves
            // it to 2.
            if (currentIndex > idx) {
                currentIndex--;
            } else if (currentIndex == idx) {
                removed = true;
            }//end of if (currentIndex > idx) {...} else if (currentIndex == idx) {...}

        return true;
    }

    /**
     * {@inheritDoc}
     */
    public final boolean removeTemporarilly(Object element, long delay, TimeUnit unit) {
        return removeTemporarilly(element, unit.toMillis(delay));
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized boolean removeTemporarilly(Object element, long delayMillis) {
        if (!remove(element)) {
            return false;
        }//end of if (!remove(element)) {...}

        long currentTime = System.currentTimeMillis();
        ExcludedItem excludedItem;
        // Written as a subtraction so the deadline cannot overflow; a delay that would pass
        // Long.MAX_VALUE makes the item wait practically forever.
        if (Long.MAX_VALUE - delayMillis < currentTime) {
            excludedItem = new ExcludedItem(Long.MAX_VALUE, element);
        } else {
            excludedItem = new ExcludedItem(currentTime + delayMillis, element);
        }//end of if (Long.MAX_VALUE - delayMillis < currentTime) {...} else {...}

        excludedElements.offer(excludedItem);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized Iterator<E> toAcyclic() {
        List<E> elementsCopy;
            // The snapshot also holds items still waiting in the excluded queue, added after the
            // active ones in the queue's iteration order, which is not deadline order.
            elementsCopy = new ArrayList<E>(elements.size() + excludedElements.size());
            elementsCopy.addAll(elements);
        for (ExcludedItem item : excludedElements) {
            elementsCopy.add((E) item.getElement());
        }
        return elementsCopy.iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public final synchronized String toString() {
        // Shows only the active elements; temporarily removed ones are left out.
        return makeName() + elements.toString();
    }

    /**
     * Returns the first index of the list.
     */
    protected abstract int firstIndex(List<E> elements);

    /**
     * Returns the next index of the list.
     */
    protected abstract int nextIndex(List<E> elements, int index, boolean elementRemoved);

    /**
     * Pairs a removed element with the absolute time in milliseconds at which it may rejoin.
     */
    private static class ExcludedItem {
        private final long includeTime;
        private final Object element;
        
        public ExcludedItem(long includeTime, Object element) {
            this.includeTime = includeTime;
            this.element = element;
        }

        public long getIncludeTime() {
            return this.includeTime;
        }

        public Object getElement() {
            return this.element;
        }

        @Override
		public String toString() {
            return String.valueOf(element);
        }
    }
}
