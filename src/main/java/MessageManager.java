/*
 * Runs the pay prompt as a small state machine driven from paint. Each frame it first acts on
 * GameMenu.pendingKey: send moves OFFER to SENDING, the billing answer sets FAILED or PAID through
 * setState, and a choice closes the prompt. It then wraps the current state's text into lines and
 * draws them with the soft-key commands; the wrapped lines are cached until setState clears them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The payment prompt that GameMenu.showPayPrompt opens. It is on screen while GameMenu.menuActive
 * is set and GameMenu.menuState is 1: the canvas then calls paint(g) every frame, with the raw key
 * code in GameMenu.pendingKey, and clears the key afterwards. Closing it answers the game through
 * GameScreen2.setMessage (16 paid, 17 not paid) and clears menuActive and menuState.
 */
public final class MessageManager {
    public static SmsBilling billing = new SmsBilling();
    /** States: the offer, waiting for the billing answer, not completed, paid. */
    private static final int OFFER = 0;
    private static final int SENDING = 1;
    private static final int FAILED = 2;
    private static final int PAID = 3;
    private static final String[] CHOICES = {"重新发送", "返回游戏"};
    private int state;
    private int selection;
    private String text;
    private String[] lines;

    public void show(String text) {
        this.text = text;
        this.selection = 0;
        this.setState(OFFER);
    }

    public void setSelection(int index) {
        this.selection = index;
    }

    /** The billing answer arrives here: FAILED (through GameMenu.cancelUpload) or PAID. */
    public void setState(int state) {
        this.state = state;
        // Clearing lines makes the next paint wrap the new state's text.
        this.lines = null;
    }

    public void paint(Graphics g) {
        int key = GameMenu.pendingKey;
        // Fire is -6, -5 or 53, the character '5', while -7 separately means back.
        boolean fire = key == -6 || key == -5 || key == 53;
        // SENDING has no case, so keys are ignored until the billing answer calls setState.
        switch (this.state) {
            case OFFER:
                if (fire) {
                    this.send();
                } else if (key == -7) {
                    // Each close returns at once, so the closed prompt draws nothing more this
                    // frame.
                    close(false);
                    return;
                }
                break;
            case FAILED:
                // 50, 52, 54 and 56 are the characters '2', '4', '6' and '8', the keypad arrows,
                // and the selection wraps around the two choices.
                if (key == -1 || key == -3 || key == 50 || key == 52) {
                    this.selection = GameMenu.wrapPrev(this.selection, CHOICES.length, true);
                } else if (key == -2 || key == -4 || key == 54 || key == 56) {
                    this.selection = GameMenu.wrapNext(this.selection, CHOICES.length, true);
                } else if (fire && this.selection == 0) {
                    this.send();
                } else if (fire || key == -7) {
                    close(false);
                    return;
                }
                break;
            case PAID:
                if (fire) {
                    close(true);
                    return;
                }
        }

        GameMenu.instance.beginPaint();
        Font font = GameMenu.font;
        int lineHeight = font.getHeight() + 2;
        if (this.lines == null) {
            // The text is wrapped to the screen width less 16, leaving the 8-pixel left margin on
            // both sides.
            this.lines = Display2.wrap(this.state == OFFER ? this.text : (this.state == SENDING ? "正在发送短信，请稍候……" : (this.state == FAILED ? "短信发送未成功，全部关卡尚未开通。" : "开通成功，全部关卡已开启！")), font, GameMenu.screenWidth - 16);
        }

        // Lines start one line height plus 4 below the top and step down by the font height plus
        // 2.
        int y = lineHeight + 4;
        for (int i = 0; i < this.lines.length; ++i) {
            GameMenu.drawTextOutlined(this.lines[i], 8, y, 20, 16777215, 147813);
            y += lineHeight;
        }

        if (this.state == FAILED) {
            y += lineHeight >> 1;
            for (int i = 0; i < CHOICES.length; ++i) {
                // The choices are centred on the screen, and the selected one is drawn in its own
                // colour.
                GameMenu.drawTextOutlined(CHOICES[i], GameMenu.screenWidth >> 1, y, 17, i == this.selection ? 16776960 : 16777215, 147813);
                y += lineHeight;
            }
        }

        // No command is shown while sending, since that state takes no key.
        if (this.state != SENDING) {
            GameMenu.instance.setLeftCommand("确定", 0);
        }

        if (this.state == OFFER || this.state == FAILED) {
            GameMenu.instance.setRightCommand("返回", 1);
        }
    }

    private void send() {
        this.setState(SENDING);
        GameMenu.sendPayment();
    }

    private static void close(boolean paid) {
        if (paid) {
            // When paid, the flag is saved before the game is told, with message code 16; the
            // unpaid path sends 17.
            GameMenu.isFirstRun = true;
            GameMenu.saveSettings();
            GameScreen2.setMessage("全部关卡已开通，祝您游戏愉快！", 16);
        } else {
            GameScreen2.setMessage("未能开通全部关卡，后面的关卡仍未开启。", 17);
        }

        // Clearing these hands the canvas and keys back to the game.
        GameMenu.menuActive = false;
        GameMenu.menuState = 0;
    }
}
