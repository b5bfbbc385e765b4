/*
 * Shows four Form items, built from the strings "1" to "4", in a two-column grid through
 * FormAdapter. The data is fixed in code and nothing is loaded.
 */
package com.dorlalin.bio;

import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlalin.bio.adapter.FormAdapter;
import com.dorlalin.bio.model.Form;

import java.util.ArrayList;

public class FormActivity extends AppCompatActivity {
   RecyclerView recyclerView;
   ArrayList<Form> formList;
   FormAdapter adapter;
   ProgressBar progressBar;
   /**
    * Each entry becomes one Form, in order, so the grid shows exactly these four cells.
    */
   String form[] = {"1","2","3","4"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.formRecyclerView);
        recyclerView.setHasFixedSize(true);
        // Two columns, so the four items fill two rows.
        recyclerView.setLayoutManager(new GridLayoutManager(FormActivity.this,2));

        formList = new ArrayList<>();
        for (String s : form) {
            Form forms = new Form(s);
            formList.add(forms);
        }

        adapter = new FormAdapter(FormActivity.this, formList);
        recyclerView.setAdapter(adapter);
    }
}
