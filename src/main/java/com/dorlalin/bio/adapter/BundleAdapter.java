/*
 * Lists bundles for sale in a RecyclerView, filling each row from the Bundle and from Firebase
 * Realtime Database reads, including a relative upload age. Each bind picks a row mode from the
 * signed-in user. The seller gets a preview link. A buyer of a priced bundle gets live cart and
 * sales listeners that switch the row between an add-to-cart box and a bought state. A signed-out
 * user is sent to login from the box. Ticking the box writes a Cart entry and opens a dialog whose
 * live listener totals the whole cart until it is dismissed, while filtering swaps the shown list
 * for matches from the full list kept at construction.
 */
package com.dorlalin.bio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.ActivityLogin;
import com.dorlalin.bio.Ngure;
import com.dorlalin.bio.PreviewBundleActivity;
import com.dorlalin.bio.R;
import com.dorlalin.bio.Riha;
import com.dorlalin.bio.model.Bundle;
import com.dorlalin.bio.model.BundleMedia;
import com.dorlalin.bio.model.Cart;
import com.dorlalin.bio.model.MediaDownload;
import com.dorlalin.bio.model.Profile;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class BundleAdapter extends RecyclerView.Adapter<BundleAdapter.ViewHolder> implements Filterable {
    /**
     * The list that is shown and counted; it starts as the constructor's list and is replaced by
     * each published filter result.
     */
    List<Bundle> bundleList;
    /**
     * The full list, never reassigned, so filtering always searches every bundle, and an empty
     * query hands this same list back.
     */
    private List<Bundle> bundles;
    /**
     * Holds the rows' live Firebase listeners under keys built from a prefix and the bundle id.
     */
    private final RowListeners rowListeners;
    Activity context;
    /**
     * cartPrice is the running cart total that the dialog's listener rebuilds from zero on each
     * change; the dialog's TextView parameters share this name, so the field is reached through
     * BundleAdapter.this.
     */
    double cartPrice = 0.0, sumRating;
    boolean bought = false;
    /**
     * Scratch counter shared by every row's item count; each callback zeroes it and finishes its
     * loop before showing the result, so one row's count does not carry into another.
     */
    int items;
    /**
     * Set by the constructor but overwritten with the current FirebaseAuth user on each bind and
     * payment lookup; the cart dialog hands this field to CartAdapter.
     */
    private FirebaseUser firebaseUser;

    /**
     * bundleList and bundles start as the same list object and stay one list until a filter
     * publishes.
     */
    public BundleAdapter(Activity context, ArrayList<Bundle> mediaList, FirebaseUser firebaseUser) {
        this.bundleList = mediaList;
        this.context = context;
        this.bundles = mediaList;
        this.firebaseUser = firebaseUser;
        // The rows' live listeners go when the screen is destroyed.
        this.rowListeners = new RowListeners(context);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Only the row listeners go here; the cart dialog's listener is removed when that dialog
        // is dismissed.
        rowListeners.removeAll();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.bundle_layout, null);
        return new ViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each bind starts Firebase reads, and a cart listener kept by the adapter, that write into
        // this holder. Turning off recycling keeps a reused holder from getting updates meant for a row it
        // showed earlier.
        holder.setIsRecyclable(false);
        // position indexes the filtered list, so it matches getItemCount.
        Bundle bundle = bundleList.get(position);
        String itemSold = bundle.getBundleDownloads() + " sold";

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Objects.requireNonNull(context);
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Sizes follow the screen: on a 1080 by 2340 display the icon is held at 585 px high and
        // 540 px wide, and the title at 540 px wide.
        int height = displayMetrics.heightPixels, width = displayMetrics.widthPixels;

        holder.doc_icon.setMaxHeight(height / 4);
        holder.doc_icon.setMinimumHeight(height / 4);
        holder.itemName.setMaxWidth(width / 2);
        holder.itemName.setMinWidth(width / 2);

        // Relative time since upload
        Date currentDate = new Date();
        // The upload date is stored as a string of epoch milliseconds; a value that is not a whole
        // number throws NumberFormatException and the bind fails.
        Date uploadDate = new Date(Long.parseLong(bundle.getBundleUploadDate()));
        long diff = currentDate.getTime() - uploadDate.getTime();
        // Each branch truncates to its unit: a 90,000 ms difference gives 90 seconds, fails the
        // first test, and shows 1 minutes ago. An upload time ahead of the device clock gives a
        // negative difference that also lands in the first branch.
        long second = TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);

        if (second < 60) {
            holder.dateUploaded.setText(TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS) + " seconds ago");
        } else if (TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS) < 60) {
            holder.dateUploaded.setText(TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS) + " minutes ago");
        } else if (TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS) < 24) {
            holder.dateUploaded.setText(TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS) + " hours ago");
        } else if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) < 30) {
            // Hours under 24 were caught above, so days here are at least 1: exactly 1 shows day,
            // and 2 to 29 show days.
            if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) > 1) {
                holder.dateUploaded.setText(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + " days ago");
            } else {
                holder.dateUploaded.setText(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + " day ago");
            }
        } else if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) >= 30 && TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) < 365) {
            // Months are 30-day blocks: 45 days shows 1 months ago.
            holder.dateUploaded.setText((TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) / 30) + " months ago");
        } else if (TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) >= 365) {
            // Years are 365-day blocks: 800 days shows 2 years ago.
            holder.dateUploaded.setText((TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) / 365) + " years ago");
        } else {
            holder.dateUploaded.setText("Moments ago");
        }

        holder.doc_icon.setMaxWidth(width / 2);
        holder.doc_icon.setMinimumWidth(width / 2);
        holder.itemName.setText(bundle.getBundleName());
        holder.itemAmount.setText("KES " + bundle.getBundlePrice());
        holder.itemType.setText("Bundle");
        holder.itemViews.setText(bundle.getBundleViews() + " views");
        holder.itemDownloads.setText(itemSold);

        loadSellerProfile(bundle, holder, context);

        // Any exception from starting the Glide load is dropped, leaving the icon as it was.
        try {
            Glide.with(context).load(bundle.getBundlePreview()).into(holder.doc_icon);
        } catch (Exception ignored) {
        }
        // Multiplying by grey 123 scales each colour channel by 123/255, about 0.48, so the
        // preview shows at roughly half brightness.
        holder.doc_icon.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);

        // The current user is read again here, so a sign-in or sign-out after the adapter was
        // built shows on the next bind.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            // The seller's own bundle cannot be carted; the box is hidden and the row opens the
            // preview.
            if (firebaseUser.getUid().equals(bundle.getSellerId())) {
                holder.addCheckOut.setVisibility(View.INVISIBLE);
                holder.viewImage.setVisibility(View.VISIBLE);

                holder.itemView.setOnClickListener(v -> {
                    Intent intent = new Intent(context, PreviewBundleActivity.class);
                    intent.putExtra("mediaId", bundle.getBundleId());
                    context.startActivity(intent);
                });
            } else if (firebaseUser != null) {
                // The price string must parse as an int, so a decimal price such as 99.5 throws
                // here. Only priced bundles get the sales and cart listeners, and those listeners
                // supply the row's click and box handlers.
                if (Integer.parseInt(bundle.getBundlePrice()) > 0) {
                    loadPaymentDetails(holder, bundle);
                    loadCart(firebaseUser.getUid(), bundle.getBundleId(), holder);
                } else {
                    // A free bundle's row gets a click listener that does nothing, and its box
                    // gets no handler at all.
                    holder.itemView.setOnClickListener(v -> {
                    });
                }

            }
        } else {
            holder.addCheckOut.setOnClickListener(v -> {
                Intent intent = new Intent(context, ActivityLogin.class);
                // NEW_TASK with CLEAR_TASK clears the current task, so going back from login does
                // not return to this list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            });
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, PreviewBundleActivity.class);
                intent.putExtra("mediaId", bundle.getBundleId());
                context.startActivity(intent);
            });
        }

        // Runs for every row, whatever the user state.
        loadBundleItems(bundle, holder);

    }

    private void loadCart(String uid, String bundleId, ViewHolder holder) {
        // This is a persistent listener, so the box follows the cart entry live, including
        // removals made from the cart dialog. Rows are not recycled, so a rebind gets a new
        // holder; the adapter keeps one listener per bundle and takes the previous off.
        DatabaseReference cartRef = FirebaseDatabase.getInstance().getReference("Cart").child(uid).child(bundleId);
        // The Cart prefix keeps this listener apart from the Sales listener that
        // loadPaymentDetails keeps under the same bundle id.
        rowListeners.keep("Cart " + bundleId, cartRef, cartRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // setChecked does not fire the box's OnClickListener, so mirroring the database
                // here never writes back to the cart.
                holder.addCheckOut.setChecked(snapshot.exists());
                if (snapshot.exists()) {
                    holder.addCheckOut.setChecked(true);
                } else {
                    holder.addCheckOut.setChecked(false);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        }));
    }


    private void addToCart(String uid, Bundle bundle) {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("Cart").child(uid);

        HashMap<Object, String> hashMap = new HashMap<>();
        hashMap.put("mediaId", bundle.getBundleId());
        // The time is stored as epoch milliseconds in string form, like the bundle upload date.
        hashMap.put("addedDate", String.valueOf((new Date()).getTime()));
        // The price goes in as its string; loadCartItems later parses it as a double for the
        // total.
        hashMap.put("mediaAmount", bundle.getBundlePrice());
        hashMap.put("itemType", "Bundle");


        // The entry is keyed by bundle id under the user's cart, so adding the same bundle twice
        // overwrites one entry and refreshes addedDate.
        databaseReference.child(bundle.getBundleId()).setValue(hashMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                // The cart dialog opens only once this write has completed.
                showDialogD(uid);
            }
        });
    }

    private void loadSellerProfile(Bundle bundle, ViewHolder viewHolder, Context context) {
        // A single read rather than a listener, so later profile changes show only when the row
        // binds again; a missing profile leaves sellText as the layout set it.
        FirebaseDatabase.getInstance().getReference("profiles").child(bundle.getSellerId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Profile profile = snapshot.getValue(Profile.class);
                    // A profile whose userActive is null makes this throw. Only "Verified"
                    // gets the check mark.
                    if (Objects.requireNonNull(profile).getUserActive().equals("Verified")) {
                        viewHolder.sellText.setText(profile.getUserName() + " ✔");
                    } else {
                        viewHolder.sellText.setText(profile.getUserName());
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void showDialogD(String uid) {

        View view = LayoutInflater.from(context).inflate(R.layout.cart_whole, null);
        RecyclerView recyclerView = view.findViewById(R.id.checkout_recyclerview);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        TextView items = view.findViewById(R.id.number_of_items);
        TextView cartPrice = view.findViewById(R.id.amount_price);

        CardView continueShopping = view.findViewById(R.id.continue_shopping);
        CardView checkout = view.findViewById(R.id.checkout);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Loading starts before show; if the cart turns out empty, the listener dismisses the
        // dialog, and the dismiss handler set in loadCartItems removes the listener.
        loadCartItems(uid, firebaseUser, recyclerView, cartPrice, items, dialog);

        try {
            dialog.show();
        } catch (Exception ignored) {
        }

        // Both buttons dismiss first, which also detaches the cart listener, before checkout moves
        // on to Riha.
        checkout.setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(context, Riha.class);
            context.startActivity(intent);
        });
        continueShopping.setOnClickListener(v -> {
            dialog.dismiss();

        });
    }

    private void loadCartItems(String uid, FirebaseUser firebaseUser, RecyclerView recyclerView, TextView cartPrice, TextView items, AlertDialog dialog) {

        // Reused across updates and cleared at the start of each change, so it mirrors the latest
        // snapshot instead of piling up entries.
        ArrayList<Cart> cartList = new ArrayList<>();

        // The listener goes when the dialog closes.
        DatabaseReference cartRef = FirebaseDatabase.getInstance().getReference("Cart").child(uid);
        ValueEventListener listener = cartRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                cartList.clear();
                // Qualified because the cartPrice parameter, a TextView, hides the field.
                BundleAdapter.this.cartPrice = 0.0;
                if (snapshot.exists()) {
                    for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                        Cart cart = snapshot1.getValue(Cart.class);
                        cartList.add(cart);
                        // Each entry's mediaAmount is parsed as a double, and a child that maps to
                        // null throws through requireNonNull. Example: entries of 150 and 99.5 sum
                        // to 249.5.
                        BundleAdapter.this.cartPrice = BundleAdapter.this.cartPrice + Double.parseDouble(Objects.requireNonNull(cart).getMediaAmount());
                    }
                    // #.## keeps at most two decimals and drops trailing zeros: 249.5 shows KES
                    // 249.5 and 200.0 shows KES 200.
                    DecimalFormat decimalFormat = new DecimalFormat("#.##");
                    cartPrice.setText("KES " + decimalFormat.format(BundleAdapter.this.cartPrice));
                    items.setText(cartList.size() + " items");
                    // A new CartAdapter is built on each change with the refreshed list.
                    CartAdapter cartAdapter = new CartAdapter(cartList, context, firebaseUser);
                    recyclerView.setAdapter(cartAdapter);
                } else {
                    // No cart node means an empty cart, so the dialog closes and its listener goes
                    // with it.
                    dialog.dismiss();
                    cartPrice.setText("KES 0.00");
                    items.setText("0");
                }

                if (cartList.size() == 0) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        dialog.setOnDismissListener(d -> cartRef.removeEventListener(listener));

    }

    public void loadPaymentDetails(ViewHolder holder, Bundle bundle) {
        // Read again so the buyer check below uses whoever is signed in now.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Reads every media sale on each change and compares them one by one. The cost grows with
        // the total number of sales, not with this user's purchases. Rows are not recycled, so a
        // rebind gets a new holder; the adapter keeps one listener per bundle and takes the previous off.
        DatabaseReference salesRef = FirebaseDatabase.getInstance().getReference("Payments").child("MediaSales");
        rowListeners.keep("Sales " + bundle.getBundleId(), salesRef, salesRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                        MediaDownload mediaDownload = snapshot1.getValue(MediaDownload.class);
                        // A sale counts as this user's purchase only when paid is exactly Yes and
                        // both the media id and the buyer id match; a sale with any of these null
                        // throws.
                        if (Objects.requireNonNull(mediaDownload).getPaid().equals("Yes") && mediaDownload.getMediaId().equals(bundle.getBundleId()) && mediaDownload.getBuyerId().equals(firebaseUser.getUid())) {
                            // Bought state: the disabled row no longer delivers clicks to its
                            // click listener and the box is hidden, so the icon and the view image
                            // are what open Ngure.
                            holder.itemView.setEnabled(false);
                            holder.viewImage.setVisibility(View.VISIBLE);
                            holder.addCheckOut.setVisibility(View.INVISIBLE);
                            holder.itemAmount.setText("✔");
                            holder.viewImage.setOnClickListener(v -> {
                                Intent intent = new Intent(context, Ngure.class);
                                context.startActivity(intent);
                            });
                            holder.doc_icon.setOnClickListener(v -> {
                                Intent intent = new Intent(context, Ngure.class);
                                context.startActivity(intent);
                            });
                            bought = true;
                        } else {
                            // This branch runs once for each sale that does not match, including
                            // sales after a match; on a bought row the handlers it sets stay out
                            // of reach because the row is disabled and the box hidden.
                            holder.itemView.setOnClickListener(v -> {
                                Intent intent = new Intent(context, PreviewBundleActivity.class);
                                intent.putExtra("mediaId", bundle.getBundleId());
                                context.startActivity(intent);
                            });
                            holder.addCheckOut.setOnClickListener(v -> {
                                // The box flips its checked state before the click listener runs,
                                // so isChecked is already the new state: ticked adds to the cart,
                                // unticked removes.
                                if (holder.addCheckOut.isChecked()) {
                                    addToCart(firebaseUser.getUid(), bundle);
                                } else {
                                    removeFromCart(bundle.getBundleId(), firebaseUser);
                                }
                            });
                        }
                    }
                } else {
                    // With no sales recorded at all, the row gets the same preview click and box
                    // handlers as a row with no matching sale.
                    holder.itemView.setOnClickListener(v -> {
                        Intent intent = new Intent(context, PreviewBundleActivity.class);
                        intent.putExtra("mediaId", bundle.getBundleId());
                        context.startActivity(intent);
                    });
                    holder.addCheckOut.setOnClickListener(v -> {
                        if (holder.addCheckOut.isChecked()) {
                            addToCart(firebaseUser.getUid(), bundle);
                        } else {
                            removeFromCart(bundle.getBundleId(), firebaseUser);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        }));
    }

    private void loadBundleItems(Bundle bundle, ViewHolder viewHolder) {
        // Scans every bundle item once per bind to count this bundle's items. An entry with a
        // null bundle id throws.
        FirebaseDatabase.getInstance().getReference("BundleItem").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Example: if BundleItem holds five entries and three carry this bundle's id,
                // items ends at 3 and the row shows 3 items; at 0 the text is left as the layout
                // has it.
                items = 0;
                if (snapshot.exists()) {
                    for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                        BundleMedia bundleMedia = snapshot1.getValue(BundleMedia.class);
                        if (Objects.requireNonNull(bundleMedia).getBundleId().equals(bundle.getBundleId())) {
                            items++;
                        }
                    }
                }
                if (items > 0) {
                    String num = items + " items";
                    viewHolder.docRating.setText(num);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void removeFromCart(String bundleId, FirebaseUser firebaseUser) {
        // Deleting the entry fires the loadCart listener, which unticks the box, and the listener
        // of any open cart dialog, which recounts the total.
        FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid()).child(bundleId).removeValue();
    }

    @Override
    public int getItemCount() {
        // Counts the shown list, so a filter changes the row count.
        return bundleList.size();
    }

    /**
     * Searches the full list from the constructor, so a shorter query brings back rows that a
     * longer one removed. constraint must already be lower case.
     */
    private List<Bundle> getFilteredResults(String constraint) {
        List<Bundle> results = new ArrayList<>();
        for (Bundle item : bundles) {
            // For the name Maths Notes, the seller Shop and the description Form 2, the lowered
            // keyword is maths notes shop form 2, so the query notes matches; a null field appears
            // as the text null.
            String keyword = item.getBundleName() + " " + item.getBundleSellerName() + " " + item.getBundleDescription();
            if (keyword.toLowerCase().contains(constraint)) {
                results.add(item);
            }
        }
        return results;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Filter runs this on a worker thread and publishResults on the main thread, so only
            // the latter touches the adapter.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Bundle> filteredResults;
                if (constraint.length() == 0) {
                    // The full list itself, not a copy, so an empty query restores every row.
                    filteredResults = bundles;
                } else {
                    filteredResults = getFilteredResults(constraint.toString().toLowerCase());
                }
                FilterResults results = new FilterResults();
                results.values = filteredResults;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast is unchecked but holds, since performFiltering always stores a
                // List<Bundle>. Redrawing rebinds every row, which starts fresh Firebase reads for
                // each.
                bundleList = (List<Bundle>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * docRating shows the bundle's item count from loadBundleItems, and itemAmount shows the
         * price or a tick once bought.
         */
        TextView itemName, itemType, itemAmount, itemViews, itemDownloads, sellText, dateUploaded, docRating;
        ImageView doc_icon, viewImage;
        CheckBox addCheckOut;

        /**
         * Views are looked up once here so that each bind does not search the row's view tree
         * again.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            itemName = itemView.findViewById(R.id.mediaTitle);
            itemType = itemView.findViewById(R.id.media_type);
            itemAmount = itemView.findViewById(R.id.amount);
            itemViews = itemView.findViewById(R.id.views_number);
            itemDownloads = itemView.findViewById(R.id.sales_number);
            sellText = itemView.findViewById(R.id.sellText);
            dateUploaded = itemView.findViewById(R.id.dateUploaded);
            doc_icon = itemView.findViewById(R.id.media_icon);
            addCheckOut = itemView.findViewById(R.id.checkOutBtn);
            viewImage = itemView.findViewById(R.id.viewImage);
            docRating = itemView.findViewById(R.id.mediaRating);
        }
    }
}
