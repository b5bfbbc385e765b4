/*
 * Shows a searchable list of media listings and decides, row by row, what a tap does.
 * onBindViewHolder fills each row with its name, price, age, seller, views, downloads and rating.
 * It then picks a click setup from four factors: whether a user is signed in, whether that user is
 * the seller, the price, and the category. Paid non-ad items of other sellers go through
 * loadPaymentDetails and loadCart, whose live Firebase listeners are held in rowListeners and
 * dropped when the adapter leaves its RecyclerView. Cart writes lead either to the cart dialog
 * built by showDialogD and kept current by loadCartItems, or straight to Riha. getFilter narrows
 * the shown list, mediaSaleArrayList, out of the full list, mediaSales.
 */
package com.dorlalin.bio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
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
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.ActivityLogin;
import com.dorlalin.bio.PdfViewerActivity;
import com.dorlalin.bio.PhotoViewActivity;
import com.dorlalin.bio.PreviewActivity;
import com.dorlalin.bio.R;
import com.dorlalin.bio.Riha;
import com.dorlalin.bio.VideoViewActivity;
import com.dorlalin.bio.ViewOddActivity;
import com.dorlalin.bio.model.Cart;
import com.dorlalin.bio.model.MediaDownload;
import com.dorlalin.bio.model.MediaSale;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.model.Review;
import com.dorlalin.bio.utils.LogUtil;

