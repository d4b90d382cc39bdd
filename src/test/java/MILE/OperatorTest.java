package MILE;

import static MILE.Menus.items;
import static MILE.Menus.keys;
import static MILE.Menus.screen;
import static MILE.Menus.shown;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job 15 with a JAD that has Operator-Menu and Operator-Url: the last main-menu item opens the URL. */
public class OperatorTest {
    static final String URL = "http://localhost/mile/operator";

    @Test
    public void operatorItemHandsOperatorUrlToThePhone() throws Exception {
        // MicroEmulator's headless phone reports each platformRequest as a message.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Registered before the phone starts, so no request is missed.
        Message.addListener((level, title, text, e) -> requests.add(text));
        Phone.start("Operator-Menu: Operator games", "Operator-Url: " + URL);
        Menus.toMainMenu();
        // New game, Options, About, Help, Exit and the JAD's item.
        assertEquals(6, items());
        // The text drawn last is the last item, which must be the JAD's Operator-Menu text.
        assertEquals("Operator games", shown());
        keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Matched by its ending, not by equality, since the message text need not be the bare URL.
        Phone.waitFor("the URL requested", 5000, () -> requests.stream().anyMatch(t -> t.endsWith(URL)));
        // The phone took it: screen 13 closes at once.
        assertEquals(1, screen());
    }
}
