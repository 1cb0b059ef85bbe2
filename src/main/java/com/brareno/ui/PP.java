package com.brareno.ui;

import android.app.Activity;
import android.graphics.Bitmap;

import com.brareno.core.PPCallback;

/**
 * Contract between the game and the platform layer. The numeric constants below are compared by
 * callers, so their values must stay fixed.
 */
public interface PP {
    /**
     * 성공/정상.
     */
    int PP_RESPONSE_CODE_SUCCESS = 0;
    /**
     * 연결/처리과정에서 timeout이 발생함.
     */
    int PP_RESPONSE_CODE_TIMEOUT = 100;
    /**
     * 서버와의 연결은 정상이나 http status code가 200OK가 아닌 경우.
     */
    int PP_RESPONSE_CODE_HTTP_STATUS_FAIL = 200;
    /**
     * 비지니스 로직에서의 문제가 발생한 경우. (status code는 정상)
     */
    int PP_RESPONSE_CODE_LOGIC_FAIL = 300;
    /**
     * 마켓 서비스 정상처리 거절. : 빌링서비스 사용을 못하거나, 빌링아이탬이 정확하지 않는 경우.
     */
    int PP_RESPONSE_CODE_MARKET_FAIL = 400;
    /**
     * 사용자가 프로그램 실행을 취소한것.
     */
    int PP_RESPONSE_CODE_USER_CANCEL = 500;
    /**
     * 알 수 없는 에러가 발생한 경우.
     */
    int PP_RESPONSE_CODE_UNKNOWN = 600;
    /**
     * This code is not one of the hundred-step values above. Keep it distinct from all of them so
     * callers can tell the cases apart.
     */
    int PP_RESPONSE_CODE_PERMISSION_REQUIRED = 900;

    //Promotion, Inspection, Customer Center등에서 사용됩니다.
    int PP_VIEW_KIND_DASHBOARD_LEADERBOARD_ACHIEVEMENT = 0; //대시보드(Leaderboard, Achievement)
    /**
     * The view-kind values identify which platform screen is meant. PPCustomerCenter reports
     * PP_VIEW_KIND_CUSTOMER_CENTER when it closes, so changing a number changes what listeners
     * receive.
     */
    int PP_VIEW_KIND_PROMOTION_BANNER = 1;                  //Promotion Banner (배너형태로 표시)
    int PP_VIEW_KIND_INSPECTION_BANNER = 2;                 //Notice (배너형태로 표시)
    int PP_VIEW_KIND_CUSTOMER_CENTER = 3;                   //Customer Center
    int PP_VIEW_KIND_FRIEND_BLOCK = 4;	                    //친구 차단
    int PP_VIEW_KIND_PROFILE_CHANGE = 5;	                //회원정보변경


    /**
     * 인게임 내 주요 로컬 변수 설정 함수
     *
     * @param info 각 게임서비스에서 플랫폼으로 넘어오는 로컬 변수 설정 및 사용 용도
     */
    void setProperties(String info);

    /**
     * Takes no activity or callback, so any result is not returned through this call.
     */
    void loginPostProcessWithGlobal();

    /**
     * login api 호출.
     */
    void loginByGamePlayId(String threadName, Activity activity, PPCallback callback);

    /**
     * Same parameters as loginByGamePlayId; callers pick a variant by name.
     */
    void loginByGamePlayId_DMQ(String threadName, Activity activity, PPCallback callback);

    /**
     * login api 호출.
     */
    void loginByGamePlayIdGuest(Activity activity, PPCallback callback);

    /**
     * login api 호출.
     */
    String loginByGamePlayIdGuestCache(Activity activity, PPCallback callback);

    /**
     * login api 호출.
     */
    void loginByGamePlayIdGuest_DMQ(Activity activity, PPCallback callback);

    /**
     * Same parameter shape as the thread-named login calls above.
     */
    void loginByGuest_share(String threadName, Activity activity, PPCallback callback);

    void loginByGuest_share_tq(String threadName, Activity activity, PPCallback callback);

    void checkOldMember(final String email, final String password, final PPCallback callback);

    void checkPublisherPolicy(final Activity activity, final PPCallback callback);

    /**
     * Overload of checkPublisherPolicy that also passes a nation code.
     */
    void checkPublisherPolicy(final Activity activity, final PPCallback callback, final String nationCode);


