package br.com.jalnomex.lyria.gui.custom;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

/**
 * Scroll pane over a flat JList whose rows form a tree. A row's children are the run of rows just
 * after it that have a greater query level.
 */
public class AbstractDicomJList extends JScrollPane {

	private static final long serialVersionUID = 1L;

	// The various levels of the JList
	public static final int LIST_PATIENT_LEVEL = 0;
	public static final int LIST_STUDY_LEVEL = 1;
	public static final int LIST_SERIES_LEVEL = 2;
	public static final int LIST_INSTANCE_LEVEL = 3;

	private DicomJListElement selectedItem = null;

	private DefaultListModel listModel;
	private JList list;

	public AbstractDicomJList(){
		listModel = new DefaultListModel();
		list = new JList(listModel);		
		list.setCellRenderer(new DicomJListCellRenderer());
		list.addMouseListener(new BasicDicomJListMouseAdapter());
		list.addMouseMotionListener(new BasicDicomJListMouseMotionListener());
		list.addKeyListener(new BasicDicomJListKeyListener());
		
		// Initialize the viewport
		setViewportView(list);
		
		// Set color parameters
		DicomJListElement.listBgColor = list.getBackground();
		// These colour fields are static, so every instance shares them and the last list
		// constructed sets them.
		DicomJListElement.listSelectedBgColor = list.getSelectionBackground();
	}
	
	//*****************************
	// Methods for expanding/collapsing selected item
	//*****************************	
	
	private void removeItem(DicomJListElement item, int index){
		// Removes all descendants of the item at index. It stops at the first following row at the
		// same or a shallower level.
		int i = index + 1;
		while (i <= listModel.size() - 1) {
			DicomJListElement e = (DicomJListElement) listModel.get(i);
			if (e.getQueryLevel() > item.getQueryLevel()) {
				// the following elements shift down, so the index stays the same
				listModel.remove(i);
			} else {
				break;
			}
		}
		list.repaint();
	}
	
	/**
	 * Toggles the row between expanded and collapsed. Returns -1 if nothing is selected, the row
	 * is a header, or the row was collapsed; otherwise returns the row index. For a mouse event
	 * the row under the pointer is used, not the selection.
	 */
	private int expandItem(Object event) {
		int index = list.getSelectedIndex();
		if (index < 0) return(-1);
		
		if (event instanceof MouseEvent) {
			MouseEvent e = (MouseEvent) event;
			index = list.locationToIndex(e.getPoint());
		}
    	ListModel model = list.getModel();
    	DicomJListElement element = (DicomJListElement)model.getElementAt(index);
    	
    	// Do not process children for header elements
    	if (element instanceof DicomJListElementHeader) return(-1);
    	
		// See if there are already any of this item's children in the list
		// If so remove them, otherwise add them
		// Determine if next line is a child of the current element
		if ((index + 1) <= model.getSize() - 1) {
			
			// There is a next line; so I try to expand the item
			DicomJListElement nextElement = (DicomJListElement) model.getElementAt(index + 1);
			
			// it must be a children of the selected item
			if(nextElement.getQueryLevel() > element.getQueryLevel()) {
				
				// Remove the children from the model
				removeItem(element, index);
				
				// Change the sign
				boolean expand = ((DicomJListElementItem)element).isExpanded();
				((DicomJListElementItem)element).setExpanded(!expand);
				
				return(-1);
			}
		}

		// If it's not expanded (it has no children in the model), I expand the selected item
		// expand the element
		boolean expand = ((DicomJListElementItem)element).isExpanded();
		((DicomJListElementItem)element).setExpanded(!expand);
		
		// New children go in at index + 1, just below the row. The patient level is not handled
		// here.
		switch(element.getQueryLevel()){
			case AbstractDicomJList.LIST_STUDY_LEVEL: addSeries(element, index + 1); break;
			case AbstractDicomJList.LIST_SERIES_LEVEL: addInstances(element, index + 1); break;
			case AbstractDicomJList.LIST_INSTANCE_LEVEL: handleInstanceSelection(); break;
			default:;
		}
		
		// set it visible
		list.ensureIndexIsVisible(index);
		
		// repaint the list
		list.repaint();
		
		return(index);
	}
	
	/**
	 * Toggles the row and gives its descendants the row's new state. Rows that are not items are
	 * passed over without ending the run.
	 */
	private void selectItem(int index) {
    	if (!(listModel.getElementAt(index) instanceof DicomJListElementItem)) return;
    	DicomJListElementItem item = (DicomJListElementItem)listModel.getElementAt(index);
    	
    	// toggle selection
    	item.setSelected(!item.isSelected());
    	for(int i = index + 1; i < listModel.getSize(); i++) {
    		if(listModel.getElementAt(i) instanceof DicomJListElementItem){
    			DicomJListElementItem it = (DicomJListElementItem)listModel.getElementAt(i);
    			if (it.getQueryLevel() > item.getQueryLevel()){
    				it.setSelected(item.isSelected());
    			} else{
    				break;    			
    			}
    		}
    	}
    	
		list.repaint();
	}
	
	public 	void selectAll(){
		// Starts at row 1, so row 0 is never set directly. Each item row is set selected rather
		// than toggled.
		for(int i = 1; i < listModel.getSize(); i++) {
			if(listModel.getElementAt(i) instanceof DicomJListElementItem){
				((DicomJListElementItem)listModel.getElementAt(i)).setSelected(true);
			}
		}
		list.repaint();
	}

	
	//*****************************
	// Listeners
	//*****************************
	
