import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTestBase {
    @Test
    public void a_logosThenTitleWithSoundMenu() throws Exception {
        waitFor(() -> scene() == 0 && num("Controller", "loadStep") == 0);
        Object logo = ((Object[]) get(controller(), "loadImages"))[0];
        assertNotNull(logo);
        waitFor(() -> scene() == 0 && num("Controller", "loadStep") == 1, 4000);
        waitFor(() -> menuReady("startMenuBytes"), 10000);
        assertEquals(2, scene());
        assertEquals("Sound", get("Controller", "selectedHint"));
    }
}
