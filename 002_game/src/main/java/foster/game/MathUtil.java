package foster.game;

import java.util.Random;

final class MathUtil {
    private static final Random rnd = new Random();

    /**
     * A whole number from min to max, both included.
     */
    static int random(int min, int max) {
        // If max is below min, nextInt throws; random(3, 5) gives 3, 4 or 5.
        return min + rnd.nextInt(max - min + 1);
    }

    /**
     * The sine of an angle in degrees, fixed point with 10 fractional bits.
     */
    static int sin(int angle) {
        // sin(90) gives 1024; the cast truncates toward zero.
        return (int) (Math.sin(Math.toRadians(angle)) * 1024);
    }
}
