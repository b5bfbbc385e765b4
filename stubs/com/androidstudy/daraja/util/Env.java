// Stand-in for the M-Pesa Daraja SDK's Env: which M-Pesa environment the requests go to.
package com.androidstudy.daraja.util;

public enum Env {
    SANDBOX, PRODUCTION
}
