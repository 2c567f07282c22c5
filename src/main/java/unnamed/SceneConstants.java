package unnamed;

public interface SceneConstants {
    int baseValue = main.Game.offsetX;
    int baseWidth = main.Game.offsetY;
    int baseHeight = main.Game.screenWidth;
    int baseSize = main.Game.screenHeight;
    /**
     * Each pattern array holds the same number twice.
     */
    byte[] patternA = new byte[]{1, 1};
    byte[] patternB = new byte[]{2, 2};
    byte[] patternC = new byte[]{3, 3};
    byte[] patternD = new byte[]{4, 4};
    int[][] enemyWeaponStats = new int[1][6];
}
