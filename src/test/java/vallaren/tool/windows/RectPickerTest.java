/*
 * Exercises RectPicker in a fresh temporary folder for each test: rectangles are saved and read
 * back, and malformed lines and missing files are skipped when parsing.
 */
package vallaren.tool.windows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RectPickerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savedRectanglesReadBackUnderEitherName() {
		RectPicker rp = new RectPicker(tmp.getRoot().getPath());
		rp.saveRectangles("leaf", Arrays.asList(new Rectangle(1, 2, 3, 4), new Rectangle(50, 60, 70, 80)));
		// Saved under leaf and read back as leaf.txt; the list prints each Rectangle through
		// toString, joined by a comma and a space.
		assertEquals("[1,2,3,4, 50,60,70,80]", rp.getRectangle("leaf.txt").toString());
	}

	@Test
	public void getRectSkipsMalformedLinesAndMissingFiles() throws IOException {
		// Of these lines only 5,6,7,8 should survive; the spaces, the negative value, the letters,
		// the empty line and the three-field line are each rejected.
		Files.write(new File(tmp.getRoot(), "mixed.txt").toPath(),
				Arrays.asList("1, 2,3,4", "-1,2,3,4", "a,b,c,d", "", "5,6,7,8", "1,2,3"));
		RectPicker rp = new RectPicker(tmp.getRoot().getPath());
		List<int[]> rects = rp.getRect("mixed");
		assertEquals(1, rects.size());
		assertArrayEquals(new int[] {5, 6, 7, 8}, rects.get(0));
		// A file that does not exist gives an empty list rather than an exception.
		assertTrue(rp.getRect("missing").isEmpty());
	}
}
