// Stands in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings under its shrunk name (d5.k_2; builder b_2: d = minimum fetch interval, c = build).
package d5;

public class k_2 {
    final long minimumFetchIntervalSeconds;

    private k_2(long minimumFetchIntervalSeconds) {
        this.minimumFetchIntervalSeconds = minimumFetchIntervalSeconds;
    }

    public static class b_2 {
        private long minimumFetchIntervalSeconds = 43200L;

        public b_2 d(long seconds) {
            minimumFetchIntervalSeconds = seconds;
            return this;
        }

        public k_2 c() {
            return new k_2(minimumFetchIntervalSeconds);
        }
    }
}
