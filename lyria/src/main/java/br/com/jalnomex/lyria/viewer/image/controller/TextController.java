package br.com.jalnomex.lyria.viewer.image.controller;

import br.com.sellefen.lyria.dvd.GUIViewer;
import br.com.jalnomex.lyria.utils.ShapeUtils;
import br.com.jalnomex.lyria.viewer.canvas.DocumentCanvas;
import br.com.jalnomex.lyria.viewer.image.annotation.Text;
import br.com.jalnomex.lyria.viewer.image.annotation.TextAnnotation;
import br.com.jalnomex.utils.SerializableUtil;
import br.com.jalnomex.utils.UserDataUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class TextController
{
	public static final int	INSERT_MODE	= 0;
	public static final int	ERASE_MODE	= 1;
	public static final int	MODIFY_MODE	= 2;
	private int				operationMode;

	private TextAnnotation	textAnnotation;
	private Text			text;

	private String			fontType;
	private int				fontStyle;
	private int				fontSize;
	private Color			color;

	private Point			firstPoint;
	private Rectangle		lastRect;

	private DocumentCanvas		canvas;
	private boolean			capture		= false;
	private int				cursorPosition			= 0;

	private MouseListener		mouseListener;
	private MouseMotionListener	mouseMotionListener;
	private KeyListener			keyListener;
	private String				sopInstance;
	private DicomObject		dicomHeader;

	/**
	 * Creates only an empty annotation. It has no canvas, registers no listeners and loads
	 * nothing.
	 */
	public TextController()
	{
		textAnnotation = new TextAnnotation();
	}

	public TextController(DocumentCanvas canvas)
	{
		this.canvas = canvas;
		textAnnotation = new TextAnnotation();

		initializeListeners();
		load();
	}

	/**
	 * Carrega as anotações de texto do documento atual
	 */
	public void load()
	{
		// Keeps the current annotation when nothing is stored under "text".
		Object text = SerializableUtil.findObject("text");
		if (text != null)
		{
			this.textAnnotation = (TextAnnotation) text;
		}
		// Stored at once, so every box of the layout shares one collection.
		write();

		Iterator<Text> iterator = textAnnotation.iterator();
		while (iterator.hasNext())
		{
			Text textV = iterator.next();
			// User ids must be numeric, or parseInt throws. Each author is registered so
			// paintTexts can look up their color.
			int userId = Integer.parseInt(textV.getUserId());

			UserDataUtils.addUser(userId);
		}
	}

	/**
	 * Salva as modificaçõs realizadas
	 */
	public void write()
	{
		// Stored under the same "text" key that load reads.
		SerializableUtil.putObject("text", textAnnotation);
	}

	/**
	 * Inicialize os listener para captura de eventos do mouse
	 */
	private void initializeListeners()
	{
		mouseListener = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (e.getButton() == MouseEvent.BUTTON1)
				{
					// While a text is being edited, a left click finishes it instead of starting a
					// new one.
					if (!capture)
					{
						switch (operationMode)
						{
							case INSERT_MODE:
							{
								startTextBox(e.getX(), e.getY());
								break;
							}
							case ERASE_MODE:
							{
								eraseText(e.getX(), e.getY());
								break;
							}
							case MODIFY_MODE:
							{
								modifyText(e.getX(), e.getY());
								break;
							}
						}
					}
					else
					{
						finishText();
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				switch (operationMode)
				{
					case INSERT_MODE:
					{
						// finishTextBox does nothing unless capture is set.
						finishTextBox(e.getX(), e.getY());
						break;
					}
				}
			}
		};
		mouseMotionListener = new MouseMotionAdapter()
		{
			@Override
			public void mouseDragged(MouseEvent e)
			{
				if (!capture)
				{
					switch (operationMode)
					{
						case ERASE_MODE:
						{
							eraseText(e.getX(), e.getY());
							break;
						}
						case MODIFY_MODE:
						{
							modifyText(e.getX(), e.getY());
							break;
						}
					}
				}
				else
				{
					// Dragging during an edit outside insert mode ends that edit.
					if (operationMode == INSERT_MODE)
					{
						drawTextBox(e.getX(), e.getY());
					}
					else
					{
						finishText();
					}
				}
			}
		};
		keyListener = new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e)
			{
				if (operationMode == MODIFY_MODE)
				{
					drawModifyChar(e.getKeyChar());
				}
				else
				{
					drawChar(e.getKeyChar());
				}
			}

			@Override
			public void keyPressed(KeyEvent e)
			{
				int code = e.getKeyCode();
				switch (code)
				{
					case KeyEvent.VK_LEFT:
					{
						moveCursorToLeft();
						break;
					}
					case KeyEvent.VK_RIGHT:
					{
						moveCursorToRight();
						break;
					}
					case KeyEvent.VK_BACK_SPACE:
					{
						deleteLeftChar();
						break;
					}
					case KeyEvent.VK_DELETE:
					{
						deleteRightChar();
						break;
					}
					default:
					{
						if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_MINUS)
						{
							setFontSize(getFontSize() - 1);
						}
						else if (e.isControlDown() && (e.getKeyCode() == KeyEvent.VK_ADD || e.getKeyCode() == KeyEvent.VK_EQUALS))
						{
							setFontSize(getFontSize() + 1);
						}
					}
				}
			}
		};
	}

	/**
	 * Retorna um retangulo dado a posição do primerio ponto e do segundo ponto.
	 * 
	 * @param p1
	 *            o primeiro ponto
	 * @param p2
	 *            o segundo ponto
	 * @return o retangulo
	 */
	private Rectangle getRectangle(Point p1, Point p2)
	{
		// Normalizes two corners into a rectangle with non-negative size. For example, (10,40) and
		// (30,20) give x=10, y=20, width=20, height=20.
		int x = (p1.x < p2.x) ? p1.x : p2.x;
		int y = (p1.y < p2.y) ? p1.y : p2.y;
		int width = (p1.x < p2.x) ? p2.x - p1.x : p1.x - p2.x;
		int height = (p1.y < p2.y) ? p2.y - p1.y : p1.y - p2.y;

		return new Rectangle(x, y, width, height);
	}

	/**
	 * Desenha um retangulo na tela do componente
	 * 
	 * @param rect
	 *            o retangulo a ser desenhado
	 */
	private void drawRectangle(Rectangle rect)
	{
		Graphics2D g = (Graphics2D) canvas.getGraphics();
		// Clears the previous outline first. The +1 is needed because drawRect covers width + 1 by
		// height + 1 pixels. lastRect must be set before the first call.
		canvas.paintImmediately(lastRect.x, lastRect.y, lastRect.width + 1, lastRect.height + 1);
		BasicStroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
		g.setStroke(stroke);
		g.setColor(color);
		g.drawRect(rect.x, rect.y, rect.width, rect.height);
		g.dispose();
		lastRect = (Rectangle) rect.clone();
	}

	/**
	 * Inicia a caixa de texto a parti do ponto dado
	 * 
	 * @param x
	 *            a coordenada "x"
	 * @param y
	 *            a coordenada "y"
	 */
	private void startTextBox(int x, int y)
	{
        Date now = new Date();
		firstPoint = new Point(x, y);
		// Presses outside the canvas start nothing.
		if (canvas.contains(firstPoint))
		{
			capture = true;
			text = new Text();
			text.setFontType(fontType);
			text.setFontStyle(fontStyle);
			text.setFontSize(fontSize);
			text.setColor(color);
			text.setStartCreationTime(now);
			text.setUserId(GUIViewer.userId+"");

			canvas.requestFocus();
			cursorPosition = 0;
			// A zero-size lastRect gives the first drawRectangle call an area to clear.
			lastRect = new Rectangle(firstPoint.x, firstPoint.y, 0, 0);
		}
	}

	/**
	 * Desenha a caixa de texto a parti do ponto dado
	 * 
	 * @param x
	 *            a coordenada "x"
	 * @param y
	 *            a coordenada "y"
	 */
	private void drawTextBox(int x, int y)
	{
		Point currentPoint = new Point(x, y);
		if (capture)
		{
			if (!canvas.contains(currentPoint))
			{
				// Dragging out of the canvas closes the box at the clamped point.
				finishTextBox(x, y);
			}
			else
			{
				drawRectangle(getRectangle(firstPoint, currentPoint));
			}
		}
	}

	/**
	 * Finaliza a caixa de texto a parti do ponto dado. Caso o tamenho for muito
	 * pequeno este será redimensionado para o tamanho mínimo
	 * 
	 * @param x
	 *            a coordenada "x"
	 * @param y
	 *            a coordenada "y"
	 */
	private void finishTextBox(int x, int y)
	{
		if (capture)
		{
			Point currentPoint = new Point(x, y);
			if (!canvas.contains(currentPoint))
			{
				currentPoint = transformIntoAValidPoint(currentPoint);
			}
			Rectangle textBox = getRectangle(firstPoint, currentPoint);
			Graphics2D g = (Graphics2D) canvas.getGraphics();
			g.setFont(text.getFont());

			// Ajusta o tamanho mínimo da largura da caixa de texto
			if (textBox.width < g.getFontMetrics().getMaxAdvance())
			{
				textBox.width = g.getFontMetrics().getMaxAdvance();
				if (textBox.x + textBox.width > canvas.getWidth())
				{
					// Moves the box left so its right edge lands on the last pixel column instead
					// of running past the canvas.
					textBox.x -= (textBox.x + textBox.width) - (canvas.getWidth() - 1);
				}
			}
			// Ajusta o tamanho mínimo da altura da caixa de texto
			textBox.height = g.getFontMetrics().getHeight();
			g.dispose();
			if (textBox.y + textBox.height >= canvas.getHeight())
			{
				textBox.y -= (textBox.y + textBox.height) - (canvas.getHeight() - 1);
			}

			text.setInitialPoint(new Point(textBox.x, textBox.y));
			text.setWidth(textBox.width);
			text.setHeight(textBox.height);
			drawRectangle(textBox);
		}
	}

	private Point transformIntoAValidPoint(Point invalidPoint)
	{
		Point validPoint = new Point();
		// Coordinates past the canvas become its last pixel, and negative ones become 0.
		if (invalidPoint.x > canvas.getWidth())
		{
			validPoint.x = canvas.getWidth() - 1;
		}
		else if (invalidPoint.x < 0)
		{
			validPoint.x = 0;
		}
		else
		{
			validPoint.x = invalidPoint.x;
		}

		if (invalidPoint.y > canvas.getHeight())
		{
			validPoint.y = canvas.getHeight() - 1;
		}
		else if (invalidPoint.y < 0)
		{
			validPoint.y = 0;
		}
		else
		{
			validPoint.y = invalidPoint.y;
		}

		return validPoint;
	}

	/**
	 * Finaliza a caixa de texto para escrita do texto
	 */
	private void finishText()
	{
		// Blank texts are discarded. Only kept texts get the SOP Instance UID and the canvas size
		// used later for scaling. A modified text is already stored.
		if (text.getStringBuffer().toString().trim().length() > 0)
		{
			if (operationMode != MODIFY_MODE)
				textAnnotation.addText(text);
            text.setSOPInstanceUID(sopInstance);

            Dimension d5 = new Dimension(canvas.getWidth(), canvas.getHeight());
            text.getShapeScaleFactor().setCanvasOldDimension(d5);
        }
		canvas.repaint(lastRect.x, lastRect.y, lastRect.width + 1, lastRect.height + 1);
		// Always ends capture and clears text, so nothing may use text after this call.
		capture = false;
		text = null;
	}

	/**
	 * Desenha o caracter na posição do cursor e avança para a próxima posição e
	 * redimensiona a caixa de texto
	 * 
	 * @param c
	 *            o caracter
	 */
	private void drawChar(char c)
	{
		// Control characters are dropped unless they are whitespace. Backspace and Delete come
		// through keyPressed, while Enter's '\n' is kept and becomes a line break when wrapping.
		if (capture && !(Character.isISOControl(c) && !Character.isWhitespace(c)))
		{
			// The cursor marker is kept inside the text buffer. After the typed character is
			// inserted at the cursor index, the marker is removed and put back one place further
			// on, so it stays right after the new character.
			text.addCharacter(c, cursorPosition);
			drawRectangle(text.getTextBounds());
			drawText();
			text.removeCurrentCursor();
			drawRectangle(text.getTextBounds());
			drawText();
			text.addCharacter(text.getCursor(), cursorPosition + 1);
			text.setCharsCount();
			drawRectangle(text.getTextBounds());
			drawText();
			cursorPosition += 1;
		}
	}

	private void drawModifyChar(char c)
	{
		if (capture && !(Character.isISOControl(c) && !Character.isWhitespace(c)))
		{
			text.addCharacter(c, cursorPosition);
			drawRectangle(text.getTextBounds());
			drawText();
			text.removeCurrentCursor();
			drawRectangle(text.getTextBounds());
			drawText();
			text.addCharacter(text.getCursor(), cursorPosition + 1);
			drawRectangle(text.getTextBounds());
			drawText();
			text.setCharsCount();
			cursorPosition += 1;
		}
	}

	/**
	 * Apaga o caracter da posição dada
	 * 
	 * @param index
	 */
	private void eraseChar(int index)
	{
		text.removeCharacter(index);
		drawRectangle(text.getTextBounds());
		drawText();
	}

	private void deleteLeftChar()
	{
		if (capture)
		{
			int position = cursorPosition - 1;
			if (position >= 0 && position < text.getCharsCount())
			{
				eraseChar(cursorPosition - 1);
				cursorPosition = position;
			}
		}
	}

	private void deleteRightChar()
	{
		if (capture)
		{
			if (cursorPosition < text.getCharsCount())
			{
				// drawText has taken the cursor marker out of the buffer, so the character to its
				// right is at cursorPosition.
				eraseChar(cursorPosition);
			}
		}
	}

	/**
	 * Posiciona o cursor na posição imadiatamente a esquerda da atual
	 */
	private void moveCursorToLeft()
	{
		if (capture && cursorPosition > 0)
		{
			cursorPosition -= 1;
			text.removeCurrentCursor();
			drawRectangle(text.getTextBounds());
			drawText();
			text.addCharacter(text.getCursor(), cursorPosition);
			drawRectangle(text.getTextBounds());
			drawText();
			text.setCharsCount();
		}
	}

	/**
	 * Posiciona o cursor na posição imadiatamente a dreita da atual
	 */
	private void moveCursorToRight()
	{
		if (capture && cursorPosition < text.getCharsCount())
		{
			cursorPosition += 1;
			text.removeCurrentCursor();
			drawRectangle(text.getTextBounds());
			drawText();
			text.addCharacter(text.getCursor(), cursorPosition);
			drawRectangle(text.getTextBounds());
			drawText();
			text.setCharsCount();
		}
	}

	private void drawText()
	{
		Graphics2D g = (Graphics2D) canvas.getGraphics();
		g.setFont(text.getFont());
		g.setColor(text.getColor());
		FontMetrics fm = g.getFontMetrics();
		// Lines are computed before the cursor is removed, so the displayed lines include the
		// cursor marker.
		List<String> strings = getStringsToDisplay(text, fm);
		text.setHeight(fm.getHeight() * strings.size());
		text.removeCurrentCursor();
		// The outline is redrawn only when the number of lines changes the height.
		if (text.getHeight() != lastRect.height)
		{
			drawRectangle(text.getTextBounds());
		}
		drawStrings(strings, g, text.getInitialPoint().x, text.getInitialPoint().y);
		g.dispose();
	}

	/**
	 * Dado um objeto text e um objeto FontMetrics, esse método retorna uma lista de Strings
	 * que devem ser desenhadas na tela.
	 * 
	 * @param text - texto
	 * @param fm - fontMetrics
	 * 
	 * @return lista de strings
	 */
	private List<String> getStringsToDisplay(Text text, FontMetrics fm)
	{
		StringBuffer sb = text.getStringBuffer();
		List<String> strings = new ArrayList<String>();

		int first = 0;
		for (int i = 0; i < sb.length(); i++)
		{
			if (sb.charAt(i) == '\n')
			{
				strings.add(sb.substring(first, i));
				first = i + 1;
			}
			else if (fm.stringWidth(sb.substring(first, i + 1)) > text.getWidth())
			{
				int last = sb.substring(first, i + 1).lastIndexOf(" ");

				last = last >= 0 ? last : (sb.substring(first, i)).length() - 1;
				strings.add((sb.substring(first, i + 1)).substring(0, last + 1));
				first += last + 1;
				i = first;
			}
		}

		strings.add(sb.substring(first));

		return strings;
	}

	private void drawStrings(List<String> strings, Graphics2D g, int x, int y)
	{
		FontMetrics fm = g.getFontMetrics();
		int i = 0;
		for (String str : strings)
		{
			i++;
			// Baseline of the 1-based line i, so each line sits inside its own row of the box.
			g.drawString(str, x, y + fm.getHeight()*i - fm.getDescent());
		}
	}

	/**
	 * Deleta o texto ao qual a posição dada pertence
	 * 
	 * @param x
	 *            a coordenada "x"
	 * @param y
	 *            a coordenada "y"
	 */
	private void eraseText(int x, int y)
	{
		textAnnotation.removeTextContainingPoint(new Point(x, y));
		canvas.repaint();
	}

	/**
	 * Seleciona o texto para modificar a fonte e a cor deste
	 * 
	 * @param x
	 *            a coordenada "x"
	 * @param y
	 *            a coordenada "y"
	 */
	private void modifyText(int x, int y)
	{
		text = textAnnotation.getTextContainingPoing(new Point(x, y));
		if (text != null)
		{
			// Copies the chosen text's properties into the controller, so the setters then change
			// that text.
			fontType = text.getFontType();
			fontStyle = text.getFontStyle();
			fontSize = text.getFontSize();
			color = text.getColor();
			// Typing goes on at the end of the chosen text.
			cursorPosition = text.getCharsCount();
			if (lastRect == null)
			{
				lastRect = new Rectangle(x, y, 0, 0);
			}
			drawRectangle(text.getTextBounds());
			canvas.requestFocus();
			capture = true;
		}
	}

	/**
	 * Adiciona ou remove os listener no componente de acordo com o argumento
	 * dado
	 * 
	 * @param b
	 */
	public void setEnabled(boolean b)
	{
		if (b)
		{
			canvas.addMouseListener(mouseListener);
			canvas.addMouseMotionListener(mouseMotionListener);
			canvas.addKeyListener(keyListener);

			switch (operationMode)
			{
				case INSERT_MODE:
					canvas.setCustomCursor("/img/toolbar-annotation-add.png", "Annotation");
					break;
				case MODIFY_MODE:
					canvas.setCustomCursor("/img/toolbar-annotation-edit.png", "Annotation");
					break;
				// ERASE_MODE and any unknown mode show a crosshair.
				default:
					canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
					break;
			}
		}
		else
		{
			canvas.removeMouseListener(mouseListener);
			canvas.removeMouseMotionListener(mouseMotionListener);
			canvas.removeKeyListener(keyListener);
			canvas.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

			// Disabling finishes any text still being edited.
			if (capture)
			{
				finishText();
			}
		}
	}

	/**
	 * Define o modo de operação, insersão, deleção ou modificação dos textos.
	 * 
	 * @param operationMode
	 */
	public void setOperationMode(int operationMode)
	{
		this.operationMode = operationMode;
	}

	public void paintTexts(Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;
		
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        Text text = null;
        for (int i = 0; i < textAnnotation.getTextsCount(); i++)
        {
            text = textAnnotation.getText(i);
			// Only texts tagged with the SOP Instance UID of the current header are painted.
			if (text.getSOPInstanceUID().equals(sopInstance))
			{
				
				// Texts are painted in their author's color, not their stored color, so load must
				// have registered every author.
				g2d.setColor(UserDataUtils.getColor(Integer.parseInt(text.getUserId())));
                g2d.setFont(text.getFont());
                List<String> strings = getStringsToDisplay(text, g2d.getFontMetrics());

                Rectangle2D t2D = text.getTextBounds();
                Shape s = null;
				double newVWidth;
				double newVHeight;
				double xp;
				double yp;
				double iw;
				double ih;

				s = t2D;
                xp = s.getBounds2D().getMinX();
				yp = s.getBounds2D().getMinY();
				iw = s.getBounds2D().getWidth();
				ih = s.getBounds2D().getHeight();
                double oldCanvasWidth =
                        text.getShapeScaleFactor().getCanvasOldDimension().getWidth();
                double oldCanvasHeight =
                        text.getShapeScaleFactor().getCanvasOldDimension().getHeight();

				double scale = 1;
		        // Texts are scaled by the ratio of the current canvas width to the width stored
		        // when the text was finished, and that ratio is used for both axes. For example,
		        // old width 800 and new width 1200 give scale 1.5, so a box at (100, 50) moves to
		        // (150, 75). The font itself is not scaled.
		        if(canvas.getWidth() != oldCanvasWidth || canvas.getHeight() != oldCanvasHeight)
				{
					scale = (( canvas.getWidth() - oldCanvasWidth) / oldCanvasWidth) + 1;
				}

				newVWidth = iw * scale;
				newVHeight = ih * scale;

				s = ShapeUtils.scaleShape( s, newVWidth, newVHeight );

		        AffineTransform at = null;
				// Moves the box by (scale - 1) times its origin, so it keeps the same relative
				// place on the resized canvas.
				at = AffineTransform.getTranslateInstance(xp * scale - xp, yp * scale - yp);
				s = at.createTransformedShape( s );

				Point p = new Point();
	            p.x = s.getBounds().x;
		        p.y = s.getBounds().y;

                drawStrings(strings, g2d, p.x, p.y);

			}
        }
    }

	public void setFontType(String fontType)
	{
		this.fontType = fontType;
		if (capture)
		{
			modifyCurrentTextProperties();
		}
	}

	public String getFontType()
	{
		return fontType;
	}

	public void setFontStyle(int fontStyle)
	{
		this.fontStyle = fontStyle;
		if (capture)
		{
			modifyCurrentTextProperties();
		}
	}

	public int getFontStyle()
	{
		return fontStyle;
	}

	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
		if (capture)
		{
			modifyCurrentTextProperties();
		}
	}

	public int getFontSize()
	{
		return fontSize;
	}

	public void setColor(Color c)
	{
		this.color = c;
		if (capture)
		{
			modifyCurrentTextProperties();
		}
	}

	public Color getColor()
	{
		return color;
	}

	private void modifyCurrentTextProperties()
	{
		text.setFontType(fontType);
		text.setFontStyle(fontStyle);
		text.setFontSize(fontSize);
		text.setColor(color);
		drawRectangle(text.getTextBounds());
		drawText();
		// Gives focus back to the canvas so typing keeps reaching the key listener after a toolbar
		// change.
		canvas.requestFocus();
	}

	public void clearTextAnnotation()
	{
		textAnnotation.clear();
	}

	public String parseTextAnnotationToString()
	{
		return textAnnotation.toString();
	}
	
	public TextAnnotation getTextAnnotation()
	{
		return this.textAnnotation;
	}
	
	public void setTextAnnotation(TextAnnotation textAnnotation)
	{
		this.textAnnotation = textAnnotation;
	}

    public void setDicomHeader(final DicomObject header)
    {
        this.dicomHeader = header;
        
        // The header must carry a SOP Instance UID. New texts are tagged with it, and paintTexts
        // shows only matching texts.
        this.setSOPInstanceUID(dicomHeader.getString(Tag.SOPInstanceUID));
    }

     private void setSOPInstanceUID(final String iuid)
    {
        this.sopInstance = iuid;
    }
}
