/*
 * Reduces each channel of a tensor to a smaller matrix by keeping k entries per row or per column
 * in their original order, and scatters errors back to where those entries came from. Subclasses
 * supply pooling and reversePooling; feedForward and backPropagate loop over channels and call
 * them. The static helpers build a 0/1 mask of the kept positions, gather the masked values into a
 * k-wide or k-tall matrix, and reverse that gather with the same mask. The layer has no
 * parameters, so its parameter, gradient, update and norm methods are empty or return empty
 * tensors.
 */
package renviza.watson.math.nn;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import renviza.datastructure.SortAlgorithm;
import renviza.watson.math.DoubleMatrix;

/**
 * KMaxPoolingLayer is a general class for pooling a list a 2D matrix into
 * a list of smaller matrices. In the max pooling layer, it keeps k*k
 * entries of one feature map according to some fixed order. In a common case,
 * it may keep the k maximum values of one feature map, while keeps the order
 * that these k values appear in the original feature map. 
 */
public abstract class KMaxPoolingLayer extends NNLayer
{
	private static final long serialVersionUID = 1L;

	int k;
	
	public KMaxPoolingLayer(int kmax)
	{
		k = kmax;
		// Always linear, since pooling only selects values and applies no activation of its own.
		type = ActivationFunction.ActivationType.LINEAR;
	}
	
	@Override
	public void initialize(Random rnd) {}

	@Override
	public void clearSumGradSquare() {}
	
	@Override
	public DoubleTensor getParams()
	{
		// A capacity-0 tensor stands for "no parameters"; adding to it throws.
		return new DoubleTensor(0);
	}
	
	@Override
	public void setParams(DoubleTensor params) {}

	@Override
	public DoubleTensor feedForward(DoubleTensor lowLayerActivations)
	{
		DoubleTensor highLayerActivation = new DoubleTensor(lowLayerActivations.getChannelSize());
		for (int i = 0; i < lowLayerActivations.getChannelSize(); i++)
		{
			DoubleMatrix inMap = lowLayerActivations.get(i);
			DoubleMatrix outMap = pooling(inMap);
			highLayerActivation.add(outMap);
		}
		
		return highLayerActivation;
	}
	
	public abstract DoubleMatrix pooling(DoubleMatrix inMap);

	@Override
	public DoubleTensor backPropagate(
			DoubleTensor highLayerErrors, DoubleTensor lowLayerActivations, ActivationFunction.ActivationType lowLayerType)
	{
		DoubleTensor lowLayerErrorMaps = new DoubleTensor(highLayerErrors.getChannelSize());
		
		// For each feature map
		for (int l = 0; l < highLayerErrors.getChannelSize(); l++)
		{
			DoubleMatrix highErrorMap = highLayerErrors.get(l);
			
			DoubleMatrix lowActivationMap = lowLayerActivations.get(l);
			// The mask or selection used here must match the one pooling chose in feedForward, or
			// errors land on the wrong positions.
			DoubleMatrix lowErrorMap = reversePooling(highErrorMap, lowActivationMap, lowLayerType);
			
			// mutiply gradient at the end
			for (int i = 0; i < lowErrorMap.getRowSize(); i++)
			{
	            for (int j = 0; j < lowErrorMap.getColumnSize(); j++)
	            {
	            	double value = lowErrorMap.get(i, j);
	            	// The activation derivative is applied here, after reversePooling, and
	            	// lowActivationMap must have the same shape as lowErrorMap.
	            	value *= ActivationFunction.gradient(lowActivationMap.get(i, j), lowLayerType);
	            	lowErrorMap.set(i, j, value);
	            }
	        }    

			lowLayerErrorMaps.add(lowErrorMap);
		}
		
		return lowLayerErrorMaps;
	}
	
	public abstract DoubleMatrix reversePooling(
			DoubleMatrix highErrorMap, DoubleMatrix lowActivationMap, ActivationFunction.ActivationType lowLayerType);

	@Override
	public DoubleTensor calGradients(
			DoubleTensor lowLayerActivations, DoubleTensor errorsLayer)
	{
		// KMaxPoolingLayer does not have parameters.
		return new DoubleTensor(0);
	}

	@Override
	public void updateParameters(DoubleTensor gradients, double alpha, double beta) {}

	@Override
	public double l2Norm()
	{
		return 0.0;
	}
	
	public static DoubleMatrix rowMaskMatrix(DoubleMatrix matrix, int k)
	{
		int row = matrix.getRowSize();
		int column = matrix.getColumnSize();

		DoubleMatrix mask = new DoubleMatrix(row, column, 0.0);
		for (int i = 0; i < row; i++)
		{
			List<Integer> positions = new ArrayList<Integer>(column);
			List<Double> values = new ArrayList<Double>(column);
			for (int j = 0; j < column; j++)
			{
				positions.add(j);
				values.add(matrix.get(i, j));
			}
			
			// SortAlgorithm.BubbleSort reorders the values and their column indices together, and
			// the first k indices after sorting are marked. Since the indices are distinct, each
			// row gets exactly k ones, and k larger than the column count throws when the list
			// runs out.
			SortAlgorithm.BubbleSort(values, positions);
			for (int j = 0; j < k; j++)
			{
				mask.set(i, positions.get(j), 1.0);
			}
		}
		
		return mask;
	}
	
