/*
 * Collects a user's payout details and writes them to the PayoutAccount node under their uid.
 * onCreate binds the form views and calls loadSelection for a signed-in user; otherwise it opens
 * ActivityLogin and finishes. loadSelection wires the spinner: "M-Pesa" shows the paypal section
 * and routes save to postPayPal. Any other choice shows bankDetails and routes save to postBank.
 * Both post methods check required fields in a fixed order, flag the first empty one, and
 * otherwise overwrite the user's whole record.
 */
package com.dorlalin.bio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PaymentDetailsActivity extends AppCompatActivity {


    /**
     * Only one of these two sections is visible at a time, switched by the spinner.
     */
    RelativeLayout bankDetails,paypal;
    Spinner paymentSpinner;
    /**
     * email_edit, names_edit and sNames_edit feed postPayPal; the other fields, plus email_edit,
     * feed postBank.
     */
    EditText username_edit, middleNameE, lastNameE, accountnum_edit, phone_edit,bankName_edit,branch_code_edit,bankswift_edit
        ,bankAddress_edit, location_edit, email_edit, names_edit, sNames_edit;
    CardView save;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_details);


        bankDetails=findViewById(R.id.bankDetails);
        paypal=findViewById(R.id.paypal);
        paymentSpinner=findViewById(R.id.paymentSpinner);

        username_edit=findViewById(R.id.username_edit);
        middleNameE=findViewById(R.id.middleNameE);
        lastNameE=findViewById(R.id.lastNameE);
        accountnum_edit=findViewById(R.id.accountnum_edit);
        phone_edit=findViewById(R.id.phone_edit);
        bankName_edit=findViewById(R.id.bankName_edit);
        branch_code_edit=findViewById(R.id.branch_code_edit);
        bankswift_edit=findViewById(R.id.bankswift_edit);
        bankAddress_edit=findViewById(R.id.bankAddress_edit);
        location_edit=findViewById(R.id.location_edit);
        save=findViewById(R.id.save);
        email_edit=findViewById(R.id.email_edit);
        names_edit=findViewById(R.id.names_edit);
        sNames_edit=findViewById(R.id.sNames_edit);

        FirebaseUser user= FirebaseAuth.getInstance().getCurrentUser();

        if(user!=null){
            loadSelection(user.getUid());

        }else{
            // finish removes this screen, so going back from the login screen does not return to
            // this form.
            startActivity(new Intent(this,ActivityLogin.class));
            finish();
        }
    }

    /**
     * The save button is rebound on every spinner change, so the last selection decides which post
     * method runs.
     */
    private void loadSelection(String userId) {

        // position indexes this array directly, so the spinner's entries must be in the same order
        // as R.array.payment, or the wrong section is shown.
        String[] strArray =getResources().getStringArray(R.array.payment);

        // Default routing before any selection arrives; Android normally reports the initial
        // spinner selection as well, which replaces this listener.
        save.setOnClickListener(view -> {
            postBank(userId);
        });

        paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Exact, case-sensitive match: only the entry "M-Pesa" picks the paypal section
                // and postPayPal.
                if(strArray[position].equals("M-Pesa")){
                    paypal.setVisibility(View.VISIBLE);
                    bankDetails.setVisibility(View.GONE);

                    save.setOnClickListener(v -> {postPayPal(userId);});

                }else{ paypal.setVisibility(View.GONE);
                    bankDetails.setVisibility(View.VISIBLE);

                    save.setOnClickListener(v -> {postBank(userId);});
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }
    /**
     * Requires email, first name and surname, checked in that order. With email filled but
     * names_edit empty, only names_edit gets the error and nothing is written.
     */
    private void postPayPal(String userId) {
        if(!email_edit.getText().toString().isEmpty()){
            if(!names_edit.getText().toString().isEmpty()){
                if(!sNames_edit.getText().toString().isEmpty()){
                    DatabaseReference databaseReference= FirebaseDatabase.getInstance().getReference("PayoutAccount");
                    Map<String, Object> map = new HashMap<>();
                    map.put("sellerId", userId);
                    // Stored as the current epoch time in milliseconds, converted to a string.
                    map.put("addDate", String.valueOf(new Date().getTime()));
                    map.put("sellerFirstName", names_edit.getText().toString());
                    map.put("sellerLastName", sNames_edit.getText().toString());
                    map.put("sellerPaymentEmail", email_edit.getText().toString());
                    // The bank fields are written as a single space rather than left out, so every
                    // record carries the same set of keys.
                    map.put("sellerMiddleName", " ");
                    map.put("sellerBankNumber", " ");
                    map.put("sellerBranchCode", " ");
                    map.put("sellerPhoneNumber", " ");
                    map.put("sellerSwiftCode", " ");
                    map.put("sellerBankName", " ");
                    map.put("sellerCountry", " ");
                    map.put("sellerBankAddress", " ");

                    // setValue replaces everything under PayoutAccount/uid, so a record saved by
                    // the other method is fully overwritten.
                    databaseReference.child(userId).setValue(map,
                            new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                    if (error != null) {
                                        Toast.makeText(PaymentDetailsActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Toast.makeText(PaymentDetailsActivity.this, "Saved successfully", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                }else{ sNames_edit.setError("Please fill this field");}
            }else{ names_edit.setError("Please fill this field");}
        }else{ email_edit.setError("Please fill this field");}
    }

    /**
     * Requires ten fields, checked from username_edit down to location_edit. The nested ifs flag
     * only the outermost empty field per tap, so the user fixes them one at a time.
     */
    private void postBank(String userId) {
        // isEmpty rejects only zero-length text, so a field holding just spaces passes every check
        // here.
        if(!username_edit.getText().toString().isEmpty()){
            if(!middleNameE.getText().toString().isEmpty()){
                if(!lastNameE.getText().toString().isEmpty()){
                    if(!accountnum_edit.getText().toString().isEmpty()){
                        if(!phone_edit.getText().toString().isEmpty()){
                            if(!bankName_edit.getText().toString().isEmpty()){
                                if(!branch_code_edit.getText().toString().isEmpty()){
                                    if(!bankswift_edit.getText().toString().isEmpty()){
                                        if(!bankAddress_edit.getText().toString().isEmpty()){
                                            if(!location_edit.getText().toString().isEmpty()){
                                                // Uses the same node and key layout as postPayPal,
                                                // so both methods produce records with identical
                                                // keys.
                                                DatabaseReference databaseReference= FirebaseDatabase.getInstance().getReference("PayoutAccount");
                                                Map<String, Object> map = new HashMap<>();
                                                map.put("sellerId", userId);
                                                map.put("addDate", String.valueOf(new Date().getTime()));
                                                // username_edit supplies the first name here, where
                                                // postPayPal uses names_edit.
                                                map.put("sellerFirstName", username_edit.getText().toString());
                                                map.put("sellerLastName", lastNameE.getText().toString());
                                                // email_edit is not among the checks above, so an
                                                // empty email is written as an empty string.
                                                map.put("sellerPaymentEmail", email_edit.getText().toString());
                                                map.put("sellerMiddleName", middleNameE.getText().toString());
                                                map.put("sellerBankNumber", accountnum_edit.getText().toString());
                                                map.put("sellerBranchCode", branch_code_edit.getText().toString());
                                                map.put("sellerPhoneNumber", phone_edit.getText().toString());
                                                map.put("sellerSwiftCode", bankswift_edit.getText().toString());
                                                map.put("sellerBankName", bankName_edit.getText().toString());
                                                map.put("sellerCountry", location_edit.getText().toString());
                                                map.put("sellerBankAddress", bankAddress_edit.getText().toString());

                                                databaseReference.child(userId).setValue(map,
                                                        new DatabaseReference.CompletionListener() {
                                                            @Override
                                                            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                                                if (error != null) {
                                                                    Toast.makeText(PaymentDetailsActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                                                                    return;
                                                                }
                                                                Toast.makeText(PaymentDetailsActivity.this, "Saved successfully", Toast.LENGTH_SHORT).show();
                                                                finish();
                                                            }
                                                        });
                                            }else{ location_edit.setError("Please fill this field");}
                                        }else{ bankAddress_edit.setError("Please fill this field");}
                                    }else{ bankswift_edit.setError("Please fill this field");}
                                }else{ branch_code_edit.setError("Please fill this field");}
                            }else{ bankName_edit.setError("Please fill this field");}
                        }else{ phone_edit.setError("Please fill this field");}
                    }else{ accountnum_edit.setError("Please fill this field");}
                }else{ lastNameE.setError("Please fill this field");}
            }else{ middleNameE.setError("Please fill this field");}
        }else{ username_edit.setError("Please fill this field");}
    }
}
