import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: a list of frames, each a list of keys shown one after another.
 * <p>
 * A frame is a short[]: the key count, then the keys back to back. A key is the image id (high
 * and low 16 bits; -1 for a key with no image), its duration in ms (0 stays for ever), the
 * origin offset x and y, width, height, the box count, then (id, x, y, w, h) per box. An
 * animation resource entry holds one frame as big-endian 16-bit values in that same order.
 */
public final class SpriteAnimation
{
  private short[][] frames;
  /** This instance's images by id, loaded when first drawn. */
  private Hashtable images = new Hashtable();
  public int frameIndex;
  public int keyIndex;
  private int keyStart;
  private int repeats;
  private int keyTime;
  private boolean finished;
  
  public SpriteAnimation(short[] frame, boolean owned)
  {
    this(new short[][] { frame }, owned);
  }
  
  /** Starts at frame 0, key 0, looping; the flag (true for animation entries) needs no handling here. */
  public SpriteAnimation(short[][] frames, boolean owned)
  {
    this.frames = frames;
    // With -1 repeats the animation loops until told otherwise.
    setFrame(0, -1, true);
  }
  
  public static short[] decodeFrames(int rid)
  {
    byte[] data = GameScreen.readResource(rid);
    short[] frame = new short[data.length / 2];
    for (int i = 0; i < frame.length; i++) {
      // Big-endian; masking the low byte keeps its sign out of the high half. An odd trailing byte
      // is dropped.
      frame[i] = (short)(data[i * 2] << 8 | data[i * 2 + 1] & 0xFF);
    }
    return frame;
  }
  
  /** One frame per image id, each a single key that shows the whole image. */
  public static short[][] decodeAllFrames(int[] rids)
  {
    short[][] result = new short[rids.length][];
    for (int i = 0; i < rids.length; i++)
    {
      Image image = GameScreen.loadImage(rids[i]);
      // One key with duration 0, so it never advances, a zero offset, the image size and no boxes.
      // draw masks the low half back, so ids past 32767 survive the short cast.
      result[i] = new short[] { 1, (short)(rids[i] >> 16), (short)rids[i], 0, 0, 0,
        (short)image.getWidth(), (short)image.getHeight(), 0 };
    }
    return result;
  }
  
  public static Image loadImage(int rid, int first, int count)
  {
    return GameScreen.loadImage(rid);
  }
  
  /** Every entry is self-contained, so there is no shared table to read first. */
  public static void loadResources() throws IOException {}
  
  public static void fillStrip(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2, int k)
  {
    g.fillTriangle(x0, y0, x1, y1, x2, y2);
  }
  
  public final int getFrameCount()
  {
    return frames.length;
  }
  
  /** repeats -1 loops for ever; reset starts the frame again at key 0. */
  public final void setFrame(int frame, int repeats, boolean reset)
  {
    frameIndex = frame;
    this.repeats = repeats;
    if (reset)
    {
      keyTime = 0;
      finished = false;
      keyIndex = 0;
    }
    // Without reset, the key is clamped to the new frame's last: key 5 in a 3-key frame becomes
    // key 2.
    seekKey(Math.min(keyIndex, getRemainingRepeats() - 1));
  }
  
  public final void seekKey(int key)
  {
    short[] frame = frames[frameIndex];
    int p = 1;
    for (int i = 0; i < key; i++) {
      // A key spans 8 values plus 5 per box; with 7 boxes each key is 43, so key 2 starts at 87.
      p += 8 + frame[p + 7] * 5;
    }
    keyIndex = key;
    keyStart = p;
  }
  
  public final void advance(int ms)
  {
    int duration;
    keyTime += ms;
    // A duration of 0 holds the key for ever; a long ms steps over several keys in one call.
    while (!finished && (duration = frames[frameIndex][keyStart + 2]) > 0 && keyTime >= duration)
    {
      keyTime -= duration;
      if (keyIndex + 1 < getRemainingRepeats()) {
        seekKey(keyIndex + 1);
      } else if (repeats == -1 || --repeats > 0) {
        seekKey(0);
      } else {
        finished = true;
      }
    }
  }
  
  public final boolean isFinished()
  {
    return finished;
  }
  
  /** The number of keys in the current frame. */
  public final int getRemainingRepeats()
  {
    return frames[frameIndex][0];
  }
  
  public final void draw(Graphics g, int x, int y)
  {
    short[] frame = frames[frameIndex];
    int rid = frame[keyStart] << 16 | frame[keyStart + 1] & 0xFFFF;
    // This is -1 only when both halves are 0xFFFF.
    if (rid == -1) {
      return;
    }
    Integer key = new Integer(rid);
    Image image = (Image)images.get(key);
    if (image == null)
    {
      image = GameScreen.loadImage(rid);
      images.put(key, image);
    }
    // Anchor 20 is TOP | LEFT; the origin offset is taken off so that (x, y) marks the origin.
    g.drawImage(image, x - getOffsetX(), y - getOffsetY(), 20);
  }
  
  public final int getOffsetX()
  {
    return frames[frameIndex][keyStart + 3];
  }
  
  public final int getOffsetY()
  {
    return frames[frameIndex][keyStart + 4];
  }
  
  public final int getWidth()
  {
    return frames[frameIndex][keyStart + 5];
  }
  
  public final int getHeight()
  {
    return frames[frameIndex][keyStart + 6];
  }
  
  public final short[] getFrame()
  {
    return frames[frameIndex];
  }
  
  /** Index in getFrame() of the current key's box count. */
  public final int getDataOffset()
  {
    return keyStart + 7;
  }
  
  public final void dispose()
  {
    images.clear();
  }
}
