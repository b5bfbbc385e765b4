/*
 * Lists the media the signed-in user has bought. initializeUploads attaches a live listener to
 * every MediaSales record ordered by mediaDate, keeps the rows whose buyerId matches the uid,
 * reverses them so the latest come first, and gives a new Downloads_Adapter the list, this
 * activity, the user and the Retrofit service built in onCreate. The query and the listener are
 * kept in fields so onDestroy can detach them; with no user the screen just closes.
 */
package com.dorlalin.bio;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.adapter.Downloads_Adapter;
import com.dorlalin.bio.chat_single_user.APIService;
import com.dorlalin.bio.model.MediaDownload;
import com.dorlalin.bio.notification.Client;

import java.util.ArrayList;
import java.util.Collections;

public class Ngure extends AppCompatActivity {
    RecyclerView downloads_recycler;
    ArrayList<MediaDownload> downloadsArrayList;
    Toolbar toolbar;
    APIService apiService;
    RelativeLayout All;
    Query query2;
    ValueEventListener downloadsListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Built before initializeUploads, so it is already set when any snapshot creates the
        // adapter that receives it.
        apiService = Client.getClient("https://fcm.googleapis.com/").create(APIService.class);
        downloads_recycler = findViewById(R.id.uploads_rec);
        downloads_recycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        downloads_recycler.setLayoutManager(layoutManager);
        initializeUploads();
        setTitle("ElimuCup Downloads");
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; every item still goes on to the default
        // handling.
        if (item.getItemId()==android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initializeUploads(){
        downloadsArrayList = new ArrayList<>();
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser!=null){
            DatabaseReference referenceDownloads = FirebaseDatabase.getInstance().getReference("Payments").child("MediaSales");
            query2 = referenceDownloads.orderByChild("mediaDate");
            // Live while the screen is open; onDestroy takes it off.
            downloadsListener = query2.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // Each snapshot holds the full result, so the list is rebuilt rather than
                    // appended to.
                    downloadsArrayList.clear();
                    for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                        MediaDownload downloads = dataSnapshot.getValue(MediaDownload.class);
                        assert downloads != null;
                        // Filtering happens on the client, so each sale record is read and must
                        // have a non-null buyerId.
                        if (downloads.getBuyerId().equals(firebaseUser.getUid())){
                            downloadsArrayList.add(downloads);
                        }
                    }

                    // Reverses the ascending mediaDate order so the highest mediaDate shows first.
                    Collections.reverse(downloadsArrayList);
                    Downloads_Adapter downloadsAdapter = new Downloads_Adapter(downloadsArrayList,Ngure.this,firebaseUser,apiService);
                    downloads_recycler.setAdapter(downloadsAdapter);
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                }
            });
        }else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // query2 is assigned together with the listener, so it is non-null whenever the listener
        // is.
        if (downloadsListener != null) query2.removeEventListener(downloadsListener);
    }
}
