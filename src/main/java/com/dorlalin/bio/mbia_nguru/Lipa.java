/*
 * Runs an M-Pesa purchase in two separate steps joined by the record path from payment. initDaraja
 * builds the Daraja client and stores the access token in a static field when its callback fires.
 * showCheckoutDialog sends an STK push and, once M-Pesa accepts it, writes a record with paid
 * "No". checkPayments later reads that record, asks VerifyMbeca for its status with the stored
 * token, and then marks it paid, deletes it or leaves it waiting. Both steps must get the same loc
 * and prod on the same device.
 */
package com.dorlalin.bio.mbia_nguru;

import android.app.ProgressDialog;
import android.content.Context;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.androidstudy.daraja.Daraja;
import com.androidstudy.daraja.DarajaListener;
import com.androidstudy.daraja.model.AccessToken;
import com.androidstudy.daraja.model.LNMExpress;
import com.androidstudy.daraja.model.LNMResult;
import com.androidstudy.daraja.util.Env;
import com.androidstudy.daraja.util.TransactionType;
import com.dorlalin.bio.mbia.Utils;
import com.dorlalin.bio.mbia.VerifyMbeca;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * M-Pesa checkout of a product. The purchase is recorded per device under
 * Payments/&lt;path&gt;/&lt;product&gt;/&lt;device id&gt;, with paid "No" until M-Pesa confirms it.
 */
public class Lipa {
    /**
     * Only the initDaraja callback writes this field, and checkPayments reads it. It stays null
     * until a token has arrived, and a newer token replaces the old one for every instance.
     */
    private static String accessToken;

    public Daraja initDaraja() {
        return Daraja.with("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET", Env.PRODUCTION,
                new DarajaListener<AccessToken>() {
                    @Override
                    public void onResult(@NonNull AccessToken token) {
                        accessToken = token.getAccess_token();
                    }

                    @Override
                    public void onError(String error) {

                    }
                });
    }

    public void showCheckoutDialog(Daraja daraja, String price, Context context, ProgressDialog progressDialog,
                                   String shortCode, String tillNumber, String passKey, String description,
                                   String callbackUrl, String appName, String prod, String loc, TextView textView) {
        EditText phone = new EditText(context);
        phone.setHint("Safaricom phone number");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(context)
                .setTitle(description)
                .setMessage("Pay KES " + price + " with M-Pesa. Enter your Safaricom phone number.")
                .setView(phone)
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Pay", (dialog, which) -> {
                    String number = phone.getText().toString();
                    // Only the length is checked: "0712345678" (10 characters) passes, while nine
                    // characters or fewer are refused before any request is made.
                    if (number.length() < 10) {
                        Toast.makeText(context, "Please enter a valid phone number", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    progressDialog.show();
                    // The entered number goes into two positions of the request. shortCode,
                    // passKey, price, tillNumber and the caller's texts come straight from the
                    // parameters.
                    LNMExpress lnmExpress = new LNMExpress(shortCode, passKey,
                            TransactionType.CustomerBuyGoodsOnline, price, number, tillNumber, number,
                            callbackUrl, appName, description);
                    daraja.requestMPESAExpress(lnmExpress, new DarajaListener<LNMResult>() {
                        @Override
                        public void onResult(@NonNull LNMResult lnmResult) {
                            progressDialog.dismiss();
                            // ResponseCode "0" means M-Pesa accepted the push, not that the
                            // customer paid. Payment is confirmed only later, by checkPayments.
                            if (lnmResult.ResponseCode.equals("0")) {
                                // setValue replaces the whole device node, so a new checkout for
                                // the same product overwrites any earlier record, including its
                                // checkoutRequestId.
                                Map<String, Object> record = new HashMap<>();
                                record.put("paid", "No");
                                // checkPayments sends this id back to M-Pesa to ask about this
                                // exact push.
                                record.put("checkoutRequestId", lnmResult.CheckoutRequestID);
                                record.put("phoneNumber", number);
                                record.put("productPrice", price);
                                record.put("paymentDate", Utils.getTimestamp());
                                payment(context, loc, prod).setValue(record);
                            } else {
                                Toast.makeText(context, "Error please try rerunning the app.", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            progressDialog.dismiss();
                            Toast.makeText(context, "Invalid phone number", Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .show();
    }

    /**
     * Needs a record written by showCheckoutDialog on this device for the same loc and prod.
     * shortCode and passKey must match those used for the push, because VerifyMbeca derives its
     * password from them.
     */
    public void checkPayments(String shortCode, String passKey, String prod, Context context, String loc,
                              ProgressDialog progressDialog, TextView textView, CardView payBtn) {
        DatabaseReference record = payment(context, loc, prod);
        progressDialog.setMessage("Checking the status of the payment . . .");
        progressDialog.show();
        // This is a single read: the listener runs once and does not follow later changes to the
        // record.
        record.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A fresh timestamp is made here, and VerifyMbeca builds the password from this
                // same value. If the record has no checkoutRequestId, String.valueOf turns the
                // null into the text "null", and that is what gets sent.
                String status = new VerifyMbeca().checkTransactionStatus(shortCode, Utils.getTimestamp(), passKey,
                        String.valueOf(snapshot.child("checkoutRequestId").getValue()), accessToken, context, progressDialog);
                progressDialog.dismiss();
                // Only "Bought" marks the record paid and hides the pay button. Every other answer
                // either leaves paid as "No" or removes the record.
                if (status.equals("Bought")) {
                    record.child("paid").setValue("Yes");
                    textView.setText("Bought");
                    payBtn.setVisibility(View.GONE);
                    return;
                }
                String message;
                switch (status) {
                    case "0":
                        message = "Insufficient funds in the provided phone number.";
                        break;
                    case "Canceled":
                        message = "Seems you cancelled the payment.";
                        break;
                    case "Invalid":
                        message = "The payment was declined for the phone number you entered.";
                        break;
                    case "timeout":
                        message = "You took so long to make the payment.";
                        break;
                    case "pinError":
                        message = "Seems you entered a wrong pin.";
                        break;
                    default:
                        message = "The payment has not been received yet. Please confirm again in a moment.";
                }
                // Example: ResultCode 1032 becomes "Canceled", so the record is removed and the
                // dialog reads "Seems you cancelled the payment. Please make another payment."
                // "Pending" and any "Error: ..." text keep the record so that the same push can be
                // checked again.
                if (!status.equals("Pending") && !status.startsWith("Error")) {
                    // The checkout failed for good: drop it so that the product can be bought again.
                    record.removeValue();
                    message += " Please make another payment.";
                }
                new AlertDialog.Builder(context).setTitle("Not paid").setMessage(message)
                        .setPositiveButton("Okay", (dialog, which) -> dialog.dismiss()).show();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled read only closes the progress dialog; no message is shown.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * The device's ANDROID_ID is the last key, so each device keeps its own record per product.
     * The same product bought on another device gets a separate node.
     */
    private static DatabaseReference payment(Context context, String loc, String prod) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return FirebaseDatabase.getInstance().getReference("Payments").child(loc).child(prod).child(deviceId);
    }
}
