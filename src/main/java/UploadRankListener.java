/**
 * Callbacks from the rank panel to its host.
 */
public interface UploadRankListener {

    void beginPaint();

    void setLeftCommand(String text, int id);

    void setRightCommand(String text, int id);

    void setLoading(boolean loading);

    void goBack();

    void leaveRank();

    void returnToRank();

    void cancelUpload();

    void switchView(int index);
}
