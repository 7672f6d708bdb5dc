/*
 * Permission names kept as string constants, grouped in a nested class.
 */
package com.elravo.bbdeluxedebug;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.elravo.bbdeluxedebug.permission.C2D_MESSAGE";
        /**
         * Unlike C2D_MESSAGE, this name uses a package prefix other than this app's.
         */
        public static final String GETFZUDID="com.elravo.fzmobile.permission.GETFZUDID";
    }
}
