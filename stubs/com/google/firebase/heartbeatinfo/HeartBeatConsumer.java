// Stands in for the Firebase HeartBeatConsumer, the type that app.heartbeat.HeartbeatInfoImpl collects as a set (type only).
package com.google.firebase.heartbeatinfo;

public interface HeartBeatConsumer {
}
