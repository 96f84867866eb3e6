/*
 * Holds bracket counts (correct, gold, predicted) and POS counts (correct, total) for one sentence
 * or a corpus, and add sums per-sentence results into totals from which the scores are derived.
 */
package renviza.constituent.eval;

public class Measure {
	public int goldNum = 0;
	public int correctNum = 0;
	public int totalNum = 0;
	//POS 标签数据
	public int correctPOSs = 0;
	public int POSNum = 0;
	
	public void setNum(int correctNum, int goldNum, int totalNum, int correctPOSs, int POSNum)
	{
		this.goldNum = goldNum;
		this.correctNum = correctNum;
		this.totalNum = totalNum;
		
		this.correctPOSs = correctPOSs;
		this.POSNum = POSNum;
	}
	
	public void add(Measure M)
	{
		this.goldNum += M.goldNum;
		this.correctNum += M.correctNum;
		this.totalNum += M.totalNum;
		this.correctPOSs += M.correctPOSs;
		this.POSNum += M.POSNum;
	}
	
	public double Fscore()
	{
		// 2c/(g+t) is the harmonic mean of precision and recall; for c=2, g=3 and t=4 it gives 4/7
		// ≈ 0.571.
		if ((goldNum+totalNum)==0)
			return 0.0d;
				
		return (double)(2*correctNum)/(goldNum+totalNum);
	}

	public double Precision()
	{
		// There is no zero guard here, so double division gives NaN for 0/0 and Infinity for a
		// nonzero count over zero.
		return (double)correctNum/totalNum;
	}
	
	public double Recall()
	{
		return (double)correctNum/goldNum;
	}
	
	public double POSPrecision()
	{
		return (double)(correctPOSs)/POSNum;
	}
	
	@Override
	public String toString()
	{
		String output = String.format("Precision=%.2f, Recall=%.2f, F=%.2f, POSAcc=%.2f"
				, Precision()*100, Recall()*100, Fscore()*100, POSPrecision()*100);
		return output;
	}

	/** 创建句子解析情况，用':'符号分开  */
	public void parse(String line)
	{
		// The field order is gold:correct:total:correctPOS:POSNum, which differs from setNum,
		// where correctNum comes first.
		String[] keys = line.split(":");
		this.goldNum = Integer.valueOf(keys[0]);
		this.correctNum = Integer.valueOf(keys[1]);
		this.totalNum = Integer.valueOf(keys[2]);
		this.correctPOSs = Integer.valueOf(keys[3]);
		this.POSNum = Integer.valueOf(keys[4]);
	}
}
