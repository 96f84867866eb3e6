/*
 * Row-wise k-max pooling layer configured by a line such as "layerType=RowMaxPooling k=5". The
 * forward pass builds a row mask of the input for k and pools through it. The backward pass
 * rebuilds that mask from the same lower-layer activation, so errors return to the positions the
 * mask selects.
 */
package renviza.watson.math.nn;

import renviza.watson.math.DoubleMatrix;

public class RowKMaxPoolingLayer extends KMaxPoolingLayer {

	private static final long serialVersionUID = 1L;

	/**
	 * The first token's value must equal rowmaxpooling in any case, and the second token's value
	 * becomes k. "k=5" gives 5.
	 */
	public RowKMaxPoolingLayer(String configString) {
		super(0);
		String[] terms = configString.split("\\s");
		String term = terms[0].split("=")[1];
		if (!term.toLowerCase().equals("rowmaxpooling")) {
			throw new RuntimeException(
					"The configString is not for RowMaxPooling layer. "
							+ configString);
		}

		k = Integer.valueOf(terms[1].split("=")[1]);
	}

	public RowKMaxPoolingLayer(int kmax) {
		super(kmax);
	}

	@Override
	public DoubleMatrix pooling(DoubleMatrix inMap) {
		return pooling(inMap, k);
	}

	@Override
	public DoubleMatrix reversePooling(DoubleMatrix highLayerErrorMap,
			DoubleMatrix lowLayerActivationMap,
			ActivationFunction.ActivationType lowlayerType) {
		// The mask is rebuilt from the activation that was pooled on the forward pass, rather than
		// stored between calls.
		DoubleMatrix mask = rowMaskMatrix(lowLayerActivationMap, k);
		DoubleMatrix lowErrorMap = rowReversePooling(highLayerErrorMap, mask);
		return lowErrorMap;
	}

	public String toString() {
		return String.format("layerType=RowMaxPooling k=%d", k);
	}

	public static DoubleMatrix pooling(DoubleMatrix inMap, int k) {
		DoubleMatrix mask = rowMaskMatrix(inMap, k);
		DoubleMatrix outMap = rowPooling(inMap, mask, k);
		return outMap;
	}

	public static void main(String[] args) {
		String config = "layerType=RowMaxPooling k=5";
		RowKMaxPoolingLayer layer = new RowKMaxPoolingLayer(config);
		System.out.println(layer);
	}
}
