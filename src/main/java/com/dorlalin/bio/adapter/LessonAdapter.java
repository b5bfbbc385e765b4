/*
 * Shows one card per lesson video and sets what a tap does. When paymentStatus is "Sawa", or the
 * lesson's price is not "Pay", a tap shows the interstitial ad if one is loaded and opens
 * VideoViewOldActivity with the whole lesson list and the chosen video. Otherwise
 * loadPaymentDetails keeps live listeners on the price settings and on this device's payment
 * record. Depending on that record, it rewires the tap to play the video, to confirm a pending
 * payment, or to open checkout through the Lipa helper. Holders are not recycled, so these
 * callbacks update the row they started from.
 */
package com.dorlalin.bio.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.androidstudy.daraja.Daraja;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.R;
import com.dorlalin.bio.VideoViewOldActivity;
import com.dorlalin.bio.mbia_nguru.Buyer;
import com.dorlalin.bio.mbia_nguru.Lipa;
import com.dorlalin.bio.model.Links;

import java.io.Serializable;
import java.util.List;

public class LessonAdapter extends RecyclerView.Adapter<LessonAdapter.ViewHolder> {

    private final List<Links> lessonList;
    private final Activity context;
    private final String folder;
    private final String subject;
    InterstitialAd interstitialAd;
    /**
     * Expected to be "1" to "4". It picks which title prefix is stripped and is passed on to the
     * player.
     */
    private String level;
    private String baseUriVideo;
    /**
     * The value "Sawa" makes every lesson open without payment. Any other value lets each lesson's
     * own videoPrice decide.
     */
    private String paymentStatus;
    private Daraja daraja;

    public LessonAdapter(Activity context, List<Links> lessonList, String subject, String folder,
                         InterstitialAd interstitialAd,String level,String baseUriVideo, Daraja daraja, String paymentStatus) {
        this.lessonList = lessonList;
        this.context = context;
        this.folder = folder;
        this.subject = subject;
        this.interstitialAd = interstitialAd;
        this.level = level;
        this.baseUriVideo = baseUriVideo;
        this.daraja = daraja;
        this.paymentStatus = paymentStatus;
    }

