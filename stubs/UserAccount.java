/**
 * Stand-in for the portal's signed-in user (GameMenu.account), an outside service that cannot be
 * had here. No player is ever signed in, so GameMenu.account stays null.
 */
public class UserAccount {
    public String userId;
}
