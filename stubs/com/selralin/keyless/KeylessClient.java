// Stand-in for the keyless SDK and the vehicle: no Bluetooth box is reached. Connecting always
// succeeds; the keyring lists, separated by commas, the operations that the vehicle grants.
// Like the SDK, it answers later on the main looper, never inside the call.
package com.selralin.keyless;

import android.content.Context;
import android.os.Handler;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class KeylessClient {
    private final Handler handler;
    private final AndroidLogger logger;
    private KeylessClientDelegate delegate;
    private boolean connected, connecting;

    public KeylessClient(Context context, AndroidLogger logger) {
        this.handler = new Handler(context.getMainLooper());
        this.logger = logger;
    }

    public void setDelegate(KeylessClientDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isConnected() {
        return connected;
    }

    // A connect while one is pending adds no second report.
    public void connect(String keyring) {
        logger.log("connect");
        if (connecting) {
            return;
        }
        connecting = true;
        handler.post(() -> {
            connecting = false;
            connected = true;
            delegate.onClientConnect(this);
        });
    }

    public void execute(Set<Operation> operations, String keyring) {
        logger.log("execute " + operations);
        List<String> granted = Arrays.asList(keyring.split(","));
        Set<Operation> refused = EnumSet.noneOf(Operation.class);
        for (Operation operation : operations) {
            if (!granted.contains(operation.name())) {
                refused.add(operation);
            }
        }
        handler.post(() -> {
            if (refused.isEmpty()) {
                delegate.onClientOperationsSucceed();
            } else {
                delegate.onClientOperationsFailed(refused, new Error());
            }
        });
    }
}
