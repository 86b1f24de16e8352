/*
 * Frames are copied in by in(), then read oldest-first through get(), which returns the slot
 * without consuming it, and released by free(). A caller should finish with the frame from get()
 * before calling free(), because in() may overwrite that slot afterwards.
 */
package www.glinkwin.com.glink.SYWMedia;

import java.util.ArrayList;

// Fixed-size ring of reusable frames; widx counts written frames, ridx counts consumed ones.
public class SYWFrameBuffer {
    long ridx = 0;
    long widx = 0;

    ArrayList<Frame> frameList = new ArrayList<Frame>();

    public SYWFrameBuffer(int buf_size, int buf_nums) {
        for (int i = 0; i < buf_nums; i++) {
            frameList.add(new Frame(buf_size));
        }
    }

    public Frame get() {
        // The difference is the count of pending frames; zero means empty, so null is returned.
        if (widx - ridx > 0) {
            return frameList.get((int) (ridx % frameList.size()));
        }

        return null;
    }

    public void free() {
        if (ridx < widx) {
            ridx++;
        }
    }

    public boolean in(byte[] src, int srcPos, int len, long date, int type) {
        // With 4 slots, widx 7 and ridx 3 gives 4 pending, so the input is rejected rather than
        // overwriting unread data.
        if (widx-ridx >= frameList.size()) {
            return false;
        }

        Frame frame = frameList.get((int) (widx % frameList.size()));
        // Slot buffers only grow, so later smaller frames reuse the larger array.
        if (frame.buffer.length < len) {
            frame.buffer = new byte[len];
        }

        System.arraycopy(src, srcPos, frame.buffer, 0, len);
        frame.data_lens = len;
        frame.type = type;
        frame.date = date;

        // Advanced only after the slot is filled.
        widx += 1;

        return true;
    }

    public class Frame {
        public int data_lens = 0;
        public byte[] buffer;
        public int type;
        public long date;

        public Frame(int size) {
            buffer = new byte[size];
        }
    }
}
