/*
 * Builds a Swing panel where the user queues set operations (union, intersection, difference) on
 * ROIs picked from a list and gives each one six integer margins. It also lets the user pick or
 * type a destination ROI and an optional clipped-body spacing. Buttons append entries to an
 * OperationROIModel. Selecting an entry loads its six numbers into the scale fields, and edits to
 * those fields are written back into that entry's int array in place by updateJTable. The
 * isSettingValues flag marks these programmatic loads so the document listener does not write back
 * during them. Callers read the queue and settings through the public getters once the panel has
 * been shown, for example inside a dialog.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.dicom.DicomRTStructureManager;
import br.com.jalnomex.dicom.DicomRTStructureManager.ROI;
import br.com.jalnomex.dicom.DicomRTStructureManager.ROI.RoiType;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.gui.custom.SpringUtilities;
import br.com.jalnomex.lyria.utils.SetUtil.SetOperation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RoiOperationsGUI extends javax.swing.JPanel{
	/**
	 * Because the combo is editable, its selected item is either one of the given ROIs or a String
	 * the user typed, and getRoiDestiny handles both cases.
	 */
	private JComboBox<DicomRTStructureManager.ROI> destinyCombo;
	/**
	 * Each element pairs (operation, six margins) with its operand ROI. The array order is right,
	 * left, anterior, posterior, feet, head, matching the scale fields.
	 */
	private OperationROIModel<Entry<Entry<SetOperation, int[]>, ROI>> operationROIModel;
	
	private JCheckBox clippedBody;
	private JTextField spaceTextField;

	
	/**
	 * These fields map to indices 0 to 5 of the selected entry's array, in the order declared,
	 * with zUpScale labelled feet and zDownScale labelled head.
	 */
	private JTextField xRightScale, xLeftScale, yRightScale, yLeftScale, zUpScale, zDownScale;
	private JCheckBox simetricCheckBox;
	private JList<Entry<Entry<SetOperation, int[]>, ROI>> operationList;
	
	/**
	 * True only while the selection listener is filling the fields from an entry, so listeners
	 * reacting to those setText calls skip writing back.
	 */
	private boolean isSettingValues;
	private DicomRTStructureManager dicomRTStructureManager;
	
	
	public RoiOperationsGUI(final DicomRTStructureManager dicomRTStructureManager, ROI[] roi){
		this.setLayout(new BorderLayout(10, 10));
		
		
		this.dicomRTStructureManager = dicomRTStructureManager;
		
		
		// Operand source for the add buttons, which take getSelectedValue, so with an interval
		// selected only its first ROI is used.
		final JList<DicomRTStructureManager.ROI> roiList = new JList<DicomRTStructureManager.ROI>(roi);
		roiList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		JScrollPane roiScroller = new JScrollPane(roiList);
		roiScroller.setPreferredSize(new Dimension(250, 100));
		
		destinyCombo = new JComboBox<DicomRTStructureManager.ROI>(roi);
		destinyCombo.setEditable(true);
		
		
		JPanel operationsPanel = new JPanel(new GridLayout(2, 1, 10, 10));
		final JButton unionRB, intersectionRB, differenceRB, removeRB, clearRB;
		operationList = new JList<Entry<Entry<SetOperation, int[]>, ROI>>();
		operationROIModel = new OperationROIModel<Entry<Entry<SetOperation, int[]>, ROI>>();
		operationList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		operationList.setModel(operationROIModel);
		// Each row shows one symbol, the ROI name and then the six margins. GridLayout(1, 2) with
		// a nonzero row count places all eight labels in a single row, because the column count is
		// derived from the number of components.
		operationList.setCellRenderer(new ListCellRenderer<RoiOperationsGUI.Entry<Entry<SetOperation,int[]>,ROI>>() {
			public Component getListCellRendererComponent(
					JList<? extends Entry<Entry<SetOperation, int[]>, ROI>> list,
					Entry<Entry<SetOperation, int[]>, ROI> value, int index,
					boolean isSelected, boolean cellHasFocus) {
				JPanel panel = new JPanel(new GridLayout(1, 2));
				Entry<SetOperation, int[]> entry = value.getKey();
				// Stays 0 for any operation other than the three cases, giving an empty-looking
				// symbol label.
				char c = 0;
				switch (entry.getKey()) {
				case UNION:
					c = 'U';
					break;
				case INTERSECION:
					c = 'Λ'; 
						break;
				case DIFFERENCE:
					c = '-'; 
					break;				
				default:
					break;
				}
				panel.add(new JLabel(""+c));
				panel.add(new JLabel(value.getValue().getRoiName()));
				for (int i = 0; i < entry.getValue().length; i++)
					panel.add(new JLabel(String.format(Locale.ENGLISH, "%d", entry.getValue()[i])));
				return panel;
			}
		});
		
		
		operationList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (operationList.getSelectedValue() != null){
					// Must be set before the setText calls, because each one fires the document
					// listener on xRightScale, which would otherwise write partial values back
					// into the entry being loaded.
					isSettingValues = true;
					final int[] selected = operationList.getSelectedValue().getKey().getValue();
					xRightScale.setText(String.format(Locale.ENGLISH, "%d", selected[0]));
					xLeftScale.setText(String.format(Locale.ENGLISH, "%d", selected[1]));
					yRightScale.setText(String.format(Locale.ENGLISH, "%d", selected[2]));
					yLeftScale.setText(String.format(Locale.ENGLISH, "%d", selected[3]));
					zUpScale.setText(String.format(Locale.ENGLISH, "%d", selected[4]));
					zDownScale.setText(String.format(Locale.ENGLISH, "%d", selected[5]));
					// The box is ticked only when all six texts match. For example {5,5,5,5,5,5}
					// ticks it, but {5,5,5,5,5,3} leaves it clear. Toggling fires the change
					// listener, which enables or disables the fields while the flag still blocks
					// write-back.
					simetricCheckBox.setSelected(false);
					if (xRightScale.getText().equals(xLeftScale.getText()) && xRightScale.getText().equals(yRightScale.getText()) &&
						xRightScale.getText().equals(yLeftScale.getText()) && xRightScale.getText().equals(zUpScale.getText()) && xRightScale.getText().equals(zDownScale.getText())){
						simetricCheckBox.setSelected(true);
					}
					isSettingValues = false;
				}
			}
		});
		JScrollPane operationScroller = new JScrollPane(operationList);
		operationScroller.setPreferredSize(new Dimension(250, 100));
		operationsPanel.add(operationScroller);
		
		destinyCombo.setEditable(true);
		
		xRightScale = new JTextField("");
		xLeftScale = new JTextField("");
		yRightScale = new JTextField("");
		yLeftScale = new JTextField("");
		zUpScale = new JTextField("");
		zDownScale = new JTextField("");
		
		xRightScale.setHorizontalAlignment(SwingConstants.CENTER);
		xLeftScale.setHorizontalAlignment(SwingConstants.CENTER);
		yRightScale.setHorizontalAlignment(SwingConstants.CENTER);
		yLeftScale.setHorizontalAlignment(SwingConstants.CENTER);
		zUpScale.setHorizontalAlignment(SwingConstants.CENTER);
		zDownScale.setHorizontalAlignment(SwingConstants.CENTER);
		
		simetricCheckBox = new JCheckBox(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.simetric"));
		// Registered only on xRightScale, so it fires for typing there and for programmatic
		// setText there. The other five fields rely on the key listener instead.
		DocumentListener documentListener = new DocumentListener() {
			public void changedUpdate(DocumentEvent e) { updateJText(); }
			public void removeUpdate(DocumentEvent e) { updateJText(); }
			public void insertUpdate(DocumentEvent e) { updateJText(); }
			
			public void updateJText(){				
				if (operationList.getSelectedValue() != null){
					// In symmetric mode every edit of the right field is copied into the five
					// disabled fields. These copies do not re-enter this listener, since those
					// fields lack it.
					if (simetricCheckBox.isSelected()){						
						xLeftScale.setEnabled(false);
						yRightScale.setEnabled(false);
						yLeftScale.setEnabled(false);
						zUpScale.setEnabled(false);
						zDownScale.setEnabled(false);
						
						xLeftScale.setText(xRightScale.getText());
						yRightScale.setText(xRightScale.getText());
						yLeftScale.setText(xRightScale.getText());
						zUpScale.setText(xRightScale.getText());
						zDownScale.setText(xRightScale.getText());
					} else {
						xLeftScale.setEnabled(true);
						yRightScale.setEnabled(true);
						yLeftScale.setEnabled(true);
						zUpScale.setEnabled(true);
						zDownScale.setEnabled(true);
					}
					// Skipped while loading an entry, so only user edits reach the model.
					if (!isSettingValues)
						updateJTable();
				}
			}
		};
		// This mirrors the document listener so that ticking the box copies the current right
		// value at once, into the fields and the selected entry, without waiting for another edit.
		simetricCheckBox.addChangeListener(new ChangeListener() {			
			public void stateChanged(ChangeEvent e) {
				if (simetricCheckBox.isSelected()){						
					xLeftScale.setEnabled(false);
					yRightScale.setEnabled(false);
					yLeftScale.setEnabled(false);
					zUpScale.setEnabled(false);
					zDownScale.setEnabled(false);
					
					xLeftScale.setText(xRightScale.getText());
					yRightScale.setText(xRightScale.getText());
					yLeftScale.setText(xRightScale.getText());
					zUpScale.setText(xRightScale.getText());
					zDownScale.setText(xRightScale.getText());
					// Writes the copied values into the selected entry at once, unless nothing is
					// selected or an entry is being loaded.
					if (operationList.getSelectedValue() != null && !isSettingValues)
						updateJTable();
				} else {
					xLeftScale.setEnabled(true);
					yRightScale.setEnabled(true);
					yLeftScale.setEnabled(true);
					zUpScale.setEnabled(true);
					zDownScale.setEnabled(true);
				}				
			}
		});
		xRightScale.getDocument().addDocumentListener(documentListener);
		
		// Covers only typing in the five secondary fields. Text set programmatically there fires
		// no key events, so it never reaches updateJTable through this path.
		KeyListener keyListener = new KeyAdapter() {			
			public void keyReleased(KeyEvent e) {
				if (operationList.getSelectedValue() != null)
					updateJTable();
			}
		};
		
		xLeftScale.addKeyListener(keyListener);
		yRightScale.addKeyListener(keyListener);
		yLeftScale.addKeyListener(keyListener);
		zDownScale.addKeyListener(keyListener);
		zUpScale.addKeyListener(keyListener);
		
		SpringLayout layout = new SpringLayout();
		JPanel scalePanel = new JPanel(layout);
		scalePanel.add(new JLabel(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.right")+":"));
		scalePanel.add(xRightScale);
		
		scalePanel.add(new JLabel(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.left")+":"));
		scalePanel.add(xLeftScale);
		
		scalePanel.add(new JLabel(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.anterior")+":"));
		scalePanel.add(yRightScale);
		
		scalePanel.add(new JLabel(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.posterior")+":"));
		scalePanel.add(yLeftScale);
		
		scalePanel.add(new JLabel(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.feet")+":"));
		scalePanel.add(zUpScale);
		
		scalePanel.add(new JLabel(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.head")+":"));
		scalePanel.add(zDownScale);
		
		scalePanel.add(simetricCheckBox);		

		// The 3 by 4 grid holds the six label/field pairs, and the checkbox is then pinned to the
		// panel's top-left by the two constraints below.
		SpringUtilities.makeCompactGrid(scalePanel, 3, 4, 6, 24, 6, 6);
		
		layout.putConstraint(SpringLayout.WEST, simetricCheckBox, 6, SpringLayout.WEST, scalePanel);
		layout.putConstraint(SpringLayout.NORTH, simetricCheckBox, 0, SpringLayout.NORTH, scalePanel);
		
		TitledBorder title = BorderFactory.createTitledBorder(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.border"));
		scalePanel.setBorder(title);	
		
		operationsPanel.add(scalePanel);

		// Dispatches on the clicked button's text by comparing it with the same localized strings
		// used to label the buttons, so those strings must stay distinct. Each add needs a
		// selected ROI and starts with all six margins at 0. Remove needs a selected entry, while
		// clear needs nothing.
		ActionListener action = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof JButton){
					JButton button = (JButton)e.getSource();
					String operation = button.getText();
					ROI selected = roiList.getSelectedValue();
					if (selected != null && operation.equals(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.add")))
						operationROIModel.add(new Entry<Entry<SetOperation,int[]>, ROI>(new Entry<SetOperation, int[]>(SetOperation.UNION, new int[6]), selected));
					else if (selected != null && operation.equals(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.intersection")))
						operationROIModel.add(new Entry<Entry<SetOperation,int[]>, ROI>(new Entry<SetOperation, int[]>(SetOperation.INTERSECION, new int[6]), selected));
					else if (selected != null && operation.equals(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.diference")))
						operationROIModel.add(new Entry<Entry<SetOperation,int[]>, ROI>(new Entry<SetOperation, int[]>(SetOperation.DIFFERENCE, new int[6]), selected));
					else if (operationList.getSelectedIndex() >= 0 && operation.equals(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.remove")))
						operationROIModel.remove(operationList.getSelectedIndex());
					else if (operation.equals(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.clear")))
						operationROIModel.clear();
					
					operationList.setModel(operationROIModel);
				}
			}
		};
		
		// The button labelled with the add key produces UNION entries.
		unionRB = new JButton(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.add"));
		unionRB.addActionListener(action);
		intersectionRB = new JButton(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.intersection"));
		intersectionRB.addActionListener(action);
		differenceRB = new JButton(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.diference"));
		differenceRB.addActionListener(action);
		removeRB = new JButton(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.remove"));
		removeRB.addActionListener(action);
		clearRB = new JButton(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.clear"));
		clearRB.addActionListener(action);
		
		JPanel destinyPanel = new JPanel(new GridLayout(1, 2));
		destinyPanel.add(new JLabel(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.destiny")+":"));
		destinyPanel.add(destinyCombo);
		
		this.add(destinyPanel, BorderLayout.PAGE_START);
		this.add(roiScroller, BorderLayout.LINE_START);
		
		SpringLayout setLayout = new SpringLayout();
		JPanel setOperationPanel = new JPanel(setLayout);
		setOperationPanel.add(unionRB);
		setOperationPanel.add(intersectionRB);
		setOperationPanel.add(differenceRB);
		setOperationPanel.add(removeRB);
		setOperationPanel.add(clearRB);
		
		// Stacks the five buttons in one column.
		SpringUtilities.makeCompactGrid(setOperationPanel, 5, 1, 6, 6, 6, 6);
		
		this.add(setOperationPanel, BorderLayout.CENTER);
		this.add(operationsPanel, BorderLayout.LINE_END);
	
		
		JPanel clipedPanel = new JPanel();
		clippedBody = new JCheckBox(LyriaLanguage.getString("lyria.gui.GUIRTViewer.palette.scaleRoi.clippedBody"));
		// Defaults to 1 and is enabled only while the clipped-body box is ticked.
		spaceTextField = new JTextField("1", 5);
		spaceTextField.setHorizontalAlignment(JTextField.CENTER);
		spaceTextField.setEnabled(false);
		clippedBody.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				spaceTextField.setEnabled(clippedBody.isSelected());
			}
		});
		clipedPanel.add(clippedBody);
		clipedPanel.add(spaceTextField);
		
		this.add(clipedPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Precondition: an entry is selected, which every caller checks first. Each non-empty field is
	 * parsed with Integer.parseInt into the entry's shared array, while empty fields leave the
	 * stored number unchanged. Text that is not an integer makes parseInt throw
	 * NumberFormatException. The repaint redraws the row, since the list is not notified of
	 * in-place changes.
	 */
	private void updateJTable(){
		if (!xRightScale.getText().isEmpty()) operationList.getSelectedValue().getKey().getValue()[0] = Integer.parseInt(xRightScale.getText());
		if (!xLeftScale.getText().isEmpty()) operationList.getSelectedValue().getKey().getValue()[1] = Integer.parseInt(xLeftScale.getText());
		if (!yRightScale.getText().isEmpty()) operationList.getSelectedValue().getKey().getValue()[2] = Integer.parseInt(yRightScale.getText());
		if (!yLeftScale.getText().isEmpty()) operationList.getSelectedValue().getKey().getValue()[3] = Integer.parseInt(yLeftScale.getText());
		if (!zUpScale.getText().isEmpty()) operationList.getSelectedValue().getKey().getValue()[4] = Integer.parseInt(zUpScale.getText());
		if (!zDownScale.getText().isEmpty()) operationList.getSelectedValue().getKey().getValue()[5] = Integer.parseInt(zDownScale.getText());
		operationList.repaint();
		isSettingValues = false;
	}
	
	/**
	 * The type parameter named Entry is a fresh type variable, not the Entry class below, so the
	 * model holds whatever element type it is created with.
	 */
	public class OperationROIModel<Entry> extends AbstractListModel {

		private List<Entry> model;

		public OperationROIModel() {
			model = new ArrayList<Entry>();
		}

		public void add(Entry entry) {
			model.add(entry);
			// Reports the single new last index. For example, growing from 2 to 3 elements fires
			// interval (2, 2).
			fireIntervalAdded(this, model.size() - 1, model.size() - 1);
		}
		
		public void remove(int index) {
			// The index must be valid, or List.remove throws IndexOutOfBoundsException. The remove
			// button only calls this with a selected index of 0 or more.
			model.remove(index);
			fireIntervalRemoved(this, index, index);
		}

		public int getSize() {
			return model.size();
		}

		public Entry getElementAt(int index) {
			return model.get(index);
		}
		
		/**
		 * Notifies listeners only when something was removed, since an empty list would give the
		 * interval (0, -1). A size of 3 fires (0, 2).
		 */
		private void clear(){
			int size = model.size();
			model.clear();
			if (size > 0)
				fireIntervalRemoved(this, 0, size - 1);
		}
		
		/**
		 * Returns the backing list itself, so callers see and can change the live queue.
		 */
		private List<Entry> getAllElements(){
			return model;
		}
	}
	
	/**
	 * A mutable pair. For operation entries, the int array held in the key is the object that
	 * updateJTable changes in place.
	 */
	public class Entry<K, V>{
		private K key;
		private V value;

		public Entry(K key, V value) {
			this.key = key;
			this.value = value;
		}
		
		public K getKey() {
			return key;
		}
		public void setKey(K key) {
			this.key = key;
		}

		public V getValue() {
			return value;
		}
		public void setValue(V value) {
			this.value = value;
		}
	}
	
	/**
	 * Operations come back in the order they were added, which is the order the buttons were
	 * clicked.
	 */
	public List<Entry<Entry<SetOperation, int[]>, ROI>> getOperationROIList(){
		return operationROIModel.getAllElements();
	}
	
	/**
	 * Returns -1 when the box is unticked. Otherwise it parses the field with Double.parseDouble,
	 * which throws NumberFormatException on non-numeric text.
	 */
	public double getClippedBodySpace(){
		 if (clippedBody.isSelected())
			 return Double.parseDouble(spaceTextField.getText());
		return -1;
	}
	
	/**
	 * A String item means the user typed a name rather than choosing a listed ROI. Each such call
	 * creates a new EXTERNAL, yellow ROI, adds it to the manager and marks it for display, so
	 * repeated calls add repeated ROIs.
	 */
	public ROI getRoiDestiny(){
		ROI destiny;
		if (destinyCombo.getSelectedItem() instanceof String){
			destiny = dicomRTStructureManager.generateROI();
			destiny.setRoiName(destinyCombo.getSelectedItem().toString());
			destiny.setRoiType(RoiType.EXTERNAL);
			destiny.setColor(Color.yellow);
			dicomRTStructureManager.addRoi(destiny);
			dicomRTStructureManager.setSelectedToVisualization(destiny, true);
		} else 
			destiny = (ROI)destinyCombo.getSelectedItem();
		return destiny;
	}
	
	/**
	 * These getters read the current field text as a double, not the selected entry's array. An
	 * empty field makes Double.parseDouble throw NumberFormatException.
	 */
	public double getXrightScale() {
		return Double.parseDouble(xRightScale.getText());
	}
	
	public double getXLeftScale() {
		return Double.parseDouble(xLeftScale.getText());
	}
	
	public double getYrightScale() {
		return Double.parseDouble(yRightScale.getText());
	}
	
	public double getYLeftScale() {
		return Double.parseDouble(yLeftScale.getText());
	}
	
	public double getZDownScale() {
		return Double.parseDouble(zDownScale.getText());
	}
	
	public double getZUpScale() {
		return Double.parseDouble(zUpScale.getText());
	}
	
	/**
	 * Standalone preview with one sample ROI and no structure manager. Localized strings are
	 * loaded first, and if that fails an error dialog is shown and the method returns before
	 * building the panel.
	 */
	public static void main(String[] args) {
		try {
			LyriaLanguage.loadLanguage();
		} catch (Exception e1) {
			String message = "Error loading configuration files.\n" + e1.getMessage();
			JOptionPane.showMessageDialog(null, message, "Lyria PACS - Error", JOptionPane.ERROR_MESSAGE);
			e1.printStackTrace();
			return;
		}
		ROI roi = new ROI();
		roi.setRoiName("aaa");
		JOptionPane.showConfirmDialog(null, new RoiOperationsGUI(null, new ROI[] {roi}), "lyria.gui.GUIRTViewer.palette.setOperation.message", JOptionPane.OK_CANCEL_OPTION);
	}

}
