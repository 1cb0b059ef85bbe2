package com.brareno.ui.activity;

public class PPTermsAndPolicy extends PPBaseActivity {
}
