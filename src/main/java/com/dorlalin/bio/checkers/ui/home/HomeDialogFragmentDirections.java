/*
 * Builds the navigation request that takes the side-choice dialog to the game. The static factory
 * returns an action object whose setters store the red and white flags in a map. getArguments
 * copies those flags into a Bundle under the keys "red" and "white", using true for any flag that
 * was never set. getActionId names the action resource the NavController follows. equals, hashCode
 * and toString read both flags through getters that unbox the map values, so both setters should
 * be called before using them.
 */
package com.dorlalin.bio.checkers.ui.home;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.dorlalin.bio.R;

import java.util.HashMap;

public class HomeDialogFragmentDirections {
    /**
     * The constructor is private, so the class only serves as a holder for the static factory.
     */
    private HomeDialogFragmentDirections() {
    }

    @NonNull
    public static ActionNavHomeAlertToNavGame actionNavHomeAlertToNavGame() {
        return new ActionNavHomeAlertToNavGame();
    }

    public static class ActionNavHomeAlertToNavGame implements NavDirections {
        /**
         * The raw map goes from argument key to boxed Boolean, and a key appears only after its
         * setter runs. getArguments uses that to tell a set flag from a default.
         */
        private final HashMap arguments = new HashMap();

        private ActionNavHomeAlertToNavGame() {
        }

        @NonNull
        public ActionNavHomeAlertToNavGame setWhite(boolean white) {
            this.arguments.put("white", white);
            return this;
        }

        @NonNull
        public ActionNavHomeAlertToNavGame setRed(boolean red) {
            this.arguments.put("red", red);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        @NonNull
        public Bundle getArguments() {
            // Example: with only setRed(false) called, the Bundle holds red=false and white=true,
            // because the missing white falls back to true.
            Bundle __result = new Bundle();
            if (this.arguments.containsKey("white")) {
                boolean white = (Boolean) this.arguments.get("white");
                __result.putBoolean("white", white);
            } else {
                __result.putBoolean("white", true);
            }
            if (this.arguments.containsKey("red")) {
                boolean red = (Boolean) this.arguments.get("red");
                __result.putBoolean("red", red);
            } else {
                __result.putBoolean("red", true);
            }
            return __result;
        }

        @Override
        @IdRes
        public int getActionId() {
            return R.id.action_nav_home_alert_to_nav_game;
        }

        public boolean getWhite() {
            // This unboxes the stored Boolean directly and, unlike getArguments, applies no
            // default for a missing key.
            return (Boolean) this.arguments.get("white");
        }

        public boolean getRed() {
            return (Boolean) this.arguments.get("red");
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (object == null || getClass() != object.getClass()) return false;

            ActionNavHomeAlertToNavGame that = (ActionNavHomeAlertToNavGame) object;
            // Two actions are equal only when each flag is set on both or on neither, the flags
            // have the same values, and the action ids match.
            if (this.arguments.containsKey("white") != that.arguments.containsKey("white")) return false;
            if (getWhite() != that.getWhite()) return false;
            if (this.arguments.containsKey("red") != that.arguments.containsKey("red")) return false;
            if (getRed() != that.getRed()) return false;
            if (getActionId() != that.getActionId()) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = 1;
            // Example: with white true and red false, the result goes 1 → 31*1+1 = 32 → 31*32+0 =
            // 992 → 31*992 + id = 30752 + id.
            result = 31 * result + (getWhite() ? 1 : 0);
            result = 31 * result + (getRed() ? 1 : 0);
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionNavHomeAlertToNavGame(actionId=" + getActionId() + "){"
                    + "white=" + getWhite()
                    + ", red=" + getRed()
                    + "}";
        }
    }
}
