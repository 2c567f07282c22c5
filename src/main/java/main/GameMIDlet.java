/*
 * Starts the game on its own thread: the constructor registers the MIDlet with GameUtils, creates
 * Game and runs engine.update(), and when that returns the MIDlet destroys itself.
 */
package main;

import javax.microedition.midlet.MIDlet;

import unnamed.GameUtils;

public class GameMIDlet extends MIDlet implements Runnable {

  private Game engine;

  public GameMIDlet() {
    GameUtils.midlet = this;
    engine = new Game();
    new Thread( this).start();
   }

  public void startApp() {
    Game.clearInput();
    Game.paused = false;
  }

  public void pauseApp() {
    Game.paused = true;
  }

  public void destroyApp( boolean unconditional) {
    notifyDestroyed();
  }

  public void run() {
    engine.update();
    destroyApp( true);
  }

}
