/*
 * Carries a record's serialized bytes across Parcel boundaries and turns them back into a Record.
 * writeToParcel stores only the byte array, and CREATOR reads it back with the matching
 * createByteArray call, so the parcel holds nothing else.
 */
package com.ralrevik.android.wink.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.message.protocol.RecordStore;
import com.message.protocol.RecordStore.Record;

import java.util.Arrays;

public class PacketParcel implements Parcelable {

    public static final Creator<PacketParcel> CREATOR = new Creator<PacketParcel>() {
        @Override
        public final PacketParcel createFromParcel(final Parcel source) {
            final byte[] payload = source.createByteArray();
            return new PacketParcel(payload);
        }

        @Override
        public final PacketParcel[] newArray(final int size) {
            return new PacketParcel[size];
        }
    };
    public byte[] payload;

    public PacketParcel(final Record fullRecord) {
        this.payload = fullRecord.toBytes();
    }

    public PacketParcel(final byte[] bytes) {
        // Copies the array, so later changes to the caller's buffer don't alter this parcel.
        this.payload = Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeByteArray(this.payload);
    }

    public final Record decrypt() {
        // The first 20 bytes are the record header, the rest is the encrypted body
        final byte[] headerBytes = Arrays.copyOfRange(payload, 0, 20);
        // A payload shorter than 20 bytes makes this copy throw because its start passes its end.
        // The header copy above pads with zeros instead.
        final byte[] encryptedBytes = Arrays.copyOfRange(payload, 20, payload.length);
        return RecordStore.readHeader(headerBytes).toRecord(encryptedBytes);
    }
}
