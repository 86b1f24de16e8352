package www.glinkwin.com.glink.SDJ;

/**
 * One point of the cleaning map; the last one is the robot.
 */
public class MapCell {
    public int x;
    public int y;
    public int type;
    public int angle;
    public int index;
}
