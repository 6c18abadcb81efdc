/*
 * Shows an image stretched to a fixed 512x512 area with a 3x magnifier that follows the mouse.
 * Each mouse move centres a 150x150 box on the cursor, maps the cursor back into source pixels and
 * crops a region one third of the box's size in source terms. paintComponent then draws the full
 * image and the crop scaled up into the box. mouseMoved and paintComponent share point and
 * magnifierImage, and no magnifier is drawn until a move lands well inside the image. main loads
 * an image, tallies its pixel values and shows it through the first configured colour lookup
 * table.
 */
package br.com.rentarel.CannyEdgeDetector;

import br.com.jalnomex.lyria.config.LutConfig;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.utils.ColorUtil;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ImagePanel extends JPanel implements MouseMotionListener {
  private BufferedImage image;
  private BufferedImage magnifierImage;
  private Dimension dimension = new Dimension(512,512);
  private Dimension magifierDimension = new Dimension(150, 150);
  private Point point;
  private double scale = 3;

  public ImagePanel(BufferedImage image) {
    this.image = image;
    setDimension(dimension);
    addMouseMotionListener(this);
  }

  /**
   * Only the preferred size changes here; paintComponent and mouseMoved keep scaling by the
   * dimension field.
   */
  public void setDimension(Dimension d) {
    setPreferredSize(d);
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    g.drawImage(image, 0, 0, dimension.width, dimension.height, null);
    if (magnifierImage != null)
      g.drawImage(magnifierImage, point.x, point.y, magifierDimension.width, magifierDimension.height, null);
  }

  @Override
  public void mouseDragged(MouseEvent e) {}

  @Override
  public void mouseMoved(MouseEvent e) {
    point = new Point(e.getPoint().x - Math.round(1.0f * magifierDimension.width / 2), e.getPoint().y- Math.round(1.0f * magifierDimension.height / 2));
    // Adding back half the box recovers the cursor before scaling to source pixels: for a
    // 1024-wide image and cursor x 256, x is 512 and width is 150*1024/512/3 = 100, later drawn
    // 150 wide.
    int x = (int) Math.round(1.0f * (point.x + magifierDimension.width / 2) * image.getWidth() / dimension.getWidth());
    int y = (int) Math.round(1.0f * (point.y + magifierDimension.height / 2) * image.getHeight() / dimension.getHeight());
    int width = (int) Math.round(1.0f * magifierDimension.width * image.getWidth() / dimension.getWidth() / scale);
    int height = (int) Math.round(1.0f * magifierDimension.height * image.getHeight() / dimension.getHeight() / scale);
    // Crops only when the region lies inside the image; otherwise the previous crop is kept and
    // drawn at the new position.
    if (x > 0 && y > 0 && x < image.getWidth() - width && y < image.getHeight() - height) {
      magnifierImage = image.getSubimage(x, y, width,height);
    }
    repaint();
  }
  
  public static void main(String[] args) throws IOException {
	  File f = new File("dcm\\archive\\2018\\5aadfe15\\9c8a8c14\\7497b068");
	  File f2 = new File("C:\\Users\\user\\Downloads\\pet.dcm");
	  BufferedImage img = ImageIO.read(f);
	  DicomUtils.getDicomObject(f2);
	  
	  Map<Integer,Integer> mp = new HashMap<Integer, Integer>();
	  LutConfig.loadLutFilters();
	  int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
	  for (int col = 0; col < img.getWidth(); col++)
		  for (int row = 0; row < img.getHeight(); row++) {
			  int rgb = img.getRGB(col, row);
			  // getRGB returns packed ARGB ints, so min and max compare signed packed values
			  // rather than brightness.
			  min = Math.min(min, rgb);
			  max = Math.max(max, rgb);
			  if (!mp.containsKey(rgb)) mp.put(rgb, 0);
			  mp.put(rgb, mp.get(rgb)+1);
		  }
	  for (Map.Entry<Integer,Integer> entry : mp.entrySet()){
		  Integer key = entry.getKey();
		  Integer value = entry.getValue();
	  }
	  
	  System.out.println(img.getType());
	  System.out.println(min+" - "+max);
	  System.out.println(LutConfig.lutList.get(0).getName());
	  JOptionPane.showMessageDialog(null, new ImagePanel(ColorUtil.applyLUT(img, LutConfig.lutList.get(0).getLut())));
  }
}
