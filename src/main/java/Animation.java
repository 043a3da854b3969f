import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One animation of anim.bin: frames cut from one image and actions that list frames. Layout: u8
 * image index, u8 frame count, per frame four u16 (source x, y, width, height), u8 action count,
 * then per action u8 step count and that many u8 frame indices.
 */
public class Animation {
    public int imageIndex;
    public short[][] frames;
    public byte[][] actions;

    public void load(InputStream in) {
        imageIndex = GameView.readByte(in);
        frames = new short[GameView.readByte(in)][4];
        for (int i = 0; i < frames.length; ++i) {
            for (int j = 0; j < 4; ++j) {
                frames[i][j] = (short) GameView.readInt16(in);
            }
        }

        actions = new byte[GameView.readByte(in)][];
        for (int i = 0; i < actions.length; ++i) {
            actions[i] = new byte[GameView.readByte(in)];
            GameView.readFully(in, actions[i], 0, actions[i].length);
        }
    }

    public short[] frame(int action, int step) {
        return frames[actions[action][step]];
    }

    // Draws the frame with its top centre at (x, y), mirrored when flip is set.
    public void draw(Graphics g, int action, int step, int x, int y, boolean flip) {
        short[] f = frame(action, step);
        GraphicsHelper.drawImageIfVisible(x - (f[2] >> 1), y, f[2], f[3], f[0], f[1], GameView.imageCache[imageIndex], g, flip ? 1 : 0);
    }
}
