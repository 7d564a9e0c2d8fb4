package drive.api;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.drive.metadata.internal.AppVisibleCustomProperties;
import com.google.android.gms.drive.metadata.internal.MetadataBundle;
import com.google.android.gms.internal.drive.c3_2;
import com.google.android.gms.internal.drive.p2_2;

import java.util.Date;

/**
 * A set of metadata changes held in one bundle. EMPTY carries no changes.
 */
public final class MetadataChangeSet {
    public static final MetadataChangeSet EMPTY;

    static {
        EMPTY = new MetadataChangeSet(MetadataBundle.f0());
    }

    private final MetadataBundle bundle;

    public MetadataChangeSet(final MetadataBundle metadataBundle) {
        bundle = metadataBundle.g0();
    }

    public final MetadataBundle getBundle() {
        return bundle;
    }

    /**
     * Reads the same key that setMimeType writes.
     */
    public final String getMimeType() {
        return bundle.c0(p2_2.x);
    }

    /**
     * Collects changes into one bundle. Setters return the builder for chaining.
     */
    public static class MetadataChangeSetBuilder {
        private AppVisibleCustomProperties.a_2 customProperties;
        private final MetadataBundle bundle;

        public MetadataChangeSetBuilder() {
            bundle = MetadataBundle.f0();
        }

        /**
         * Custom properties are written into the bundle only at build time, and only when set.
         */
        public MetadataChangeSet build() {
            if (customProperties != null) {
                bundle.e0(p2_2.c, customProperties.b());
            }
            return new MetadataChangeSet(bundle);
        }

        public MetadataChangeSetBuilder setLastViewedDate(final Date date) {
            bundle.e0(c3_2.b, date);
            return this;
        }

        public MetadataChangeSetBuilder setMimeType(final String mimeType) {
            Preconditions.checkNotEmpty(mimeType);
            bundle.e0(p2_2.x, mimeType);
            return this;
        }

        public MetadataChangeSetBuilder setStarred(final boolean starred) {
            bundle.e0(p2_2.E, starred);
            return this;
        }

        public MetadataChangeSetBuilder setTitle(final String title) {
            // The title is passed with its message before being stored.
            Preconditions.checkNotNull(title, "Title cannot be null.");
            bundle.e0(p2_2.G, title);
            return this;
        }
    }
}
