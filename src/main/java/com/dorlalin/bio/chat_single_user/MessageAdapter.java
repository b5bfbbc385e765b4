/*
 * Draws a conversation as bubbles. Each bound message's sender is compared with the signed-in
 * user's uid: a match is aligned to the end on green, and anything else to the start on grey.
 */
package com.dorlalin.bio.chat_single_user;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.dorlalin.bio.R;

import java.util.List;

/**
 * Chat bubbles: the signed-in user's own messages on the right, the other person's on the left.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    Context context;
    List<Chat> mChat;
    FirebaseUser firebaseUser;

    public MessageAdapter(Context context, List<Chat> mChat) {
        this.context = context;
        this.mChat = mChat;
        // Read once at construction. If no one is signed in, every message is drawn as the other
        // person's.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.chat_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Chat chat = mChat.get(position);
        // sender may be null; calling equals on the uid side then gives false instead of throwing.
        boolean mine = firebaseUser != null && firebaseUser.getUid().equals(chat.getSender());
        holder.show_message.setText(chat.getMessage());
        // Rows are recycled for both sides, so alignment and color are both set on every bind to
        // avoid carrying over the last row's look.
        holder.bubble.setGravity(mine ? Gravity.END : Gravity.START);
        holder.show_message.setBackgroundColor(mine ? Color.rgb(200, 230, 201) : Color.rgb(238, 238, 238));
    }

    @Override
    public int getItemCount() {
        return mChat.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout bubble;
        TextView show_message;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            bubble = itemView.findViewById(R.id.bubble);
            show_message = itemView.findViewById(R.id.show_message);
        }
    }
}
