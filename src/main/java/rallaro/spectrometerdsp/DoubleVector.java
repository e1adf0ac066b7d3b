/*
 * Growable list of Double values that DSPFileParser fills from calibration files and returns to
 * callers. The array constructors copy the first size elements, and getContentAsArray unboxes the
 * list into a new double[]. getContent and setContent hand over the list itself, so changes made
 * through either one affect this vector.
 */
package rallaro.spectrometerdsp;

import java.util.ArrayList;
import java.util.List;

public class DoubleVector
{
    private List<Double> content;

    public DoubleVector()
    {
        this.content = new ArrayList<Double>();
    }

    /**
     * Copies only the first size entries; a size larger than data.length throws
     * ArrayIndexOutOfBoundsException.
     */
    public DoubleVector(double[] data, int size) {
        this.content = new ArrayList<Double>();
        this.content.clear();

        for (int i = 0; i < size; i++){
            this.addItem(data[i]);
        }
    }

    /**
     * Each int is widened to double, so 3 is stored as 3.0.
     */
    public DoubleVector(int[] data, int size) {
        this.content = new ArrayList<Double>();
        this.content.clear();

        for (int i = 0; i < size; i++){
            this.addItem((double)data[i]);
        }
    }

    public void addItem(Double newItem)
    {
        this.content.add(newItem);
    }

    public List<Double> getContent()
    {
        return content;
    }

    /**
     * Builds a new array on each call, so changing the array does not change the vector.
     */
    public double[] getContentAsArray()
    {
        double[] a = new double[content.size()];

        for (int i = 0; i < content.size(); i++){
            a[i] = content.get(i);
        }

        return a;
    }

    public void setContent(List<Double> content)
    {
        this.content = content;
    }

    @Override
    public String toString()
    {
        StringBuilder sb =  new StringBuilder("");
        for (Double d : content)
        {
            sb.append(d.toString());
            sb.append(DSPFileParser.END_LINE_DELIMITER);
        }
        return sb.toString();
    }

    public int getSize()
    {
        return content.size();
    }
}
