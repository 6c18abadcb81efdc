/*
 * Collects captured DICOM frames into a grid of boxes and prints them on one page. Frames arrive
 * as "get-current-frame" notifications and go through addLayoutBox, which refuses duplicates by
 * SOPInstanceUID and drops the last box when the grid is full. layoutBoxes then shows them in a
 * GridLayout whose shape configureLayout sets. print2Win hands this panel to a PrinterJob. print
 * then decodes each box's file, burns patient and technique text into the pixels, and draws the
 * images cell by cell under a logo and a header. The page orientation is a static field, so every
 * instance shares it and it is kept between jobs.
 */
package br.com.jalnomex.lyria.print;

import br.com.sellefen.lyria.dvd.GUIMessageDlg;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.utils.DateUtils;
import br.com.jalnomex.lyria.viewer.canvas.CaptureCanvas;
import br.com.jalnomex.lyria.viewer.image.AbstractImageLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.swing.JPanel;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

/**
 * Acts as three things at once: the Swing container for the grid, the listener that boxes notify
 * when they are removed or selected, and the Printable given to the printer job.
 */
public class PrintImageLayoutManager extends AbstractImageLayoutManager implements NotificationListener, Printable{

    private static final long serialVersionUID = 1L;

    /**
     * Holds the listeners added through addNotificationListener; sendNotification delivers each
     * notification through it.
     */
    private NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();

    private JPanel centerPanel;

    /**
     * Shared with print, which reads its rows and columns to size the printed cells, so the page
     * follows the grid set by configureLayout.
     */
    private GridLayout layout;

    /**
     * Boxes in cell order: index 0 fills the first cell, and print draws them in this same order.
     * The blank placeholders that layoutBoxes creates are never stored here.
     */
    private Vector<PrintLayoutBox> boxes;

    /**
     * Number of cells, rows times columns; addLayoutBox keeps the stored box count from growing
     * past it.
     */
    private int viewportCount;

    private CaptureCanvas currentFrame;
    
    //0 portrait, 1 landscape
    private static int orientation = 0;

    /**
     * Starts with a 1x1 grid and no boxes; centerPanel stays empty until layoutBoxes first runs.
     */
    public PrintImageLayoutManager() {

        setLayout(new BorderLayout());

        boxes = new Vector<PrintLayoutBox>(1, 1);

        layout = new GridLayout(1, 1);
        centerPanel = new JPanel(layout);
        add(centerPanel, BorderLayout.CENTER);

        viewportCount = 1;
    }

