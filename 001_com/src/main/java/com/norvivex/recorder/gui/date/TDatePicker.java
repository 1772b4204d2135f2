/*
 * Subclass of the JavaFX date picker that adds no behavior.
 */
package com.norvivex.recorder.gui.date;

public class TDatePicker extends javafx.scene.control.DatePicker {

}
