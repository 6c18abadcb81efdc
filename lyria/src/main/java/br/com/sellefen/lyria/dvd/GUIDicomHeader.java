/*
 * Modal dialog that lists the attributes of one DICOM object in a sortable, searchable table. The
 * constructor builds the title from the study ID, series number and instance number, then has
 * LyriaDicomDump fill a table model from the object. That model is wrapped in a JTable with a row
 * sorter. Typing in the search field replaces the sorter's row filter. The dialog is sized
 * relative to the screen and shown, which blocks the caller until it is closed.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.dicom.utils.LyriaDicomDump;
import br.com.jalnomex.lyria.utils.GUIUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.dcm4che2.data.DicomObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GUIDicomHeader extends JDialog {

    private static Logger log = LoggerFactory.getLogger(GUIDicomHeader.class);
    private static final long serialVersionUID = 1L;
    private DefaultTableModel tableModel;
    private JTable table;
    private TableRowSorter<TableModel> rowSorter;
    private JTextField jtfFilter = new JTextField();
    private JButton jbtFilter = new JButton("Filter");
    private LyriaDicomDump dicomDump;
    private DicomObject header;

    public GUIDicomHeader(DicomObject obj) {

        this.header = obj;

        String study = obj.getString(org.dcm4che2.data.Tag.StudyID);
        String serie = obj.getString(org.dcm4che2.data.Tag.SeriesNumber);
        String instance = obj.getString(org.dcm4che2.data.Tag.InstanceNumber);

        // In the title, the Java literal yields a single backslash between parts, as in
        // Std:<study>\Ser:<series>\Img:<instance>.
        String imageIds = "Std:" + study + "\\Ser:" + serie + "\\Img:" + instance;
        this.setTitle("Lyria PACS - DICOM Header (" + imageIds + ")");
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.getContentPane().setLayout(new BorderLayout());
        this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        dicomDump = new LyriaDicomDump();
        // A dump failure is only logged; the table model is still taken from dicomDump afterwards.
        try {
            dicomDump.dump(header);
        } catch (IOException ex) {
            log.error("Error dumping Dicom file", ex);
        }

        tableModel = dicomDump.getTableModel();
        table = new JTable(tableModel);
        // The sorter works on the same model, so sorting by header and the search filter change
        // only which rows are shown, not the model itself.
        rowSorter = new TableRowSorter<TableModel>(table.getModel());
        table.setRowSorter(rowSorter);
        GUIUtils.fitJTableColumnWidths(table);
        table.repaint();

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel("Search:"), BorderLayout.WEST);
        panel.add(jtfFilter, BorderLayout.CENTER);
        this.add(new JScrollPane(table), BorderLayout.CENTER);
        this.add(panel, BorderLayout.SOUTH);
        // Inserts and removals both re-apply the filter from the whole field text; text that is
        // empty or only spaces removes the filter.
        jtfFilter.getDocument().addDocumentListener(new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                String text = jtfFilter.getText();
                if (text.trim().length() == 0) {
                    rowSorter.setRowFilter(null);
                } else {
                    try {
                        // The (?i) prefix makes the match case-insensitive, and with no column
                        // indices the regex is tested on every column, so a row stays if any of
                        // its cells contains a match.
                        rowSorter.setRowFilter(RowFilter.regexFilter("(?i)" + text));
                    } catch (PatternSyntaxException ex) {
                        // An incomplete pattern leaves the previous filter in place.
                    }
                }
            }

            public void removeUpdate(DocumentEvent e) {
                String text = jtfFilter.getText();
                if (text.trim().length() == 0) {
                    rowSorter.setRowFilter(null);
                } else {
                    try {
                        rowSorter.setRowFilter(RowFilter.regexFilter("(?i)" + text));
                    } catch (PatternSyntaxException ex) {
                        // An incomplete pattern leaves the previous filter in place.
                    }
                }
            }

            public void changedUpdate(DocumentEvent e) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });

        // The dialog takes 1/1.75 of each screen dimension, e.g. a 1920 by 1080 screen gives 1097
        // by 617 after truncation.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int width = (int) (screen.getWidth() / 1.75);
        int height = (int) (screen.getHeight() / 1.75);

        this.setSize(width, height);
        this.setLocationRelativeTo(null);
        this.setVisible(true);
    }
}
