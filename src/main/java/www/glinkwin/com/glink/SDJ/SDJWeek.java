package www.glinkwin.com.glink.SDJ;

/**
 * One day's cleaning timer; day 0 is Monday.
 */
public class SDJWeek {
    public boolean on;
    public int hour;
    public int min;
}
