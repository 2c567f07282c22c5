package unnamed;

public interface SceneConstants {
    int offsetX = main.Game.offsetX;
    int offsetY = main.Game.offsetY;
    int screenWidth = main.Game.screenWidth;
    int screenHeight = main.Game.screenHeight;
    /**
     * Each pattern is a direction key, as GameScene.readDirectionKey numbers it, pressed twice.
     */
    byte[] doubleTapUp = new byte[]{1, 1};
    byte[] doubleTapDown = new byte[]{2, 2};
    byte[] doubleTapLeft = new byte[]{3, 3};
    byte[] doubleTapRight = new byte[]{4, 4};
    int[][] enemyWeaponStats = new int[1][6];
}
