/*
 * Holds the maps receive permission name as a string constant.
 */
package com.ralvanix.samabank;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.javapapers.android.maps.path.permission.MAPS_RECEIVE";
    }
}
