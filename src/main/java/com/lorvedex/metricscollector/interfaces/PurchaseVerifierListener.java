package com.lorvedex.metricscollector.interfaces;

import com.lorvedex.metricscollector.utils.billing.Purchase;

/**
 * Receives the verification outcome with its token, SKU and purchase.
 */
public interface PurchaseVerifierListener {
	public void verifiedPurchase(boolean success, String genToken, String sku, Purchase purchase);
}
