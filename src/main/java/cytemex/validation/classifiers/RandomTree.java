/*
 * Grows and applies a binary decision tree over instances stored as double arrays whose last
 * element is the class label. A node is constructed from its class counts, which fixes its entropy
 * and size. buildClassifier then attaches the training rows and calls recurseGrow. At each node
 * recurseGrow tries a few distinct random attributes through splitForAttribute, keeps the split
 * with the lowest weighted child entropy, and recurses into the two children that split produced.
 * A leaf has attributeIndex_ -1 and keeps its class in splitValue_. classifyInstance walks that
 * structure, and trees are saved either by the binary writeObject/readObject pair or by the
 * line-based writeExternal/readExternal pair.
 */
package cytemex.validation.classifiers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Class implementing a C4.5 style decision tree classifier built using the random strategy,
 * where during the generation of the classifier a subset of attributes is chosen as potential
 * discriminators.
 */
public class RandomTree implements Serializable {

	private class AttributeComparator implements Comparator<double[]> {

		private int attrIndex_;

		public AttributeComparator(int attrIndex) {
			attrIndex_ = attrIndex;
		}

		@Override
		public int compare(double[] a, double[] b) {
			// Tied rows are ordered by identity hash code, so their relative order, and therefore
			// where class changes fall, can differ between runs.
			int ret = Double.compare(a[attrIndex_], b[attrIndex_]);
			// Also compare objects to avoid issues where multiple attributes with the same
			// value and different classes
			if(ret != 0) {
				return ret;
			} else {
				return Integer.compare(a.hashCode(), b.hashCode());
			}
		}

	}


	private static final long serialVersionUID = 1L;
	private String attrName_;
	private int attributeIndex_;
	/**
	 * Needed only while growing. It is not written by either serialisation form.
	 */
	private transient List<double[]> instances_;
	private RandomTree leftNode_;
	private RandomTree rightNode_;
	/**
	 * Set as a side effect of calculateEntropy and not restored when a tree is read back.
	 */
	private transient int size_;

	/**
	 * At a leaf this holds the predicted class label instead of a threshold.
	 */
	private double splitValue_;
	
	private int[] classCounts_;

	private transient double entropy_;
	
	public RandomTree() {}

	public RandomTree(int[] classCounts) {
		classCounts_ = classCounts;
		entropy_ = calculateEntropy(classCounts);
	}

	/**
	 * Counts {2,2} give f = 0.5 twice and entropy 1.0. Counts {4,0} reach f == 1 and return 0 at
	 * once.
	 */
	private double calculateEntropy(int[] classCounts) {
		size_ = 0;
		for(int i = 0; i < classCounts.length; i++) {
			size_ += classCounts[i];
		}
		double entropy = 0;
		for(int i = 0; i < classCounts.length; i++) {
			double f = classCounts[i] / (double)size_;
			if(f == 1) {
				// complete homogeneity
				return 0;
			}
			if(f != 0) {
				entropy -= f * log2(f);
			}
		}
		return entropy;
	}

