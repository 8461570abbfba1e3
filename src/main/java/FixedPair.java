/**
 * Mutable integer pair; normalize rescales both fields in place.
 */
final class FixedPair {
  int first;
  int second;

  public FixedPair() {
    first = 0;
    second = 0;
  }

  public FixedPair(int i, int j) {
    first = i;
    second = j;
  }


  public final void normalize() {
    // Since + binds before >>, 640 becomes 768 >> 8 = 3 before subtracting.
    first = (first + 128 >> 8) - SoundEngine.layerAttributes[1][13];
    second = (second + 128 >> 8) - SoundEngine.getScrollY(1);
  }
}
