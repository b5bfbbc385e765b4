/*
 * Shows a quiz's review list: each question's number and text, the answer given and the correct
 * answer. The RecyclerView takes its row count from getItemCount, inflates answer_layout rows in
 * onCreateViewHolder and fills them in onBindViewHolder, which pairs questionList and answers by
 * position.
 */
package com.dorlalin.bio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlalin.bio.R;
import com.dorlalin.bio.quiz.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer review of a quiz: each question with the answer given (the choice at the same
 * index) and the right answer.
 */
public class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.ViewHolder> {

    private final Context context;
    private final List<Question> questionList;
    /**
     * Answer i belongs to question i. The list must hold at least as many entries as questionList,
     * since binding reads answers.get(position) for every question row.
     */
    private final ArrayList<String> answers;

    public AnswerAdapter(Context context, List<Question> questionList, ArrayList<String> answers) {
        this.context = context;
        this.questionList = questionList;
        this.answers = answers;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.answer_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Question question = questionList.get(position);
        // Numbering starts at 1, so position 0 shows as "1. " followed by the question text.
        holder.question.setText((position + 1) + ". " + question.getQuestion());
        holder.yourAnswer.setText("Your answer: " + answers.get(position));
        holder.rightAnswer.setText("Correct answer: " + question.getAnswer());
    }

    @Override
    public int getItemCount() {
        // The row count comes from the questions alone, so extra answers are never shown.
        return questionList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView question, yourAnswer, rightAnswer;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            question = itemView.findViewById(R.id.question);
            yourAnswer = itemView.findViewById(R.id.yourAnswer);
            rightAnswer = itemView.findViewById(R.id.rightAnswer);
        }
    }
}
