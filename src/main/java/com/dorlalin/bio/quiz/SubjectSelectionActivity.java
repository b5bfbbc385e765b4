/*
 * Builds a three-column grid of subjects from two sources: the Firebase "SubjectsQuiz" node and a
 * JSON array fetched over HTTP with Volley. onCreate creates the shared subjectSelectorArrayList
 * before starting both loads, and each callback fills that list and then installs a new
 * SubjectAdapter over it. The Firebase listener clears the list on every snapshot before refilling
 * it, which also drops entries the HTTP response added. The HTTP callback only appends. The two
 * loads run independently, and either can finish first.
 */
package com.dorlalin.bio.quiz;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectSelectionActivity extends AppCompatActivity {
    /**
     * Default endpoint; loadProducts uses it only when the system property "quiz.url" is not set.
     */
    private static final String BASE_URL = "https://papers.example/api/kcse_paper/quiz_subject.php";
    /**
     * Shared by both loaders and passed to every adapter they create, so whichever callback runs
     * last decides what the grid shows.
     */
    ArrayList<Subject_selector> subjectSelectorArrayList;
    SubjectAdapter subjectsAdapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;


    DatabaseReference databaseReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_selection);

        progressBar = findViewById(R.id.progressBar);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        recyclerView.setHasFixedSize(true);
        // Must exist before readSubjects and loadProducts run, because both of their callbacks
        // write into it.
        subjectSelectorArrayList = new ArrayList<>();
        readSubjects();
        loadProducts();
    }

    private void readSubjects() {
        databaseReference = FirebaseDatabase.getInstance().getReference("SubjectsQuiz");

        // addValueEventListener calls onDataChange once with the current data and again after
        // every later change, for as long as the listener stays registered.
        databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Clearing first makes each snapshot replace the list instead of adding duplicates
                // of the same subjects.
                subjectSelectorArrayList.clear();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    Subject_selector sub_deets = dataSnapshot.getValue(Subject_selector.class);
                    subjectSelectorArrayList.add(sub_deets);
                }

                // The bar is hidden on the first snapshot, whether or not the HTTP load has
                // finished.
                progressBar.setVisibility(View.GONE);
                // A fresh adapter is installed on each snapshot instead of notifying the existing
                // one of changes.
                subjectsAdapter = new SubjectAdapter(SubjectSelectionActivity.this, subjectSelectorArrayList);
                recyclerView.setAdapter(subjectsAdapter);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Returns true only when an active network exists and reports itself connected or connecting;
     * a null NetworkInfo gives false.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    private void loadProducts() {
        // The dialog is dismissed only after every element of the response has been parsed;
        // neither the error listener nor a parse failure dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Loading.....");
        progressDialog.show();
        // Volley runs the request off the main thread and delivers the listener callbacks on the
        // main thread, so the views can be updated directly inside them.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, System.getProperty("quiz.url", BASE_URL), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONArray array = null;
                try {
                    array = new JSONArray(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {

                    // Each element must carry string fields "subject" and "imgUrl". If the second
                    // of three objects lacks "imgUrl", the first is already added, getString
                    // throws, and the loop stops before the adapter is replaced.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        subjectSelectorArrayList.add(new Subject_selector(
                                object.getString("subject"),
                                object.getString("imgUrl")
                        ));
                    }
                    progressDialog.dismiss();
                    subjectsAdapter = new SubjectAdapter(SubjectSelectionActivity.this, subjectSelectorArrayList);
                    recyclerView.setAdapter(subjectsAdapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // A new RequestQueue is created on every call to loadProducts.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }
}
