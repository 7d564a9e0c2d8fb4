/*
 * Implements HeartbeatInfo as a Firebase component: getComponent declares the Context and
 * HeartBeatConsumer set it needs, and its factory passes them to the private constructor. The
 * storage is wrapped in a Lazy, so HeartBeatInfoStorage.getInstance runs on the first
 * getHeartbeatType call rather than at construction. getHeartbeatType asks that storage whether an
 * SDK heartbeat and a global heartbeat are due and maps the two answers to one type.
 */
package app.heartbeat;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatInfoStorage;

import com.google.firebase.inject.Provider;

public class HeartbeatInfoImpl implements HeartbeatInfo {

    private static final ThreadFactory threadFactory;

    static {
        // Every thread the executor creates gets this fixed name.
        threadFactory = runnable -> new Thread(runnable, "heartbeat-information-executor");
    }

    private Provider<HeartBeatInfoStorage> heartbeatSource;
    private final Executor executor;


    public static com.google.firebase.components.Component<HeartbeatInfo> getComponent() {
        return com.google.firebase.components.Component.builder(HeartbeatInfo.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.setOf(HeartBeatConsumer.class))
                .factory(container -> createInstance(container))
                .build();
    }

    private static HeartbeatInfo createInstance(com.google.firebase.components.ComponentContainer container) {
        return new HeartbeatInfoImpl(container.get(Context.class),
                container.setOf(HeartBeatConsumer.class));
    }

    private HeartbeatInfoImpl(Context context, Set<HeartBeatConsumer> set) {
        // Zero core threads, at most one thread, an unbounded queue and a 30 second keep-alive:
        // tasks run one at a time on a single thread that ends after 30 idle seconds.
        this(new Lazy(() -> getHeartbeatStore(context)), set,
                new ThreadPoolExecutor(0,    // core thread count
                        1, // max thread count
                        30, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(),
                        threadFactory));
    }

    /**
     * Takes the provider and executor directly; the consumer set is accepted but not stored.
     */
    HeartbeatInfoImpl(Provider<HeartBeatInfoStorage> heartbeatSource,
                      Set<HeartBeatConsumer> hbInfoList,
                      Executor executor) {
        this.heartbeatSource = heartbeatSource;
        this.executor = executor;
    }

    private static HeartBeatInfoStorage getHeartbeatStore(Context context) {
        return HeartBeatInfoStorage.getInstance(context);
    }


    @Override
    public HeartbeatInfo.HeartbeatType getHeartbeatType(String sdkName) {
        // Both storage queries use this one timestamp.
        long millis = System.currentTimeMillis();
        boolean bool1 = this.heartbeatSource.get().shouldSendSdkHeartBeat(sdkName, millis);
        boolean bool2 = this.heartbeatSource.get().shouldSendGlobalHeartBeat(millis);
        // Both due gives COMBINED, only global gives GLOBAL, only SDK gives SDK, neither gives
        // NONE; for example, SDK due and global not due reaches the SDK return.
        if ((!bool1) || (!bool2))
        {
            if (bool2) return HeartbeatInfo.HeartbeatType.GLOBAL;
            if (bool1) return HeartbeatInfo.HeartbeatType.SDK;
            return HeartbeatInfo.HeartbeatType.NONE;
        }
        return HeartbeatInfo.HeartbeatType.COMBINED;
    }
}
