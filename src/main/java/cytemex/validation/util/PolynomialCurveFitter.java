package cytemex.validation.util;

import java.util.List;

public class PolynomialCurveFitter {
	
	private double[] coefficients_;
	private double xMean_;
	
	/**
	* Find the polynomial that best fits the data points.
	* Formula is y = B_0 + B_1*x + B_2*x^2 + ...
	* The polynomial will be centered around the mean of all the input x values
	*/
	public void fit (List<Pair<Float,Float>> dataPoints , int degree) throws Exception{
		
		if (degree < 0){
			degree = 0;
		}
		
		final int n = dataPoints.size();
		// y = mx + b is polynomial with degree 1.
		final int usedDegree = (degree >= n)? n - 1 : degree;
		final int LEN = usedDegree + 1;
		
		final double[] xVal = new double[n];
		final double[] yVal = new double[n];
		for (int i = 0; i < n; i++) {
		    xVal[i] = dataPoints.get(i).getX().floatValue();
		    yVal[i] = dataPoints.get(i).getY().floatValue();
		}
		
		// Calculate mean of the input.
		xMean_ = Utils.mean(xVal);
		double yMean = Utils.mean(yVal);
		
		// Construct the X matrix and Y matrix
		double[][] x = new double[n][LEN];
		double[][] y = new double[n][1];
		for (int i = 0; i < n; i++) {
			  for (int j = 0; j < LEN; j++){
		    	// x is centred on its mean to keep the powers small, which keeps X^T*X better
		    	// conditioned.
		    	x[i][j] = Math.pow(dataPoints.get(i).getX().floatValue() - xMean_, j);
		    }
			// y is centred as well; the mean is added back to the constant term at the end.
			y[i][0] = dataPoints.get(i).getY().floatValue() - yMean;
		}
		Matrix X = new Matrix(x);
		Matrix Y = new Matrix(y);
		
		// Use the formula B = (X^T*X)^-1*X^T*Y to calculate B (the coefficient matrix)
		Matrix XT = X.transpose();
		Matrix XTX = Matrix.multiply(XT,X);
		// A singular X^T*X, such as one with duplicate x values, makes the decomposition throw.
		LUDecomposition myLU = new LUDecomposition(XTX);
		Matrix XTXI = myLU.inverse();
		Matrix XTXIXT = Matrix.multiply(XTXI,XT);
		Matrix B = Matrix.multiply(XTXIXT,Y);

		// The array is sized from the requested degree, so coefficients above usedDegree stay 0.
		// apply() still works with them because they add nothing.
		coefficients_ = new double[degree + 1];
		for (int i = 0; i < LEN; i++){
		  coefficients_[i] = B.getValue(i,0);
		}
		coefficients_[0] += yMean;		
	}
	
	/**
	 * Apply the equation to a value and return the result.
	*/
	public double apply(double xValue) {
	    // apply() must shift by the same mean used in fit, because the coefficients are for powers
	    // of (x - xMean).
	    xValue -= xMean_;
	    double result = 0.0;
	    for (int i=0; i<coefficients_.length; i++) {
	      result += coefficients_[i]*Math.pow(xValue,i);
	    }
	    return result;
	}
	
	/**
	* The first element in the array is the constant coefficient,
	* the last value is the coefficient of the highest order
	*/
	public double[] getCoefficients(){
	    return coefficients_;
	}
	
	public double getXMean() {
	    return xMean_;
	}

}
