package com.brareno.ui.internal.googleplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query of the store found: the purchases owned and, when asked for, product details.
 */
public class Inventory {
    /**
     * Both maps are keyed by sku, so a sku holds at most one details entry and one purchase.
     */
    final Map<String, String> mSkuMap = new HashMap<>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /**
     * The store's product JSON of sku (productId, type, price, price_currency_code, title), or null
     * when the query did not ask for it or the store does not know the product.
     */
    public String getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * A copy, so callers may change the list without changing the inventory; its order follows the
     * HashMap.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }
}
