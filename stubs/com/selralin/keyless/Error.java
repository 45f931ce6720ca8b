// Stand-in for the keyless SDK and the vehicle: what a failure carries.
package com.selralin.keyless;

public class Error {
    public final String message;

    public Error(String message) {
        this.message = message;
    }
}
