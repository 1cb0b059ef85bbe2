package com.brareno.ui.internal.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.BillingHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackingTest {
    private final IabResult[] answer = new IabResult[1];
    private Backing backing;

    @Before
    public void setUp() {
        BillingHost.install(RuntimeEnvironment.getApplication());
        backing = new Backing(RuntimeEnvironment.getApplication());
    }

    private IabResult setup() {
        backing.startSetup(result -> answer[0] = result);
        // Setup answers through the main looper; without idling, answer[0] would still hold the
        // previous result or null.
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void setupAnswersOkOrBillingUnavailable() {
        assertTrue(setup().isSuccess());
        BillingHost.setSupported(false);
        assertEquals(3, setup().getResponse());
    }
}