	public static DoubleMatrix rowPooling(DoubleMatrix matrix, DoubleMatrix mask, int k)
	{
		int row = matrix.getRowSize();
		int column = matrix.getColumnSize();
		
		// The output has k columns. Marked values are copied left to right, so the original order
		// is kept: row (5, 1, 7, 3) with mask (1, 0, 1, 0) and k = 2 becomes (5, 7). A mask row
		// with more than k ones overruns the width, and one with fewer leaves trailing zeros.
		DoubleMatrix newMatrix = new DoubleMatrix(row, k, 0.0);
		for (int i = 0; i < row; i++)
		{
			int curK = 0; 
			for (int j = 0; j < column; j++)
			{
				double value = mask.get(i, j);
				if (value != 0) {
					newMatrix.set(i, curK, matrix.get(i, j));
					curK++;
				}
			}
		}
		
		return newMatrix;
	}
	
	public static DoubleMatrix rowKMaxPooling(DoubleMatrix matrix, int k)
	{
		DoubleMatrix rowMask = rowMaskMatrix(matrix, k);
		return rowPooling(matrix, rowMask, k);
	}
	
	public static DoubleMatrix rowReversePooling(DoubleMatrix highLayerMatrix, DoubleMatrix lowLayerMask)
	{
		DoubleMatrix newMatrix = new DoubleMatrix(lowLayerMask.getRowSize(), lowLayerMask.getColumnSize(), 0.0);
		for (int i = 0; i < lowLayerMask.getRowSize(); i++)
		{
			int curK = 0;
			for (int j = 0; j < lowLayerMask.getColumnSize(); j++)
			{
				double value = lowLayerMask.get(i, j);
				if (value != 0) {
					// Marked positions receive the pooled values in left-to-right order and all
					// other positions stay zero: pooled row (5, 7) with mask (1, 0, 1, 0) gives
					// (5, 0, 7, 0).
					newMatrix.set(i, j, highLayerMatrix.get(i, curK));
					curK++;
				}
			}
		}
		
		return newMatrix;
	}

	public static DoubleMatrix columnMaskMatrix(DoubleMatrix matrix, int k)
	{
		int row = matrix.getRowSize();
		int column = matrix.getColumnSize();

		DoubleMatrix mask = new DoubleMatrix(row, column, 0.0);
		for (int j = 0; j < column; j++)
		{
			List<Integer> positions = new ArrayList<Integer>(row);
			List<Double> values = new ArrayList<Double>(row);
			for (int i = 0; i < row; i++)
			{
				positions.add(i);
				values.add(matrix.get(i, j));
			}

			// The column version of the row mask: per column, the first k row indices after
			// sorting are marked.
			SortAlgorithm.BubbleSort(values, positions);
			for (int i = 0; i < k; i++)
			{
				mask.set(positions.get(i), j, 1.0);
			}
		}

		return mask;
	}
	
	public static DoubleMatrix columnPooling(DoubleMatrix matrix, DoubleMatrix mask, int k)
	{
		int row = matrix.getRowSize();
		int column = matrix.getColumnSize();
		
		// The output has k rows, with each column's marked values kept in top-to-bottom order.
		DoubleMatrix newMatrix = new DoubleMatrix(k, column, 0.0);
		for (int j = 0; j < column; j++)
		{
			int curK = 0; 
			for (int i = 0; i < row; i++)
			{
				double value = mask.get(i, j);
				if (value != 0) {
					newMatrix.set(curK, j, matrix.get(i, j));
					curK++;
				}
			}
		}
		
		return newMatrix;
	}
	
	public static DoubleMatrix columnKMaxPooling(DoubleMatrix matrix, int k)
	{
		DoubleMatrix columnMask = columnMaskMatrix(matrix, k);
		return columnPooling(matrix, columnMask, k);
	}
	
	public static DoubleMatrix columnReversePooling(DoubleMatrix highLayerMatrix, DoubleMatrix lowLayerMask)
	{
		DoubleMatrix newMatrix = new DoubleMatrix(lowLayerMask.getRowSize(), lowLayerMask.getColumnSize(), 0.0);
		for (int j = 0; j < lowLayerMask.getColumnSize(); j++)
		{
			int curK = 0; 
			for (int i = 0; i < lowLayerMask.getRowSize(); i++)
			{
				double value = lowLayerMask.get(i, j);
				if (value != 0) {
					// Scatters each pooled column back to its marked rows, top to bottom, leaving
					// zeros elsewhere.
					newMatrix.set(i, j, highLayerMatrix.get(curK, j));
					curK++;
				}
			}
		}
		
		return newMatrix;
	}
    
	public static void main(String[] args) 
    {
    	int k = 3;
    	Random rnd = new Random();
    	rnd.setSeed(System.currentTimeMillis());
    	
    	DoubleMatrix m = new DoubleMatrix(6, 7, rnd);
    	System.out.println("The initial matirx:");
    	System.out.println(m);
    	
    	// Row pooling of the 6x7 matrix gives 6x3, and column pooling of that gives 3x3.
    	DoubleMatrix rowMask = KMaxPoolingLayer.rowMaskMatrix(m, k);
    	DoubleMatrix newMatrix = KMaxPoolingLayer.rowPooling(m, rowMask, k);
    	System.out.println("rowKmaxPooling: \n" + newMatrix);
    	
    	DoubleMatrix columnMask = KMaxPoolingLayer.columnMaskMatrix(newMatrix, k);
    	newMatrix = KMaxPoolingLayer.columnPooling(newMatrix, columnMask, k);
    	System.out.println("columnKmaxPooling: \n" + newMatrix);
    	
    	System.out.println("DONE!");
    }
}
