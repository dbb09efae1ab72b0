package com.solvito.wantiku;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name carries the application id com.solvito.erjizhaojiaGC as prefix.
         */
        public static final String JPUSH_MESSAGE = "com.solvito.erjizhaojiaGC.permission.JPUSH_MESSAGE";
    }
}
