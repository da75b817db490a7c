/*
 * Builds folders of blank PNGs and rectangle text files, points the shared window at them, then
 * checks the tree, the list, the drawn image and the files written. Every component is found
 * through its BorderLayout slot in the frame's content pane. Every read or write of Swing state
 * goes through onEdt, or through waitFor when the window updates later. The one frame lives for
 * the whole class, so its tree, list and selection carry over between tests, and only the fresh
 * folder each test opens keeps them apart. Within a test the order is open, then select, then act.
 */
package vallaren.tool.windows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives one window, as main opens it, through its parts. Each test works in a folder of its own
 * and opens it with 转到, so no test depends on another.
 */
public class ImageToolFrame4ALTest {
	/**
	 * Shared by all tests and deleted after the last one; newFolder fails on a name already taken,
	 * so each test picks its own.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Static, so one window serves every test and is never replaced.
	 */
	private static ImageToolFrame4AL frame;

	@BeforeClass
	public static void openWindow() {
		frame = new ImageToolFrame4AL();
	}

	@AfterClass
	public static void closeWindow() throws Exception {
		// Disposed on the event thread once the class is done.
		onEdt(() -> { frame.dispose(); return null; });
	}

	@Test
	public void goListsPngFilesAndFolders() throws Exception {
		File dir = tmp.newFolder("go");
		png(dir, "a.png");
		new File(dir, "notes.txt").createNewFile();
		File sub = new File(dir, "sub");
		sub.mkdir();
		png(sub, "b.png");
		new File(sub, "c.jpg").createNewFile();
		open(dir);
		// The root lists a.png and sub but not notes.txt, and sub lists only b.png, so c.jpg is
		// left out as well.
		assertEquals(new HashSet<>(Arrays.asList("a.png", "sub")), children());
		assertEquals(new HashSet<>(Arrays.asList("b.png")), children("sub"));
	}

	@Test
	public void changeDirPutsTheChosenFolderInThePathField() throws Exception {
		File dir = tmp.newFolder("chosen");
		// invokeLater returns at once, so this thread can poll for the dialog even while the click
		// handler waits on it; invokeAndWait would not return if the handler blocks there.
		SwingUtilities.invokeLater(() -> button("改变路径").doClick());
		waitFor(() -> chooser() != null);
		onEdt(() -> { chooser().setSelectedFile(dir); chooser().approveSelection(); return null; });
		// The field is set only after the dialog returns, so this polls rather than checking at
		// once.
		waitFor(() -> pathField().getText().equals(dir.getAbsolutePath()));
	}

	@Test
	public void selectingAPngListsAndDrawsItsRectangles() throws Exception {
		File dir = openLeaf("select", "100,200,40,60", "500,700,300,200");
		// Each redraw has read the image, and left it open if it did not close it.
		assertEquals(0L, (long) onEdt(() -> openHandles(new File(dir, "leaf.png"))));
		// 100,200 in the 960x1440 image is 50,100 on the 480x720 display.
		int rgb = onEdt(() -> ((BufferedImage) ((ImageIcon) display().getIcon()).getImage()).getRGB(50, 100));
		// A new TYPE_INT_RGB image is all black, so a red pixel here can only come from drawing
		// the first rectangle.
		assertEquals(Color.RED.getRGB(), rgb);
	}

	@Test
	public void dragAddsARectangleInImagePixelsAndSaveWritesIt() throws Exception {
		File dir = openLeaf("drag", "1,2,3,4");
		onEdt(() -> {
			// Display points 200,300 and 100,100 double to image points 400,600 and 200,200, and
			// the two-corner Rectangle gives 200,200,200,400, testing both the scale and a drag
			// toward the top left.
			mouse(display(), MouseEvent.MOUSE_PRESSED, 200, 300, 1);
			// The expected row depends only on the press and release points, so this drag position
			// must not end the rectangle.
			mouse(display(), MouseEvent.MOUSE_DRAGGED, 150, 200, 1);
			mouse(display(), MouseEvent.MOUSE_RELEASED, 100, 100, 1);
			return null;
		});
		// The new row is appended after the row loaded from the file.
		waitFor(() -> rows().equals(Arrays.asList("1,2,3,4", "200,200,200,400")));
		press("保存");
		// The file now holds both rows once each, so saving replaces the old content rather than
		// appending to it.
		assertEquals(Arrays.asList("1,2,3,4", "200,200,200,400"), Files.readAllLines(new File(dir, "leaf.txt").toPath()));
	}

