/*
 * A text annotation made of a Font, a color and a bounding rectangle whose origin is the initial
 * point. It also holds the typed characters in a StringBuffer with a separate character counter, a
 * cursor character, timing, a scale factor and an image identifier. java.awt.Font cannot be
 * changed, so the font is rebuilt on every family, style or size change, and each setter keeps the
 * other two attributes. Hit-testing uses the bounding rectangle, which callers size through
 * setWidth and setHeight.
 */
package br.com.jalnomex.lyria.viewer.image.annotation;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Date;

public class Text implements Serializable{

	public static final String ARIAL = "Arial";
	public static final String VERDANA = "Verdana";
	public static final String COURIER_NEW = "Courier New";
	public static final String TAHOMA = "Tahoma";
	public static final String CALIBRI = "Calibri";


	/**
	 * Nineteen sizes from 12 to 48 in steps of 2; index 4 is 20, the default size.
	 */
	public static final int[] FONT_SIZES =
	{12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46, 48};

    private Font font;
    private Color color;
    private Rectangle textBounds;
    private StringBuffer textString;
    /**
     * The counter is changed only by the character methods and setCharsCount. It is not recomputed
     * from textString, so setStringBuffer and removeCurrentCursor leave it as it was.
     */
    private int charsCount;

    private Date startCreationTime;
    private Date endCreationTime;
    private Date deletionTime;
	private String userId;
    private ShapeScaleFactor scaleFactor;
    private char cursor;

    private String sopInstance;
    
    public Text(){
        // Delegates to build an Arial plain 20 font, empty text, an empty rectangle at (0,0) and
        // the '|' cursor.
        this(ARIAL, Font.PLAIN, FONT_SIZES[4]);
        charsCount = 0;
        this.cursor = '|';
        this.scaleFactor = new ShapeScaleFactor();
        this.sopInstance = null;
    }

	public Text(String fontFamily, int fontStyle, int fontSize) {
		this.font = new Font(fontFamily, fontStyle, fontSize);
        this.textBounds = new Rectangle();
        this.textString = new StringBuffer();
        this.charsCount = 0;
        this.cursor = '|';
        this.scaleFactor = new ShapeScaleFactor();
        this.sopInstance = null;
    }

        public Font getFont(){
            return this.font;
        }
	public String getFontType(){
		return this.font.getFamily();
	}

	public void setFontType(String fontFamily){

		int fontStyle = this.font.getStyle();
		int fontSize = this.font.getSize();
		// Example: a Verdana bold 24 font changed to Tahoma becomes Tahoma bold 24.
		this.font = new Font(fontFamily, fontStyle, fontSize);
	}

        public ShapeScaleFactor getShapeScaleFactor(){
            return this.scaleFactor;
        }

    public int getFontStyle(){
		return this.font.getStyle();
	}

	public void setFontStyle(int fontStyle){

		String fontFamily = this.font.getFamily();
		int fontSize = this.font.getSize();
		this.font = new Font(fontFamily, fontStyle, fontSize);
	}

	public int getFontSize(){
		return this.font.getSize();
	}

        public void setFontSize(int fontSize){

		String fontFamily = this.font.getFamily();
		int fontStyle = this.font.getStyle();
		this.font = new Font(fontFamily, fontStyle, fontSize);
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int[] getValidFontSizes(){
		return FONT_SIZES;
	}

	public Point getInitialPoint(){
		return new Point(this.textBounds.x, this.textBounds.y);
	}

	public void setInitialPoint(Point p){
		// Moves the rectangle's origin only; width and height stay.
		this.textBounds.x = p.x; this.textBounds.y = p.y;
	}

	public int getWidth(){
		return this.textBounds.width;
	}

	public void setWidth(int width){
		this.textBounds.width = width;
	}

	public int getHeight(){
		return this.textBounds.height;
	}

    public void setHeight(int height){
		this.textBounds.height = height;
	}

	/**
	 * Returns the live rectangle, so edits through it move or resize this text.
	 */
	public Rectangle getTextBounds(){
		return this.textBounds;
	}
                
    public void addCharacter(char c){

		this.textString.append(c);
                this.charsCount++;
	}

    public void addCharacter(char c, int offset){
		// The offset must lie from 0 to the current length, else StringIndexOutOfBoundsException;
		// e.g. inserting 'x' at 1 in "ab" gives "axb".
		this.textString.insert(offset, c);
        this.charsCount++;
	}

	public void removeCharacter(int offset){
		// The offset must be below the current length, else StringIndexOutOfBoundsException.
		this.textString.deleteCharAt(offset);
            this.charsCount--;
	}

	public StringBuffer getStringBuffer(){
		return this.textString;
	}

        public void setStringBuffer(StringBuffer sb){
		this.textString = sb;
	}

	public Date getStartCreationTime() {
		return startCreationTime;
	}

    public void setStartCreationTime(Date startCreationTime) {
        this.startCreationTime = startCreationTime;
    }

	public Date getEndCreationTime() {
		return endCreationTime;
	}

    public void setEndCreationTime(Date endCreationTime) {
        this.endCreationTime = endCreationTime;
    }

	public Date getDeletionTime() {
		return deletionTime;
	}

	public void setDeletionTime(Date deletionTime) {
		this.deletionTime = deletionTime;
	}

	/**
	 * Retorna o tempo de curso de desenho do texto em milisegundos.
	 */
	public long getDuration() {
		// Throws NullPointerException unless both times are set; a start at 2000 ms and an end at
		// 2750 ms give 750.
		return endCreationTime.getTime() - startCreationTime.getTime();
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	public int getCharsCount() {
	    return this.charsCount;
	}
        
        public void setCharsCount(){
            // Decrements the counter by one and leaves the text as it is.
            this.charsCount--;
        }
        
	public boolean contains(Point p){
		// Rectangle.contains counts the left and top edges as inside and the right and bottom
		// edges as outside; with zero width or height nothing is inside.
		return this.textBounds.contains(p);
	}

	public char getCursor(){
		return this.cursor;
	}

	public void removeCurrentCursor(){
		// Scans from the end so each deletion shifts only characters already checked; every '|' in
		// the buffer is removed, e.g. "ab|c|" becomes "abc".
		for (int i = this.textString.length() - 1; i >= 0; i--)
			if (this.textString.charAt(i) == this.cursor)
				this.textString.deleteCharAt(i);
	}
        public void setSOPInstanceUID(String iuid){
        this.sopInstance = iuid;
    }

    public String getSOPInstanceUID(){
        return this.sopInstance;
    }
}
