/**
 * Resource and text ids of the game's tables. Images are 0x10000 + n, sounds 0x90000 + n.
 */
public final class Tables {

    // Music of each of the three tracks.
    public static final int[] trackMusicIds = {589826, 589827, 589828};
    // Hints shown while a race loads.
    public static final int[] hintTextIds = {110, 111, 112, 113};
    // The seven award fields: {name, goal}; a goal text takes the target as %0.
    public static final int[][] awardTextIds = {
        {114, 121}, {115, 122}, {116, 123}, {117, 124}, {118, 125}, {119, 126}, {120, 127}
    };
    // Medal names by medal + 1; 0 is "no medal".
    public static final int[] medalTextIds = {128, 129, 130, 131};
    // Bronze, silver and gold, then the medal not earned yet.
    public static final int[] medalImageIds = {65570, 65571, 65572, 65573};
    // The two cars; the locked picture is loaded apart.
    public static final int[] carImageIds = {65567, 65568};

    /**
     * This constructor is private and empty, so the class is never instantiated and every table is
     * read as a static field. A caller that writes into one of these arrays changes it for the
     * whole program.
     */
    private Tables() { }
}
