/*
 * Lists the school forms as cards, each with a title, an image area sized to the screen and an
 * icon chosen by position, and opens the topic screen for the form that is tapped.
 */
package com.dorlalin.bio.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlalin.bio.R;
import com.dorlalin.bio.TopicActivity;
import com.dorlalin.bio.model.Form;

import java.util.List;

public class FormAdapter extends RecyclerView.Adapter<FormAdapter.ViewHolder> {

    private final List<Form> formList;
    private final Activity context;

    public FormAdapter(Activity context, List<Form> formList) {
        this.formList = formList;
        this.context = context;

    }

    @NonNull
    @Override
    public FormAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so the card's layout_ attributes are
        // applied and RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_layout, parent, false);

        return new FormAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FormAdapter.ViewHolder holder, int position) {

        Form form = formList.get(position);
        // A form title of "2" makes the card read "Form 2".
        holder.titleTxtView.setText("Form " + form.getFormTitle());

        //A simple way of getting the width and height of the user's screen and layouts...
        DisplayMetrics realMetrics = new DisplayMetrics();
        // Screen size is read on every bind from the Activity's default display. The image area is
        // then fixed to half the width and a seventh of the height. On a 1080 by 2340 screen that
        // is 540 by 334 pixels, because integer division drops the remainder.
        context.getWindowManager().getDefaultDisplay().getMetrics(realMetrics);
        int deviceWidth = realMetrics.widthPixels;  //mobile device width
        int deviceHeight = realMetrics.heightPixels; //mobile device height

        holder.imageView.setMaxWidth(deviceWidth/2);  //image view width
        holder.imageView.setMinimumWidth(deviceWidth/2); //image view width
        holder.imageView.setMaxHeight(deviceHeight/7); //image view height
        holder.imageView.setMinimumHeight(deviceHeight/7); //image view height


        // Icons f1 to f4 belong to the first four positions only. A later position leaves the icon
        // as it already is, which for a reused holder is the icon it showed before.
        switch (position) {
            case 0:
                holder.imageIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.f1));
                break;
            case 1:
                holder.imageIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.f2));
                break;
            case 2:
                holder.imageIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.f3));
                break;
            case 3:
                holder.imageIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.f4));
                break;
            default:
                break;
        }


        // The extra carries the raw form title, without the "Form " prefix shown in the label.
        holder.itemView.setOnClickListener(v -> {

            Intent intent = new Intent(context, TopicActivity.class);
            intent.putExtra("form", form.getFormTitle());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return formList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView  titleTxtView;
        private final ImageView imageView;
        private final ImageView imageIcon;

        public ViewHolder(View view) {
            super(view);

            titleTxtView = view.findViewById(R.id.formTextView);

            imageView = view.findViewById(R.id.formImageView);

            imageIcon = view.findViewById(R.id.imageViewIcon);
        }
    }
}
