/*
 * Contract for a filter value whose string form carries the interval.
 */
package com.norvivex.recorder.network.data.time_interval;

public interface TimeInterval {
  @Override
  String toString();
}
