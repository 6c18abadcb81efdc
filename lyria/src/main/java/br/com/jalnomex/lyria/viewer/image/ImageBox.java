package br.com.jalnomex.lyria.viewer.image;

import br.com.sellefen.lyria.dvd.GUIDicomHeader;
import br.com.sellefen.lyria.dvd.GUIMessageDlg;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.utils.GUIUtils;
import br.com.jalnomex.lyria.utils.ThreadUtils;
import br.com.jalnomex.lyria.viewer.canvas.CaptureCanvas;
import br.com.jalnomex.lyria.viewer.image.controller.ToolsController;
import br.com.jalnomex.utils.ColorMapping;
import br.com.jalnomex.utils.ColorMappingInterface;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.logging.Level;

import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.management.Notification;
import javax.swing.JButton;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.imageioimpl.plugins.dcm.DicomImageReaderSpi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gerencia as notificacoes dos componentes do box da imagem
 */
public class ImageBox extends AbstractImageBox implements ActionListener,
  ChangeListener, MouseListener, MouseMotionListener, MouseWheelListener {

  private static Logger log = LoggerFactory.getLogger(ImageBox.class);

  private static final long serialVersionUID = 1L;
  /**
   * Contem o controlador e a opcao de cada operacao aplicada
   */
  protected Vector<String> operations;
  /**
   * Contem os caminhos para os arquivos DICOMs
   */
  protected Vector<File> files;
  /**
   * Vetor de imagens chave
   */
  private Vector<CaptureCanvas> keyImages;
  /**
   * Slider de exibicao
   */
  protected JSlider slider;
  private ImageReader multiframeReader;
  /**
   * Botao para chamar a a janela de imagens chave
   */
  private JButton keyButton;
  /**
   * Botao para chamar o Dicom Header
   */
  private JButton headerButton;
  /**
   * Play button
   */
  protected JButton playButton;
  /**
   * Pause button
   */
  protected JButton pauseButton;
  /**
   * Stop button
   */
  protected JButton stopButton;
  /**
   * Header DICOM
   */
  protected DicomObject dicomHeader;
  private DicomObject anonymousHeader;
  /**
   * Flag para saber quando o ImageBox está carregando os arquivos
   */
  protected boolean isLoadingFiles;
  /**
   * Flag soh para saber se estah no modo cineloop
   */
  protected boolean isCineMode;
  /**
   * Flag soh para saber se identificar drag & drop
   */
  protected boolean isDragging;
  /**
   * Flag soh para saber se estah no modo windowlevel
   */
  private boolean isWindowing;
  /**
   * Mapeamento de cores usado no modo windowlevel
   */
  private ColorMappingInterface isWindowingColor;
  /**
   * Flag para identificar que o arquivo aberto eh multiframe
   */
  protected boolean isMultiframe;
  /**
   * Flag para identificar multiframe loop mode
   */
  protected volatile boolean isMultiframeLooping;
  /**
   * Flag para identificar multiframe looping paused
   */
  protected volatile boolean isMultiframeLoopingPaused;
  /**
   * Number of frames in the array of files if the instance is multiframe
   */
  protected int numberOfFrames;
  /**
   * Current frame locally stored. This is different from the global slider's value
   */
  protected int currentFrame;
  /**
   * Valor atual do slider
   */
  protected int sliderValue;
  /**
   * Valor para a troca de arquivos na imagem através do mouse
   */
  private int mouseIterator;
  /**
   * Posicao do mouse na vertical
   */
  private int mouseYPos;
  /**
   * Diferenca em X
   */
  private int xDiff;
  /**
   * Diferenca em Y
   */
  private int yDiff;
  /**
   * Resolucao da imagem atual
   */
  protected int resolution = 1;
  /**
   * Numero de linhas da imagem atual
   */
  protected int rows;
  /**
   * Numero de colunas da imagem atual
   */
  protected int cols;

  /**
   * Construtor da classe
   */
  public ImageBox() {
    this.operations = new Vector<String>(1, 1);
    this.files = new Vector<File>(1, 1);
    this.keyImages = new Vector<CaptureCanvas>();
    this.dicomHeader = null;
    this.anonymousHeader = null;
    this.isCineMode = true;
    this.isDragging = false;
    this.isLoadingFiles = false;
    this.isWindowing = false;
    this.isWindowingColor = ColorMapping.ORIGINAL;
    this.isMultiframe = false;
    this.mouseIterator = 0;
    this.mouseYPos = 0;

    this.slider = new JSlider(JSlider.VERTICAL);
    this.slider.setInverted(true);
    this.slider.setValue(0);
    // A box without files has nothing past slice 0; addFile widens the range.
    this.slider.setMaximum(0);
    this.slider.addChangeListener(this);
    this.multiframeReader = null;

    this.keyButton = GUIUtils.createNewJButton("", 16, 16, "/img/key.png", LyriaLanguage.getString("lyria.viewer.image.ImageBox.btnKey"), null, this);
    this.headerButton = GUIUtils.createNewJButton("", 16, 16, "/img/log.png", LyriaLanguage.getString("lyria.viewer.image.ImageBox.btnHeader"), null, this);
    this.playButton = GUIUtils.createNewJButton("", 16, 16, "/img/multiframe-play.png", "Play", null, this);
    this.pauseButton = GUIUtils.createNewJButton("", 16, 16, "/img/multiframe-pause.png", "Pause", null, this);
    this.stopButton = GUIUtils.createNewJButton("", 16, 16, "/img/multiframe-stop.png", "Stop", null, this);
    this.playButton.setName("multiframe-button");
    this.playButton.setEnabled(false);
    this.pauseButton.setName("multiframe-button");
    this.pauseButton.setEnabled(false);
    this.stopButton.setName("multiframe-button");
    this.stopButton.setEnabled(false);

    getButtonsPanel().add(this.keyButton);
    getButtonsPanel().add(this.headerButton);
    getButtonsPanel().add(this.playButton);
    getButtonsPanel().add(this.pauseButton);
    getButtonsPanel().add(this.stopButton);
    getButtonsPanel().add(this.slider);
    enableButtons(false);

    getCanvasPanel().addMouseListener(this);
    getCanvasPanel().addMouseMotionListener(this);
    getCanvasPanel().addMouseWheelListener(this);
  }

  @Override
  public Notification createNotification(String message) {
    Notification notification = new Notification("image#box", this, System.currentTimeMillis(), message);
    // The box travels as user data, so listeners can tell which box sent "remove-box" or
    // "select-box".
    notification.setUserData(this);
    return notification;
  }

  @Override
  public void handleRemoveImageBoxAction() {
    Notification n = createNotification("remove-box");
    sendNotification(n);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    super.actionPerformed(e);
    if (e.getSource().equals(keyButton)) {
      addKeyImage();
    }
    if (e.getSource().equals(headerButton)) {
      // The dialog receives the canvas header, which carries the anonymised fields when an
      // anonymous header is set.
      GUIDicomHeader header = new GUIDicomHeader(getCanvas().getDicomHeader());
    }
    if (e.getSource().equals(playButton)) {
      startLoopMode();
    }
    if (e.getSource().equals(pauseButton)) {
      pauseLoopMode();
    }
    if (e.getSource().equals(stopButton)) {
      stopLoopMode();
    }
  }

  @Override
  public void stateChanged(ChangeEvent e) {
    // Slider
    if (e.getSource().equals(this.slider)) {

      // Skip events when still loading files. This prevents a "showImage(...)"
      // from being called before the corresponding file in "files" gets loaded.
      if (this.isLoadingFiles)
        return;

      sliderValue = this.slider.getValue();
      this.showImage(sliderValue);
    }

    // Processa as operações do vetor
    for (int i = 0; i < operations.size(); i++) {
      // Each entry is "controller:option", for example "8:11" or "7:<filter>". All entries are
      // replayed in insertion order after every slide, so the tools and filters stay applied to
      // the newly shown image.
      String[] array = this.operations.get(i).split(":");
      int controller = Integer.parseInt(array[0]);
      int option = Integer.parseInt(array[1]);
      getCanvas().replayOperation(controller, option);
    }
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    setSelected(true);
    Notification n = createNotification("select-box");
    sendNotification(n);
  }

  @Override
  public void mouseEntered(MouseEvent e) {
  }

  @Override
  public void mouseExited(MouseEvent e) {
  }

  @Override
  public void mouseReleased(MouseEvent e) {

    // Quando soltar o middle mouse, desativa o modo drag & drop
    if (SwingUtilities.isMiddleMouseButton(e)) {
      setDragging(false);
    }
  }

  @Override
  public void mousePressed(MouseEvent e) {

    // Quando for pressionado o middle mouse, ativa o modo drag & drop
    if (SwingUtilities.isMiddleMouseButton(e)) {
      disableControllers();
      setDragging(true);
    }

    // Configura a sacada da imagem para começar a movimentação
    if (isDragging) {
      // Start point for drag-scroll, used as the reference offset in dragScroll.
      xDiff = e.getX();
      yDiff = e.getY();
    } else {
      // Start point for slide-by-drag: the slider position and mouse Y at the moment of the press.
      mouseYPos = e.getY();
      mouseIterator = this.slider.getValue();
    }
  }

  @Override
  public void mouseMoved(MouseEvent e) {
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    // Left drag moves through files only in cine mode. Tools that clear isCineMode take over the
    // drag instead.
    if (!isCineMode && !isDragging) {
      return;
    }

    // Arrasta a imagem
    if (isDragging) {
      dragScroll(e);

      // Movimenta os arquivos
    } else {
      toSlide(e);
    }
  }

  /**
   * Metodo para aplicar o zoom da imagem
   */
  public void setZoom(double scale) {
    canvas.setZoomScale(scale);
    canvas.repaint();
    // The canvas size follows image size times scale: 512 px at 1.25 gives 640 px.
    double w = (canvas.getImage().getWidth() * scale);
    double h = (canvas.getImage().getHeight() * scale);
    Dimension d = new Dimension((int) w, (int) h);
    canvas.setDimension(d);
    canvas.revalidate();
  }

  @Override
  public void mouseWheelMoved(MouseWheelEvent e) {

    // Aciona o zoom in/zoom out na imagem caso a tecla control esteja precionada
    if (e.isControlDown()) {
      if (getCanvas().getImage() == null) {
        return; // an empty box has no image to zoom
      }
      int notches = e.getWheelRotation();
      if (notches < 0) {
        // ToolsController.scale is static, so zooming any box changes the shared scale. Rotation
        // away from the user (negative) zooms in.
        ToolsController.scale += ToolsController.deltaScale;
        setZoom(ToolsController.scale);
      } else {
        if (ToolsController.scale - ToolsController.deltaScale <= 0) {
          return;
        }
        ToolsController.scale -= ToolsController.deltaScale;
        setZoom(ToolsController.scale);
      }

      // Faz a movimentação do Slider
    } else {
      int r = e.getWheelRotation();
      int v = slider.getValue();
      if (r > 0) {
        // Moves one file per wheel event, and stops at the slider bounds instead of wrapping.
        if (v + 1 > this.slider.getMaximum()) {
          return;
        } else {
          this.slider.setValue(v + 1);
          sliderValue = slider.getValue();
        }
      } else {
        if (v - 1 < this.slider.getMinimum()) {
          return;
        } else {
          this.slider.setValue(v - 1);
          sliderValue = slider.getValue();
        }
      }
    }
  }

  public void enableKeyImageButton(boolean enabled) {
    this.keyButton.setEnabled(enabled);
  }

  public void setImageSize(int size) { /* UNSUPPORTED OPERATION */ }

  /**
   * Ordena os arquivos pela posicao da imagem ou, na falta dela, pelo numero da instancia
   */
  public void reorderFiles() {

    // Executa o comparator
    Collections.sort(this.files, new Comparator<File>() {
      @Override
      public int compare(File o1, File o2) {
        if (o1.exists() && o2.exists()) {
          try {
            DicomObject dcm1 = DicomUtils.getDicomObject(o1);
            DicomObject dcm2 = DicomUtils.getDicomObject(o2);
            try {
              // Sorts by the third component (z) of ImagePositionPatient. If the tag is missing or
              // too short, the exception falls through to InstanceNumber ordering.
              return new Double(dcm1.getDoubles(Tag.ImagePositionPatient)[2]).compareTo(dcm2.getDoubles(Tag.ImagePositionPatient)[2]);
            } catch (Exception ex) {
              return new Integer(dcm1.getInt(Tag.InstanceNumber)).compareTo(dcm2.getInt(Tag.InstanceNumber));
            }
          } catch (IOException e) {
            log.warn("Could not read DICOM header while ordering files", e);
          } catch (Exception e) {
            log.warn("Could not compare DICOM files while ordering", e);
          }
        }

        // A missing file sorts after an existing one. Every other case, including unreadable
        // headers or both files missing, returns 0.
        if (!o1.exists() && o2.exists()) {
          return 1;
        }
        if (o1.exists() && !o2.exists()) {
          return -1;
        }

        return 0;
      }
    });
  }

  /**
   * Metodo para carregar um unico arquivo
   */
  public void addFile(File file) {
    this.isLoadingFiles = true;
    try {
      // Only the first file's header is kept here. It is read up to PixelData, so the pixels are
      // not loaded.
      if (this.dicomHeader == null) {
        this.dicomHeader = DicomUtils.getDicomObject(file, Tag.PixelData);
      }

      this.files.add(file);
      this.slider.setMinimum(0);
      // The range is 0..size-1; with 3 files it is 0..2. A file whose header fails to read is
      // logged and not added.
      this.slider.setMaximum(this.files.size() - 1);
    } catch (IOException ex) {
      java.util.logging.Logger.getLogger(ImageBox.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Mostra a imagem contida no arquivo do index
   */
  public void showImage(int index) {

    // Reset multiframe variables
    playButton.setEnabled(false);
    pauseButton.setEnabled(false);
    stopButton.setEnabled(false);
    // Clearing isMultiframeLooping ends a running loop thread.
    this.isMultiframe = false;
    this.isMultiframeLooping = false;
    this.isMultiframeLoopingPaused = false;
    this.numberOfFrames = 0;
    this.currentFrame = 0;

    this.isLoadingFiles = true;
    BufferedImage image = null;
    boolean validImage = false;

    try {
      File dicomFile = this.files.get(index);
      // The header is re-read from the file for every image. The anonymous fields must therefore
      // be reapplied each time, before the canvas receives the header.
      this.dicomHeader = DicomUtils.getDicomObject(this.files.get(index), Tag.PixelData);
      checkAnonymousHeader();
      getCanvas().setDicomHeader(this.dicomHeader);
      getCanvas().setKeyImage(checkKeyImage());
      getCanvas().updateOverlay();
      getCanvas().initializePopupMenu();

      if (DicomUtils.isMultiframe(dicomFile)) {
        playButton.setEnabled(true);
        pauseButton.setEnabled(false);
        stopButton.setEnabled(false);
        handleMultiframeInstance(dicomFile);
      }

      // Resolution
      // Configura a resolucao da imagem para ser exibida na captura
      canvas.setResolution(resolution);
      rows = dicomHeader.getInt(Tag.Rows);
      cols = dicomHeader.getInt(Tag.Columns);
      // The buffer is scaled by resolution. For example, 512x512 at resolution 2 gives 1024x1024.
      image = new BufferedImage(cols * resolution, rows * resolution, BufferedImage.TYPE_BYTE_GRAY);
      float c = getCanvas().getCurrentWindowCenterWidth()[0];
      float w = getCanvas().getCurrentWindowCenterWidth()[1];
      image.getGraphics().drawImage(DicomUtils.getPixelDataAsBufferedImage(dicomFile, c, w), 0, 0, cols * resolution, rows * resolution, null);
      validImage = true;
    } catch (Exception e) {
      e.printStackTrace();

      // cols and rows keep the previous image's size, so the LOADING placeholder matches it. They
      // fall back to 1x1 only when no image was ever read. The 256x256 fill is clipped to the
      // buffer.
      if (cols == 0 || rows == 0) {
        cols = 1;
        rows = 1;
      }

      image = new BufferedImage(cols * resolution, rows * resolution, BufferedImage.TYPE_BYTE_GRAY);

      Graphics2D g = (Graphics2D) image.getGraphics();
      g.setColor(Color.black);
      g.setFont(new Font("Arial", Font.BOLD, 14));
      g.fillRect(0, 0, 256, 256);

      g.setColor(Color.white);
      g.drawString("LOADING", 10, 30);
    }
    this.isLoadingFiles = false;

    getCanvas().setImage(image);
    getCanvas().setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
    getCanvas().setMaximumSize(new Dimension(image.getWidth(), image.getHeight()));
    try {
      // Spacing shrinks with resolution: 0.5 mm at resolution 2 becomes 0.25 mm per buffer pixel.
      // A missing PixelSpacing tag is ignored.
      if (dicomHeader != null)
        getCanvas().setImagePixelSpacing(new double[]{dicomHeader.getDoubles(Tag.PixelSpacing)[0] / resolution, dicomHeader.getDoubles(Tag.PixelSpacing)[1] / resolution});
    } catch (NullPointerException ex) {
    }
    getCanvas().repaint();
    enableButtons(true);

    // Check windowing
    if (validImage) {
      // showImage replaces the canvas image, so an active window/level or a non-original colour
      // mapping is applied again. This only happens when the image decoded.
      if (this.isWindowing || !this.isWindowingColor.equals(ColorMapping.ORIGINAL)) {
        enableWindowLevelController(this.isWindowingColor);
      }
    }
  }

  /**
   * Retorna o arquivo da posicao indicada
   *
   * @param index
   * @return
   */
  public File getFile(int index) {
    return this.files.get(index);
  }

  /**
   * Retorna o numero de arquivos abertos
   *
   * @return
   */
  public int fileCount() {
    return this.files.size();
  }

  /**
   * @param index
   */
  public void showMultiframeImage(int index) {
    try {
      BufferedImage image = null;
      try {
        // A frame that cannot be read is replaced by a 256x256 "NO PIXEL DATA" placeholder instead
        // of aborting.
        image = this.multiframeReader.read(index);
      } catch (Exception e) {
        image = new BufferedImage(256, 256, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = (Graphics2D) image.getGraphics();
        g.setColor(Color.black);
        g.setFont(new Font("Arial", Font.BOLD, 14));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.white);
        g.drawString("NO PIXEL DATA", 10, 30);
      }

      getCanvas().setImage(image);
      getCanvas().setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
      getCanvas().repaint();
      enableButtons(true);
    } catch (Exception e) {
      log.error("Error showing multiframe image", e);
    }
  }

  /**
   * Metodo para redimensionar a imagem de acordo com e viewport
   */
  @Override
  public void fitToViewport() {
    getCanvas().setZoomFitToViewport(true);
    componentResized(null);
  }

  @Override
  public void disableControllers() {
    if (getCanvas() != null) {
      getCanvas().disableControllers();
    }

    this.isCineMode = true;
    this.isDragging = false;
    this.isWindowing = false;
    // Removing the listeners before adding them keeps this box registered exactly once, however
    // often controllers are disabled.
    getCanvasPanel().removeMouseListener(this);
    getCanvasPanel().removeMouseMotionListener(this);
    getCanvasPanel().addMouseListener(this);
    getCanvasPanel().addMouseMotionListener(this);
  }

  @Override
  public void enableInkController(int mode, Color color, int thickness) {
    this.isCineMode = false;
    getCanvas().enableController(0, mode, color, thickness);
  }

  @Override
  public void enableTextController(int mode) {
    this.isCineMode = false;
    getCanvas().enableController(1, mode);
  }

  @Override
  public void enableMensurationController(int mode, int measureType) {
    this.isCineMode = false;
    getCanvas().enableController(3, mode, measureType);
  }

  @Override
  public void enableAnnotationBlockController(int mode) {
    this.isCineMode = false;
    getCanvas().enableBlockController(4, mode);
  }

  @Override
  public void enableMagnifierController() {
    this.isCineMode = false;
    getCanvas().enableController(6);
  }

  @Override
  public void enableOverlayController(boolean enabled) {
    getCanvas().enableOverlayController(enabled);
  }

  @Override
  public void enableToolsController(int operation) {

    // Check if the image format accepts the grayscaleSelect option
    if (operation == 11) {
      int components = getCanvas().getImage().getColorModel().getComponentSize().length;
      if (components == 3) {
        GUIMessageDlg.showInformationMessage(null, LyriaLanguage.getString("lyria.viewer.image.ImageBox.messageDialog.notGray"));
        return;
      }
    }

    getCanvas().enableController(8, operation);
    String op = "8:" + operation;
    operations.add(op);
    // Tools and filters are recorded for replay and leave cine mode on. Zoom (line 658) uses the
    // same controller 8 but is not recorded, and it turns cine mode off.
    this.isCineMode = true;
  }

  @Override
  public void enableZoomController(int operation) {
    getCanvas().enableController(8, operation);
    this.isCineMode = false;
  }

  @Override
  public void enableFiltersController(int filter) {
    getCanvas().enableController(7, filter);
    String op = "7:" + filter;
    operations.add(op);
    this.isCineMode = true;
  }

  @Override
  public void enableWindowLevelController(ColorMappingInterface colorMapping) {
    this.isCineMode = false;
    this.isWindowing = true;
    this.isWindowingColor = colorMapping;
    try {

      // Check if the image format accepts the windowing tool
      int components = getCanvas().getImage().getColorModel().getComponentSize().length;
      if (components == 3) {
        GUIMessageDlg.showInformationMessage(null, LyriaLanguage.getString("lyria.viewer.image.ImageBox.messageDialog.notGray"));
        return;
      }

      // sliderValue picks the file, so every slider change elsewhere also updates sliderValue. The
      // flags above are set before the colour check, so a later showImage will try window/level
      // again.
      File file = this.files.get(this.sliderValue);
      getCanvas().enableWindowLevelController(new FileImageInputStream(file), colorMapping);
    } catch (Exception e) {
      log.warn("Window/Level not initialized. Series[" + getSeriesInstanceUID() + "].");
    }
  }

  @Override
  public void resetImage() {
    this.isCineMode = true;
    this.isWindowing = false;
    this.isWindowingColor = ColorMapping.ORIGINAL;
    // The replay list is cleared before the image is reloaded, so no operation is re-applied.
    operations.clear();
    getCanvas().setZoomFitToViewport(true);
    getCanvas().restore();

    // Recarrega a imagem atual antes do repaint
    if (this.files.size() > 0) {
      showImage(this.sliderValue);
    }

    this.repaint();
    componentResized(null);
  }

  @Override
  public void setDragging(boolean enabled) {
    // Dragging and cine mode are mutually exclusive.
    this.isCineMode = !enabled;
    this.isDragging = enabled;
    getCanvas().setCursor(enabled ? new Cursor(Cursor.MOVE_CURSOR) : new Cursor(Cursor.DEFAULT_CURSOR));
  }

  @Override
  public void undoOperation() {
    if (!operations.isEmpty()) {
      // Drops the last operation, reloads the clean image, then replays the remaining ones in
      // order. Entries without ":" are replayed as a bare controller id.
      operations.remove(operations.size() - 1);
      showImage(this.slider.getValue());
      repaint();

      // Processa as operações do vetor
      for (int i = 0; i < operations.size(); i++) {
        if (operations.get(i).contains(":")) {
          String[] array = operations.get(i).split(":");
          int controller = Integer.parseInt(array[0]);
          int option = Integer.parseInt(array[1]);
          getCanvas().replayOperation(controller, option);
        } else {
          int controller = Integer.parseInt(operations.get(i));
          getCanvas().enableController(controller);
        }
      }
    }
  }

  /**
   * Retorna o header da imagem carregada
   *
   * @return
   */
  public DicomObject getDicomHeader() {
    return this.dicomHeader;
  }

  /**
   * Adds and anonymous header to display the anonymized data on the ImageBox
   *
   * @param header The anonymous header
   */
  public void setAnonymousHeader(DicomObject header) {
    this.anonymousHeader = header;
  }

  /**
   * Check if there is an anonymous header to display on the canvas
   */
  private void checkAnonymousHeader() {
    // These fields are overwritten in the header read from the file, so the overlay and the header
    // dialog show the anonymised values.
    if (this.anonymousHeader != null) {
      this.dicomHeader.putString(Tag.PatientName, null, this.anonymousHeader.getString(Tag.PatientName));
      this.dicomHeader.putString(Tag.PatientID, null, this.anonymousHeader.getString(Tag.PatientID));
      this.dicomHeader.putString(Tag.IssuerOfPatientID, null, this.anonymousHeader.getString(Tag.IssuerOfPatientID));
      this.dicomHeader.putString(Tag.StudyDescription, null, this.anonymousHeader.getString(Tag.StudyDescription));
      this.dicomHeader.putString(Tag.AccessionNumber, null, this.anonymousHeader.getString(Tag.AccessionNumber));
      this.dicomHeader.putString(Tag.ReferringPhysicianName, null, this.anonymousHeader.getString(Tag.ReferringPhysicianName));
      this.dicomHeader.putString(Tag.SeriesDescription, null, this.anonymousHeader.getString(Tag.SeriesDescription));
      this.dicomHeader.putString(Tag.InstitutionName, null, this.anonymousHeader.getString(Tag.InstitutionName));
      this.dicomHeader.putString(Tag.StationName, null, this.anonymousHeader.getString(Tag.StationName));
    }
  }

  /**
   * Metodo para a sacada aparecer a imagem inteira atraves do arrasto da tela
   */
  public void dragScroll(MouseEvent e) {
    JViewport jv = getCanvasScrollPane().getViewport();
    Point p = jv.getViewPosition();
    // The offset is measured from the point stored in mousePressed. An axis whose new position
    // falls outside (0, canvas size minus box size) keeps its old value.
    int newX = p.x - (e.getX() - xDiff);
    int newY = p.y - (e.getY() - yDiff);

    if (newX <= 0 || newX >= canvas.getWidth() - getWidth()) {
      newX = p.x;
    }
    if (newY <= 0 || newY >= canvas.getHeight() - getHeight()) {
      newY = p.y;
    }

    jv.setViewPosition(new Point(newX, newY));
    getCanvasScrollPane().repaint();
  }

  /**
   * Metodo para passar todos os arquivos abertos a partir da vertical do mouse
   */
  public void toSlide(MouseEvent e) {

    // Percorre os arquivos para tras
    if (e.getY() < this.mouseYPos) {
      // Each drag event moves exactly one file, whatever the pixel distance: upward goes back, any
      // other movement goes forward. The index is clamped to [0, files.size() - 1].
      this.mouseIterator--;
      this.mouseYPos = e.getY();
      if (this.mouseIterator < 0) {
        this.mouseIterator = 0;
      } else {
        this.slider.setValue(this.mouseIterator);
        sliderValue = slider.getValue();
      }

    } // Percorre os arquivos para a frente
    else {
      this.mouseIterator++;
      this.mouseYPos = e.getY();
      if (this.mouseIterator >= this.files.size()) {
        this.mouseIterator = this.files.size() - 1;
      } else {
        this.slider.setValue(this.mouseIterator);
        sliderValue = slider.getValue();
      }
    }
  }

  /**
   * Metodo para retornar o vetor de imagens chaves
   *
   * @return
   */
  public Vector<CaptureCanvas> getKeyImages() {
    return this.keyImages;
  }

  /**
   * Metodo para remover a imagem chave do vetor
   *
   * @param removedCanvas
   */
  public void removeKeyImage(CaptureCanvas removedCanvas) {
    keyImages.remove(removedCanvas);
  }

  /**
   * Metodo para criar a imagem chave
   */
  public void addKeyImage() {
    try {
      BufferedImage keyImage = getCanvas().getModifiedBufferedImage();   // Image
      String sopInstanceUID = getCanvas().getDicomHeader().getString(Tag.SOPInstanceUID); // SOP Instance UID
      String studyUID = getCanvas().getDicomHeader().getString(Tag.StudyInstanceUID); // Study UID
      byte[] pixelData = DicomUtils.toByteArray(keyImage);
      // A canvas of its own keeps the captured image and header for the key-image window.
      CaptureCanvas keyCanvas = new CaptureCanvas();
      keyCanvas.setImage(keyImage);
      keyCanvas.setDicomHeader(getCanvas().getDicomHeader());
      keyImages.add(keyCanvas);

      // Marks the current canvas as a key image and refreshes the overlay. Any failure is shown to
      // the user together with its message.
      getCanvas().setKeyImage(true);
      getCanvas().updateOverlay();
    } catch (Exception e) {
      GUIMessageDlg.showErrorMessage(null, LyriaLanguage.getString("lyria.viewer.image.ImageBox.messageDialog.keyImageError") + "\n" + e.getMessage());
      log.error("Key image error", e);
    }
  }

  /**
   * Indicates whether this image is a key image; always false
   */
  private boolean checkKeyImage() {
    // Because this returns false, every newly shown image starts without the key-image mark.
    return false;
  }

  private void handleMultiframeInstance(File dicomFile) throws IOException {
    this.isMultiframe = true;
    // The reader keeps the file stream as input, so showMultiframeImage can read frames by index.
    // getNumImages(true) allows the reader to scan the file to count frames.
    if (this.multiframeReader != null) {
      Object oldInput = this.multiframeReader.getInput();
      this.multiframeReader.dispose();
      if (oldInput instanceof FileImageInputStream) {
        ((FileImageInputStream) oldInput).close();
      }
    }
    this.multiframeReader = new DicomImageReaderSpi().createReaderInstance();
    FileImageInputStream input = new FileImageInputStream(dicomFile);
    this.multiframeReader.setInput(input);
    this.numberOfFrames = this.multiframeReader.getNumImages(true);
  }

  private void startLoopMode() {
    if (!this.isMultiframe) {
      return;
    }

    playButton.setEnabled(false);
    pauseButton.setEnabled(true);
    stopButton.setEnabled(true);
    isMultiframeLooping = true;
    isMultiframeLoopingPaused = false;
    final ImageReader reader = this.multiframeReader;
    (new Thread(new Runnable() {

      @Override
      public void run() {
        // The frame is incremented before it is drawn, so playback starts at frame 1 and wraps to
        // 0 at numberOfFrames. With 10 frames the order is 1..9, 0, 1... and each frame lasts 60
        // ms. While paused, the frame does not advance.
        while (ImageBox.this.isMultiframeLooping) {
          if (ImageBox.this.isMultiframeLoopingPaused) {
            ThreadUtils.sleep(60);
            continue;
          }
          ImageBox.this.currentFrame++;
          if (ImageBox.this.currentFrame == ImageBox.this.numberOfFrames) {
            ImageBox.this.currentFrame = 0;
          }
          showMultiframeImage(ImageBox.this.currentFrame);
          ThreadUtils.sleep(60);
        }
        // After stop, the thread shows frame 0 once and exits; after a slide change showImage has
        // already shown the new file, which keeps its own reader.
        ImageBox.this.currentFrame = 0;
        if (ImageBox.this.isMultiframe && reader == ImageBox.this.multiframeReader)
          showMultiframeImage(ImageBox.this.currentFrame);
        ThreadUtils.sleep(60);
      }
    })).start();
  }

  private void pauseLoopMode() {
    // Toggles the pause flag, so a second press resumes playback.
    this.isMultiframeLoopingPaused = !isMultiframeLoopingPaused;
  }

  private void stopLoopMode() {
    // The flag is toggled rather than set. The buttons are reset so that only Play is enabled.
    this.isMultiframeLooping = !isMultiframeLooping;
    playButton.setEnabled(true);
    pauseButton.setEnabled(false);
    stopButton.setEnabled(false);
  }
}
