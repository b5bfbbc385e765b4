/*
 * Holds the two navigation requests that leave the home screen. The first factory returns a fixed
 * ActionOnlyNavDirections for the dialog, which has only an action id and no arguments. The second
 * returns an action to the game whose setters put the red and white flags into a map. getArguments
 * turns that map into a Bundle keyed "red" and "white", using true for any flag left unset. The
 * getters, equals, hashCode and toString all unbox the stored values, so both flags should be set
 * before any of them are used.
 */
package com.dorlalin.bio.checkers.ui.home;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.dorlalin.bio.R;

import java.util.HashMap;

public class HomeFragmentDirections {
    private HomeFragmentDirections() {
    }

    @NonNull
    public static NavDirections actionNavHomeToNavHomeAlert() {
        // This action carries no arguments, so the shared argument-less NavDirections type is
        // enough.
        return new ActionOnlyNavDirections(R.id.action_nav_home_to_nav_home_alert);
    }

    @NonNull
    public static ActionNavHomeToNavGame actionNavHomeToNavGame() {
        return new ActionNavHomeToNavGame();
    }

    public static class ActionNavHomeToNavGame implements NavDirections {
        /**
         * The raw map goes from key to boxed Boolean. A key is present only after its setter runs,
         * and getArguments uses that to choose between the stored value and the default.
         */
        private final HashMap arguments = new HashMap();

        private ActionNavHomeToNavGame() {
        }

        @NonNull
        public ActionNavHomeToNavGame setWhite(boolean white) {
            // The setter replaces any earlier value and returns this for chaining.
            this.arguments.put("white", white);
            return this;
        }

        @NonNull
        public ActionNavHomeToNavGame setRed(boolean red) {
            this.arguments.put("red", red);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        @NonNull
        public Bundle getArguments() {
            // Example: with neither setter called, the Bundle holds white=true and red=true, the
            // same result the player button gets by setting both to true.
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
            // This is the action resource id the NavController follows to reach the game.
            return R.id.action_nav_home_to_nav_game;
        }

        public boolean getWhite() {
            return (Boolean) this.arguments.get("white");
        }

        public boolean getRed() {
            return (Boolean) this.arguments.get("red");
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (object == null || getClass() != object.getClass()) return false;

            ActionNavHomeToNavGame that = (ActionNavHomeToNavGame) object;
            // Equality requires matching presence and value for each flag, checked white then red,
            // and then a matching action id.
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
            // Example: with both flags true, the result goes 1 → 31+1 = 32 → 31*32+1 = 993 →
            // 31*993 + id = 30783 + id.
            result = 31 * result + (getWhite() ? 1 : 0);
            result = 31 * result + (getRed() ? 1 : 0);
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionNavHomeToNavGame(actionId=" + getActionId() + "){"
                    + "white=" + getWhite()
                    + ", red=" + getRed()
                    + "}";
        }
    }
}
