/*
 * Shows a dialog with three choices. Two of them pick one side and open the game through
 * HomeDialogFragmentDirections, with exactly one of the red and white flags true, after calling
 * setBundle on the host activity. The third only closes the dialog. After wiring the buttons, the
 * method lets the dialog window extend past its bounds and hides the system bars in sticky
 * immersive mode.
 */
package com.dorlalin.bio.checkers.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.dorlalin.bio.R;
import com.dorlalin.bio.checkers.MainActivity;

public class HomeDialogFragment extends DialogFragment {
    private NavController navController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_home, container, false);
        TextView red = view.findViewById(R.id.action_red);
        TextView white = view.findViewById(R.id.action_white);
        TextView cancel = view.findViewById(R.id.action_cancel);
        // The controller is resolved once through the activity's nav host and kept in the field,
        // so both side listeners navigate with the same controller.
        navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        red.setOnClickListener(v -> {
            ((MainActivity) getActivity()).setBundle();
            HomeDialogFragmentDirections.ActionNavHomeAlertToNavGame directions =
                    HomeDialogFragmentDirections.actionNavHomeAlertToNavGame();
            // The red-only choice sets red true and white false, and both values reach the game
            // destination as boolean arguments.
            directions.setRed(true);
            directions.setWhite(false);
            navController.navigate(directions);
        });
        white.setOnClickListener(v -> {
            ((MainActivity) getActivity()).setBundle();
            HomeDialogFragmentDirections.ActionNavHomeAlertToNavGame directions =
                    HomeDialogFragmentDirections.actionNavHomeAlertToNavGame();
            // This mirrors the red handler: white is true and red is false.
            directions.setRed(false);
            directions.setWhite(true);
            navController.navigate(directions);
        });
        cancel.setOnClickListener(v -> {
            // Cancel only dismisses the dialog and skips both setBundle and navigation.
            getDialog().dismiss();
        });
        // FLAG_LAYOUT_NO_LIMITS lets the dialog window extend past the screen edges, so the
        // full-screen flags below can cover the area behind the hidden bars.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Sticky immersive full-screen mode
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // The six flags are ORed together so they apply at once, and IMMERSIVE_STICKY hides bars
        // again after the user swipes them in.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(flags);
        return view;
    }
}
