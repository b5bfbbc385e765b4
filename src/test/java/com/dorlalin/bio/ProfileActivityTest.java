/*
 * Robolectric tests for the signed-in user's profile screen. setUp resets the store, signs Amina
 * in, opens the screen and idles until her profile has been read. The tests then check the shown
 * fields and the screens started by each card, and that a signed-out start goes to sign-in. They
 * also check that closing the screen removes its profile listener and that tapping the photo opens
 * an enlarged dialog.
 */
package com.dorlalin.bio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private ProfileActivity activity;

    @Before
    public void setUp() {
        Market.reset();
        Market.signInAmina();
        activity = Robolectric.setupActivity(ProfileActivity.class);
        // The profile is read asynchronously, so the fields are empty until the queue is drained.
        Market.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsYourProfile() {
        // The expected values are the profile that signInAmina stores for Amina.
        assertEquals("Amina", text(R.id.username));
        assertEquals("amina@example.com", text(R.id.email_text));
        assertEquals("0712000001", text(R.id.phone_num));
        assertEquals("Ridge High School", text(R.id.schoolname));
        assertEquals("Nairobi", text(R.id.locationName));
        assertEquals("Biology and chemistry notes", text(R.id.descriptionDeats));
    }

    @Test
    public void opensEditFollowingsAndFollowers() {
        activity.findViewById(R.id.editAll).performClick();
        // Each click is checked against the screen it started before the next click is made.
        assertEquals(EditProfileActivity.class.getName(), Market.started().getComponent().getClassName());
        activity.findViewById(R.id.followingCard).performClick();
        Intent followings = Market.started();
        assertEquals(FollowActivity.class.getName(), followings.getComponent().getClassName());
        // FollowActivity is reused for both lists; the "follow" extra selects followings or
        // followers.
        assertEquals("followings", followings.getStringExtra("follow"));
        activity.findViewById(R.id.followerCard).performClick();
        assertEquals("followers", Market.started().getStringExtra("follow"));
    }

    @Test
    public void signedOutItOpensSignIn() {
        Market.signedOutOpensSignIn(ProfileActivity.class);
    }

    @Test
    public void closingTheScreenDropsItsListener() {
        // After the screen is destroyed, no listener may remain on Amina's profile path.
        Market.dropsItsListeners(ProfileActivity.class, null, "profiles/" + Market.AMINA);
    }

    @Test
    public void photoOpensEnlarged() {
        activity.findViewById(R.id.profile_pic).performClick();
        // The dialog checked is the most recent one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.your_image));
    }
}
