/*
 * Modal dialog that burns an ISO image to a disc through a LyriaCDRecord instance. The constructor
 * scans the bus to fill the drive list, builds the drive, progress and event panels, and then
 * blocks in setVisible until the dialog is closed. Clicking the burn button reads the chosen drive
 * and file and starts the burn on a new thread. The recorder then reports back through
 * handleNotification, whose progress, error and finished messages drive the two progress bars, the
 * event log and the re-enabling of the buttons. The hasErrors flag carries state from the error
 * messages of one burn to its finished message.
 */
package br.com.sellefen.lyria.dvd;

import br.com.jalnomex.lyria.cdrecord.LyriaCDRecord;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.utils.LabelUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered both on its own buttons and on the recorder, so one actionPerformed and one
 * handleNotification serve the whole dialog.
 */
public class GUICDRecord extends JDialog implements ActionListener, NotificationListener {

    private static Logger log = LoggerFactory.getLogger(GUICDRecord.class);
    private static final long serialVersionUID = 1L;
    /**
     * Created once per dialog; its scanbus entries are indexed in the same order as the drive
     * combo items, which lets a combo index be passed straight to getScanbusDrive.
     */
    private LyriaCDRecord cdrecord;
    private JButton btnOpenISO;
    private JButton btnBurnCD;
    private JComboBox driveCombo;
    private JTextField isoFileField;
    private JCheckBox isDummy;
    private JCheckBox isEject;
    private JProgressBar progressBuffer;
    private JProgressBar progressBurn;
    private JTextArea textArea;
    /**
     * Starts as the constructor argument, which must be non-null because isEmpty is called on it;
     * each burn replaces it with the text field's path, with backslashes turned into forward
     * slashes.
     */
    private String filePath;
    /**
     * First semicolon-separated field of the selected scanbus entry, passed to generateCDDVD as
     * the drive argument.
     */
    private String driveNumber;
    /**
     * Reset when a burn starts, set by any error notification, and read when the finished
     * notification arrives to choose the outcome message.
     */
    private boolean hasErrors;
    /**
     * Last buffer value and burn percentage from a progress message, held in fields so the
     * invokeLater task can read them after handleNotification has returned.
     */
    private float bf;
    private float pg;

    public GUICDRecord(String filePath) {

        this.filePath = filePath;

        setTitle(LyriaLanguage.getString("lyria.gui.GUICDRecord.frameTitle"));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        getContentPane().setLayout(new BorderLayout());

        // The listener is added before createDriveComboItems runs the scan, so any notifications
        // sent during that scan already reach this dialog.
        cdrecord = new LyriaCDRecord();
        cdrecord.addNotificationListener(this);

        btnOpenISO = GUIUtils.createNewJButton(
                LyriaLanguage.getString("lyria.gui.GUICDRecord.btnOpenISO"),
                120, 25, "/img/cdrecord-iso.png", null, null, this);
        btnBurnCD = GUIUtils.createNewJButton(
                LyriaLanguage.getString("lyria.gui.GUICDRecord.btnBurnCD"),
                120, 25, "/img/cdrecord-burn.png", null, null, this);
        // Burning is allowed at once only when a non-empty path was passed in; otherwise the user
        // must pick an ISO first.
        btnBurnCD.setEnabled(!this.filePath.isEmpty());
        isDummy = new JCheckBox(
                LyriaLanguage.getString("lyria.gui.GUICDRecord.checkDummyMode"));
        isEject = new JCheckBox(
                LyriaLanguage.getString("lyria.gui.GUICDRecord.checkEjectDisk"));
        isEject.setSelected(true);
        isoFileField = new JTextField();
        // Read-only, so after construction the path can change only through the file chooser and
        // its iso check.
        isoFileField.setEditable(false);
        isoFileField.setText(filePath);
        textArea = new JTextArea();
        textArea.setEditable(false);
        driveCombo = new JComboBox();
        driveCombo.setPreferredSize(new Dimension(300, 25));

        // Must run after driveCombo exists and before getBurningForm places it in the layout.
        createDriveComboItems();

        progressBuffer = new JProgressBar(0, 100);
        progressBuffer.setStringPainted(true);
        progressBuffer.setPreferredSize(new Dimension(550, 21));

        progressBurn = new JProgressBar(0, 100);
        progressBurn.setStringPainted(true);
        progressBurn.setPreferredSize(new Dimension(550, 21));

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(getBurningForm(), BorderLayout.NORTH);

        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(getProgressForm(), BorderLayout.NORTH);
        centerPanel.add(getEventsForm(), BorderLayout.CENTER);

        this.getContentPane().add(topPanel, BorderLayout.NORTH);
        this.getContentPane().add(centerPanel, BorderLayout.CENTER);

        this.setSize(new Dimension(740, 400));
        this.setLocationRelativeTo(null);
        // The dialog is application-modal, so this call blocks the constructor's caller until the
        // dialog is closed.
        this.setVisible(true);

    }