	/**
	 * Reads fields in exactly the order writeObject writes them. Child nodes follow only when the
	 * node is internal.
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		attrName_ = (String)in.readObject();
		attributeIndex_ = in.readInt();
		int size = in.readInt();
		classCounts_ = new int[size];
		for(int i = 0; i < size; i++) {
			classCounts_[i] = in.readInt();
		}
		splitValue_ = in.readDouble();
		if(attributeIndex_ != -1) {
			leftNode_ = (RandomTree) in.readObject();
			rightNode_ = (RandomTree) in.readObject();
		}
	}

	private void recurseGrow(int tries, Random rand) {
		// Starting from the node's own entropy means a split is kept only if it lowers entropy. If
		// none does, the node stays a leaf.
		double minimum = entropy_;
		double splitValue = 0;
		double childEntropy;
		double[] data;
		RandomTree children[] = null;
		int attrIndex, minimumAttrIndex = -1;

		if(minimum == 0) {
			// Perfect information gain, so nothing to split
			attributeIndex_ = -1;
			// With zero entropy only one class count is nonzero, so this picks that class.
			for(int i = 0; i < classCounts_.length; i++) {
				if(classCounts_[i] > 0) {
					splitValue_ = i;
				}
			}
			return;
		}

		Set<Integer> used = new HashSet<Integer>();
		while(used.size() < tries) {
			do {
				// The bound excludes the last element, which is the label. tries must not exceed
				// the attribute count, or this loop cannot finish.
				attrIndex = rand.nextInt(instances_.get(0).length - 1);
			} while(used.contains(attrIndex));
			used.add(attrIndex);
			RandomTree[] ch = new RandomTree[2];
			data = splitForAttribute(attrIndex, ch);
			childEntropy = data[1];
			if(childEntropy < minimum) {
				splitValue = data[0];
				minimum = childEntropy;
				minimumAttrIndex = attrIndex;
				children = ch;
			}
		}
		attributeIndex_ = minimumAttrIndex;
		attrName_ = "attribute-" + attributeIndex_; 
		splitValue_ = splitValue;
		if(attributeIndex_ != -1) {
			// Children already hold their share of the sorted rows from splitForAttribute, and
			// growth proceeds depth first.
			leftNode_ = children[0];
			leftNode_.recurseGrow(tries, rand);

			rightNode_ = children[1];
			rightNode_.recurseGrow(tries, rand);
		}
	}

	private double[] splitForAttribute(int attrIndex, RandomTree[] children) {
		// Sorts the node's own list in place, so the child sublists taken below are contiguous
		// runs of it.
		Collections.sort(instances_, new AttributeComparator(attrIndex));
		int leftCounts[] = new int[classCounts_.length];

		double splitValue = 0, childEntropy, minimum = Double.MAX_VALUE;
		int lastclass = -1, cls;
		RandomTree best[] = null;
		double last = -1;
		for(double[] aInst : instances_) {
			cls = (int)aInst[aInst.length - 1];
			double current = aInst[attrIndex];

			// Thresholds are tried only where the class changes along the sorted order. For values
			// 1.0(A), 2.0(A), 4.0(B), the candidate is 3.0, with left {2,0} and right {0,1}.
			if(lastclass != -1 && cls != lastclass) {
				// Split on a change in class and on change in sort order value
				int[] rightCounts = subtractArray(classCounts_, leftCounts);
				RandomTree[] subtrees = new RandomTree[] {new RandomTree(Arrays.copyOf(leftCounts, leftCounts.length)), 
						new RandomTree(rightCounts)};
				// Calculate the information gain for this split
				double lhs = subtrees[0].getEntropy();
				int lhsSize = subtrees[0].getSize();
				double sv = (last + current) / 2;
				double rhs = subtrees[1].getEntropy();
				int rhsSize = subtrees[1].getSize();
				int totalSize = getSize();
				// Children are weighted by size. Left entropy 1.0 over 4 rows and right 0 over 2
				// rows give 4/6 ≈ 0.667.
				childEntropy = ((lhs * lhsSize) + (rhs * rhsSize)) / totalSize;
				if(childEntropy < minimum) {
					minimum = childEntropy;
					best = subtrees;
					splitValue = sv;
				}
			}
			leftCounts[cls]++;
			lastclass = cls;
			last = current;
		}
		// best is set whenever the rows hold more than one class, which recurseGrow ensures by
		// stopping at zero entropy.
		children[0] = best[0];
		children[0].instances_ = new ArrayList<double[]>(instances_.subList(0, children[0].getSize()));
		children[1] = best[1];
		children[1].instances_ = new ArrayList<double[]>(instances_.subList(children[0].getSize(), instances_.size()));
		return new double[] {splitValue, minimum};
	}

	/**
	 * Layout: name, index, count length, counts, split value, then two subtrees for internal nodes
	 * only.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(attrName_);
		out.writeInt(attributeIndex_);
		out.writeInt(classCounts_.length);
		for(int i : classCounts_) {
			out.writeInt(i);
		}
		out.writeDouble(splitValue_);
		if(attributeIndex_ != -1) {
			out.writeObject(leftNode_);
			out.writeObject(rightNode_);
		}
	}

	public void buildClassifier(List<double[]> instances, Random rand) {
		// Number of attributes tried per split
		int m_kValue = (int) RandomTree.log2(instances.get(0).length - 1) + 1;
		instances_ = instances;
		recurseGrow(m_kValue, rand);
	}

	public int classifyInstance(double[] vector) {
		if (isLeaf()) {
			return (int) splitValue_;
		}

		// Values equal to the threshold go right, matching the "<" and ">=" labels in toString.
		if (vector[attributeIndex_] < splitValue_) {
			return leftNode_.classifyInstance(vector);
		} else {
			return rightNode_.classifyInstance(vector);
		}
	}

	public int getAttributeIndex() {
		return attributeIndex_;
	}

	/**
	 * Returns an array containing the frequencies of all classes for the subtree, indexed by class.<br>
	 * WARNING: for efficiency the frequency array is not cloned, so use with care.
	 * @return classCounts the class frequency array
	 */
	public int[] getClassCounts() {
		return classCounts_;
	}

