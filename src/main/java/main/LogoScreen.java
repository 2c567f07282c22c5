/*
 * Shows one logo per Game.stateIndex from /logo.pak, each on its own background colour, moving on
 * after 20 updates or a key press; after the last logo it keeps the about text and goes to state
 * 2.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtils;

public final class LogoScreen implements GameScreen {

  public LogoScreen() {
    Game.frameDelay = 100;
    GameUtils.loadResourceBank( logoPath);
    // The bank's last two resources are not logos: logoCount holds the UTF-8 about text and
    // logoCount + 1 holds three colour bytes per logo.
    logoCount = GameUtils.resourceData.length - 2;
    logoColors = GameUtils.getResource( logoCount + 1);
  }

  public final void onEnter() {
    logo = GameUtils.loadImage( Game.stateIndex);
    int colorIndex = 3 * Game.stateIndex;
    if(logoColors.length > colorIndex) {
      // Masks the signed bytes before shifting, so bytes -1, 0, 0 give 0xFFFF0000; a table too
      // short for this logo keeps the previous colour.
      backgroundColor = ( (logoColors[ colorIndex] & 0xFF) << 16
                  | (logoColors[ colorIndex + 1] & 0xFF) << 8
                  | (logoColors[ colorIndex + 2] & 0xFF)) | 0xFF000000;
    }
    ticks = 0;
  }

  public final void update() {
    if(ticks >= 20 || Game.isPressedNow( -1)) {
      if(Game.stateIndex < logoCount - 1) Game.queueState( Game.stateIndex + 1);
      else {
        Game.aboutText = GameUtils.decodeUtf8( GameUtils.getResource( logoCount));
        GameUtils.clearResources();
        Game.goToState( 2);
      }
    }
    ticks++;
  }

  public final void render(  Graphics g) {
    if ( logo != null) {
      Game.fillBackground( g, backgroundColor);
      GameUtils.drawImageAligned( g, logo, 0, 0, Game.screenWidth, Game.screenHeight, 
          0,
          Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  private String logoPath = "/logo.pak";
  private int logoCount;
  private byte[] logoColors;
  private Image logo;
  private int backgroundColor;
  private int ticks;
}
