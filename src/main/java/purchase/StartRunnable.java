/*
 * Posts the owner's mainTask to the handler of LJXWS_MMSMS.instance, so process runs on that
 * handler's thread.
 */
package purchase;

import game.sms.LJXWS_MMSMS;

final class StartRunnable implements Runnable {
    final PurchaseBase owner;

    StartRunnable(PurchaseBase base) {
        owner = base;
    }

    @Override
    public final void run() {
        LJXWS_MMSMS.instance.handler.post(owner.mainTask);
    }
}
