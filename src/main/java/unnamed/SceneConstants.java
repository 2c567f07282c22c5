package unnamed;

public interface SceneConstants {
    /**
     * The value is always GameCanvas.startX. The table built inside the initialiser is never
     * returned.
     */
    int baseValue = initBaseValue();
    int baseWidth = main.GameCanvas.startY;
    int baseHeight = main.GameCanvas.screenWidth;
    int baseSize = main.GameCanvas.screenHeight;
    /**
     * Each pattern array holds the same number twice.
     */
    byte[] patternA = new byte[]{1, 1};
    byte[] patternB = new byte[]{2, 2};
    byte[] patternC = new byte[]{3, 3};
    byte[] patternD = new byte[]{4, 4};
    int[][] palette = new int[1][6];

    static int initBaseValue() {
        short[][][] data = new short[][][]{{{59, 50, 37}, {31, 51, 12}}, {{130, 121, 104}, {62, 127, 44}}, {{205, 200, 188}, {156, 197, 12}}, {{234, 232, 227}, {234, 241, 51}}};

        return main.GameCanvas.startX;
    }
}
