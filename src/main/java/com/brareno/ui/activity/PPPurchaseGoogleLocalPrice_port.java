package com.brareno.ui.activity;

public class PPPurchaseGoogleLocalPrice_port extends PPBaseActivity {
}
