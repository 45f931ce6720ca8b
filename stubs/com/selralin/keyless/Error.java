// Stand-in for the keyless SDK and the vehicle: what a failure carries; the plug-in reads none of it.
package com.selralin.keyless;

public class Error {
}
