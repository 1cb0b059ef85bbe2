package com.brareno.ui.activity.login;

import com.brareno.ui.activity.PPBaseActivity;

public class PPPublisherPolicy extends PPBaseActivity {
}
