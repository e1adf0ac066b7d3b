package cytemex.validation.util;

/**
 * Crout-style LU factorisation: L carries the pivots on its diagonal and U has a unit diagonal, so
 * A = L*U with det(A) = product of L's diagonal.
 */
public class LUDecomposition {
	
	private Matrix L_;
	private Matrix U_;
	
	public LUDecomposition(Matrix matrix) {
		try {
			decomposition(matrix);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}

	}
	
	private void decomposition(Matrix matrix) throws Exception {
	    if (matrix.numRows() != matrix.numCols()) {
            throw new Exception( "Cannot LU Decompose a non-square matrix!" );
        }
        
        final int n = matrix.numRows();
        double[][] u = new double[matrix.numRows()][matrix.numCols()];
        double[][] l = new double[matrix.numRows()][matrix.numCols()];
        
        // Unit diagonal, so det(U) = 1!
        for (int i=0; i<n; i++) {
            // The diagonal of U is preset to 1; the j loop below rewrites u[i][i] to
            // (A[i][i]-sum)/l[i][i], which equals 1 because l[i][i] was just computed from the
            // same sum.
            u[i][i] = 1;
        }

        //LU Decomposition
        for (int i=0; i<n; i++) {
            // Column i of L must be filled before row i of U, since every U entry in that row
            // divides by l[i][i].
            for (int k=i; k<n; k++) {
                double sum = 0;
                for (int m=0; m<i; m++) {
                    sum += l[k][m]*u[m][i];
                }
                l[k][i] = matrix.getValue(k,i) - sum;
            }

            for (int j=i; j<n; j++) {
                double sum = 0;
                for (int m=0; m<i; m++) {
                    sum += l[i][m]*u[m][j];
                }
                // There is no pivoting, so an exact zero pivot stops the factorisation even when
                // the matrix itself is invertible, for example [[0,1],[1,0]].
                if (l[i][i] == 0) {
                    throw new Exception( "det(L) close to 0! Can't divide by 0..." );
                }
                u[i][j] = (matrix.getValue(i,j) - sum) / l[i][i];
            }
        }
        
        U_ = new Matrix(u);
		L_ = new Matrix(l);
	}
	
	//Returns lower triangular matrix L
	public Matrix getL() {
	    return L_;
	}
    
	// Returns upper triangular matrix U
	public Matrix getU() {
	    return U_;
	}
    
    
    /**
    * Uses LU Decomposition to solve the equation Ax=b.
    *
    * @param b A Matrix object.
    * @return x A Matrix object.
    */
    public Matrix solve(Matrix b) throws Exception {
        // Only the first column of b is read; extra columns are ignored.
        int n = L_.numRows();
        if (b.numRows() != n) {
            throw new Exception("b should have same number of rows as A!");
        }
    	
    	double y[] = new double[n];
    	// Solve Ly = b
    	for (int i = 0; i < n; i++) {
    		double sum = b.getValue(i, 0);
    		for (int k = 0; k < i; k++)
    			sum -= L_.getValue(i, k) * y[k];
    		// Forward substitution divides by L's diagonal, which is the pivot.
    		y[i] = sum / L_.getValue(i, i);
    	}
    	double[][] xArray = new double[n][1];
    	// Solve Ux = y
    	for (int i = n - 1; i >= 0; i--) {
    		double sum = y[i];
    		for (int k = n - 1; k > i; k--)
    			sum -= U_.getValue(i, k) * xArray[k][0];
    		// Back substitution; U's diagonal is 1 here, so this division leaves the value
    		// unchanged.
    		xArray[i][0] = sum / U_.getValue(i, i);
    	}
    	return new Matrix(xArray);
    }
    
    
    /**
    * Returns the inverse.
    * Assume A is the original matrix.
    * A*Ainv = I.
    * With LU Decomposition:
    * L*U*Ainv = I.
    * Solve for one column of Ainv at a time.
    *
    */
    public Matrix inverse() throws Exception {

        // Solve for one column of 'inv' at a time.
        double[][] inv = new double[L_.numRows()][L_.numRows()];

        for (int i=0; i<inv.length; i++) {
            // Each pass solves A*x = e_i, and x becomes column i of the inverse.
            Matrix columnIdentity = new Matrix(inv.length, 1);
            columnIdentity.setValue(i, 0, 1);
            Matrix col = solve(columnIdentity);
            for (int j=0; j<inv.length; j++) {
                // Set one column of 'inv'.
                inv[j][i] = col.getValue(j, 0);
            }
        }

        return new Matrix(inv);
    }
}
