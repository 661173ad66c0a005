package com.valravio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IntentFilterBuilderTest {

    @Test
    public void chainedActionsAllLandInTheFilter() {
        IntentFilter filter = new IntentFilterBuilder()
                .addAction("wt.TRY_TO_CONNECT")
                .addAction("wt.MESSAGE_SEND")
                .filter;

        assertEquals(2, filter.countActions());
        assertTrue(filter.hasAction("wt.TRY_TO_CONNECT"));
        assertTrue(filter.hasAction("wt.MESSAGE_SEND"));
    }
}
