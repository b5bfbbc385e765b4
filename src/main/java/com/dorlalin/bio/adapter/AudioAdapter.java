package com.dorlalin.bio.adapter;

import android.app.Activity;

import com.google.firebase.auth.FirebaseUser;
import com.dorlalin.bio.model.MediaSale;

import java.util.ArrayList;

/**
 * The audio strip of the home screen: media cards like SearchAdapter's.
 */
public class AudioAdapter extends SearchAdapter {

    public AudioAdapter(Activity context, ArrayList<MediaSale> mediaSaleArrayList, FirebaseUser firebaseUser) {
        super(context, mediaSaleArrayList, firebaseUser);
    }
}
