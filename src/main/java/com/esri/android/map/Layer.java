package com.esri.android.map;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the map's layers. Each layer has an id of its own for the life of the process.
 */
public abstract class Layer {

	private static final AtomicLong lastId = new AtomicLong();

	private final long id = lastId.incrementAndGet();

	public long getID() {
		return id;
	}
}
