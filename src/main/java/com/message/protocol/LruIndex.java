/*
 * Tracks keys in recency order on a circular doubly linked list whose sentinel head marks both
 * ends, with a map from key to node so removal needs no scan.
 */
package com.message.protocol;

import java.util.HashMap;
import java.util.Map;

public final class LruIndex {

	public static final class Node {

		public long key;

		public long timestamp;

		public Node prev;

		public Node next;

		private Node() {
		}

	} // Node

	// ----------------------------------------------------------------------------

	public Node head;

	private Map<Long, Node> index;

	public LruIndex() {
		index = new HashMap<Long, Node>();
		head = new Node();
		head.prev = head.next = head;
	}

	public final void insert(Long key) {
		// Unlinks any earlier node for the key, so re-inserting moves it to the tail; head.next
		// stays the oldest entry and head.prev the newest.
		remove(key);
		Node node = new Node();
		node.key = key;
		node.timestamp = System.currentTimeMillis();
		node.prev = head.prev;
		node.next = head;

		node.prev.next = node;
		head.prev = node;

		index.put(key, node);
	}

	public final void remove(Long key) {
		Node node = index.remove(key);
		if (node != null) {
			node.prev.next = node.next;
			node.next.prev = node.prev;
		}
	}

} // LruIndex
