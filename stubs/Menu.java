import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A small working replacement for the engine maker's online high-score service, which cannot be
 * had here. It keeps the submitted scores itself, best first, in the record "scores_bubble";
 * submit returns the real rank, its screen lists the table, getStatusText reports the best score
 * and reset clears the table. There is one table, so the board argument is not used.
 */
public class Menu {
    private static final int SIZE = 10;
    private static final String STORE = "scores_bubble";
    private int[] scores = new int[SIZE];
    private int count;
    /** Rank of the last submit, or -1 when it did not enter the table. */
    private int lastRank = -1;
    private Display2 view;
    private boolean entered;

    public Menu() {
        byte[] data = Platform.loadRecord(STORE);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                this.count = in.readUnsignedByte();
                for (int i = 0; i < this.count; ++i) {
                    this.scores[i] = in.readInt();
                }
            } catch (IOException e) {
                this.count = 0;
            }
        }
    }

    /** 1: the last submit entered the table, so its screen should open now; 0, 2: the service is there. */
    public boolean query(int what) {
        if (what == 1) {
            return this.lastRank != -1;
        }

        return true;
    }

    /** Adds values[0] to the table; returns its rank (1 = best), or -1 when it is not in the table. */
    public int submit(int board, int[] values, Object extra) {
        int score = values[0];
        int pos = 0;
        while (pos < this.count && this.scores[pos] >= score) {
            ++pos;
        }

        if (pos >= SIZE) {
            this.lastRank = -1;
            return -1;
        }

        for (int i = (this.count < SIZE ? this.count : SIZE - 1); i > pos; --i) {
            this.scores[i] = this.scores[i - 1];
        }

        this.scores[pos] = score;
        if (this.count < SIZE) {
            ++this.count;
        }

        this.save();
        this.lastRank = pos + 1;
        this.drop();
        return this.lastRank;
    }

    /** Builds the table screen; called while loading, so its commands register on the first update. */
    public void show() {
        this.drop();
        this.view = new Display2();
        this.view.configure(0, this.count == 0 ? 1 : this.count, 0);
        this.view.setStyle(0);
        this.view.setTitle("排行榜", null, 0);
        this.view.setSoftKey(3, 1);
        if (this.count == 0) {
            this.view.setItem(0, 1, "暂无记录", null, -1);
        }

        for (int i = 0; i < this.count; ++i) {
            this.view.setItem(i, 0, (i + 1) + ".  " + this.scores[i], null, -1);
        }

        if (this.lastRank != -1) {
            this.view.setSelection(this.lastRank - 1);
        }

        this.view.setBounds(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
    }

    /** Non-zero once the player leaves the screen. */
    public int update(int ms) {
        if (this.view == null) {
            this.show();
        }

        if (!this.entered) {
            this.view.enter();
            this.entered = true;
        }

        int[] result = this.view.update(ms);
        if (result != null && result[0] == 0) {
            this.entered = false;
            return 1;
        }

        return 0;
    }

    public void paint(Graphics g) {
        if (this.view != null) {
            this.view.paint(g);
        }
    }

    public void keyEvent(int code, int type) {
        if (this.view != null) {
            this.view.keyEvent(code, type);
        }
    }

    /** The best score, or null (item hidden) while the table is empty. */
    public String getStatusText() {
        return this.count == 0 ? null : "最高分 " + this.scores[0];
    }

    public void reset() {
        this.count = 0;
        this.lastRank = -1;
        Platform.saveRecord(STORE, null, 1);
        this.drop();
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(this.count);
            for (int i = 0; i < this.count; ++i) {
                out.writeInt(this.scores[i]);
            }

            out.close();
            Platform.saveRecord(STORE, bytes.toByteArray(), 1);
        } catch (IOException e) {
        }
    }

    /** Frees the screen; the next show or update builds it from the table again. */
    private void drop() {
        if (this.view != null) {
            this.view.close();
            this.view = null;
        }

        this.entered = false;
    }
}
