package com.brareno.push;

import android.content.Context;

import com.brareno.core.PPCallbackAdapter;
import com.brareno.push.api.model.PushTopic;
import com.brareno.push.internal.PPPushRemoteImpl;

import java.util.List;

/**
 * Entry point for remote (FCM) push operations; obtain the implementation through Factory rather
 * than constructing one.
 */
public interface PPPushRemote {

    /**
     * Lazily creates one shared PPPushRemoteImpl using double-checked locking; the volatile field
     * keeps other threads from seeing a half-built instance.
     */
    class Factory {
        private static volatile PPPushRemote instance;

        public static PPPushRemote getInstance() {
            if (instance == null) {
                synchronized (PPPushRemote.class) {
                    if (instance == null) {
                        instance = new PPPushRemoteImpl();
                    }
                }
            }

            return instance;
        }
    }

    void requestFcmToken(Context context, PPCallbackAdapter<String> callback);

    void updatePushAllow(boolean allow);

    boolean isPushAllow();

    /**
     * 원하는 Topic을 구독하고 메세지를 수신한다
     * @param topic
     */
    void subscribeToTopic(String topic);

    /**
     * 원하는 Topic 구독을 해제하고 메세지를 수신하지 않는다
     * @param topic
     */
    void unsubscribeFromTopic(String topic);

    /**
     * 구독중인 푸시의 토픽 리스트를 조회한다.
     * @param callback
     */
    void getSubscribedToTopicPush(PPCallbackAdapter<List<PushTopic>> callback);

}
