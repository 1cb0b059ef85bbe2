/*
 * Parses one push message JSON object into notification settings when constructed and exposes them
 * through getters to whatever builds the notification. The constructor runs setPushMessage once,
 * and that is the only place fields are assigned. A few field initializers stay in effect when the
 * message gives no usable value: the defaults flags, the vibration pattern and the lights. Colors
 * are kept as AARRGGBB hex strings and turned into ints by argb only when a getter asks.
 * isAvailable reports whether the type, title and content all arrived non-empty.
 */
package com.brareno.push.model;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.manager.PPLoggerManager;
import com.brareno.base.util.PPLogger;
import com.brareno.device.model.LocalCd;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.ui.PPAppUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushContainer {

    private static PPLogger logger = PPLoggerManager.getLogger(PushContainer.class);

    /**
     * Base keys for the text; localized variants are looked up as the key plus "." plus the device
     * locale code.
     */
    private static final String PP_GCM_TITLE_WORD = "title";
    private static final String PP_GCM_CONTENT_WORD = "content";

    /**
     * Defaults as AARRGGBB hex strings; isExpandNoti compares the received strings against these
     * to detect custom styling.
     */
    private static final String PP_GCM_COLOR_BG_DEFAULT = "FF000000";
    private static final String PP_GCM_COLOR_TITLE_DEFAULT = "FFFFFFFF";
    private static final String PP_GCM_COLOR_CONTENT_DEFAULT = "FFAAAAAA";

    private long mId;
    private String mType;
    private String mTitle;
    private String mContent;
    private String mUrl;

    private String mNotifyBgColorStr;
    private String mTitleColorStr;
    private String mContentColorStr;

    private String mGcmNotificationLargeIcon;
    private String mNotifyBgImageUrl;

    private String mExtraInfo;

    /**
     * Fallbacks kept when the message supplies nothing usable: sound plus vibrate flags, a
     * two-value vibration pattern, and lights of white with two zero integers.
     */
    private int mDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
    private long[] mVibrates = new long[]{500, 500};
    private int[] mLights = new int[]{Color.WHITE, 0, 0};
    private boolean mOnGoing = false;
    private boolean mAutoCancel = true;
    private boolean mOnlyAlertOnce = true;
    private int mPriority = 0;

    private int mBadge = 0;
    private boolean mIncr = false;

    private final Context mContext;

    public PushContainer(Context context, JSONObject pushMsg) {
        mContext = context;
        setPushMessage(pushMsg);
    }

    private void setPushMessage(JSONObject pushMsg)  {
        mId = pushMsg.optLong("id", 0);
        mType = pushMsg.optString("type", null);

        // Without a plain "title", title and content come from locale-suffixed keys matching the
        // device locale, and any locale other than KOR, JPN or ZHO uses the ENG keys; a missing
        // ENG title becomes "" rather than null, and isAvailable rejects both.
        if (!pushMsg.has(PP_GCM_TITLE_WORD)) {
            LocalCd localCd = PPDeviceUtil.getLocaleCode();
            if (LocalCd.KOR == localCd) {
                mTitle = pushMsg.optString(PP_GCM_TITLE_WORD + "." + LocalCd.KOR, null);
                mContent = pushMsg.optString(PP_GCM_CONTENT_WORD + "." + LocalCd.KOR, null);
            } else if (LocalCd.JPN == localCd) {
                mTitle = pushMsg.optString(PP_GCM_TITLE_WORD + "." + LocalCd.JPN, null);
                mContent = pushMsg.optString(PP_GCM_CONTENT_WORD + "." + LocalCd.JPN, null);
            } else if (LocalCd.ZHO == localCd) {
                mTitle = pushMsg.optString(PP_GCM_TITLE_WORD + "." + LocalCd.ZHO, null);
                mContent = pushMsg.optString(PP_GCM_CONTENT_WORD + "." + LocalCd.ZHO, null);
            } else {
                mTitle = pushMsg.optString(PP_GCM_TITLE_WORD + "." + LocalCd.ENG);
                mContent = pushMsg.optString(PP_GCM_CONTENT_WORD + "." + LocalCd.ENG, null);
            }
        } else {
            // With a plain title present, content is read only from the plain key and becomes ""
            // when absent.
            mTitle = pushMsg.optString(PP_GCM_TITLE_WORD);
            mContent = pushMsg.optString(PP_GCM_CONTENT_WORD);
        }

        mUrl = pushMsg.optString("url", null);

        mNotifyBgColorStr = pushMsg.optString("noti_bg_color", PP_GCM_COLOR_BG_DEFAULT);
        mTitleColorStr = pushMsg.optString("title_color", PP_GCM_COLOR_TITLE_DEFAULT);
        mContentColorStr = pushMsg.optString("content_color", PP_GCM_COLOR_CONTENT_DEFAULT);

        mGcmNotificationLargeIcon = pushMsg.optString("gcm_notification_large_icon", null);
        mNotifyBgImageUrl = pushMsg.optString("noti_bg_image_url", null);

        mExtraInfo = pushMsg.optString("extra_info", null);

        // "defaults" is a "|"-separated word list, for example "sound | vibrate" gives
        // DEFAULT_SOUND|DEFAULT_VIBRATE; "all" anywhere stops the loop with DEFAULT_ALL, unknown
        // words add nothing, so a list of only unknown words sets the flags to 0.
        String defaults = pushMsg.optString("defaults");
        if (!TextUtils.isEmpty(defaults)) {
            String[] opts = defaults.split("\\|");
            logger.d("defaults : %s, %d", defaults, opts.length);

            int options = 0;
            for (String opt : opts) {
                if (opt.trim().equals("all")) {
                    options = Notification.DEFAULT_ALL;
                    break;
                }

                if (opt.trim().equals("vibrate")) {
                    options |= Notification.DEFAULT_VIBRATE;
                } else if (opt.trim().equals("sound")) {
                    options |= Notification.DEFAULT_SOUND;
                } else if (opt.trim().equals("light")) {
                    options |= Notification.DEFAULT_LIGHTS;
                }
            }

            mDefaults = options;
            logger.d("notification options receive : %s", mDefaults);
        }

        // The pattern is read only when vibrate is among the flags: the message's "vibrates" array
        // wins, then the "push_vibrate" app metadata parsed as a JSON long array, else the
        // initializer stays; non-numeric array entries become 0 through optLong.
        if ((mDefaults & Notification.DEFAULT_VIBRATE) != 0) {
            JSONArray arr = pushMsg.optJSONArray("vibrates");
            if (arr != null) {
                mVibrates = new long[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    mVibrates[i] = arr.optLong(i);
                    logger.d("vibrate %d : %d", i, mVibrates[i]);
                }
            } else {
                String pushVibrate = PPAppUtil.getAppMetadata(mContext, "push_vibrate");
                if (!TextUtils.isEmpty(pushVibrate)) {
                    mVibrates = PPGsonManager.getInstance().fromJson(pushVibrate, long[].class);
                }
            }
        }

        // "lights" has the form "color,int,int", for example "FF00FF00,1000,500" gives
        // {0xFF00FF00, 1000, 500}; any other part count keeps the default, while a non-numeric
        // part throws NumberFormatException out of the constructor.
        if ((mDefaults & Notification.DEFAULT_LIGHTS) != 0) {
            String lights = pushMsg.optString("lights");
            if (!TextUtils.isEmpty(lights)) {
                String[] opts = lights.split("\\,");
                if (opts.length == 3) {
                    mLights = new int[]{
                            argb(opts[0]),
                            Integer.parseInt(opts[1]),
                            Integer.parseInt(opts[2])
                    };
                }
            }
        }

        // Each flag is set only when the value's text is exactly "true"; a JSON boolean true
        // qualifies because optString turns it into "true".
        mOnGoing = pushMsg.optString("ongoing", "false").equals("true");
        mAutoCancel = pushMsg.optString("auto_cancel", "true").equals("true");
        mOnlyAlertOnce = pushMsg.optString("only_alert_once", "true").equals("true");

        // Unknown or missing priority names fall back to PRIORITY_DEFAULT.
        String priority = pushMsg.optString("priority", "default");
        if ("max".equals(priority)) {
            mPriority = NotificationCompat.PRIORITY_MAX;
        } else if ("high".equals(priority)) {
            mPriority = NotificationCompat.PRIORITY_HIGH;
        } else if ("low".equals(priority)) {
            mPriority = NotificationCompat.PRIORITY_LOW;
        } else if ("min".equals(priority)) {
            mPriority = NotificationCompat.PRIORITY_MIN;
        } else {
            mPriority = NotificationCompat.PRIORITY_DEFAULT;
        }

        // optInt yields 0 when "badge" is absent or not numeric.
        mBadge = pushMsg.optInt("badge");
        mIncr = pushMsg.optString("incr", "false").equals("true");
    }

    /**
     * Reads exactly eight hex digits as AA RR GG BB, for example "FFAAAAAA" gives 0xFF<<24 |
     * 0xAA<<16 | 0xAA<<8 | 0xAA = 0xFFAAAAAA; an empty string gives 0, fewer than eight characters
     * throws StringIndexOutOfBoundsException, and non-hex text throws NumberFormatException.
     */
    private int argb(String colorStr) {
        if (!colorStr.isEmpty()) {
            int alpha = (Integer.parseInt(colorStr.substring(0, 2), 16) & 0xFF) << 24;
            int red = (Integer.parseInt(colorStr.substring(2, 4), 16) & 0xFF) << 16;
            int green = (Integer.parseInt(colorStr.substring(4, 6), 16) & 0xFF) << 8;
            int blue = Integer.parseInt(colorStr.substring(6, 8), 16) & 0xFF;

            return (alpha | red | green | blue);
        }

        return 0;
    }

    /**
     * Call this before the HTML getters: they dereference title and content, which the locale
     * branches can leave null.
     */
    public boolean isAvailable() {
        return !TextUtils.isEmpty(mType) && !TextUtils.isEmpty(mTitle) && !TextUtils.isEmpty(mContent);
    }

    public long getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    /**
     * Text is parsed as HTML only when it holds both "<" and "</", so "<b>Hi</b>" is rendered
     * while a lone "<br>" stays literal.
     */
    public CharSequence getTitleForHtml() {
        return mTitle.contains("<") && mTitle.contains("</") ? Html.fromHtml(mTitle) : mTitle;
    }

    public CharSequence getContentForHtml() {
        return mContent.contains("<") && mContent.contains("</") ? Html.fromHtml(mContent) : mContent;
    }

    /**
     * The comparison is on exact strings, so "ff000000" in lowercase counts as a custom background
     * even though it is the same color.
     */
    public boolean isExpandNoti() {
        return (!PP_GCM_COLOR_BG_DEFAULT.equals(mNotifyBgColorStr) ||
                !PP_GCM_COLOR_TITLE_DEFAULT.equals(mTitleColorStr) ||
                !PP_GCM_COLOR_CONTENT_DEFAULT.equals(mContentColorStr) ||
                !TextUtils.isEmpty(mNotifyBgImageUrl));
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isOnGoing() {
        return mOnGoing;
    }

    public boolean isAutoCancel() {
        return mAutoCancel;
    }

    public boolean isOnlyAlertOnce() {
        return mOnlyAlertOnce;
    }

    public int getPriority() {
        return mPriority;
    }

    public int getDefaults() {
        return mDefaults;
    }

    public long[] getVibrates() {
        return mVibrates;
    }

    public int[] getLights() {
        return mLights;
    }

    /**
     * Conversion happens on each call, so a malformed color string from the message throws here
     * rather than during parsing.
     */
    public int getNotifyBgColor() {
        return argb(mNotifyBgColorStr);
    }

    public int getTitleColor() {
        return argb(mTitleColorStr);
    }

    public int getContentColor() {
        return argb(mContentColorStr);
    }

    public String getGcmNotificationLargeIcon() {
        return mGcmNotificationLargeIcon;
    }

    public String getNotifyBgImageUrl() {
        return mNotifyBgImageUrl;
    }

    public String getExtraInfo() {
        return mExtraInfo;
    }

    public int getBadge() {
        return mBadge;
    }

    public boolean isIncr() {
        return mIncr;
    }
}
