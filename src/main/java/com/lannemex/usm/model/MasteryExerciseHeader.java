/*
 * Interface with a single method telling whether an item is a header.
 */
package com.lannemex.usm.model;

public interface MasteryExerciseHeader{

    public boolean isHeader();
}
