package com.brareno.push;

import android.content.Context;

import com.brareno.push.internal.PPPushImpl;

/**
 * Delivery and clicks of remote and local pushes; obtain the implementation through Factory.
 */
public interface PPPush {

    class Factory {
        /**
         * volatile makes the double-checked creation hand other threads a fully built instance.
         */
        private static volatile PPPush instance;

        public static PPPush getInstance() {
            if (instance == null) {
                // The second null check inside the lock stops two threads from each building an
                // instance.
                synchronized (PPPush.class) {
                    if (instance == null) {
                        instance = new PPPushImpl();
                    }
                }
            }

            return instance;
        }
    }

    void cancelNotification(Context context, String pushType);

    String getPushClickInfo();
}
