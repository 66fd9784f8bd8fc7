/*
 * Writes a DeviceStateMessage into a RecordStore frame and reads it back the way a receiver would:
 * a 20-byte header first, whose offset gives how many bytes follow. The tests cover field
 * round-tripping, exact frame size, rejection of corrupted frames and unknown type ids, wrapping
 * of the id sequence, and two message ids that share the DeviceStateMessage layout yet reach
 * different listener methods.
 */
package com.message.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class RecordStoreTest {

	/**
	 * A single attribute and fixed values keep the payload small enough to count byte by byte in
	 * the size test.
	 */
	private static MessageTypes.DeviceStateMessage deviceState() {
		MessageTypes.DeviceStateMessage state = new MessageTypes.DeviceStateMessage();
		MessageTypes.DeviceAttributeMessage attribute = new MessageTypes.DeviceAttributeMessage();
		attribute.sequence = 2;
		attribute.name = "TRUE";
		state.sequence = 7;
		state.name = "token";
		state.flags = 1;
		state.value = 1;
		state.attributes = new MessageTypes.DeviceAttributeMessage[] { attribute };
		return state;
	}

	/** What the agent and LCI readers do with a frame: 20 header bytes, then offset more. */
	private static RecordStore.Record readBack(byte[] frame) {
		RecordStore.Header header = RecordStore.readHeader(Arrays.copyOfRange(frame, 0, 20));
		// readHeader and toRecord each get a copy of exactly their slice, as a reader taking bytes
		// off a stream would.
		return header.toRecord(Arrays.copyOfRange(frame, 20, 20 + (int) header.offset));
	}

	@Test
	public void writtenRecordReachesItsListenerWithItsFields() {
		byte[] frame = deviceState().createRecord("deviceState").toBytes();
		final MessageTypes.DeviceStateMessage[] received = new MessageTypes.DeviceStateMessage[1];

		readBack(frame).accept(new MessageTypes.MessageListener() {
			@Override
			public void onDeviceState(RecordStore.Record record, MessageTypes.DeviceStateMessage message) {
				received[0] = message;
			}
		});

		assertEquals(7, received[0].sequence);
		assertEquals("token", received[0].name);
		assertEquals(1, received[0].flags);
		assertEquals(1, received[0].attributes.length);
		assertEquals(2, received[0].attributes[0].sequence);
		assertEquals("TRUE", received[0].attributes[0].name);
	}

	@Test
	public void frameIsExactlyHeaderPlusWrittenPayload() {
		MessageTypes.DeviceStateMessage state = deviceState();
		byte[] frame = state.createRecord("setDeviceAttributes").toBytes();
		// seq 4 + "token\0" 6 + flags 4 + value 4 + count 4 + attribute (4 + "TRUE\0" 5)
		assertEquals(24 + 31, frame.length);
		// 55 - 20 = 35, so offset counts every byte after the 20-byte header, which readBack
		// relies on.
		assertEquals(35, RecordStore.readHeader(frame).offset);
	}

	@Test
	public void corruptedFrameIsRejected() {
		byte[] frame = deviceState().createRecord("deviceState").toBytes();
		// Byte 30 lies in the payload, so readBack returning null shows the payload is checked;
		// byte 5 lies in the header, which readHeader rejects on its own.
		frame[30] ^= 1;
		assertNull(readBack(frame));
		frame[30] ^= 1;
		frame[5] ^= 1;
		assertNull(RecordStore.readHeader(frame));
	}

	@Test
	public void unknownMessageIdIsNotARecord() {
		RecordStore.Record record = deviceState().createRecord("deviceState");
		// The type is changed after creation, so the serialised frame carries an id no message
		// maps to, and readBack returns null rather than throwing.
		record.header.type = 99;
		assertNull(readBack(record.toBytes()));
	}

	@Test
	public void sequenceWrapsToOneAfterItsMaximum() {
		RecordStore.IdSequence sequence = new RecordStore.IdSequence();
		// 4294967295 is the largest unsigned 32-bit value; next() returns it once, then starts
		// again at 1, skipping 0.
		sequence.counter = 4294967295L;
		assertEquals(4294967295L, sequence.next());
		assertEquals(1, sequence.next());
	}

	@Test
	public void sharedLayoutDispatchesByMessageId() {
		final String[] called = new String[1];
		MessageTypes.MessageListener listener = new MessageTypes.MessageListener() {
			@Override
			public void onDeviceState(RecordStore.Record record, MessageTypes.DeviceStateMessage message) {
				called[0] = "state";
			}

			@Override
			public void onSetDeviceAttributes(RecordStore.Record record, MessageTypes.DeviceStateMessage message) {
				called[0] = "set";
			}
		};
		// Both ids build the same payload, so only the header's type decides which listener method
		// runs.
		readBack(deviceState().createRecord("setDeviceAttributes").toBytes()).accept(listener);
		assertEquals("set", called[0]);
		RecordStore.Record record = readBack(deviceState().createRecord("deviceState").toBytes());
		// assertSame on the Class shows the parsed type is exactly DeviceStateMessage, not a
		// subclass.
		assertSame(MessageTypes.DeviceStateMessage.class, record.type.getClass());
		record.accept(listener);
		assertEquals("state", called[0]);
	}
}
