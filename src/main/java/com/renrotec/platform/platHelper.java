package com.renrotec.platform;

import android.content.Intent;
import android.util.Log;

import com.prilevik.game.fantasyworld.UnityPlayerMain;

/**
 * Static facade called from the game side: each public static method forwards to the single
 * registered subclass, and most of them post to the UI thread via run.
 */
abstract public class platHelper {
	/**
	 * Inclusive range of activity request codes reserved for platform flows; PAY, LOGIN and LOGOUT
	 * codes sit inside it.
	 */
	static final int REQUEST_CODE_MIN = 24515;	//PAY_REQUEST_CODE
	static final int REQUEST_CODE_MAX = 24525;
	
	public static final int PAY_REQUEST_CODE = 24515;
	
	public static final int LOGIN_REQUEST_CODE = 24516;
	public static final int LOGOUT_REQUEST_CODE = 24517;
	
	protected static final String TAG = "platHelper";
	
	protected static platHelper instance = null;
	
	protected final boolean DBG_Log = true;
	
	/**
	 * Each new subclass instance replaces the previous registration, so the last constructed
	 * helper receives every call.
	 */
	public platHelper() {
		if (instance != null) {
			Log.w(TAG, "platHelper already has instance! remove it"+instance.toString());
			instance = null;
		}
		instance = this;
	}
	
	/**
	 * Requires UnityPlayerMain.instance to be set before any dispatch, or this throws.
	 */
	protected static void run(Runnable callback) {
		UnityPlayerMain.instance.runOnUiThread(callback);		
	}
	
	public static void InitSDK() {
		if(instance != null) {
			run(new Runnable() {
				public void run() {
					instance.imp_InitSDK();
				}
			});
		}
	}
	abstract protected void imp_InitSDK();

	public static void Login(final String sns) {
		if(instance != null) {
			run(new Runnable() {
				public void run() {
					instance.imp_Login(sns);
				}
			});
		}
	}
	abstract protected void imp_Login(final String sns);
	
	public static void CheckLogin() {
		if(instance != null) {
			run(new Runnable() {
				public void run() {
					instance.imp_CheckLogin();
				}
			});
		}
	}
	abstract protected void imp_CheckLogin();
	
	public static void Logout() {
		if(instance != null) {
			run(new Runnable() {
				public void run() {
					instance.imp_Logout();
				}
			});
		}
	}
	abstract protected void imp_Logout();
	
	public static void Exit() {
		if(instance != null) {
			run(new Runnable() {
				public void run() {
					instance.imp_Exit();
				}
			});
		}
	}
	abstract protected void imp_Exit();
	
	/**
	 * Runs synchronously on the caller's thread, unlike most dispatchers; "" is returned when no
	 * helper is registered.
	 */
	public static String GetSessionId() {
		if(instance != null) {
			return instance.imp_GetSessionId();
		}
		else {
			return "";
		}
	}
	abstract protected String imp_GetSessionId();
	
	public  static void EnterUserCenter() {
		if(instance != null) {
			run(new Runnable() {
				public void run() {
					instance.imp_EnterUserCenter();
				}
			});
		}
	}
	abstract protected void imp_EnterUserCenter();
	
	public static void Buy(final String orderId, final float amount, final String otherData, final String gameUserData) {
		if(instance != null) {
			run(new Runnable() {
				public void run() {
					instance.imp_Buy(orderId, amount, otherData, gameUserData);
				}
			});
		}
	}
	abstract protected void imp_Buy(String orderId, float amount, String otherData, String gameUserData);
	

	public static void FinishPurchase(final String purchaseId, final String payId) {
		if(instance != null) {
			run(new Runnable() {
				public void run() {
					instance.imp_FinishPurchase(purchaseId, payId);
				}
			});
		}
	}
	abstract protected void imp_FinishPurchase(String purchaseId, String payId);
	
	public static void ReportUserInfo(final String jreportuserinfo) {
		if(instance != null) {
			run(new Runnable() {
				public void run() {
					instance.imp_ReportUserInfo(jreportuserinfo);
				}
			});
		}
	}
	abstract protected void imp_ReportUserInfo(String jreportuserinfo);

	public static void ReportLoginData(final String jreport) {
		if(instance != null) {
			run(new Runnable() {
				public void run() {
					instance.imp_ReportLoginData(jreport);
				}
			});
		}
	}
	abstract protected void imp_ReportLoginData(String jreport);

	public static void ReportCreateRole(final String jreport) {
		if(instance != null) {
			run(new Runnable() {
				public void run() {
					instance.imp_ReportCreateRole(jreport);
				}
			});
		}
	}
	abstract protected void imp_ReportCreateRole(String jreport);

	
	// Lets the main activity's onActivityResult forward platform callbacks to the helper.
	public static boolean HandleActivityResult(int requestCode, int resultCode, Intent data) {
	    if (instance != null) {
	        return instance.onActivityResult(requestCode, resultCode, data);
	    }
	    return false;
	}
	/**
	 * True only when a helper exists and the code lies within REQUEST_CODE_MIN..REQUEST_CODE_MAX
	 * inclusive.
	 */
	public static boolean IsPlatRequestCode(int requestCode) {
		if (instance != null && requestCode >= REQUEST_CODE_MIN && requestCode <= REQUEST_CODE_MAX)
			return true;
		return false;
	}
	/**
	 * Default claims no result; subclasses override to consume their own request codes.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
	
	abstract protected boolean imp_GetDebugMode();
    /**
     * This and the three advertise dispatchers below have no null check and run on the caller's
     * thread, so they throw if no helper is registered.
     */
    public static boolean GetDebugMode() {
		return instance.imp_GetDebugMode();
	}
    
    abstract protected void imp_SetAdvertisePolicy(String isDay, String isNight);
    public static void SetAdvertisePolicy(String isDay, String isNight) {
		instance.imp_SetAdvertisePolicy(isDay, isNight);
	}
    
    abstract protected void imp_IsAdvertiseNightTerm();
    public static void IsAdvertiseNightTerm() {
		instance.imp_IsAdvertiseNightTerm();
	}
    
    abstract protected void imp_IsAdvertiseTerm();
    public static void IsAdvertiseTerm() {
		instance.imp_IsAdvertiseTerm();
	}
    
    abstract protected void imp_SetPublisherPolicy(String isAgree); 
    public static void SetPublisherPolicy(String isAgree) {
    	if(instance != null) {
    		instance.imp_SetPublisherPolicy(isAgree);
    	}
	}
    
    abstract protected void imp_OnUserLevelUp(int level); 
    public static void OnUserLevelUp(final int level) {
    	if(instance != null) {
    		run(new Runnable() {
    			public void run() {
    				instance.imp_OnUserLevelUp(level);
    			}
    		});
    	}
	}
    
    abstract protected void imp_OnShowAchievements(); 
    public static void OnShowAchievements() {
    	if(instance != null) {
    		run(new Runnable() {
    			public void run() {
    				instance.imp_OnShowAchievements();
    			}
    		});
    	}
	}
    
    abstract protected void imp_OnUpdateLeadboardScore(int level); 
    public static void OnUpdateLeadboardScore(final int level) {
    	if(instance != null) {
    		run(new Runnable() {
    			public void run() {
    				instance.imp_OnUpdateLeadboardScore(level);
    			}
    		});
    	}
	}
    
    abstract protected void imp_OnShowLeadboard(); 
    public static void OnShowLeadboard() {
    	if(instance != null) {
    		run(new Runnable() {
    			public void run() {
    				instance.imp_OnShowLeadboard();
    			}
    		});
    	}
	}
}
