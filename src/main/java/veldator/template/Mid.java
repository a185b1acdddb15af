package veldator.template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.veldator.j2me.util.MusicPlayer;

/**
 * 
 * This is the main MIDlet class. It is responsible for initialising game engine
 * components, parsing MIDlet properties, saving and loading RMS data,
 * processing game request URLs and so on.
 * 
 */
public class Mid extends MIDlet implements Runnable {

	/* properties */

	public static Mid instance;
	public static boolean soundOn;

	public static String version;

	/** Games Gateway games list URL */
	public static String gmgUrl = "";

	/** Games Gateway mode; 0 = off, 1 = on, 2 = slideshow */
	public static int gmgMode = 0;

	/** URLs of sponsored games */
	public static String[] gameUrls;

	/** Names of sponsored games, split into up to five parts */
	public static String[][] gameNames;
	/**
	 * Split like gameNames, five parts per game.
	 */
	public static String[][] gameDescs;

	/** URLs of sponsored game images */
	public static String[] gameImageUrls;

	/** Sponsored game images */
	public static Image[] gameImages;

	/** No. of sponsored games */
	public static int slideCount;

	/** Is the content delivery gateway a WAP server (as opposed to a Java one)? */
	public static boolean isWap = false;

	/** Indicates when Games Gateway is to be launched */
	public static int gmgLocation = 1;

	/** Specifies if the app-open sequence should run */
	public static boolean appOpen = false;

	/** Indices for slideshow games */
	public static short[] indices = { 0, 1, 2, 3, 4 };

	/** Subscribers checks. */
	public static boolean sFlagOne = false;
	public static boolean sFlagTwo = false;

	public static boolean flagDefault = true;

	/** When adding a new language add it to this table. */

	public static final String[] langKeys = { "LANGUAGE", "LANGUE", "SPRACHE",
			"LINGUA", "IDIOMA" };
	public static final String[] langNames = { "ENGLISH", "FRANÇAIS",
			"DEUTSCH", "ITALIANO", "ESPAÑOL" };
	public static String[] langCodes = { "en", "fr", "de", "it", "es" };

	public static String rapsCode = "";
	public static String sourceId = "";
	public static String sourceCountry = "";
	public static String serviceId = "";
	public static String sessionKey = "";
	public static String sessionTag = "";
	public static String extendedData = "";
	public static String infoUrl = "";
	public static String operation;
	public static long timestamp = 0;
	public static String zedId = "";

	/** Payment properties */
	public static String pwCu;

	public static String pgServer;

	/* core engine objects */

	public static GameCanvas screen;
	public static Display display;
	public static Thread thread;

	// XTEA key
	static int cipherKey[] = { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };

