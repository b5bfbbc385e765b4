/*
 * Lists every contestant's result for one contest, highest mark first, with a search box that
 * filters the list. onCreate shows a blocking progress dialog and reads contestId, subject and
 * contestTime from the intent. getWinners then attaches a live listener on the results sorted by
 * MARKS. Each snapshot replaces the list, reverses it and installs a fresh ContestantsAdapter
 * together with a search listener bound to it.
 */
package com.dorlalin.bio.quiz.contests;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.R;
import com.dorlalin.bio.quiz.contests.adapters.ContestantsAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class ContestantsResultsActivity extends AppCompatActivity {

    DatabaseReference mDatabase;
    ArrayList<ContestResult> contestResultArrayList;
    LinearLayoutManager layoutManager;
    String contestTime, contestDescription, subject, contestId;
    RecyclerView recyclerView;
    SearchView searchView;
    ProgressDialog progressDialog;
    ContestantsAdapter contestantsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contestants_results);

        recyclerView = findViewById(R.id.recyclerView);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Loading contest results");
        progressDialog.setMessage("Please wait..");
        progressDialog.show();
        // The user cannot close the dialog. It closes only when a snapshot arrives, and
        // onCancelled leaves it open.
        progressDialog.setCancelable(false);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        Intent intent = getIntent();
        contestId = intent.getStringExtra("contestId");
        contestTime = intent.getStringExtra("contestTime");
        subject = intent.getStringExtra("subject");

        setTitle((subject + " Results summary"));

        contestResultArrayList = new ArrayList<>();
        searchView = findViewById(R.id.search);

        // Called after subject and contestId are read, since the results path is built from them.
        getWinners();
    }

    void getWinners() {
        mDatabase = FirebaseDatabase.getInstance().getReference("Contests")
                .child("ContestResult").child(subject).child(contestId);

        Query query = mDatabase.orderByChild("MARKS");

        // Any change under the results path reruns the whole callback below, including rebuilding
        // the adapter.
        query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Dismissed on every snapshot; after the first one, the call finds the dialog
                // already closed.
                progressDialog.dismiss();
                contestResultArrayList.clear();

                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {

                    ContestResult contestResult = dataSnapshot.getValue(ContestResult.class);

                    contestResultArrayList.add(contestResult);
                }

                // Highest marks first
                Collections.reverse(contestResultArrayList);

                // A new adapter is built on each snapshot, and the search listener below is set
                // again so it always filters the current adapter. Example: marks 3, 8 and 5 arrive
                // as 3, 5, 8 and are listed as 8, 5, 3.
                contestantsAdapter = new ContestantsAdapter(ContestantsResultsActivity.this, contestResultArrayList);
                recyclerView.setAdapter(contestantsAdapter);

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // Returning false leaves the submit to the SearchView's default handling,
                        // because filtering already happens on each keystroke.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Filtering is handed to the adapter's Filter and runs whenever the text
                        // changes, including when it is cleared.
                        contestantsAdapter.getFilter().filter(s);
                        return false;
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
}
