/*
 * Static helpers shared by the matrix and regression code: means, standard deviations and Pearson
 * correlation over arrays, list-to-array conversion, delimiter joining and a serialization-based
 * deep copy. DELIMITER is the separator Matrix.readExternal splits rows on.
 */
package cytemex.validation.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Utils {
	public final static String DELIMITER = ";";
	


	/**
	 * Returns a deep copy of the object
	 */
	public static Object deepCopy(Object object) {
		// Round-trips the object through GZIP-compressed Java serialization, so it and everything
		// it references must be Serializable; any failure prints a stack trace and returns null.
		try {
			// Write the object out to a byte array
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(
					new BufferedOutputStream(new GZIPOutputStream(bos)));
			out.writeObject(object);
			out.flush();
			// Closing before toByteArray flushes the buffer and writes the GZIP trailer; without
			// it the bytes would be incomplete and reading them back would fail.
			out.close();
			// Retrieve an input stream from the byte array and read
			// a copy of the object back in.
			byte[] buff = bos.toByteArray();
			ByteArrayInputStream bis = new ByteArrayInputStream(buff);
			ObjectInputStream in = new ObjectInputStream(
					new BufferedInputStream(new GZIPInputStream(bis)));
			Object temp = in.readObject();
			in.close();
			return temp;
		} catch (Exception e) {
			System.err.println("Failed to copy object!");
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * A null input or delimiter gives null, and an empty array gives ""; {"a","b"} with ";" gives
	 * "a;b".
	 */
	public static String join(String[] input, String delimiter) {
		String result;
		if (input != null && delimiter != null) {
			if (input.length == 0) {
				result = "";
			} else {
				StringBuilder str = new StringBuilder(input[0]);
				for (int i=1; i<input.length; i++) {
					str.append(delimiter + input[i]);
				}
				result = str.toString();
			}
		} else {
			result = null;
		}
		return result;
	}
	
	public static String join(double[] input, String delimiter, int precision) {
		String result;
		if (input != null && delimiter != null) {
			if (input.length == 0) {
				result = "";
			} else {
				// The pattern "#." followed by precision '#' characters gives at most that many
				// decimals, with a decimal point in any locale. For example, precision 2 formats
				// 3.14159 as "3.14".
				StringBuilder decimalFormat =  new StringBuilder( "#." );           
				for( int i = 0; i < precision; i++ ) { 
		            decimalFormat.append( "#" );
		        }
		        DecimalFormat df  = new DecimalFormat(decimalFormat.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT)); 			
			
				// DecimalFormat rounds half-even by default and drops trailing zeros, so 2.50
				// prints as "2.5".
				StringBuilder str = new StringBuilder(df.format(input[0]));
				for (int i=1; i<input.length; i++) {
					str.append(delimiter + df.format(input[i]));
				}
				result = str.toString();
			}
		} else {
			result = null;
		}
		return result;
	}
	
	
	public static double mean (double[] values){
		if(values==null)return Double.NaN;
		double sum=0;
		for (double v:values){
			sum+=v;
		}
		// An empty array gives 0/0, which is NaN.
		return(sum/values.length);
	}
	
	public static float mean (float[] values){
		if(values==null)return Float.NaN;
		float sum=0;
		for (float v:values){
			sum+=v;
		}	
		// Sums in float, so precision is lower than in the double overload.
		return(sum/values.length);	
	}
	
	
	public static double pearsonCorrelation(double[] x, double[] y) throws Exception{
		
		int n =  x.length;
		if(n!=y.length) throw new Exception("Input arrays are of different size!");
		if(x.length<2) throw new Exception("Input arrays is too small!");
		
		double xmean=Utils.mean(x);
		double ymean=Utils.mean(y);
		double covariance=0;
		double sumXsq=0;
		double sumYsq=0;
		
		for(int i=0;i<n;i++){
			covariance+=((x[i]-xmean)*(y[i]-ymean));
			sumXsq+=Math.pow(x[i]-xmean, 2);
			sumYsq+=Math.pow(y[i]-ymean, 2);
		}
		// The result lies in [-1,1]; if either array is constant its sum of squares is 0 and the
		// result is NaN. Example: x (1,2,3) with y (2,4,6) gives 1.
		return(covariance/(Math.pow(sumXsq, 0.5)*Math.pow(sumYsq, 0.5)));
	}
	
	public static float standardDeviation(float[] values){
		if(values==null)return Float.NaN;
		float mean=mean(values);
		float sum=0.0f;
		for (float v:values){
			sum+=Math.pow(v-mean, 2);
		}
		// Divides by n−1 (sample deviation); a single value gives 0/0, which is NaN.
		return((float) Math.pow(sum/(values.length-1),0.5));
	}
	
	public static float[] toFloatArray(ArrayList<Float> list){
		float[] floatArray = new float[list.size()];
		int c = 0;
		// A null element throws NullPointerException when unboxed.
		for(float v : list){
			floatArray[c++] = v;
		}
		return floatArray;
	}

	
	public static double standardDeviation(double[] values) {
		if (values == null)
			return Double.NaN;
		double mean = mean(values);
		double sum = 0.0;
		for (double v : values) {
			sum += Math.pow(v - mean, 2);
		}		
		// Divides by n (population deviation), unlike the float overload. Example: 2,4,4,4,5,5,7,9
		// have mean 5 and squared-deviation sum 32, so the result is sqrt(32/8) = 2.
		return(Math.pow(sum / (values.length), 0.5));
	}

	
	public static double[] toDoubleArray(ArrayList<Double> list){
		double[] doubleArray = new double[list.size()];
		int c = 0;
		for(double v : list){
			doubleArray[c++] = v;
		}
		return doubleArray;
	}
	
}
