/*
 * Lists a user's withdrawal requests, showing the amount in KES, when each was requested and its
 * status. Dates are stored as strings of epoch milliseconds and turned into text through Calendar
 * in the device's default time zone. A request that is not pending also shows when it was paid.
 */
package com.dorlalin.bio.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseUser;
import com.dorlalin.bio.R;
import com.dorlalin.bio.mbia.Withdrawal;

import java.util.Calendar;
import java.util.List;

public class WithdrawalAdapter extends RecyclerView.Adapter<WithdrawalAdapter.ViewHolder> {

    Activity context;
    List<Withdrawal> withdrawalList;
    FirebaseUser firebaseUser;

    public WithdrawalAdapter(List<Withdrawal> withdrawalList, Activity context, FirebaseUser firebaseUser) {
        this.withdrawalList = withdrawalList;
        this.context = context;
        this.firebaseUser = firebaseUser;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.withdrawal_layout, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each holder stays bound to its own position and is not reused for another row.
        holder.setIsRecyclable(false);
        Withdrawal withdrawal = withdrawalList.get(position);

        Calendar calendar = Calendar.getInstance();
        // requestDate must be a whole number of milliseconds in a string, or Long.parseLong
        // throws.
        calendar.setTimeInMillis(Long.parseLong(withdrawal.getRequestDate()));

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH runs from 0 to 11, so it indexes months directly, with 0 for January and
        // 2 for March.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        holder.amountTextView.setText("Total amount KES "+withdrawal.getWithdrawalAmount());
        String[] months = {"January","February","March","April","May","June","July","August","September","October","November","December"};

        // Hour and minute are printed as plain numbers with no padding, so 14:05 reads "14:5".
        holder.dateTextView.setText("Requested on "+months[month] +" "+day+", "+year+" at "+hour+":"+minute);

        // The status text must be exactly "Pending" to skip the paid date. Any other value needs
        // paidDate to parse as milliseconds.
        if (withdrawal.getTransactionStatus().equals("Pending")) {
            holder.statusTextView.setText(withdrawal.getTransactionStatus());
        } else {
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTimeInMillis(Long.parseLong(withdrawal.getPaidDate()));

            int year1 = calendar1.get(Calendar.YEAR);
            int month1 = calendar1.get(Calendar.MONTH);
            int day1 = calendar1.get(Calendar.DAY_OF_MONTH);
            int hour1 = calendar1.get(Calendar.HOUR_OF_DAY);
            int minute1 = calendar1.get(Calendar.MINUTE);

            // For example, status "Paid" with a paid time of March 4, 2021 at 9:30 reads "Paid on
            // March 4, 2021 at 9:30".
            holder.statusTextView.setText(withdrawal.getTransactionStatus() + " on " + months[month1] +" "+day1+", "+year1+" at "+hour1+":"+minute1);
        }
    }


    @Override
    public int getItemCount() {
        return withdrawalList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView dateTextView, statusTextView, amountTextView;
        public ViewHolder(View view) {
            super(view);

            statusTextView = view.findViewById(R.id.statusTextView);
            dateTextView = view.findViewById(R.id.requestedDate);
            amountTextView = view.findViewById(R.id.amountTextView);
        }
    }
}
