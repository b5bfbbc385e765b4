/*
 * Lets the signed-in user edit their profile record under profiles/<uid> and optionally replace
 * its photo. onCreate loads the record once into the form, and only after that is Save wired up.
 * Picking an image stores its Uri, its path and a decoded bitmap in fields. Save reads
 * Constants/BASEURLIMG into the static BASE_URL. It then either uploads the bitmap as a multipart
 * request and passes the resulting URL to updateDetails, or calls updateDetails with the marker
 * "No". updateDetails checks the form, scans every profile for a clashing username and writes each
 * field as its own child.
 */
package com.dorlalin.bio;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorlalin.bio.model.Profile;
import com.dorlalin.bio.remote.IUploaderAPI;
import com.dorlalin.bio.remote.RetrofitClient;
import com.dorlalin.bio.remote.utils.ProgressRequestBody;
import com.dorlalin.bio.remote.utils.UploadCallBacks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements UploadCallBacks so that ProgressRequestBody, built with this activity in uploadFile,
 * can report upload progress to onProgressUpdate.
 */
public class EditProfileActivity extends AppCompatActivity implements UploadCallBacks {

    /**
     * Uri of the last picked image, set in onActivityResult.
     */
    protected Uri imgUrl;
    CardView SaveInfo;
    Toolbar toolbar;
    EditText PhoneNum,Names,E_mail,country,description,School;
    ImageView profile;
    /**
     * Request code that onActivityResult matches to recognise a result from the image picker.
     */
    private static final int PICK_PHOTO = 1958;
    CardView choose;
    /**
     * Decoded copy of the picked image. A non-null value makes Save upload a new photo; null keeps
     * the stored photo.
     */
    private Bitmap bitmap;
    /**
     * Filesystem path that getPath resolves from the picked Uri; it may be null.
     */
    private String filePath;
    String phoneNumber;
    Uri imageUri;
    /**
     * Uid of the signed-in user, used as the child key under profiles. It is set in onCreate
     * before getUserInfo reads it.
     */
    String userID;
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    DatabaseReference reference;
    String userNames;
    /**
     * levelOfEducation carries the record's userProduct value from getUserInfo to updateDetails.
     */
    String levelOfEducation,countryLocale,schoolInst,image;
    FirebaseDatabase firebaseDatabase;
    /**
     * Set by the username scan in updateDetails and reset to false at the start of each scan, so a
     * clash from an earlier attempt does not linger.
     */
    boolean exists = false;

    /**
     * Form values captured when updateDetails starts. The asynchronous username check and the
     * writes read these captured strings, not the live EditTexts.
     */
    String usernameText2;
    String phoneText2;
    String emailText2;
    String location2;
    String institute;


    /**
     * Retrofit service built by getAPIUpload in postData once BASE_URL is known; uploadFile relies
     * on it being set.
     */
    IUploaderAPI mService;
    /**
     * Always true here, so both picker listeners take the ACTION_PICK branch over the image
     * collection.
     */
    boolean isOnlyImageAllowed = true;
    boolean success;
    /**
     * Shared spinner, shown by the Save listener. It is dismissed by each validation failure, by a
     * username clash, by the final write's completion and by an upload failure.
     */
    ProgressDialog progressDialog;
    String descriptions;
    TextView reset_password;

    String description2;



