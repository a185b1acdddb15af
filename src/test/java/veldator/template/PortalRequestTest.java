package veldator.template;

import static org.junit.Assert.assertEquals;
import static veldator.template.GameDriver.*;

import java.util.Arrays;

import org.junit.Test;

/** Issue 7d: without a GMG mode, sflags x1x offers more games through the payment gateway's dg request. */
public class PortalRequestTest {

    @Test
    public void moreGamesRequestsTheDgUrlWithTheEncryptedZedid() throws Exception {
        start("--propertiesjad", jad("sflags: 010", "zedid: ABC0403020108070605", "pg_server: pg.example",
                "GMG-Type: wap", "zggwoperation: 7", "rapscode: RC", "sourceid: 42", "sourcecountry: GB",
                "serviceid: 9", "optextendeddata: x1"));
        toMainMenu();
        choose("More games");
        waitFor("the question", () -> dialog() != null, 2000);
        assertEquals("Get more games now? The game will close.", dialogText());
        press(SOFT_LEFT);
        waitFor("the request", () -> requests.size() > 0, 3000);
        // the zedid after its prefix, XTEA-encrypted with Mid's key 0; Mid reads and writes the words little-endian.
        // The published vector for key 0: 01020304 05060708 -> 065C1B89 75C6A816
        assertEquals(Arrays.asList("http://pg.example/pg/dg?7&1000&ABC891B5C0616A8C675&RC&42&GB&9&x1"), requests);
        waitFor("the game to close", () -> Mid.instance == null, 3000);
    }
}