    @Override
    public void actionPerformed(ActionEvent ev) {

        // A cancelled chooser changes nothing; an approved one clears the field first, so a
        // rejected choice leaves an empty path and a disabled burn button.
        if (ev.getSource().equals(btnOpenISO)) {

            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {

                isoFileField.setText("");

                File f = chooser.getSelectedFile();
                // Rejects directories and names not ending in iso, checked case-sensitively:
                // image.iso passes, but image.ISO and notes.txt do not.
                if (f.isDirectory() || (!f.getName().endsWith("iso"))) {
                    GUIMessageDlg.showInformationMessage(null,
                            LyriaLanguage.getString("lyria.gui.GUICDRecord.messageDialog.selectISOFile"));
                    btnBurnCD.setEnabled(false);
                    return;
                }
                isoFileField.setText(f.getAbsolutePath());
                btnBurnCD.setEnabled(true);

            }
        }

        if (ev.getSource().equals(btnBurnCD)) {

            // Both buttons stay disabled for the whole burn and are enabled again only by the
            // finished handling or by a failure in the burn thread.
            btnOpenISO.setEnabled(false);
            btnBurnCD.setEnabled(false);
            progressBuffer.setValue(0);
            progressBurn.setValue(0);
            textArea.setText("");

            // Cleared before the thread starts so that errors from an earlier burn don't mark this
            // one as failed.
            hasErrors = false;
            int index = driveCombo.getSelectedIndex();
            // The combo index maps straight to the scanbus entry because the items were added in
            // scanbus order.
            driveNumber = cdrecord.getScanbusDrive(index).split(";")[0];

            filePath = isoFileField.getText().replace("\\", "/");

            // The burn runs off the event thread so the dialog keeps repainting while progress
            // notifications arrive.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        cdrecord.generateCDDVD(new File(filePath), driveNumber, isDummy.isSelected(), isEject.isSelected());
                    } catch (IOException ioe) {
                        GUIMessageDlg.showErrorMessage(null,
                                LyriaLanguage.getString("lyria.gui.GUICDRecord.messageDialog.errorBurning"));
                        btnOpenISO.setEnabled(true);
                        btnBurnCD.setEnabled(false);
                        log.error("Error burning", ioe);
                    }
                }
            }).start();

        }

    }

    @Override
    public void handleNotification(Notification notification, Object handback) {

        String message = notification.getMessage();
        // Only messages starting with cdr are handled; the text between the first and second colon
        // selects the action.
        if (message.startsWith("cdr")) {

            String s = message.split(":")[1];

            if (s.startsWith("scanning")) {
                appendTextAreaString("Scanning...");
            }

            if (s.startsWith("progress")) {

                // The part between the first and second hyphen is read at fixed character columns,
                // so it must keep that layout and be long enough for each substring.
                String progress = s.split("-")[1];

                // Columns 9 to 13 and 17 to 21 hold the amounts shown as written and total MB;
                // substring end indices are exclusive.
                String bytesWritten = progress.substring(9, 14).trim();
                String bytesTotal = progress.substring(17, 22).trim();

                float bw = Float.parseFloat(bytesWritten);
                float bt = Float.parseFloat(bytesTotal);

                // Percentage burned, e.g. 12 written of 48 gives 12 / 48 * 100 = 25.
                pg = (float) ((bw / bt) * 100);
                float newBf = 0;

                // The buffer value is read from columns 50 to 53 only when the text contains an
                // opening bracket; otherwise the buffer bar drops to 0.
                if (progress.indexOf("[") >= 0) {
                    String bufferVal = progress.substring(50, 54).trim();
                    newBf = Integer.parseInt(bufferVal);
                }
                bf = newBf;

                // Bar values are set on the event thread, and the casts truncate, so 99.9 shows as
                // 99.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progressBuffer.setValue((int) bf);
                        progressBurn.setValue((int) pg);
                    }
                });

                appendTextAreaString("Burning: " + bytesWritten + " of " + bytesTotal + " MB written");

            }

            // Error messages don't stop handling; they are logged with a WARNING prefix and only
            // change how the finished message is reported.
            if (s.startsWith("error")) {
                hasErrors = true;
                appendTextAreaString("WARNING: " + s);
            }

            if (s.startsWith("finished")) {
                // With errors, both bars return to 0 and both buttons are enabled again so the
                // same file can be retried.
                if (hasErrors) {

                    appendTextAreaString("Finished with errors.");
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            GUIMessageDlg.showErrorMessage(null,
                                    LyriaLanguage.getString("lyria.gui.GUICDRecord.messageDialog.errorBurning"));
                            progressBuffer.setValue(0);
                            progressBurn.setValue(0);
                            btnOpenISO.setEnabled(true);
                            btnBurnCD.setEnabled(true);
                        }
                    });

                } else {

                    appendTextAreaString("Finished.");
                    // On success the burn bar shows 100 while the completion message is displayed
                    // and is reset to 0 afterwards.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            progressBuffer.setValue(0);
                            progressBurn.setValue(100);
                            GUIMessageDlg.showInformationMessage(null,
                                    LyriaLanguage.getString("lyria.gui.GUICDRecord.messageDialog.burnCompleted"));
                            progressBurn.setValue(0);
                            btnOpenISO.setEnabled(true);
                            btnBurnCD.setEnabled(true);
                        }
                    });

                }

            }

        }

    }

    /**
     * Each scanbus entry is split on semicolons, with field 1 as manufacturer and field 2 as drive
     * name, shown as manufacturer [name]. Any exception, including an entry with fewer than three
     * fields, is logged and ends the loop, which keeps the drives added so far.
     */
    private void createDriveComboItems() {
        try {
            String manufacturer;
            String drivename;
            cdrecord.scanbus();
            for (int i = 0; i < cdrecord.getScanbusDriveCount(); i++) {
                manufacturer = cdrecord.getScanbusDrive(i).split(";")[1];
                drivename = cdrecord.getScanbusDrive(i).split(";")[2];
                driveCombo.addItem(GUIUtils.createComboItem(manufacturer + " [" + drivename + "]"));
            }
        } catch (Exception ex) {
            log.error("Error scanbusing", ex);
        }
    }

    /**
     * Four-column grid of label, control and two extra columns, which hold the open and burn
     * buttons on the file row; blank labels fill the unused cells.
     */
    private JPanel getBurningForm() {

        JPanel formPanel = new JPanel(new BorderLayout());
        String title = LyriaLanguage.getString("lyria.gui.GUICDRecord.groupBox.drive.title");
        formPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(title));

        JPanel groupBox = new javax.swing.JPanel();
        // A line border in the panel's own background colour works as 4 pixels of invisible
        // padding.
        groupBox.setBorder(javax.swing.BorderFactory.createLineBorder(groupBox.getBackground(), 4));
        groupBox.setPreferredSize(new java.awt.Dimension(610, 130));

        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.fill = GridBagConstraints.HORIZONTAL;
        // One constraints object is reused for every cell, so only gridx and gridy change, and
        // fill and insets apply to all cells.
        c.insets = new Insets(0, 0, 4, 4);

        // Row 1 - Drive
        c.gridx = 0;
        c.gridy = 0;
        p.add(LabelUtils.createFieldLabel(LyriaLanguage.getString("lyria.gui.GUICDRecord.groupBox.drive.drive") + " "), c);
        c.gridx = 1;
        c.gridy = 0;
        p.add(driveCombo, c);
        c.gridx = 2;
        c.gridy = 0;
        p.add(new JLabel(" "), c);
        c.gridx = 3;
        c.gridy = 0;
        p.add(new JLabel(" "), c);

        // Row 2 - Dummy
        c.gridx = 0;
        c.gridy = 1;
        p.add(new JLabel(" "), c);
        c.gridx = 1;
        c.gridy = 1;
        p.add(isDummy, c);
        c.gridx = 2;
        c.gridy = 1;
        p.add(new JLabel(" "), c);
        c.gridx = 3;
        c.gridy = 1;
        p.add(new JLabel(" "), c);

        // Row 3 - Eject
        c.gridx = 0;
        c.gridy = 2;
        p.add(new JLabel(" "), c);
        c.gridx = 1;
        c.gridy = 2;
        p.add(isEject, c);
        c.gridx = 2;
        c.gridy = 2;
        p.add(new JLabel(" "), c);
        c.gridx = 3;
        c.gridy = 2;
        p.add(new JLabel(" "), c);

        // Row 4 - File
        c.gridx = 0;
        c.gridy = 3;
        p.add(LabelUtils.createFieldLabel(LyriaLanguage.getString("lyria.gui.GUICDRecord.groupBox.drive.file") + " "), c);
        c.gridx = 1;
        c.gridy = 3;
        p.add(isoFileField, c);
        c.gridx = 2;
        c.gridy = 3;
        p.add(btnOpenISO, c);
        c.gridx = 3;
        c.gridy = 3;
        p.add(btnBurnCD, c);

        groupBox.add(p);

        formPanel.add(groupBox, BorderLayout.NORTH);
        return formPanel;

    }

    /**
     * Two rows, each pairing a label with the buffer bar or the burn bar, built the same way as
     * the burning form.
     */
    private JPanel getProgressForm() {

        JPanel formPanel = new JPanel(new BorderLayout());
        String title = LyriaLanguage.getString("lyria.gui.GUICDRecord.groupBox.progress.title");
        formPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(title));

        JPanel groupBox = new javax.swing.JPanel();
        groupBox.setBorder(javax.swing.BorderFactory.createLineBorder(groupBox.getBackground(), 4));
        groupBox.setPreferredSize(new java.awt.Dimension(610, 70));

        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 4, 4);

        // Row 1 - Buffer
        c.gridx = 0;
        c.gridy = 0;

        p.add(LabelUtils.createFieldLabel(LyriaLanguage.getString("lyria.gui.GUICDRecord.groupBox.progress.buffer") + " "), c);
        c.gridx = 1;
        c.gridy = 0;
        p.add(progressBuffer, c);

        // Row 2 - Burning
        c.gridx = 0;
        c.gridy = 1;

        p.add(LabelUtils.createFieldLabel(LyriaLanguage.getString("lyria.gui.GUICDRecord.groupBox.progress.burning") + " "), c);
        c.gridx = 1;
        c.gridy = 1;
        p.add(progressBurn, c);

        groupBox.add(p);

        formPanel.add(groupBox, BorderLayout.NORTH);
        return formPanel;
    }

    /**
     * The event log scrolls inside this panel, which takes the dialog's centre below the progress
     * bars.
     */
    private JPanel getEventsForm() {

        JPanel formPanel = new JPanel(new BorderLayout());
        formPanel.setPreferredSize(new java.awt.Dimension(610, 70));
        String title = LyriaLanguage.getString("lyria.gui.GUICDRecord.groupBox.events.title");
        formPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(title));

        formPanel.add(new JScrollPane(textArea), BorderLayout.CENTER);

        return formPanel;
    }

    /**
     * Moving the caret to the last character keeps the newest line in view; after a newline is
     * appended the text can't be empty, so the index is never negative.
     */
    private void appendTextAreaString(String str) {
        textArea.append(str + "\n");
        textArea.setCaretPosition(textArea.getText().length() - 1);
        textArea.repaint();
    }
}
