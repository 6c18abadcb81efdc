/*
 * Paints a text overlay and an orientation icon over a CaptureCanvas, using values read from a
 * DICOM header. paintHeader writes labelled header values in the four corners, left-aligned at
 * x=10 or right-aligned against the canvas edge. When getPatientPosition yields at least two
 * letters, it also adds yellow direction labels at the left edge and at the top or bottom edge.
 * paintAvatar chooses an icon resource from the slice orientation and two header values, and
 * paintScale prints zoom values in debug mode. setDicomHeader must come before any paint method,
 * since each reads the header without a null check.
 */
package br.com.jalnomex.lyria.viewer.image.controller;

import br.com.sellefen.lyria.dvd.GUILog;
import br.com.jalnomex.lyria.utils.DateUtils;
import br.com.jalnomex.lyria.viewer.canvas.CaptureCanvas;
import br.com.jalnomex.lyria.viewer.image.ProfileImageBox;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.dcm4che2.data.DicomObject;

public class OverlayController {

    private CaptureCanvas canvas;

    private DicomObject dicomHeader;

    /**
     * Gates only paintHeader and paintScale; paintAvatar draws regardless.
     */
    private boolean visible;
    
    /**
     * When set, paintHeader adds a green line below the ID line.
     */
    private boolean isKeyImage;

    public OverlayController(CaptureCanvas canvas) {
        this.canvas = canvas;
        visible = true;
    }

    public void setDicomHeader(DicomObject dicomObject) {
        this.dicomHeader = dicomObject;
    }

    public void setEnabled(boolean b) {
        setVisible(b);
    }

