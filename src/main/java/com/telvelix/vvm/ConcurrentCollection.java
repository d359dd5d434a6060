/*
 * Wraps a caller-supplied collection and forwards most Collection calls to it. Iterator creation,
 * array copies and every mutating or bulk method are synchronized on the wrapper, so those calls
 * are serialized against one another. size, isEmpty, contains, equals and hashCode take no lock.
 * The four overrides of the Java 8 default methods do not forward and always throw.
 */
package com.telvelix.vvm;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.NotImplementedException;

public class ConcurrentCollection<E> implements Collection<E>
{
    /**
     * This is the only state. It is set once by the constructor and never checked for null.
     */
    private Collection<E> mCollection = null;

    public ConcurrentCollection(Collection<E> collection)
    {
        mCollection = collection;
    }

    /**
     * Returns the wrapped object itself, so calls made through it skip the wrapper's lock.
     */
    public Collection<E> getCollection()
    {
        return mCollection;
    }

    /**
     * Reads the wrapped size without the lock, so it may run at the same time as a synchronized
     * add or remove.
     */
    @Override
    public int size()
    {
        return mCollection.size();
    }

    @Override
    public boolean isEmpty()
    {
        return mCollection.isEmpty();
    }

    @Override
    public boolean contains(Object o)
    {
        return mCollection.contains(o);
    }

    @NonNull
    @Override
    public synchronized Iterator<E> iterator()
    {
        return mCollection.iterator();
    }

    @NonNull
    @Override
    public synchronized Object[] toArray()
    {
        return mCollection.toArray();
    }

    @NonNull
    @Override
    public synchronized <T> T[] toArray(@NonNull T[] array)
    {
        return mCollection.toArray(array);
    }

    @Override
    public synchronized boolean add(E e)
    {
        return mCollection.add(e);
    }

    @Override
    public synchronized boolean remove(Object o)
    {
        return mCollection.remove(o);
    }

    @Override
    public synchronized boolean containsAll(@NonNull Collection<?> collection)
    {
        return mCollection.containsAll(collection);
    }

    @Override
    public synchronized boolean addAll(@NonNull Collection<? extends E> collection)
    {
        return mCollection.addAll(collection);
    }

    @Override
    public synchronized boolean removeAll(@NonNull Collection<?> collection)
    {
        return mCollection.removeAll(collection);
    }

    @Override
    public synchronized boolean retainAll(@NonNull Collection<?> collection)
    {
        return mCollection.retainAll(collection);
    }

    @Override
    public synchronized void clear()
    {
        mCollection.clear();
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object object)
    {
        return mCollection.equals(object);
    }

    @Override
    public int hashCode()
    {
        return mCollection.hashCode();
    }

    /**
     * This method and the three below it always throw NotImplementedException instead of
     * delegating.
     */
    @Override
    public synchronized boolean removeIf(Predicate<? super E> filter)
    {
        throw new NotImplementedException("API level 24 is needed to use this operation");
    }

    @Override
    public synchronized Spliterator<E> spliterator()
    {
        throw new NotImplementedException("API level 24 is needed to use this operation");
    }

    @Override
    public synchronized Stream<E> stream()
    {
        throw new NotImplementedException("API level 24 is needed to use this operation");
    }

    @Override
    public synchronized Stream<E> parallelStream()
    {
        throw new NotImplementedException("API level 24 is needed to use this operation");
    }
}
