/*
 * Holds a dense two-dimensional array of doubles and provides the linear algebra the regression
 * code builds on: multiply, subtract, transpose, scaling and a column covariance. The arithmetic
 * methods return a new Matrix and leave their operands unchanged, while setValue and the two read
 * methods change this one in place. There are two storage formats: binary Java serialization
 * through readObject/writeObject, and a line-based text form through readExternal/writeExternal,
 * and each reader expects exactly what its writer emits. Column counts come from row 0, so the
 * array is treated as rectangular.
 */
package cytemex.validation.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public class Matrix implements Serializable {
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * Indexed [row][column]; null after the no-argument constructor until readExternal or
	 * deserialization fills it.
	 */
	private double[][] matrix_;

	
	public Matrix(){}
	
	/**
	 * Keeps the caller's array itself, so later writes to that array show up in this Matrix and
	 * the reverse.
	 */
	public Matrix(double[][] matrix){
		matrix_=matrix;
	}
	
	public Matrix(int rows ,int cols){
		matrix_= new double[rows][cols];
	}
	
	/**
	 * Reads the layout writeObject emits: row count, column count, then every value row by row;
	 * the field is rebuilt here because default field serialization is never invoked.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException{
		int row=in.readInt();
		int col=in.readInt();
		matrix_ = new double[row][col];
		for (int i = 0; i < row; i++) {
			for (int j = 0; j <col; j++) {
				matrix_[i][j]=in.readDouble();
			}
		}
	}
	
	/**
	 * Dimensions go first so readObject can allocate the array before reading values.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(matrix_.length);
		out.writeInt(matrix_[0].length);
		for (int i = 0; i < matrix_.length; i++) {
			for (int j = 0; j < matrix_[i].length; j++) {
				out.writeDouble(matrix_[i][j]);
			}
		}
	}
	
	
	// Calculate the covariance matrix
	public Matrix covarianceMatrix() throws Exception {
		// Rows are observations and columns are variables. The all-ones n×n matrix times this puts
		// every column sum in each row, scaling by 1/n turns those into column means, subtracting
		// centres the data, and R^T·R/n gives the population covariance. Example: rows (1,2) and
		// (3,6) give means (2,4), residuals (-1,-2) and (1,2), R^T·R = [[2,4],[4,8]], result
		// [[1,2],[2,4]].
		final int nVars = numRows();
		Matrix ONES = allOnes(nVars, nVars);
		Matrix totalMatrix = Matrix.multiply(ONES, this);
		Matrix scalarTotalMatrix = totalMatrix.scalar(1.0 / nVars);	
		Matrix residualMatrix = Matrix.subtract(this, scalarTotalMatrix);
		totalMatrix = Matrix.multiply(residualMatrix.transpose(),residualMatrix);		
		return (totalMatrix.scalar(1.0 / nVars));
	}
	
	
	
	public double getValue(int r, int c) {
	    return matrix_[r][c];
	}
	
	public int numCols() {
	    // Uses the length of row 0, so a matrix with zero rows throws here.
	    return matrix_[0].length;
	}
	
	
	public int numRows() {
	    return matrix_.length;
	}
	
	
    /**
     * Treats v as a column vector and returns this·v; v.length must equal numCols or multiply
     * throws. Example: [[1,2],[3,4]] applied to [1,1] gives [3,7].
     */
    public double[] operate(final double[] v) throws Exception {
        double[][] vector = new double[v.length][1];
        for (int i=0; i<v.length; i++) {
            vector[i][0] = v[i];
        }
        Matrix out = Matrix.multiply(this, new Matrix(vector));

        double[] output = new double[out.numRows()];
        for (int i=0; i<output.length; i++) {
            output[i] = out.getValue(i,0);
        }

        return output;
    }

    
	/**
	 * Text layout is a line with the row count, a line with the column count, then one line per
	 * row with values split on Utils.DELIMITER, as writeExternal writes them. A row line with
	 * fewer values leaves the remaining entries at 0.
	 */
	public void readExternal(BufferedReader br) throws IOException,ClassNotFoundException {
		int row = Integer.parseInt(br.readLine());
		int col = Integer.parseInt(br.readLine());
		matrix_ = new double[row][col];
		String line;
		for (int i = 0; i < row; i++) {
			line = br.readLine();
			String[] values = line.split(Utils.DELIMITER);
			for (int j = 0; j < values.length; j++) {
				matrix_[i][j] = Double.parseDouble(values[j]);
			}
		}
	}

	
	public Matrix scalar(double c) {
		final int nRows =  numRows();
		final int nCols =  numCols();
		double[][] newValues = new double[nRows][nCols];
		
		for (int c1 = 0; c1 < nCols ; c1++){
			for (int r = 0; r <nRows; r++){ 
				newValues[r][c1]= getValue(r,c1)*c;
			}
		}
		
		return (new Matrix(newValues));
	}

	
	public void setValue(int row,int col,double value) {
	    matrix_[row][col]=value;
	}
	
	
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < numRows(); i++) {
			b.append("{\t");
			for (int j=0; j < numCols(); j++) {
				if (j > 0) {
					b.append("\t");
				}
				b.append(getValue(i,j));
			}
			b.append("\t}\n");
		}
		return b.toString();
	}

	
	public Matrix transpose(){
		final int oldCols = numCols();
		final int oldRows = numRows();
		final int nRows = oldCols;
		final int nCols = oldRows;
		double[][] newValues = new double[nRows][nCols];
		
		for (int r = 0; r < oldRows; r++) {
				for (int c = 0; c < oldCols; c++) {
					// Entry (r,c) moves to (c,r), so a 2×3 input yields a 3×2 result.
					newValues[c][r] = getValue(r,c);
				}
		}
		return (new Matrix(newValues));
	}

	
	public void writeExternal(BufferedWriter out) throws IOException {
			out.write(matrix_.length + "\n");
			out.write(matrix_[0].length + "\n");
			for (int i = 0; i < matrix_.length; i++) {
				for (int j = 0; j < matrix_[i].length; j++) {
					if (j > 0) {
						out.write(";");
					}
					// The default double-to-string form is read back exactly by Double.parseDouble
					// in readExternal, and the literal separator matches Utils.DELIMITER.
					out.write(matrix_[i][j] + "");
				}
				out.write("\n");
			}
	}

	
	public static Matrix allOnes(int rows, int cols){
		double[][] ones = new double[rows][cols];
		for(int i = 0;i< rows;i++){
				Arrays.fill(ones[i],1.0);
			}
		return(new Matrix(ones));
	}

	
	/**
	 * For an r×k m1 and a k×c m2, result entry (r,c) is the dot product of row r of m1 with column
	 * c of m2, giving an r×c matrix.
	 */
	public static Matrix multiply(Matrix m1, Matrix m2) throws Exception{
		final int LHSCols = m1.numCols();
		if(m2.numRows()!=LHSCols){
			throw new Exception("Multipled matrix must have same number of rows as this matrix's number of columns!");
			}
			final int nRows = m1.numRows();
			final int nCols = m2.numCols();
			double[][] newValues = new double[nRows][nCols];

			for (int c = 0; c < nCols; c++) {
				for (int r = 0; r < nRows; r++) {
					newValues[r][c] = 0;
					for (int j = 0; j < LHSCols; j++)
						newValues[r][c] += m1.getValue(r,j) * m2.getValue(j,c);
				}
			}

			return (new Matrix(newValues));
	}
	
	/**
	 * Element-wise m1 − m2; any difference in row or column count throws before allocation.
	 */
	public static Matrix subtract(Matrix m1, Matrix m2) throws Exception{
		if(m1.numRows()!= m2.numRows()||m1.numCols()!= m2.numCols()){
			throw new Exception("Subtracted matrix must have same number of rows and columns as this matrix!");
			}
			final int nRows = m1.numRows();
			final int nCols = m1.numCols();
			double[][] newValues = new double[nRows][nCols];
			for (int c = 0; c < m1.numCols(); c++) {
				for (int r = 0; r < m1.numRows(); r++) {
					newValues[r][c] = m1.getValue(r,c) - m2.getValue(r,c) ;
				}
			}
			return (new Matrix(newValues));
	}
}
