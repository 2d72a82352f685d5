/*
 * Phases that Timer tracks; desc is the label printTimings prints for each one.
 */
package com.drarinex.capture.javaswigast;

public enum Timings {
  INIT("Init"),
  FRONTEND("Front End"),
  MIDDLEEND("Middle End"),
  BACKEND("Back End");

  public final String desc;
  Timings(String d) {
    desc = d;
  }
}
