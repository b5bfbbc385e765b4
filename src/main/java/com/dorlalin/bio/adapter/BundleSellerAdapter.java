/*
 * Lists a seller's own bundles in a RecyclerView and lets a text filter narrow the list. Each bind
 * fills a row from its Bundle and formats the upload age. It then starts two one-shot Realtime
 * Database reads, one for the seller's profile name and one counting the bundle's items, and these
 * write into the holder when they return. The adapter keeps two list references: bundles is the
 * full list that every search scans, and bundleList is the list on screen, which publishResults
 * replaces. A separate cart dialog path, showDialogD with loadCartItems, keeps a live listener on
 * a Cart node and fills a nested CartAdapter along with a summed price.
 */
package com.dorlalin.bio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.EditBundleActivity;
import com.dorlalin.bio.PreviewBundleActivity;
import com.dorlalin.bio.R;
import com.dorlalin.bio.Riha;
import com.dorlalin.bio.model.Bundle;
import com.dorlalin.bio.model.BundleMedia;
import com.dorlalin.bio.model.Cart;
import com.dorlalin.bio.model.Profile;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class BundleSellerAdapter extends RecyclerView.Adapter<BundleSellerAdapter.ViewHolder> implements Filterable {

    /**
     * The rows on screen. It starts as the constructor's list and is replaced with filter results
     * in publishResults, so adapter positions index into this list.
     */
    List<Bundle> bundleList;
    Activity context;
    private FirebaseUser firebaseUser;
    /**
     * The full, unfiltered list. It is the same object as bundleList until the first filter result
     * is published.
     */
    private List<Bundle> bundles;
    /**
     * Scratch counter shared by every loadBundleItems callback. Each callback resets it before
     * counting and reads it only inside that callback.
     */
    int items;
    /**
     * Running cart total for the dialog. It is reset to 0 on each cart snapshot before the amounts
     * are summed again.
     */
    double cartPrice=0;

    double sumRating;

    /**
     * Stores one list as both the shown list and the full list. The user is needed only by the
     * cart paths, which build database paths from its uid.
     */
    public BundleSellerAdapter(Activity context,ArrayList<Bundle> bundleList, FirebaseUser user){
        this.bundleList=bundleList;
        this.context=context;
        this.bundles = bundleList;
        this.firebaseUser=user;
    }

    @NonNull
    @Override
    public BundleSellerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(this.context).inflate(R.layout.bundle_seller_layout,null);
        return new BundleSellerAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BundleSellerAdapter.ViewHolder holder, int position) {
        // Marks the holder non-recyclable, so its views are not rebound to another bundle while
        // the database callbacks started below are still pending.
        holder.setIsRecyclable(false);
        Bundle item=bundleList.get(position);
        String dls = item.getBundleDownloads()+ " sold";
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Sizes each row from the window's display: the icon gets a quarter of the screen height,
        // and the name and icon get half the width. For example, 1080×2400 px gives a width of 540
        // px and a height of 600 px.
        Objects.requireNonNull(context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        int widthIm = width/2;
        int heightIn = height/4;

        holder.doc_icon.setMaxHeight(heightIn);
        holder.doc_icon.setMinimumHeight(heightIn);
        holder.itemName.setMaxWidth(widthIm);
        holder.itemName.setMinWidth(widthIm);
        // The upload date is stored as epoch milliseconds in a String, and a non-numeric value
        // throws NumberFormatException here. The elapsed milliseconds drive the age label below.
        long dDif = new Date().getTime() - (Long.parseLong(item.getBundleUploadDate()));
        // Uses the first unit whose count is still under its limit. For example, 90 minutes is
        // 5400 seconds (not under 60) and 90 minutes (not under 60), then 1 hour (under 24), so
        // the label reads "1 hours ago".
        if(TimeUnit.SECONDS.convert(dDif, TimeUnit.MILLISECONDS)<60){
            holder.dateUploaded.setText(TimeUnit.SECONDS.convert(dDif, TimeUnit.MILLISECONDS)+" seconds ago");
        }else if(TimeUnit.MINUTES.convert(dDif, TimeUnit.MILLISECONDS)<60){
            holder.dateUploaded.setText(TimeUnit.MINUTES.convert(dDif, TimeUnit.MILLISECONDS)+" minutes ago");
        }else if(TimeUnit.HOURS.convert(dDif, TimeUnit.MILLISECONDS)<24){
            holder.dateUploaded.setText(TimeUnit.HOURS.convert(dDif, TimeUnit.MILLISECONDS)+" hours ago");
        }else if(TimeUnit.DAYS.convert(dDif, TimeUnit.MILLISECONDS)<30){
            // This branch is reached only after at least 24 hours have passed, so the day count is
            // at least 1. The check separates a single day from larger counts.
            if(TimeUnit.DAYS.convert(dDif, TimeUnit.MILLISECONDS)>1){
                holder.dateUploaded.setText(TimeUnit.DAYS.convert(dDif, TimeUnit.MILLISECONDS)+" days ago");
            }else{
                holder.dateUploaded.setText(TimeUnit.DAYS.convert(dDif, TimeUnit.MILLISECONDS)+" day ago");
            }
        }else if(TimeUnit.DAYS.convert(dDif, TimeUnit.MILLISECONDS)>30 && TimeUnit.DAYS.convert(dDif, TimeUnit.MILLISECONDS)<365){
            // Months and years are whole-number divisions of the day count. For example, 75 days
            // gives "2 months ago" and 800 days gives "2 years ago".
            holder.dateUploaded.setText(TimeUnit.DAYS.convert(dDif, TimeUnit.MILLISECONDS)/30+" months ago");
        }else if(TimeUnit.DAYS.convert(dDif, TimeUnit.MILLISECONDS)>365){
            holder.dateUploaded.setText(TimeUnit.DAYS.convert(dDif, TimeUnit.MILLISECONDS)/365+" years ago");
        }else{
            holder.dateUploaded.setText("Moments ago");
        }

        holder.doc_icon.setMaxWidth(widthIm);
        holder.doc_icon.setMinimumWidth(widthIm);

        holder.itemName.setText(item.getBundleName());
        holder.itemAmount.setText("KES "+item.getBundlePrice());

        // Only a status of exactly "Available" gets the edit button and the row click. Any other
        // status hides the button, shows "Removed" and sets no row click. A null status throws
        // here.
        if(item.getBundleStatus().equals("Available")){
            holder.itemType.setText(item.getBundleType());
            holder.addCheckOut.setOnClickListener(v -> {
                Intent intent = new Intent(context, EditBundleActivity.class);
                intent.putExtra("bundleId",item.getBundleId());
                context.startActivity(intent);
            });
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, PreviewBundleActivity.class);
                // The preview screen receives the bundle id under the "mediaId" key.
                intent.putExtra("mediaId",item.getBundleId());
                context.startActivity(intent);
            });
        }else{
            holder.addCheckOut.setVisibility(View.GONE);
            holder.itemType.setText("Removed");
        }
        holder.itemViews.setText(item.getBundleViews() + " views");
        holder.itemDownloads.setText(dls);
        // Both database reads are asynchronous, so the seller name and item count appear after the
        // rest of the row is filled.
        loadSellerProfile(item,holder,context);
        // Any exception from the image load is swallowed, leaving the icon as inflated.
        try {
            Glide.with(context).load(item.getBundlePreview()).into(holder.doc_icon);
        }catch (Exception w){

        }
        loadBundleItems(item,holder);
    }

    /**
     * Reads the seller's profile once per bind. A missing profile leaves the text as it was. A
     * "Verified" userActive adds a check mark.
     */
    private void loadSellerProfile(Bundle item,ViewHolder holder,Context context) {
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("profiles").child(item.getSellerId());
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()){
                    Profile user = snapshot.getValue(Profile.class);
                    if(Objects.requireNonNull(user).getUserActive().equals("Verified")){
                        holder.sellText.setText(Objects.requireNonNull(user).getUserName()+" ✔");
                    }else{
                        holder.sellText.setText(Objects.requireNonNull(user).getUserName());
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Builds the cart dialog: a vertical list, count and total labels, and two buttons.
     * loadCartItems receives the dialog so its callbacks can dismiss it when the cart node is
     * missing or empty.
     */
    private void showDialogD(String mediaId) {

        View dialogView=LayoutInflater.from(context).inflate(R.layout.cart_whole,null);
        RecyclerView recyclerView = dialogView.findViewById(R.id.checkout_recyclerview);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        TextView size=dialogView.findViewById(R.id.number_of_items);
        TextView cartCost=dialogView.findViewById(R.id.amount_price);
        CardView continueShopping=dialogView.findViewById(R.id.continue_shopping);
        CardView checkOut=dialogView.findViewById(R.id.checkout);


        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setView(dialogView);
        AlertDialog dialogS = builder.create();
        loadCartItems(mediaId,firebaseUser,recyclerView,cartCost,size,dialogS);
        // Any exception from showing the dialog is swallowed, and the dialog then stays unshown.
        try{
            dialogS.show();
        }catch (Exception s){

        }

        // Checkout closes the dialog and then opens the Riha activity; continue shopping only
        // closes the dialog.
        checkOut.setOnClickListener(v -> {
            dialogS.dismiss();
            Intent intent = new Intent(context, Riha.class);
            context.startActivity(intent);
        });
        continueShopping.setOnClickListener(v -> dialogS.dismiss());
    }

    /**
     * Sums and lists the entries under Cart/<mediaId>. addValueEventListener stays attached,
     * unlike the one-shot reads, so every later change to that node rebuilds the list, recomputes
     * cartPrice and replaces the nested CartAdapter. For example, two entries with mediaAmount
     * 10.5 and 4.25 give "KES 14.75" and "2 items". DecimalFormat "#.##" drops trailing zeros, so
     * a total of 14.5 shows as "KES 14.5".
     */
    private void loadCartItems(String mediaId, FirebaseUser firebaseUser, RecyclerView recyclerView, TextView cartCost, TextView size, AlertDialog dialog) {
        DatabaseReference mediaRef = FirebaseDatabase.getInstance().getReference("Cart").child(mediaId);
        ArrayList<Cart> cartArrayList = new ArrayList<Cart>();
        mediaRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Clearing the list and total first stops a repeat snapshot from adding onto the
                // previous sum.
                cartArrayList.clear();
                cartPrice=0;
                if(snapshot.exists()) {
                    for (DataSnapshot dataSnapshotC : snapshot.getChildren()) {
                        Cart cart = dataSnapshotC.getValue(Cart.class);
                        cartArrayList.add(cart);
                        // Each child must deserialize to a non-null Cart whose mediaAmount parses
                        // as a double; otherwise this line throws.
                        cartPrice += Double.parseDouble(Objects.requireNonNull(cart).getMediaAmount());
                    }
                    DecimalFormat decimalFormat = new DecimalFormat("#.##");
                    cartCost.setText("KES "+ decimalFormat.format(cartPrice));
                    size.setText(cartArrayList.size()+" items");
                    CartAdapter orderAdapter=new CartAdapter(cartArrayList,context,firebaseUser);
                    recyclerView.setAdapter(orderAdapter);
                }else{
                    // A missing node closes the dialog and resets both labels to zero.
                    dialog.dismiss();
                    cartCost.setText("KES 0.00");
                    size.setText("0");
                }
                // A node that exists but has no children also leaves the list empty, so the dialog
                // closes in that case too.
                if(cartArrayList.size()==0){
                    dialog.dismiss();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }
    /**
     * Reads the whole BundleItem node once per bind and counts the entries whose bundle id
     * matches this row.
     */
    private void loadBundleItems(Bundle item,ViewHolder holder) {
        DatabaseReference mediaRef = FirebaseDatabase.getInstance().getReference("BundleItem");
        mediaRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The counter is shared across rows, so it is reset before each count.
                items = 0;
                if(snapshot.exists()) {
                    for (DataSnapshot dataSnapshotC : snapshot.getChildren()) {
                        BundleMedia bundleItem = dataSnapshotC.getValue(BundleMedia.class);
                        // Every child under BundleItem must deserialize to a BundleMedia with a
                        // non-null bundle id, or the loop throws.
                        if(Objects.requireNonNull(bundleItem).getBundleId().equals(item.getBundleId())){
                            items++;
                        }
                    }
                    // A count of zero leaves docRating with the text it already had. Three
                    // matching children show "3 items".
                    if(items>0){
                        holder.docRating.setText(items+" items");
                    }
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Deletes Cart/<uid>/<cartId> for the given user, which must be non-null. The removal is not
     * awaited, and its result is not checked.
     */
    private void removeFromCart(String cartId,FirebaseUser firebaseUser) {
        DatabaseReference cartRef = FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid()).child(cartId);
        cartRef.removeValue();
    }

    @Override
    public int getItemCount() {
        // Counts the shown list, so after filtering the RecyclerView sees only the matches.
        return bundleList.size();
    }

    /**
     * Matches the term against the name, seller name and description joined with spaces, so one
     * term can span fields. For example, "rose john" matches a bundle named Rose sold by John.
     */
    private List<Bundle> getFilteredResults(String searchTerm) {
        List<Bundle> filteredDocuments = new ArrayList<>();
        // search the full list so that widening the query brings items back
        for (Bundle bundle : bundles) {
            String title = bundle.getBundleName();
            String sellingName = bundle.getBundleSellerName();
            String description = bundle.getBundleDescription();
            if ((title + " " + sellingName + " " + description).toLowerCase().contains(searchTerm)) {
                filteredDocuments.add(bundle);
            }
        }
        return filteredDocuments;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs this off the UI thread and then calls publishResults on the UI
                // thread.
                List<Bundle> searchResults;
                // An empty query returns the full list without scanning it.
                if (constraint.length() == 0) {
                    searchResults = bundles;
                } else {
                    // Lowercasing both the term and the joined text makes the match
                    // case-insensitive.
                    String searchTerm = constraint.toString().toLowerCase();
                    searchResults = getFilteredResults(searchTerm);
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = searchResults;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces only the shown list and leaves bundles untouched. notifyDataSetChanged
                // rebinds every row, which reruns both database reads for each row.
                bundleList = (List<Bundle>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up the row's views once per inflated row; onBindViewHolder and the database callbacks
     * fill them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView doc_icon;
        TextView itemName,itemType,itemAmount;
        TextView itemViews,itemDownloads,sellText,dateUploaded;
        ImageView addCheckOut,viewImage;
        TextView docRating;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            itemName=itemView.findViewById(R.id.mediaTitle);
            itemType=itemView.findViewById(R.id.media_type);
            itemAmount=itemView.findViewById(R.id.amount);
            itemViews=itemView.findViewById(R.id.views_number);
            itemDownloads=itemView.findViewById(R.id.sales_number);
            sellText=itemView.findViewById(R.id.sellText);
            dateUploaded=itemView.findViewById(R.id.dateUploaded);
            doc_icon=itemView.findViewById(R.id.media_icon);

            addCheckOut=itemView.findViewById(R.id.checkOutBtn);
            viewImage=itemView.findViewById(R.id.viewImage);

            docRating=itemView.findViewById(R.id.mediaRating);
        }
    }
}
