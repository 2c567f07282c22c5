/*
 * Screen callbacks: entry setup, a per-step update, and drawing onto a Graphics.
 */
package main;

import javax.microedition.lcdui.Graphics;

public interface GameScreen {
  void onEnter();
  void update();
  void render(   Graphics g);
}
