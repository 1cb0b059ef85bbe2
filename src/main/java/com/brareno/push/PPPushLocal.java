package com.brareno.push;

import android.content.Context;

import com.brareno.push.internal.PPPushLocalImpl;

/**
 * Local (alarm-scheduled) pushes; obtain the implementation through Factory.
 */
public interface PPPushLocal {

    class Factory {
        /**
         * volatile makes the double-checked creation hand other threads a fully built instance.
         */
        private static volatile PPPushLocal instance;

        public static PPPushLocal getInstance() {
            if (instance == null) {
                // The second null check inside the lock stops two threads from each building an
                // instance.
                synchronized (PPPushLocal.class) {
                    if (instance == null) {
                        instance = new PPPushLocalImpl();
                    }
                }
            }

            return instance;
        }
    }

    void setPushAllow(boolean allow);

    boolean isPushAllow();

    /**
     * pushId is the same key cancelPush takes.
     */
    void registerPush(Context context, int pushId, long intervalMillis, String jsonMessage);

    void cancelPush(Context context, int pushId);
}
