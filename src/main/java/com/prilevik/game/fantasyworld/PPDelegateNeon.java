/*
 * Receives PP SDK callbacks and routes each one to the log, a short on-screen toast, or the Unity
 * scene. Purchase and retry payloads are forwarded unchanged to the OnQuery method of the
 * GameStore object, and a parsable purchase failure calls OnFailed on GameStore with an empty
 * argument. Login and full-profile payloads are parsed into a readable summary, while most other
 * callbacks only log their raw JSON. Every toast uses the static context set in
 * PPApplication.onCreate, so callbacks that toast must not arrive before onCreate has run.
 */
package com.prilevik.game.fantasyworld;

import android.util.Log;
import android.widget.Toast;

import com.brareno.core.model.SnsService;
import com.brareno.ui.PPDelegate;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class PPDelegateNeon implements PPDelegate {

    /**
     * The raw payload is logged before parsing, so it is kept even if parsing fails. The member is
     * expected under value.member, so {"value":{"member":{"nickname":"A","member_id":7}}} yields
     * "nickname : A, member_id : 7".
     */
    @Override
    public void onLogin(String json) {
        Log.d(getClass().getSimpleName(), "onLogin : " + json);

        String loginMsg = "";
        try {
            JSONObject jSonMember = new JSONObject(json);
            JSONObject jSonMemberValue = jSonMember.getJSONObject("value");
            JSONObject jSonMemberInfo = jSonMemberValue.getJSONObject("member");

            String neon_nickname = jSonMemberInfo.getString("nickname");
            long neon_member_id = jSonMemberInfo.getLong("member_id");

            loginMsg = "nickname : " + neon_nickname + ", member_id : " + neon_member_id;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing key or malformed JSON leaves loginMsg empty, so the toast still appears with
        // only its prefix.
        Toast.makeText(PPApplication.context, "onLogin : " + loginMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLogout(String json) {
        Log.d(getClass().getSimpleName(), "[onLogout] : " + json);
    }

    public void onBrareNoDisappear(UIType type) {
        Log.d(getClass().getSimpleName(), "[onBrareNoDisappear] : " + type.toString());
    }

    @Override
    public void onProfileChange(String json) {
        Log.d(getClass().getSimpleName(), "[onProfileChange] : " + json);
    }

    @Override
    public void onReceiveNotification(String json) {
        Toast.makeText(PPApplication.context, json, Toast.LENGTH_SHORT).show();
        Log.d(getClass().getSimpleName(), "onReceiveNotification : " + json);

    }

    @Override
    public void onSnsConnectStatusChanged(SnsService snsService, boolean isConnected) {
        // The service name is followed directly by true or false, with no separator between them.
        Log.d(getClass().getSimpleName(), snsService.name() + isConnected);
    }

    @Override
    public void onPurchase(String json) {
        Log.d(getClass().getSimpleName(), "[onPurchase]" + json);
        // The JSON is passed to Unity as it arrived. The catch stops a failure in the Unity bridge
        // from propagating back into the SDK callback.
        try {
            UnityPlayer.UnitySendMessage("GameStore", "OnQuery", json);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "[onPurchase]", e);
        }
    }

    /**
     * This is handled exactly like onPurchase, so Unity cannot tell a retried purchase from a
     * fresh one by the call alone.
     */
    @Override
    public void onRetryPurchase(String json) {
        Log.d(getClass().getSimpleName(), "[onRetryPurchase]" + json);
        try {
            UnityPlayer.UnitySendMessage("GameStore", "OnQuery", json);
        } catch (Exception e) {
            Log.d(getClass().getSimpleName(), "[onRetryPurchase]", e);
        }
    }

    @Override
    public void onPurchaseFail(String json) {
        try {
            // Because the payload is parsed first, Unity is told of the failure only when it is
            // valid JSON. A parse error is only logged.
            JSONObject jsonObject = new JSONObject(json);
            // toString(3) pretty-prints the JSON with three spaces of indentation per nesting
            // level.
            Log.d(getClass().getSimpleName(), "[onPurchaseFail]\n" + jsonObject.toString(3));
            UnityPlayer.UnitySendMessage("GameStore", "OnFailed", "");
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), "[onPurchaseFail]", e);
        }
    }

    @Override
    public void onPriceLocalization(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Log.d(getClass().getSimpleName(), "[onPriceLocalization]\n" + jsonObject.toString(3));
            // The payload is parsed a second time for the toast, which produces the same text as
            // the logged one.
            Toast.makeText(PPApplication.context, "onPriceLocalization : " + new JSONObject(json).toString(3), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), "[onPriceLocalization]", e);
        }
    }

    @Override
    public void onPriceLocalizationFail(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Log.d(getClass().getSimpleName(), "[onPriceLocalizationFail]\n" + jsonObject.toString(3));
            // This uses the long toast duration, unlike the successful localization case.
            Toast.makeText(PPApplication.context, "onPriceLocalizationFail : " + new JSONObject(json).toString(3), Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), "[onPriceLocalizationFail]", e);
        }
    }

    @Override
    public void onRetryUnfinishedPurchaseStart() {
        Log.d(getClass().getSimpleName(), "[onRetryUnfinishedPurchaseStart]");
    }

    /**
     * The count is only logged and no state is kept, so the start, count and end callbacks need no
     * particular order here.
     */
    @Override
    public void onUnfinishedPurchaseItemCount(long count) {
        Log.d(getClass().getSimpleName(), "[onUnfinishedPurchaseItemCount] : " + count);
    }

    @Override
    public void onRetryUnfinishedPurchaseEnd() {
        Log.d(getClass().getSimpleName(), "[onRetryUnfinishedPurchaseEnd]");
    }

    /**
     * The failure JSON is shown as it arrived, without being parsed.
     */
    @Override
    public void onLoginFail(String json) {
        Log.d(getClass().getSimpleName(), "onLoginFail : " + json);
        Toast.makeText(PPApplication.context, "onLoginFail : " + json, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onViewClose(String json) {
        Log.d(getClass().getSimpleName(), "onViewClose : " + json);
    }

    @Override
    public void onExportContacts(String json) {
        Log.d(getClass().getSimpleName(), "onExportContacts : " + json);
    }

    @Override
    public void onExportContactsFail(String json) {
        Log.d(getClass().getSimpleName(), "onExportContactsFail : " + json);
    }

    /**
     * Request results are only logged, while invitation and profile results are also shown as
     * toasts.
     */
    @Override
    public void onRequest(String json) {
        Log.d(getClass().getSimpleName(), "[onRequest] : " + json);
    }

    @Override
    public void onRequestFail(String json) {
        Log.d(getClass().getSimpleName(), "[onRequestFail] : " + json);
    }

    @Override
    public void onSendInvitation(String json) {
        Log.d(getClass().getSimpleName(), "[onSendInvitation] : " + json);
        Toast.makeText(PPApplication.context, "[onSendInvitation\n" + json, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSendInvitationFail(String json) {
        Log.d(getClass().getSimpleName(), "[onSendInvitationFail] : " + json);
        Toast.makeText(PPApplication.context, "[onSendInvitationFail\n" + json, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onShareInvitation(String json) {
        Log.d(getClass().getSimpleName(), "[onShareInvitation] : " + json);
        Toast.makeText(PPApplication.context, "onShareInvitation : " + json, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onShareInvitationFail(String json) {
        Log.d(getClass().getSimpleName(), "[onShareInvitationFail] : " + json);
        Toast.makeText(PPApplication.context, "onShareInvitationFail : " + json, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProfile(String json) {
        Log.d(getClass().getSimpleName(), "[onProfile] : " + json);
        Toast.makeText(PPApplication.context, "onProfile : " + json, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProfileFail(String json) {
        Log.d(getClass().getSimpleName(), "[onProfileFail] : " + json);
        Toast.makeText(PPApplication.context, "onProfileFail : " + json, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProfileAll(String json) {
        Log.d(getClass().getSimpleName(), "[onProfileAll] : " + json);

        String loginMsg = "";
        // Unlike onLogin, the fields sit directly under value, as in
        // {"value":{"nickname":"A","member_id":7,"gender":"M","district_name":"D","county_name":"C"}}.
        // Every key is required, so a single missing key drops the whole summary.
        try {
            JSONObject jSonMember = new JSONObject(json);
            JSONObject jSonMemberValue = jSonMember.getJSONObject("value");
            String neon_nickname = jSonMemberValue.getString("nickname");
            long neon_member_id = jSonMemberValue.getLong("member_id");
            String neon_gender = jSonMemberValue.getString("gender");
            String neon_address_district = jSonMemberValue.getString("district_name");
            String neon_address_county = jSonMemberValue.getString("county_name");


            // The district and county lines carry Korean labels, and each field goes on its own
            // line.
            loginMsg = "nickname : " + neon_nickname + "\n member_id : " + neon_member_id
                    + "\n gender : " + neon_gender + "\n 지역시 : " + neon_address_district + "\n 지역구 : " + neon_address_county;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The toast reuses the onLogin prefix and shows an empty summary after a parse failure.
        Toast.makeText(PPApplication.context, "onLogin : " + loginMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProfileAllFail(String json) {
        Log.d(getClass().getSimpleName(), "[onProfileAllFail] : " + json);
    }

    /**
     * The remaining contact, approval and logout callbacks only log their raw JSON.
     */
    @Override
    public void onCheckDeviceContacts(String json) {
        Log.d(getClass().getSimpleName(), "[onCheckDeviceContacts] : " + json);
    }

    @Override
    public void onCheckDeviceContactsFail(String json) {
        Log.d(getClass().getSimpleName(), "[onCheckDeviceContactsFail] : " + json);
    }

    @Override
    public void onMemberApproved(String json) {
        Log.d(getClass().getSimpleName(), "[onMemberApproved] : " + json);
    }

    @Override
    public void onMemberApprovedFail(String json) {
        Log.d(getClass().getSimpleName(), "[onMemberApprovedFail] : " + json);
    }

    @Override
    public void onLogoutFail(String json) {
        Log.d(getClass().getSimpleName(), "[onLogoutFail] : " + json);
    }
}
