package br.com.jalnomex.lyria.utils;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class ShapeUtils {

  /**
   * Escala um shape para caber com certeza em um box de tamanho determinado pelos
   * parâmetros
   */
  public static Shape scaleShape(Shape s, double width, double height) {
    Rectangle2D boundsShape = s.getBounds2D();
    double w = boundsShape.getWidth();
    double h = boundsShape.getHeight();
    double scaleX = 1.0;
    
    if (w != 0) {
      scaleX = width / w;
    }

    double scaleY = 1.0;
    if (h != 0) {
      scaleY = height / h;
    }

    if (scaleX != 1.0 || scaleY != 1.0) {
      double scaleFact = Math.min(scaleX, scaleY);
      return performDefaultTransformation(s, scaleFact, scaleFact);
    } else {
      return s;
    }
  }

  /**
   * Escala o shape mantendo fixo o canto superior esquerdo de seus limites.
   */
  public static Shape performDefaultTransformation(Shape shape, double scaleX, double scaleY) {
    Rectangle2D bounds = shape.getBounds2D();

    // Moves the bounds corner to the origin before scaling and back after, so the top-left corner
    // stays fixed.
    AffineTransform af = AffineTransform.getTranslateInstance(0 - bounds.getX(), 0 - bounds.getY());
    Shape s = af.createTransformedShape(shape);

    af = AffineTransform.getScaleInstance(scaleX, scaleY);
    s = af.createTransformedShape(s);

    af = AffineTransform.getTranslateInstance(bounds.getX(), bounds.getY());
    s = af.createTransformedShape(s);

    return s;
  }
}
