/*
 * A dark-gray list row with white text whose button panel holds a single button in a fixed 25×23
 * panel. The button carries mouse, motion and key listeners. A click whose x falls in certain
 * bands flips the inherited selected flag and rebuilds the panel through updateButtonPanel. The
 * constructor sets the colors first and then calls updateButtonPanel, so the row is complete once
 * construction returns.
 */
package br.com.jalnomex.lyria.gui.custom;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DicomJListElementHeader extends DicomJListElement {

	private static final long serialVersionUID = 1L;
	
	private JPanel buttonPanel = new JPanel();
	private JButton checkBox = new JButton();

	public DicomJListElementHeader(int idValue, int queryLevelValue,
			JLabel imageValue, JLabel imageAnonymousValue, JLabel imageHasReportValue, String textValue) {
		super(idValue, queryLevelValue, imageValue, imageAnonymousValue, imageHasReportValue, textValue);
		checkBox.addMouseListener(new BasicDicomJListMouseAdapter());
		checkBox.addMouseMotionListener(new BasicDicomJListMouseMotionListener());
		checkBox.addKeyListener(new BasicDicomJListKeyListener());
		// Fixes the panel size so the row layout reserves the same width for the button every time
		// the panel is re-added.
		buttonPanel.setPreferredSize(new Dimension(25, 23));
		this.addButtonPanel(buttonPanel);
		this.setFgColor(Color.WHITE);
		this.setBgColor(Color.darkGray);
		updateButtonPanel();
	}
	
	public void setFgColor(Color color)
	{
		setForegroundColor(color);
	}
	
	public void setBgColor(Color color)
	{
		setBackgroundColor(color);
	}
	
	/**
	 * Rebuilds the panel around the same button instance, so its listeners survive every rebuild.
	 */
	private void updateButtonPanel()
	{
		// Detaches the panel first so that addButtonPanel inserts it again rather than adding a
		// second copy.
		remove(buttonPanel);
		buttonPanel.removeAll();
		buttonPanel.add(checkBox);
		buttonPanel.repaint();
		this.addButtonPanel(buttonPanel);
		this.repaint();
	}
	
	private class BasicDicomJListMouseAdapter extends MouseAdapter {
		public BasicDicomJListMouseAdapter() {}
		/**
		 * The coordinates are relative to the button that received the event.
		 */
		public void mouseClicked(MouseEvent e) {
			
			// Toggle selection if the click is over button area
			if (((e.getX() >= 5) && (e.getX() <= 15)) || ((e.getX() >= 55) && (e.getX() <= 65)) || ((e.getX() >= 105) && (e.getX() <= 116))) {
				selected = !selected;
				updateButtonPanel();
			}
		}		
	}
	
	private class BasicDicomJListMouseMotionListener
	implements MouseMotionListener
	{
		public BasicDicomJListMouseMotionListener() {}
		public void mouseDragged (MouseEvent e)
		{
			System.out.println("mouseDragged");
		}
		public void mouseMoved(MouseEvent e)
		{
			System.out.println("mouseMoved");
		}
	}

	private class BasicDicomJListKeyListener
	implements KeyListener
	{
		public BasicDicomJListKeyListener() {}
		public void keyPressed(KeyEvent e)
		{
			System.out.println("KeyPressed");
		}
		public void keyReleased(KeyEvent e)
		{
			if ((e.getKeyCode() == KeyEvent.VK_SPACE) || (e.getKeyCode() == KeyEvent.VK_ENTER) || 
					(e.getKeyCode() == KeyEvent.VK_DOWN) || (e.getKeyCode() == KeyEvent.VK_UP))
			{
			}
		}
		public void keyTyped(KeyEvent e)
		{
			System.out.println("KeyTyped");
		}
	}
}
