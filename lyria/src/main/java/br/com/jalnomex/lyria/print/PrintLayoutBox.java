/*
 * Wraps one captured frame as a grid cell for the print layout: a CaptureCanvas centered in a
 * panel, with buttons to remove the frame or refit it. The remove button sends a
 * "remove-current-frame" notification carrying the box itself, which the layout manager uses to
 * drop it from its list. When the panel is resized, the canvas is refitted to it with the image's
 * aspect ratio. The no-argument constructor builds a bare placeholder with an empty canvas and no
 * buttons or listeners.
 */
package br.com.jalnomex.lyria.print;

import br.com.jalnomex.lyria.viewer.canvas.CaptureCanvas;
import br.com.jalnomex.lyria.viewer.image.ImageBox;
import br.com.jalnomex.lyria.viewer.image.controller.OperationsController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.dcm4che2.data.DicomObject;

public class PrintLayoutBox extends ImageBox {

    private static final long serialVersionUID = 1L;

    private NotificationBroadcasterSupport broadcaster;

    private CaptureCanvas canvas;

    private JPanel canvasPanel;

    private JButton removeButton;
    private JButton refreshButton;

    private File imageFile;

    private boolean isSelected;

    private OperationsController operationsController;

    public PrintLayoutBox(CaptureCanvas currentFrame) {

        setLayout(new BorderLayout());
        setBackground(Color.black);
        setBorder(BorderFactory.createLineBorder(Color.gray));
        // The preferred size starts at the frame's current size.
        setPreferredSize(new Dimension(currentFrame.getWidth(), currentFrame.getHeight()));

        this.broadcaster = new NotificationBroadcasterSupport();

        canvas = currentFrame;

        operationsController = new OperationsController(canvas);
        canvas.revalidate();
        canvas.enableOverlayController(false);

        // The GridBagLayout panel centers the canvas, and this panel's resize events drive
        // componentResized.
        canvasPanel = new JPanel(new GridBagLayout());
        canvasPanel.add(canvas);
        canvasPanel.addComponentListener(this);
        add(canvasPanel, BorderLayout.CENTER);

        removeButton = new JButton(new ImageIcon(PrintLayoutBox.class.getResource("/img/close.png")));
        removeButton.setToolTipText("Remove frame");
        removeButton.addActionListener(this);

        refreshButton = new JButton(new ImageIcon(PrintLayoutBox.class.getResource("/img/clear.png")));
        refreshButton.setToolTipText("Get Image");
        refreshButton.addActionListener(this);

        // Mostra a imagem no tamanho máximo possivel
        canvas.setZoomFitToViewport(true);
        canvas.revalidate();

        JPanel buttonPanel = new JPanel();
        buttonPanel.setPreferredSize(new Dimension(16, 30));

        buttonPanel.add(removeButton);
        buttonPanel.add(refreshButton);

        add(buttonPanel, BorderLayout.EAST);

        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /**
     * Placeholder for an empty cell: it has no buttons, no resize or mouse listeners and no image
     * file.
     */
    public PrintLayoutBox() {

        setLayout(new BorderLayout());
        setBackground(Color.black);
        setBorder(BorderFactory.createLineBorder(Color.gray));

        this.broadcaster = new NotificationBroadcasterSupport();

        canvas = new CaptureCanvas();

        canvasPanel = new JPanel(new BorderLayout());
        canvasPanel.add(canvas, BorderLayout.CENTER);

        add(canvasPanel, BorderLayout.CENTER);
    }

    @Override
    public Notification createNotification(String message) {
        Notification notification = new Notification("image#box", this, System.currentTimeMillis(), message);
        // The box itself is the user data, so a receiver can cast getUserData back to
        // PrintLayoutBox to tell which box sent it.
        notification.setUserData(this);
        return notification;

    }

    @Override
    public void handleRemoveImageBoxAction() {
        Notification n = createNotification("remove-current-frame");
        this.sendNotification(n);
    }

    public void actionPerformed(ActionEvent e) {

        // Refresh refits the canvas to its viewport; remove sends the removal notification.
        if (e.getSource().equals(refreshButton)) {
            canvas.setZoomFitToViewport(true);
            canvas.revalidate();
        } else {

            if (e.getSource().equals(this.removeButton)) {
                handleRemoveImageBoxAction();
            }
            
        }

    }

    public BufferedImage getImage() {
        return canvas.getImage();
    }

    public DicomObject getDicomHeader() {
        return canvas.getDicomHeader();
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public File getImageFile() {
        return imageFile;
    }

    public void componentResized(ComponentEvent e) {

        // Fits the canvas into the panel with the image's aspect ratio, or as a square if there is
        // no image. Example: a 400x300 panel (ratio 1.33) with a 512x512 image keeps height 300
        // and sets width 300, giving a 295x295 canvas after the 5-pixel inset.
        double panelRatio = (double) this.canvasPanel.getWidth() / (double) this.canvasPanel.getHeight();
        double canvasRatio = 1;

        if (this.canvas.getImage() != null) {
            canvasRatio = (double) this.canvas.getImage().getWidth() / (double) this.canvas.getImage().getHeight();
        }

        int newWidth = this.canvasPanel.getWidth();
        int newHeight = this.canvasPanel.getHeight();

        if (panelRatio < canvasRatio) {
            newHeight = (int) (this.canvasPanel.getWidth() / canvasRatio);
        } else {
            newWidth = (int) (this.canvasPanel.getHeight() * canvasRatio);
        }

        // Resizes only when the zoom scale is exactly 1.0; a zoomed canvas keeps its size.
        if (this.canvas.getZoomScale() == 1.0) {
            this.canvas.setDimension(new Dimension(newWidth - 5, newHeight - 5));
            this.canvas.revalidate();
        }

    }

}
