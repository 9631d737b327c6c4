/**
 * Marks the MIDlet that hosts the game scene.
 */
public interface GameScene {
}