	@Test
	public void doubleClickDropsARowAndReloadBringsBackTheSavedList() throws Exception {
		openLeaf("drop", "5,6,7,8", "9,10,11,12");
		onEdt(() -> {
			JList<?> list = list();
			// Taking the cell centre makes the events land on row 0.
			int x = (int) list.getCellBounds(0, 0).getCenterX();
			int y = (int) list.getCellBounds(0, 0).getCenterY();
			// A click count of 2 on every event makes the sequence a double-click.
			mouse(list, MouseEvent.MOUSE_PRESSED, x, y, 2);
			mouse(list, MouseEvent.MOUSE_RELEASED, x, y, 2);
			mouse(list, MouseEvent.MOUSE_CLICKED, x, y, 2);
			return null;
		});
		waitFor(() -> rows().equals(Arrays.asList("9,10,11,12")));
		// Nothing was saved after the drop, so reloading leaf.txt brings back both rows.
		press("载入");
		waitFor(() -> rows().equals(Arrays.asList("5,6,7,8", "9,10,11,12")));
	}

	@Test
	public void resetEmptiesTheFileAndTheList() throws Exception {
		File dir = openLeaf("reset", "13,14,15,16");
		press("重置");
		waitFor(() -> rows().isEmpty());
		// readAllLines gives one empty string, so reset leaves the file in place holding one empty
		// line, not zero bytes.
		assertEquals(Arrays.asList(""), Files.readAllLines(new File(dir, "leaf.txt").toPath()));
	}

	@Test
	public void buttonsWithNoPngSelectedWriteNothing() throws Exception {
		File dir = tmp.newFolder("folder");
		File sub = new File(dir, "sub");
		sub.mkdir();
		png(sub, "leaf.png");
		open(dir);
		// The tree that 转到 has just built has nothing selected.
		press("重置");
		press("保存");
		press("载入");
		// A folder node is now selected, which is still not a PNG, so saving must write nothing.
		select("sub");
		press("保存");
		onEdt(() -> { tree().clearSelection(); return null; });
		// No .txt file appeared in either folder, so none of the presses wrote anything.
		assertArrayEquals(new String[] {"sub"}, dir.list());
		assertArrayEquals(new String[] {"leaf.png"}, sub.list());
	}

