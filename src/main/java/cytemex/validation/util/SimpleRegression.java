/*
 * Fits a least-squares line y = intercept + slope·x to points added one at a time and builds the
 * model lazily: addData and clearData mark it stale, and each getter or predict refits once before
 * reading slope_ and intercept_.
 */
package cytemex.validation.util;

import java.io.Serializable;
import java.util.ArrayList;

public class SimpleRegression implements Serializable {
	private static final long serialVersionUID = 1L;

	private double intercept_;
	private double slope_;
	@SuppressWarnings("unchecked")
	private ArrayList<Double>[] dataPoints_ = new ArrayList[] { new ArrayList<Double>(), new ArrayList<Double>() };
		
	private boolean isModelBuilt_= false;
	
	private void buildModel(){
		if(isModelBuilt_)return;
		double[] x=Utils.toDoubleArray(dataPoints_[0]);
		double[] y=Utils.toDoubleArray(dataPoints_[1]);
		// With zero or one point the model falls back to slope 1 and intercept 0, so predict
		// returns its input.
		if(x.length<=1){
			slope_=1.0;
			intercept_=0;
			isModelBuilt_=true;
			return;
		}
		double xMean= Utils.mean(x);
		double yMean= Utils.mean(y);
		double slopeB=0;
		double slopeT=0;
		for(int i=0;i<x.length;i++){
			slopeT+=((x[i]-xMean)*(y[i]-yMean));
			slopeB+=Math.pow((x[i]-xMean), 2);
		}
		// Example: (0,1), (1,3), (2,5) give means 1 and 3, slopeT 4 and slopeB 2, so slope 2 and
		// intercept 1.
		slope_=slopeT/slopeB;
		intercept_=yMean-(slope_*xMean);
		isModelBuilt_=true;
	}
	
	public void addData(double x, double y){
		isModelBuilt_=false;
		dataPoints_[0].add(x);
		dataPoints_[1].add(y);
	}
	
	public void clearData(){
		isModelBuilt_=false;
		dataPoints_[0].clear();
		dataPoints_[1].clear();
	}
	
	public double getIntercept() {
		buildModel();
		return intercept_;
	}
	
	
	public double getSlope() {
		buildModel();
		return slope_;
	}
	
	
	//Based on the model built using the input data, predicts a new value.
	public double predict(double x) {
		buildModel();
		return intercept_ + (x * slope_);
	}
	

	

}
