// Stand-in for the SuperAwesome SDK (not the real SDK): the utility the provider calls.
package tv.superawesome.lib.sautils;

import java.util.Random;

public class SAUtils {
    public static int randomNumberBetween(int min, int max) {
        return min + new Random().nextInt(max - min + 1);
    }
}
