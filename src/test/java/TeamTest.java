/*
 * Tests the Team MIDlet end to end by starting it in a headless MicroEmulator whose user.home is a
 * fresh temporary folder, so a card folder inside it serves as root e:. Each test calls
 * commandAction on the MIDlet's own commands and screens, then polls the display until the shown
 * screen changes. Archives are built by the test and checked by reading card files directly. The
 * Before method leaves a running MIDlet in team, and helpers such as open and choose depend on it.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Runs Team in MicroEmulator headless, with a temporary memory card as root e:, and presses the
 * MIDlet's own commands on its own screens.
 */
public class TeamTest {
	/**
	 * Passed with --impl so the emulator provides the FileConnection API over the card folder.
	 */
	static final String FILE_SYSTEM = "org.microemu.cldc.file.FileSystem";
	File card;
	Team team;

	@Before
	public void startWithFileConnection() throws Exception {
		start("--impl", FILE_SYSTEM);
	}

	void start(String... impl) throws Exception {
		File home = Files.createTempDirectory("team").toFile();
		card = new File(home, ".microemulator/filesystem/e:");
		card.mkdirs();
		// Redirecting user.home makes the emulator's filesystem root the temporary card, so no
		// test sees files left by another.
		System.setProperty("user.home", home.getPath());
		ArrayList<String> args = new ArrayList<String>(Arrays.asList(impl));
		args.addAll(Arrays.asList("--usesystemclassloader", "--propertiesjad", "src/main/jad/Team.jad", "Team"));
		// Noted so started can tell this run's MIDlet from one left current by an earlier test in
		// the same JVM.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(args.toArray(new String[0]));
		waitFor(() -> started(before) != null);
		team = started(before);
		// Waiting on null returns as soon as any screen is shown, which must be the main menu.
		assertSame(team.mainList, screenAfter(null));
	}

	/** The Team that replaced the given MIDlet and has reached startApp, or null. */
	static Team started(MIDlet before) {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// A non-null display is taken as the sign that startApp has run, so team.display is usable
		// by the helpers.
		return midlet != before && midlet instanceof Team && ((Team) midlet).display != null ? (Team) midlet : null;
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		// Polls at most 200 times 25 ms, about 5 seconds, and returns quietly on timeout; the
		// caller's assertions then report the failure.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
	}

	/** Waits until the screen shown is no longer the given one, and returns it. */
	Displayable screenAfter(Displayable before) throws Exception {
		waitFor(() -> team.display.getCurrent() != before);
		return team.display.getCurrent();
	}

	/**
	 * The command runs on the test thread; if it leaves the screen unchanged, the call waits out
	 * the full timeout and returns the same screen.
	 */
	Displayable press(Command command, Displayable screen) throws Exception {
		Displayable before = team.display.getCurrent();
		team.commandAction(command, screen);
		return screenAfter(before);
	}

	/** Selects the entry on the list and presses its select command, as the phone's fire key does. */
	Displayable choose(List list, String entry) throws Exception {
		// Matches whole entry text exactly, so menu entries need their leading space.
		int index = entries(list).indexOf(entry);
		assertTrue(entry + " in " + entries(list), index >= 0);
		list.setSelectedIndex(index, true);
		return press(team.okCommand, list);
	}