    @NonNull
    @Override
    public LessonAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lesson_layout, parent, false);

        return new LessonAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LessonAdapter.ViewHolder holder, int position) {

        // Every click handler set for this row uses this same Links object, including the handlers
        // set later by database callbacks.
        Links links = lessonList.get(position);
        //we use this so avoid duplicate or repeated video calls
        holder.setIsRecyclable(false);
        // One dialog per bound row, handed to the Lipa payment calls below.
        ProgressDialog progressDialog = new ProgressDialog(context);

        holder.descriptionTxtView.setText(links.getNames());

        String title = (links.getNames()).replace(".mp4", " ");

        //A simple way of getting the width and height of the user's screen and layouts...
        DisplayMetrics realMetrics = new DisplayMetrics();
        // The thumbnail is then fixed to a fifth of the screen height and a quarter of its width.
        context.getWindowManager().getDefaultDisplay().getMetrics(realMetrics);

        //display image
        Glide.with(context).load(links.getImgUrl()).into(holder.imageView);

        holder.imageView.setMinimumHeight(realMetrics.heightPixels / 5);
        holder.imageView.setMaxHeight(realMetrics.heightPixels / 5);
        holder.imageView.setMinimumWidth(realMetrics.widthPixels / 4);
        holder.imageView.setMaxWidth(realMetrics.widthPixels / 4);

        Lipa lipaDialog = new Lipa();

        // To build the display title, ".mp4" becomes a space, the level's prefix is replaced by a
        // space, and the first four characters are dropped. For example, "Form 1 Biology lesson 3
        // Cells.mp4" at level "1" becomes "  3 Cells " and then "Cells ". A name that leaves fewer
        // than four characters makes substring throw. A level outside "1" to "4" leaves the title
        // text unset.
        switch (level) {
            case "1":
                holder.titleTxtView.setText(title.replace("Form 1 Biology lesson"," ").substring(4));
                break;
            case "2":
                holder.titleTxtView.setText(title.replace("Form 2 Biology lesson"," ").substring(4));
                break;
            case "3":
                holder.titleTxtView.setText(title.replace("Form 3 Biology lesson"," ").substring(4));
                break;
            case "4":
                holder.titleTxtView.setText(title.replace("Form 4 Biology lesson"," ").substring(4));
                break;
            default:
                break;
        }

        if(paymentStatus.equals("Sawa")){

            //then no payment will be required by any user , toll or premium and so on, everyone gets
            //the same privileges
            holder.payBtn.setVisibility(View.INVISIBLE);

            // The lesson list travels as one Serializable in the "BundleUrl" bundle, so the list
            // given to the constructor must be a Serializable implementation such as ArrayList, or
            // the cast fails when the card is tapped. The other extras identify the chosen video
            // and pass the adapter's settings on.
            holder.itemView.setOnClickListener(v -> {

                if (interstitialAd != null){
                    interstitialAd.show(context);
                }

                Intent intent = new Intent(context, VideoViewOldActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("UrlList", (Serializable) lessonList);
                intent.putExtra("BundleUrl", bundle);

                intent.putExtra("videoUri", links.getLink());

                intent.putExtra("title", links.getNames());
                intent.putExtra("folder", folder);
                intent.putExtra("subject", subject);
                intent.putExtra("paymentStatus",paymentStatus);
                intent.putExtra("description", links.getNames());
                intent.putExtra("level", level);
                intent.putExtra("baseUriVideo",baseUriVideo);



                context.startActivity(intent);

            });

        }else{

            // Only the exact value "Pay" starts the payment path. The record key replaces every
            // "." with "_" because Firebase keys cannot contain dots, so "Cells.mp4" becomes
            // "Cells_mp4" under the VideoPayments node.
            if (links.getVideoPrice().equals("Pay")){

                //then proceed with payment process...
                loadPaymentDetails(holder, links.getNames().replace(".","_"),context,"VideoPayments",progressDialog,holder.payTextView,links);


            }else{

                // Free lesson: the same launch as the "Sawa" branch, including the ad.
                holder.payBtn.setVisibility(View.INVISIBLE);

                holder.itemView.setOnClickListener(v -> {

                    if (interstitialAd != null){
                        interstitialAd.show(context);
                    }

                    Intent intent = new Intent(context, VideoViewOldActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("UrlList", (Serializable) lessonList);
                    intent.putExtra("BundleUrl", bundle);

                   intent.putExtra("videoUri", links.getLink());

                    intent.putExtra("title", links.getNames());
                    intent.putExtra("folder", folder);
                    intent.putExtra("subject", subject);
                    intent.putExtra("paymentStatus",paymentStatus);
                    intent.putExtra("description", links.getNames());
                    intent.putExtra("level", level);
                    intent.putExtra("baseUriVideo",baseUriVideo);



                    context.startActivity(intent);

                });

            }

        }


    }

    @Override
    public int getItemCount() {
        return lessonList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView  titleTxtView,descriptionTxtView;
        private final ImageView imageView;
        private final ImageButton imageButton;
        private final CardView  payBtn;
        private final TextView payTextView;

        public ViewHolder(View view) {
            super(view);
            titleTxtView = view.findViewById(R.id.video_title);
            descriptionTxtView = view.findViewById(R.id.video_description);
            imageView = view.findViewById(R.id.video_lesson);

            imageButton = (ImageButton) view.findViewById(R.id.play_button);
            // payBtn is hidden when a lesson is free or bought. payTextView holds the state label
            // that loadPaymentDetails reads back.
            payBtn = view.findViewById(R.id.payBtn);

            payTextView = view.findViewById(R.id.payTextView);
        }
    }

    /**
     * Uses persistent listeners, not single reads. Whenever PriceData changes, the prices and
     * codes are read again and a listener is registered on the device's payment record. Whenever
     * that record changes, the row's tap action is replaced. Payment names the node under
     * Payments, and videoName must already be a valid Firebase key.
     */
    public void loadPaymentDetails(ViewHolder holder, String videoName, Context context, String Payment, ProgressDialog progressDialog, TextView payTextView, Links links) {

        FirebaseDatabase firebaseDatabase2 = FirebaseDatabase.getInstance();
        DatabaseReference reference2 = firebaseDatabase2.getReference("PriceData");
        reference2.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot3) {

                Lipa paymentClass = new Lipa();

                // Each of these PriceData children must exist, since toString is called on the
                // value directly. The prices stay strings and are passed to Lipa unchanged.
                String tillNumber = snapshot3.child("tillNumber").getValue().toString();
                String shortCode = snapshot3.child("shortCode").getValue().toString();
                String videoPrice = snapshot3.child("videoPrice").getValue().toString();
                String pdfPrice = snapshot3.child("pdfPrice").getValue().toString();
                String contestPrice = snapshot3.child("contestPrice").getValue().toString();
                String passKey = snapshot3.child("passKey").getValue().toString();
                String testQuizPrice = snapshot3.child("testQuizPrice").getValue().toString();

                // Purchases are stored per device: the record path ends with the Android ID, so a
                // payment made on one device is not found from another.
                @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);


                FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                DatabaseReference reference = firebaseDatabase.getReference("Payments").child(Payment).child(videoName).child(androidId);
                reference.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {

                        Lipa lipa = new Lipa();

                        // When a buyer record exists, a paid value of "Yes" unlocks the video. Any
                        // other value is treated as not yet verified.
                        if (snapshot.exists()) {

                            Buyer buyer = snapshot.getValue(Buyer.class);

                            if (buyer.getPaid().equals("Yes")) {

                                // The label and the hidden pay button mark the row as bought.
                                // Unlike the free paths, this launch does not show the
                                // interstitial ad.
                                payTextView.setText("Bought");

                                holder.payBtn.setVisibility(View.INVISIBLE);

                                holder.itemView.setOnClickListener(v -> {

                                    Intent intent = new Intent(context, VideoViewOldActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("UrlList", (Serializable) lessonList);
                                    intent.putExtra("BundleUrl", bundle);

                                    intent.putExtra("videoUri", links.getLink());

                                    intent.putExtra("title", links.getNames());
                                    intent.putExtra("folder", folder);
                                    intent.putExtra("subject", subject);
                                    intent.putExtra("paymentStatus", paymentStatus);
                                    intent.putExtra("description", links.getNames());
                                    intent.putExtra("level",level);
                                    intent.putExtra("baseUriVideo",baseUriVideo);

                                    context.startActivity(intent);

                                });

                            } else {

                                //payment not verified yet, but the label already shows "Bought":
                                //don't send the user to pay again

                                if (holder.payTextView.getText().toString().equals("Bought")) {

                                    // A "Bought" label left by an earlier callback for this row
                                    // keeps the video playable even though the record is not
                                    // marked paid.
                                    holder.itemView.setOnClickListener(v -> {

                                        Intent intent = new Intent(context, VideoViewOldActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("UrlList", (Serializable) lessonList);
                                        intent.putExtra("BundleUrl", bundle);

                                        intent.putExtra("videoUri", links.getLink());

                                        intent.putExtra("title", links.getNames());
                                        intent.putExtra("folder", folder);
                                        intent.putExtra("subject", subject);
                                        intent.putExtra("paymentStatus", paymentStatus);
                                        intent.putExtra("description", links.getNames());
                                        intent.putExtra("level",level);
                                        intent.putExtra("baseUriVideo",baseUriVideo);

                                        context.startActivity(intent);

                                    });

                                } else {

                                    // Otherwise the tap asks Lipa to check the payment using the
                                    // shortcode and pass key read from PriceData, and passes along
                                    // the pay label and button.
                                    holder.payTextView.setText("Confirm Payments");

                                    holder.itemView.setOnClickListener(view -> {

                                        lipa.checkPayments(shortCode, passKey, links.getNames().replace(".", "_"), context, Payment, progressDialog, payTextView, holder.payBtn);

                                    });
                                }

                            }

                        } else {

                            //no payment record yet, offer checkout

                            holder.itemView.setOnClickListener(view -> {

                                // With no record yet, the tap opens Lipa's checkout. It passes the
                                // current videoPrice, the shortcode, till number and pass key from
                                // PriceData, the lesson's dot-free name and the Payment node name.
                                lipa.showCheckoutDialog(daraja, videoPrice, context, progressDialog, shortCode, tillNumber, passKey, "Buy " + links.getNames(), "http://media.example/", "Biology App", links.getNames().replace(".", "_"), Payment, payTextView);


                            });

                        }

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
