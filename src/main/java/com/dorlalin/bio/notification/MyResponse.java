package com.dorlalin.bio.notification;

/**
 * The push endpoint's answer.
 */
public class MyResponse {
    public int success;
}
