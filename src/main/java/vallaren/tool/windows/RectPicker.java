/*
 * Stores rectangles as text files, one per image, under a fixed directory, with four
 * comma-separated integers per line. Reads skip lines not in that form, and writes replace the
 * whole file.
 */
package vallaren.tool.windows;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RectPicker {
	private String expectImagePath;

	public RectPicker(String expectImagePath) {
		this.expectImagePath = expectImagePath;
	}

	/**
	 * A missing file prints a stack trace and gives an empty list. A read failure partway through
	 * gives the lines read so far.
	 */
	private List<String> getRectString(String filename) {
		List<String> l = new ArrayList<String>();
		BufferedReader in;
		try {
			in = new BufferedReader(new FileReader(filename));
			String s = null;
			while ((s = in.readLine()) != null) {
				l.add(s);
			}
			in.close();
			return l;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return l;
	}

	/**
	 * Accepts exactly four unsigned decimal integers joined by single commas, with no spaces:
	 * "1,2,3,4" passes, while "1, 2,3,4" and "-1,2,3,4" fail.
	 */
	private boolean checkFormat(String s) {
		Pattern p = Pattern.compile("^\\d+,\\d+,\\d+,\\d+$");
		Matcher m = p.matcher(s);
		return m.matches();
	}

	/**
	 * Appends .txt unless it is already there, so "blue" and "blue.txt" both resolve to blue.txt
	 * under expectImagePath.
	 */
	private String getFilename(String filename) {
		String rectfile;
		if (filename.endsWith(".txt")) {
			rectfile = FSTool.combine(expectImagePath, filename);
		} else {
			rectfile = FSTool.combine(expectImagePath, filename + ".txt");
		}
		return rectfile;
	}

	public List<int[]> getRect(String filename) {
		String rectfile = getFilename(filename);
		List<String> ls = getRectString(rectfile);
		List<int[]> li = new ArrayList<int[]>();
		for (String s : ls) {
			if (!checkFormat(s)) {
				continue;
			}
			int[] iarray = new int[4];
			String[] line = s.split(",");
			// A matching line whose number is above the int range makes Integer.valueOf throw
			// NumberFormatException.
			for (int i = 0; i < 4; i++) {
				iarray[i] = Integer.valueOf(line[i]);
			}
			li.add(iarray);
		}
		return li;
	}
	public List<Rectangle> getRectangle(String filename){
		List<Rectangle> lr = new ArrayList<Rectangle>();
		List<int[]> li = getRect(filename);
		for(int[] intList : li){
			Rectangle r = new Rectangle(intList[0],intList[1],intList[2],intList[3]);
			lr.add(r);
		}
		return lr;
	}
	
	public void saveStrings(String filename, List<String> strlist) {
		String rectfile = getFilename(filename);
		PrintWriter out;
		try {
			// PrintWriter creates the file or truncates an existing one. If the directory does not
			// exist, a stack trace is printed and nothing is written.
			out = new PrintWriter(rectfile);
			for (String s : strlist) {
				out.println(s);
			}
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	public void saveRectangles(String filename, List<Rectangle> rectlist){
		List<String> strlist = new ArrayList<String>();
		for(Rectangle r : rectlist){
			strlist.add(r.toString());
		}
		saveStrings(filename, strlist);
	}
	/**
	 * Leaves a single empty line, which checkFormat rejects, so a later getRect returns an empty
	 * list.
	 */
	public void clearFile(String filename){
		String rectfile = getFilename(filename);
		PrintWriter out;
		try {
			out = new PrintWriter(rectfile);
			out.println();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}
	public static void main(String[] args) {
		RectPicker rp = new RectPicker("d:\\apks\\");
		List<String> ls = new ArrayList<String>();
		ls.add("1,2,3,4");
		ls.add("5,6,7,8");
		ls.add("9,10,11,12");
		rp.saveStrings("test.txt", ls);
		List<int[]> li = rp.getRect("test.txt");
		for (int[] iarray : li) {
			int sum = 0;
			for (int i : iarray) {
				System.out.print(i + ",");
				sum += i;
			}
			System.out.println("sum: " + sum);
		}
	}

}
