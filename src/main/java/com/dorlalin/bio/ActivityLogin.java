/*
 * Signs a user in with the email and password from two fields. On success it writes this device's
 * Android ID to profiles/<uid>/loggedDevice and only then restarts the app at SearchActivity with
 * a cleared task. The login button is disabled while a request runs and is enabled again only
 * after a failure, so one tap starts at most one sign-in.
 */
package com.dorlalin.bio;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Objects;

/**
 * Email and password sign-in. The profile then records this device as the signed-in one, which
 * the single-device checks of the other screens compare with, and the app restarts at home.
 */
public class ActivityLogin extends AppCompatActivity {
    FirebaseAuth auth;
    EditText loginEmail, loginPassword;
    Button loginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.setTitle("Sign in");

        loginEmail = findViewById(R.id.loginEmail);
        loginPassword = findViewById(R.id.loginPassword);
        loginBtn = findViewById(R.id.loginBtn);
        auth = FirebaseAuth.getInstance();

        // The email is trimmed but the password is not, so spaces inside a password are kept. An
        // empty field stops here with an error on that field and sends no request.
        loginBtn.setOnClickListener(view -> {
            String email = loginEmail.getText().toString().trim();
            String password = loginPassword.getText().toString();
            if (email.isEmpty()) {
                loginEmail.setError("Enter your email");
            } else if (password.isEmpty()) {
                loginPassword.setError("Enter your password");
            } else {
                // Disabling blocks repeated taps from starting parallel sign-ins. It stays
                // disabled on success because the screen finishes.
                loginBtn.setEnabled(false);
                auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Other screens compare this ID with the stored one to sign out a profile
                        // used on another device, so navigation waits for the write below.
                        String ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                        FirebaseDatabase.getInstance().getReference("profiles")
                                .child(Objects.requireNonNull(auth.getCurrentUser()).getUid())
                                .child("loggedDevice").setValue(ID).addOnCompleteListener(saved -> {
                                    // This runs whether the write succeeded or not. NEW_TASK plus
                                    // CLEAR_TASK drops the login screen and everything under it
                                    // from the back stack.
                                    startActivity(new Intent(ActivityLogin.this, SearchActivity.class)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                    finish();
                                });
                    } else {
                        loginBtn.setEnabled(true);
                        loginPassword.setError("Wrong email or password");
                        Toast.makeText(ActivityLogin.this, Objects.requireNonNull(task.getException()).getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
