/*
 * Sends a Firebase password-reset email to the address typed in. Empty input is flagged on the
 * field without calling Firebase. On success, a toast is shown and the screen closes; on failure,
 * the exception message from Firebase is shown and the screen stays open.
 */
package com.dorlalin.bio;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class ResetPasswordActivity extends AppCompatActivity {
    FirebaseAuth auth;
    EditText send_Email;
    Button btn_rest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        this.setTitle("Reset Password");

        send_Email = findViewById(R.id.submit_email);
        btn_rest = findViewById(R.id.ResetBtn);


        auth = FirebaseAuth.getInstance();
        btn_rest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String user_email = send_Email.getText().toString();
                // Only emptiness is checked here; a badly formed address is rejected by Firebase,
                // and its message is shown below.
                if (user_email.isEmpty()){
                    send_Email.setError("Enter a Valid Email");
                }else {
                    auth.sendPasswordResetEmail(user_email).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                Toast.makeText(ResetPasswordActivity.this, "Now Check Your Email to Reset Password", Toast.LENGTH_SHORT).show();
                                // Closes the screen after the success toast is queued, so the
                                // toast stays visible on the previous screen.
                                ResetPasswordActivity.super.onBackPressed();
                                finish();
                            }else {
                                // A task that did not succeed carries the exception that caused
                                // it, and its message is shown as is.
                                String error = task.getException().getMessage();
                                Toast.makeText(ResetPasswordActivity.this, error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }


}
