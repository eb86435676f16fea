package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The scene the game loop runs: it ticks and draws each frame, and activeScreen gets the key
 * presses and repeats.
 */
public abstract class BaseScreen {
    public GameScreen3 activeScreen;

    public abstract void update(long now);

    public abstract void paint(Graphics graphics);

    public abstract boolean isExitRequested();

    public abstract void handleKeyRelease(int key);

    /**
     * Called when the game ends; GameScreen2 saves the profile here.
     */
    public abstract void dispose();
}
