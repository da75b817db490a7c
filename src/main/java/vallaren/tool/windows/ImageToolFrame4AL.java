/*
 * A Swing window for marking rectangles on PNG images and keeping them in a text file next to each
 * image. A tree on the left lists the PNGs under a directory, and selecting one sets the image
 * path and loads its saved rectangles through a RectPicker. Mouse drags on the center label add
 * rectangles in image pixels, and the list on the right shows them, where a double-click deletes
 * one. A Swing timer redraws every 200 ms: it rereads the image, stretches it into a fixed buffer
 * and paints the rectangles and any drag in progress. The bottom buttons clear, save or reload the
 * stored rectangles of the selected file.
 */
package vallaren.tool.windows;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ImageToolFrame4AL extends JFrame {
	private final int preferredFrameWidth = 800;
	private final int preferredFrameHeight = 600;
	/**
	 * The scaled buffer and the display label both get this size, so touch and the rubber band
	 * read label coordinates as buffer coordinates.
	 */
	private final int preferredDisplayWidth = 480;
	private final int preferredDisplayHeight = 720;
	private final int preferredPathWidth = 380;
	private final int preferredPathHeight = 25;
	private final int preferredButtonWidth = 70;
	private final int preferredButtonHeight = 25;
	private final int preferredPicturePanelWidth = 200;
	private final int preferredPicturePanelHeight = 720;
	/**
	 * Starting directory for the tree, the path field and the first RectPicker.
	 */
	private final String defaultPath = "/home/user/lettuce";
	/**
	 * Last image read from currentImagePath. It stays null until a PNG is selected, and while it
	 * is null touch returns null.
	 */
	private BufferedImage currentImage = null;
	/**
	 * Fixed-size drawing buffer. Each refresh stretches the whole image into it, ignoring aspect
	 * ratio, and then draws the rectangles on top.
	 */
	private BufferedImage scaledImage = new BufferedImage(preferredDisplayWidth,preferredDisplayHeight,BufferedImage.TYPE_INT_ARGB);
	private String currentImagePath = null;
	private String currentImageDir = null;
	/**
	 * Reads and writes the rectangle files. The Go button and each tree selection replace it, so
	 * saves go to the directory of the last selected image or typed path.
	 */
	private RectPicker rp = null;
	/**
	 * Rectangles in image pixels. The list view is filled from this list, so a row index is an
	 * index here.
	 */
	private List<Rectangle> currentRects = new ArrayList<Rectangle>();
	/**
	 * Display-buffer copies of currentRects at the same indexes. refreshDisplay rebuilds them from
	 * currentRects on every tick.
	 */
	private List<Rectangle> scaledRects = new ArrayList<Rectangle>();

	/**
	 * Scales by buffer size over image size. For a 960x1440 image in the 480x720 buffer both
	 * factors are 0.5, so x=200 becomes 100, with the cast truncating. currentImage must be
	 * loaded, or getWidth throws NullPointerException.
	 */
	private void add2Rect(Rectangle rect) {
		double current2scalex = scaledImage.getWidth() * 1.0 / currentImage.getWidth();
		double current2scaley = scaledImage.getHeight() * 1.0 / currentImage.getHeight();
		Rectangle scaledRect = new Rectangle((int) (rect.x * current2scalex), (int) (rect.y * current2scaley), (int) (rect.width * current2scalex), (int) (rect.height * current2scaley));

		currentRects.add(rect);
		scaledRects.add(scaledRect);
	}

	/**
	 * Adds only the display copy and leaves currentRects alone. refreshDisplay calls it after
	 * clearing scaledRects to bring the two lists back in step.
	 */
	private void addScaledRect(Rectangle rect) {
		double current2scalex = scaledImage.getWidth() * 1.0 / currentImage.getWidth();
		double current2scaley = scaledImage.getHeight() * 1.0 / currentImage.getHeight();
		Rectangle scaledRect = new Rectangle((int) (rect.x * current2scalex), (int) (rect.y * current2scaley), (int) (rect.width * current2scalex), (int) (rect.height * current2scaley));
		scaledRects.add(scaledRect);
	}
	private List<Rectangle> change2ScaledRects(List<Rectangle> rects){
		List<Rectangle> lr = new ArrayList<Rectangle>();
		for(Rectangle rect : rects){
			double current2scalex = scaledImage.getWidth() * 1.0 / currentImage.getWidth();
			double current2scaley = scaledImage.getHeight() * 1.0 / currentImage.getHeight();
			Rectangle scaledRect = new Rectangle((int) (rect.x * current2scalex), (int) (rect.y * current2scaley), (int) (rect.width * current2scalex), (int) (rect.height * current2scaley));
			lr.add(scaledRect);
		}
		return lr;
	}


	/**
	 * Removes the same index from both lists to keep them parallel. The index comes from the list
	 * view, which mirrors currentRects.
	 */
	private void removeRect(int index) {
		currentRects.remove(index);
		scaledRects.remove(index);
	}

	private void clearScaledRect() {
		scaledRects.clear();
	}

	/**
	 * Empties both lists. The list view empties on the next timer tick.
	 */
	private void clearRect() {
		currentRects.clear();
		scaledRects.clear();
	}

	/**
	 * Corners of the current drag in image pixels, set through touch on press and release.
	 */
	private Point endPoint = null;
	private Point startPoint = null;


	public ImageToolFrame4AL() {
		super();
		initialize();
	}

	/**
	 * Swing timers fire on the event dispatch thread, so refreshDisplay can update components
	 * directly. The timer is started at the end of initialize.
	 */
	private final Timer refreshTimer = new Timer(200, new ActionListener(){
		public void actionPerformed(ActionEvent e) {
			refreshDisplay();
		}		
	});
	/**
	 * Builds the components before the frame is shown, queues one refresh behind pending events,
	 * then starts the periodic refresh.
	 */
	private void initialize() {
		this.setSize(preferredFrameWidth, preferredFrameHeight);
		this.setContentPane(getJContentPane());
		this.setTitle("ImageTool");
		this.setJMenuBar(getJMenuBar());
		this.setVisible(true);
		this.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				refreshDisplay();
			}
		});
		refreshTimer.start();
	}

	/**
	 * Returns at once until a PNG is selected. After that, every tick rereads the file, so changes
	 * on disk show within 200 ms. On a read error the previous image is kept and drawn.
	 */
	private void refreshDisplay() {
		if (null == currentImagePath) {
			return;
		}
		try {
			currentImage = ImageIO.read(new File(currentImagePath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		Graphics2D g = scaledImage.createGraphics();

		g.drawImage(currentImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), null);
		// Pushes the image-pixel rectangles to the list view on every tick, which also picks up
		// removals, resets and loads.
		rectList.setListData(currentRects.toArray());
		
		// Rebuilds the display copies from currentRects, because a tree selection replaces
		// currentRects without touching scaledRects.
		clearScaledRect();
		for(Rectangle r : currentRects){
			addScaledRect(r);
		}
		
		g.setColor(Color.RED);
		for (Rectangle r : scaledRects) {
			g.drawRect(r.x, r.y, r.width, r.height);
		}
		// released is false only while dragging. The rubber band uses raw display coordinates, and
		// min/abs let the drag go in any direction.
		if (!released) {
			g.setColor(Color.BLACK);
			g.drawRect(Math.min(x1,x2), Math.min(y1,y2), Math.abs(x1-x2), Math.abs(y1-y2));
		}
		// The buffer is wrapped in a new icon so the label shows the redrawn pixels. pack then
		// sizes the frame to its preferred sizes, which replaces the 800x600 from initialize once
		// an image is shown.
		g.dispose();
		display.setIcon(new ImageIcon(scaledImage));
		this.pack();
	}

	private JPanel jContentPane = null;
	private JLabel display = null;
	/**
	 * mouseDragged sets this to false and mouseReleased sets it back to true. refreshDisplay reads
	 * it.
	 */
	private boolean released = true;
	private int x1;
	private int x2;
	private int y1;
	private int y2;

	/**
	 * Created once: the image label in the center, the rectangle list east, the file tree west,
	 * the path controls north and the file buttons south.
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			display = new JLabel();
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(display, BorderLayout.CENTER);
			jContentPane.add(getRectPanel(), BorderLayout.EAST);
			jContentPane.add(getPicturePanel(), BorderLayout.WEST);
			jContentPane.add(getActionPanel(), BorderLayout.NORTH);
			jContentPane.add(getSouthActionPanel(), BorderLayout.SOUTH);
			display.setPreferredSize(new Dimension(
					preferredDisplayWidth, preferredDisplayHeight));
			display.addMouseListener(new MouseListener(){
				// startPoint and endPoint are in image pixels. A rectangle is added only when both
				// exist.
				public void mouseReleased(MouseEvent e) {
					endPoint = touch(e);
					if(startPoint != null && endPoint != null){
						add2Rect(new Rectangle(startPoint, endPoint));
					}
					// Setting released ends the rubber band on the next tick, even when no
					// rectangle was added.
					released = true;
				}
				public void mouseEntered(MouseEvent e) {}
				public void mouseExited(MouseEvent e) {}
				public void mouseClicked(MouseEvent e) {}

				// x1/y1 keep the raw display position for the rubber band, unlike startPoint.
				public void mousePressed(MouseEvent e) {
					startPoint = touch(e);
					x1 = e.getX();
					y1 = e.getY();
				}
			});
			display.addMouseMotionListener(new MouseMotionAdapter() {
						public void mouseDragged(MouseEvent e) {
							x2 = e.getX();
							y2 = e.getY();
							// Clearing released makes refreshDisplay draw the rubber band on
							// its next tick.
							released = false;
							ImageToolFrame4AL.this.repaint();
						}
			});
		}
		return jContentPane;
	}

	private JScrollPane rectPanel = null;
	private JList rectList;

	private JList getRectList() {
		if(rectList == null){
			rectList = new JList();
			// A double-click on a selected row deletes that rectangle from both lists.
			// getSelectedIndex is -1 when nothing is selected, and the check rejects that.
			rectList.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent event){
					if(event.getClickCount() == 2 && rectList.getSelectedIndex() >= 0){
						removeRect(rectList.getSelectedIndex());
					}
				}
			});
		}
		return rectList;
	}

	private JScrollPane getRectPanel() {
		if (rectPanel == null) {
			rectPanel = new JScrollPane();
			rectPanel.getViewport().setView(getRectList());			
		}
		return rectPanel;
	}

	private JScrollPane picturePanel = null;
	private JList pictureList;
	private JTree pngTree;

	/**
	 * Builds a fresh tree whose root node holds the full directory path and whose children hold
	 * bare names. It is stored in pngTree and rootnode, so the bottom buttons read the new tree's
	 * selection.
	 */
	private JTree getPngTree(String path){
		rootnode = new DefaultMutableTreeNode(path);
		JTree tree = new JTree(rootnode);
		loadingTree(rootnode);
		tree.addTreeSelectionListener(new TreeSelectionListener(){
			public void valueChanged(TreeSelectionEvent event) {
				TreePath path = event.getNewLeadSelectionPath();
				// A ctrl-click on the selected node leaves none, and the image stays.
				if(path == null){
					return;
				}
				// Joining node names down from the root rebuilds the file path: root "imgs", then
				// "a", then "blue.png" gives "imgs/a/blue.png".
				Object[] paths = path.getPath();
				File selected = new File(paths[0].toString());
				for(int i=1; i<paths.length ; i++){
					selected = new File(selected,paths[i].toString());
				}
				// Directories and non-PNG nodes are ignored, so the shown image and rectangles
				// stay. For a PNG the rectangle file is looked up in the image's own directory:
				// "blue.png" splits to the base name "blue", which is read as blue.txt there.
				if(selected.isFile() && selected.getName().endsWith(".png")){
					currentImagePath = selected.getPath();
					rp = new RectPicker(selected.getParent());
					// currentRects is replaced as a whole. Its display copies and the list view
					// catch up on the next refresh tick.
					currentRects = rp.getRectangle(selected.getName().split("\\.\\S{3}")[0]);
				}
			}
		});
		pngTree = tree;
		return tree;
	}
	private JScrollPane getPicturePanel() {
		if (picturePanel == null) {
			picturePanel = new JScrollPane();
			picturePanel.getViewport().setView(getPngTree(defaultPath));
		}
		picturePanel.setPreferredSize(new Dimension(preferredPicturePanelWidth, preferredPicturePanelHeight));
		return picturePanel;
	}
	/**
	 * Rebuilds the tree from the path field's text and swaps it into the scroll pane. The old tree
	 * and its selection are dropped, while the shown image and its rectangles stay.
	 */
	public void reloadingTree(){
		picturePanel.getViewport().setView(getPngTree(pathText.getText()));
	}
	private DefaultMutableTreeNode rootnode;
	/**
	 * Takes the directory from the node's user object, which getPngTree sets to the path string.
	 */
	private void loadingTree(DefaultMutableTreeNode rootnode) {
		String path = (String) rootnode.getUserObject();
		File rootpath = new File(path);
		loadingTree(rootnode, rootpath);
	}

	/**
	 * Recursively adds PNG files and every subdirectory, empty ones included, in listFiles order,
	 * which File leaves unspecified. listFiles returns null for a path that is not a directory or
	 * cannot be read, and the node then gets no children.
	 */
	private void loadingTree(DefaultMutableTreeNode node, File root) {
		File[] files = root.listFiles();
		DefaultMutableTreeNode subNode = null;
		if(files == null){
			return;
		}
		for (int i = 0; i < files.length; i++) {
			String filename = files[i].getName();
			if (files[i].isFile() && filename.endsWith(".png") || files[i].isDirectory()) {
				System.out.println(filename);
				subNode = new DefaultMutableTreeNode(filename);
				node.add(subNode);
			}
			// subNode here is the node just added for this directory, since the check above
			// accepts every directory.
			if (files[i].isDirectory()) {
				loadingTree(subNode, files[i]);
			}
		}
	}
	JTextField pathText = null;
	JButton goButton = null;
	JButton changeDirButton = null;
	JPanel actionPanel = null;
	/**
	 * Also creates the first RectPicker, for the default path, before any image is selected.
	 */
	private JTextField getPathText(){
		if(pathText == null){
			pathText = new JTextField(defaultPath);
			rp = new RectPicker(pathText.getText());
			pathText.setPreferredSize(new Dimension(preferredPathWidth,preferredPathHeight));
		}
		return pathText;
	}
	private JButton getGoButton(){
		if(goButton == null){
			goButton = new JButton("转到");
			goButton.setPreferredSize(new Dimension(preferredButtonWidth,preferredButtonHeight));
			goButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					// Go points rp at the typed directory and rebuilds the tree. Selecting an
					// image afterwards replaces rp again with that image's directory.
					rp = new RectPicker(pathText.getText());
					reloadingTree();
				}
			});
		}
		return goButton;
	}
	private JButton getChangeDirButton(){
		if(changeDirButton == null){
			changeDirButton = new JButton("改变路径");
			changeDirButton.setPreferredSize(new Dimension(140,preferredButtonHeight));
			changeDirButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					changeDirButtonActionPerformed(event);
				}
			});
		}
		return changeDirButton;
	}
	/**
	 * Only writes the chosen directory into the path field; the tree is rebuilt when Go is
	 * pressed. Cancelling the dialog leaves the field unchanged.
	 */
	private void changeDirButtonActionPerformed(ActionEvent evt) {                                                
		currentImageDir = pathText.getText();
		JFileChooser fileChooser = new JFileChooser(currentImageDir);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		

		int pressedButton = fileChooser.showOpenDialog(ImageToolFrame4AL.this);
		if (pressedButton == JFileChooser.APPROVE_OPTION) {

			File file = fileChooser.getSelectedFile();
			pathText.setText(file.getAbsolutePath());

		}                
	}                                               
	private JPanel getActionPanel(){
		if(actionPanel == null){
			actionPanel = new JPanel();
			actionPanel.add(getPathText());
			actionPanel.add(getGoButton());
			actionPanel.add(getChangeDirButton());
		}
		return actionPanel;
	}
	JButton resetButton = null;
	JButton saveButton = null;
	JButton reloadButton = null;
	JPanel southActionPanel = null;
	private JButton getResetButton(){
		if(resetButton == null){
			resetButton = new JButton("重置");
			resetButton.setPreferredSize(new Dimension(preferredButtonWidth, preferredButtonHeight));
			resetButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					// Truncates the selected image's rectangle file to one blank line and empties
					// both lists in memory. The view clears on the next tick.
					TreePath path = pngTree.getSelectionPath();
					File selected = getSelectedFile(path);
					if(selected.getName().endsWith(".png")){
						String filename = selected.getName().split("\\.\\S{3}")[0];
						rp.clearFile(filename);
						clearRect();
					} else {
						System.out.println("selected items is not png file");
					}
				}
			});
		}
		return resetButton;
	}
	private JButton getSaveButton(){
		if(saveButton == null){
			saveButton = new JButton("保存");
			saveButton.setPreferredSize(new Dimension(preferredButtonWidth, preferredButtonHeight));
			saveButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					// Writes currentRects in image pixels through rp, whose directory comes from
					// the last tree selection or Go press.
					TreePath path = pngTree.getSelectionPath();
					File selected = getSelectedFile(path);
					if(selected.getName().endsWith(".png")){
						String filename = selected.getName().split("\\.\\S{3}")[0];
						rp.saveRectangles(filename, currentRects);
					} else {
						System.out.println("selected items is not png file");
					}
				}
			});
		}
		return saveButton;
	}
	private JButton getReloadButton(){
		if(reloadButton == null){
			reloadButton = new JButton("载入");
			reloadButton.setPreferredSize(new Dimension(preferredButtonWidth, preferredButtonHeight));
			reloadButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event){
					reloadPictureContent();
				}
			});
		}
		return reloadButton;
	}
	/**
	 * Rereads the selected image's rectangle file and replaces both lists through add2Rect, which
	 * discards unsaved rectangles. add2Rect needs currentImage, which is set once the timer has
	 * read a selected image.
	 */
	private void reloadPictureContent(){
		TreePath path = pngTree.getSelectionPath();
		File selected = getSelectedFile(path);
		if(selected.getName().endsWith(".png")){
			String filename = selected.getName().split("\\.\\S{3}")[0];
			List<Rectangle> lr = rp.getRectangle(filename);
			clearRect();
			for(Rectangle r : lr){
				add2Rect(r);
			}
		} else {
			System.out.println("selected items is not png file");
		}
	}
	private JPanel getSouthActionPanel(){
		if(southActionPanel == null){
			southActionPanel = new JPanel();
			southActionPanel.add(getResetButton());
			southActionPanel.add(getSaveButton());
			southActionPanel.add(getReloadButton());
		}
		return southActionPanel;
	}
	/**
	 * Joins node names from the root path down into one File, as in getPngTree. With nothing
	 * selected it gives an empty name, which callers report as not a PNG.
	 */
	private File getSelectedFile(TreePath path){
		if(path == null){
			return new File("");
		}
		Object[] paths = path.getPath();
		File selected = new File(paths[0].toString());
		for(int i=1; i<paths.length ; i++){
			selected = new File(selected,paths[i].toString());
		}
		System.out.println(selected.getPath());
		return selected;
	}
	// Maps a point on the scaled display to image coordinates, clamped to the image bounds. Before
	// any image is loaded it gives null, so no rectangle is added.
	private Point touch(MouseEvent event){
		if(currentImage == null){
			return null;
		}
		int x = event.getX();
		int y = event.getY();
		// The factors are image size over buffer size. A 960x1440 image in the 480x720 buffer
		// gives 2.0, so a press at (100,50) maps to (200,100), with the cast truncating.
		double scalex = currentImage.getWidth() * 1.0 / scaledImage.getWidth(); 
		double scaley = currentImage.getHeight() * 1.0 / scaledImage.getHeight(); 
		x = (int) (x * scalex);
		y = (int) (y * scaley);
		if(x > currentImage.getWidth()){
			x = currentImage.getWidth();
		}
		if(y > currentImage.getHeight()){
			y = currentImage.getHeight();
		}
		if(x < 0){
			x = 0;
		}
		if(y < 0){
			y = 0;
		}
		return new Point(x,y);
	}
	
	/**
	 * Constructing the frame shows it and starts the timer. With EXIT_ON_CLOSE, closing the window
	 * ends the program.
	 */
	public static void main(String[] args) {
		new ImageToolFrame4AL();
	}

}
