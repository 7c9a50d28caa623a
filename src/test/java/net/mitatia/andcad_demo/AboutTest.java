/*
 * Starts the About screen under Robolectric and checks that it stays open until its OK button is
 * clicked, which finishes it.
 */
package net.mitatia.andcad_demo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void opensAndOkClosesIt() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertFalse(about.isFinishing());
        about.findViewById(R.id.btnOK).performClick();
        assertTrue(about.isFinishing());
    }
}
