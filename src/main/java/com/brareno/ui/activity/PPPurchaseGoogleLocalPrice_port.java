package com.brareno.ui.activity;

/**
 * The portrait form of {@link PPPurchaseGoogleLocalPrice}.
 */
public class PPPurchaseGoogleLocalPrice_port extends PPPurchaseGoogleLocalPrice {
}
