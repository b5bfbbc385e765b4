// Stand-in for LuckyWheel's LuckyItem: one slice of the wheel (text, icon, colour).
package rubikstudio.library.model;

public class LuckyItem {
    public String topText;
    public int icon;
    public int color;
}
