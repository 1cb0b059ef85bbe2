package com.prilevik.game.fantasyworld;

import android.content.Intent;
import android.os.Bundle;

import com.renrotec.cardcore.CoreActivity;
import com.renrotec.platform.NeonHelper;
import com.renrotec.platform.platHelper;
import com.renrotec.utils.Alarmer;
import com.renrotec.utils.Utility;

/**
 * The launcher: the game's shell without the Unity engine. It makes itself the activity the
 * helpers reach, hands them its context, creates the platform helper and passes it activity
 * results.
 */
public class UnityPlayerActivity extends UnityPlayerMain {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both statics point at this same activity, so helpers reaching either base find it; they
        // are set before the helpers below start.
        CoreActivity.instance = this;
        UnityPlayerMain.instance = this;
        Utility.setContext(this);
        Alarmer.init(this);
        // Runs last, once the context and the alarmer are in place.
        NeonHelper.getInstance().init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NeonHelper.getInstance().Resume();
    }

    @Override
    protected void onStop() {
        // The helper stops before super.onStop, while the activity is still started.
        NeonHelper.getInstance().Stop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Called after super, so the platform helper sees every result the activity receives.
        platHelper.HandleActivityResult(requestCode, resultCode, data);
    }
}
