/*
 * Holds the robot's status fields as raw bytes, plus a list of seven day timers.
 */
package www.glinkwin.com.glink.SDJ;

import java.util.ArrayList;

/**
 * The robot's state from its last device-info packet.
 */
public class SDJDevice {
    public byte sts_power;
    public byte sts_volume;
    public byte sts_dir;
    public byte sts_clear_mode;
    public byte sts_uv;
    public byte sts_sos;
    public byte sts_music_onoff;
    public byte sts_startstop;
    public byte sts_pos_push;
    public byte sts_music_playpause;
    public byte sts_week_mask;
    public byte sts_errocde;
    public byte sts_battery;
    /**
     * The constructor fills it with seven entries, one per day, starting with Monday at index 0.
     */
    public ArrayList<SDJWeek> week = new ArrayList<>();

    public SDJDevice() {
        for (int i = 0; i < 7; i++)
            week.add(new SDJWeek());
    }
}