	public double getEntropy() {
		return entropy_;
	}

	public List<double[]> getInstances() {
		return instances_;
	}

	public int getSize() {
		return size_;
	}

	public double getSplitValue() {
		return splitValue_;
	}

	public RandomTree[] getSubTrees() {
		return new RandomTree[] {leftNode_, rightNode_};
	}

	public boolean isLeaf() {
		return attributeIndex_ == -1;
	}

	public void readExternal(BufferedReader in) throws IOException {
		attributeIndex_ = Integer.parseInt(in.readLine());
		splitValue_ = Double.parseDouble(in.readLine());
		// The text form stores no counts, so leaves read this way print as [].
		classCounts_ = new int[0];

		if(attributeIndex_ != -1) {
			leftNode_ = new RandomTree();
			leftNode_.readExternal(in);

			rightNode_ = new RandomTree();
			rightNode_.readExternal(in);
		}
	}

	public String toString() {
		return toString(0);
	}

	public String toString(int depth) {
		if (isLeaf()) {
			return Arrays.toString(classCounts_);
		}

		DecimalFormat df = new DecimalFormat("0.000000");

		// Builds two spaces of indentation per depth level.
		String s = new String(new char[depth]).replace("\0", "  ");

		StringBuilder sb = new StringBuilder(s);
		String splitStr = df.format(splitValue_);
		sb.append("attr-" + attributeIndex_ + " < " + splitStr);

		if (leftNode_.isLeaf()) {
			sb.append(" : " + (int)leftNode_.splitValue_);
		} else {
			sb.append("\n" + leftNode_.toString(depth+1));
		}

		sb.append("\n" + s);
		sb.append("attr-" + attributeIndex_ + " >= " + splitStr);

		if (rightNode_.isLeaf()) {
			sb.append(" : " + (int)rightNode_.splitValue_);
		} else {
			sb.append("\n" + rightNode_.toString(depth+1));
		}
		return sb.toString();
	}

	public void writeExternal(BufferedWriter out) throws IOException {
		out.write(attributeIndex_ + "\n");
		// Double.toString output parses back to the same double in readExternal.
		out.write(splitValue_ + "\n");
		if(attributeIndex_ != -1) {
			leftNode_.writeExternal(out);
			rightNode_.writeExternal(out);
		}
	}

	public static final double log2(double a) {
		return Math.log(a) / Math.log(2);
	}

	/**
	 * Returns the right-child counts as the parent counts minus the left counts, one class at a
	 * time.
	 */
	public static int[] subtractArray(int[] labels, int[] remove) {
		int[] ret = new int[labels.length];
		for(int i = 0; i < labels.length; i++) {
			ret[i] = labels[i] - remove[i];
		}
		return ret;
	}

}
