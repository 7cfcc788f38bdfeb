/*
 * Chooses main-menu slot 8 and checks, after 200 ms, that the engine has set quitRequested and
 * cleared its private running flag.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheProgram() {
        Engine engine = Phone.toMainMenu();
        Phone.choose(8);
        Phone.sleep(200);
        assertTrue(engine.quitRequested);
        assertFalse((Boolean) Phone.field(engine, "running"));
    }
}
