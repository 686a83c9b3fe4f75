// Stand-in for the unavailable SMS billing SDK, which answers every order unpaid: its listener.
package mm.sms.purchasesdk;

/**
 * Listener of the SMS billing SDK. a(code) gives an order's result, b(code) the result of
 * initialisation.
 */
public interface a_2 {
    void a(int order);

    void b(int init);
}
