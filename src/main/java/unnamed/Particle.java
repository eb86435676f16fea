package unnamed;

/**
 * One spark of the goal burst. Positions are fixed point (2048 is one pixel), dirX/dirY a unit
 * vector on the same scale, speed is in pixels per second and ttl/fallTime are in 2048-per-second
 * units. GameScreen4 moves and draws it.
 */
public final class Particle {
    public int x, y;
    public int dirX, dirY;
    public int speed;
    public int ttl;
    public int fallTime;

    /**
     * x and y are taken as given, already fixed point with 2048 per pixel.
     */
    public Particle(int x, int y) {
        this.x = x;
        this.y = y;
        // It flies out for half a second, then falls, and is gone after two seconds.
        speed = 60;
        fallTime = 1024;
        ttl = 4096;
    }
}
