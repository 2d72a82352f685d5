/*
 * Accumulates wall-clock milliseconds per Timings phase, with at most one phase running at a time.
 * startTime of -1 marks the idle state. printTimings stops any running phase and reports each
 * phase, the unaccounted remainder and the total since construction.
 */
package com.drarinex.capture.javaswigast;

import java.util.EnumMap;
import java.util.Map;

public class Timer {
  private Timings currentTimer;
  private long startTime;
  /**
   * An EnumMap makes printTimings list the phases in enum declaration order.
   */
  private Map<Timings, Long> times;
  private long jvmStartTime;

  private static final String TIMING_FORMAT = "%-20s %10.2f (elapsed)%n";

  Timer() {
    times = new EnumMap<Timings, Long>(Timings.class);
    startTime = -1;
    jvmStartTime = System.currentTimeMillis();
  }

  public void startTimer(Timings timer) {
    if (isRunning()) {
      // Switching phases credits the elapsed time to the phase that was running.
      stop();
    }
    startTime = System.currentTimeMillis();
    currentTimer = timer;
  }

  public void stop() {
    if (!isRunning()) {
      // Calling stop while idle is an error; the other callers check isRunning first.
      throw new IllegalStateException("no timer running");
    }
    long curTime = System.currentTimeMillis();
    long existingDuration = 0;
    if (times.containsKey(currentTimer)) {
      existingDuration = times.get(currentTimer);
    }
    // Time adds up across runs of a phase: 120 ms of INIT followed later by another 30 ms stores
    // 150.
    times.put(currentTimer, existingDuration + (curTime - startTime));
    startTime = -1;
  }

  public void printTimings() {
    if (isRunning()) {
      stop();
    }
    long endTime = System.currentTimeMillis();
    long totalTime = endTime - jvmStartTime;
    long accumTime = 0;
    for (Map.Entry<Timings, Long> entry : times.entrySet()) {
      printTiming(entry.getKey().desc, entry.getValue());
      accumTime += entry.getValue();
    }
    // Other is the total minus the sum of the phases: a total of 1000 ms with 850 ms in phases
    // prints 0.15.
    printTiming("Other", totalTime - accumTime);
    printTiming("Total in JVM", totalTime);
  }

  private void printTiming(String name, long timeInMillis) {
    System.out.printf(TIMING_FORMAT, name, timeToSec(timeInMillis));
  }

  private boolean isRunning() {
    return startTime != -1;
  }

  private static double timeToSec(long time) {
    // Floating division keeps the fraction, so 1500 ms becomes 1.5 and prints as 1.50.
    return time / 1000.;
  }
}
