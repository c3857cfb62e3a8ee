/*
 * Hands out descending int ids from one shared instance, and remembers the registered ones so that
 * clear can report whether an id was registered and not yet cleared.
 */
package com.talnolio.jdi.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Generates fake ids, counting down from Integer.MAX_VALUE.
 */
public class FakeId {

	public static final FakeId instance = new FakeId();

	private int lastFakeId = Integer.MAX_VALUE;

	private Set<Integer> fakeIds = new HashSet<Integer>();

	public synchronized int generate() {
		// Post-decrement: the first call returns Integer.MAX_VALUE, the second Integer.MAX_VALUE -
		// 1, and so on.
		return lastFakeId--;
	}

	public synchronized int register() {
		int fakeId = generate();
		fakeIds.add(fakeId);
		return fakeId;
	}

	public synchronized boolean clear(int fakeId) {
		return fakeIds.remove(fakeId);
	}
}
