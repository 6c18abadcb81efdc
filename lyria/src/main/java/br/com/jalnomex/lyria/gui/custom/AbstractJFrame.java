/*
 * Gives each frame built by either constructor the application's window icons, read from two
 * classpath images. An exception while reading either image is swallowed, and then no icons are
 * set.
 */
package br.com.jalnomex.lyria.gui.custom;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

public class AbstractJFrame extends JFrame{

	private static final long serialVersionUID = 1L;

	public AbstractJFrame() {
		super();				
		setIcons();
	}

	public AbstractJFrame(String title) {
		super(title);
		setIcons();
	}		

	private void setIcons(){		
		try{
			// These are classpath resources bundled with the application.
			BufferedImage icon16 = ImageIO.read(AbstractJFrame.class.getResource("/img/app-icon-small.png"));
			BufferedImage icon32 = ImageIO.read(AbstractJFrame.class.getResource("/img/app-icon-big.png"));
			// Both sizes go in one list so the platform can pick the one that fits each place it
			// shows an icon.
			ArrayList<Image> icons = new ArrayList<Image>();
			icons.add(icon16);
			icons.add(icon32);
			setIconImages(icons);
        }catch(Exception e){ /* doesn't set any icon */ }
	}
	
}
