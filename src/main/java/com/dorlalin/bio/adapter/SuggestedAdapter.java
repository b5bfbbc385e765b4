package com.dorlalin.bio.adapter;

import android.app.Activity;

import com.google.firebase.auth.FirebaseUser;
import com.dorlalin.bio.model.MediaSale;

import java.util.ArrayList;

/**
 * The media cards of a search or of the Explore list, filterable like every SearchAdapter.
 */
public class SuggestedAdapter extends SearchAdapter {

    public SuggestedAdapter(Activity context, ArrayList<MediaSale> mediaSaleArrayList, FirebaseUser firebaseUser) {
        super(context, mediaSaleArrayList, firebaseUser);
    }
}
