package com.brareno.ui.activity;

public class PPPurchaseGoogleLocalPrice extends PPBaseActivity {
}
