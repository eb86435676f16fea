package unnamed;

import com.spl.j2me.Game.fApplication;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// classe che gestisce il loop di gioco e gli input

public final class GameScreen extends GameCanvas implements GameData, Runnable
{
    // variabili di stato
    private boolean started = false; 				// il loop elabora solo dopo il primo showNotify
    private boolean ignoreHide = false; 			// evita di ripetere la pausa in hideNotify
    /**
     * Also ends the sound thread's loop.
     */
    boolean stopRequested = false; 				// true quando il loop deve terminare (letto anche da SoundThread)
    private fApplication midlet = null; 					// riferimento al MIDlet per uscire
    private BaseScreen scene; 						// schermata attiva
    
    private Vector inputEvents = null; 				// coda input Vector di array di [tipo, indice tasto]
    public static volatile SoundData soundManager = null; 	// gestore suoni

    // variabili di riproduzione audio
    //2 canali suono
    public static int[] currentSound; 				// indice risorsa attualmente in riproduzione
    public static int[] pendingSound; 				// indice risorsa in attesa di inizio
    public static boolean[] stopFlags; 			// true se devo fermare il canale
    private static boolean[] restartFlags; 		// true per riavviare la traccia anche se uguale a quella corrente
    public static int[] channelEnabled;  				// 0 = ferma il canale, altrimenti riproduce

    private static boolean soundActive = true; 	// true = suoni abilitati
    private static boolean painting = false; 		// true mentre paint è in esecuzione

    // costruttore
    public GameScreen(fApplication midletRef)
    {
        super(false);
        midlet = midletRef;
        setFullScreenMode(true);

        soundManager = new SoundData();

        // array audio da 2 canali
        currentSound = new int[2];
        for (int i = 0; i < currentSound.length; i++)
            // -1 = canale libero
            currentSound[i] = -1;

        pendingSound = new int[2];
        stopFlags = new boolean[2];
        restartFlags = new boolean[2];
        channelEnabled = new int[2];

        for (int i = 0; i < 2; i++)
            stopFlags[i] = false;

        scene = new GameScreen2();
        
        inputEvents = new Vector();

        String appProp = midlet.getAppProperty("Cheat-Enabled"); // legge da JAD/manifest
        GameScreen2.fastMode = false;
        
        if (appProp != null && appProp.equals("true"))
            GameScreen2.fastMode = true;
        
        if ((appProp = midlet.getAppProperty("MIDlet-Version")) == null)  
            appProp = "1.0.0";
        
        GameScreen2.versionSuffix = " " + appProp;
    }

    public final void paint(Graphics g)
    {
        // controllo se sono già in paint, in caso esco
        if (GameScreen.painting)
            return;

        GameScreen.painting = true;

        // The display thread paints too, so shutdown may clear scene meanwhile, and a frame that
        // fails there must not leave painting set for good.
        BaseScreen current = scene;
        try
        {
            if (current != null)
            {
                long currentTime = System.currentTimeMillis();
                current.update(currentTime);
                current.paint(g);
                // The scene decides when the game quits; the loop and the sound thread both end on
                // this flag.
                stopRequested = current.isExitRequested();
            }
        }
        finally
        {
            GameScreen.painting = false;
        }
    }

    /**
     * The sound thread picks this up on channel 0. Setting restart plays it again even if the same
     * sound is already on.
     */
    public static void queueMusic(int soundId, boolean restart)
    {
        pendingSound[0] = soundId;
        restartFlags[0] = restart;
    }

    public static void restartMusic()
    {
        restartFlags[0] = true;
    }

    /**
     * Marks channel 1 free so no one-shot sound comes back when play resumes.
     */
    public static void pauseSounds()
    {
        currentSound[1] = -1;
        pendingSound[1] = -1;
        for (int i = 0; i < 2; i++)
            stopFlags[i] = true;
        
        soundActive = false;
    }

    public static void resumeSounds()
    {
        for (int i = 0; i < 2; i++)
            stopFlags[i] = false;
        
        // Forces the remembered music on channel 0 to start again.
        restartFlags[0] = true;
        pendingSound[0] = currentSound[0];
        soundActive = true;
    }

    public final void run()
    {
        Thread soundThread = new SoundThread(this);
        soundThread.start();
        
        while (!stopRequested)
        {
            try
            {
                // elabora solo dopo il primo showNotify
                if (started && scene != null)
                {
                    // gestione coda input
                    synchronized (inputEvents)
                    {
                        while (inputEvents.size() > 0)
                        {  // [tipo, indice tasto]
                            int[] event = (int[]) inputEvents.firstElement();
                            // Events are removed under the lock while key callbacks on other
                            // threads add to the same queue.
                            inputEvents.removeElementAt(0);
                            
                            switch (event[0])
                            {
                                case 0:
                                    if (scene.activeScreen != null)
                                        scene.activeScreen.handleKey(event[1]);
                                    break;
                                case 1:
                                    if (scene.activeScreen != null)
                                        scene.activeScreen.handleKeyRepeat(event[1]);
                                    break;
                                case 2:
                                    scene.handleKeyRelease(event[1]);
                                    break;
                            }
                        }
                        inputEvents.notify();
                    }

                    // rendering
                    paint(getGraphics());
                    flushGraphics();
                }
                
                try
                {
                    Thread.sleep(20L);
                }
                catch (Exception e) {}
            }
            catch (Exception loopException) // crash ignorato
            {
                // A failed frame would otherwise leave painting stuck at true and block all later
                // paints.
                GameScreen.painting = false;
            }
        }
        shutdown();
    }

