/*
 * Declares a lookup that classifies which heartbeat kinds are due for a given name, each kind
 * carrying a fixed integer code.
 */
package app.heartbeat;

public interface HeartbeatInfo {
    public enum HeartbeatType {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);
        private final int code;

        HeartbeatType(int paramInt) {
            this.code = paramInt;
        }

        public int getValue() {
            return this.code;
        }
    }

    HeartbeatType getHeartbeatType(String hbType);
}