    /**
     * Only hiding asks the canvas to repaint; showing again takes effect at its next paint.
     */
    public void setVisible(final boolean visible) {
        this.visible = visible;

        if (!this.visible) {
            canvas.repaint();
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setKeyImage(boolean enabled) {
        isKeyImage = enabled;
    }

    public boolean isKeyImage() {
        return isKeyImage;
    }

    /**
     * Builds a two-letter resource name from the orientation and the signs of ori[0] and ori[4],
     * which default to 1 when the header has no such array. It then draws that image at 30% size,
     * 20 pixels in from the bottom-right corner. Nothing is drawn when getPatientPosition finds no
     * letter.
     */
    public void paintAvatar(Graphics graphic, ProfileImageBox.SliceOrientation orientation) {
        Graphics2D g2 = (Graphics2D)graphic;

        ArrayList<String> imagePatientPosition = getPatientPosition();

        double[] ori = dicomHeader.getDoubles(2097207);

        BufferedImage img = null;

        if (imagePatientPosition.size() > 0) {
            int x, y;
            x = 1;
            y = 1;
            if (ori != null) {
                x = (int)ori[0];
                y = (int)ori[4];
            }
            String imgName = "";

            if (orientation.equals(ProfileImageBox.SliceOrientation.AXIAL)) {
                if (x == 1 && y == 1) {
                    imgName = "LA";
                } else {
                    if (x == -1 && y == 1) {
                        imgName = "RP";
                    } else {
                        if (x == 1 && y == -1) {
                            imgName = "RA";
                        } else {
                            if (x == -1 && y == -1) {
                                imgName = "LP";
                            }
                        }
                    }
                }
            } else if (orientation.equals(ProfileImageBox.SliceOrientation.CORONAL)) {
                if (x == 1 && y == 1) {
                    imgName = "RH";
                } else {
                    if (x == -1 && y == 1) {
                        imgName = "LH";
                    } else {
                        if (x == 1 && y == -1) {
                            imgName = "LF";
                        } else {
                            if (x == -1 && y == -1) {
                                imgName = "RF";
                            }
                        }

                    }
                }
            } else if (orientation.equals(ProfileImageBox.SliceOrientation.SAGITTAL)) {
                if (x == 1 && y == 1) {
                    imgName = "AH";
                } else {
                    if (x == -1 && y == 1) {
                        imgName = "PH";
                    } else {
                        if (x == 1 && y == -1) {
                            imgName = "AF";
                        } else {
                            if (x == -1 && y == -1) {
                                imgName = "PF";
                            }
                        }

                    }
                }
            }
            try (InputStream imgStream = OverlayController.class.getResourceAsStream("/img/" + imgName + ".png")) {
                img = ImageIO.read(imgStream);
                int margin = 20;
                float porcentagem = 0.3f;
                // A 200x200 icon on an 800x600 canvas is drawn 60x60 at 800-60-20 = 720, 600-60-20
                // = 520.
                g2.drawImage(img, Math.round(canvas.getWidth() - img.getWidth() * porcentagem) - margin, Math.round(canvas.getHeight() - img.getHeight() * porcentagem) - margin, Math.round(img.getWidth() * porcentagem), Math.round(img.getHeight() * porcentagem), null);
            } catch (IOException | IllegalArgumentException e) {
                // A tilted slice names no avatar ("/img/.png"): nothing to read, nothing drawn.
                System.err.println(orientation + " ,img: " + imgName);
                System.err.println(e);
            }
        }
    }

    /**
     * Each corner block restarts yPos: top blocks step down by 14 from y=10 and bottom blocks step
     * up from height-10. The top-left baselines are 24, 38, 52, and 66 for a key image.
     */
    public void paintHeader(Graphics graphic) {
        Graphics2D g2 = (Graphics2D)graphic;
        // The hints are set before the visibility check, so they stay on the caller's Graphics
        // even when nothing is painted.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        if (isVisible()) {
            g2.setColor(Color.white);

            int fontSize = 14;
            int lineHeight = fontSize;
            Font font = new Font("Arial", Font.PLAIN, fontSize);

            // Missing values fall back to fixed text or empty strings, so no label prints null.
            String patientName = dicomHeader.getString(1048592) == null ? "ANONYMOUS" : dicomHeader.getString(1048592);
            String patientSex = dicomHeader.getString(1048640) == null ? "O" : dicomHeader.getString(1048640);
            String patientBirth = dicomHeader.getDate(1048624) == null ? "" : DateUtils.date2string(dicomHeader.getDate(1048624));
            String patientID = dicomHeader.getString(1048608) == null ? "" : dicomHeader.getString(1048608);
            float yPos = 10;

            yPos = writeLeftToRightText(graphic, font, patientName, yPos + lineHeight);
            yPos = writeLeftToRightText(graphic, font, patientSex + "  " + patientBirth, yPos + lineHeight);
            yPos = writeLeftToRightText(graphic, font, "ID: " + patientID, yPos + lineHeight);
            if (isKeyImage()) {
                g2.setColor(Color.green);
                yPos = writeLeftToRightText(graphic, font, "Key Image", yPos + lineHeight);
                g2.setColor(Color.white);
            }

            // writeRightToLeftText skips empty text but still returns yPos, so an empty
            // institution leaves a blank slot rather than moving the lines below it up.
            String institution = dicomHeader.getString(524416) == null ? "" : dicomHeader.getString(524416);
            String studyDate = dicomHeader.getDate(524320) == null ? "" : DateUtils.date2string(dicomHeader.getDate(524320));
            String studyTime = dicomHeader.getDate(524336) == null ? "" : DateUtils.time2string(dicomHeader.getDate(524336));

            yPos = 10;
            yPos = writeRightToLeftText(graphic, font, institution, yPos + lineHeight);
            yPos = writeRightToLeftText(graphic, font, "Study Date: " + studyDate, yPos + lineHeight);
            yPos = writeRightToLeftText(graphic, font, "Study Time: " + studyTime, yPos + lineHeight);

            String windowWidth = dicomHeader.getString(2625617) == null ? "" : dicomHeader.getString(2625617);
            String windowCenter = dicomHeader.getString(2625616) == null ? "" : dicomHeader.getString(2625616);
            String kvp = dicomHeader.getString(1572960) == null ? "" : dicomHeader.getString(1572960);
            String sliceLocation = dicomHeader.getString(2101313) == null ? "" : dicomHeader.getString(2101313);
            String sliceThickness = dicomHeader.getString(1572944) == null ? "" : dicomHeader.getString(1572944);

            yPos = canvas.getHeight() - 10;
            // This block grows upward, so the slice thickness line sits lowest and the window line
            // highest.
            yPos = writeLeftToRightText(graphic, font, "Slice Thickness: " + sliceThickness + "mm", yPos - lineHeight);
            yPos = writeLeftToRightText(graphic, font, "Slice location: " + sliceLocation, yPos - lineHeight);
            yPos = writeLeftToRightText(graphic, font, "KV: " + kvp, yPos - lineHeight);
            yPos = writeLeftToRightText(graphic, font, "W:" + windowWidth + " C: " + windowCenter, yPos - lineHeight);

            String bodyPart = dicomHeader.getString(1572885) == null ? "" : dicomHeader.getString(1572885);
            String patientPosition = dicomHeader.getString(1593600) == null ? "" : dicomHeader.getString(1593600);
            String seriesNumber = dicomHeader.getString(2097169) == null ? "" : dicomHeader.getString(2097169);
            String imageNumber = dicomHeader.getString(2097171) == null ? "" : dicomHeader.getString(2097171);

            yPos = canvas.getHeight() - 10;
            yPos = writeRightToLeftText(graphic, font, "Image: " + imageNumber, yPos - lineHeight);
            yPos = writeRightToLeftText(graphic, font, "Series: " + seriesNumber, yPos - lineHeight);
            yPos = writeRightToLeftText(graphic, font, patientPosition, yPos - lineHeight);
            yPos = writeRightToLeftText(graphic, font, bodyPart, yPos - lineHeight);

            // Two letters are needed: the first goes at the left edge at mid-height, and the
            // second at mid-width, on the top edge unless it is F, which is drawn at the bottom
            // edge.
            ArrayList<String> imagePatientPosition = getPatientPosition();
            if (imagePatientPosition.size() > 1) {
                yPos = canvas.getHeight() / 2;
                g2.setColor(Color.yellow);
                font = new Font("Arial", Font.BOLD, fontSize);

                yPos = writeRightImagePatientPosition(graphic, font, imagePatientPosition.get(0), 10, yPos);
                float xPos = canvas.getWidth() / 2;

                if (!imagePatientPosition.get(1).equals("F")) {
                    xPos = writeRightImagePatientPosition(graphic, font, imagePatientPosition.get(1), xPos, 10);
                } else {
                    xPos = writeRightImagePatientPosition(graphic, font, imagePatientPosition.get(1), xPos, canvas.getHeight());
                }
            }

        }
    }

    /**
     * Only in debug mode and when visible, prints the canvas's zoom scale and zoom value at
     * baselines 114 and 128.
     */
    public void paintScale(Graphics graphic) {
        Graphics2D g2 = (Graphics2D)graphic;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        if (isVisible() && GUILog.debug()) {
            g2.setColor(Color.yellow);
            int fontSize = 14;
            int lineHeight = fontSize;
            Font font = new Font("Arial", Font.PLAIN, fontSize);

            String scaleZoom = Double.toString(canvas.getZoomScale());
            String scaleValue = Integer.toString(canvas.getZoomValue());

            float yPos = 100;

            yPos = writeLeftToRightText(graphic, font, scaleZoom, yPos + lineHeight);
            yPos = writeLeftToRightText(graphic, font, scaleValue, yPos + lineHeight);
        }
    }

    /**
     * Draws with the baseline at (xpos, ypos) and returns ypos unchanged.
     */
    private float writeRightImagePatientPosition(Graphics graphic, Font font, String text, float xpos, float ypos) {
        Graphics2D g2 = (Graphics2D)graphic;
        g2.setFont(font);
        g2.drawString(text, xpos, ypos);

        return ypos;
    }

    /**
     * Left-aligned at x=10; returns ypos unchanged, so the caller adds each line offset itself.
     */
    private float writeLeftToRightText(Graphics graphic, Font font, String text, float ypos) {
        Graphics2D g2 = (Graphics2D)graphic;
        g2.setFont(font);
        g2.drawString(text, 10, ypos);

        return ypos;
    }

    /**
     * Lays the text out right to left in the given font and places it so its measured bounds end
     * 10 pixels from the canvas's right side; 120-wide text on an 800-wide canvas starts at x=670.
     * Empty text returns early because TextLayout rejects zero-length strings.
     */
    private float writeRightToLeftText(Graphics graphic, Font font, String text, float ypos) {
        if (text.length() == 0)
            return ypos;

        Graphics2D g2 = (Graphics2D)graphic;

        AttributedString ats = new AttributedString(text);
        ats.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
        ats.addAttribute(TextAttribute.FONT, font);
        AttributedCharacterIterator iter = ats.getIterator();

        FontRenderContext frc = g2.getFontRenderContext();
        TextLayout layout = new TextLayout(iter, frc);

        double canvasWidth = canvas.getWidth();
        double textWidth = layout.getBounds().getWidth();
        layout.draw(g2, (float)(canvasWidth - textWidth - 10), ypos);

        return ypos;
    }

    /**
     * Turns the first three values of a header string array into letters by sign, with negative
     * giving R, A, F and otherwise L, P, H. It orders them by decreasing magnitude and keeps the
     * two strongest. Example: -0.9, 0.2, 0.1 gives R, P. Fewer than three entries or non-numeric
     * text throw; a missing array yields an empty list.
     */
    private ArrayList<String> getPatientPosition() {
        ArrayList<String> orientation = new ArrayList<String>();
        String[] position = dicomHeader.getStrings(2097202);

        if (position == null)
            return orientation;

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
        // Each pass takes the largest remaining magnitude and zeroes it, with ties going to X,
        // then Y, then Z; a largest value at or below the threshold ends the loop early.
        for (int i = 0; i < 3; i++) {
            if (absX > 9.999999747378752e-05 && (absX >= absY) && (absX >= absZ)) {
                orientation.add(orientationX);
                absX = 0;
            } else {
                if (absY > 9.999999747378752e-05 && (absY >= absX) && (absY >= absZ)) {
                    orientation.add(orientationY);
                    absY = 0;
                } else {
                    if (absZ > 9.999999747378752e-05 && (absZ >= absX) && (absZ >= absY)) {
                        orientation.add(orientationZ);
                        absZ = 0;
                    } else {
                        break;
                    }
                }
            }
        }

        // Only the two dominant letters are returned for display.
        if (orientation.size() == 3) {
            orientation.remove(2);
        }

        // An R or L that is not first is inserted at index 0, and the old first letter at its
        // index. With no R or L, an H or F not at index 1 is inserted there the same way.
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
        } else {
            if (orientation.contains("H") || orientation.contains("F")) {
                int i;
                if (orientation.contains("H")) {
                    i = orientation.indexOf("H");
                } else {
                    i = orientation.indexOf("F");
                }
                if (orientation.size() > 1 && i != 1) {
                    String aux = orientation.get(1);
                    orientation.add(1, orientation.get(i));
                    orientation.add(i, aux);
                }
            }
        }

        return orientation;

    }
}
