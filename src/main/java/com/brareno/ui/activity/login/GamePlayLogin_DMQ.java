package com.brareno.ui.activity.login;

import com.brareno.ui.activity.PPBaseActivity;

public class GamePlayLogin_DMQ extends PPBaseActivity {
}