    public final void pause()
    {
        ignoreHide = true;
        ((GameScreen2) scene).setPauseOverlay(true);

        if (GameScreen.soundManager != null)
            pauseSounds();
    }

    public final void resumeLoop()
    {
        // The first showNotify only starts the loop; later ones allow hide to pause the game
        // again.
        if (!started)
            started = true;
        else
            ignoreHide = false;
    }

    public final void hideNotify()
    {
        // Only hiding the screen before resumeLoop runs again can trigger a pause, so a second
        // hide does not pause twice.
        if (ignoreHide)
            return;

        pause();
    }

    public final void showNotify()
    {
        resumeLoop();
    }

    public final synchronized void shutdown()
    {
        // Runs once, from the loop's end or from destroyApp on another thread, which the lock
        // keeps apart, and ends both loops; the hide that notifyDestroyed brings must not pause a
        // scene that is gone.
        if (scene == null)
            return;
        stopRequested = true;
        ignoreHide = true;
        scene.dispose();
        scene = null;

        if (GameScreen.soundManager != null)
        {
            SoundData soundData = GameScreen.soundManager;

            for (int i = 0; i < soundData.players.length; ++i)
                soundData.stop(i);
        }

        try
        {
            System.gc();
            
            if (midlet != null)
                midlet.notifyDestroyed();
        }
        catch (Exception notifyException) {}
    }

    protected final void keyPressed(int code)
    {
        switch (code)
        {
            // Number keys 2, 4, 5, 6 and 8 act the same as the keys held at indexes 4, 2, 6, 3 and
            // 5 of the key table.
            case Canvas.KEY_NUM2:
                code = GameData.keyCodes[4];
                break;
            case Canvas.KEY_NUM4:
                code = GameData.keyCodes[2];
                break;
            case Canvas.KEY_NUM5:
                code = GameData.keyCodes[6];
                break;
            case Canvas.KEY_NUM6:
                code = GameData.keyCodes[3];
                break;
            case Canvas.KEY_NUM8:
                code = GameData.keyCodes[5];
                break;
        }

        int i = 0;

        while (i < GameData.keyCodes.length)
        {
            // For codes 65 and up, the code also matches the table entry plus 32, so lowercase
            // letters count as uppercase. Key repeat and release do not do this.
            if (code != GameData.keyCodes[i] && (code < 65 || code != GameData.keyCodes[i] + 32))
                ++i;
            else
            {
                synchronized (inputEvents)
                {
                    inputEvents.addElement(new int[] {0, i});
                    inputEvents.notify();
                }
                return;
            }
        }
    }

    protected final void keyRepeated(int code)
    {
        switch (code)
        {
            case Canvas.KEY_NUM2:
                code = GameData.keyCodes[4];
                break;
            case Canvas.KEY_NUM4:
                code = GameData.keyCodes[2];
                break;
            case Canvas.KEY_NUM5:
                code = GameData.keyCodes[6];
                break;
            case Canvas.KEY_NUM6:
                code = GameData.keyCodes[3];
                break;
            case Canvas.KEY_NUM8:
                code = GameData.keyCodes[5];
                break;
        }

        int i = 0;

        while (true)
        {
            if (i >= GameData.keyCodes.length)
                return;

            if (code == GameData.keyCodes[i])
                break;

            ++i;
        }

        synchronized (inputEvents)
        {
            inputEvents.addElement(new int[] {1, i});
            inputEvents.notify();
        }
    }

    protected final void keyReleased(int code)
    {
        switch (code)
        {
            case Canvas.KEY_NUM2:
                code = GameData.keyCodes[4];
                break;
            case Canvas.KEY_NUM4:
                code = GameData.keyCodes[2];
                break;
            case Canvas.KEY_NUM5:
                code = GameData.keyCodes[6];
                break;
            case Canvas.KEY_NUM6:
                code = GameData.keyCodes[3];
                break;
            case Canvas.KEY_NUM8:
                code = GameData.keyCodes[5];
                break;
        }

        int i = 0;

        while (true)
        {
            if (i >= GameData.keyCodes.length)
                return;

            if (code == GameData.keyCodes[i])
                break;

            ++i;
        }

        synchronized (inputEvents)
        {
            inputEvents.addElement(new int[] {2, i});
            inputEvents.notify();
        }
    }

    static boolean isSoundActive()
    {
        return soundActive;
    }

    static boolean[] getRestartFlags()
    {
        return restartFlags;
    }
}
