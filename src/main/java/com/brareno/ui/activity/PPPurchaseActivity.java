package com.brareno.ui.activity;

public class PPPurchaseActivity extends PPBaseActivity {
}
