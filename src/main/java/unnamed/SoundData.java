package unnamed;

import javax.microedition.media.Player;

/**
 * The players of the two sound channels, 0 for music and 1 for effects.
 */
final class SoundData {
    Player[] players = new Player[2];
    int[] loops = new int[2];
    String[] mimeTypes = {"audio/x-wav", "audio/midi"};

    /**
     * A failed stop is ignored, so the player is still closed and the channel freed.
     */
    void stop(int channel) {
        if (players[channel] != null) {
            try {
                players[channel].stop();
            } catch (Exception e) {
            }
            players[channel].close();
            players[channel] = null;
        }
    }
}
