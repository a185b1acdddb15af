/*
 * With sflags 010 and no GMG mode, More games asks to close the game. On yes it sends one request
 * to the dg path of the pg server. The test checks the URL's fixed head and tail, built from
 * zggwoperation, the first three characters of zedid, rapscode, sourceid, sourcecountry, serviceid
 * and optextendeddata. The middle must be the rest of zedid, encrypted: unlike the plain digits,
 * yet decrypting back to them through Mid's hex helpers.
 */
package veldator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static veldator.template.GameDriver.*;

import org.junit.Test;

/** Without a GMG mode, sflags x1x offers more games through the payment gateway's dg request. */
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
        String url = requests.get(0);
        String head = "http://pg.example/pg/dg?7&1000&ABC", tail = "&RC&42&GB&9&x1";
        assertTrue(url, url.startsWith(head) && url.endsWith(tail));
        // the zedid after its prefix goes encrypted, and decrypts back
        String zed = url.substring(head.length(), url.length() - tail.length());
        assertNotEquals("0403020108070605", zed);
        assertEquals("0403020108070605", Mid.toHex(Mid.decrypt(Mid.fromHex(zed)), false));
        waitFor("the game to close", () -> Mid.instance == null, 3000);
    }
}
