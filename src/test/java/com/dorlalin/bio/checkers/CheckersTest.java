/*
 * Drives the checkers screen the way a user would, under Robolectric. Each test launches
 * MainActivity, clicks home-screen buttons or dialog actions, and taps board cells. It then reads
 * the game back from the activity's bundle and the status text. The board is an int array of 64
 * cells indexed row * 8 + col: GameFragment.RED or WHITE for a man, 0 for an empty cell, and twice
 * the colour for a crowned piece. Every helper that clicks also advances the main looper, so
 * navigation, toasts and any computer reply have run before the next assertion.
 */
package com.dorlalin.bio.checkers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.dorlalin.bio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CheckersTest {
    private MainActivity activity;
    private NavController nav;

    @Before
    public void open() {
        // setup() takes the activity through create, start and resume, so the nav host fragment
        // already exists when findNavController looks it up on the next line.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    private void idle() {
        // Advancing the paused looper's clock by a second runs delayed posts as well as work that
        // is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /**
     * The board layout holds one child per row and each row one child per cell, so (row, col) is
     * two getChildAt calls.
     */
    private void tap(int row, int col) {
        ViewGroup board = activity.findViewById(R.id.game_board);
        ((ViewGroup) board.getChildAt(row)).getChildAt(col).performClick();
        idle();
    }

    /**
     * A move is a tap on the piece's square followed by a tap on the target square.
     */
    private void move(int fromRow, int fromCol, int toRow, int toCol) {
        tap(fromRow, fromCol);
        tap(toRow, toCol);
    }

    private int[] board() {
        // The clone gives the test its own copy, so a snapshot such as start or beforeCapture
        // keeps its contents whatever later happens to the bundle's array.
        return activity.getBundle().getIntArray("board").clone();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.game_status)).getText().toString();
    }

    @Test
    public void twoPlayersPlayBothSidesByHand() {
        click(R.id.btn_player);
        assertEquals(R.id.nav_game, nav.getCurrentDestination().getId());
        assertEquals("Red to move", status());
        // Red sits on rows 5 to 7 and moves up the board: (5, 0) to (4, 1) is one diagonal step.
        move(5, 0, 4, 1);
        // The looper has run on: no computer moved white.
        assertEquals("White to move", status());
        move(2, 1, 3, 2);
        // Index 3 * 8 + 2 = 26 is row 3, column 2.
        assertEquals(GameFragment.WHITE, board()[3 * 8 + 2]);
        assertEquals("Red to move", status());
    }

    @Test
    public void dialogSidesPlayAgainstTheComputer() {
        click(R.id.btn_computer);
        // The computer button first opens a dialog destination; only picking a side navigates to
        // the game.
        assertEquals(R.id.nav_home_alert, nav.getCurrentDestination().getId());
        clickInDialog(R.id.action_red);
        assertEquals(R.id.nav_game, nav.getCurrentDestination().getId());
        move(5, 0, 4, 1);
        // White, the computer, has answered by moving one man off its starting rows.
        assertEquals("Red to move", status());
        assertEquals(GameFragment.RED, board()[4 * 8 + 1]);
        // White starts with 12 men in rows 0 to 2, so 11 there after one reply means exactly one
        // man has stepped out.
        assertEquals(11, countInRows(GameFragment.WHITE, 0, 2));

        // Going back to the home screen lets the second game start fresh through the same dialog.
        activity.onBackPressed();
        idle();
        click(R.id.btn_computer);
        clickInDialog(R.id.action_white);
        // The computer plays red, which moves first.
        assertEquals("White to move", status());
        // Red starts with 12 men in rows 5 to 7; its opening move leaves 11 there.
        assertEquals(11, countInRows(GameFragment.RED, 5, 7));
    }

    @Test
    public void cancelClosesTheDialog() {
        click(R.id.btn_computer);
        // The dialog is held before the click so that isShowing can be checked on that same dialog
        // afterwards.
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickInDialog(R.id.action_cancel);
        assertFalse(dialog.isShowing());
        assertEquals(R.id.nav_home, nav.getCurrentDestination().getId());
    }

    @Test
    public void onlyLegalMovesAndRequiredCapturesArePlayed() {
        click(R.id.btn_player);
        int[] start = board();
        // (5, 2) to (3, 2) goes two rows straight ahead, not diagonally, so it is refused: the
        // board is unchanged and a toast is shown.
        move(5, 2, 3, 2);
        assertArrayEquals(start, board());
        assertEquals("Not a legal move", ShadowToast.getTextOfLatestToast());
        // These two steps put a white man on (3, 4), diagonally next to the red man on (4, 3),
        // with (2, 5) left empty behind it.
        move(5, 2, 4, 3);
        move(2, 5, 3, 4);
        // Red could step elsewhere, but must take the white man on (3, 4).
        int[] beforeCapture = board();
        move(5, 0, 4, 1);
        assertArrayEquals(beforeCapture, board());
        // Jumping from (4, 3) over (3, 4) lands on (2, 5): cell 28 is cleared and cell 21 becomes
        // red.
        move(4, 3, 2, 5);
        assertEquals(0, board()[3 * 8 + 4]);
        assertEquals(GameFragment.RED, board()[2 * 8 + 5]);
        assertEquals("White to move", status());
    }

    @Test
    public void aMultipleJumpCrownsAndWins() {
        // Red at (4, 3) can jump (3, 4) to reach (2, 5), then jump (1, 4) to reach (0, 3), which
        // is on the crowning row and removes the last white piece.
        int[] position = new int[64];
        position[4 * 8 + 3] = GameFragment.RED;
        position[3 * 8 + 4] = GameFragment.WHITE;
        position[1 * 8 + 4] = GameFragment.WHITE;
        // A new game, as the home screen starts one, but from a set position (two players).
        activity.setBundle();
        activity.getBundle().putIntArray("board", position);
        activity.getBundle().putInt("turn", GameFragment.RED);
        nav.navigate(R.id.nav_game);
        idle();
        move(4, 3, 2, 5);
        // The jump goes on: still red's move.
        assertEquals("Red to move", status());
        // A single tap continues the jump because the piece on (2, 5) is still selected; index 3
        // is row 0, column 3.
        tap(0, 3);
        assertEquals(2 * GameFragment.RED, board()[3]);
        assertEquals("Red wins", status());
    }

    /**
     * Counts the cells equal to piece from firstRow through lastRow inclusive; rows 0 to 2 scan
     * indices 0 to 23.
     */
    private int countInRows(int piece, int firstRow, int lastRow) {
        int n = 0;
        for (int i = firstRow * 8; i < lastRow * 8 + 8; i++) if (board()[i] == piece) n++;
        return n;
    }
}
