/*
 * Wraps a save dialog that selects directories only and carries an accessory panel of six radio
 * buttons for choosing an export format code from 0 to 5. The constructor builds the options,
 * attaches them as the accessory, and then walks the chooser's component tree to hide the
 * file-name field and its label. Callers first call showDialog, which returns true only on
 * approval, and then read getSelectedFile and getExportFileType.
 */
package br.com.jalnomex.lyria.gui.custom;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ExportFileChooser {
	
	private JFileChooser chooser;
	private ExportFileChooserOptions options;
	/**
	 * Becomes true once the text field is found, and stays true for the rest of the traversal.
	 */
	private boolean textFieldFound = false;
	
	public ExportFileChooser(String title)
	{
		options = new ExportFileChooserOptions();
		chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAccessory(options);
		disableTextComponent(chooser, true);
	}
	
	public boolean showDialog()
	{
		return (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION); 
	}

	public File getSelectedFile()
	{
		return chooser.getSelectedFile();
	}
	
	public int getExportFileType()
	{
		// Reads from the accessory, which is the same options instance created in the constructor.
		ExportFileChooserOptions op = (ExportFileChooserOptions)chooser.getAccessory();
		return op.getSelectedOption();
	}
	
	/**
	 * A depth-first recursion over child components that matches them by simple class name. With
	 * hide set, it hides each match's parent container; without it, it disables the match itself.
	 */
	private void disableTextComponent(JComponent parent, boolean hide) {
	    Component c[] = parent.getComponents();

	    for (int j = 0; j < c.length; j++) {
	      // These names are classes of the Metal look and feel, so under any other look and feel
	      // nothing matches and nothing is hidden.
	      if (unpack(c[j]).equals("MetalFileChooserUI$3")) {
	      	if (hide)
	        	c[j].getParent().setVisible(false);
	      	else
	        	c[j].setEnabled(false);
	      	textFieldFound = true;
	      }
	  	  // A label matches only after the text field has been found earlier in the traversal, so
	  	  // labels visited before it are left alone.
	  	  if (unpack(c[j]).equals("MetalFileChooserUI$AlignedLabel") && textFieldFound )
	  	  {
	  	  	if (hide)
	  	  		c[j].getParent().setVisible(false);
	  	  	else
	  	  		c[j].setEnabled(false);
	  	  }
	      // Every child is cast to Container for the count and to JComponent for the recursion.
	      if (((Container) c[j]).getComponentCount() > 0)
	        disableTextComponent((JComponent) c[j], hide);
	    }
	}
	
	/**
	 * Strips the package from the class name: "javax.swing.plaf.metal.MetalFileChooserUI$3"
	 * becomes "MetalFileChooserUI$3", and a name with no dot is returned whole.
	 */
	private String unpack(Component c) {
	    String s = c.getClass().getName();
	    int dot = s.lastIndexOf(".");
	    if (dot != -1) {
	      s = s.substring(dot + 1);
	    }
	    return s;
	}	
	
	public class ExportFileChooserOptions extends JPanel
	implements ActionListener
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The codes returned by getSelectedOption and getExportFileType, one for each radio
		 * button.
		 */
		public static final int DCM = 0;
		public static final int JPG = 1;
		public static final int BMP = 2;
		public static final int PNG = 3;
		public static final int TIF = 4;
		public static final int MPG = 5;
		
		private JRadioButton dcmButton;
		private JRadioButton jpgButton;
		private JRadioButton bmpButton;
		private JRadioButton pngButton;
		private JRadioButton tifButton;
		private JRadioButton mpgButton;
		private int selectedOption;
		
		public ExportFileChooserOptions()
		{
			super(new BorderLayout());
			// DCM is the default, matching the button that is preselected below.
			selectedOption = DCM;
	        //Create radio buttons.
	        dcmButton = new JRadioButton("DCM");
	        dcmButton.setActionCommand("DCM");
	        dcmButton.setToolTipText("DICOM File");
	        dcmButton.setSelected(true);

	        jpgButton = new JRadioButton("JPG");
	        jpgButton.setToolTipText("JPEG Lossless File");
	        jpgButton.setActionCommand("JPG");

	        bmpButton = new JRadioButton("BMP");
	        bmpButton.setToolTipText("Windows Bitmap");
	        bmpButton.setActionCommand("BMP");
	        
	        pngButton = new JRadioButton("PNG");
	        pngButton.setToolTipText("Portable Network Graphics File");
	        pngButton.setActionCommand("PNG");
	        
	        tifButton = new JRadioButton("TIF");
	        tifButton.setToolTipText("Tagged Image File Format");
	        tifButton.setActionCommand("TIF");
	        
	        mpgButton = new JRadioButton("MPG");
	        mpgButton.setToolTipText("MPEG Video File Format");
	        mpgButton.setActionCommand("MPG");
	        
	        //Group the radio buttons.
	        final ButtonGroup group = new ButtonGroup();
	        group.add(dcmButton);
	        group.add(jpgButton);
	        group.add(bmpButton);
	        group.add(pngButton);
	        group.add(tifButton);
	        group.add(mpgButton);

	        //Register a listener for the radio buttons.
	        dcmButton.addActionListener(this);
	        jpgButton.addActionListener(this);
	        bmpButton.addActionListener(this);
	        pngButton.addActionListener(this);
	        tifButton.addActionListener(this);
	        mpgButton.addActionListener(this);

	        // Three rows of two cells, filled in order: DCM and JPG, then BMP and PNG, then TIF
	        // and MPG.
	        JPanel radioPanel = new JPanel(new GridLayout(3, 2));
	        radioPanel.add(dcmButton);
	        radioPanel.add(jpgButton);
	        radioPanel.add(bmpButton);
	        radioPanel.add(pngButton);
	        radioPanel.add(tifButton);
	        radioPanel.add(mpgButton);
	        
	        this.add(new JLabel("Exportar como:"), BorderLayout.NORTH);
	        this.add(radioPanel, BorderLayout.CENTER);

	        this.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		}
		
		/**
		 * Each button's source matches exactly one branch, so only that button's code is stored.
		 */
		public void actionPerformed(ActionEvent e)
		{
			//Handle radio button actions.
			if(e.getSource().equals(dcmButton))
				selectedOption = DCM;
			if(e.getSource().equals(jpgButton))
				selectedOption = JPG;
			if(e.getSource().equals(bmpButton))
				selectedOption = BMP;
			if(e.getSource().equals(pngButton))
				selectedOption = PNG;
			if(e.getSource().equals(tifButton))
				selectedOption = TIF;
			if(e.getSource().equals(mpgButton))
				selectedOption = MPG;
		}
		
		public int getSelectedOption()
		{
			return selectedOption;
		}
	}
}
