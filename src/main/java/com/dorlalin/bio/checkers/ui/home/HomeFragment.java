/*
 * Home screen with two buttons. The computer button opens the side-choice dialog by its action id
 * and passes no arguments. The player button calls setBundle on the host MainActivity, then goes
 * straight to the game with both red and white true. Each listener looks up the NavController from
 * this fragment's view at click time.
 */
package com.dorlalin.bio.checkers.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.dorlalin.bio.R;
import com.dorlalin.bio.checkers.MainActivity;

public class HomeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        Button computer = view.findViewById(R.id.btn_computer);
        computer.setOnClickListener(v -> {
                    // Nothing is passed here, because the dialog later picks the side and sets the
                    // flags.
                    Navigation.findNavController(getView()).navigate(R.id.action_nav_home_to_nav_home_alert);
        });
        Button player = view.findViewById(R.id.btn_player);
        player.setOnClickListener(v -> {
                    ((MainActivity) getActivity()).setBundle();
                    HomeFragmentDirections.ActionNavHomeToNavGame directions = HomeFragmentDirections.actionNavHomeToNavGame();
                    directions.setRed(true);
                    // Both sides are true, unlike the dialog's choices, where only one flag is
                    // true.
                    directions.setWhite(true);
                    Navigation.findNavController(getView()).navigate(directions);
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
