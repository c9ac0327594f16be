/*
 * Builds the launcher activity through its full Robolectric lifecycle, with no setup in this test
 * method, then checks that the next activity it started is StartLoginActivity.
 */
package de.seltato.meinchatportal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void launcherWithoutStoredLoginOpensStartLogin() {
        AlwaysLogInActivity launcher = Robolectric.buildActivity(AlwaysLogInActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(StartLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
