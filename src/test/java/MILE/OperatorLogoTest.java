package MILE;

import static MILE.Menus.keys;
import static MILE.Menus.pixel;
import static MILE.Menus.screen;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 15 with a JAD that has Operator-Menu but no Operator-Url: the last item shows the operator logo. */
public class OperatorLogoTest {
    @Test
    public void operatorItemWithoutUrlShowsTheLogo() throws Exception {
        // JAD lines count only on the first start in a JVM, which this class's JVM gets.
        Phone.start("Operator-Menu: Operator games");
        Menus.toMainMenu();
        // Five DOWNs from the first item reach the sixth, the operator item.
        keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(13, screen());
        // /orange_fr centred on black.
        assertEquals(Menus.imagePixel("/orange_fr.png", 88, 110, true), pixel(88, 110));
        // The corner is black: the screen is black around the centred logo.
        assertEquals(0xff000000, pixel(0, 0));
        Phone.key(Phone.FIRE);
        assertEquals(1, screen());
    }
}
