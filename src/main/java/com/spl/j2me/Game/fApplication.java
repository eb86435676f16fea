package com.spl.j2me.Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * The MIDlet that starts the game: it creates the game canvas, makes it current and starts its loop.
 */
public class fApplication extends MIDlet {
    private GameScreen canvas;

    protected void startApp() {
        // startApp runs again after each pause, so the canvas and its thread are made only on the
        // first call.
        if (canvas == null) {
            canvas = new GameScreen(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.shutdown();
    }
}
