/*
 * Immutable holder whose toString returns the factory-built string exactly as given.
 */
package com.norvivex.recorder.network.data.time_interval;

class TimeIntervalImpl implements TimeInterval {

  private final String value;

  @Override
  public String toString() {
    return value;
  }

  public TimeIntervalImpl(String value) {
    this.value = value;
  }

}
