// Stand-in for the keyless SDK and the vehicle: the operations that the plug-in asks of the vehicle's box.
package com.selralin.keyless;

public enum Operation {
    CHECK_IN,
    CHECK_OUT,
    IGNITION_ENABLE,
    IGNITION_INHIBIT,
    LOCK,
    UNLOCK_ALL
}
