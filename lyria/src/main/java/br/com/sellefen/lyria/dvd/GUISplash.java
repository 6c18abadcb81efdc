/*
 * Shows an undecorated splash dialog with a status line painted onto its image, and exits the
 * process if the license check fails. showSplash must run first, because it creates the dialog,
 * label and images that setStatus uses. closeSplash paints a final status and disposes the dialog
 * two seconds later on another thread.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.Foo;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.utils.ThreadUtils;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class GUISplash {

	private static JDialog splash = null;
	/**
	 * image stays untouched as the clean background, while buffer is the copy the status text is
	 * drawn on.
	 */
	private static BufferedImage image = null;
	private static BufferedImage buffer = null;
	private static JLabel label = null;

	public static void showSplash() {
		splash = new JDialog();
		splash.setTitle("");
		splash.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		splash.setUndecorated(true);
		splash.getContentPane().setLayout(new BorderLayout());

		try {
			image = ImageIO.read(GUISplash.class.getResource("/img/lyria-viewer-splash.jpg"));
			buffer = ImageIO.read(GUISplash.class.getResource("/img/lyria-viewer-splash.jpg"));
			splash.setSize(buffer.getWidth(), buffer.getHeight());

			label = new JLabel(new ImageIcon(buffer));
			splash.add(label, BorderLayout.CENTER);

			GUISplash.setStatus(LyriaLanguage.getString("lyria.gui.GUISplash.status.loading"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		splash.setLocationRelativeTo(null);
		splash.setVisible(true);

		// Encerra a aplicação se a licença não for válida
		if (!Foo.checkLicense()){
			System.exit(0);
		}
	}

	public static void setStatus(String message) {
		Graphics2D g = (Graphics2D) buffer.getGraphics();
		// Redrawing the clean image first erases the previous message before the new one is drawn.
		g.drawImage(image, 0, 0, null);

		// The text baseline is 10 pixels from the left and 17 pixels above the bottom, so a
		// 300-pixel-high image gives y = 283.
		g.drawString(message, 10, buffer.getHeight() - 17);
		g.dispose();

		label.repaint();
	}

	public static void closeSplash() {
		setStatus(LyriaLanguage.getString("lyria.gui.GUISplash.status.done"));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sleeping on a separate thread keeps the caller from waiting the two seconds.
				ThreadUtils.sleep(2000);
				splash.dispose();
			}
		}).start();
	}

}
