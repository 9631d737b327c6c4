/**
 * Stand-in for the portal's score uploader (GameMenu.ranking), an outside service that cannot be
 * had here. No player is ever signed in, so GameMenu.ranking stays null and the game takes its
 * no-upload path; these members are never reached.
 */
public class ScoreUploader {
    public void submitScore(int score) {
    }

    public void setUser(String userId) {
    }
}
