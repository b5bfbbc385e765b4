package com.dorlalin.bio.checkers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dorlalin.bio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A game of checkers on an 8×8 board: red starts at the bottom and moves up, white starts at the
 * top. A side whose argument ("red", "white") is true is played by hand: tap a piece, then a
 * square. Otherwise the computer plays it. The board lives in the activity's game bundle:
 * "board" holds the 64 squares, row by row (1 a red man, 2 a red king, -1 and -2 the white ones),
 * "turn" the side to move (1 red, -1 white), "selected" and "jumping" the tapped piece and the
 * piece in the middle of a multiple jump (-1 for none).
 */
public class GameFragment extends Fragment {
    public static final int RED = 1, WHITE = -1;
    private final Random random = new Random();
    private final TextView[] squares = new TextView[64];
    private TextView status;
    private Bundle state;
    private int[] board;
    private int turn, selected, jumping;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game, container, false);
        status = view.findViewById(R.id.game_status);
        LinearLayout rows = view.findViewById(R.id.game_board);
        int size = getResources().getDisplayMetrics().widthPixels / 8;
        for (int r = 0; r < 8; r++) {
            LinearLayout row = new LinearLayout(getContext());
            rows.addView(row);
            for (int c = 0; c < 8; c++) {
                int square = r * 8 + c;
                squares[square] = new TextView(getContext());
                squares[square].setGravity(Gravity.CENTER);
                squares[square].setTypeface(Typeface.DEFAULT_BOLD);
                squares[square].setOnClickListener(v -> tap(square));
                row.addView(squares[square], size, size);
            }
        }
        state = ((MainActivity) getActivity()).getBundle();
        if (!state.containsKey("board")) {
            int[] start = new int[64];
            for (int i = 0; i < 64; i++) {
                if (dark(i)) start[i] = i < 24 ? WHITE : i >= 40 ? RED : 0;
            }
            state.putIntArray("board", start);
            state.putInt("turn", RED);
        }
        board = state.getIntArray("board");
        turn = state.getInt("turn");
        selected = state.getInt("selected", -1);
        jumping = state.getInt("jumping", -1);
        show();
        return view;
    }

    private static boolean dark(int square) {
        return (square / 8 + square % 8) % 2 == 1;
    }

    private boolean human(int side) {
        return getArguments().getBoolean(side == RED ? "red" : "white", true);
    }

    /** The legal moves of the side to move, each {from, to, captured square or -1}. */
    private List<int[]> moves() {
        List<int[]> steps = new ArrayList<>(), jumps = new ArrayList<>();
        for (int from = 0; from < 64; from++) {
            int piece = board[from];
            if (piece * turn <= 0 || (jumping >= 0 && from != jumping)) continue;
            for (int dr = -1; dr <= 1; dr += 2) {
                // Men move forward only: red up the board, white down.
                if (Math.abs(piece) == 1 && dr != -turn) continue;
                for (int dc = -1; dc <= 1; dc += 2) {
                    int r = from / 8 + dr, c = from % 8 + dc;
                    if (r < 0 || r > 7 || c < 0 || c > 7) continue;
                    int to = r * 8 + c;
                    if (board[to] == 0) {
                        steps.add(new int[]{from, to, -1});
                    } else if (board[to] * turn < 0 && r + dr >= 0 && r + dr <= 7 && c + dc >= 0 && c + dc <= 7
                            && board[to + dr * 8 + dc] == 0) {
                        jumps.add(new int[]{from, to + dr * 8 + dc, to});
                    }
                }
            }
        }
        // Captures are required, and a multiple jump goes on with jumps alone.
        return jumps.isEmpty() && jumping < 0 ? steps : jumps;
    }

    private void tap(int square) {
        if (!human(turn) || moves().isEmpty()) return;
        if (board[square] * turn > 0 && jumping < 0) {
            selected = square;
            save();
            return;
        }
        for (int[] move : moves()) {
            if (move[0] == selected && move[1] == square) {
                play(move);
                return;
            }
        }
        Toast.makeText(getContext(), "Not a legal move", Toast.LENGTH_SHORT).show();
    }

    private void play(int[] move) {
        int to = move[1];
        board[to] = board[move[0]];
        board[move[0]] = 0;
        boolean crowned = Math.abs(board[to]) == 1 && to / 8 == (turn == RED ? 0 : 7);
        if (crowned) board[to] *= 2;
        jumping = -1;
        if (move[2] >= 0) {
            board[move[2]] = 0;
            jumping = to;
            // A crowned man ends its move; otherwise it jumps on while it can.
            if (crowned || moves().isEmpty()) jumping = -1;
        }
        if (jumping < 0) turn = -turn;
        selected = jumping;
        save();
    }

    /** The computer's move: a capture when there is one (moves() then holds only captures). */
    private void computer() {
        if (getView() == null) return;
        List<int[]> moves = moves();
        play(moves.get(random.nextInt(moves.size())));
    }

    private void save() {
        state.putIntArray("board", board);
        state.putInt("turn", turn);
        state.putInt("selected", selected);
        state.putInt("jumping", jumping);
        show();
    }

    private void show() {
        for (int i = 0; i < 64; i++) {
            Drawable square = new ColorDrawable(!dark(i) ? 0xFFEEDDBB : i == selected ? 0xFFF9A825 : 0xFF8B5A2B);
            if (board[i] != 0) {
                GradientDrawable piece = new GradientDrawable();
                piece.setShape(GradientDrawable.OVAL);
                piece.setColor(board[i] > 0 ? 0xFFD32F2F : 0xFFFAFAFA);
                piece.setStroke(2, Color.BLACK);
                square = new LayerDrawable(new Drawable[]{square, new InsetDrawable(piece, 6)});
            }
            squares[i].setBackground(square);
            squares[i].setTextColor(board[i] > 0 ? Color.WHITE : Color.BLACK);
            squares[i].setText(Math.abs(board[i]) == 2 ? "K" : "");
        }
        boolean over = moves().isEmpty();
        status.setText(over ? (turn == RED ? "White" : "Red") + " wins" : (turn == RED ? "Red" : "White") + " to move");
        if (!over && !human(turn)) status.postDelayed(this::computer, 500);
    }
}
