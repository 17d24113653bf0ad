/**
 * Fixed list of music resource paths; getTrackPath always returns the first.
 */
final class TrackList {
  
  private static String tracks[] = {
    "/1979.mid",
  };

  public static int getCount() {
    return tracks.length;
  }

  public static String getTrackPath() {
    return tracks[0];
  }
}
