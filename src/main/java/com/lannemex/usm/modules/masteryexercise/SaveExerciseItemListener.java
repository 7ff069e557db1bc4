/*
 * Callback for a saved exercise's outcome: feedback id, congrats id, or module activation and
 * completion status.
 */
package com.lannemex.usm.modules.masteryexercise;

public interface SaveExerciseItemListener {
	public abstract void saveSuccessWithFeedback(int feedbackId);
	public abstract void saveSuccessWithCongrats(int congratsId);
	public abstract void saveSuccessWithGraduation(int activationStatus, int completed, String activationDate);
}
