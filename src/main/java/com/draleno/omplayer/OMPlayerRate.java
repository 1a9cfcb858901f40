/*
 * Holds one playback speed option: its list position, shown label and speed factor.
 */
package com.draleno.omplayer;

public class OMPlayerRate {
  public int index;
  public String name;
  public float rate;

  public OMPlayerRate(int index, String name, float rate) {
    this.index = index;
    this.name = name;
    this.rate = rate;
  }
}
