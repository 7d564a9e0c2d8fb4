/*
 * Carries a set of Drive metadata changes inside a MetadataBundle. Callers fill a
 * MetadataChangeSetBuilder through chained setters, then build() wraps the builder's bundle in a
 * new change set. EMPTY wraps a freshly created bundle.
 */
package drive.api;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.drive.metadata.internal.AppVisibleCustomProperties;
import com.google.android.gms.drive.metadata.internal.MetadataBundle;
import com.google.android.gms.internal.drive.DateMetadataFields;
import com.google.android.gms.internal.drive.MetadataFields;

import java.util.Date;

public final class MetadataChangeSet {
    public static final MetadataChangeSet EMPTY;

    static {
        EMPTY = new MetadataChangeSet(MetadataBundle.create());
    }

    private final MetadataBundle bundle;

    public MetadataChangeSet(final MetadataBundle metadataBundle) {
        // Keeps what copy() returns rather than the argument itself.
        bundle = metadataBundle.copy();
    }

    public final MetadataBundle getBundle() {
        return bundle;
    }

    public final String getMimeType() {
        return bundle.get(MetadataFields.MIME_TYPE);
    }

    public static class MetadataChangeSetBuilder {
        private AppVisibleCustomProperties.Builder customProperties;
        /**
         * One bundle serves every build() call on this builder, so setters called after a build
         * also reach later builds.
         */
        private final MetadataBundle bundle;

        public MetadataChangeSetBuilder() {
            bundle = MetadataBundle.create();
        }

        public MetadataChangeSet build() {
            if (customProperties != null) {
                bundle.set(MetadataFields.CUSTOM_PROPERTIES, customProperties.build());
            }
            return new MetadataChangeSet(bundle);
        }

        public MetadataChangeSetBuilder setLastViewedDate(final Date date) {
            bundle.set(DateMetadataFields.LAST_VIEWED_BY_ME, date);
            return this;
        }

        public MetadataChangeSetBuilder setMimeType(final String mimeType) {
            // Rejects a null or empty MIME type before anything is stored.
            Preconditions.checkNotEmpty(mimeType);
            bundle.set(MetadataFields.MIME_TYPE, mimeType);
            return this;
        }

        public MetadataChangeSetBuilder setStarred(final boolean starred) {
            bundle.set(MetadataFields.STARRED, starred);
            return this;
        }

        public MetadataChangeSetBuilder setTitle(final String title) {
            // Only null is rejected here; an empty title is stored as given.
            Preconditions.checkNotNull(title, "Title cannot be null.");
            bundle.set(MetadataFields.TITLE, title);
            return this;
        }
    }
}
