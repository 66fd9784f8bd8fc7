/*
 * Serializes and parses checksummed binary records. Each record starts with a 24-byte header:
 * bytes 0–3 hold a checksum over the big-endian type, id, offset and sequence number in bytes
 * 4–19, and bytes 20–23 hold a checksum over the payload that starts at byte 24. RecordType
 * subclasses write their payloads through BufferCursor and stamp each record from one shared
 * IdSequence, while readHeader and Header.toRecord check the bytes and rebuild records from them.
 */
package com.message.protocol;

import java.util.Arrays;

public class RecordStore {

	public abstract static class RecordType {

		/**
		 * Must equal the number of bytes write() emits, since toBytes sizes its array from it;
		 * writing more throws, and writing fewer leaves zero bytes that are still hashed.
		 */
		public abstract long payloadSize();

		abstract void link(MessageTypes.MessageListener layer, Record record);
		
		public abstract void read(BufferCursor buffer);

		protected abstract long[] supportedVersions();

		public abstract void write(BufferCursor buffer);

		
		/**
		 * Returns null unless the id mapped from the name is in supportedVersions(); each created
		 * record takes the next value of the shared sequence.
		 */
		public final Record createRecord(String name) {
			boolean isValid = false;

			long id = MessageTypes.idByName.get(name).intValue();
			for (long type : supportedVersions()) {
				if (type == id) {
					isValid = true;
					break;
				}
			}

			if (!isValid) {
				return null;
			}

			Header header = new Header();
			header.type = id;
			header.id = 11;
			// length covered by the payload checksum: 4 checksum bytes plus the payload
			header.offset = payloadSize() + 4L;
			header.sequenceNumber = sequence.next();
			return new Record(header, this, name);
		}
		
	}

	static final class IdSequence {

		public long counter;
		
		IdSequence() {
			counter = ID_BASE;
		}
		
		/**
		 * Returns the current value and then advances; after handing out ID_MAX, the largest
		 * unsigned 32-bit value, it wraps to 1. Starting from ID_BASE that gives sixteen values,
		 * 4294967280 through 4294967295, and then 1. Synchronized so concurrent calls cannot
		 * return the same value.
		 */
		public final synchronized long next() {
			long nextId = counter;

			++counter;
			if (nextId == ID_MAX) {
				counter = 1;
			}

			return nextId;
		}
		
	} // IdSequence

	public static final class BufferCursor {

		private byte[] data;

		private int pos;

		public BufferCursor(byte[] data, int pos) {
			this.data = data;
			this.pos = pos;
		}

		public final long readUnsignedInt() {
			// Masking with 0xFF stops sign extension, and the long keeps results of 2^31 and up
			// positive, so bytes FF FF FF FF give 4294967295.
			return ((long) (data[pos++] & 0xFF) << 24) + ((long) (data[pos++] & 0xFF) << 16) + ((long) (data[pos++] & 0xFF) << 8) + ((long) (data[pos++] & 0xFF));
		}

		public final long readUnsignedShort() {
			return ((long) (data[pos++] & 0xFF) << 8) + ((long) (data[pos++] & 0xFF));
		}

		public final String readZString() {
			// Leaves pos just past the zero terminator, which the string omits. Decoding uses the
			// platform default charset, and a missing terminator runs off the array and throws.
			int start = pos;
			while (data[pos++] != 0)
				;
			return new String(data, start, pos - 1 - start);
		}

		public final void writeInt(long value) {
			data[pos++] = (byte) ((value >>> 24) & 0xFF);
			data[pos++] = (byte) ((value >>> 16) & 0xFF);
			data[pos++] = (byte) ((value >>> 8) & 0xFF);
			data[pos++] = (byte) ((value >>> 0) & 0xFF);
		}

		public final void writeShort(long value) {
			data[pos++] = (byte) ((value >>> 8) & 0xFF);
			data[pos++] = (byte) ((value >>> 0) & 0xFF);
		}

		public final void writeZString(String value) {
			// Each char keeps only its low 8 bits, and a zero terminator follows.
			for (int i = 0; i < value.length(); i++)
				data[pos++] = (byte) value.charAt(i);
			data[pos++] = 0;
		}

	} // BufferCursor

	public static final class Header {

		public long type;

		public long id;

		public long offset;

		public long sequenceNumber;

		/**
		 * Expects a payload section: checksum in bytes 0–3, payload from byte 4, and offset as the
		 * length the checksum covers. Returns null on an out-of-range offset, a checksum mismatch,
		 * or when newMessage returns null for the type.
		 */
		public final Record toRecord(byte[] data) {
			if (offset < 4 || offset > data.length)
				return null;
			if (!checksumValid(data, (int) offset))
				return null;
			RecordType body = MessageTypes.newMessage(type);
			if (body == null)
				return null;
			body.read(new BufferCursor(data, 4));
			return new Record(this, body, MessageTypes.nameOf(type));
		}
		
	} // Header

	// ----------------------------------------------------------------------------

	public static final class Record {

		public Header header;

		public RecordType type;

		public String key;

		public Record(Header header, RecordType type, String key) {
			this.header = header;
			this.type = type;
			this.key = key;
		}

