package com.message.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Circular doubly linked list with a sentinel head, so no link is ever null. insert appends just
 * before head, so head.next is the oldest entry.
 */
public final class LruIndex {

	public static final class Node2 {

		public long key;

		public long timestamp;

		public Node2 prev;

		public Node2 next;

		private Node2() {
		}

	} // Node2

	// ----------------------------------------------------------------------------

	public Node2 head;

	private Map<Long, Node2> index;

	public LruIndex() {
		index = new HashMap<Long, Node2>();
		head = new Node2();
		head.prev = head.next = head;
	}

	public final void insert(Long key) {
		remove(key);
		Node2 node = new Node2();
		node.key = key;
		node.timestamp = System.currentTimeMillis();
		node.prev = head.prev;
		node.next = head;

		node.prev.next = node;
		head.prev = node;

		index.put(key, node);
	}

	public final void remove(Long key) {
		// Removing an absent key does nothing.
		Node2 node = index.remove(key);
		if (node != null) {
			node.prev.next = node.next;
			node.next.prev = node.prev;
		}
	}

} // LruIndex
