/*
 * Joins directory and file names into path strings with java.io.File; main only prints sample
 * joins.
 */
package vallaren.tool.windows;

import java.io.File;

public class FSTool {
	private static void combineDirAndFile() {
		String disk = "d:";
		String dir1 = "tmp__";
		String dir2 = "pics";
		String filename = "blue.png";
		
		File f1 = new File(disk,dir1);
		System.out.println(f1.getPath());
		File f2 = new File(f1,dir2);
		System.out.println(f2.getPath());
		File f3 = new File(f2,filename);
		System.out.println(f3.getPath());
		
		File f4 = new File(f2.getPath(),filename);
		System.out.println(f4.getPath());
	}
	/**
	 * The platform separator goes between the parts, so combine("pics","blue.png") gives
	 * "pics/blue.png" on Unix and "pics\blue.png" on Windows.
	 */
	public static String combine(String path,String filename){
		File f = new File(path,filename);
		return f.getPath();
	}
	public static void main(String[] args) {
		combineDirAndFile();
	}
}
