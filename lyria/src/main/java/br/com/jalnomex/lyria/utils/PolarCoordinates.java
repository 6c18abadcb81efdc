/*
 * Mutable pair of an angle and a modulus, with getters, setters and a text form such as A=1.0
 * M=2.0.
 */
package br.com.jalnomex.lyria.utils;

public class PolarCoordinates {
  private double angle;
  private double modulus;
  
  public PolarCoordinates(double angle, double modulus){
      this.angle = angle;
      this.modulus = modulus;
  }
  public double getAngle() {
    return angle;
  }

  public void setAngle(double angle) {
    this.angle = angle;
  }

  public double getModulus() {
    return modulus;
  }

  public void setModulus(double modulus) {
    this.modulus = modulus;
  }

  @Override
  public String toString(){
    return "A="+this.angle+" M="+this.modulus;
  }
}
