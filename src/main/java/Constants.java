/**
 * Holds a single mutable, globally shared segment length, initially ten.
 */
public final class Constants {
    public static int segmentLength = 10;
}