    /**
     * Views are bound and the picker listeners attached before the sign-in check. With no
     * signed-in user the method opens ActivityLogin and returns before userID is set, so
     * getUserInfo never runs with a null id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);


        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Names = findViewById(R.id.username_edit);
        E_mail = findViewById(R.id.email_edit);
        PhoneNum= findViewById(R.id.phone_edit);
        reset_password = findViewById(R.id.reset_password);
        description = findViewById(R.id.description_edit);
        country = findViewById(R.id.location_edit);
        School = findViewById(R.id.school_edit);

        profile = findViewById(R.id.profile_pic);
        choose = findViewById(R.id.changedp);


        progressDialog = new ProgressDialog(EditProfileActivity.this);
        progressDialog.setMessage("Please Wait...");

        addImage();
        SaveInfo = findViewById(R.id.save);



        user = FirebaseAuth.getInstance().getCurrentUser();
        firebaseDatabase = FirebaseDatabase.getInstance();
        reference = firebaseDatabase.getReference("profiles");
        if (user == null) {
            startActivity(new Intent(this, ActivityLogin.class));
            finish();
            return;
        }
        userID = user.getUid();
        getUserInfo();

        // Password reset is handed to ResetPasswordActivity; this screen does not handle it.
        reset_password.setOnClickListener(view ->
                startActivity(new Intent(EditProfileActivity.this, ResetPasswordActivity.class)));
    }
    /**
     * The toolbar's up arrow (android.R.id.home) closes this screen. The case has no break, so
     * control still falls through to the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Attaches the same picker launch to both the change-photo card and the profile image itself.
     */
    private void addImage() {

        choose.setOnClickListener(view -> {
            // The permission request is started, but the picker opens straight away without
            // waiting for the user's answer or checking the returned boolean.
            hasStoragePermission(123);
            Intent chooseImageIntent;

            if(isOnlyImageAllowed){
                chooseImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }else{

                chooseImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                chooseImageIntent.setType("file/*");
            }
            // The result comes back to onActivityResult under PICK_PHOTO.
            startActivityForResult(chooseImageIntent, PICK_PHOTO);

        });

        profile.setOnClickListener(view -> {
            hasStoragePermission(123);
            Intent chooseImageIntent;

            if(isOnlyImageAllowed){

                chooseImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }else{
                chooseImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                chooseImageIntent.setType("file/*");
            }

            startActivityForResult(chooseImageIntent, PICK_PHOTO);

        });

    }

    /**
     * Shows imageUri full-size in a borderless, zoomable PhotoView dialog, or the bundled avatar
     * when imageUri is null.
     */
    public void showDialogBox(){
        Dialog dialog;
        dialog = new Dialog(EditProfileActivity.this);
        // Removing the features of Normal Dialogs

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.your_dialog_layout);
        PhotoView image = dialog.findViewById(R.id.your_image);
        dialog.getWindow()
                .setBackgroundDrawable(
                        new ColorDrawable(
                                Color.TRANSPARENT));

        dialog.setOnDismissListener(dialog1 -> {


        });
            if (imageUri != null) {
                image.setImageURI(imageUri);
            } else {
                image.setImageResource(R.drawable.avatar);
            }