    void setPublisherPolicy(final boolean agree);


    /**
     * Takes the same flag pair as setAdvertisePolicy, but as a separate Local variant.
     */
    void setAdvertisePolicyLocal(final boolean advertise, final boolean night_advertise);

    void setAdvertisePolicy(final boolean advertise, final boolean night_advertise);

    /**
     * Adds a flag controlling a confirmation toast to the two-flag form.
     */
    void setAdvertisePolicy(final boolean advertise, final boolean night_advertise, final boolean showConfirmToast);

    boolean isAdvertiseTerm();

    boolean isAdvertiseNightTerm();

    void openTermsAndPolicy(Activity activity);

    void loginByProviderSns(Activity activity, PPCallback callback, String provider, String snsAccessToken, String snsUserSrl, String accessTokenSecret);

    void logoutByProviderSns();

    void getSubscribedToTopicPush(String topic);

    void subscribeToTopicPush(String topic);

    void unsubscribeFromTopicPush(String topic);

    void setPushAllow(boolean isAllow);

    void setLocalPushAllow(boolean isAllow);

    boolean isLocalPushAllow();

    boolean isPushAllow();

    void registerAlarm(int alarmId, long intervalMillis, String jsonStr);

    void cancelAlarm(int alarmId);

    void vibrate(long milliseconds);

    /**
     * 플랫폼 서버로 direct한 호출을 통해 처리를 함.
     */
    void request(String path, String jsonParam, String method, boolean requireAccessToken, String extraInfo, PPCallback callback);

    /**
     * 국가 코드를 지정한 고객센터 웹 페이지 접근 함수
     */
    boolean openCustomerCenter(Activity activity, String nationcode);

    /**
     * 고객센터 웹 페이지 접근 함수
     */
    boolean openCustomerCenter(Activity activity);

    /**
     * 인게임 로그아웃용 함수
     */
    void logoutWithGooglePlay(Activity activity, PPCallback cb);

    /**
     * 지정된 상품 아이디에 대한 구매를 요청한다.
     *
     * @param activity
     * @param productId
     */
    boolean purchase(Activity activity, String productId);

    /**
     * 지정된 아이디에 대한 구매를 요청한다.
     *
     * @param activity
     * @param productId
     */
    boolean purchase(Activity activity, String productId, boolean isFirstPay);

    /**
     * 지정된 상품 아이디에 대한 구매를 요청한다.
     *
     * @param activity
     * @param productId
     * @param dev       개발자 payload 문자열
     */
    boolean purchase(Activity activity, String productId, String dev);

    /**
     * 인 어플 결제 처리 시 결제 종료 후 처리를 위함.
     */
    void finishPurchase(String purchaseId);

    /**
     * Two-identifier form of finishPurchase, separate from the single purchaseId form.
     */
    void finishPurchase(String transactionId, String payId);

    /**
     * The fullest purchase overload. It takes the first-pay flag, a user payload and two
     * additional strings in one call.
     */
    boolean purchase(Activity activity, String productId, boolean isFirstPay, String userPayload, String ci, String ciIssueDate);

    /**
     * 미지급 결제에 대해 복구하고 지급을 유도함.
     */
    void retryUnfinishedPurchase(final PPCallback ppCallback);

    /**
     * 연락처를 서버로 전송함
     */
    long exportContacts(PPCallback callback);

    /**
     * 연락처 이미지를 가져옴
     */
    Bitmap getContactsProfileImage(String profileImageId);

    /**
     * Returns nothing, so localized prices are not delivered through a return value.
     */
    void getPriceLocalization(Activity activity, String[] products);

    /**
     * Replaces the delegate used for main notifications.
     */
    void setMainDelegate(PPDelegate ppDelegate);

    /**
     * Same parameters as registerAlarm.
     */
    void registerAlarm_fcm(final int alarmId, final long intervalMillis, final String jsonStr);

    void cancelAlarm_fcm(int alarmId);

    void setpushgroup(final PPCallback callback, String pushServer, String pushGroup);

    void getpushgroup(PPCallback cb);

    String getGcmRegistrationId();

    String getTimeZoneOffset();

    String getAdvertisingID();

    void logTrackingEvent(String category, String action);
}
