package com.prilevik.game.fantasyworld.resources;

public final class R {
    public static final class string {
        public static final int gcm_defaultSenderId = 2131558490;
        public static final int google_app_id = 2131558492;
        public static final int google_play_game_app_id = 2131558494;
        public static final int pp_app_id = 2131558502;
        public static final int pp_app_key = 2131558503;
        public static final int pp_app_secret = 2131558505;
    }
}
