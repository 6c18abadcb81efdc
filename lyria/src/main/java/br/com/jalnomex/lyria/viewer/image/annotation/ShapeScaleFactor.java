/*
 * Records a canvas size at two moments, with -1 marking a value not yet set. The first
 * setCanvasOldDimension fixes the old size for good. The first setCanvasCurrentDimension copies
 * that old size and ignores its argument, and later calls take the given size. Example: with old
 * set to 800x600, two current calls with 1024x768 give 800x600 and then 1024x768.
 */
package br.com.jalnomex.lyria.viewer.image.annotation;

import java.awt.Dimension;
import java.io.Serializable;

public class ShapeScaleFactor implements Serializable{
    private double oldWidth,oldHeight,currentWidth,currentHeight;

    public ShapeScaleFactor(){
        oldWidth = currentWidth = oldHeight = currentHeight = -1;
    }

    public void setCanvasOldDimension(Dimension dim){
        if (oldWidth == -1){
            this.oldWidth = dim.getWidth();
            this.oldHeight = dim.getHeight();
        }
    }

    public Dimension getCanvasOldDimension(){
        // The doubles are truncated to int; before any set this returns -1 by -1.
        return (new Dimension((int)this.oldWidth, (int)this.oldHeight));
    }

    public void setCanvasCurrentDimension(Dimension dim){
        if ((currentWidth == -1) && (currentHeight == -1)){
            currentWidth = oldWidth;
            currentHeight = oldHeight;
        }
        else {
            currentWidth = dim.getWidth();
            currentHeight = dim.getHeight();
        }
    }

    public Dimension getCanvasCurrentDimension(){
        return (new Dimension((int)currentWidth, (int)currentHeight));
    }
}