    /**
     * Shows the platform print dialog; if the user cancels, printDialog returns false and nothing
     * is sent. A PrinterException is logged and reported in an error dialog.
     */
    public static void print2Win(PrintImageLayoutManager pilm) {
        PrinterJob job = PrinterJob.getPrinterJob();
        PageFormat pf = job.defaultPage();
        // Reads the static orientation, which the String overload of print2Win sets before it
        // calls this method.
        pf.setOrientation(orientation == 1 ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
        job.setPrintable(pilm, pf);
        boolean ok = job.printDialog();
        if (ok) {
            try {
                job.print();
            } catch (PrinterException ex) {
                Logger.getLogger(PrintImageLayoutManager.class.getName()).log(Level.SEVERE, null, ex);
                GUIMessageDlg.showErrorMessage(null, LyriaLanguage.getString("lyria.gui.GUIPrint.messageDialog.errorSending"));
            }
        }
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
            throws PrinterException {

        // The whole job fits on page 0, so any later index returns NO_SUCH_PAGE and ends the job.
        // The printing system may ask for the same page more than once, and each call decodes and
        // draws everything again.
        if (pageIndex > 0) {
            return (NO_SUCH_PAGE);
        }
        ((Graphics2D) graphics).translate(pageFormat.getImageableX(), pageFormat.getImageableY());

        // Reserves a 100-point band above the grid for the logo and header text, 20 points per row
        // gap and 20 points at each side. fator is added to the row and column counts used in the
        // margins and is 0 here.
        int header = 100, topmargin = 20;
        int leftmargin = 20, fator = 0;
        double pageHeight = pageFormat.getImageableHeight() - (layout.getRows() + fator) * topmargin - header,
                pageWidth = pageFormat.getImageableWidth() - 2 * leftmargin;
        // Each cell's size comes from the usable area, and the int cast applies before the
        // division. Example: a 468x648 imageable area with a 2x2 grid gives pageHeight 648 - 2*20
        // - 100 = 508 and pageWidth 428, so cells of 214x254.
        int maxHeight = (int) pageHeight / layout.getRows(),
                maxWidth = (int) pageWidth / layout.getColumns();

        // Adds to the left margin a share of the points lost to integer division, measured along
        // the smaller cell dimension. In the 2x2 example 214 < 254 and 428 - 214*2 = 0, so the
        // margin stays 20.
        leftmargin += maxWidth < maxHeight ? ((int) pageWidth - maxWidth * layout.getColumns()) / (layout.getColumns() + fator)
                : ((int) pageHeight - maxHeight * layout.getRows()) / (layout.getRows() + fator);

        // pos and line are the top-left corner of the next cell and col is its column; drawing
        // starts just below the 120-point header band.
        int pos = leftmargin, line = topmargin + header, col = 1;

        BufferedImage[] images = new BufferedImage[getBoxesSize()];
        // Requires at least one box. After the loop, ds holds the header of the last box, and that
        // header supplies the page header text.
        DicomObject ds = boxes.get(0).getDicomHeader();

        // Desenha Imagens Selecionadas
        for (int i = 0; i < getBoxesSize(); i++) {
            try {
                File f = boxes.get(i).getImageFile();
                // The header is read before the pixels, so the page header still uses this box
                // even if decoding fails below.
                ds = (boxes.get(i)).getDicomHeader();
                // The pixels are decoded from the box's file, not taken from its canvas, and the
                // text burned in below is drawn onto the image this call returns.
                images[i] = DicomUtils.getPixelDataAsBufferedImage(f, 0.0F, 0.0F);
                // Scales so the image fits its cell with its aspect ratio kept. For example, with a
                // 230x280 cell a 512x512 image gets 230/512 ≈ 0.45.
                double sizePercentual = Math.min((double) maxWidth / (double) images[i].getWidth(),
                        (double) maxHeight / (double) images[i].getHeight());
                // The drawn size keeps the aspect ratio and is anchored at the cell's top-left.
                // With 214x254 cells, a 512x512 image scales by 214/512 ≈ 0.418 to about 214x214.
                double sizeWidth = sizePercentual * images[i].getWidth(),
                        sizeHeigth = sizePercentual * images[i].getHeight();
                // Both calls draw into images[i] itself before it is scaled onto the page, so the
                // burned-in text shrinks along with the image.
                burnPatientInfo(images[i], ds);
                burnTechniqueInfo(images[i], ds);
                graphics.drawImage(images[i], pos, line, (int) sizeWidth, (int) sizeHeigth, null);
                // Steps across the row, then wraps. With 2 columns of 214 points, the first image
                // goes at pos 20, and pos becomes 234 with col 2. After the second image, pos
                // returns to 20, line grows by 254 + 20, and col resets to 1.
                pos = col < layout.getColumns() ? pos + maxWidth : leftmargin;
                line = pos == leftmargin ? line + maxHeight + topmargin : line;
                col = pos == leftmargin ? 1 : col + 1;
            } catch (IOException ex) {
                // A failed read leaves images[i] null and does not change pos, line or col, so the
                // next image takes this cell.
                GUIMessageDlg.showErrorMessage(null, LyriaLanguage.getString("lyria.gui.GUIPrint.messageDialog.errorSending"));
            }
        }

        // Header
        URL f = PrintImageLayoutManager.class.getResource("/img/logo.png");
        try {
            // ImageIO.read throws IllegalArgumentException when getResource returned null. That
            // case is logged like a decoding failure, and the page prints without a logo.
            BufferedImage logo = ImageIO.read(f);
            double sizePercentual = 130.0 / (double) logo.getWidth();
            // Scales the logo to 130 points wide, keeping its aspect ratio, at the top-left of the
            // header band.
            graphics.drawImage(logo, 20, 20, 130, (int) (sizePercentual * logo.getHeight()), null);
        } catch (IOException | IllegalArgumentException ex) {
            Logger.getLogger(PrintImageLayoutManager.class.getName()).log(Level.SEVERE, null, ex);
        }

        // rendering quality
        Graphics2D g2 = (Graphics2D) graphics;
        // Set after the images and logo are drawn, so it affects only the header text that
        // follows.
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // font
        Font font = new Font("sansserif", Font.PLAIN, 15);
        
        // set infos
        String patientName = ds.getString(Tag.PatientName) == null ? "ANONYMOUS" : ds.getString(Tag.PatientName).trim();
        String patientSex = ds.getString(Tag.PatientSex) == null ? "O" : ds.getString(Tag.PatientSex);
        String patientBirth = ds.getDate(Tag.PatientBirthDate) == null ? "" : DateUtils.date2string(ds.getDate(Tag.PatientBirthDate));
        String patientID = ds.getString(Tag.PatientID) == null ? "Pid " : "Pid: " + ds.getString(Tag.PatientID).trim();

        
        float yPos = 10;

        // Uses the approving physician first, then the requesting physician, then an empty string.
        String physician = ds.getString(Tag.PhysicianApprovingInterpretation) == null?
            (ds.getString(Tag.RequestingPhysician) == null?"":ds.getString(Tag.RequestingPhysician)):
            ds.getString(Tag.PhysicianApprovingInterpretation) ;
        String studyDesc = ds.getString(Tag.ProtocolName) == null ? " " : ds.getString(Tag.ProtocolName).trim();
        String instituteName = ds.getString(Tag.InstitutionName) == null ? " " : ds.getString(Tag.InstitutionName);
        String instituteAddress = ds.getString(Tag.InstitutionAddress) == null ? " " : ds.getString(Tag.InstitutionAddress);
        String footer = instituteName + "   " + instituteAddress;
        String studyDate = ds.getDate(Tag.StudyDate) == null ? "Data :" : "Data: " + DateUtils.date2string(ds.getDate(Tag.StudyDate));
        
        g2.setFont(font);
        // Coordinates are relative to the imageable area because of the earlier translate. The
        // name and study description start at x 150, just right of the 130-point logo.
        g2.drawString(patientName, 150, 60);

        g2.setFont(new Font("sansserif", Font.PLAIN, 11));
        g2.drawString(studyDesc, 150, 80);

        g2.setFont(new Font("sansserif", Font.PLAIN, 9));
        // Right alignment is estimated at about 3.5 points per 9-point character (4.6 for the
        // physician and footer); the text is never measured. For example, "Pid: 12345" (10
        // characters) with pageWidth 428 starts at 393.
        g2.drawString(patientID, (int) (pageWidth - 3.5 * patientID.length()), 50);
        g2.drawString(physician, (int) (pageWidth - 4.6 * physician.length()), 60);
        g2.drawString(studyDate, (int) (pageWidth - 3.5 * studyDate.length()), 70);
        // Centers the footer with the same estimate, (pageWidth - 4.6 * length) / 2, with its
        // baseline 10 points above the imageable bottom.
        g2.drawString(footer.toUpperCase(), (int) (pageWidth - 4.6 * footer.length()) / 2, (int) pageFormat.getImageableHeight() - 10);

        

        return (PAGE_EXISTS);
    }

    /**
     * Chooses a branch by the notification message; each branch casts getUserData to the type it
     * expects. Any other message is ignored.
     */
    public void handleNotification(Notification notification, Object handback) {
        String message = notification.getMessage();

        if (message.equals("remove-current-frame")) {
            PrintLayoutBox b = (PrintLayoutBox) notification.getUserData();
            boxes.remove(b);            
            layoutBoxes(viewportCount);
        } else if (message.equals("get-current-frame")) {
            PrintImageBox box = (PrintImageBox) notification.getUserData();

            // Copies the source canvas's image and header into a new CaptureCanvas, so the layout
            // box gets a canvas component of its own.
            currentFrame = new CaptureCanvas();
            currentFrame.setImage(box.getCanvas().getImage());
            currentFrame.setDicomHeader(box.getCanvas().getDicomHeader());

            PrintLayoutBox layoutBox = new PrintLayoutBox(currentFrame);
            // print decodes this file; within this class the canvas image is used only for
            // display.
            layoutBox.setImageFile(box.getCurrentFile());

            // The new box may be refused as a duplicate, or it may replace the last box if the
            // grid is full.
            addLayoutBox(layoutBox);
        } else if (message.equals("select-box")) {
            PrintLayoutBox box = (PrintLayoutBox) notification.getUserData();
            for (int i = 0; i < boxes.size(); i++) {

                boxes.get(i).setSelected(false);
            }
            box.setSelected(true);
            box.disableControllers();
            box.fitToViewport();
            box.enableZoomController(1);
        }
    }

    @Override
    public void addNotificationListener(NotificationListener listener) {
        // The null filter and handback mean the listener receives every notification this manager
        // sends.
        this.broadcaster.addNotificationListener(listener, null, null);

    }

    public void sendNotification(String message, Object userData) {
        // The current time in milliseconds serves as the notification's sequence number.
        Notification notification = new Notification("print#layout#manager", this, System.currentTimeMillis(), message);
        notification.setUserData(userData);
        this.broadcaster.sendNotification(notification);
    }

    /**
     * Stores the columns and rows in the shared GridLayout and sets viewportCount to their
     * product, so 3x2 gives 6 cells. Boxes beyond the new count stay in the vector but get no
     * cell.
     */
    public void configureLayout(int cols, int rows) {
        layout.setColumns(cols);
        layout.setRows(rows);
        this.viewportCount = rows * cols;
        layoutBoxes(viewportCount);

    }

    public void addLayoutBox(PrintLayoutBox box) {
        if (layoutBoxExists(box)) {
            GUIMessageDlg.showInformationMessage(null, "This image is already selected.");
            return;
        }
        // When every cell is taken, the last box is dropped so the new box takes the final cell.
        // In a full 2x2 grid the 4th box is replaced and the first three stay.
        if (boxes.size() > 0 && (boxes.size() >= this.viewportCount)) {
            int index = boxes.size() - 1;
            boxes.remove(index);
        }
        // Registers this manager for the box's notifications, including its remove request.
        box.addNotificationListener(this);
        boxes.add(box);
        layoutBoxes(viewportCount);
    }

    /**
     * Rebuilds the grid from scratch. The first boxCount boxes fill cells in order, and any cell
     * past the stored boxes gets a blank PrintLayoutBox that is not kept. Each box sits in a
     * BorderLayout panel so that it fills its cell.
     */
    public void layoutBoxes(int boxCount) {

        centerPanel.removeAll();

        for (int i = 0; i < boxCount; i++) {
            PrintLayoutBox box = null;
            if (i >= this.boxes.size()) {
                box = new PrintLayoutBox();
            } else {
                box = this.boxes.get(i);
            }
            JPanel container = new JPanel(new BorderLayout());
            container.add(box, BorderLayout.CENTER);
            centerPanel.add(container);
        }
        centerPanel.revalidate();
    }

    public boolean layoutBoxExists(PrintLayoutBox box) {
        String s1, s2;
        // Matches on SOPInstanceUID only. The new box's header must carry one, because s1 is
        // dereferenced in the comparison.
        s1 = box.getDicomHeader().getString(Tag.SOPInstanceUID);

        for (int i = 0; i < boxes.size(); i++) {
            PrintLayoutBox b = boxes.get(i);
            s2 = b.getDicomHeader().getString(Tag.SOPInstanceUID);
            if (s1.equals(s2)) {
                return true;
            }
        }

        return false;
    }

    public int getBoxesSize() {
        return boxes.size();
    }

    /**
     * Returns the live vector, so a caller's changes affect both the grid and the printout.
     */
    public Vector<PrintLayoutBox> getBoxes() {
        return boxes;
    }
    
    /**
     * Write patient info strings in canvas.
     * @param img
     * @param ds DicomObject containing img dicom header
     */
    private void burnPatientInfo(BufferedImage img, DicomObject ds) {
        // Draws directly on img's pixels. Any exception, such as an unparsable position or a
        // missing second orientation label, is printed and ends the method, keeping whatever text
        // was already drawn.
        try {
            Graphics2D g2 = (Graphics2D) img.getGraphics();
            
            // Font size depends on image width: up to 256 gives 10, 257 to 511 gives 14, 512 to
            // 1023 gives 16, and 1024 or more gives 42.
            int fontSize = img.getWidth() <= 256 ? 10 : 14;

            if (img.getWidth() >= 512 && img.getWidth() < 1024) {
                fontSize = 16;
            } else if (img.getWidth() >= 1024) {
                fontSize = 42;
            }
            // Lines are one font size apart. At 16 points the top-left baselines are 26, 42, 58
            // and 74, because each writer returns the y it was given and the next call adds
            // lineHeight.
            int lineHeight = fontSize;
            Font font = new Font("sansserif", Font.PLAIN, fontSize);
            
            // set infos
            String patientName = ds.getString(Tag.PatientName) == null ? "ANONYMOUS" : ds.getString(Tag.PatientName);
            String patientSex = ds.getString(Tag.PatientSex) == null ? "O" : ds.getString(Tag.PatientSex);
            String patientBirth = ds.getDate(Tag.PatientBirthDate) == null ? "" : DateUtils.date2string(ds.getDate(Tag.PatientBirthDate));
            String patientID = ds.getString(Tag.PatientID) == null ? "" : ds.getString(Tag.PatientID);

            
            // top left
            float yPos = 10;

            yPos = writeLeftToRightText(g2, font, patientName, yPos + lineHeight);
            yPos = writeLeftToRightText(g2, font, patientBirth, yPos + lineHeight);
            yPos = writeLeftToRightText(g2, font, "ID: " + patientID, yPos + lineHeight);
            yPos = writeLeftToRightText(g2, font, "Sexo:  " + patientSex, yPos + lineHeight);
            
            // top right
            String studyDesc = ds.getString(Tag.ProtocolName) == null ? " " : ds.getString(Tag.ProtocolName);
            String instituteName = ds.getString(Tag.InstitutionName) == null ? " " : ds.getString(Tag.InstitutionName);
            String studyDate = ds.getDate(Tag.StudyDate) == null ? "" : DateUtils.date2string(ds.getDate(Tag.StudyDate));
            yPos = 10;
            
            // Institution names longer than 20 characters are cut to their first 20.
            if (instituteName.length() > 20) {
                yPos = writeRightToLeftText(img, g2, font, instituteName.substring(0, 20), yPos + lineHeight);
            } else {
                yPos = writeRightToLeftText(img, g2, font, instituteName, yPos + lineHeight);
            }

            yPos = writeRightToLeftText(img, g2, font, studyDesc, yPos + lineHeight);
            yPos = writeRightToLeftText(img, g2, font, "Data: " + studyDate, yPos + lineHeight);


            // write patient position on left and on top or bottom
            ArrayList<String> imagePatientPosition = getPatientPosition(ds);
            
            // The first label is drawn at mid-height on the left edge, and the second at
            // mid-width.
            if (imagePatientPosition.size() > 0) {
                
                // write on left
                yPos = img.getHeight() / 2;
                g2.setColor(Color.yellow);
                
                Font font2 = new Font("sansserif", Font.BOLD, fontSize + 2);

                yPos = writeRightImagePatientPosition(g2, font2, imagePatientPosition.get(0), 10, yPos);

                // write on top, or on bottom for "F"
                float xPos = img.getWidth() / 2;
                // Draws F with its baseline at the image height, on the bottom edge, and any other
                // label at y 10, near the top.
                if (!imagePatientPosition.get(1).equals("F")) {                    
                    xPos = writeRightImagePatientPosition(g2, font2, imagePatientPosition.get(1), xPos, 10);
                } else {
                    xPos = writeRightImagePatientPosition(g2, font2, imagePatientPosition.get(1), xPos, img.getHeight());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Write technique info strings in canvas.
     * @param img
     * @param ds DicomObject containing img dicom header
     */
    private void burnTechniqueInfo(BufferedImage img, DicomObject ds) {
        // Uses the same width-to-font-size steps as burnPatientInfo and also draws onto img's
        // pixels. An exception is printed and stops any further lines.
        try {
            Graphics2D g2 = (Graphics2D) img.getGraphics();

            int fontSize = img.getWidth() <= 256 ? 10 : 14;

            if (img.getWidth() >= 512 && img.getWidth() < 1024) {
                fontSize = 16;
            } else if (img.getWidth() >= 1024) {
                fontSize = 42;
            }
            int lineHeight = fontSize;
            
            // font
            Font font = new Font("sansserif", Font.PLAIN, fontSize);
            
            // set infos
            String windowWidth = ds.getString(Tag.WindowWidth) == null ? "" : ds.getString(Tag.WindowWidth);
            String windowCenter = ds.getString(Tag.WindowCenter) == null ? "" : ds.getString(Tag.WindowCenter);
            String bodyPart = ds.getString(Tag.SeriesDescription) == null ? "" : ds.getString(Tag.SeriesDescription);
            String patientPosition = ds.getString(Tag.PatientPosition) == null ? "" : ds.getString(Tag.PatientPosition);
            String seriesNumber = ds.getString(Tag.SeriesNumber) == null ? "" : ds.getString(Tag.SeriesNumber);
            String imageNumber = ds.getString(Tag.InstanceNumber) == null ? "" : ds.getString(Tag.InstanceNumber);

            // bottom left
            float yPos = (float) img.getHeight() - 10;

            // Lines stack upward from 10 pixels above the bottom. Each call subtracts lineHeight
            // first, so a 512-high image at 16 points gets baselines 486 and 470.
            yPos = writeLeftToRightText(g2, font, "W:" + windowWidth + " C:" + windowCenter, yPos - lineHeight);
            yPos = writeLeftToRightText(g2, font, "Image: " + imageNumber, yPos - lineHeight);
                
            // bottom right
            yPos = (float) img.getHeight() - 10;
            
            // An empty value is not drawn, but it still uses up its line, because the
            // already-decremented y is passed in and returned unchanged.
            yPos = writeRightToLeftText(img, g2, font, bodyPart, yPos - lineHeight);
            yPos = writeRightToLeftText(img, g2, font, "Series: " + seriesNumber, yPos - lineHeight);
            yPos = writeRightToLeftText(img, g2, font, patientPosition, yPos - lineHeight);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

    /**
     * Write a left-to-right aligned text on canvas
     * @param text text to write
     * @param ypos yPosition relative to top
     * @return last yPos set
     */
    private float writeLeftToRightText(Graphics2D g2, Font font, String text, float ypos) {

        // x is fixed at 10; the caller advances y between lines.
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        g2.setFont(font);
        g2.drawString(text, 10, ypos);

        return ypos;
    }
    
    /**
     * Write a right-to-left aligned text on canvas
     * @param text text to write
     * @param ypos yPosition relative to top
     * @return last yPos set
     */
    private float writeRightToLeftText(BufferedImage img, Graphics2D g2, Font font, String text, float ypos) {

        // Returns early because TextLayout rejects a zero-length string.
        if (text.length() == 0) {
            return ypos;
        }

        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        AttributedString ats = new AttributedString(text);
        ats.addAttribute(java.awt.font.TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);

        ats.addAttribute(java.awt.font.TextAttribute.FONT, font);

        AttributedCharacterIterator iter = ats.getIterator();

        FontRenderContext frc = g2.getFontRenderContext();
        TextLayout layout = new TextLayout(iter, frc);
        double canvasWidth = img.getWidth();
        double textWidth = layout.getBounds().getWidth();
        // The x position comes from the measured text width, so the right edge lands 10 pixels
        // inside the image. For example, 100-pixel-wide text on a 512-wide image is drawn at x
        // 402.
        layout.draw(g2, (float) (canvasWidth - textWidth - 10), ypos);
        return ypos;
    }

    
    /**
     * Write an image patient position label on canvas at the given position
     * @param g2
     * @param font
     * @param text string describing patient image position
     * @param xpos pos in x axis
     * @param ypos pos in y axis
     * @return the given ypos
     */
    private float writeRightImagePatientPosition(Graphics2D g2, Font font, String text, float xpos, float ypos) {

        // Draws in whatever color the caller has set; burnPatientInfo sets yellow first.
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        g2.setFont(font);
        g2.drawString(text, xpos, ypos);

        return ypos;
    }
    
    
    /**
     * Get patient orientation labels (R/L, A/P, H/F) derived from the image position,
     * with a left-right label moved first or, failing that, a head-foot label moved second
     * @param ds DicomObject containing img dicom header
     * @return list of orientation labels, empty if the attribute is missing
     */
    private ArrayList<String> getPatientPosition(DicomObject ds) {
        ArrayList<String> orientation = new ArrayList<String>();       

        // Needs three ImagePositionPatient values. The sign of each picks a label: negative x, y
        // and z give R, A and F, and other values give L, P and H. A literal "-0" also gets the L,
        // P or H label.
        String[] position = ds.getStrings(Tag.ImagePositionPatient);

        if (position == null) {
            return orientation;
        }

        String orientationX = Double.parseDouble(position[0]) < 0 ? "R" : "L";
        String orientationY = Double.parseDouble(position[1]) < 0 ? "A" : "P";
        String orientationZ = Double.parseDouble(position[2]) < 0 ? "F" : "H";

        for (int i = 0; i < position.length; i++) {
            if (position[i].equals("-0")) {
                if (i == 0) {
                    orientationX = "L";
                } else if (i == 1) {
                    orientationY = "P";
                } else {
                    orientationZ = "H";
                }
            }
        }

        double absX = Math.abs(Double.parseDouble(position[0]));
        double absY = Math.abs(Double.parseDouble(position[1]));
        double absZ = Math.abs(Double.parseDouble(position[2]));

        // Orders the labels by descending absolute value and skips any at or below 1e-4. On ties x
        // wins over y, and y over z. Each chosen value is zeroed so the next pass finds the next
        // largest.
        for (int i = 0; i < 3; i++) {
            if (absX > 1e-4f && absX >= absY && absX >= absZ) {
                orientation.add(orientationX);
                absX = 0;
            } else if (absY > 1e-4f && absY >= absX && absY >= absZ) {
                orientation.add(orientationY);
                absY = 0;
            } else if (absZ > 1e-4f && absZ >= absX && absZ >= absY) {
                orientation.add(orientationZ);
                absZ = 0;
            } else {
                break;
            }
        }
        
        // Keeps only the two largest labels. Example: (-120.5, 80.2, 300) gives H, R, P, which is
        // trimmed to [H, R].
        if (orientation.size() == 3) {
            orientation.remove(2);
        }

        // Puts the left-right label at index 0 if there is one; otherwise it puts the head-foot
        // label at index 1. Both add calls insert rather than replace, so [H, R] becomes [R, H, H,
        // R]. burnPatientInfo reads only indexes 0 and 1.
        if (orientation.contains("R") || orientation.contains("L")) {

            int i;

            if (orientation.contains("R")) {
                i = orientation.indexOf("R");
            } else {
                i = orientation.indexOf("L");
            }

            if (i != 0) {
                String aux = orientation.get(0);
                orientation.add(0, orientation.get(i));
                orientation.add(i, aux);
            }
        } else if (orientation.contains("H") || orientation.contains("F")) {

            int i;

            if (orientation.contains("H")) {
                i = orientation.indexOf("H");
            } else {
                i = orientation.indexOf("F");
            }

            // For [H, A] this gives [A, H, H, A]. When H or F is the only label, get(1) throws
            // IndexOutOfBoundsException, which burnPatientInfo's catch handles.
            if (i != 1) {
                String aux = orientation.get(1);
                orientation.add(1, orientation.get(i));
                orientation.add(i, aux);
            }
        }
        
        return orientation;
    }
    
    /**
     * Sets the static orientation for this job and later ones. Any text containing PORTRAIT, in
     * any case, selects portrait; anything else selects landscape.
     */
    public static void print2Win(String orientationBool, PrintImageLayoutManager pilm) {
        orientation = orientationBool.toUpperCase().contains("PORTRAIT")?0:1;
        print2Win(pilm);
    }

    @Override
    public void handleRemoveBoxNotification(Notification notn) {
        // Performs the same removal as the "remove-current-frame" branch of handleNotification.
        PrintLayoutBox b = (PrintLayoutBox) notn.getUserData();
        boxes.remove(b);            
        layoutBoxes(viewportCount);
    }

    @Override
    public void handleSelectBoxNotification(Notification notn) {
        
    }


}