import org.jetbrains.annotations.NotNull;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Implements Filterable so a search box can call getFilter().filter(text). The adapter then shows
 * the matching subset until the next filter run replaces it.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> implements Filterable {

    /**
     * The hosting screen, used for display metrics, Glide, inflating and starting the activities
     * these rows open. It has to be an Activity because getWindowManager is called on it.
     */
    Activity context;
    /**
     * The list that is shown and counted by getItemCount. It starts as the same list object as
     * mediaSales and is replaced by each filter result.
     */
    List<MediaSale> mediaSaleArrayList;
    /**
     * Holds one live database listener per key, such as "Cart " or "Sales " followed by the media
     * id. Binding a row again swaps the old listener under that key for the new one.
     */
    private final RowListeners rowListeners;
    /**
     * Running cart total, rebuilt from zero in each cart snapshot inside loadCartItems and read
     * nowhere else.
     */
    double cartPrice = 0;
    /**
     * Set by the constructor but overwritten with FirebaseAuth's current user on every bind and in
     * loadPaymentDetails. The cart dialog and the click handlers read this field when they run,
     * not when they were created.
     */
    private FirebaseUser firebaseUser;
    /**
     * Scratch space for loadReviewed, shared with people. Each reviews callback resets both to
     * zero before summing, so one row's totals never start from another row's.
     */
    double sumRating;
    int people;
    /**
     * The full list that filtering searches. publishResults never reassigns it, so clearing the
     * search brings every item back.
     */
    private List<MediaSale> mediaSales;

    boolean bought = false;

    /**
     * Both list fields start out pointing at the list passed in, so until the first filter run the
     * shown list and the search source are one object.
     */
    public SearchAdapter(Activity context, ArrayList<MediaSale> mediaSaleArrayList,
                         FirebaseUser firebaseUser) {
        this.mediaSaleArrayList = mediaSaleArrayList;
        this.context = context;
        this.mediaSales = mediaSaleArrayList;
        this.firebaseUser = firebaseUser;
        // The rows' live listeners go when the screen is destroyed.
        this.rowListeners = new RowListeners(context);
    }

    /**
     * Runs when the adapter leaves its RecyclerView. Dropping the row listeners here stops Cart
     * and Payments callbacks from writing into holders that are no longer on screen.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        rowListeners.removeAll();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        // Each row uses media_layout. Passing null as the parent leaves attaching the view to
        // RecyclerView itself.
        View view = LayoutInflater.from(context).inflate(R.layout.media_layout, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull ViewHolder holder, int position) {
        // Marks this holder as never reused, so the visibility changes, click handlers and
        // listener callbacks set below stay tied to this one item.
        holder.setIsRecyclable(false);
        MediaSale mediaSale = mediaSaleArrayList.get(position);
        String downloads = mediaSale.getMediaDownloads() + " downloads";
        Date date = new Date();
        long currentTime = date.getTime();
        // The upload date is stored as a string of epoch milliseconds. A value that is not a whole
        // number makes parseLong throw, and the bind fails.
        long postTime = Long.parseLong(mediaSale.getMediaUploadDate());
        // Age of the upload in milliseconds, measured against the device clock at bind time. It is
        // not refreshed until the row is bound again.
        long ago = currentTime - postTime;
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        // Screen size in pixels sizes the row: the preview image gets a quarter of the height and
        // half the width, and the title gets half the width. On a 1080 by 2400 screen that gives a
        // 600 pixel tall, 540 pixel wide image and a 540 pixel wide title.
        Objects.requireNonNull(context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        holder.doc_icon.setMaxHeight(height / 4);
        holder.doc_icon.setMinimumHeight(height / 4);
        holder.itemName.setMaxWidth(width / 2);
        holder.itemName.setMinWidth(width / 2);
        // Picks the largest unit that fits, truncating each conversion. For example, 90 seconds
        // gives "1 minutes ago" and 5 hours gives "5 hours ago". 45 days gives 45/30 = 1, shown as
        // "1 months ago", and 800 days gives 800/365 = 2, shown as "2 years ago".
        if (TimeUnit.SECONDS.convert(ago, TimeUnit.MILLISECONDS) < 60) {
            holder.dateUploaded.setText(TimeUnit.SECONDS.convert(ago, TimeUnit.MILLISECONDS) + " seconds ago");
        } else if (TimeUnit.MINUTES.convert(ago, TimeUnit.MILLISECONDS) < 60) {
            holder.dateUploaded.setText(TimeUnit.MINUTES.convert(ago, TimeUnit.MILLISECONDS) + " minutes ago");

        } else if (TimeUnit.HOURS.convert(ago, TimeUnit.MILLISECONDS) < 24) {
            holder.dateUploaded.setText(TimeUnit.HOURS.convert(ago, TimeUnit.MILLISECONDS) + " hours ago");
        } else if (TimeUnit.DAYS.convert(ago, TimeUnit.MILLISECONDS) < 30) {
            // Reached only at one day or more, since anything under 24 hours was caught above. The
            // singular form therefore shows for exactly 1 day.
            if (TimeUnit.DAYS.convert(ago, TimeUnit.MILLISECONDS) > 1) {
                holder.dateUploaded.setText(TimeUnit.DAYS.convert(ago, TimeUnit.MILLISECONDS) + " days ago");
            } else {
                holder.dateUploaded.setText(TimeUnit.DAYS.convert(ago, TimeUnit.MILLISECONDS) + " day ago");
            }
        } else if (TimeUnit.DAYS.convert(ago, TimeUnit.MILLISECONDS) >= 30 && TimeUnit.DAYS.convert(ago, TimeUnit.MILLISECONDS) < 365) {
            // Months are counted as 30 days: 59 days still shows "1 months ago", and 60 days shows
            // "2 months ago".
            holder.dateUploaded.setText((TimeUnit.DAYS.convert(ago, TimeUnit.MILLISECONDS))/30 + " months ago");
        } else if (TimeUnit.DAYS.convert(ago, TimeUnit.MILLISECONDS) >= 365) {
            holder.dateUploaded.setText((TimeUnit.DAYS.convert(ago, TimeUnit.MILLISECONDS))/365 + " years ago");
        } else {
            holder.dateUploaded.setText("Moments ago");
        }

        holder.doc_icon.setMaxWidth(width / 2);
        holder.doc_icon.setMinimumWidth(width / 2);
        // The category decides which parts of the row show; other categories keep the layout's own
        // visibility. Nothing here undoes these changes, which holds only because holders are not
        // reused.
        switch (mediaSale.getMediaCategory()) {
            case "Questions and Answers":
                holder.ratingBar.setVisibility(View.INVISIBLE);
                holder.view_image.setVisibility(View.INVISIBLE);
                holder.itemViews.setVisibility(View.INVISIBLE);
                holder.docRating.setVisibility(View.INVISIBLE);
                holder.itemType.setTextColor(Color.GREEN);
                // Questions and answers show their exact upload time instead of the relative age
                // set above. The pattern is day, short month name, year and 24-hour time, in the
                // device's default locale and time zone.
                SimpleDateFormat sfd = new SimpleDateFormat("dd MMM yyyy HH:mm");
                holder.dateUploaded.setText(sfd.format(Long.parseLong(mediaSale.getMediaUploadDate())));
                break;
            // TV and Radio share one setup: no price, download count, cart box or seller name,
            // only the view icon.
            case "TV":
            case "Radio":
                holder.itemAmount.setVisibility(View.INVISIBLE);
                holder.itemDownloads.setVisibility(View.INVISIBLE);
                holder.viewImage.setVisibility(View.VISIBLE);
                holder.addCheckOut.setVisibility(View.INVISIBLE);
                holder.sellText.setVisibility(View.INVISIBLE);
                break;

            // Ads hide nearly everything, leaving name, type and preview. The seller line is
            // hidden even though loadSellerProfile still fills it below.
            case "Ad":
                holder.itemAmount.setVisibility(View.INVISIBLE);
                holder.itemDownloads.setVisibility(View.INVISIBLE);
                holder.itemViews.setVisibility(View.INVISIBLE);
                holder.ratingBar.setVisibility(View.INVISIBLE);
                holder.docRating.setVisibility(View.INVISIBLE);
                holder.dateUploaded.setVisibility(View.INVISIBLE);
                holder.viewImage.setVisibility(View.VISIBLE);
                holder.addCheckOut.setVisibility(View.INVISIBLE);
                holder.sellText.setVisibility(View.INVISIBLE);
                holder.view_image.setVisibility(View.INVISIBLE);
                break;

        }
        holder.itemName.setText(mediaSale.getMediaName());
        // The stored price string is used as is, after the currency code, giving text such as "KES
        // 250".
        holder.itemAmount.setText("KES " + mediaSale.getMediaPrice());
        holder.itemType.setText(mediaSale.getMediaCategory());
        holder.itemViews.setText(mediaSale.getMediaViews() + " views");
        holder.itemDownloads.setText(downloads);
        // The seller name arrives later from a one-time read. Until then sellText keeps whatever
        // the layout holds.
        loadSellerProfile(mediaSale, holder, context);


        try {
            // Loads the preview URL into the icon. Any exception from starting the load is
            // swallowed, so one bad row does not stop the bind.
            Glide.with(context).load(mediaSale.getMediaPreview()).into(holder.doc_icon);
        } catch (Exception ignored) {

        }
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // Re-reads the signed-in user on each bind, so a sign-in or sign-out after the adapter was
        // built shows up here and in the shared field that other methods read.
        firebaseUser = firebaseAuth.getCurrentUser();
        // Four click setups follow: the item's own seller, another signed-in user on a paid item,
        // a signed-in user on a free item, and a signed-out visitor.
        if (firebaseUser != null) {
            // On the seller's own listing there is no cart box, and a tap opens the item by media
            // type without any purchase check.
            if (firebaseUser.getUid().equals(mediaSale.getSellerId())) {
                holder.addCheckOut.setVisibility(View.INVISIBLE);
                holder.viewImage.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(view -> {
                    // youtube, instagram and tiktok go through launchAccount, which counts a view
                    // before opening the link in the matching app. web opens the link in any
                    // viewer, and Quiz opens ViewOddActivity. Every other type goes to
                    // PreviewActivity with the media id.
                    switch (mediaSale.getMediaType()) {
                        case "youtube":
                            launchAccount("com.google.android.youtube", mediaSale.getMediaUri(),
                                    mediaSale.getMediaId());

                            break;
                        case "Quiz":
                            Intent intent4 = new Intent(context, ViewOddActivity.class);
                            intent4.putExtra("mediaId", mediaSale.getMediaId());
                            context.startActivity(intent4);
                            break;
                        case "instagram":
                            launchAccount("com.instagram.android", mediaSale.getMediaUri(),
                                    mediaSale.getMediaId());

                            break;
                        case "tiktok":
                            launchAccount("com.zhiliaoapp.musically", mediaSale.getMediaUri(),
                                    mediaSale.getMediaId());

                            break;
                        case "web":
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mediaSale.getMediaUri())));
                            break;
                        default:
                            Intent intent = new Intent(context, PreviewActivity.class);
                            intent.putExtra("mediaId", mediaSale.getMediaId());
                            context.startActivity(intent);
                            break;

                    }
                });
            } else {
                // The price must be a whole-number string; parseInt throws on values such as
                // "9.99" or an empty string. A price of zero or less falls through to the
                // free-item branch below.
                if (firebaseUser != null && Integer.parseInt(mediaSale.getMediaPrice()) > 0) {
                    // Paid ads skip purchase tracking. A tap on a Quiz ad puts it in the cart and
                    // opens Riha, while link types just open.
                    if (mediaSale.getMediaCategory().equals("Ad")) {


                        holder.itemView.setOnClickListener(view -> {
                            switch (mediaSale.getMediaType()) {
                                case "youtube":
                                    launchAccount("com.google.android.youtube",
                                            mediaSale.getMediaUri(),
                                            mediaSale.getMediaId());
                                    break;
                                case "Quiz":
                                    addQuizToCart(firebaseUser.getUid(), mediaSale);
                                    break;
                                case "instagram":
                                    launchAccount("com.instagram.android", mediaSale.getMediaUri(),
                                            mediaSale.getMediaId());

                                    break;
                                case "tiktok":
                                    launchAccount("com.zhiliaoapp.musically", mediaSale.getMediaUri(),
                                            mediaSale.getMediaId());

                                    break;
                                case "web":
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mediaSale.getMediaUri())));
                                    break;
                                default:
                                    Intent intent = new Intent(context, PreviewActivity.class);
                                    intent.putExtra("mediaId", mediaSale.getMediaId());
                                    context.startActivity(intent);
                                    break;

                            }
                        });
                    } else {
                        // For other paid items, loadPaymentDetails sets the click handlers from
                        // the purchase records, and loadCart keeps the check box in step with the
                        // cart entry.
                        loadPaymentDetails(holder, mediaSale);
                        loadCart(firebaseUser.getUid(), mediaSale.getMediaId(), holder);
                    }
                } else {
                    // Free items open directly in a viewer. Photo goes to PhotoViewActivity,
                    // Document to PdfViewerActivity and Quiz to ViewOddActivity; links use
                    // launchAccount or a plain view intent, and any other type uses
                    // VideoViewActivity.
                    holder.itemView.setOnClickListener(view -> {
                        switch (mediaSale.getMediaType()) {
                            case "youtube":
                                launchAccount("com.google.android.youtube",
                                        mediaSale.getMediaUri(),
                                        mediaSale.getMediaId());
                                break;
                            case "Quiz":
                                Intent intent6 = new Intent(context, ViewOddActivity.class);
                                intent6.putExtra("mediaId", mediaSale.getMediaId());
                                context.startActivity(intent6);
                                break;
                            case "instagram":
                                launchAccount("com.instagram.android", mediaSale.getMediaUri(),
                                        mediaSale.getMediaId());

                                break;
                            case "tiktok":
                                launchAccount("com.zhiliaoapp.musically", mediaSale.getMediaUri(),
                                        mediaSale.getMediaId());

                                break;
                            case "web":
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mediaSale.getMediaUri())));
                                break;
                            case "Photo":
                                Intent intent2 = new Intent(context, PhotoViewActivity.class);
                                intent2.putExtra("mediaId", mediaSale.getMediaId());
                                context.startActivity(intent2);
                                break;
                            case "Document":
                                Intent intent3 = new Intent(context, PdfViewerActivity.class);
                                intent3.putExtra("mediaId", mediaSale.getMediaId());
                                context.startActivity(intent3);
                                break;
                            default:
                                Intent intent1 = new Intent(context, VideoViewActivity.class);
                                intent1.putExtra("mediaId", mediaSale.getMediaId());
                                context.startActivity(intent1);
                                break;

                        }
                    });
                }
            }
        } else {
            // For a signed-out visitor, the cart box opens only content that needs no account: TV
            // and Radio in the video viewer, and ad links. Anything else clears the task and sends
            // the user to ActivityLogin.
            holder.addCheckOut.setOnClickListener(view -> {
                if (mediaSale.getMediaCategory().equals("Radio") || mediaSale.getMediaCategory().equals("TV")) {
                    Intent intent1 = new Intent(context, VideoViewActivity.class);
                    intent1.putExtra("mediaId", mediaSale.getMediaId());
                    context.startActivity(intent1);
                } else if (mediaSale.getMediaCategory().equals("Ad")) {


                    switch (mediaSale.getMediaType()) {
                        case "youtube":
                            launchAccount("com.google.android.youtube", mediaSale.getMediaUri(),
                                    mediaSale.getMediaId());

                            break;
                        case "instagram":
                            launchAccount("com.instagram.android", mediaSale.getMediaUri(),
                                    mediaSale.getMediaId());

                            break;
                        case "tiktok":
                            launchAccount("com.zhiliaoapp.musically", mediaSale.getMediaUri(),
                                    mediaSale.getMediaId());

                            break;
                        case "web":
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mediaSale.getMediaUri())));
                            break;
                        default:
                            Intent intent = new Intent(context, ActivityLogin.class);
                            // The new, cleared task means pressing Back on the login screen does
                            // not return to this list.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                            break;

                    }
                } else {
                    Intent intent = new Intent(context, ActivityLogin.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            });
            // A tap on the row itself is more open for signed-out visitors: non-quiz types still
            // reach PreviewActivity, and only Quiz sends them to log in.
            holder.itemView.setOnClickListener(view -> {

                if (mediaSale.getMediaCategory().equals("Radio") || mediaSale.getMediaCategory().equals("TV")) {
                    Intent intent1 = new Intent(context, VideoViewActivity.class);
                    intent1.putExtra("mediaId", mediaSale.getMediaId());
                    context.startActivity(intent1);
                } else {
                    switch (mediaSale.getMediaType()) {
                        case "youtube":
                            launchAccount("com.google.android.youtube", mediaSale.getMediaUri(),
                                    mediaSale.getMediaId());

                            break;
                        case "Quiz":
                            Intent intent7 = new Intent(context, ActivityLogin.class);
                            intent7.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent7);
                            break;
                        case "instagram":
                            launchAccount("com.instagram.android", mediaSale.getMediaUri(),
                                    mediaSale.getMediaId());

                            break;
                        case "tiktok":
                            launchAccount("com.zhiliaoapp.musically", mediaSale.getMediaUri(),
                                    mediaSale.getMediaId());

                            break;
                        case "web":
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mediaSale.getMediaUri())));
                            break;
                        default:
                            Intent intent = new Intent(context, PreviewActivity.class);
                            intent.putExtra("mediaId", mediaSale.getMediaId());
                            context.startActivity(intent);
                            break;

                    }
                }
            });
        }

        // The rating comes last and asynchronously. The bar and count stay as laid out until the
        // reviews read returns, and change only if at least one review matches.
        loadReviewed(mediaSale, holder);

    }

    /**
     * The box is checked exactly when Cart/uid/mediaId exists, so adding or removing that entry
     * from anywhere moves the box.
     */
    private void loadCart(String uid, String mediaId, ViewHolder holder) {
        // Live, as the row's own check box changes the entry. Rows are not recycled, so a rebind
        // gets a new holder; the adapter keeps one listener per item and takes the previous off.
        DatabaseReference cartRef = FirebaseDatabase.getInstance().getReference("Cart").child(uid).child(mediaId);
        rowListeners.keep("Cart " + mediaId, cartRef, cartRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull @NotNull DataSnapshot snapshot) {
                // setChecked only changes the box's state and fires no click listener. The
                // handlers in loadPaymentDetails read isChecked only on a real click, so this sync
                // never writes back to the cart.
                holder.addCheckOut.setChecked(snapshot.exists());
                if (snapshot.exists()) {
                    holder.addCheckOut.setChecked(true);
                } else {
                    holder.addCheckOut.setChecked(false);
                }
            }

            // A cancelled listen leaves the box as it was last set.
            @Override
            public void onCancelled(@NonNull @NotNull DatabaseError error) {

            }
        }));
    }

    /**
     * Counts a view, then opens url. The counter at Media/MediaList/mediaId/mediaViews is bumped
     * in a transaction, so concurrent taps each add one: a missing value becomes 1, and 41 becomes
     * 42.
     */
    private void launchAccount(String name, String url, String mediaId) {
        FirebaseDatabase.getInstance().getReference("Media").child("MediaList").child(mediaId)
                .child("mediaViews")
                .runTransaction(new Transaction.Handler() {
                    @NonNull
                    @NotNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull @NotNull MutableData mutableData) {
                        Integer value = mutableData.getValue(Integer.class);
                        if (value == null) {
                            mutableData.setValue(1);
                        } else {
                            mutableData.setValue(value + 1);
                        }
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(@Nullable @org.jetbrains.annotations.Nullable DatabaseError error, boolean committed, @Nullable @org.jetbrains.annotations.Nullable DataSnapshot currentData) {
                        // Runs whether or not the increment committed, so the link opens even when
                        // counting fails.
                        LogUtil.logInfo("CheckOut", "Opened the link");
                        Uri uri = Uri.parse(url);
                        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                        // Pinning the package sends the link to that app. If no activity in it
                        // resolves the intent, the same URL is opened with whatever handles it.
                        likeIng.setPackage(name);
                        if (isIntentAvailable(context, likeIng)) {
                            context.startActivity(likeIng);
                        } else {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url)));
                        }
                    }
                });


    }

    /**
     * Returns true when at least one activity accepts the intent as a default-category match. An
     * empty list means startActivity would throw ActivityNotFoundException.
     */
    private boolean isIntentAvailable(Context context, Intent intent) {

        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Writes one cart entry keyed by media id under Cart/uid. Adding the same item twice replaces
     * the entry and its addedDate rather than adding a second line. All values are strings, with
     * the date as epoch milliseconds. The cart dialog opens once the write finishes, whatever the
     * outcome.
     */
    private void addToCart(String uid, MediaSale mediaSale) {

        DatabaseReference database = FirebaseDatabase.getInstance().getReference("Cart")
                .child(uid);
        HashMap<String, String> stringStringHashMap = new HashMap<>();
        stringStringHashMap.put("mediaId", mediaSale.getMediaId());
        stringStringHashMap.put("addedDate", String.valueOf(new Date().getTime()));
        stringStringHashMap.put("mediaAmount", mediaSale.getMediaPrice());
        stringStringHashMap.put("itemType", "Single");
        database.child(mediaSale.getMediaId()).setValue(stringStringHashMap,
                (error, ref) -> {
                    showDialogD(uid);


                });
    }

    /**
     * Writes the same cart entry as addToCart, but on completion goes straight to Riha instead of
     * the cart dialog, whether or not the write succeeded.
     */
    private void addQuizToCart(String uid, MediaSale mediaSale) {
        DatabaseReference database = FirebaseDatabase.getInstance().getReference("Cart")
                .child(uid);
        HashMap<String, String> stringStringHashMap = new HashMap<>();
        stringStringHashMap.put("mediaId", mediaSale.getMediaId());
        stringStringHashMap.put("addedDate", String.valueOf(new Date().getTime()));
        stringStringHashMap.put("mediaAmount", mediaSale.getMediaPrice());
        stringStringHashMap.put("itemType", "Single");
        database.child(mediaSale.getMediaId()).setValue(stringStringHashMap,
                (error, ref) -> {
                    Intent intent = new Intent(context, Riha.class);
                    context.startActivity(intent);

                });
    }

    /**
     * Makes one read of profiles/sellerId. A missing profile leaves sellText untouched.
     */
    private void loadSellerProfile(MediaSale mediaSale, ViewHolder viewHolder,
                                   Context context) {
        DatabaseReference databaseReference =
                FirebaseDatabase.getInstance().getReference("profiles")
                        .child(mediaSale.getSellerId());
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull @NotNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Profile profile = snapshot.getValue(Profile.class);
                    // Only the exact status "Verified" adds the check mark after the name; any
                    // other status shows the plain name.
                    if (Objects.requireNonNull(profile).getUserActive().equals("Verified")) {
                        viewHolder.sellText.setText(profile.getUserName() + " \u2714");
                    } else {
                        viewHolder.sellText.setText(profile.getUserName());
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull @NotNull DatabaseError error) {

            }
        });
    }

    /**
     * Builds the cart dialog from cart_whole: a vertical list of cart items, the total, the item
     * count and two buttons. loadCartItems is wired up before show so that its first snapshot
     * fills the dialog; it may also dismiss the dialog when the cart is empty.
     */
    private void showDialogD(String uid) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.cart_whole, null);
        RecyclerView recyclerView = itemView.findViewById(R.id.checkout_recyclerview);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        TextView amountPrice = itemView.findViewById(R.id.amount_price);
        TextView numberOfItems = itemView.findViewById(R.id.number_of_items);
        CardView continueShopping = itemView.findViewById(R.id.continue_shopping);
        CardView checkOut = itemView.findViewById(R.id.checkout);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(itemView);
        AlertDialog dialog = builder.create();
        loadCartItems(uid, firebaseUser, recyclerView, amountPrice, numberOfItems, dialog);
        // Any exception from show is swallowed, leaving the dialog unshown while its cart listener
        // stays attached until a dismissal.
        try {
            dialog.show();
        } catch (Exception ignored) {

        }
        // Checkout closes the dialog, which also stops the cart listener, then opens Riha.
        checkOut.setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(context, Riha.class);
            context.startActivity(intent);
        });
        continueShopping.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Listens to the whole Cart/uid node and rebuilds the list, total and count on every change.
     * Amounts are parsed as doubles and summed into cartPrice. For entries "150" and "49.5" the
     * total is 199.5, shown as "KES 199.5", because #.## keeps at most two decimals and drops
     * trailing zeros; 200.0 shows as "KES 200".
     */
    private void loadCartItems(String uid, FirebaseUser firebaseUser, RecyclerView recyclerCartData, TextView sumCartItems,
                               TextView sizeCartItem, AlertDialog dialogS) {
        ArrayList<Cart> cartArrayList = new ArrayList<>();
        DatabaseReference cartRef = FirebaseDatabase.getInstance().getReference("Cart").child(uid);
        // The listener goes when the dialog closes.
        ValueEventListener listener = cartRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull @NotNull DataSnapshot snapshot) {
                // Clears and zeroes first because each snapshot carries the full cart, not just
                // the change.
                cartArrayList.clear();
                cartPrice = 0;
                if (snapshot.exists()) {

                    for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                        Cart cart = snapshot1.getValue(Cart.class);
                        cartArrayList.add(cart);
                        // A mediaAmount that is not numeric makes parseDouble throw inside the
                        // callback.
                        cartPrice = cartPrice + Double.parseDouble(Objects.requireNonNull(cart).getMediaAmount());
                    }
                    DecimalFormat format = new DecimalFormat("#.##");
                    sumCartItems.setText("KES " + format.format(cartPrice));
                    sizeCartItem.setText(cartArrayList.size() + " items");
                    // Creates a fresh CartAdapter per snapshot, fed the same list object that the
                    // next snapshot clears and refills.
                    CartAdapter cartAdapter = new CartAdapter(cartArrayList, context,
                            firebaseUser);
                    recyclerCartData.setAdapter(cartAdapter);


                } else {
                    // An empty cart closes the dialog, and the dismiss listener then removes this
                    // listener.
                    dialogS.dismiss();
                    sumCartItems.setText("KES 0.00");
                    sizeCartItem.setText("0");
                }
                // Also closes the dialog when the node exists but yields no entries.
                if (cartArrayList.size() == 0) {
                    dialogS.dismiss();
                }
            }

            @Override
            public void onCancelled(@NonNull @NotNull DatabaseError error) {

            }
        });
        // Ties the listener's life to the dialog: each dismissal, whether by button, empty cart or
        // back press, removes it from cartRef.
        dialogS.setOnDismissListener(d -> cartRef.removeEventListener(listener));
    }

    /**
     * Watches every record under Payments/MediaSales and checks each one for this row: paid, for
     * this media id, and bought by the current user. A match makes this a bought row, with the row
     * tap disabled, the cart box hidden, a check mark in place of the price, and viewImage and
     * doc_icon opening the item. A record that does not match installs the buy-side handlers
     * instead.
     */
    public void loadPaymentDetails(ViewHolder holder, MediaSale mediaSale) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // The callbacks below call getUid on this shared field when they run, so a user must be
        // signed in at that time.
        firebaseUser = firebaseAuth.getCurrentUser();
        // Live, so a purchase shows on the row at once. Rows are not recycled, so a rebind gets a
        // new holder; the adapter keeps one listener per item and takes the previous off.
        DatabaseReference salesRef = FirebaseDatabase.getInstance().getReference("Payments").child("MediaSales");
        rowListeners.keep("Sales " + mediaSale.getMediaId(), salesRef, salesRef.
                addValueEventListener(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull @NotNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            // The check runs for each record, so the buy-side handlers in the else
                            // branch are set again for every non-matching record. The disabled row
                            // and hidden box from a match stay in place either way.
                            for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                                MediaDownload mediaDownload = snapshot1.getValue(MediaDownload.class);
                                // Paid must be exactly "Yes". requireNonNull throws if a record
                                // does not map to MediaDownload.
                                if (Objects.requireNonNull(mediaDownload).getPaid().equals("Yes") &&
                                        mediaDownload.getMediaId().equals(mediaSale.getMediaId())
                                && mediaDownload.getBuyerId().equals(firebaseUser.getUid())) {

                                    // A disabled row ignores taps, so its row-level handler does
                                    // not fire. A bought item opens through the two icons instead.
                                    holder.itemView.setEnabled(false);
                                    holder.viewImage.setVisibility(View.VISIBLE);
                                    holder.addCheckOut.setVisibility(View.INVISIBLE);
                                    // The price text becomes a check mark to show that the item is
                                    // owned.
                                    holder.itemAmount.setText("\u2714");
                                    holder.viewImage.setOnClickListener(view -> {
                                        // Bought items open in their full viewer: Photo, Document
                                        // and Quiz in their own activities, links through
                                        // launchAccount or a view intent, and every other type in
                                        // VideoViewActivity.
                                        switch (mediaSale.getMediaType()) {
                                            case "youtube":
                                                launchAccount("com.google.android.youtube",
                                                        mediaSale.getMediaUri(),
                                                        mediaSale.getMediaId());

                                                break;
                                            case "Quiz":
                                                Intent intent4 = new Intent(context, ViewOddActivity.class);
                                                intent4.putExtra("mediaId", mediaSale.getMediaId());
                                                context.startActivity(intent4);
                                                break;
                                            case "instagram":
                                                launchAccount("com.instagram.android",
                                                        mediaSale.getMediaUri(),
                                                        mediaSale.getMediaId());

                                                break;
                                            case "tiktok":
                                                launchAccount("com.zhiliaoapp.musically",
                                                        mediaSale.getMediaUri(),
                                                        mediaSale.getMediaId());

                                                break;
                                            case "web":
                                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mediaSale.getMediaUri())));
                                                break;
                                            case "Photo":
                                                Intent intent2 = new Intent(context, PhotoViewActivity.class);
                                                intent2.putExtra("mediaId", mediaSale.getMediaId());
                                                context.startActivity(intent2);
                                                break;
                                            case "Document":
                                                Intent intent3 = new Intent(context, PdfViewerActivity.class);
                                                intent3.putExtra("mediaId", mediaSale.getMediaId());
                                                context.startActivity(intent3);
                                                break;
                                            default:
                                                Intent intent = new Intent(context, VideoViewActivity.class);
                                                intent.putExtra("mediaId", mediaSale.getMediaId());
                                                context.startActivity(intent);
                                                break;

                                        }
                                    });
                                    // The preview image opens the item exactly as viewImage does.
                                    holder.doc_icon.setOnClickListener(view -> {
                                        switch (mediaSale.getMediaType()) {
                                            case "youtube":
                                                launchAccount("com.google.android.youtube",
                                                        mediaSale.getMediaUri(),
                                                        mediaSale.getMediaId());

                                                break;
                                            case "Quiz":
                                                Intent intent4 = new Intent(context, ViewOddActivity.class);
                                                intent4.putExtra("mediaId", mediaSale.getMediaId());
                                                context.startActivity(intent4);
                                                break;
                                            case "instagram":
                                                launchAccount("com.instagram.android",
                                                        mediaSale.getMediaUri(),
                                                        mediaSale.getMediaId());

                                                break;
                                            case "tiktok":
                                                launchAccount("com.zhiliaoapp.musically",
                                                        mediaSale.getMediaUri(),
                                                        mediaSale.getMediaId());

                                                break;
                                            case "web":
                                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mediaSale.getMediaUri())));
                                                break;
                                            case "Photo":
                                                Intent intent2 = new Intent(context, PhotoViewActivity.class);
                                                intent2.putExtra("mediaId", mediaSale.getMediaId());
                                                context.startActivity(intent2);
                                                break;
                                            case "Document":
                                                Intent intent3 = new Intent(context, PdfViewerActivity.class);
                                                intent3.putExtra("mediaId", mediaSale.getMediaId());
                                                context.startActivity(intent3);
                                                break;
                                            default:
                                                Intent intent = new Intent(context, VideoViewActivity.class);
                                                intent.putExtra("mediaId", mediaSale.getMediaId());
                                                context.startActivity(intent);
                                                break;

                                        }
                                    });
                                } else {
                                    // For an item not bought, a Quiz tap puts it in the cart and
                                    // opens Riha. Link types open and count a view, and everything
                                    // else goes to PreviewActivity.
                                    holder.itemView.setOnClickListener(view -> {
                                        switch (mediaSale.getMediaType()) {
                                            case "youtube":
                                                launchAccount("com.google.android.youtube",
                                                        mediaSale.getMediaUri(),
                                                        mediaSale.getMediaId());
                                                break;
                                            case "Quiz":
                                                addQuizToCart(firebaseUser.getUid(), mediaSale);
                                                break;
                                            case "instagram":
                                                launchAccount("com.instagram.android",
                                                        mediaSale.getMediaUri(),
                                                        mediaSale.getMediaId());

                                                break;
                                            case "tiktok":
                                                launchAccount("com.zhiliaoapp.musically",
                                                        mediaSale.getMediaUri(),
                                                        mediaSale.getMediaId());

                                                break;
                                            case "web":
                                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mediaSale.getMediaUri())));
                                                break;
                                            default:
                                                Intent intent = new Intent(context,
                                                        PreviewActivity.class);
                                                intent.putExtra("mediaId", mediaSale.getMediaId());
                                                context.startActivity(intent);
                                                break;

                                        }
                                    });
                                    // The box's state after the click decides the write: checked
                                    // adds the entry and opens the cart dialog, unchecked deletes
                                    // it. loadCart then sees the change and sets the box to match.
                                    holder.addCheckOut.setOnClickListener(view -> {
                                        if (holder.addCheckOut.isChecked()) {
                                            addToCart(firebaseUser.getUid(), mediaSale);
                                        } else {
                                            removeFromCart(mediaSale.getMediaId(), firebaseUser);
                                        }
                                    });

                                }
                            }
                        } else {
                            // With no payment records at all, the row gets the same buy-side
                            // handlers as a record that does not match.
                            holder.itemView.setOnClickListener(view -> {
                                switch (mediaSale.getMediaType()) {
                                    case "youtube":
                                        launchAccount("com.google.android.youtube", mediaSale.getMediaUri(),
                                                mediaSale.getMediaId());

                                        break;
                                    case "Quiz":
                                        addQuizToCart(firebaseUser.getUid(), mediaSale);
                                        break;
                                    case "instagram":
                                        launchAccount("com.instagram.android", mediaSale.getMediaUri(),
                                                mediaSale.getMediaId());

                                        break;
                                    case "tiktok":
                                        launchAccount("com.zhiliaoapp.musically", mediaSale.getMediaUri(),
                                                mediaSale.getMediaId());

                                        break;
                                    case "web":
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mediaSale.getMediaUri())));
                                        break;
                                    default:
                                        Intent intent = new Intent(context, PreviewActivity.class);
                                        intent.putExtra("mediaId", mediaSale.getMediaId());
                                        context.startActivity(intent);
                                        break;

                                }
                            });
                            holder.addCheckOut.setOnClickListener(view -> {
                                if (holder.addCheckOut.isChecked()) {
                                    addToCart(firebaseUser.getUid(), mediaSale);
                                } else {
                                    removeFromCart(mediaSale.getMediaId(), firebaseUser);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull @NotNull DatabaseError error) {

                    }
                }
        ));
    }

    /**
     * Reads the whole MediaReviews node once and averages the ratings whose mediaId matches this
     * row. For ratings "4" and "5" the sum is 9 over 2 people, an average of 4.5, shown on the bar
     * with "(2)" beside it.
     */
    private void loadReviewed(MediaSale downloads, ViewHolder viewHolder) {
        FirebaseDatabase.getInstance().getReference("MediaReviews")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull @NotNull DataSnapshot snapshot) {
                        sumRating = 0;
                        people = 0;

                        double averageRating;
                        if (snapshot.exists()) {
                            for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                                Review ratingReview = snapshot1.getValue(Review.class);
                                if (Objects.requireNonNull(ratingReview).getMediaId().equals(downloads.getMediaId())) {
                                    // Ratings are stored as strings; a non-numeric rating makes
                                    // parseDouble throw.
                                    sumRating += Double.parseDouble(ratingReview.getRating());
                                    people++;
                                }
                            }
                            // With no matching reviews the row keeps its default bar and count,
                            // which avoids a 0/0 average.
                            if (people > 0) {
                                averageRating = sumRating / people;
                                // Indicator mode makes the bar display-only, so a user cannot drag
                                // it to a new value.
                                viewHolder.ratingBar.setIsIndicator(true);
                                viewHolder.ratingBar.setRating((float) (averageRating));
                                viewHolder.docRating.setText("(" + people + ")");

                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull @NotNull DatabaseError error) {

                    }
                });
    }

    /**
     * Deletes Cart/uid/mediaId without a completion callback. The row's cart listener updates the
     * box once the delete lands.
     */
    private void removeFromCart(String mediaId, FirebaseUser firebaseUser) {
        FirebaseDatabase.getInstance().getReference("Cart").child(firebaseUser.getUid()).child(mediaId)
                .removeValue();
    }


    @Override
    public int getItemCount() {
        // Counts the shown list, which after a search is the filtered one.
        return mediaSaleArrayList.size();
    }

    /**
     * Builds one lowercase text from name, seller name, description, base URI, category and type,
     * and keeps the item if the already-lowercased query is a substring of it. The fields are
     * joined by spaces, so a query can span two of them: "tv youtube" matches category TV followed
     * by type youtube.
     */
    private List<MediaSale> getFilteredResults(String constraint) {
        List<MediaSale> results = new ArrayList<>();
        // Always searches the full list, so a narrower query does not depend on the previous
        // result.
        for (MediaSale item : mediaSales) {

            if ((item.getMediaName() + " " + item.getMediaSellerName() + " " +
                    item.getMediaDescription()
                    + " " + item.getMediaBaseUri() + " " + item.getMediaCategory() +
                    " " + item.getMediaType()).toLowerCase()
                    .contains(constraint)) {
                results.add(item);
            }
        }

        return results;
    }

    @Override
    public Filter getFilter() {
        // Filter runs performFiltering on a worker thread and publishResults on the main thread,
        // so the list swap and the notify happen on the RecyclerView's thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<MediaSale> mediaSaleList;
                // An empty query returns the full list object itself rather than a copy, making
                // the shown list and the source the same object again.
                if (constraint.length() == 0) {
                    mediaSaleList = mediaSales;
                } else {
                    mediaSaleList = getFilteredResults(constraint.toString().toLowerCase());
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = mediaSaleList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Swaps the shown list. notifyDataSetChanged then rebinds the visible rows, which
                // also re-adds their live listeners through rowListeners.
                mediaSaleArrayList = (List<MediaSale>) results.values;
                notifyDataSetChanged();

            }
        };
    }

    /**
     * Looks up each view of media_layout once. viewImage and view_image are two different views,
     * with ids viewImage and view_image, and they are switched on and off separately by category
     * and purchase state.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView itemName, itemDownloads, itemViews, itemType, itemAmount, sellText, dateUploaded, docRating;
        ImageView doc_icon, viewImage, view_image;
        RatingBar ratingBar;
        /**
         * The cart box. Its checked state mirrors the cart entry through loadCart, and clicking it
         * adds or removes that entry.
         */
        CheckBox addCheckOut;

        public ViewHolder(View itemView) {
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
            ratingBar = itemView.findViewById(R.id.rating_bar);
            docRating = itemView.findViewById(R.id.mediaRating);
            view_image = itemView.findViewById(R.id.view_image);
        }

    }
}
