/*
 * Lists the people the signed-in user has chatted with and filters them by name. onCreate sets up
 * the list and the search box. loadChatList then reads the user's ChatLists entry and the whole
 * profiles node, once each, and keeps the profiles whose keys appear under the chat list. Only
 * after that does it create the UsersAdapter. Until that read finishes usersAdapter is null, which
 * the search listener checks for.
 */
package com.dorlalin.bio.chat_single_user;

import android.os.Bundle;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.R;
import com.dorlalin.bio.adapter.UsersAdapter;
import com.dorlalin.bio.model.Profile;

import java.util.ArrayList;

/**
 * The people the signed-in user has chatted with (ChatLists/<uid>/<otherUid>/id). Each row opens
 * that person's profile, whose "message" card opens the chat; the search box filters by name.
 */
public class ChatListActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    SearchView searchView;
    UsersAdapter usersAdapter;
    ArrayList<Profile> profileArrayList;
    FirebaseUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);
        setTitle("Chats");

        recyclerView = findViewById(R.id.userRec);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchView = findViewById(R.id.search);

        // A signed-in user is required here, since loadChatList reads user.getUid().
        user = FirebaseAuth.getInstance().getCurrentUser();
        profileArrayList = new ArrayList<>();
        loadChatList();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing before the profiles arrive does nothing, since the adapter is created
                // only once both reads complete.
                if (usersAdapter != null) {
                    usersAdapter.getFilter().filter(newText);
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }
        });
    }

    /**
     * Reads the chat list once, then the profiles once, keeping those of the listed people.
     */
    private void loadChatList() {
        FirebaseDatabase.getInstance().getReference("ChatLists").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot chats) {
                // The profiles read is nested so that the chat keys are at hand while matching.
                // Each profile whose key is a child of the chat snapshot is kept; for example, a
                // chat list with keys A and B keeps only profiles A and B.
                FirebaseDatabase.getInstance().getReference("profiles").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot profiles) {
                        for (DataSnapshot ds : profiles.getChildren()) {
                            if (chats.hasChild(ds.getKey())) {
                                profileArrayList.add(ds.getValue(Profile.class));
                            }
                        }
                        // The adapter is created once, here, over the filled list, and filtering
                        // then works on it.
                        usersAdapter = new UsersAdapter(ChatListActivity.this, profileArrayList, user);
                        recyclerView.setAdapter(usersAdapter);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
}