		public final byte[] toBytes() {
			// For example, an 8-byte payload gives a 32-byte array, with the fields in bytes 4–19
			// and the payload in bytes 24–31.
			int bufferSize = (int) type.payloadSize() + (int) HEADER_SIZE;
			byte[] data = new byte[bufferSize];
			BufferCursor buffer = new BufferCursor(data, 4);
			buffer.writeInt(header.type);
			buffer.writeInt(header.id);
			buffer.writeInt(header.offset);
			buffer.writeInt(header.sequenceNumber);

			// Covers bytes 4–19 only, so it need not wait for the payload.
			RecordStore.writeChecksum(data, 0, 20);

			buffer = new BufferCursor(data, (int) HEADER_SIZE);
			type.write(buffer);

			// Must follow type.write, since it hashes bytes 24 onward into bytes 20–23.
			RecordStore.writeChecksum(data, 20, data.length - 20);
			
			return data;
		}
		
		public final void accept(MessageTypes.MessageListener layer) {
			type.link(layer, this);
		}
		
	} // Record

	// ----------------------------------------------------------------------------

	// Stores the hash of the bytes following the checksum field in its first four bytes.
	private static void writeChecksum(byte[] data, int offset, int length) {
		int checksum = RecordStore.murmurHash(data, offset + 4, length - 4);
		data[offset + 0] = (byte) ((checksum >> 24) & 0xFF);
		data[offset + 1] = (byte) ((checksum >> 16) & 0xFF);
		data[offset + 2] = (byte) ((checksum >> 8) & 0xFF);
		data[offset + 3] = (byte) ((checksum >> 0) & 0xFF);
	}

	/**
	 * MurmurHash3 x86 32-bit with seed 0. Blocks are read little-endian, and the top byte needs no
	 * mask because shifting it by 24 discards its sign bits.
	 */
	private static int murmurHash(byte[] data, int offset, int length) {
		int c1 = 0xcc9e2d51;
		int c2 = 0x1b873593;
		int r1 = 15;
		int r2 = 13;
		int m = 5;
		int n = 0xe6546b64;

		int hash = 0;

		int blockCount = length / 4;
		for (int i = 0; i < blockCount; i++) {
			int k = data[offset + i * 4 + 0] & 0xFF;
			k |= (data[offset + i * 4 + 1] & 0xFF) << 8;
			k |= (data[offset + i * 4 + 2] & 0xFF) << 16;
			k |= data[offset + i * 4 + 3] << 24;
			k *= c1;
			k = Integer.rotateLeft(k, r1);
			k *= c2;

			hash ^= k;
			hash = Integer.rotateLeft(hash, r2) * m + n;
		}

		int tail = offset + blockCount * 4;
		int k1 = 0;
		// The cases fall through: a length of 6 leaves two tail bytes, enters at case 2 and mixes
		// both, while no leftover bytes skips straight to finalization.
		switch (length - blockCount * 4) {
		case 3:
			k1 ^= (data[tail + 2] & 0xFF) << 16;
		case 2:
			k1 ^= (data[tail + 1] & 0xFF) << 8;
		case 1:
			k1 ^= (data[tail + 0] & 0xFF);

			k1 *= c1;
			k1 = Integer.rotateLeft(k1, r1);
			k1 *= c2;
			hash ^= k1;
		}

		hash ^= length;
		hash ^= hash >>> 16;
		hash *= 0x85ebca6b;
		hash ^= hash >>> 13;
		hash *= 0xc2b2ae35;
		hash ^= hash >>> 16;

		return hash;
	}

	// ----------------------------------------------------------------------------
	
	public static Header readHeader(byte[] data) {
		// Returns null for arrays under 20 bytes or a header checksum mismatch; otherwise the
		// fields are read in the order toBytes wrote them.
		if (!checksumValid(data, 20))
			return null;
		Header h = new Header();
		BufferCursor buffer = new BufferCursor(data, 4);
		h.type = buffer.readUnsignedInt();
		h.id = buffer.readUnsignedInt();
		h.offset = buffer.readUnsignedInt();
		h.sequenceNumber = buffer.readUnsignedInt();
		return h;
	}
	
	private static boolean checksumValid(byte[] data, int length) {
		if (data == null || length < 4 || length > data.length)
			return false;
		byte[] checksum = Arrays.copyOfRange(data, 0, 4);
		int v = RecordStore.murmurHash(data, 4, length - 4);
		return (checksum[0] == (byte) ((v >> 24) & 0xFF)) && (checksum[1] == (byte) ((v >> 16) & 0xFF)) && (checksum[2] == (byte) ((v >> 8) & 0xFF)) && (checksum[3] == (byte) ((v >> 0) & 0xFF));
	}

	// ----------------------------------------------------------------------------

	private static final long ID_BASE = 4294967280L;

	private static final long ID_MAX = 4294967295L;

	/**
	 * 4 header-checksum bytes, four 4-byte fields, and 4 payload-checksum bytes.
	 */
	private static final long HEADER_SIZE = 24;

	static IdSequence sequence = new IdSequence();

}
