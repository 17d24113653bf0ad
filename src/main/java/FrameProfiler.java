/*
 * Times numbered code sections and draws the results over the screen. allocate must run first to
 * size the slot arrays. startTimer and stopTimer then add to each slot's maximum, total and hit
 * count, but only while no report is showing, so the figures freeze while they are viewed.
 * handleKey moves between modes and drawReport paints the current one.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Frame profiler with three display modes:
 *   OFF -> Max frame time -> Average frame time -> OFF
 * The report is switched on by pressing # and then * within 750 ms;
 * further presses of * cycle through the modes.
 * Each mode shows a two-column grid of profiler slots with labels.
 */
public final class FrameProfiler {
  private static int slotCount = 0;

  private static int[] maxTimes = null;
  private static long[] totalTimes = null;
  private static int[] hitCounts = null;
  private static long[] startTimes = null;

  private static int mode = 0; // 0=off, 1=max, 2=avrg

  private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static int fontHeight = font.getHeight();
  private static int textAnchor = Graphics.LEFT | Graphics.TOP;
  private static long lastPoundTime = -1;

  static void allocate(int size) {
    slotCount = size;
    maxTimes = new int[size];
    totalTimes = new long[slotCount];
    hitCounts = new int[slotCount];
    startTimes = new long[slotCount];
    for (int i = 0; i < startTimes.length; i++) {
      // -1 marks a slot with no start yet, so stopTimer ignores it.
      startTimes[i] = -1;
    }
  }

  static void startTimer(int slot) {
    if (mode > 0) return;
    startTimes[slot] = System.currentTimeMillis();
  }

  static void stopTimer(int slot) {
    if (mode > 0) return;
    // The start is not cleared, so a second stop measures again from the same start.
    if (startTimes[slot] == -1) return;

    long elapsed = System.currentTimeMillis() - startTimes[slot];
    if (elapsed > maxTimes[slot]) {
      maxTimes[slot] = (int)elapsed;
    }
    totalTimes[slot] += elapsed;
    hitCounts[slot]++;
  }

  /**
   * Returns true, consuming the key, while a report is showing or when this key turns it on.
   */
  static boolean handleKey(int key) {
    if (key == Canvas.KEY_STAR) {
      if (mode > 0) {
        mode++;
        if (mode > 2) {
          mode = 0;
          // Leaving the last mode clears all statistics by reallocating with the same size.
          allocate(slotCount);
        }
        return true;
      }
      if (lastPoundTime == -1) {
        return false;
      }
      if (System.currentTimeMillis() - lastPoundTime < 750) {
        mode = 1;
        return true;
      }
    }
    if (key == Canvas.KEY_POUND && mode == 0) {
      lastPoundTime = System.currentTimeMillis();
      return false;
    }
    if (mode != 0) return true;
    return false;
  }

  static boolean drawReport(Graphics g) {
    switch (mode) {
      case 1:
        clearScreen(g);
        g.drawString("MAX TIME ms", 0, 0, textAnchor);

        int y1 = fontHeight + 1;
        int x1 = 0;
        for (int i = 0; i < slotCount; i++) {
          // The second half of the slots starts a new column at x = 88; with 10 slots, slots 5 to
          // 9 go there.
          if (i == slotCount >> 1) {
            y1 = fontHeight + 1;
            x1 = 88;
          }
          String label = i + ":" + maxTimes[i];
          g.drawString(label, x1, y1, textAnchor);
          y1 += fontHeight + 1;
        }
        return true;

      case 2:
        clearScreen(g);
        g.drawString("AVRG TIME ms", 0, 0, textAnchor);

        int y2 = fontHeight + 1;
        int x2 = 0;
        for (int i = 0; i < slotCount; i++) {
          if (i == slotCount >> 1) {
            y2 = fontHeight + 1;
            x2 = 88;
          }
          long avg = -1L;
          if (hitCounts[i] > 0) {
            // Integer division truncates; -1 marks a slot that was never stopped.
            avg = totalTimes[i] / hitCounts[i];
          }
          String label = i + ":" + avg;
          g.drawString(label, x2, y2, textAnchor);
          y2 += fontHeight + 1;
        }
        return true;
    }
    return false;
  }

  private static void clearScreen(Graphics g) {
    // Paints over a fixed 128 by 128 area; fontHeight is raised to at least 8 here, before the
    // rows are laid out.
    g.setClip(0, 0, 128, 128);
    g.setColor(0x80);
    g.fillRect(0, 0, 128, 128);
    g.setColor(0xFF, 0xFF, 0x00);
    g.setFont(font);
    if (fontHeight < 8) {
      fontHeight = 8;
    }
  }
}
