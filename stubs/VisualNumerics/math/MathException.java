/*
 * A replacement of the VisualNumerics JNL class VisualNumerics.math.MathException: a
 * computation that has no answer, such as the inverse of a singular matrix.
 */
package VisualNumerics.math;

public class MathException extends Exception
{
	public MathException(String message)
	{
		super(message);
	}
}
