import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** examine and walk started on the page beside the stand-in browser (needs a display: xvfb-run) */
public class pageTest {

    @Test
    public void walkObservesTheBrowserUntilDestroyed() throws Exception {
        page page = new page(new String[] {"walk"});
        for (int i = 0; i < 100 && !page.browser.browserObservers.contains(page.applet); i++)
            Thread.sleep(50);
        assertTrue(page.browser.awtObservers.contains(page.applet));
        assertTrue(page.browser.browserObservers.contains(page.applet));
        page.close();
        assertFalse(page.browser.awtObservers.contains(page.applet));
        assertFalse(page.browser.browserObservers.contains(page.applet));
    }

    @Test
    public void examineFindingNoNodeEndsItsPollingWithoutObserving() throws Exception {
        page page = new page(new String[] {"examine"});
        java.lang.reflect.Field field = examine.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(page.applet);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(page.browser.awtObservers.isEmpty());
        assertTrue(page.browser.browserObservers.isEmpty());
        page.close();
    }
}
