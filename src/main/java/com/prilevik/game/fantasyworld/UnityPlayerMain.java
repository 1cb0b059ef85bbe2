package com.prilevik.game.fantasyworld;

import com.renrotec.cardcore.CoreActivity;

/**
 * The game's Unity activity as the platform helpers reach it; the launcher sets instance.
 */
public class UnityPlayerMain extends CoreActivity {
    /**
     * Null until the launcher's onCreate runs; it then holds the same object as
     * CoreActivity.instance.
     */
    public static UnityPlayerMain instance;
}
