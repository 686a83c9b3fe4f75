// Stand-in for the unavailable SMS billing SDK: it answers every order unpaid.
package mm.sms.purchasesdk;

import android.content.Context;

/**
 * The SDK's entry point with only the members the game calls. Answers come at once, on the
 * thread that called. Initialisation always succeeds (1000); every order answers
 * {@link #testResult}, which is 401 (not paid). Only a test may set it to a paid code
 * (1001 or 1214); the game itself never does.
 */
public final class c_2 {
    public static int testResult = 401;
    private static c_2 instance;

    private c_2() {
    }

    public static synchronized c_2 a() {
        if (instance == null) {
            instance = new c_2();
        }
        return instance;
    }

    /** Registers the application id and key: nothing to register with here. */
    public static void a(String appId, String appKey) {
    }

    /** Initialises the SDK: always succeeds. */
    public void a(Context context, a_2 listener) {
        listener.b(1000);
    }

    /** Orders a product: answers testResult, 401 (not paid) unless a test changed it. */
    public void a(Context context, String product, a_2 listener, String order) {
        listener.a(testResult);
    }

    /** Text for a result code. */
    public static String a(int code) {
        return "billing unavailable (" + code + ")";
    }
}