	static java.util.List<String> entries(List list) {
		java.util.List<String> entries = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			entries.add(list.getString(i));
		}
		return entries;
	}

	List open(String... folders) throws Exception {
		// The first main menu entry opens the file browser; each folder name is then chosen in
		// turn from the list it shows.
		List list = (List) choose(team.mainList, " Mở");
		for (String folder : folders) {
			list = (List) choose(list, folder);
		}
		return list;
	}

	void waitDestroyed() throws Exception {
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != team);
		assertNotSame(team, MIDletBridge.getCurrentMIDlet());
	}

	/** An archive in the layout Team.unpack reads, keyed with the MIDlet's own key. */
	byte[] archive(String[] names, byte[][] contents) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Writes the layout: one count byte, then for each entry a name length byte, the keyed
		// name and a two-byte big-endian content length, then all contents.
		out.write(names.length);
		for (int i = 0; i < names.length; i++) {
			byte[] name = names[i].getBytes("ISO-8859-1");
			// The return value is unused, so the key is applied to the name bytes before they are
			// written.
			team.applyKey(name);
			out.write(name.length);
			out.write(name);
			// For 300 bytes these two writes give 1 and 44, because write keeps only the low 8
			// bits.
			out.write(contents[i].length >> 8);
			out.write(contents[i].length);
			data.write(contents[i]);
		}
		byte[] keyed = data.toByteArray();
		// The key is applied once to the concatenated contents, not to each entry.
		team.applyKey(keyed);
		out.write(keyed);
		return out.toByteArray();
	}

	static byte[] bytes(int size, int first) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			// Values wrap at a byte, so bytes(3, 250) holds 250, 251 and 252 as unsigned bytes.
			bytes[i] = (byte) (first + i);
		}
		return bytes;
	}

	void put(String path, byte[] content) throws Exception {
		File file = new File(card, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void startShowsTheMainMenuWithTicker() throws Exception {
		assertEquals("Image Teamobi", team.mainList.getTitle());
		assertEquals(Arrays.asList(" Mở", " Trợ giúp", " Tác giả", " Thoát"), entries(team.mainList));
		assertEquals("Phần mềm giúp nén và giải nén Game TeaMobi", team.mainList.getTicker().getString());
	}

	@Test
	public void openBrowsesRootsFoldersAndGoesUp() throws Exception {
		put("maps/map.av", new byte[] {1});
		new File(card, "maps/inner").mkdirs();
		List roots = open();
		assertEquals("/", roots.getTitle());
		assertEquals(Arrays.asList("e:/"), entries(roots));
		List e = (List) choose(roots, "e:/");
		// The up entry comes first; a set is compared below because the order of folder entries is
		// not fixed.
		assertEquals(Arrays.asList("...", "maps/"), entries(e));
		List maps = (List) choose(e, "maps/");
		assertEquals("e:/maps/", maps.getTitle());
		assertEquals("...", maps.getString(0));
		assertEquals(new HashSet<String>(Arrays.asList("...", "inner/", "map.av")), new HashSet<String>(entries(maps)));
		List up = (List) choose(maps, "...");
		assertEquals("e:/", up.getTitle());
		assertEquals(entries(e), entries(up));
		// Going up from a root folder returns to the list of roots.
		assertEquals(entries(roots), entries((List) choose(up, "...")));
	}

	@Test
	public void helpShowsItsTextAndClosesBackToTheMenu() throws Exception {
		Form help = (Form) choose(team.mainList, " Trợ giúp");
		assertEquals(team.texts[0], ((StringItem) help.get(0)).getText());
		// getCommands is not public, so reflection reaches the form's first command.
		java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Command close = (Command) ((Vector) commands.invoke(help)).elementAt(0);
		assertEquals("Đóng", close.getLabel());
		assertSame(team.mainList, press(close, help));
	}

	@Test
	public void authorShowsTheAuthor() throws Exception {
		Alert author = (Alert) choose(team.mainList, " Tác giả");
		assertEquals("Image Teamobi v1.0", author.getTitle());
		assertEquals("Thiết kế và phát triển bởi Đỗ Long\nhttp://devsite.example", author.getString());
	}

	@Test
	public void exitDestroysTheMidletFromTheMenuAndFromTheBrowser() throws Exception {
		// Index 3 is the last main menu entry; exit is checked from the menu and, after a restart,
		// from the browser list.
		team.mainList.setSelectedIndex(3, true);
		team.commandAction(team.okCommand, team.mainList);
		waitDestroyed();
		start("--impl", FILE_SYSTEM);
		team.commandAction(team.exitCommand, open());
		waitDestroyed();
	}

	@Test
	public void openWithoutFileConnectionShowsTheSuiteNameAndVendor() throws Exception {
		// The emulator that the @Before started leaves the property set in this JVM; a phone without
		// FileConnection has none.
		System.clearProperty("microedition.io.file.FileConnection.version");
		start();
		Alert alert = (Alert) choose(team.mainList, " Mở");
		assertEquals("Image Teamobi\nĐỗ Long\nFileConnection API khong duoc ho tro", alert.getString());
	}

	@Test
	public void unpackWritesEveryEntryOverOlderFiles() throws Exception {
		byte[] big = bytes(300, 100);
		byte[] small = {(byte) 200, 7};
		put("in/main.av", archive(new String[] {"a.png", "b.png"}, new byte[][] {big, small}));
		put("in/empty.av", new byte[0]);
		put("unpack/b.png", bytes(50, 0));
		List in = open("e:/", "in/");
		Alert done = (Alert) choose(in, "main.av");
		assertEquals("UnPack thành công", done.getString());
		assertArrayEquals(big, read(new File(card, "unpack/a.png")));
		assertArrayEquals(small, read(new File(card, "unpack/b.png")));
		// An empty file is no archive: it fails and leaves the files unpacked before as they are.
		put("unpack/b.png", bytes(50, 0));
		assertEquals("UnPack thất bại", ((Alert) choose(in, "empty.av")).getString());
		assertArrayEquals(bytes(50, 0), read(new File(card, "unpack/b.png")));
	}

	@Test
	public void unpackSkipsNamesThatLeaveTheFolder() throws Exception {
		// Names climb out with .., start at the root, or climb with backslashes; only ok.png stays
		// inside.
		String[] names = {"../up.png", "/root.png", "sub\\..\\..\\back.png", "ok.png"};
		byte[][] contents = {{1}, {2}, {3}, {(byte) 244}};
		put("in/main.av", archive(names, contents));
		choose(open("e:/", "in/"), "main.av");
		assertEquals(Arrays.asList("ok.png"), Arrays.asList(new File(card, "unpack").list()));
		assertArrayEquals(contents[3], read(new File(card, "unpack/ok.png")));
		// The card root holds only the input and unpack folders, so no skipped name wrote a file
		// elsewhere.
		assertEquals(new HashSet<String>(Arrays.asList("in", "unpack")), new HashSet<String>(Arrays.asList(card.list())));
	}

	@Test
	public void packHoldsEveryFileOfTheFolder() throws Exception {
		// 154 characters, more than a signed byte can count, still within the one-byte name
		// length.
		String longName = new String(new char[150]).replace('\0', 'n') + ".png";
		put("unpack/a.png", bytes(300, 129));
		put("unpack/" + longName, bytes(3, 250));
		put("pack", new byte[] {1});
		List folder = open("e:/", "unpack/");
		team.commandAction(team.selectCommand, folder);
		// A file named pack where the pack folder goes leaves no place for the archive.
		assertEquals("Pack thất bại", ((Alert) press(team.packCommand, folder)).getString());
		new File(card, "pack").delete();
		// Once the blocking file is deleted, the same press succeeds.
		Alert done = (Alert) press(team.packCommand, folder);
		assertEquals("Pack thành công", done.getString());
		choose((List) choose(folder, "..."), "pack/");
		// Browsing into the pack folder first gives unpack a base for the relative name; its
		// entries are then read back.
		team.unpack("pack");
		assertEquals(2, team.count);
		for (int i = 0; i < team.count; i++) {
			// Each extracted entry must equal the source file of the same name.
			assertArrayEquals(team.names[i], read(new File(card, "unpack/" + team.names[i])), team.extractFile(i));
		}
	}
}