	public void startApp() {
		// instance is null on first start and after quit(); the game thread is started only then.
		if (instance == null) {
			// first execution
			instance = this;
			display = Display.getDisplay(this);

			thread = new Thread(this);
			thread.start();
		}
		// On first start screen is still null, since run() creates it on the game thread; later
		// calls show it again.
		if (screen != null) {
			// resume execution
			display.setCurrent(screen);
		}
	}

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		// free resources
		MusicPlayer.getInstance().stop();
	}

	/**
	 * instance is cleared even if destroyApp throws, so a later startApp begins a new thread.
	 */
	protected final void quit() {
		// exit cleanly
		try {
			destroyApp(true);
			notifyDestroyed();
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
		instance = null;
	}

	public void pauseApp() {
		try {
			if (screen != null) {
				// Exceptions from the canvas are swallowed so pauseApp always returns.
				screen.hideNotify();
			}
		} catch (RuntimeException e) {
			// ignored
		}
	}

	public void run() {
		try {
			// Properties and saved state load before the canvas is built; any exception here or in
			// the loop ends the MIDlet.
			loadAppProperties();
			// main execution thread
			// intialise engine components
			if (screen == null) {
				screen = new GameCanvas();
				display.setCurrent(screen);
			}
			// run the main program loop
			screen.runGameLoop();
			// finished, so exit cleanly
			quit();
		} catch (Exception ex) {
			ex.printStackTrace();
			quit();
		}
	}

	public static int languageIndex = -1;

	/**
	 * Record "ud" holds zedId, sessionKey and sessionTag as length-prefixed strings, then a long
	 * timestamp and an int languageIndex; loadState reads them in the same order.
	 */
	public static void saveState() {
		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.write(encodeString(zedId));
			dos.write(encodeString(sessionKey));
			dos.write(encodeString(sessionTag));
			dos.writeLong(timestamp);
			dos.writeInt(languageIndex);
			// DataOutputStream does not buffer, so the bytes are already in baos here.
			writeRecord("ud", baos);
			dos.close();
			baos.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void loadState() {
		try {
			// openRecord returns null when the record can't be read; readString swallows the
			// resulting error, so the failure surfaces at readLong and falls back to the defaults.
			DataInputStream dis = openRecord("ud");

			zedId = readString(dis);
			sessionKey = readString(dis);
			sessionTag = readString(dis);
			timestamp = dis.readLong();
			languageIndex = dis.readInt();

		} catch (Exception ex) {
			// set defaults if we can't read the record
			zedId = "";
			sessionKey = "";
			sessionTag = "";

			timestamp = System.currentTimeMillis();
			languageIndex = -1;
			// Writes the defaults so the next start finds a record.
			saveState();

		}
	}

	public final void loadAppProperties() {

		// load saved user data
		loadState();
		version = getAppProperty("MIDlet-Version");

		// payment properties
		pwCu = getAppProperty("pw_cu");
		if (pwCu == null) {
			pwCu = "NONE";
		}
		// The zedid property replaces the value loaded from the record, and becomes empty if the
		// property is absent.
		zedId = getAppProperty("zedid");
		if (zedId == null) {
			zedId = "";
		}

		// load Games Gateway properties
		String s = getAppProperty("GMG-Mode");
		if (s != null && s != "") {
			s = s.toLowerCase();
			if (s.equals("on")) {
				gmgMode = 1;
			} else if (s.equals("slideshow")) {
				gmgMode = 2;
			} else {
				gmgMode = 0;
			}
		} else {
			gmgMode = 0;
		}

		s = getAppProperty("GMG-Type");
		if (s != null && s != "") {
			s = s.toLowerCase();
			isWap = s.equals("wap");
		} else {
			isWap = false;
		}

		s = getAppProperty("GMG-Location");
		if (s != null && s != "") {
			s = s.toLowerCase();
			if (s.equals("boot")) {
				gmgLocation = 0;
			} else if (s.equals("exit")) {
				gmgLocation = 2;
			} else {
				gmgLocation = 1;
			}
		} else {
			gmgLocation = 1;
		}

		s = getAppProperty("GMG-AppState");
		if (s != null && s != "") {
			s = s.toLowerCase();
			appOpen = s.equals("open");
		} else {
			appOpen = false;
		}

		s = getAppProperty("GMG-Slide-Amount");
		// If present it must be a decimal integer; a parse error propagates to run() and quits.
		slideCount = (s == null ? 0 : Integer.parseInt(s));

		gameUrls = new String[slideCount];
		gameImageUrls = new String[slideCount];
		gameImages = new Image[slideCount];
		gameNames = new String[slideCount][5];
		gameDescs = new String[slideCount][5];
		for (int i = 0; i < slideCount; i++) {
			// Properties are numbered from 1, so index 0 reads GMG-Game1-URL.
			String property = "GMG-Game" + (i + 1) + "-URL";
			gameUrls[i] = getAppProperty(property);
			s = getAppProperty("GMG-Game" + (i + 1) + "-Name");
			// Always five entries; missing parts become empty strings.
			gameNames[i] = splitString(s, ";", 5);
			s = getAppProperty("GMG-Game" + (i + 1) + "-Desc");
			gameDescs[i] = splitString(s, ";", 5);
			property = "GMG-Game" + (i + 1) + "-Image";
			gameImageUrls[i] = getAppProperty(property);
		}
		gmgUrl = getAppProperty("GMG-URL");
		if (gmgUrl == null)
			gmgUrl = "";

		// load service properties
		serviceId = getAppProperty("serviceid");
		if (serviceId == null)
			serviceId = "2";
		// load session id properties
		pgServer = getAppProperty("pg_server");
		if (pgServer == null)
			pgServer = "";
		getAppProperty("pg2_server");
		getAppProperty("pg2_port");

		// load sflag properties
		String sflag = getAppProperty("sflags");

		// load buy flow credential properties
		sourceId = getAppProperty("sourceid");
		if (sourceId == null)
			sourceId = "";
		sourceCountry = getAppProperty("sourcecountry");
		if (sourceCountry == null)
			sourceCountry = "";
		rapsCode = getAppProperty("rapscode");
		if (rapsCode == null)
			rapsCode = "";
		extendedData = getAppProperty("optextendeddata");
		if (extendedData == null)
			extendedData = "";
		infoUrl = getAppProperty("mginfourl");
		if (infoUrl == null)
			infoUrl = "WWW.GAMEPORTAL.EXAMPLE";
		operation = getAppProperty("zggwoperation");
		if (operation == null)
			operation = "5";

		// sflag check
		if (gmgMode == 2 || gmgMode == 1) {

			// sponsored entries are available when a games list URL is set
			sFlagOne = !gmgUrl.equals("");
		} else {

			// sflags needs at least 3 characters; only the second one is read, and '1' sets both
			// flags.
			if (sflag != null && sflag.length() >= 3) {

				sFlagOne = sflag.charAt(1) == '1';
				sFlagTwo = sFlagOne;
			}

			if (sFlagTwo) {

				// Without a server or zedId, WAP downloads lose both flags; otherwise sFlagOne
				// stays set.
				if (pgServer.equals("") || zedId.equals("")) {
					if (!isWap) {
						// sflag ok
						sFlagOne = true;
					} else {
						// no session data on a wap download
						sFlagTwo = false;
						sFlagOne = false;
					}
				} else
					try {
						// With session data, infoUrl becomes the request URL. A failure there,
						// such as a zedId under 3 characters or non-hex after them, clears
						// sFlagTwo only.
						infoUrl = buildRequestUrl(buildUrl(1));
					} catch (Exception e) {
						sFlagTwo = false;
					}
			}
		}

		buildUrl(1);

	}

	/**
	 * Returns exactly word entries, and null counts as "". "a;b" with word 5 gives
	 * {"a","b","","",""}; text beyond the last slot is dropped.
	 */
	public static String[] splitString(String versionF, String delim, int word) {

		String[] temp = new String[word];
		int index;
		String word2;
		if (versionF == null)
			versionF = "";

		for (int i = 0; i < word; i++) {
			index = versionF.indexOf(delim);

			if (index == -1) {
				word2 = versionF.substring(0, versionF.length());
				temp[i] = word2;
				versionF = "";
				continue;
			}

			word2 = versionF.substring(0, index);
			temp[i] = word2;

			versionF = versionF.substring(index + 1);

		}

		return temp;

	}

	/**
	 * Type 0 ends in "/pg/miv3" and type 1 in "/pg/dg"; any other type stops at "/pg/".
	 */
	public static String buildUrl(int type) {

		// url standard
		// [protocol]://[site]/[path]?[parameter]
		// eg. http://www.google.com/search?q=something_to_search

		StringBuffer url = new StringBuffer("http://");

		url.append(pgServer);
		url.append("/pg/");
		switch (type) {

		case 0: // miv3
			url.append("miv3");
			break;
		case 1: // dg
			url.append("dg");

			break;
		}
		return url.toString();
	}

	/**
	 * RECORDSTORE UTILITY FUNCTIONS
	 */
	public static void writeRecord(String recordName,
			ByteArrayOutputStream data) {
		saveRecord(recordName, data.toByteArray());
		try {
			data.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void saveRecord(String recordName, byte[] data) {
		RecordStore store = null;
		try {
			// Every existing record is deleted first, so the store holds only the newest one,
			// which openRecord reads back.
			store = RecordStore.openRecordStore(recordName, true);
			// clear existing records first
			RecordEnumeration ree = store.enumerateRecords(null, null, false);

			while (ree.hasNextElement()) {
				store.deleteRecord(ree.nextRecordId());
			}

			// Stored encrypted and zero-padded to a multiple of 8 bytes.
			byte[] xteaKey = encrypt(data);
			store.addRecord(xteaKey, 0, xteaKey.length);
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			closeStore(store);
		}
	}

	/**
	 * Opens a record store and returns its first record decrypted, or null if
	 * it can't be read.
	 */
	public static DataInputStream openRecord(String recordName) {
		RecordStore store = null;
		try {
			// Opened with false, so a missing store throws and yields null instead of being
			// created.
			store = RecordStore.openRecordStore(recordName, false);
			RecordEnumeration ree = store.enumerateRecords(null, null, false);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					decrypt(ree.nextRecord())));
			store.closeRecordStore();
			return dis;
		} catch (Exception e) {
			closeStore(store);
			return null;
		}
	}

	/** Closes a record store left open by a failed read or write. */
	private static void closeStore(RecordStore store) {
		try {
			// store may be null when opening failed; that error is caught too.
			store.closeRecordStore();
		} catch (Exception e) {
			// not open
		}
	}

	/**
	 * IO UTILITY FUNCTIONS
	 **/

	public static String readString(DataInputStream dis) {
		try {
			byte length;
			// The length prefix is one signed byte: zero or negative means empty, so only strings
			// of 1 to 127 bytes round-trip.
			if ((length = dis.readByte()) <= 0) {
				return "";
			}
			byte lanBytes[] = new byte[length];
			for (int loop = 0; loop < length; loop++) {
				lanBytes[loop] = dis.readByte();
			}
			return new String(lanBytes);
		} catch (Exception e) {
			// if it fails return an empty string
			return "";
		}

	}

	public static byte[] encodeString(String input) {
		if (input == null) {
			input = "";
		}
		byte textBytes[] = null;

		try {
			// Falls back to the default encoding if UTF-8 is unsupported.
			textBytes = input.getBytes("UTF-8");
		} catch (Exception ex) {
			textBytes = input.getBytes();
		}

		byte byteAll[] = new byte[textBytes.length + 1];
		// Single-byte length prefix; readString gives the usable range.
		byteAll[0] = (byte) (textBytes.length);
		for (int loop = 0; loop < textBytes.length; loop++) {
			byteAll[loop + 1] = textBytes[loop];
		}
		return byteAll;
	}

	static final byte[] encrypt(byte[] bb) {
		// Pads with zeros to whole 8-byte blocks: 13 bytes become 16, and 0 bytes stay 0. Each
		// block is enciphered on its own.
		int s = bb.length / 8;
		final int mod = bb.length % 8;
		if (mod > 0)
			s++;
		byte[] tmp = new byte[s * 8];
		byte[] outdata = new byte[tmp.length];
		System.arraycopy(bb, 0, tmp, 0, bb.length);
		for (int i = 0; i < s; i++) {
			final byte[] b1 = cipherBlock(tmp, i * 8, false);
			System.arraycopy(b1, 0, outdata, i * 8, 8);
		}
		return outdata;
	}

	static final byte[] cipherBlock(byte[] inb, int inOff, boolean decrypt) {
		// Reads two little-endian 32-bit words; the top byte needs no mask because << 24 drops its
		// sign-extended bits.
		int v0 = (inb[inOff++] & 0xff) | ((inb[inOff++] & 0xff) << 8)
				| ((inb[inOff++] & 0xff) << 16) | (inb[inOff++] << 24), v1 = (inb[inOff++] & 0xff)
				| ((inb[inOff++] & 0xff) << 8) | ((inb[inOff++] & 0xff) << 16)
				| (inb[inOff] << 24), sum, delta = 0x61c88647, i;
		if (!decrypt) {
			sum = 0;
			i = 32; // Number of cycles
			// 32 rounds; the key word is picked by sum & 3 before the sum changes and by sum >> 11
			// & 3 after it.
			while (i-- > 0) {
				v0 += ((v1 << 4 ^ v1 >> 5) + v1) ^ (sum + cipherKey[sum & 3]);
				sum -= delta;
				v1 += ((v0 << 4 ^ v0 >> 5) + v0) ^ (sum + cipherKey[sum >> 11 & 3]);
			}
		} else {
			// The start value is the sum left after 32 encrypt rounds, and the steps run in
			// reverse order.
			sum = 0xc6ef3720; // Sum decreases
			i = 32; // Start counter
			while (i-- > 0) {
				v1 -= ((v0 << 4 ^ v0 >> 5) + v0) ^ (sum + cipherKey[sum >> 11 & 3]);
				sum += delta;
				v0 -= ((v1 << 4 ^ v1 >> 5) + v1) ^ (sum + cipherKey[sum & 3]);
			}
		}
		byte[] outb = new byte[8];
		// Written back little-endian, matching the read order.
		outb[0] = (byte) v0;
		outb[1] = (byte) (v0 >>> 8);
		outb[2] = (byte) (v0 >>> 16);
		outb[3] = (byte) (v0 >>> 24);
		outb[4] = (byte) v1;
		outb[5] = (byte) (v1 >>> 8);
		outb[6] = (byte) (v1 >>> 16);
		outb[7] = (byte) (v1 >>> 24);
		return outb;
	}

	public static byte[] decrypt(byte[] bb) {
		byte[] b1 = new byte[bb.length];
		// Only whole 8-byte blocks are processed, and extra tail bytes stay zero. The output keeps
		// encrypt's zero padding, so readers rely on their own length fields.
		int s = bb.length / 8;
		for (int i = 0; i < s; i++) {
			byte[] tmp = cipherBlock(bb, i * 8, true);
			System.arraycopy(tmp, 0, b1, i * 8, 8);
		}
		return b1;
	}

	/**
	 * Converts an array of bytes into an upper-case hex string. There are two
	 * output formats, one which uses a space after each hex value, the other
	 * which doesn't.
	 */

	static final String toHex(byte[] buf, boolean spaces) {
		// Example: {0x0A, 0xFF} gives "0AFF", or "0A FF " with spaces, trailing space included.
		StringBuffer rc = new StringBuffer(buf.length * 2);
		for (int i = 0; i < buf.length; i++) {
			final int v = (buf[i] & 0xFF);
			if (v < 16) {
				rc.append('0');
			}

			rc.append(Integer.toHexString(v));
			if (spaces) {
				rc.append(' ');
			}
		}
		return rc.toString().toUpperCase();
	}

	/** Converts a hex string into an array of bytes. */
	public static byte[] fromHex(final String hex) {
		// Two characters per byte; an odd final character is ignored and non-hex text throws
		// NumberFormatException.
		final byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			final int pos = i * 2;
			b[i] = (byte) Integer.parseInt(hex.substring(pos, pos + 2), 0x10);
		}
		return b;
	}

	public static char keyToChar(int keyCode) {
		switch (keyCode) {
		case -1:// up
			return 5;
		case -2:// down
			return 6;
		case -3:
			return 3;
		case -4:
			return 4;
		case -5:// select
			return 2;
		case -6:// left softkey
			return 0;
		case -7:// right softkey
			return 1;
		case -8: // clear
			return 9;
		}
		// Any unlisted key code maps to 8.
		return 8; // keypad
	}

	public static String buildRequestUrl(String url) {
		// Query fields are always '&'-separated in this order: operation, the constant 1000,
		// zedId, rapsCode, sourceId, sourceCountry, serviceId, extendedData. Empty fields keep
		// their separator so positions stay fixed.
		StringBuffer dgS = new StringBuffer();
		// assemble zd
		dgS.append(Mid.operation);
		dgS.append('&');
		dgS.append(1000);
		dgS.append('&');
		// The first 3 characters of zedId go out as they are; the rest must be hex and is sent
		// encrypted as upper-case hex.
		if (zedId != null && !zedId.equals(""))
			dgS.append(zedId.substring(0, 3))
					.append(toHex(encrypt(fromHex(zedId.substring(3))), false));
		dgS.append('&');
		if (rapsCode != null)
			dgS.append(rapsCode);
		dgS.append('&');
		if (sourceId != null)
			dgS.append(sourceId);
		dgS.append('&');
		if (sourceCountry != null)
			dgS.append(sourceCountry);
		dgS.append('&');
		dgS.append(serviceId);

		dgS.append('&');
		if (extendedData != null)
			dgS.append(extendedData);

		url += "?" + dgS.toString();
		return url;

	}

}
