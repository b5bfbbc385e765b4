/*
 * Shows contest results as a ranked RecyclerView list, each row reading "No. n name" and "Marks
 * m". The adapter holds the full list passed to the constructor and a separate displayed list. The
 * filter from getFilter builds a name-matched subset from the full list and swaps it in as the
 * displayed list, which binding and item counting then use. Ranks come from row position, so a
 * filtered row shows its place in the subset, not its original rank.
 */
package com.dorlalin.bio.quiz.contests.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.dorlalin.bio.R;
import com.dorlalin.bio.quiz.contests.ContestResult;

import java.util.ArrayList;
import java.util.List;

public class ContestantsAdapter extends RecyclerView.Adapter<ContestantsAdapter.ViewHolder> {

    /**
     * Full result list; filtering always searches this list, so clearing the query brings every
     * result back.
     */
    private final List<ContestResult> contestResultList;
    /**
     * List currently shown; it starts as the same object as the full list and is replaced in
     * publishResults.
     */
    private List<ContestResult> contestList;
    private Activity context;
    private DatabaseReference reference;
    boolean check;
    String userID;

    public ContestantsAdapter(Activity context, List<ContestResult> contestResultList) {
        this.contestResultList = contestResultList;
        this.context = context;
        contestList = contestResultList;
    }

    @NonNull
    @Override
    public ContestantsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contestants_layout, parent, false);
        return new ContestantsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ContestantsAdapter.ViewHolder holder, int position) {
        final ContestResult contestResult = contestList.get(position);
        // Rank is position plus one in the displayed list, so position 0 shows "No. 1".
        holder.userName.setText("No. " + (position + 1) + " " + contestResult.getUserNAME());
        holder.marks.setText("Marks " + contestResult.getMARKS());
    }

    @Override
    public int getItemCount() {
        return contestList.size();
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String query = constraint.toString().toLowerCase();
                List<ContestResult> filteredList;
                // An empty query yields the full list object itself, not a copy.
                if (constraint.length() == 0) {
                    filteredList = contestResultList;
                } else {
                    filteredList = getFilteredResults(query);
                }
                FilterResults results = new FilterResults();
                results.values = filteredList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs after performFiltering; notifyDataSetChanged redraws every row because the
                // whole list may have changed.
                contestList = (List<ContestResult>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Case-insensitive substring match: the caller has already lowercased the query, so "an" keeps
     * both "Dan" and "ANNA".
     */
    private List<ContestResult> getFilteredResults(String query) {
        List<ContestResult> filteredList = new ArrayList<>();
        for (ContestResult user : contestResultList) {
            if (user.getUserNAME().toLowerCase().contains(query))
                filteredList.add(user);
        }

        return filteredList;
    }

    private void readUserName(String id) {

    }

    /**
     * Looks up the two text views once per inflated row so binding only sets their text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView marks;
        private TextView userName;

        public ViewHolder(View view) {
            super(view);
            marks = view.findViewById(R.id.marks);
            userName = view.findViewById(R.id.userName);
        }
    }
}
