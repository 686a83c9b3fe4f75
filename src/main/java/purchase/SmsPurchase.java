/*
 * Runs SMS purchases in two steps chosen by step. The constructor sets step 0, so the first
 * process call runs initSdk. setState then sets step 1 through onReady, and process places the
 * order for the product at index. Callback b records the init outcome in ready and initOk.
 * Callback a sets result and clears index.
 */
package purchase;

import android.widget.Toast;

import mm.sms.purchasesdk.a_2;
import mm.sms.purchasesdk.c_2;

public final class SmsPurchase extends PurchaseBase implements
		a_2 {

	public static final boolean[] flags = new boolean[9];
	/**
	 * Index selects a position here and in orderIds, so it must lie from 0 to 7 when step 1 runs.
	 */
	public static final String[] productIds = new String[] {
			"30000830132501", "30000830132502", "30000830132503", "30000830132504",
			"30000830132505", "30000830132506", "30000830132507", "30000830132508" };
	public static final String[] itemTexts = new String[] {"购买后将获得20个炸弹、20个幸运植物、20个回收装置、20个动力磁石和20个精炼喷雾道具。只需支付信息费20元，需发送1条短信，20元/条（不含通信费）。",
			"购买后将获得5个炸弹、5个幸运植物、5个回收装置、5个动力磁石和5个精炼喷雾道具，只需支付信息费6元，需发送1条短信，6元/条（不含通信费）。",
			"立即获得15000金币，购买所需的道具。只需支付信息费5元，需发送1条短信，5元/条（不含通信费）。",
			"立即获得8000金币，购买所需的道具。只需支付信息费4元，需发送1条短信，4元/条（不含通信费）。",
			"立即获得5000金币，购买所需的道具。只需支付信息费3元，需发送1条短信，3元/条（不含通信费）。",
			"立即获得1000金币，购买所需的道具。只需支付信息费1元，需发送1条短信，1元/条（不含通信费）。",
			"立即获得5金币，购买所需的道具。只需支付信息费1分，需发送1条短信，1分/条（不含通信费）。",
			"顺利完成本关任务!只需支付信息费2元，需发送1条短信，2元/条（不含通信费）。" };
	public static final String[] orderIds = new String[] {
			"20140609100101", "20140609100102", "20140609100103", "20140609100104",
			"20140609100105", "20140609100106", "20140609100107", "20140609100108" };

	private c_2 sdk;

	boolean ready = false;

	boolean initOk = false;

	private SmsPurchase self = this;

	public SmsPurchase() {
		super();
		step = 0;
		startBackground();
	}

	private void initSdk() {

		try {

			sdk = c_2.a();

			c_2.a(
					"YOUR_APP_ID", "YOUR_APP_KEY");

			sdk.a(activity, self);

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	@Override
	public void a(int orderRet) {

		// Either of these two codes gives result 1, and any other code gives 2. Both branches
		// clear index, so isValid becomes false.
		if (orderRet == 0x3E9 || orderRet == 0x4BE) {

			result = 1;
			super.clearIndex();

		} else {

			String msg = "订购结果："
					+ c_2.a(orderRet);

			result = 2;
			super.clearIndex();

		}

	}

	@Override
	public void b(int initRet) {

		// Ready is set for any code, but initOk is true only for this one.
		ready = true;

		if (initRet == 0x3E8) {

			initOk = true;

		} else {

			initOk = false;

		}

	}

	@Override
	public void onStart() {
		result=0;
	}

	@Override
	public void clearIndex() {
		super.clearIndex();
	}

	@Override
	public void onReady() {
		step = 1;
		startBackground();
	}

	@Override
	public void process() {
		
		switch (step) {
		case 0:
			initSdk();
			break;
		case 1:

			// No init callback yet means the order is refused with result 2.
			if (!ready) {

				Toast.makeText(activity, "初始化尚未完成，请稍后购买",
						Toast.LENGTH_SHORT).show();

				result = 2;
				super.clearIndex();

				break;

			} else if (!initOk) {

				Toast.makeText(activity, "初始化失败，正在重新初始化",
						Toast.LENGTH_SHORT).show();

				// The order fails with result 2 and init is retried. Return skips the order call.
				result = 2;
				super.clearIndex();
				initSdk();

				return;

			}

			sdk.a(activity, productIds[index],
					self, orderIds[index]);
			break;
		}

	}

}
