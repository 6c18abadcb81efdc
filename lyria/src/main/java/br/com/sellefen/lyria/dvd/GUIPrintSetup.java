/*
 * Shows a modal dialog that collects film-print settings: a printer from
 * GUISettingsPrinters.getAETitles(), film destination, orientation, size, magnification type, and
 * a columns-by-rows layout. Pressing OK copies the combo selections into fields, checks the layout
 * text in setLayout, and then writes every value to cfg/printer-config.xml, whether or not the
 * check passed. loadConfig and initializeColsRows read that XML back into the fields, and
 * loadConfig also refills the widgets. Callers read the results through the getters, and
 * getPrinterSelected is true only after both layout fields parsed as integers.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.utils.LabelUtils;
import br.com.jalnomex.lyria.utils.XMLUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class GUIPrintSetup extends JDialog implements ActionListener{
	
	private static final long serialVersionUID = 1L;
	
	private JPanel sourcePanel;
     private JPanel setupPanel;
     private JPanel buttonPanel;

     private JButton okButton;
     private JButton cancelButton;

     private JLabel sourceLabel;

     private JComboBox sourceCombo;

     private JComboBox destinationComboBox;
     private JComboBox orientationComboBox;
     private JComboBox sizeComboBox;
     private JComboBox magnificationComboBox;	

     private String destination;
     /**
      * Static, so every instance shares one value: any dialog's OK press overwrites it, and the
      * static getOrientation reads it without an instance.
      */
     private static String orientation;
     private String size;
     private String magnification;
     private String printer;

     private JTextField rowsField;
     private JTextField columnsField;

     /**
      * Cleared at the start of each OK press and set only when setLayout parses both layout
      * fields, so a failed attempt leaves it false even after an earlier success.
      */
     private boolean printerSelected;

     /**
      * Hold the last parsed or loaded layout and stay 0 until one of those happens;
      * savePrinterConfig writes them even then.
      */
     private int rows;
     private int columns;

   		public GUIPrintSetup(){		
   			
   			setTitle("Printer Setup");
   			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
   			getContentPane().setLayout(new BorderLayout());
   			// Application-modal, so showing the dialog blocks the caller until it is hidden or
   			// disposed; setLayout hides it on valid input and Cancel disposes it.
   			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
   							
   			printerSelected = false;
   			
   			sourcePanel = new JPanel();
   			setupPanel = new JPanel();						
   			buttonPanel = new JPanel();
   			
        	okButton = GUIUtils.createNewJButton("OK", 80, 20, null, "OK", null, this);
        	cancelButton = GUIUtils.createNewJButton("Cancel", 80, 20, null, "Cancel", null, this);         
   					
   			// buttonPanel keeps JPanel's default FlowLayout, so the BorderLayout constraint has no
   			// effect and the buttons sit left to right in the order they are added.
   			buttonPanel.add(okButton, BorderLayout.BEFORE_LINE_BEGINS);         			    
   			buttonPanel.add(cancelButton, BorderLayout.AFTER_LINE_ENDS); 
   			  			   			   		   			
   			sourceLabel = new JLabel("Printer");	   			
   			sourceCombo = new JComboBox();
   			// actionPerformed reacts only to the two buttons, so events from this combo and from
   			// the setup combos do nothing.
   			sourceCombo.addActionListener(this);
   			sourceCombo.setPreferredSize(new Dimension(140, 25));
   			
   			// If there are no titles the combo stays empty, getSelectedItem returns null, and
   			// savePrinterConfig then writes an empty printer-aet.
   			Object[] items = GUISettingsPrinters.getAETitles();
   			for (int i = 0; i < items.length; i++) {  				
				sourceCombo.addItem(items[i].toString());
			}
   			
   			sourcePanel.add(sourceLabel, BorderLayout.BEFORE_LINE_BEGINS);
   			sourcePanel.add(sourceCombo, BorderLayout.AFTER_LINE_ENDS);
   			
   			sourcePanel.setBorder(BorderFactory.createLineBorder(Color.gray));

   			// These exact strings are written to the XML and matched again by setSelectedItem in
   			// loadConfig, so renaming one stops older saved values from selecting.
   			String[] destinationVector = {"Magazine","Processor","Bin_1","Bin_2","Bin_3"};   			
   			destinationComboBox= new JComboBox(destinationVector);
   			destinationComboBox.addActionListener(this);
   			   			
   			String[] orientantionVector = {"Portrait","Landscape"};   			
   			orientationComboBox= new JComboBox(orientantionVector);
   			orientationComboBox.addActionListener(this);
   			
   			String[] sizeVector = {"14IN x 17IN","14IN x 14IN","10IN x 12IN","8IN x 10IN"};   			
   			sizeComboBox= new JComboBox(sizeVector);
   			sizeComboBox.addActionListener(this);
   			   			
   			String[] magnificationVector = {"Replicate","Bilinear","Cubic","None"};   			
   			magnificationComboBox= new JComboBox(magnificationVector);
   			magnificationComboBox.addActionListener(this);

				// getLayoutForm is what creates rowsField and columnsField, so setLayout and
				// loadConfig depend on the constructor having run it.
				setupPanel.add(getSetupForm(),BorderLayout.CENTER);
   			setupPanel.add(getLayoutForm(),BorderLayout.SOUTH);
				setupPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
   					
   			add(sourcePanel, BorderLayout.NORTH);
   			add(setupPanel, BorderLayout.CENTER);
   			add(buttonPanel, BorderLayout.SOUTH);
   			
   			setSize(330,430);
   			setLocationRelativeTo(null);
   	}

   		/**
   		 * Builds a two-column grid of labels in column 0 and the four combos in column 1, rows 0
   		 * to 3, so the combos must exist before it is called.
   		 */
   		private JPanel getSetupForm(){

   		   JPanel form = new JPanel(new BorderLayout()); 
   		   form.setBorder( BorderFactory.createTitledBorder( "Setup" ) );

   		   JPanel p = new JPanel(new GridBagLayout());

   		   GridBagConstraints c = new GridBagConstraints();   		    
   		   
   		   c.fill = GridBagConstraints.HORIZONTAL;
   		   c.insets = new Insets( 0, 0, 4, 0 );	// buffer between rows of labels and fields.   		    
   		   c.gridx  = 0;
   		   c.gridy  = 0;   		   
   		   p.add( LabelUtils.createFieldLabel( "Film Destination ") , c );   		   
   		   c.gridx  = 1;
   		   c.gridy  = 0;
   		   p.add( destinationComboBox, c );
   		   
   		   c.gridx  = 0;
   		   c.gridy  = 1;   		   
   		   p.add( LabelUtils.createFieldLabel( "Film Orientation ") , c );   		   
   		   c.gridx  = 1;
   		   c.gridy  = 1;
   		   p.add( orientationComboBox, c );   		   
   		   
   		   c.gridx  = 0;
   		   c.gridy  = 2;   		   
   		   p.add( LabelUtils.createFieldLabel( "Film Size ") , c );   		   
   		   c.gridx  = 1;
   		   c.gridy  = 2;   		   
   		   p.add( sizeComboBox, c );
   		   
   		   c.gridx  = 0;
   		   c.gridy  = 3;
   		   p.add( LabelUtils.createFieldLabel( "Magnification Type ") , c ); 
   		   c.gridx  = 1;   		    
   		   c.gridy  = 3;   		    
   		   p.add( magnificationComboBox, c );                

   		   form.add( p );
   		   
   		   return form;	

   	   }
   		
   		/**
   		 * Creates the text fields rather than only placing them, with Columns in row 0 above Rows
   		 * in row 1.
   		 */
   		private JPanel getLayoutForm(){   			
   			JPanel form = new JPanel(new BorderLayout()); 
   		   form.setBorder( BorderFactory.createTitledBorder( "Layout" ) );

   		   JPanel p = new JPanel(new GridBagLayout());
   		   GridBagConstraints c = new GridBagConstraints();   		    
   		   
//   		creating new fields for rows and columns number
   		   rowsField = new JTextField("");
   		   rowsField.setPreferredSize(new Dimension(70,30));
   		   columnsField = new JTextField("");
   		   columnsField.setPreferredSize(new Dimension(70,30));
   		    
   		   c.fill = GridBagConstraints.HORIZONTAL;
   		   c.insets = new Insets( 0, 0, 4, 0 );	// buffer between rows of labels and fields.   		    
   		   c.gridx  = 0;
   		   c.gridy  = 0;   		   
   		   p.add( LabelUtils.createFieldLabel( "Columns ") , c );   		   
   		   c.gridx  = 1;
   		   c.gridy  = 0;
   		   p.add(columnsField, c);
   		   
   		   c.gridx  = 0;
   		   c.gridy  = 1;   		   
   		   p.add( LabelUtils.createFieldLabel( "Rows ") , c );   		   
   		   c.gridx  = 1;
   		   c.gridy  = 1;
   		   p.add(rowsField, c );   		   

   		   form.add( p );
   		   
   			return form;
   			
   		}

		public void actionPerformed(ActionEvent e) {			
			
			// Only the two buttons match; any other source falls through both checks.
			if(e.getSource().equals(okButton)){
				
				printerSelected = false;				
				printer = (String) sourceCombo.getSelectedItem();												
				destination= (String) destinationComboBox.getSelectedItem();
				orientation= (String) orientationComboBox.getSelectedItem();
				size= (String) sizeComboBox.getSelectedItem();
				magnification= (String) magnificationComboBox.getSelectedItem();				  
		  
				// savePrinterConfig runs even when setLayout rejected the input, and in that case
				// it stores the previously held rows and columns.
				setLayout();
				savePrinterConfig();
				
			}	

			// Cancel disposes without saving, and the getters keep whatever the last OK or load
			// set.
			if(e.getSource().equals(cancelButton)){
				dispose();
			}
						
		}  
		
		/**
		 * An overload with no arguments, separate from Container.setLayout(LayoutManager). The
		 * first three checks show one message for each empty-field case, and only the last branch
		 * accepts input. For example, rows "3" and columns "2" set rows=3 and columns=2, mark the
		 * printer as selected, and hide the dialog.
		 */
		public void setLayout () {

			  if (((this.rowsField.getText().isEmpty())) && (!(this.columnsField.getText().isEmpty())))
					GUIMessageDlg.showInformationMessage(null, "Enter rows number");
			  
			  if ((!(this.rowsField.getText().isEmpty())) && ((this.columnsField.getText().isEmpty())))
			  		GUIMessageDlg.showInformationMessage(null, "Enter columns number");

			  if ((this.rowsField.getText().isEmpty()) && (this.columnsField.getText().isEmpty()))
		  			GUIMessageDlg.showInformationMessage(null, "Enter rows and/or columns number");
			  
			  // By De Morgan this is true only when both fields are non-empty.
			  if (!(this.rowsField.getText().isEmpty() || (this.columnsField.getText().isEmpty())) ){
				  try {
					// parseInt does no trimming, so " 3" fails. Zero and negative numbers are
					// accepted. rows is assigned before columns is parsed, so rows "3" with
					// columns "x" leaves rows at 3 while the input is rejected.
					rows = Integer.parseInt(this.rowsField.getText());
					columns = Integer.parseInt(this.columnsField.getText());					
				} catch (Exception e) {
					GUIMessageDlg.showInformationMessage(null, "Invalid rows or columns");
					return;					
				}
				  printerSelected = true;
				  setVisible(false);
			  }  				  
		}
	     public int getRows(){
	     	return rows;
	     }
	     
	     public int getColumns(){
	     	return columns;
	     }
	   	     
		public String getPrinter(){
			return printer;			
		}
			
		public String getDestination(){
			return destination;			
		}
		
		public static String getOrientation(){
			return orientation;			
		}
		
		public String getFilmSize(){
			return size;			
		}
		public String getMagnification(){
			return magnification;			
		}		
		public boolean getPrinterSelected(){
			return printerSelected;
		}

		/**
		 * The other combos always hold items, so their selections are non-null here, while printer
		 * can be null when the printer combo is empty, which is why only it is guarded. Any
		 * failure is caught and shown as a localized error.
		 */
		private void savePrinterConfig() {			
			try {
				Document document = XMLUtils.createNewDocument( "printer-config" );
				Element config = document.createElement( "config" );
				String value = "";
				Text elementval = null;
				
				value=	printer == null ? "" : printer;
				Element printerElement = document.createElement("printer-aet");
				elementval = document.createTextNode(value.trim());
				printerElement.appendChild(elementval);
				
				value= destination;					
				 Element destinationElement = document.createElement("film-destination");
				 elementval = document.createTextNode(value.trim());
				 destinationElement.appendChild(elementval);
												
				value= orientation;									
				Element orientationElement = document.createElement("film-orientation");
				elementval = document.createTextNode(value.trim());
				orientationElement.appendChild(elementval);

				value= size;									
				Element sizeElement = document.createElement("film-size");
				elementval = document.createTextNode(value.trim());
				sizeElement.appendChild(elementval);
				
				value= magnification;									
				Element magnificationElement = document.createElement("magnification-type");
				elementval = document.createTextNode(value.trim());
				magnificationElement.appendChild(elementval);
				
				value= columns + "";									
				Element columnsElement = document.createElement("columns");
				elementval = document.createTextNode(value.trim());
				columnsElement.appendChild(elementval);
				
				value= rows + "";									
				Element rowsElement = document.createElement("rows");
				elementval = document.createTextNode(value.trim());
				rowsElement.appendChild(elementval);				
												
			    config.appendChild(printerElement);
				config.appendChild(destinationElement);
				config.appendChild(orientationElement);
				config.appendChild(sizeElement);
				config.appendChild(magnificationElement);
				config.appendChild(columnsElement);
				config.appendChild(rowsElement);
			   
			   document.getFirstChild().appendChild(config);
			   // The relative path resolves against the process working directory.
			   XMLUtils.writeFile(document, new File("cfg/printer-config.xml"));   
			   
			} catch (Exception e) {				
				GUIMessageDlg.showErrorMessage(this, LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.messageDialog.errorSave") + "\n" + e.getMessage());
			}
		}

		/**
		 * Each tag is read with a document-wide item(0), so every config element reloads the same
		 * first values. A missing tag or an empty element makes item(0) or getFirstChild null, and
		 * the resulting exception goes to the error dialog, keeping whatever was set before it.
		 */
		public void loadConfig() {			
			try {
				InputStream xmlFile = XMLUtils.openConfig("printer-config.xml");
				Document document = XMLUtils.readIS(xmlFile);				

				NodeList configs = document.getElementsByTagName("config");
				for ( int i = 0 ; i < configs.getLength(); i++ ) {				
					Node node = configs.item(i);
					if(node.getNodeType() == Node.ELEMENT_NODE){
						
						Node n = document.getElementsByTagName("printer-aet").item(0).getFirstChild();		 				
		 				String value = n.getTextContent();
		 				// On an uneditable JComboBox an unlisted value leaves the selection
		 				// unchanged, but printer still takes the loaded value.
		 				sourceCombo.setSelectedItem(value);		 					 	
		 				printer=value;

						n = document.getElementsByTagName("film-destination").item(0).getFirstChild();		 				
		 				value = n.getTextContent();
		 				destinationComboBox.setSelectedItem(value);
		 				destination=value;		 				

						n = document.getElementsByTagName("film-orientation").item(0).getFirstChild();		 				
		 				value = n.getTextContent();
		 				orientationComboBox.setSelectedItem(value);
		 				orientation=value;

						n = document.getElementsByTagName("film-size").item(0).getFirstChild();		 				
		 				value = n.getTextContent();
		 				sizeComboBox.setSelectedItem(value);
		 				size=value;	
		 				
						n = document.getElementsByTagName("magnification-type").item(0).getFirstChild();		 				
		 				value = n.getTextContent();
		 				magnificationComboBox.setSelectedItem(value);
		 				magnification=value;
						
						n = document.getElementsByTagName("columns").item(0).getFirstChild();		 				
		 				value = n.getTextContent();		 								 				 
		 				columnsField.setText(value.toString());
		 				// The text is set before parsing, so non-numeric saved text shows in the
		 				// field while columns keeps its old value and loading stops with an error.
		 				this.columns=Integer.parseInt(value);
		 				
						n = document.getElementsByTagName("rows").item(0).getFirstChild();		 				
		 				value = n.getTextContent();		 								 				
		 				rowsField.setText(value.toString());
		 				this.rows=Integer.parseInt(value);
		 				
					}
				}	
			}
			catch (Exception e) {
				GUIMessageDlg.showErrorMessage(this, LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.messageDialog.errorLoad") + "\n" + e.getMessage());
			}			
		}

		/**
		 * Returns {columns, rows}. For example, saved columns 2 and rows 3 give [2, 3] and also
		 * set the fields. With no config element, or on an error, the slots not yet parsed stay 0,
		 * and the text fields are never touched.
		 */
		public int[] initializeColsRows() {			
			int[] values = new int[2];
			// These locals shadow the rows and columns fields, which is why the fields are reached
			// through this.
			String rows = "";
			String columns ="";
			try {
				InputStream xmlFile = XMLUtils.openConfig("printer-config.xml");
				Document document = XMLUtils.readIS(xmlFile);				

				NodeList configs = document.getElementsByTagName("config");
				for ( int i = 0 ; i < configs.getLength(); i++ ) {
					
					Node n = document.getElementsByTagName("columns").item(0).getFirstChild();		 				
	 				columns = n.getTextContent();		 								 				 
	 				values[0] = Integer.parseInt(columns);
	 				this.columns=Integer.parseInt(columns);
	 				
					n = document.getElementsByTagName("rows").item(0).getFirstChild();		 				
	 				rows = n.getTextContent();		 								 				
	 				values[1] = Integer.parseInt(rows);
	 				this.rows=Integer.parseInt(rows);
					}	
				
			}
			catch (Exception e) {
				GUIMessageDlg.showErrorMessage(this, LyriaLanguage.getString("lyria.gui.GUISettingsPrinters.messageDialog.errorLoad") + "\n" + e.getMessage());
			}
			
			return values;			
		}		
   }
