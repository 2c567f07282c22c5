package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtils;
import unnamed.ImageSet;

/**
 * Cover screen. State 0 shows a blinking prompt until a key is pressed, then state 2 runs the
 * menu.
 */
public final class TitleScreen implements GameScreen {

  public TitleScreen() {
    GameUtils.loadResourceBank( "/cover.pak");
    coverPak = new ImageSet();
    // The frames array grows by one per image, so frame 0 is the prompt and frame 1 is the cover,
    // matching the indices used in render.
    for( int i = 0;i < 2;i++) {
      // append the loaded frame to the image set
      Image image = GameUtils.loadImage( i);
      int length = coverPak.frames.length;
      Image[] oldFrames = coverPak.frames;
      coverPak.frames = new Image[ length + 1];
      System.arraycopy( oldFrames, 0, coverPak.frames, 0, length);
      coverPak.frames[ length] = image;
    }
    // The resource bank is released only after both frames are copied out of it.
    GameUtils.clearResources();

    Game.openMenu( 0, Game.hasSavedGame ? GameUtils.playerId : 0, 100);
  }

  public final void onEnter() {
  }

  public final void update() {
    switch ( Game.state) {
    case 0:
      if ( Game.keyPressed( -1)) {
        if ( Game.menu == null) Game.openMenu( 0, 0, 0);
        Game.setState( 2);
      }
      break;

    case 2:
      switch( Game.menuAction()) {
      case 3:
        // A negative record value 0 means no save yet: defaults are written and saved before the
        // screen switch, and otherwise the switch uses argument 10.
        if ( Game.getRecordValue( 0) < 0) {
          GameScene.score = 0;
          GameScene.difficulty = 3;
          Game.setRecordValue( 0, 0);
          Game.setRecordValue( 1, 0);
          Game.setRecordValue( 2, 100);
          Game.setRecordValue( 3, 0);
          Game.saveRecord( 1);
          Game.switchScreen( 6, 0);
        } else {
          Game.switchScreen( 6, 10);
        }
        break;

      // The switch comes before the load, so the score is read from the freshly loaded record.
      case 4:
        Game.switchScreen( 6, 0);
        Game.loadRecord( 1);
        GameScene.score = Game.getRecordValue( 1);
        break;

      // Goes back to the cover and drops the menu, so the next key press opens a fresh one.
      case -2: 
        Game.setState( 0);
        Game.closeMenu();
        Game.menu = null;
        break;
      }
      break;

    case 1:
    default:
      break;
    }
  }

  public final void render( Graphics g) {
    Game.fillScreen( g, 0xFF000000);
    // Bits 0, 3 and 4 of 25 select the menu cursor positions that trigger this second clear.
    if( Game.state == 0 || ( Game.state == 2 && (25 & (1 << Game.menuCursor)) != 0)) {
      Game.fillScreen( g, 0xFF000000);
    }
    switch ( Game.state) {
    case 0:
      drawCover( g);
      // Shows the prompt 7 of every 10 counter ticks, which makes it blink.
      if ( (GameUtils.counter % 10) < 7)
        coverPak.drawImage( g, 0, Game.centerX, Game.centerY - 30, 
            Game.viewWidth, Game.viewHeight, 0, 33);
      break;

    case 2:
      drawCover( g);
      if( Game.menu != null) {
        Game.drawMenu( g);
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
    coverPak.drawImage( g, 1, Game.centerX, Game.centerY, 
        Game.viewWidth, Game.viewHeight, 0, 3);    
  }

  private ImageSet coverPak;


};
