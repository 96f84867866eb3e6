package renviza.watson.math.nn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import renviza.watson.math.DoubleMatrix;
import renviza.watson.math.DoubleVector;

/**
 * A DoubleTensor is a container for 3D double matrix.
 * For simplicity, we also include fully connection layer
 * and the output of a lookup layer as a 1d tensor. 
 * 
 * A 1d tensor should have only 1 DoubleMatrix with one row (row vector).
 * 
 */
public class DoubleTensor implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * values holds at most numChannel matrices. numChannel is a fixed capacity set at
	 * construction, and getChannelSize reports it even before every channel is added, so loops
	 * over it need every slot filled first.
	 */
	private List<DoubleMatrix> values;
	private int numChannel;
	
	/**
	 * This is more like a constructor for a 1d tensor
	 * @param vec
	 */
	public DoubleTensor(DoubleVector vec) 
	{
		this(vec, false);
	}
	
	/**
	 * Tricky here. In a convolutional network, the output of the last convolutional layer
	 * and the first full connection layer are both 1 dimensional. But since the tensor in the middle
	 * layers are stored in a list of multiple 2d matrix. Therefore, the last convolutional layer
	 * tensor have dimension = number of channel x 1 (x 1). Since it is actually a vector operation.
	 * We keep the third dimension.
	 * But passing to the first full connection layer, here we store the values as 1 row vector. 
	 */
    public DoubleTensor(DoubleVector vec, boolean isConvolutionalOutLayer) 
    {
        // true gives one 1 x 1 matrix per element; false gives a single 1 x n matrix. Read the
        // values back with getDoubleVector using the same flag, because without it only channel 0
        // is returned.
        if (isConvolutionalOutLayer) {
            // passed from the output of convolutional layer and the output of a look-up layer
            // The tensor should have multiple one by one DoubleMatrix
            numChannel = vec.getDimension();
            values = new ArrayList<DoubleMatrix> (numChannel);
            for (int i = 0; i < numChannel; i++)
            {
                values.add(new DoubleMatrix(1, 1, vec.get(i)));
            }
        } else {
            // passed from the output from full connection layer.
            // The tensor should only have one DoubleMatrix with one row.
            numChannel = 1;
            values = new ArrayList<DoubleMatrix> (1);
            values.add(new DoubleMatrix(vec));
        }
    }
    
	/**
	 * This is a tricky init method. To make life easy, we suppose the vector is an 1d representation of
	 * a series of matrix. Therefore, we only need the number of channels to reconstruct the tensor.
	 * @param vec
	 * @param mapSize
	 */
	public DoubleTensor(DoubleVector vec, int mapSize)
	{
		// A mapSize of 0 makes the division below throw ArithmeticException.
		numChannel = mapSize;
		values = new ArrayList<DoubleMatrix> (numChannel);
		
		double[] array = vec.toArray();
		// Integer division: 10 values and mapSize 3 give three 1 x 3 channels, and the tenth value
		// is not copied.
		int dimPerOne = array.length / mapSize;
		for (int i = 0; i < numChannel; i++)
		{
			int start = i * dimPerOne;
			double[] curArray = new double[dimPerOne];
			System.arraycopy(array, start, curArray, 0, dimPerOne);
			
			values.add(new DoubleMatrix(1, dimPerOne, curArray));
		}
	}
	
	/**
	 * Initiate an empty tensor with capacity of size.
	 * @param size
	 */
	public DoubleTensor(int size)
	{
		// size is the capacity, not a count of filled channels. A tensor built with 0 can never
		// take a matrix.
		numChannel = size;
		values = new ArrayList<DoubleMatrix> (size);
	}
	
	/**
	 * Initiate a new tensor with only one matrix inside.
	 * @param matrix
	 */
	public DoubleTensor(DoubleMatrix matrix)
	{
		this(1);
		this.add(matrix);
	}

	/**
	 * Build a new tensor with the same shape as @param tensor. 
	 * However, all values are zeros in the new tensor.
	 * 
	 * @param tensor
	 * @return
	 */
	public static DoubleTensor buildSameShapeTensor(DoubleTensor tensor)
	{
		// The copy is zero-filled with the same shape per channel. Every channel of the source
		// must already be filled.
		DoubleTensor newTensor = new DoubleTensor(tensor.getChannelSize());
		for (int i = 0; i < tensor.getChannelSize(); i++)
		{
			DoubleMatrix m = tensor.get(i);
			newTensor.add(new DoubleMatrix(m.getRowSize(), m.getColumnSize(), 0.0));
		}
		return newTensor;
	}
	
	/**
	 * For one dimensional tensor.
	 * @return
	 */
	public DoubleVector getDoubleVector()
	{
		return getDoubleVector(false);
	}
	
	/**
	 * If this is the last convolutional layer and now transit to full connection layer,
	 * the dimension of this tensor should be a channel X 1 X 1. For this case, we treat it
	 * as a vector whose dimension is equal to the number of channels.
	 * 
	 * @param isConvolutionalOutLayer
	 * @return
	 */
	public DoubleVector getDoubleVector(boolean isConvolutionalOutLayer)
	{
		if (!isConvolutionalOutLayer) {
			// Only channel 0 is read; any other channels are ignored.
			return values.get(0).getDoubleVector();
		} else {
			// this is a convolutional output layer
			int dimension = 0;
			for (int i = 0; i < getChannelSize(); i++)
			{
				// Channels are concatenated in channel order. For example, channels of 2 x 3 and 1
				// x 4 give a vector of 10.
				dimension += this.get(i).getArray().length;
			}
			
			double[] vs = new double[dimension];
			Arrays.fill(vs, 0);
			int bias = 0;
			for (int i = 0; i < getChannelSize(); i++)
			{
				double[] curVector = this.get(i).getArray();
				System.arraycopy(curVector, 0, vs, bias, curVector.length);
				bias += curVector.length;
			}
			
			DoubleVector vector = new DoubleVector(vs);
			return vector;
		}
	}
	
	/**
	 * Add 1D vector into the tensor.
	 * Some inner length check should be done before calling this method.
	 * @param vec
	 */
	public void add(DoubleVector vec)
	{
		// Throws once the capacity given at construction is used up.
		checkCapacity();
		values.add(new DoubleMatrix(vec));
	}
	
	/**
	 * Add 2D vector into the tensor.
	 * Some inner length check should be done before calling this method.
	 * @param matrix
	 */
	public void add(DoubleMatrix matrix)
	{
		checkCapacity();
		// The matrix itself is stored, not a copy, so later changes to it show up in this tensor.
		values.add(matrix);
	}
	
	/**
	 * Set the matrix at channel i (from 0) to @param matrix
	 * @param i
	 * @param matrix
	 */
	public void set(int i, DoubleMatrix matrix)
	{
		// This does not check capacity, and i must index a channel that was already added.
		values.set(i, matrix);
	}
	
	/**
	 * Set value at position (j, k) of channel i to @param value
	 * @param i
	 * @param j
	 * @param k
	 * @param value
	 */
	public void set(int i, int j, int k, double value)
	{
		values.get(i).set(j, k, value);
	}
	
	/**
	 * Get value at position (j, k) of channel i
	 * @param i
	 * @param j
	 * @param k
	 * @return
	 */
	public double get(int i, int j, int k)
	{
		return values.get(i).get(j, k);
	}
	
	/**
	 * Get matrix at channel i
	 * @param i
	 * @return
	 */
	public DoubleMatrix get(int i)
	{
		return values.get(i);
	}
	
	/**
	 * Get the number of channels
	 * @return
	 */
	public int getChannelSize()
	{
		return numChannel;
	}

	/**
	 * Check if the tensor is a vector, ie with 1 channel and 1 row.
	 * @return
	 */
	public boolean isVector()
	{
		if (numChannel != 1) {
			return false;
		}
		
		// An empty tensor with capacity 1 throws IndexOutOfBoundsException here instead of
		// returning false.
		if (values.get(0).getRowSize() != 1) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * In place add tensor to "this"
	 * Caution: no dimension length check.
	 */
	public void inplaceAdd(DoubleTensor tensor)
	{
		// The loop runs over this tensor's channel count, so the other tensor needs at least as
		// many channels.
		for (int i = 0; i < numChannel; i++)
		{
			DoubleMatrix inplaceMatrix = this.get(i);
			DoubleMatrix otherMatirx = tensor.get(i);
			inplaceMatrix.inplaceAdd(otherMatirx);
		}
	}
	
	/**
	 * "this" = "this" * factor
	 * In place multiplication of factor
	 * @param factor
	 */
	public void inplaceMultiply(double factor)
	{
		for (int i = 0; i < numChannel; i++)
		{
			this.get(i).inplaceMultiply(factor);
		}
	}
	
	@Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ChannelSize=" + numChannel + "\n");
        for (int i = 0; i < numChannel; i++)
        {
            DoubleMatrix m = values.get(i);
            sb.append("Channel " + i + ": " + m.getRowSize() + " X " + m.getColumnSize() + "\n");
            sb.append(m.toString() + "\n");
        }
        return sb.toString();
    }
    
    public void checkCapacity()
    {
        // With capacity n, exactly n adds succeed and the add after them throws.
        if (values.size() >= numChannel){
            throw new RuntimeException("The tensor has reach its maximum capacity " + numChannel +
                    "! You cannot add more matrix into it!");
        }
    }
    
	public static void main(String[] args) 
    {
    	Random rnd = new Random();
    	rnd.setSeed(System.currentTimeMillis());
    	
    	DoubleTensor tensor = new DoubleTensor(4);
    	tensor.add(new DoubleMatrix(6, 7, rnd));
    	tensor.add(new DoubleMatrix(2, 5, rnd));
    	tensor.add(new DoubleMatrix(4, 3, rnd));
    	tensor.add(new DoubleMatrix(4, 3, rnd));
    	System.out.println(tensor);
    }
}
