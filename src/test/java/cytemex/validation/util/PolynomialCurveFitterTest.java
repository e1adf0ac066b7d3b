/*
 * Checks PolynomialCurveFitter and LUDecomposition. A parabola must be fitted exactly, with
 * coefficients in powers of x minus the mean of x. A degree above the point count must still give
 * that many coefficients, but with an exact low-order fit. LUDecomposition must solve and invert a
 * 2x2 system and reject a singular matrix in its constructor.
 */
package cytemex.validation.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PolynomialCurveFitterTest {

    private static List<Pair<Float, Float>> points(float[] xs, float[] ys) {
        List<Pair<Float, Float>> list = new ArrayList<>();
        // Pairs are (x, y) in array order, and the two arrays must have the same length.
        for (int i = 0; i < xs.length; i++) list.add(new Pair<>(xs[i], ys[i]));
        return list;
    }

    @Test
    public void fitsAParabolaExactlyAroundTheMeanOfX() throws Exception {
        // y = 1 + 2x + 3x^2 at x = 0..4; mean of x is 2, so in powers of (x - 2): 17 + 14u + 3u^2
        float[] xs = {0, 1, 2, 3, 4};
        float[] ys = new float[5];
        // Example: x = 3 gives 1 + 6 + 27 = 34.
        for (int i = 0; i < 5; i++) ys[i] = 1 + 2 * xs[i] + 3 * xs[i] * xs[i];
        PolynomialCurveFitter fitter = new PolynomialCurveFitter();
        fitter.fit(points(xs, ys), 2);
        assertEquals(2.0, fitter.getXMean(), 1e-9);
        assertArrayEquals(new double[]{17, 14, 3}, fitter.getCoefficients(), 1e-6);
        // Evaluating at x = 10, well outside the data, gives 1 + 20 + 300 = 321 only if apply
        // subtracts the mean 2 before using the coefficients.
        assertEquals(1 + 2 * 10 + 3 * 100, fitter.apply(10), 1e-4);
    }

    @Test
    public void degreeAboveThePointCountIsCutToAnExactFit() throws Exception {
        PolynomialCurveFitter fitter = new PolynomialCurveFitter();
        // Two points on y = 2x, with degree 3 requested.
        fitter.fit(points(new float[]{1, 3}, new float[]{2, 6}), 3);
        assertEquals(4, fitter.getCoefficients().length);
        // The line through (1, 2) and (3, 6) gives 10 at x = 5, and the unused higher coefficients
        // must be exactly zero.
        assertEquals(10.0, fitter.apply(5), 1e-6);
        assertEquals(0.0, fitter.getCoefficients()[2], 0);
    }

    @Test
    public void luSolvesAndInvertsASmallSystem() throws Exception {
        // 2x + y = 5, x + 3y = 10  ->  x = 1, y = 3
        LUDecomposition lu = new LUDecomposition(new Matrix(new double[][]{{2, 1}, {1, 3}}));
        Matrix solution = lu.solve(new Matrix(new double[][]{{5}, {10}}));
        assertEquals(1.0, solution.getValue(0, 0), 1e-9);
        assertEquals(3.0, solution.getValue(1, 0), 1e-9);
        Matrix inverse = lu.inverse();
        // The inverse of [[2, 1], [1, 3]] is [[3, -1], [-1, 2]] / 5, which gives 0.6 and -0.2.
        assertEquals(0.6, inverse.getValue(0, 0), 1e-9);
        assertEquals(-0.2, inverse.getValue(0, 1), 1e-9);
        // a singular matrix is refused at once, not built without L and U
        assertThrows(IllegalArgumentException.class, () -> new LUDecomposition(new Matrix(new double[][]{{1, 2}, {2, 4}})));
    }
}