	private class BasicDicomJListMouseAdapter extends MouseAdapter {
		
		public BasicDicomJListMouseAdapter(){
			super();
		}
		
		public void mouseClicked(MouseEvent e) 
		{     
			// Reset on every click, so a click that hits a header or no row leaves nothing
			// selected.
			selectedItem = null;
			
			if (e.getClickCount() == 2) {
				expandItem(e);
			} 
			else {
	    	
				int index = list.getSelectedIndex();
			
				// if nothing is selected return
				if (index < 0) return;
				
				selectedItem = (DicomJListElement)listModel.getElementAt(index);
				
				// Do not process header elements
				if (selectedItem instanceof DicomJListElementHeader) return;
				
				// get the index clicked on
				if( (e.getX() >= 5 && e.getX() <= 15) || 
					(e.getX() >= 55 && e.getX() <= 65) ||
					(e.getX() >= 105 && e.getX() <= 116)){
					index = list.locationToIndex(e.getPoint());
					
					// select item
					selectItem(index);						
				}
				
				// Clicks in these x bands expand or collapse the row, the same as a double click.
				if( (e.getX() >= 30 && e.getX() <= 40) ||
					(e.getX() >= 80 && e.getX() <= 90)) {
					expandItem(e);
				}	
			}
		}
	}
	
	private class BasicDicomJListMouseMotionListener implements MouseMotionListener {
		
		public BasicDicomJListMouseMotionListener(){
			super();
		}
		
		public void mouseDragged(MouseEvent arg0) {
		}
		
		public void mouseMoved(MouseEvent e) {
			
			// if the list is empty return
			if (listModel.size() <= 0) return;
			
			int index = list.locationToIndex(e.getPoint());	
			DicomJListElement element = (DicomJListElement)listModel.getElementAt(index);
			
			if (element instanceof DicomJListElementItem) {
				
				if (	// check selection area or expansion area
					(e.getX() >= 5 && e.getX() <= 15) ||
					(e.getX() >= 30 && e.getX() <= 40) ||
					(e.getX() >= 55 && e.getX() <= 65) ||
					(e.getX() >= 80 && e.getX() <= 90) ||
					(e.getX() >= 105 && e.getX() <= 116) 
				   )
				{
					list.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));	
				} 
				else{
					list.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
				
			}
		}
			
	}
	
	private class BasicDicomJListKeyListener implements KeyListener {
		
		public BasicDicomJListKeyListener(){
			super();
		}

		public void keyPressed(KeyEvent e) {
		}

		public void keyReleased(KeyEvent e) {			
			selectedItem = null;
			
			if (e.getKeyCode() == KeyEvent.VK_SPACE){
				
				int index = list.getSelectedIndex();
				
				// if nothing is selected return
				if (index < 0) return;						
				selectItem(index);		
			} 
			else if(e.getKeyCode() == KeyEvent.VK_ENTER) {
				int index = list.getSelectedIndex();
				
				// if nothing is selected return
				if (index < 0) return;
				
				selectedItem = (DicomJListElement)listModel.getElementAt(index);
				// A key event carries no point, so the selected index is the row that gets
				// expanded.
				expandItem(e);
			} 
			else if(e.getKeyCode() == KeyEvent.VK_DOWN ||
					e.getKeyCode() == KeyEvent.VK_UP){
				int index = list.getSelectedIndex();
				
				// if nothing is selected return
				if (index < 0) return;
				selectedItem = (DicomJListElement)listModel.getElementAt(index);
			}
			
			
		}

		public void keyTyped(KeyEvent e) {

		}		
	}
	
	
	//*****************************
	// Utilities
	//*****************************	
	
	/** Returns a vector containing all the selected items from the list */
	public Vector<DicomJListElementItem> getCheckedItems(){
		Vector<DicomJListElementItem> v = new Vector<DicomJListElementItem>(1, 1);
		for (int index = 0; index <= listModel.size() - 1; index++) {
			
			// Do not process header elements
			if (listModel.get(index) instanceof DicomJListElementHeader) continue;
			
			DicomJListElementItem item = (DicomJListElementItem)listModel.get(index);
			if (item.isSelected()){
				// Children of a checked row are taken out of the list before it is added. The list
				// on screen changes, and those children are not visited.
				int size = listModel.size();
				removeItem(item, index);
				if (listModel.size() < size) item.setExpanded(false);
				v.add(item);
			}
		}
		return(v);
	}
	
	public void clear(){
		selectedItem = null;
		listModel.clear();
	}
	
	protected void addElement(Object element) {
		listModel.addElement(element);
	}
	
	protected void addHeaderElement(Object element) {
		listModel.addElement(element);
	}
	
	protected void insertElementAt(Object element, int index){
		listModel.insertElementAt(element, index);
	}
	
	public DicomJListElement getSelectedDicomJListElement(){
		return(selectedItem);
	}
	
	public int getDicomJListItemCount(){
		return(listModel.size());
	}
	
	// Methods to be overridden by subclasses
	protected void addStudies(Properties filter){};
	protected void addSeries(DicomJListElement element, int index){};
	protected void addInstances(DicomJListElement element, int index){};
	protected void handleInstanceSelection(){};
	
}
