// Stand-in for Flutterwave's RaveConstants: the request code its pay screen answers under.
package com.flutterwave.raveandroid;

public class RaveConstants {
    public static final int RAVE_REQUEST_CODE = 4000;
}
