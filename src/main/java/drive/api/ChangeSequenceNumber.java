/*
 * Holds three long sequence values as an immutable parcelable value with field-wise equality, a
 * string-based hash and a lazily built text form. writeToParcel writes the values under field ids
 * 2, 3 and 4. ChangeSequenceNumberCreator reads them back through the public constructor, so
 * parceled copies go through the same -1 checks.
 */
package drive.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.drive.ChangeSequenceProto;

public class ChangeSequenceNumber extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ChangeSequenceNumber> CREATOR;

    static {
        CREATOR = (Parcelable.Creator) new ChangeSequenceNumberCreator();
    }

    private volatile String cachedString;
    private final long primarySequence;
    private final long secondarySequence;
    private final long tertiarySequence;

    public ChangeSequenceNumber(final long primarySequence, final long secondarySequence, final long tertiarySequence) {
        this.cachedString = null;
        // Each value may be anything except -1, and checkArgument throws IllegalArgumentException
        // otherwise; the creator's default of 0 for an absent field passes.
        Preconditions.checkArgument(primarySequence != -1L);
        Preconditions.checkArgument(secondarySequence != -1L);
        Preconditions.checkArgument(tertiarySequence != -1L);
        this.primarySequence = primarySequence;
        this.secondarySequence = secondarySequence;
        this.tertiarySequence = tertiarySequence;
    }

    @Override
    public boolean equals(final Object o) {
        // Because the class is compared exactly, a subclass instance never equals a
        // ChangeSequenceNumber, even with the same three values.
        if (o != null && o.getClass() == ChangeSequenceNumber.class) {
            final ChangeSequenceNumber changeSequenceNumber = (ChangeSequenceNumber) o;
            if (changeSequenceNumber.secondarySequence == secondarySequence && changeSequenceNumber.tertiarySequence == tertiarySequence && changeSequenceNumber.primarySequence == primarySequence) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        final String value = String.valueOf(primarySequence);
        final String value2 = String.valueOf(secondarySequence);
        final String value3 = String.valueOf(tertiarySequence);
        // Hashes the concatenated decimal strings, so equal values give equal hashes; distinct
        // triples can share a hash, e.g. (1, 23, 4) and (12, 3, 4) both hash "1234".
        return new StringBuilder(value.length() + value2.length() + value3.length()).append(value).append(value2).append(value3).toString().hashCode();
    }

    @Override
    public String toString() {
        // Built once: the three sequence values serialized and Base64-encoded.
        if (cachedString == null) {
            // Builds a version-1 proto of the three values and Base64-encodes its bytes with flags
            // 10. Concurrent first calls may each build it, but every build gives the same string,
            // and the volatile field publishes it.
            final String value = String.valueOf(Base64.encodeToString(((ChangeSequenceProto) ChangeSequenceProto.newBuilder().setVersion(1).setPrimary(primarySequence).setSecondary(secondarySequence).setTertiary(tertiarySequence).build()).toByteArray(), 10));
            String concat;
            // If the encoding comes out empty, only the prefix is kept.
            if (value.length() != 0) {
                concat = "ChangeSequenceNumber:".concat(value);
            } else {
                concat = new String("ChangeSequenceNumber:");
            }
            cachedString = concat;
        }
        return cachedString;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        final int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeLong(parcel, 2, primarySequence);
        SafeParcelWriter.writeLong(parcel, 3, secondarySequence);
        SafeParcelWriter.writeLong(parcel, 4, tertiarySequence);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
