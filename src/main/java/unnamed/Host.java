package unnamed;

/**
 * Receives the choice a widget reports: the id of the widget's parent screen and the widget's id.
 */
public interface Host {
    /**
     * The host may switch screens during the call, as GameScreen2 does.
     */
    public void applyChoice(int sourceId, int command);
}
