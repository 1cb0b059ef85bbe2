package com.brareno.ui.activity;

public class PPGCMGatewayActivity extends PPBaseActivity {
	public enum MSGTYPE { AD, GAME, GIFT, FIGHT, ALARM }
}
