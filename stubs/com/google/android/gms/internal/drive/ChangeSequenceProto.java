// Stands in for the legacy Drive API change-sequence protobuf message: version and three sequence numbers.
package com.google.android.gms.internal.drive;

import java.io.ByteArrayOutputStream;

public final class ChangeSequenceProto implements MessageLite {
    private final int version;
    private final long primary;
    private final long secondary;
    private final long tertiary;

    private ChangeSequenceProto(int version, long primary, long secondary, long tertiary) {
        this.version = version;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Protobuf wire format, fields 1 to 4 as varints. */
    public byte[] toByteArray() {
        // All four fields are written even when never set, whereas generated protobuf code leaves
        // out fields that are unset.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeField(out, 1, version);
        writeField(out, 2, primary);
        writeField(out, 3, secondary);
        writeField(out, 4, tertiary);
        return out.toByteArray();
    }

    private static void writeField(ByteArrayOutputStream out, int field, long value) {
        writeVarint(out, field << 3);
        writeVarint(out, value);
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    public static final class Builder {
        private int version;
        private long primary;
        private long secondary;
        private long tertiary;

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        public Builder setPrimary(long primary) {
            this.primary = primary;
            return this;
        }

        public Builder setSecondary(long secondary) {
            this.secondary = secondary;
            return this;
        }

        public Builder setTertiary(long tertiary) {
            this.tertiary = tertiary;
            return this;
        }

        public MessageLite build() {
            return new ChangeSequenceProto(version, primary, secondary, tertiary);
        }
    }
}
