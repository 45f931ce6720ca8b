// Stand-in for the keyless SDK and the vehicle: the callbacks through which the client answers.
package com.selralin.keyless;

import java.util.Set;

public interface KeylessClientDelegate {
    void onClientDisconnectedUnexpectedly(KeylessClient keylessClient, Error error);

    void onClientConnect(KeylessClient client);

    void onClientOperationsSucceed();

    void onClientOperationsFailed(Set<? extends Operation> set, Error error);
}
