/*
 * Runs the title flow: state 0 shows the cover with a blinking prompt until a key is pressed, and
 * state 2 runs the menu over the cover. Menu results 3 and 4 request state 6, either with fresh
 * save values or after loading them. The constructor takes both images from /cover.pak: frame 0 is
 * the prompt and frame 1 the cover.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtils;
import unnamed.ImageSet;

public final class TitleScreen implements GameScreen {

  public TitleScreen() {
    GameUtils.loadResourceBank( "/cover.pak");
    coverPak = new ImageSet();
    for( int i = 0;i < 2;i++) {
      // append the loaded frame to the image set
      Image image = GameUtils.loadImage( i);
      int length = coverPak.images.length;
      Image[] oldFrames = coverPak.images;
      coverPak.images = new Image[ length + 1];
      System.arraycopy( oldFrames, 0, coverPak.images, 0, length);
      coverPak.images[ length] = image;
    }
    GameUtils.clearResources();

    Game.enterMenu( 0, Game.initialLoad ? GameUtils.loadTarget : 0, 100);
  }

  public final void onEnter() {
  }

  public final void update() {
    switch ( Game.stateIndex) {
    case 0:
      if ( Game.isPressedNow( -1)) {
        if ( Game.menuItems == null) Game.enterMenu( 0, 0, 0);
        Game.queueState( 2);
      }
      break;

    case 2:
      switch( Game.updateMenu()) {
      case 3:
        // A negative short 0 starts afresh: score 0, difficulty 3, shorts 0 to 3 set to 0, 0, 100,
        // 0 and written with saveData(1) before state 6 is requested.
        if ( Game.getShort( 0) < 0) {
          GameScene.score = 0;
          GameScene.difficulty = 3;
          Game.setShort( 0, 0);
          Game.setShort( 1, 0);
          Game.setShort( 2, 100);
          Game.setShort( 3, 0);
          Game.saveData( 1);
          Game.requestState( 6, 0);
        } else {
          Game.requestState( 6, 10);
        }
        break;

      case 4:
        Game.requestState( 6, 0);
        Game.loadData( 1);
        // The score is read from short 1 only after loadData(1) has run.
        GameScene.score = Game.getShort( 1);
        break;

      case -2: 
        Game.queueState( 0);
        Game.clearMenu();
        // Nulling menuItems makes the next key press in state 0 rebuild the menu with enterMenu(0,
        // 0, 0).
        Game.menuItems = null;
        break;
      }
      break;

    case 1:
    default:
      break;
    }
  }

  public final void render( Graphics g) {
    Game.fillBackground( g, 0xFF000000);
    // 25 is binary 11001, so this second fill runs in state 0, or in state 2 when menuState is 0,
    // 3 or 4.
    if( Game.stateIndex == 0 || ( Game.stateIndex == 2 && (25 & (1 << Game.menuState)) != 0)) {
      Game.fillBackground( g, 0xFF000000);
    }
    switch ( Game.stateIndex) {
    case 0:
      drawCover( g);
      // Shows the prompt 7 of every 10 frames, which makes it blink.
      if ( (GameUtils.frameCount % 10) < 7)
        coverPak.drawImage( g, 0, Game.offsetX, Game.offsetY - 30, 
            Game.viewWidth, Game.viewHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
      break;

    case 2:
      drawCover( g);
      if( Game.menuItems != null) {
        Game.paintMenu( g);
      }
      break;

    case 3:
      drawCover( g);
      break;

    case 1:
    default:
      break;
    }
  }

  private final void drawCover(  Graphics g) {    
    coverPak.drawImage( g, 1, Game.offsetX, Game.offsetY, 
        Game.viewWidth, Game.viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);    
  }

  private ImageSet coverPak;


};
