/*
 * Runnable that only calls its owner's process method; PurchaseBase uses it as mainTask.
 */
package purchase;

final class ProcessRunnable implements Runnable {
    final PurchaseBase owner;

    ProcessRunnable(PurchaseBase base) {
        owner = base;
    }

    @Override
    public final void run() {
        owner.process();
    }
}
