// Stand-in for LuckyWheel's LuckyWheelView: keeps its slices; a spin ends at once on the target index and tells the listener.
package rubikstudio.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import rubikstudio.library.model.LuckyItem;

public class LuckyWheelView extends View {
    public interface LuckyRoundItemSelectedListener {
        void LuckyRoundItemSelected(int index);
    }

    private List<LuckyItem> items = new ArrayList<>();
    private LuckyRoundItemSelectedListener listener;

    public LuckyWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(List<LuckyItem> items) {
        this.items = new ArrayList<>(items);
        invalidate();
    }

    public List<LuckyItem> getData() {
        return items;
    }

    public void setRound(int rounds) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setLuckyRoundItemSelectedListener(LuckyRoundItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Ends the spin on index: the listener set by the time the main looper runs is told. */
    public void startLuckyWheelWithTargetIndex(int index) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.LuckyRoundItemSelected(index);
            }
        });
    }
}
