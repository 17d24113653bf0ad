/*
 * Loads a table of timed events from a resource chosen by index into resourcePaths. A 14-byte
 * header is followed by a short count and then, per event, a 4-byte timestamp, a channel byte and
 * a parameter byte, kept in three parallel arrays. clear releases the arrays. Read errors are
 * ignored, leaving the arrays filled only as far as reading got.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SongData {
  private static String[] resourcePaths = {
    "/1979.msd",
  };

  short eventCount;
  int[] timestamps;
  byte[] channels;
  byte[] params;

  public final void load(int trackId) {
    // An index past the table throws before the try is entered.
    String path = resourcePaths[trackId];
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
      readData(in);
      in.close();
    } catch (IOException e) {
    }
  }

  private void readData(DataInputStream in) {
    try {
      // skip the header fields
      in.readInt();
      in.readInt();
      in.readByte();
      in.readByte();
      in.readShort();
      in.readShort();
      
      this.eventCount = in.readShort();
      this.timestamps = new int[this.eventCount];
      this.channels = new byte[this.eventCount];
      this.params = new byte[this.eventCount];

      for (int i = 0; i < this.eventCount; i++) {
        this.timestamps[i] = in.readInt();
        this.channels[i] = in.readByte();
        this.params[i] = in.readByte();
      }
    } catch (Exception e) {
    }
  }

  public final void clear() {
    this.eventCount = 0;
    this.timestamps = null;
    this.channels = null;
    this.params = null;
  }
}
