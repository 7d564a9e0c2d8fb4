// Stands in for the Firebase heartbeat SDK entry type that app.heartbeat.HeartbeatInfoImpl collects as a set (type only).
package app.heartbeat;

public interface HeartbeatEntry {
}
