package com.brareno.ui.activity;

public class PPPurchasePopActivity extends PPBaseActivity {
}
