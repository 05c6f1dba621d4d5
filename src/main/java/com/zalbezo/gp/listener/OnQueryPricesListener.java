package com.zalbezo.gp.listener;

import java.util.ArrayList;

public interface OnQueryPricesListener {
	/** details: the SKU details, one JSON object each. */
	void querySuccess(ArrayList<String> details);

	void queryFaile();
}