        dialog.show();
    }

    /**
     * Reads profiles/<userID> once. The fields are filled and the Save listener attached only when
     * the record exists, so for a user without a profile record Save does nothing.
     */
    private void getUserInfo(){
        reference.child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if (snapshot.exists()) {
                    Profile user = snapshot.getValue(Profile.class);


                    /// display image
                    try {
                        // Errors while loading the photo are swallowed so that a bad photo value
                        // does not stop the text fields below from filling in.
                        Glide.with(EditProfileActivity.this).load(Objects.requireNonNull(user).getUserPhoto()).into(profile);
                    } catch (Exception ignored) {
                    }

                    PhoneNum.setText(user.getUserPhone());
                    Names.setText(user.getUserName());
                    E_mail.setText(user.getUserEmail());
                    description.setText(user.getUserDescription());
                    country.setText(user.getUserLocation());
                    School.setText(user.getUserInstitution());
                    // Written back unchanged on save; the form has no field for it.
                    levelOfEducation = snapshot.child("userProduct").getValue(String.class);

                    // Save shows the spinner first; every later step in postData, uploadFile and
                    // updateDetails runs asynchronously behind it.
                    SaveInfo.setOnClickListener(view -> {

                        progressDialog.show();
                        postData();
                    });

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }


        });
    }

    /**
     * imgUrl is either the uploaded photo's URL or the marker "No", which leaves userPhoto
     * untouched. The user is read again from FirebaseAuth; if nobody is signed in, nothing is
     * saved.
     */
    private void updateDetails(String imgUrl) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
        String userId = firebaseUser.getUid();

            usernameText2 = Names.getText().toString();
            emailText2 = E_mail.getText().toString();
            phoneText2 = PhoneNum.getText().toString();
            location2 = country.getText().toString();
            institute = School.getText().toString();
            description2 = description.getText().toString();

            // Points at this user's own record. Each field below is written to its own child
            // rather than as one object.
            DatabaseReference referencey = FirebaseDatabase.getInstance().getReference("profiles").child(userId);


            // Checks run in form order and stop at the first empty field, which gets the error and
            // the focus. Description and school may be left empty.
            if (usernameText2.isEmpty() && usernameText2.length() <= 100) {
                progressDialog.dismiss();
                Names.setError("Please enter your username");
                Names.requestFocus();
            } else if (emailText2.isEmpty()) {
                progressDialog.dismiss();
                E_mail.setError("Please enter your email address");
                E_mail.requestFocus();
            } else if (phoneText2.isEmpty()) {
                progressDialog.dismiss();
                PhoneNum.setError("Please enter your phone number");
                PhoneNum.requestFocus();
            } else if (location2.isEmpty()) {
                progressDialog.dismiss();
                country.setError("Please enter your location");
                country.requestFocus();
            } else {
                // Make sure no other profile already uses this username

                FirebaseDatabase.getInstance().getReference("profiles")

                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            // Reads the whole profiles node once and compares each other user's
                            // userName with the typed one using String.equals, which is
                            // case-sensitive. A typed "Alpha" does not clash with a stored
                            // "alpha", but a typed "alpha" does.
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                exists = false;
                                for (DataSnapshot ds : snapshot.getChildren()) {
                                    Profile user = ds.getValue(Profile.class);

                                    // The current user's own record is skipped, so keeping one's
                                    // existing username is never reported as taken.
                                    if (!firebaseUser.getUid().equals(Objects.requireNonNull(user).getUserId())) {

                                        if (Objects.requireNonNull(user).getUserName().equals(usernameText2)) {

                                            exists = true;

                                        }
                                    }


                                }
                                // The writes go out only when no other profile uses the name.
                                if (!exists)
                                {

                                    referencey.child("userName").setValue(usernameText2);//change details
                                    // The marker "No" from postData means there is no new photo,
                                    // so the stored userPhoto stays as it was.
                                    if (!imgUrl.equals("No")) {
                                        referencey.child("userPhoto").setValue(imgUrl);//change details
                                    }
                                    referencey.child("userEmail").setValue(emailText2);//change details
                                    referencey.child("userPhone").setValue(phoneText2);//change details
                                    referencey.child("userProduct").setValue(levelOfEducation);//change details
                                    referencey.child("userDescription").setValue(description2);//change details
                                    referencey.child("userLocation").setValue(location2);//change details
                                    // Only this last write reports completion. The toast and
                                    // finish() follow it without waiting on the earlier writes;
                                    // a refused write shows its error and keeps the screen open.
                                    referencey.child("userInstitution").setValue(institute, new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                            if (error != null) {
                                                progressDialog.dismiss();
                                                Toast.makeText(EditProfileActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            Toast.makeText(EditProfileActivity.this, "Successful", Toast.LENGTH_LONG).show();
                                            progressDialog.dismiss();
                                            finish();
                                        }
                                    });

                                }

                                else {
                                    // A clash dismisses the spinner and marks the username field;
                                    // nothing is written.
                                    progressDialog.dismiss();
                                    Names.setError("Username already exists");
                                    Names.requestFocus();
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });

            }
        }
    }

    /**
     * Fetches Constants/BASEURLIMG and stores it in the static BASE_URL before building the
     * Retrofit service, because getAPIUpload reads BASE_URL. With a picked bitmap the photo is
     * uploaded under a file name containing a random UUID; otherwise the details are saved
     * directly with the marker "No". If the constant is absent, neither branch runs.
     */
    private void postData() {
        FirebaseDatabase.getInstance().getReference("Constants").child("BASEURLIMG")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            BASE_URL = Objects.requireNonNull(snapshot.getValue()).toString();
                            String uid = UUID.randomUUID().toString();
                            mService = getAPIUpload();
                            if (bitmap != null) {

                                // The last argument becomes the prefix of the photo URL. With
                                // BASE_URL b and file name n, a successful upload saves b +
                                // "images/" + n as userPhoto.
                                uploadFile(filePath, "ElimuCup_" + uid + "_IMG.jpg", 1, BASE_URL+"images/");
                            }else {
                                updateDetails("No");
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

    }

    /**
     * Static, so the value fetched by postData is shared by every instance and outlives this
     * activity.
     */
    public static String BASE_URL;

    /**
     * Sends the bitmap as the multipart part "uploaded_file", with imageTitle as its file name.
     * The response is handled asynchronously in the Retrofit callback.
     */
    public boolean uploadFile(String choosedFile, String imageTitle, int where, String base) {
        success = false;

        if (bitmap != null) {
            // The request body is the bitmap re-encoded to a cache file; choosedFile, the picked
            // file's path, may be null when the picker gives none.
            ProgressRequestBody fileBody = new ProgressRequestBody(bitmapFile(bitmap),this);
            final MultipartBody.Part body = MultipartBody.Part.createFormData("uploaded_file", imageTitle, fileBody);
            Thread mThread = new Thread() {
                @Override
                public void run() {

                    mService.uploadedFile(body).enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            if (!response.isSuccessful()) {
                                // A non-2xx response is routed through onFailure, so both kinds of
                                // failure share one path.
                                onFailure(call, new IOException("HTTP " + response.code()));
                                return;
                            }
                            success = true;

                            // postData passes 1 for where, so on that path this check is skipped
                            // and only updateDetails runs.
                            if (where == 3 || where == 4) {
                                finish();
                            }
                            // base + imageTitle is the URL stored as userPhoto.
                            updateDetails(base + imageTitle);

                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            success = false;
                            // Nothing is saved; the user may tap Save again.
                            runOnUiThread(() -> {
                                progressDialog.dismiss();
                                Toast.makeText(EditProfileActivity.this, "Upload failed, please try again", Toast.LENGTH_LONG).show();
                            });
                        }
                    });
                }

            };
            mThread.start();
        }
        return success;
    }


    /**
     * Builds the upload service against the current BASE_URL, which postData must set first.
     */
    private IUploaderAPI getAPIUpload() {
        return RetrofitClient.getClient(BASE_URL).create(IUploaderAPI.class);
    }


    /**
     * Re-encodes the bitmap as JPEG at quality 100 into a cache file named by the current time in
     * milliseconds plus ".jpg", and returns that file for the request body.
     */
    public File bitmapFile(Bitmap bitmap) {
        File f = new File(getCacheDir(), new Date().getTime() + ".jpg");
        try {
            f.createNewFile();
        } catch (Exception e) {
            Log.e("Magic", e.getLocalizedMessage());
        }

        //Convert bitmap to byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();

//write the bytes in file
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return f;
    }


    /**
     * Resolves a content Uri to the file path in the MediaStore DATA column, reading the first row
     * of the query.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }



    /**
     * Handles only a successful PICK_PHOTO result. It records the Uri and the path, decodes the
     * full image into bitmap for the upload and shows it in the profile view at once. If decoding
     * fails, the error is logged and bitmap keeps its previous value.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (reqCode == PICK_PHOTO) {
                Uri selectedImage = data.getData();
                imgUrl = selectedImage;
                filePath = getPath(selectedImage);
                // This local array named filePath shadows the field inside the block; the field
                // was already set on the line above.
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);


                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                profile.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Method to check if the storage permission has been granted
     ***/
    public boolean hasStoragePermission(int permission_request_code) {
        // On API 23 and above without write permission, it starts the permission request and
        // returns false. On older versions, or once the permission is granted, it returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission_request_code);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Progress reported by ProgressRequestBody arrives here; nothing is displayed with it.
     */
    @Override
    public void onProgressUpdate(int percent) {

    }



}
