/**
 * Callbacks from the rank panel to its host.
 */
public interface UploadRankListener {

    /**
     * Takes no arguments and returns nothing, so no result goes back.
     */
    void leaveRank();
}
