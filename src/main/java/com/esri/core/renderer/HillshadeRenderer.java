package com.esri.core.renderer;

import com.esri.core.internal.util.Util;
import com.esri.core.map.SlopeType;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Raster renderer that applies a hillshade effect.
 */
public class HillshadeRenderer implements RasterRenderer{

	private static final long serialVersionUID = -1034759416674605085L;
	private static final String TYPE = "hillshade";

  protected double mAltitude;
  protected double mAzimuth;
  protected double mZFactor;
  protected SlopeType mSlopeType;
  protected double mPixelSizeFactor;
  protected double mPixelSizePower;

  /**
   * None of these defaults is NaN, so every property is written unless a setter stores NaN.
   */
  public HillshadeRenderer() {
    mAltitude = 45.0;
    mAzimuth = 315.0;
    mZFactor = 1.0;
    mSlopeType = SlopeType.NONE;
    mPixelSizeFactor = 1.0;
    mPixelSizePower = 1.0;
  }

  /**
   * Get the altitude of the hillshade.
   */
  public double getAltitude() {
    return mAltitude;
  }

  /**
   * Get the azimuth of the hillshade.
   */
  public double getAzimuth() {
    return mAzimuth;
  }

  /**
   * Get the pixel-size factor of the hillshade.
   */
  public double getPixelSizeFactor() {
    return mPixelSizeFactor;
  }

  /**
   * Get the pixel-size power of the hillshade.
   */
  public double getPixelSizePower() {
    return mPixelSizePower;
  }

  /**
   * Get the slope type of the hillshade.
   * @return The slope type of the hillshade.
   */
  public SlopeType getSlopeType() {
    return mSlopeType;
  }

  /**
   * Get the vertical units multiplier.
   * @return The z factor.
   */
  public double getZfactor() {
    return mZFactor;
  }

  /**
   * Set the altitude of the hillshade.
   * @param altitude The new altitude of the hillshade.
   */
  public void setAltitude(double altitude) {
    mAltitude = altitude;
  }

  /**
   * Set the azimuth of the hillshade.
   * @param azimuth The new azimuth of the hillshade.
   */
  public void setAzimuth(double azimuth) {
    mAzimuth = azimuth;
  }

  /**
   * Set the pixel-size factor of the hillshade.
   * @param factor The new pixel-size factor of the hillshade.
   */
  public void setPixelSizeFactor(double factor) {
    mPixelSizeFactor = factor;
  }

  /**
   * Set the pixel-size power of the hillshade.
   * @param power The new pixel-size power of the hillshade.
   */
  public void setPixelSizePower(double power) {
    mPixelSizePower = power;
  }

  /**
   * Set the slope type of the hillshade.
   * @param slopeType The new slope type of the hillshade.
   */
  public void setSlopeType(SlopeType slopeType) {
    mSlopeType = slopeType;
  }

  /**
   * Set the vertical units multiplier.
   * @param zFactor The new vertical units multiplier.
   */
  public void setZfactor(double zFactor) {
    mZFactor = zFactor;
  }

  @Override
  public String toJson() throws IOException {
    StringWriter writer = new StringWriter();
    JsonGenerator jg = Util.createJsonGenerator(writer);
    jg.writeStartObject();
    toJson(jg);
    jg.writeEndObject();
    jg.close();
    return writer.toString();
  }

  /**
   * <p>Utility method serializing the properties of this object into the contents of a JSON object.</p>
   *
   * <p>Properties whose value is NaN are skipped.</p>
   *
   * @param jg The json generator wrapped in this object serializer.
   */
  protected void toJson(JsonGenerator jg) {
    Util.writeString(jg,"type", TYPE);

    // The slope type writes its own fields into this object. A null slope type writes nothing.
    if (mSlopeType != null) mSlopeType.toJson(jg);
    // Assigning NaN through a setter drops that property from the JSON entirely.
    if (!Double.isNaN(mAltitude)) Util.writeDouble(jg,"altitude", mAltitude);
    if (!Double.isNaN(mAzimuth)) Util.writeDouble(jg,"azimuth", mAzimuth);
    // The key is lowercase "zfactor" even though the accessors say Zfactor.
    if (!Double.isNaN(mZFactor)) Util.writeDouble(jg,"zfactor", mZFactor);
    if (!Double.isNaN(mPixelSizeFactor)) Util.writeDouble(jg,"pixelSizeFactor", mPixelSizeFactor);
    if (!Double.isNaN(mPixelSizePower)) Util.writeDouble(jg,"pixelSizePower", mPixelSizePower);
  }




}