	/** How many of this process's file descriptors, listed in Linux's /proc, hold the file. */
	private static long openHandles(File file) throws IOException {
		// Links under /proc/self/fd hold resolved paths, so the file is compared by its real path.
		Path target = file.toPath().toRealPath();
		// try-with-resources closes the listing; its own handle is on the fd directory, not on the
		// file.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(target);
				} catch (IOException e) {
					return false; // closed since it was listed
				}
			}).count();
		}
	}

	private static void png(File dir, String name) throws IOException {
		// A blank black image of 960x1440, twice each side of the 480x720 display the tests
		// expect.
		ImageIO.write(new BufferedImage(960, 1440, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
	}

	/**
	 * Opens a new folder holding leaf.png and a leaf.txt of these lines, selects the PNG and waits
	 * for its rows.
	 */
	private static File openLeaf(String folder, String... lines) throws Exception {
		File dir = tmp.newFolder(folder);
		png(dir, "leaf.png");
		// Files.write ends each line with the line separator, and no lines make an empty file.
		Files.write(new File(dir, "leaf.txt").toPath(), Arrays.asList(lines));
		open(dir);
		select("leaf.png");
		// Waiting for the rows means every test starts with the list already loaded from leaf.txt.
		waitFor(() -> rows().equals(Arrays.asList(lines)));
		return dir;
	}

	private static void press(String label) throws Exception {
		// doClick runs the button's listeners before it returns, so a file check can follow
		// directly.
		onEdt(() -> { button(label).doClick(); return null; });
	}

	/** Types the folder into the path field and presses 转到. */
	private static void open(File dir) throws Exception {
		onEdt(() -> { pathField().setText(dir.getPath()); button("转到").doClick(); return null; });
	}

	/**
	 * Walks down from the root, adding at each level the child whose toString equals the next
	 * name. A name that is not found leaves the path at the last node matched, and no names give
	 * the root.
	 */
	private static TreePath path(String... names) {
		TreeModel model = tree().getModel();
		TreePath path = new TreePath(model.getRoot());
		for (String name : names) {
			Object node = path.getLastPathComponent();
			for (int i = 0; i < model.getChildCount(node); i++) {
				if (name.equals(model.getChild(node, i).toString())) {
					path = path.pathByAddingChild(model.getChild(node, i));
				}
			}
		}
		return path;
	}

	private static Set<String> children(String... names) throws Exception {
		// With no names, this gives the root's children.
		return onEdt(() -> {
			Set<String> set = new HashSet<>();
			TreeModel model = tree().getModel();
			Object node = path(names).getLastPathComponent();
			for (int i = 0; i < model.getChildCount(node); i++) {
				set.add(model.getChild(node, i).toString());
			}
			return set;
		});
	}

	private static void select(String... names) throws Exception {
		// setSelectionPath fires the tree's selection listeners, as a user's click would.
		onEdt(() -> { tree().setSelectionPath(path(names)); return null; });
	}

	/** The rows of the rectangle list; call it on the event thread, as waitFor does. */
	private static List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list().getModel().getSize(); i++) {
			rows.add(list().getModel().getElementAt(i).toString());
		}
		return rows;
	}

	private static void mouse(Component c, int id, int x, int y, int clicks) {
		// dispatchEvent hands the event straight to the component's listeners, so callers run it
		// through onEdt; BUTTON1 with its down mask makes it a left-button event.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, clicks, false, MouseEvent.BUTTON1));
	}

	private static Component part(String where) {
		// Every lookup below relies on the content pane using BorderLayout; an empty slot gives
		// null.
		return ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(where);
	}

	private static JLabel display() {
		return (JLabel) part(BorderLayout.CENTER);
	}

	private static JTree tree() {
		// The tree is the view of the west scroll pane, and the list is the view of the east one.
		return (JTree) ((JScrollPane) part(BorderLayout.WEST)).getViewport().getView();
	}

	private static JList<?> list() {
		return (JList<?>) ((JScrollPane) part(BorderLayout.EAST)).getViewport().getView();
	}

	private static JTextField pathField() {
		// The path field is the first component of the north panel.
		return (JTextField) ((JPanel) part(BorderLayout.NORTH)).getComponent(0);
	}

	private static JButton button(String label) {
		// Searches the north panel, then the south, and returns the first button whose text
		// matches.
		for (String side : new String[] {BorderLayout.NORTH, BorderLayout.SOUTH}) {
			for (Component c : ((JPanel) part(side)).getComponents()) {
				if (c instanceof JButton && label.equals(((JButton) c).getText())) {
					return (JButton) c;
				}
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** The file chooser of the dialog on screen, or null. */
	private static JFileChooser chooser() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				// Takes the first dialog that is showing and treats the first component of its
				// content pane as the chooser.
				return (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
			}
		}
		return null;
	}

	private static <T> T onEdt(Callable<T> task) throws Exception {
		// Holders are needed because the lambda can capture only effectively final variables; a
		// list can also hold a null result, which get(0) then returns.
		List<T> result = new ArrayList<>();
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(task.call());
			} catch (Exception e) {
				// Exceptions are caught here and rethrown on the test thread. Errors such as
				// failed assertions reach invokeAndWait instead, which wraps them in
				// InvocationTargetException.
				error[0] = e;
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
		return result.get(0);
	}

	/** Polls on the event thread for up to ten seconds; the window redraws every 200 ms. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked 100 times with 100 ms sleeps in between; a condition that is
		// already true returns at once.
		for (int i = 0; i < 100; i++) {
			if (onEdt(condition)) {
				return;
			}
			Thread.sleep(100);
		}
		fail("condition not met in ten seconds");
	}
}
