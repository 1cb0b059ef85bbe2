/*
 * Fetches the device's Google advertising ID on an AsyncTask and hands it to synchronous callers
 * through the shared volatile field m_ADID. A sync method starts a task and then polls m_ADID
 * until it leaves the "NONE" sentinel or three 330 ms sleeps have passed. The task's onPostExecute
 * writes the result into m_ADID. The caller returns "" if nothing arrived in time. The two task
 * classes differ only in whether the limit-ad-tracking setting blanks the ID.
 */
package com.brareno.ui.internal;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class GoogleAdidTask {
    /**
     * Shared by every task and caller, and volatile so a value written by onPostExecute is seen by
     * the polling thread. Once it holds anything other than "NONE", later calls skip the wait
     * immediately, because the loop condition is already false.
     */
    private static volatile String m_ADID = "NONE"; // "NONE" : try again

    public static String getADIDSync(Context _Context) throws Exception{
        try {
            getADIDTask aTask = new getADIDTask();
            aTask.execute(_Context);

            // waiting
            int loop = 0;
            // The wait lasts at most about 990 ms (3 × 330 ms). It ends early as soon as the task
            // stores any value, including "".
            while(m_ADID.equals("NONE") && loop < 3){
                Thread.sleep(330);
                loop++;
            }
        } catch (Exception error) {
            Log.e("pplus", "getADIDSync Exception: " + error.getMessage());
            // An interrupted sleep or a failed execute lands here. Setting "" makes the result
            // below read as no ID.
            m_ADID = "";
        }

        // "NONE" here means the task had not finished within the wait. The caller gets "", but
        // m_ADID keeps the sentinel, so the next call waits again.
        if(m_ADID.equals("NONE"))
            return "";

        return m_ADID;
    }

    /**
     * Same steps as getADIDSync and starts the same getADIDTask, so it also respects the
     * limit-ad-tracking setting.
     */
    public static String getADIDSync2(Context _Context) throws Exception{
        try {
            getADIDTask aTask = new getADIDTask();
            aTask.execute(_Context);

            // waiting
            int loop = 0;
            while(m_ADID.equals("NONE") && loop < 3){
                Thread.sleep(330);
                loop++;
            }
        } catch (Exception error) {
            Log.e("pplus", "getADIDSync Exception: " + error.getMessage());
            m_ADID = "";
        }

        if(m_ADID.equals("NONE"))
            return "";

        return m_ADID;
    }

    /** 광고ID Tracking 제한 여부와 관계없이 광고ID 조회 **/
    private static class getADIDTask2 extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            // Stays "" if any of the catches below fire, so failures surface to callers as an
            // empty ID.
            String result_ADID = "";
            try {
                Context _context = params[0];
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                result_ADID = adInfo.getId();
                Log.d("pplus", "doInBackground: mADID : " + result_ADID);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                // if google play Service Update Needed
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                // if google play Service Missing
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result_ADID;
        }

        /**
         * 이 메소드는 UI Thread를 사용할 수 있다.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null ID is stored as "", so m_ADID never becomes null and the equals call in the
            // polling loop cannot throw.
            if (result == null)
                m_ADID = "";
            else
                m_ADID = result;
        }
    }

    private static class getADIDTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            // Stays "" on failure or when tracking is limited.
            String result_ADID = "";
            try {
                Context _context = params[0];
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                boolean is_Limit_Ad_Tracking_Enabled = adInfo.isLimitAdTrackingEnabled();
                // When the user has limited ad tracking, the ID is withheld and "" is returned
                // instead.
                if(!is_Limit_Ad_Tracking_Enabled)   // tracking 가능 이면
                {
                    result_ADID = adInfo.getId();
                }
                Log.d("pplus", "doInBackground: mADID : " + result_ADID);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                // if google play Service Update Needed
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                // if google play Service Missing
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result_ADID;
        }

        /**
         * 이 메소드는 UI Thread를 사용할 수 있다.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Normalizes null to "" so the polling loop's equals call is always made on a non-null
            // value.
            if (result == null)
                m_ADID = "";
            else
                m_ADID = result;
        }
    }
}
