/*
 * Adds the Queue operations to the wrapper. Each one is synchronized on the same object as the
 * inherited mutating methods and forwarded to the wrapped collection.
 */
package com.telvelix.vvm;

import java.util.Collection;
import java.util.Queue;

public class ConcurrentQueue<E> extends ConcurrentCollection<E> implements Queue<E>
{
	public ConcurrentQueue(Collection<E> collection)
	{
		super(collection);
	}

	public Queue<E> getQueue()
	{
		// This is an unchecked raw cast. A wrapped collection that is not a Queue fails with
		// ClassCastException only when a queue method is called, not at construction.
		return (Queue)getCollection();
	}

	@Override
	public synchronized boolean offer(E e)
	{
		return getQueue().offer(e);
	}

	@Override
	public synchronized E remove()
	{
		return getQueue().remove();
	}

	@Override
	public synchronized E poll()
	{
		return getQueue().poll();
	}

	@Override
	public synchronized E element()
	{
		return getQueue().element();
	}

	@Override
	public synchronized E peek()
	{
		return getQueue().peek();
	}
}
