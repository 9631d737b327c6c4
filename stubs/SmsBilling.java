/**
 * Stand-in for the SMS / portal fee billing service behind MessageManager.billing, an outside
 * service that cannot be had here. It sends nothing and always answers "not paid", through
 * GameMenu.cancelUpload, which shows the prompt's "not completed" page. It never sets the purchase
 * flag. Only a test's own call may set answerPaid, to make it answer "paid" instead.
 */
public class SmsBilling {
    /** Set by nothing in the game; false means every request answers "not paid". */
    public static boolean answerPaid;

    public void sendSms(String number, String text) {
        answer();
    }

    public void requestFee(int type, String feeCode, String channelCode) {
        answer();
    }

    private static void answer() {
        if (answerPaid) {
            // the prompt's "paid" page
            GameMenu.messages.setState(3);
        } else {
            GameMenu.instance.cancelUpload();
        }
    }
}
