/*
 * Permission name strings gathered as compile-time constants, so code can refer to them by field
 * instead of repeating the literal text.
 */
package com.lannovia;

public final class Manifest { 
    public static final class permission {
        public static final String PROCESS_PUSH_MSG = "com.lannovia.permission.PROCESS_PUSH_MSG";
        public static final String MESSAGE = "com.lannovia.push.permission.MESSAGE";
        public static final String C2D_MESSAGE = "com.lannovia.permission.C2D_MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.lannovia.permission.MIPUSH_RECEIVE";
        /**
         * Unlike the other constants, this value does not begin with the package name.
         */
        public static final String lannovia="getui.permission.GetuiService.com.lannovia";
    }
}
