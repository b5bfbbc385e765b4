package com.dorlalin.bio;

/**
 * Where the app restarts after an upload or a verification: the home screen.
 */
public class UriaKuri extends SearchActivity {
}
