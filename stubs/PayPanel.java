/**
 * Stand-in for the premium-SMS sender that the purchase boxes charge through. Billing is not
 * rebuilt: this class never sends anything, so every purchase answers as unpaid. Only a test's own
 * assignment may set sent.
 */
public final class PayPanel {
    /** Result of the last send: true only when the message went out. */
    static boolean sent = false;

    private static PayPanel instance;

    private PayPanel() {
    }

    static PayPanel getInstance() {
        if (instance == null) {
            instance = new PayPanel();
        }
        return instance;
    }

    /** Message body and number to send to; kept by nothing, since nothing is sent. */
    void setTarget(String body, String number) {
    }

    /** Sends nothing: sent stays false. */
    void send() {
    }

    /** Ends the purchase and resets sent to false. */
    void close() {
        sent = false;
    }
}
