/*
 * Shows a list of ContestQuestions in a RecyclerView. Each row inflates results_layout, its holder
 * finds the three TextViews once, and binding writes a numbered question, the four lettered
 * choices on separate lines and the answer. The adapter keeps the list it was given rather than a
 * copy, and the list's size is the row count.
 */
package com.dorlalin.bio.quiz.contests.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlalin.bio.R;
import com.dorlalin.bio.quiz.contests.ContestQuestions;

import java.util.ArrayList;

/**
 * A contest's questions, each with its four choices and the right answer.
 */
public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ViewHolder> {

    private final Activity context;
    private final ArrayList<ContestQuestions> questionsList;

    public ResultsAdapter(Activity context, ArrayList<ContestQuestions> questionsList) {
        this.context = context;
        this.questionsList = questionsList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View view = LayoutInflater.from(context).inflate(R.layout.results_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ContestQuestions questions = questionsList.get(position);
        // Numbering starts at one: position 0 shows "1. " before the question text.
        holder.question.setText((position + 1) + ". " + questions.getContestQuestion());
        // The choices are joined with newlines, so one TextView shows four lines, "A. …" through
        // "D. …".
        holder.choices.setText("A. " + questions.getChoiceA() + "\nB. " + questions.getChoiceB()
                + "\nC. " + questions.getChoiceC() + "\nD. " + questions.getChoiceD());
        holder.answer.setText("Answer: " + questions.getContestAnswer());
    }

    @Override
    public int getItemCount() {
        return questionsList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView question, choices, answer;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            question = itemView.findViewById(R.id.question);
            choices = itemView.findViewById(R.id.choices);
            answer = itemView.findViewById(R.id.answer);
        }
    }
}
