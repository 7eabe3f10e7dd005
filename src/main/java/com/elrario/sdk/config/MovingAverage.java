package com.elrario.sdk.config;

import java.util.LinkedList;

public class MovingAverage {

  private LinkedList<Double> values = new LinkedList<Double>();

  public MovingAverage() {
  }

  public synchronized final void addSample(double value) {
    if (!Double.isNaN(value) && !(value <= 5)) {
      if (values.size() > 10) {
        values.remove();
      }
      values.add(value);
      return;
    }
    return;
  }

  public synchronized final int computeAverage() {
    double sum = 0;
    for (double averageValue : values) {
      sum += averageValue;
    }
    return (int) Math.round(sum / values.size());
  }
}
