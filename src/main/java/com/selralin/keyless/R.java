package com.selralin.keyless;

public final class R {

    private R() {
        // no-op
    }

    public final static class string {
        public static final int library_name = 2131623966;

        private string() {
            // no-op
        }
    }
}
