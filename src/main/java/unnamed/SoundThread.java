/*
 * Plays the game's sounds on a background thread by polling the static per-channel arrays in
 * GameScreen every 20 ms until the canvas asks to stop. For each of the two channels it carries
 * out a pending stop request first. Otherwise it starts the pending resource when it differs from
 * the current one or a restart is flagged, loading its bytes through ResourceCache and building a
 * new Player. queueMusic, pauseSounds and resumeSounds only write these arrays, and this loop is
 * what acts on them. Channel 0 loops its sound without end, and channel 1 plays once.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundThread extends Thread
{
    private final GameScreen canvas;

    SoundThread(GameScreen canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        while (!this.canvas.stopRequested)
        {
            for (int i = 0; i < 2; i++)
            {
                // While sound is off, a channel is looked at only if it has a stop pending;
                // pauseSounds sets the stop flags before turning sound off, so the players still
                // get stopped.
                if ((!GameScreen.isSoundActive()) && (!GameScreen.stopFlags[i]))
                    continue;

                if (!GameScreen.stopFlags[i])
                {
                    // Skips when nothing is pending, or when the pending id matches the one
                    // playing and no restart is flagged. Example: queueMusic(1, false) while 1
                    // plays does nothing; queueMusic(1, true) plays it again.
                    if (( GameScreen.pendingSound[i] == -1) 						   // non in attesa
                            || (( GameScreen.pendingSound[i] == GameScreen.currentSound[i]) // in attesa ma uguali
                            && (!GameScreen.getRestartFlags()[i])))
                        continue;

                    // The request is consumed before loading, so a failed load is not retried on
                    // the next pass.
                    GameScreen.currentSound[i] = GameScreen.pendingSound[i];
                    GameScreen.pendingSound[i] = -1;
                    GameScreen.soundManager.loops[i] = GameScreen.channelEnabled[i];

                    // A channelEnabled value of zero means stop the channel instead of playing.
                    if (GameScreen.channelEnabled[i] != 0)
                    {
                        SoundData manager = GameScreen.soundManager;
                        ByteArrayInputStream stream = null;
                        // Only the music channel loops.
                        boolean loop = i == 0;
                        int resId = GameScreen.currentSound[i];
                        int playerIndex = i;

                        try
                        {
                            // Read under the sound folder without touching the prefix the game
                            // thread loads with.
                            stream = new ByteArrayInputStream(ResourceCache.readResource(GameData.sceneNames[9], resId));
                        }
                        catch (Exception e) {}  // risorsa non caricata: nessuna riproduzione

                        if (stream != null)
                        {
                            // Every sound is created with the same MIME type entry.
                            String type = manager.mimeTypes[1];

                            if (playerIndex > -1 && playerIndex < manager.players.length)
                            {
                                try
                                {
                                    // The old player in this slot is stopped before its
                                    // replacement takes over.
                                    if (manager.players[playerIndex] != null)
                                        manager.stop(playerIndex);

                                    Player player;
                                    (player = manager.players[playerIndex] = Manager.createPlayer(stream, type)).realize();
                                    if (loop)
                                        player.setLoopCount(-1);

                                    player.start();
                                    manager.players[playerIndex] = player;
                                }
                                catch (Exception e)
                                {
                                    // On failure the slot is closed and cleared, so the next
                                    // request builds a fresh player.
                                    if (manager.players[playerIndex] != null)
                                        manager.players[playerIndex].close();

                                    manager.players[playerIndex] = null;
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    else  // --- STOP ---
                    {
                        // Clearing both ids lets a later request for the same sound play again.
                        GameScreen.currentSound[i] = -1;
                        GameScreen.pendingSound[i] = -1;
                        GameScreen.soundManager.stop(i);
                    }

                    // A restart flag is used once and then cleared.
                    if (GameScreen.getRestartFlags()[i])
                        GameScreen.getRestartFlags()[i] = false;
                }
                else  // stopFlags[i] == true
                {
                    // The stop runs once and its flag is cleared; currentSound stays as it was, so
                    // resumeSounds can queue channel 0's last track again.
                    if (GameScreen.stopFlags[i])
                    {
                        GameScreen.soundManager.stop(i);
                        GameScreen.stopFlags[i] = false;
                    }
                }
            }

            try
            {
                Thread.sleep(20L);
            }
            catch (Exception e) {}
        }
    }
}
