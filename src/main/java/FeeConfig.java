/**
 * How the payment prompt charges: GameMenu.showPayPrompt sets it from the FeeMode app property.
 */
public final class FeeConfig {
    /** true: one direct SMS (billing.sendSms); false: the portal fee channel (billing.requestFee). */
    public static boolean directSms;
}
