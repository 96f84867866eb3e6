/*
 * Implements non-overlapping max pooling over rowK by columnK windows of a matrix. MaskMatrix does
 * the core work: it scans each window, keeps the maximum in a smaller result matrix and marks its
 * position with 1 in a full-size mask. pooling returns the result part, while reversePooling
 * rebuilds the mask from the lower layer's activations and routes each upper-layer error only to
 * the cell that won its window. The window sizes come from the constructor or from a config string
 * in the same format toString writes.
 */
package renviza.watson.math.nn;

import java.util.Random;

import renviza.datastructure.Pair;
import renviza.watson.math.DoubleMatrix;

public class MaxPoolingLayer extends KMaxPoolingLayer {

    private static final long serialVersionUID = 1L;
    int rowK;
    int columnK;

    /**
     * Splits on whitespace and reads the text after each '='. Only the first value is checked,
     * against maxpooling ignoring case; the second and third are taken as rowK and columnK by
     * position, as in "layerType=MaxPooling rowK=2 columnK=3". Too few terms or a term without '='
     * raises ArrayIndexOutOfBoundsException, and a non-numeric size raises NumberFormatException.
     */
    public MaxPoolingLayer(String configString) {
        super(0);
        String[] terms = configString.split("\\s");
        String term = terms[0].split("=")[1];
        if (term.toLowerCase().equals("maxpooling")) {
            rowK = Integer.valueOf(terms[1].split("=")[1]);
            columnK = Integer.valueOf(terms[2].split("=")[1]);
        } else {
            throw new RuntimeException("The configString is not for MaxPooling layer. " + configString);
        }
    }

    public MaxPoolingLayer(int rowK, int columnK) {
        super(0);
        this.rowK = rowK;
        this.columnK = columnK;
    }

    @Override
    public DoubleMatrix pooling(DoubleMatrix matrix) {
        // The mask is discarded here; the backward pass rebuilds it in reversePooling.
        return MaskMatrix(matrix, rowK, columnK).getFirst();
    }

    /**
     * Reverse R*C max-pooling operation
     *
     * @param highLayerErrorMap - error map from higher layer
     * @param lowLayerActivationMap - activation map output by lower layer
     */
    @Override
    public DoubleMatrix reversePooling(DoubleMatrix highLayerErrorMap, DoubleMatrix lowLayerActivationMap, ActivationFunction.ActivationType lowlayerType) {
        return reversePooling(highLayerErrorMap, lowLayerActivationMap, rowK, columnK);
    }

    @Override
    public String toString() {
        return String.format("layerType=MaxPooling rowK=%d columnK=%d", rowK, columnK);
    }

    public static DoubleMatrix reversePooling(DoubleMatrix highLayerErrorMap, DoubleMatrix lowLayerActivationMap, int rowK, int columnK) {

        int row = lowLayerActivationMap.getRowSize();
        int column = lowLayerActivationMap.getColumnSize();
        // Integer division drops trailing rows and columns that do not fill a whole window; those
        // cells keep zero error.
        int rowSize = row / rowK;
        int columnSize = column / columnK;
        // The mask is recomputed from the activations, so they must be the same values pooled in
        // the forward pass, or the errors land on other cells.
        DoubleMatrix mask = MaskMatrix(lowLayerActivationMap, rowK, columnK).getSecond();

        DoubleMatrix errorMap = new DoubleMatrix(row, column, 0);
        for (int i = 0; i < rowSize; ++i) {
            for (int j = 0; j < columnSize; ++j) {
                int rowStart = i * rowK;
                int rowEnd = (i + 1) * rowK;
                int columnStart = j * columnK;
                int columnEnd = (j + 1) * columnK;
                // highLayerErrorMap must be at least rowSize by columnSize; each of its values is
                // copied to every cell of its window.
                double curValue = highLayerErrorMap.get(i, j);
                for (int ii = rowStart; ii < rowEnd; ++ii) {
                    for (int jj = columnStart; jj < columnEnd; ++jj) {
                        errorMap.set(ii, jj, curValue);
                    }
                }
            }
        }

        // Multiply each point
        for (int i = 0; i < row; ++i) {
            // Multiplying by the 0/1 mask keeps the error only at the cell that held each window's
            // maximum, so a 2x3 window keeps its error at one cell and zeros the other five.
            for (int j = 0; j < column; ++j) {
                double value = errorMap.get(i, j);
                errorMap.set(i, j, value * mask.get(i, j));
            }
        }

        return errorMap;
    }

    /**
     * Mask one R*C window in the given matrix with max value set to 1.
     *
     * @return <result, mask>
     */
    public static Pair<DoubleMatrix, DoubleMatrix> MaskMatrix(DoubleMatrix matrix, int rowk, int columnk) {
        int row = matrix.getRowSize();
        int column = matrix.getColumnSize();
        // A 6x9 input with 2x3 windows gives a 3x3 result and a 6x9 mask; a 7x10 input gives the
        // same 3x3 result, ignoring the last row and column, with a 7x10 mask.
        int rowSize = row / rowk;
        int columnSize = column / columnk;

        DoubleMatrix mask = new DoubleMatrix(row, column, 0);
        DoubleMatrix result = new DoubleMatrix(rowSize, columnSize, 0);

        for (int i = 0; i < rowSize; ++i) {
            for (int j = 0; j < columnSize; ++j) {
                int rowStart = i * rowk;
                int rowEnd = (i + 1) * rowk;
                int columnStart = j * columnk;
                int columnEnd = (j + 1) * columnk;

                // Starts at the window's top-left cell and replaces it only on a strictly larger
                // value, so on ties the first maximum in row-major order wins and exactly one cell
                // per window is marked.
                int bestRow = rowStart, bestColumn = columnStart;
                double bestValue = matrix.get(bestRow, bestColumn);
                for (int ii = rowStart; ii < rowEnd; ++ii) {
                    for (int jj = columnStart; jj < columnEnd; ++jj) {
                        double curValue = matrix.get(ii, jj);
                        if (curValue > bestValue) {
                            bestValue = curValue;
                            bestRow = ii;
                            bestColumn = jj;
                        }
                    }
                }
                result.set(i, j, bestValue);
                mask.set(bestRow, bestColumn, 1d);
            }
        }

        return new Pair<>(result, mask);
    }

    /**
     * Demonstrates pooling and its reverse on a random 6x9 matrix with 2x3 windows; the seed is
     * the clock, so each run differs.
     */
    public static void main(String[] args) {
        Random rnd = new Random();
        rnd.setSeed(System.currentTimeMillis());
        DoubleMatrix m = new DoubleMatrix(6, 9, rnd);
        System.out.println("The initial matirx:");
        System.out.println(m);
        Pair<DoubleMatrix, DoubleMatrix> result = MaskMatrix(m, 2, 3);
        System.out.println(result.getFirst());
        System.out.println(result.getSecond());
        System.out.println(reversePooling(result.getFirst(), m, 2, 3));
    }
}
