/*
 * A replacement of the VisualNumerics JNL class VisualNumerics.math.DoubleMatrix, which no
 * registry serves: only the static members that LaserDriver calls, handing on to commons-math3.
 */
package VisualNumerics.math;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.SingularMatrixException;

public class DoubleMatrix
{
	public static double[][] transpose(double[][] a)
	{
		return MatrixUtils.createRealMatrix(a).transpose().getData();
	}

	public static double[][] multiply(double[][] a, double[][] b)
	{
		return MatrixUtils.createRealMatrix(a).multiply(MatrixUtils.createRealMatrix(b)).getData();
	}

	public static double[] multiply(double[][] a, double[] x)
	{
		return MatrixUtils.createRealMatrix(a).operate(x);
	}

	/**
	 * The inverse by LU decomposition; a singular matrix throws MathException.
	 */
	public static double[][] inverse(double[][] a) throws MathException
	{
		try
		{
			return new LUDecomposition(MatrixUtils.createRealMatrix(a)).getSolver().getInverse().getData();
		} catch (SingularMatrixException e)
		{
			throw new MathException(e.getMessage());
		}
	}
}
