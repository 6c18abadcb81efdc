/*
 * Shows a full-screen print window with a series list on the left and a print layout grid with a
 * toolbar in the centre, and sends the laid-out images to a DICOM printer or to the system
 * printer. The constructor builds the toolbar and options menu, loads the saved setup to size the
 * grid, and hands the grid to the series panel so the panel's boxes can notify it. Toolbar and
 * menu clicks all arrive in actionPerformed, which shows the menu, reconfigures the grid from the
 * setup dialog, or starts a print. printDICOM and printWINDOWS are static and take everything they
 * need as arguments.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.config.LyriaPrinterAEs;
import br.com.jalnomex.lyria.dicom.service.PrintSCUService;
import br.com.jalnomex.lyria.gui.custom.AbstractJFrame;
import br.com.jalnomex.lyria.print.PrintImageLayoutManager;
import br.com.jalnomex.lyria.print.PrintLayoutBox;
import br.com.jalnomex.lyria.utils.GUIUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUIPrint extends AbstractJFrame implements ActionListener {
	private static Logger log = LoggerFactory.getLogger(GUIPrint.class);
	private static final long serialVersionUID = 1L;

	private JToolBar toolbar;
	private JButton toolbarOptionButton;
	private JButton toolbarPrintDicomButton;
	private JButton toolbarPrintWin32Button;

	//LAYOUT
	private PrintImageLayoutManager printImageLayoutManager;
	private GUIPrintSeriesPanel printSeriesPanel;

	private String studyIUID;
	private JPopupMenu optionPopUpMenu;
	private JMenuItem setupMenuItem;
	
	/**
	 * Replaced by a new service on every DICOM print click, so it only ever refers to the most
	 * recent print job.
	 */
	private PrintSCUService printSCU;

	/**
	 * Created once in the constructor and kept afterwards: the setup item reopens it, and every
	 * DICOM print reads the printer, film and grid settings from it.
	 */
	private GUIPrintSetup setupGUI;

	public GUIPrint(String studyUID) {
		// Set frame title
		super(LyriaLanguage.getString("lyria.gui.GUIPrint.frameTitle"));

		getContentPane().setLayout(new BorderLayout());
		addWindowListener(getWindowListener());

		// Minimum and maximum are both set to the screen size, so the frame is held at full-screen
		// dimensions and cannot be resized.
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		setMaximumSize(screen);
		setMinimumSize(screen);
		int width = (int) screen.getWidth();
		int height = (int) screen.getHeight();
		setSize(width, height);

		// The toolbar has to exist here, because it is placed in the north of the layout panel
		// further down.
		createToolBar();
		createOptionPopUp();

		this.studyIUID = studyUID;
		
		this.print();
		
		// Each frame has its own layout and setup; the static print methods are given theirs.
		printImageLayoutManager = new PrintImageLayoutManager();
		setupGUI = new GUIPrintSetup();
		// The saved setup is loaded before the initial counts are read. configureLayout gets them
		// in the same order that actionPerformed passes getColumns() and getRows().
		setupGUI.loadConfig();
		int[] values = setupGUI.initializeColsRows();	

		this.printImageLayoutManager.configureLayout(values[0], values[1]);

		//Initialize series panels
		printSeriesPanel = new GUIPrintSeriesPanel();
		// The list is fixed at 350 pixels square and scrolls only vertically, because series
		// entries are stacked in a single column.
		printSeriesPanel.setPreferredSize(new Dimension(350, 350));
		printSeriesPanel.setMaximumSize(new Dimension(350, 350));
		printSeriesPanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		printSeriesPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		//RETRIEVE INSTANCES
		printSeriesPanel.retrieveInstancesFromDatabase(studyIUID, printImageLayoutManager);

		JPanel p = new JPanel(new BorderLayout());

		p.add(this.toolbar, BorderLayout.NORTH);
		p.add(this.printImageLayoutManager, BorderLayout.CENTER);

		getContentPane().add(printSeriesPanel, BorderLayout.WEST);
		getContentPane().add(p, BorderLayout.CENTER);


		// A null argument centres the frame on the screen before it is shown.
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private void print() {
	}

	private void addToPrintItems(String studyIUID, String seriesIUID, int numImages, int sourceIndex) throws SQLException {
	}
	
	/**
	 * Closing disposes only this frame.
	 */
	private WindowListener getWindowListener() {
		// Only windowClosing does anything; the other callbacks are empty because WindowListener
		// requires all of them.
		return new WindowListener() {
			public void windowActivated(WindowEvent e) {
			}

			public void windowClosed(WindowEvent e) {
			}

			public void windowClosing(WindowEvent e) {
				GUIPrint.this.dispose();
			}

			public void windowDeactivated(WindowEvent e) {
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}

			public void windowOpened(WindowEvent e) {
			}

		};
	}

	/**
	 * Creates the toolbar with all its buttons
	 */
	public void createToolBar() {
		String label = LyriaLanguage.getString("lyria.gui.GUIPrint.toolbar.options");
		// Each button is created with this frame passed in, and actionPerformed tells the buttons
		// apart by identity with these three fields.
		this.toolbarOptionButton = GUIUtils.createNewJButton(label, 40, 40, null, label, null, this);
		
		label = LyriaLanguage.getString("lyria.gui.GUIPrint.toolbar.dicomPrint");
		this.toolbarPrintDicomButton = GUIUtils.createNewJButton(label, 40, 40, null, label, null, this);
		
		label = LyriaLanguage.getString("lyria.gui.GUIPrint.toolbar.win32Print");
		this.toolbarPrintWin32Button = GUIUtils.createNewJButton(label, 40, 40, null, label, null, this);
		
		this.toolbar = new JToolBar();
		this.toolbar.add(toolbarOptionButton);
		this.toolbar.add(toolbarPrintDicomButton);
		this.toolbar.add(toolbarPrintWin32Button);
			
	}

	public void createOptionPopUp() {
		this.optionPopUpMenu = new JPopupMenu();
		this.setupMenuItem = new JMenuItem(LyriaLanguage.getString("lyria.gui.GUIPrint.menu.setup"));
		// The popup itself is never attached to a button; actionPerformed shows it when the
		// options button is clicked.
		this.setupMenuItem.addActionListener(this);
		this.optionPopUpMenu.add(this.setupMenuItem);

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		// Sources are matched against the stored components, so these fields must keep the same
		// instances that were created in createToolBar and createOptionPopUp.
		if(e.getSource().equals(this.toolbarOptionButton)) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run(){
					// The menu opens 20 pixels below the top-left corner of the options button.
					GUIPrint.this.optionPopUpMenu.show(toolbarOptionButton, 0,20);
				}
			});
		}
		else if(e.getSource().equals(this.setupMenuItem)) {
			setupGUI.setVisible(true);		
			// Columns and rows are read back right after setVisible returns. The dialog is
			// disposed, but the object stays referenced for later prints.
			printImageLayoutManager.configureLayout(setupGUI.getColumns(), setupGUI.getRows());
			setupGUI.dispose();
		}
		else if(e.getSource().equals(this.toolbarPrintDicomButton)) {
			printSCU = new PrintSCUService("PRINTER_SCU");
			// Files are added in box order. For example, a 2x2 grid gives getBoxesSize() 4, so the
			// files of boxes 0 to 3 are queued in that order.
			for (int i =0; i<printImageLayoutManager.getBoxesSize(); i++) {
				printSCU.addFiles(((PrintLayoutBox)printImageLayoutManager.getBoxes().get(i)).getImageFile());
			}
			printDICOM(printSCU, setupGUI);

		}
		
		// This test stands apart from the else-if chain above, but the Win32 button matches none
		// of those sources, so only one action runs per click.
		if (e.getSource().equals(this.toolbarPrintWin32Button)) {
			printWINDOWS(printImageLayoutManager);
		}
		
	}

	public static void printDICOM(PrintSCUService printSCU, GUIPrintSetup setupGUI) {

		//Set remote AE
		int index = 0;
		Object[] items = GUISettingsPrinters.getAETitles();
		// Looks for the configured printer among the AE titles. For example, with titles [A, B, C]
		// and printer "B", index becomes 1. If nothing matches, index stays 0 and the first entry
		// is used.
		for(int i=0; i<items.length; i++) {
			if (items[i].toString().equals(setupGUI.getPrinter())) {
				index = i;
				break;
			}
		}
		// The index found above also selects the AE title, host and port from LyriaPrinterAEs, so
		// the two lists are read as parallel.
		printSCU.setCalledAET(LyriaPrinterAEs.getAE(index), false);
		
		//Set remote host and port
		printSCU.setRemoteHost(LyriaPrinterAEs.getHostname(index));
		printSCU.setRemotePort(LyriaPrinterAEs.getPort(index));
		
		// Transfer capabilities are set up before the association is opened.
		printSCU.initTransferCapability();
		
		try {
			printSCU.open();
			try {
				// The finally block closes the association even when print throws.
				printSCU.print(setupGUI.getDestination(), GUIPrintSetup.getOrientation(), setupGUI.getFilmSize(), setupGUI.getColumns(), setupGUI.getRows());
			} finally {
				//Close association
				printSCU.close();
			}
			
		} catch (Exception f) {
			// A failure in open, print or close ends up here: the user sees an error dialog and
			// the full exception is logged.
			GUIMessageDlg.showErrorMessage(null, LyriaLanguage.getString("lyria.gui.GUIPrint.messageDialog.errorSending"));
			log.error("Error printing images", f);
		}
	}
	
	public static void printWINDOWS(PrintImageLayoutManager pilm) {
		// Orientation comes from the static setting in GUIPrintSetup rather than from a dialog
		// instance.
		PrintImageLayoutManager.print2Win(GUIPrintSetup.getOrientation(), pilm);
	}
	
}
