/*
 * Pairs an AWT Polygon with a flag marking it internal or external. Both are set in the
 * constructor and can only be read afterwards.
 */
package br.com.jalnomex.dicom;

import java.awt.Polygon;

public class PolygonExternalInternal
{
  private Polygon p;
  private boolean internal;

  public PolygonExternalInternal(Polygon p, boolean internal)
  {
    this.p = p;
    this.internal = internal;
  }

  public boolean isInternal() {
    return this.internal;
  }

  public Polygon getPolygon() {
    return this.p;
  }
}
