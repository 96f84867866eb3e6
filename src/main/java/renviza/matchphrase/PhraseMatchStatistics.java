/*
 * Runs corpus statistics and phrase-matching experiments over treebank files that hold one
 * bracketed tree per line. Most methods either build a PhraseMemory from a training file, or
 * collect a map from n-gram to subtree string to count with
 * UnconsistencyStatistic.collectAllFragments. They then walk the sentences, match spans against
 * that data and use Tree.getAllSubtreesOnSpan to test whether a span is exactly one constituent.
 * Results go to standard output as tab-separated counts and percentages, or to per-sentence log
 * files. PhraseMemory.maxOrder and minOrder are static shared state: the builders here assign them
 * just before constructing a memory, except calculateNgramsNotShownInTrainSet, which relies on
 * whatever values were set earlier.
 */
package renviza.matchphrase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import renviza.constituent.Tree;
import renviza.constituent.TreeReader;
import renviza.constituent.eval.Evaluater;
import renviza.constituent.eval.Measure;
import renviza.dataprocess.Word2Vec;
import renviza.datastructure.Pair;
import renviza.util.IOUtils;

public class PhraseMatchStatistics {
	
	/*
	 * Build a PhraseMemory for a treebank file.
	 */
	public static PhraseMemory buildAPhraseMemory( String trainPath, int maxOrder, int minOrder ) throws IOException{
		// The order bounds are static on PhraseMemory, so they are assigned before the constructor
		// runs and stay in force for any memory built later in the same run.
		PhraseMemory.maxOrder = maxOrder;
		PhraseMemory.minOrder = minOrder;

		Runtime rt = Runtime.getRuntime();
		// The reported memory figure is the drop in free heap between here and after construction.
		// A garbage collection in between can shrink it or even make it negative, so it is only a
		// rough estimate.
		long freeMemorySize = rt.freeMemory();
		long startTime = System.currentTimeMillis();
		System.out.print( "Building Phrase Memory ... " );
		PhraseMemory phraseM = new PhraseMemory( trainPath );
		System.out.println( "DONE!" );
		long endTime = System.currentTimeMillis();
		// Elapsed milliseconds are divided by a double to print seconds with a fraction, e.g. 2500
		// ms prints 2.5.
		System.out.println( "Time: " + ( endTime - startTime )/1000. );
		
		System.out.println( "Mem: " + (freeMemorySize-rt.freeMemory()) );
		
		return phraseM;
	}
	
	
	/*
	 * Build a Phrase Memory that also records the matched spans which are not constituents.
	 */
	public static PhraseMemory buildPhraseMemoryWithNonPhrase( String trainPath, int maxOrder, int minOrder ) throws IOException{
		PhraseMemory.maxOrder = maxOrder;
		PhraseMemory.minOrder = minOrder;
		
		System.out.print( "Building Phrase Memory ... " );
		// First the ordinary memory is built from the trees. The loop below then makes a second
		// pass over the same file to add the non-constituent entries.
		PhraseMemory phraseM = new PhraseMemory( trainPath );
		System.out.println( "DONE!" );
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream( trainPath );
		try {
		String line = "";
		while( (line=inFile.readLine()) != null ){
			Tree<String> tree = TreeReader.parseTreeLine( line );
			// The tree line is replaced by its plain sentence, so matching and word indexing both
			// work on the same space-separated tokens.
			line = Tree.getSentence( tree );
			String[] words = line.trim().split( " " );
		
			// No word vectors are passed and the last argument is 0. Keys are (start, end) word
			// spans with end exclusive, as the n-gram loop below treats them.
			Map<Pair<Integer, Integer>, Pair<List<Double>, List<TrieNode>>> span_phrases_map = phraseM.getAllSimilaryPhrases( line, null, 0 );
			for( Pair<Integer, Integer> span : span_phrases_map.keySet() ){
				int start = span.getFirst();
				int end = span.getSecond();
				
				String ngram = "";
				// Rebuilds the span's surface string. For example, words "a b c" with span (1, 3)
				// give "b c" once the trailing space is trimmed.
				for( int i=start; i<end; i++ )
					ngram += words[i] + " ";
				ngram = ngram.trim();

				List<Tree<String>> subtrees = Tree.getAllSubtreesOnSpan( tree, start, end );
				int subtreeNum = subtrees.size();
				
				// A span that is not exactly one gold subtree (none, or several stacked on the
				// same words) is stored under PhraseMemory.dummyNode with count 1. The memory thus
				// learns that this word sequence also occurs as a non-constituent, and later
				// sentences are matched against the memory with these additions included.
				if( subtreeNum != 1 ){
					phraseM.addAPhrase( ngram, PhraseMemory.dummyNode, 1 );
				}
			}
		}
		} finally {
			// The finally block closes the reader even when a tree line fails to parse.
			inFile.close();
		}
		
		return phraseM;
	}
	
	/*
	 * Serialize the phrase memory.
	 */
	public static void serializePhraseMemory( String outpath, PhraseMemory phraseM ) throws IOException{
		System.out.print( "Outputing ... " );
		// All writing and its format are left to PhraseMemory.outputAllPhrases.
		phraseM.outputAllPhrases( outpath );
		System.out.println( "DONE!" );
	}
	
	/*
	 * Deserialize phrase memory.
	 */
	public static PhraseMemory deserializePhraseMemory( String inpath ){
		System.out.println( "Loading model" );
		Runtime rt = Runtime.getRuntime();
		long freeMemorySize = rt.freeMemory();
		long startTime = System.currentTimeMillis();
		// Only the loading is timed. Unlike the builders, no order bounds are set here.
		PhraseMemory phraseM = PhraseMemory.deserialize( inpath );
		long endTime = System.currentTimeMillis();
		System.out.println( "Time: " + ( endTime - startTime )/1000. );
		
		System.out.println( "Mem: " + (freeMemorySize-rt.freeMemory()) );
		
		return phraseM;
	}
	
	/*
	 * Given a phrase, print all subtrees it had.
	 */
	public static void searchAllSubtreesForOnePhrase( String ngram, PhraseMemory phraseM ){
		// getSubtrees maps each subtree string recorded for the n-gram to how often it was seen.
		// Each entry is printed as "subtree<TAB>count".
		Map<String, Integer> subtree_count_map = phraseM.find( ngram ).getSubtrees();
		for( String subtree : subtree_count_map.keySet() ){
			Integer count = subtree_count_map.get( subtree );
			System.out.println( subtree + "\t" + count );
		}
	}
	
	/*
	 * Calculate how many inconsistency phrases in the files.
	 */
	public static void calculateUnconsistencyPhrases( String trainPath, int maxOrder, int minOrder ) throws IOException{
		System.out.print( "Collect train set ... " );
		// Each key is a space-joined n-gram and its value counts every subtree string it was seen
		// under in the training trees.
		Map<String, Map<String, Integer>> train_ngram_subtree_count = UnconsistencyStatistic.collectAllFragments( trainPath, "Penn", maxOrder, minOrder );
		System.out.println( "DONE!" );
		
		int unconsistentPhrases = 0;
		int totalPhrases = 0;

		Map<Integer, Integer> totalPhrasesByNgram = new TreeMap<Integer, Integer>();
		Map<Integer, Integer> unconsistentPhrasesByNgram = new TreeMap<Integer, Integer>();
		for( String ngram : train_ngram_subtree_count.keySet() ){
			
			Map<String, Integer> subtree_count = train_ngram_subtree_count.get( ngram );

			// Sums the occurrences of the n-gram across all of its subtree strings.
			int count = 0;
			for( String subtree : subtree_count.keySet() ){
				count += subtree_count.get( subtree );
			}
			
			// N-grams seen only once are skipped, because a single occurrence cannot disagree with
			// itself.
			if( count == 1 )
				continue;
			
			// The order is the number of space-separated words, e.g. "in the end" is order 3.
			int n = ngram.split( " " ).length;
			
			totalPhrases++;
			
			count = 0;
			// Per-order tallies use TreeMap, so the breakdown below prints in ascending order.
			if( totalPhrasesByNgram.containsKey(n) ){
				count = totalPhrasesByNgram.get(n);
			}
			totalPhrasesByNgram.put( n, count+1 );
			
			// An n-gram counts as inconsistent when it was recorded under more than one distinct
			// subtree string. For example, one seen twice as X and once as Y has two keys and is
			// counted.
			if( subtree_count.keySet().size() > 1 ){
				unconsistentPhrases++;
				count = 0;
				if( unconsistentPhrasesByNgram.containsKey(n) ){
					count = unconsistentPhrasesByNgram.get(n);
				}
				unconsistentPhrasesByNgram.put(n, count+1);
			}
		}
		// The percentage is inconsistent over total times 100, computed in float, e.g. 25 of 200
		// prints 12.5.
		System.out.println( "Total\t" + totalPhrases  + "\t" + unconsistentPhrases + "\t" + ((float)unconsistentPhrases) / totalPhrases * 100 );
		
		for( Integer ngramOrder : totalPhrasesByNgram.keySet() ){
			int totalNgram = totalPhrasesByNgram.get( ngramOrder );
			// Orders that have no inconsistent n-gram print 0 rather than being left out.
			int unconsistentNgram = unconsistentPhrasesByNgram.containsKey( ngramOrder ) ? unconsistentPhrasesByNgram.get( ngramOrder ) : 0;
			System.out.println( ngramOrder + "-gram\t" + totalNgram  + "\t" + unconsistentNgram + "\t" + ((float)unconsistentNgram) / totalNgram * 100 );
		}

	}
	
	/*
	 * Output all unconsisten phrases in the file.
	 */
	public static void outputAllUnConsistencyPhrases(	String trainPath,
														String outPath,
														int maxOrder, int minOrder ) throws IOException{
		System.out.print( "Collect train set ... " );
		Map<String, Map<String, Integer>> train_ngram_subtree_count = UnconsistencyStatistic.collectAllFragments( trainPath, "Penn", maxOrder, minOrder );
		System.out.println( "DONE!" );
		
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream( outPath );
		int unconsistency = 0;
		int total = 0;
		for( String ngram : train_ngram_subtree_count.keySet() ){
			int n = ngram.split( " " ).length;

			Map<String, Integer> subtree_count = train_ngram_subtree_count.get( ngram );
			// Only orders 2 through 7 are considered. Single words and n-grams of 8 or more words
			// are skipped.
			if( n >= 8 || n <= 1 )
				continue;
			
			// Unlike calculateUnconsistencyPhrases, total here includes n-grams seen only once and
			// consistent ones, as long as the order is in range.
			total++;
			
			if( subtree_count.keySet().size() <= 1 )
				continue;
			
			unconsistency++;
			
			// Each inconsistent n-gram is written as a block: the n-gram line, one "count:
			// subtree" line per subtree string, then a blank line.
			outFile.write( ngram + "\n" );
			for( String subtree : subtree_count.keySet() ){
				int count = subtree_count.get( subtree );
				outFile.write( "" + count + ": " + subtree + "\n" );
			}
			outFile.write( "\n" );
		}
		outFile.close();
		System.out.println( "total: " + total );
		System.out.println( "unconsistency: " + unconsistency );
		System.out.println( "Finished!!!" );
	}
	
	
	/**
	 * Passes all three arguments unchanged to NonPhraseStatistic.getAllNonPhrase, which does all
	 * the work.
	 */
	public static void extractNonPhraseButPhraseInOtherSentence( 
			String inpath, 
			String outpath, 
			int order ) throws IOException{
		NonPhraseStatistic.getAllNonPhrase(inpath, outpath, order);
	}
	
	/*
	 * Calculate how many phrases has non-phrases.
	 */
	public static void calculateHowManyPhraseHasNonPhrase( 
			String trainpath, 
			int maxOrder, int minOrder ) throws IOException{
		//Build Phrase Memory.
		PhraseMemory.maxOrder = maxOrder;
		// As in buildAPhraseMemory, the static bounds are set before the memory is constructed.
		PhraseMemory.minOrder = minOrder;
		System.out.print( "Building Phrase Memory ... " );
		PhraseMemory phraseM = new PhraseMemory( trainpath );
		System.out.println( "DONE!" );
		
		//Mining All Non-Phrases.
		BufferedReader inFile = IOUtils.build_UTF8_InputStream( trainpath );
		
		// This second pass over the training file repeats the one in
		// buildPhraseMemoryWithNonPhrase. Each matched span that is not exactly one gold subtree
		// is added under PhraseMemory.dummyNode.
		String line = "";
		while ( (line=inFile.readLine()) != null ){
			Tree<String> tree = TreeReader.parseTreeLine( line );
			line = Tree.getSentence( tree );
			String[] words = line.trim().split( " " );
			
			/******************************************
			*	Phrase match.
			******************************************/
			Map<Pair<Integer, Integer>, Pair<List<Double>, List<TrieNode>>> span_phrases_map = phraseM.getAllSimilaryPhrases( line, null, 0 );

			for( Pair<Integer, Integer> span : span_phrases_map.keySet() ){
				int start = span.getFirst();
				int end = span.getSecond();
				
				String ngram = "";
				for( int i=start; i<end; i++ )
					ngram += words[i] + " ";
				ngram = ngram.trim();

				List<Tree<String>> subtrees = Tree.getAllSubtreesOnSpan( tree, start, end );
				int subtreeNum = subtrees.size();
				
				if( subtreeNum != 1 ){
					phraseM.addAPhrase( ngram, PhraseMemory.dummyNode, 1 );
				}
			}
			
		}
		inFile.close();

		//Calculate Statistics
		Map<String, Map<String, Integer>> ngram_subtree_count_map = phraseM.transformToNgramSubtreeCountMap();
		int total = 0, hasNonPhrase = 0;
		for( String ngram : ngram_subtree_count_map.keySet() ){
			
			Set<String> subtrees = ngram_subtree_count_map.get( ngram ).keySet();
			total++;
			// Each n-gram is counted once, however many times its dummy entry was added. For
			// example, 1000 n-grams with 150 carrying the dummy key print 15.0.
			if( subtrees.contains( PhraseMemory.dummyNode ) ){
				hasNonPhrase++;
			}
		}
		System.out.println( "Total\t" + total  + "\t" + hasNonPhrase + "\t" + ((float)hasNonPhrase)/total*100 );
	}
	
	/*
	 * Calculate whether a phrase also has non-phrase.
	 */
	public static void calculatePhraseAlsoHasNonPhrase( String trainpath, int maxOrder, int minOrder ) throws IOException{
		PhraseMemory.maxOrder = maxOrder;
		PhraseMemory.minOrder = minOrder;
		System.out.print( "Building Phrase Memory ... " );
		PhraseMemory phraseM = new PhraseMemory( trainpath );
		System.out.println( "DONE!" );
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream( trainpath );
		String line = "";
		// The counters are doubles so the final ratio needs no cast.
		double correctPhrase = 0;
		double totalPhrase = 0;
		while ( (line=inFile.readLine()) != null ){
			Tree<String> tree = TreeReader.parseTreeLine( line );
			line = Tree.getSentence( tree );
			String[] words = line.trim().split( " " );
			

			Map<Pair<Integer, Integer>, Pair<List<Double>, List<TrieNode>>> span_phrases_map = phraseM.getAllSimilaryPhrases( line, null, 0 );
			for( Pair<Integer, Integer> span : span_phrases_map.keySet() ){
				int start = span.getFirst();
				int end = span.getSecond();
				
				String ngram = "";
				for( int i=start; i<end; i++ )
					ngram += words[i] + " ";
				ngram = ngram.trim();

				// The score list and node list in the pair line up by index.
				Pair<List<Double>, List<TrieNode>> phrases = span_phrases_map.get( span );
				
				List<TrieNode> matchPhrases = phrases.getSecond();
				List<Double> phrasesScores = phrases.getFirst();
				
				List<Tree<String>> subtrees = Tree.getAllSubtreesOnSpan( tree, start, end );
				int subtreeNum = subtrees.size();
				
				totalPhrase++;
				// A span counts as correct only when the gold tree has exactly one subtree over
				// it.
				if( subtreeNum == 1 ){
					correctPhrase++;
				}
				else{
					// For any other span, prints the gold subtrees over the span joined by " | ".
					// The next line is the n-gram followed by every subtree string stored on each
					// matched node.
					for( Tree<String> subtree : subtrees ){
						System.out.print( subtree.toString() + " | " );
					}
					System.out.println();
					System.out.print( ngram );
					
					for( int i = 0; i < matchPhrases.size(); i++ ){
						Set<String> curSubtrees = matchPhrases.get(i).getSubtrees().keySet();
						
						for( String subtree : curSubtrees ){
							System.out.print( " | " + subtree );
						}
					}
					System.out.println();
				}
			}
			// An empty line separates the output of consecutive sentences.
			System.out.println();
		}
		// Prints total spans, correct spans and their percentage.
		System.out.println( totalPhrase + "\t" + correctPhrase + "\t" + correctPhrase/totalPhrase*100 );
		inFile.close();
	}
	
	/*
	 * Given two treebank file, calculate the phrase coverage of one to another.
	 */
	public static void calculatePhraseCoverage( String trainPath, 
												String testPath,
												int maxOrder, int minOrder ) throws IOException{
		
		System.out.print( "Collect train set ... " );
		// Training and test sets are collected the same way, with the same order bounds, so their
		// keys can be compared directly.
		Map<String, Map<String, Integer>> train_ngram_subtree_count = UnconsistencyStatistic.collectAllFragments( trainPath, "Penn", maxOrder, minOrder );
		System.out.println( "DONE!" );
		
		System.out.print( "Collect test set ... " );
		Map<String, Map<String, Integer>> test_ngram_subtree_count = UnconsistencyStatistic.collectAllFragments( testPath, "Penn", maxOrder, minOrder );
		System.out.println( "DONE!" );
		
		int coveredSubtree = 0;
		int coveredPhrase = 0;
		int total = 0;
		for( String ngram : test_ngram_subtree_count.keySet() ){
			int n = ngram.split( " " ).length;
			
			// The lower bound is exclusive and the upper inclusive, so with minOrder 1 and
			// maxOrder 8 orders 2 to 8 are counted.
			if( n <= maxOrder && n > minOrder ){
				Map<String, Integer> subtree_count = test_ngram_subtree_count.get( ngram );
				
				// Coverage is weighted by occurrences: each test n-gram adds its total count
				// across all of its subtree strings.
				int ngramCount = 0;
				for( String subtree : subtree_count.keySet() ){
					int count = subtree_count.get( subtree );
					
					ngramCount += count;
				}
				total += ngramCount;
				
				// coveredPhrase counts test occurrences whose word string appears in training at
				// all. coveredSubtree counts only those whose subtree string was also seen for
				// that n-gram in training. For example, a test n-gram seen twice as X and once as
				// Y, with only X in training, adds 3 to total, 3 to coveredPhrase and 2 to
				// coveredSubtree.
				if( train_ngram_subtree_count.containsKey( ngram ) ){
					coveredPhrase += ngramCount;
					
					Map<String, Integer> train_subtree_count = train_ngram_subtree_count.get( ngram );
					
					for( String subtree : subtree_count.keySet() ){
						int count = subtree_count.get( subtree );
						
						if( train_subtree_count.containsKey( subtree ) ){
							coveredSubtree += count;
						}
					}
				}
			}
		}
		// Prints raw counts only, with no percentages.
		System.out.println( total + "\t" + coveredPhrase + "\t" + coveredSubtree );
		System.out.println( "Finished!!!" );
	}
	
	/*
	 * Calculate how many ngrams from the unconsistency file
	 * have at least one similar phrase in the phrase memory.
	 */
	public static void calculateNgramsNotShownInTrainSet() throws IOException{
		String trainpath = "C:/user/document/2014-05-28SystemOpen/model/data/train.tree";
		System.out.print( "Building Phrase Memory ... " );
		// The static order bounds are not assigned here, so this memory is built with whatever
		// values were set earlier.
		PhraseMemory phraseM = new PhraseMemory( trainpath );
		System.out.println( "DONE!" );
		
		//Load vector
		String basepath = "C:/user/document/2014-05-28SystemOpen/model/data/";
		String wordVecPath = basepath+"vectors.bin";
		System.out.println( "Loading ... " );
		long startTime = System.currentTimeMillis();
		Word2Vec vec = new Word2Vec( wordVecPath );
		long endTime = System.currentTimeMillis();
		System.out.println( "Loading Time: " + ( endTime - startTime )/1000. );
		
		String inpath = "C:/user/document/2014-05-28SystemOpen/model/out.unconsistency";
		BufferedReader inFile = IOUtils.build_UTF8_InputStream( inpath );
		
		String line = "";
		int hasGold = 0;
		int total = 0;
		while ( (line=inFile.readLine()) != null ){
			// Only lines starting with "ngram: " are used. The n-gram is the rest of the line,
			// trimmed, and all other lines are skipped.
			if( line.startsWith( "ngram: " ) ){
				String ngram = line.substring( "ngram: ".length() ).trim();
				
				int n = ngram.split( " " ).length;
				// Only n-grams of 2 to 5 words are counted.
				if( n < 2 || n > 5 )
					continue;
				
				total++;
				
				// Matching uses the word vectors with 2 as the last argument. The n-gram counts as
				// having a match when at least one node comes back.
				List<TrieNode> nodes = phraseM.getAllSimilaryPhrasesForAPhrase( ngram, vec, 2 ).getSecond();
				if( nodes.size() >= 1 ){
					hasGold++;
				}
			}
		}
		inFile.close();
		
		System.out.println( "total\thasGold\tpercentage" );
		// The percentage is formatted with two decimals, e.g. 37 of 120 prints 30.83.
		System.out.println( String.format( "%d\t%d\t%.2f", total, hasGold, (hasGold/(double)total*100) ) );
	}

	
	/*
	 * Deal with the matching phrase for each sentence in the test set.
	 * And then, print the right rate of the matching phrases.
	 */
	public static void matchPhrasesForEachSentenceInTheTestSet( String trainPath, 
																String testPath, 
																String wordVectorPath,
																String logPath,
																int maxOrder, int minOrder ) throws IOException{
		//Build Phrase Memory.
		PhraseMemory phraseM = PhraseMatchStatistics.buildPhraseMemoryWithNonPhrase( trainPath, maxOrder, minOrder );
		
		// The word vectors are loaded after the memory is built and are used for every span match
		// in the test set.
		System.out.println( "Loading ... " );
		long startTime = System.currentTimeMillis();
		Word2Vec vec = new Word2Vec( wordVectorPath );
		long endTime = System.currentTimeMillis();
		System.out.println( "Loading Time: " + ( endTime - startTime )/1000. );
	
		int correctPhrases = 0;
		int totalPhrases = 0;

		Map<Integer, Integer> totalPhrasesByNgram = new TreeMap<Integer, Integer>();
		Map<Integer, Integer> correctPhrasesByNgram = new TreeMap<Integer, Integer>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream( testPath );
		try {
		// The nested try/finally blocks close the writer and then the reader, even if processing
		// throws.
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream( logPath );
		try {
		
		String line = "";
		while ( (line=inFile.readLine()) != null ){
			Tree<String> tree = TreeReader.parseTreeLine( line );
			String sentenceLine = Tree.getSentence( tree );
			// Each sentence in the log starts with a header line holding its words, followed by
			// the raw gold tree line.
			outFile.write( "=======" + sentenceLine + "=====\n" );
			
			outFile.write( line + "\n" );
			String[] words = sentenceLine.trim().split( " " );
			
			/******************************************
			*	Phrase match.
			******************************************/

			Map<Pair<Integer, Integer>, Pair<List<Double>, List<TrieNode>>> span_phrases_map = phraseM.getAllSimilaryPhrases( sentenceLine, vec, 1 );
			
			for( Pair<Integer, Integer> span : span_phrases_map.keySet() ){
				int start = span.getFirst();
				int end = span.getSecond();
				
				String ngram = "";
				for( int i=start; i<end; i++ )
					ngram += words[i] + " ";
				ngram = ngram.trim();
				
				// The order is the span length in words, since end is exclusive.
				int order = end - start;
				
				//Calculate the matching rate.
				totalPhrases++;
				int count = 0;
				if( totalPhrasesByNgram.containsKey( order )){
					count = totalPhrasesByNgram.get( order );
				}
				totalPhrasesByNgram.put( order, count+1 );
				
				Pair<List<Double>, List<TrieNode>> phrases = span_phrases_map.get( span );
				List<TrieNode> matchPhrases = phrases.getSecond();
				List<Double> phrasesScores = phrases.getFirst();
				
				// Collects the union of stored subtree keys over all matched nodes, so the gold
				// label can be checked against every candidate at once.
				Set<String> possibleLabels = PhraseMatchStatistics.getAllPossibleLabels( matchPhrases );
				
				List<Tree<String>> subtrees = Tree.getAllSubtreesOnSpan( tree, start, end );
				int subtreeNum = subtrees.size();
				
				if( subtreeNum == 1 ){
					String outString = "RIGHT: ";
			
					// When the single subtree is the root wrapper, the label of its first child is
					// used, so a whole-sentence span is compared by its real top label.
					String curLabel = subtrees.get(0).getLabel();
					if( curLabel.equals( TreeReader.ROOT_LABEL ) ){
						curLabel = subtrees.get(0).getChildren().get( 0 ).getLabel();
					}

					// If the gold label is not among the candidates, the log gets a line "label --
					// candidates" and then "RIGHT: ". If it is among them, the prefix is "LRIGHT:
					// " instead.
					if( !possibleLabels.contains( curLabel ) ){
						outString = "";
						outString = curLabel+" --";
						for( String label : possibleLabels ){
							outString += " " + label;
						}
						outString += "\nRIGHT: ";
					}
					else{
						outString = "LRIGHT: ";
					}
					
					outFile.write( outString );
					
					// Correctness counts every span that is a single gold constituent, whether or
					// not its label matched.
					correctPhrases++;
					
					count = 0;
					if( correctPhrasesByNgram.containsKey( order ))
						count = correctPhrasesByNgram.get( order );
					correctPhrasesByNgram.put( order, count+1 );
				}
				else{
					String outString = "WRONG: ";
					
					// A span that is not a constituent is tagged "NRIGHT: " when the candidates
					// include the dummy node, meaning the memory had seen the string as a
					// non-constituent. Otherwise it is tagged "WRONG: ".
					if( possibleLabels.contains( PhraseMemory.dummyNode ) )
						outString = "NRIGHT: ";
					outFile.write( outString );
				}

				// The span line is "[start, end] n-gram", followed by " | phrase,score,type" for
				// each matched node, with scores taken by the same index.
				outFile.write( "[" + start + ", " + end + "] " + ngram );
				for( int i = 0; i < matchPhrases.size(); i++ ){
					TrieNode curPhrase = matchPhrases.get(i);
					
					outFile.write( " | " + curPhrase.outputPhrase( phraseM.vocabulary ) + "," + phrasesScores.get(i) + "," + curPhrase.getType() );
				}
				outFile.write( "\n" );
			}
			outFile.write( "\n\n" );
		}	
		} finally {
			outFile.close();
		}
		} finally {
			inFile.close();
		}
		// The summary counts gold constituency only. The label and NRIGHT distinctions appear only
		// in the log.
		System.out.println( "Total\t" + totalPhrases  + "\t" + correctPhrases + "\t" + ((float)correctPhrases) / totalPhrases * 100 );
		
		for( Integer ngramOrder : totalPhrasesByNgram.keySet() ){
			int totalNgram = totalPhrasesByNgram.get( ngramOrder );
			int correctNgram = correctPhrasesByNgram.containsKey( ngramOrder ) ? correctPhrasesByNgram.get( ngramOrder ) : 0;
			System.out.println( ngramOrder + "-gram\t" + totalNgram  + "\t" + correctNgram + "\t" + ((float)correctNgram) / totalNgram * 100 );
		}
		
	}

	
	/*
	 * Given a set of nodes, output all possible labels.
	 */
	public static Set<String> getAllPossibleLabels( List<TrieNode> nodes ){
		// A TreeSet removes duplicates and keeps the labels sorted for the log. An empty node list
		// gives an empty set.
		Set<String> labels = new TreeSet<String>();
		
		for( int i = 0; i < nodes.size(); i++ ){
			TrieNode curPhrase = nodes.get(i);
			// The keys of each node's subtrees map are added. Callers compare them against gold
			// constituent labels and against PhraseMemory.dummyNode.
			labels.addAll( curPhrase.subtrees.keySet() );
		}
		
		return labels;
	}
	
	/*
	 * Deal with the matching phrase for each sentence in the test set.
	 * And then, print the right rate of the matching phrases.
	 * But this contains the prediction of the tree.
	 */
	public static void matchPhrasesForEachSentenceInTheTestSet2( 	String trainPath, 
																	String testPath,
																	String predPath,
																	String wordVectorPath,
																	String logPath,
																	int maxOrder, int minOrder ) throws IOException{
		//Build Phrase Memory.
		PhraseMemory phraseM = PhraseMatchStatistics.buildPhraseMemoryWithNonPhrase( trainPath, maxOrder, minOrder );
		
		System.out.println( "Loading ... " );
		long startTime = System.currentTimeMillis();
		Word2Vec vec = new Word2Vec( wordVectorPath );
		long endTime = System.currentTimeMillis();
		System.out.println( "Loading Time: " + ( endTime - startTime )/1000. );
	
		int correctPhrases = 0;
		int totalPhrases = 0;

		Map<Integer, Integer> totalPhrasesByNgram = new TreeMap<Integer, Integer>();
		Map<Integer, Integer> correctPhrasesByNgram = new TreeMap<Integer, Integer>();
		
		BufferedReader inFile = IOUtils.build_UTF8_InputStream( testPath );
		// The prediction file is read in step with the test file, so line i of each must hold the
		// same sentence.
		BufferedReader predInFile = IOUtils.build_UTF8_InputStream( predPath );
		BufferedWriter outFile = IOUtils.build_UTF8_OutputStream( logPath );
		
		String line = "";
		while ( (line=inFile.readLine()) != null ){
			String predLine = predInFile.readLine();
			// Spans come from the gold sentence and are applied unchanged to the predicted tree,
			// so both trees must cover the same tokens in the same order.
			Tree<String> predTree = TreeReader.parseTreeLine( predLine );
			
			Tree<String> tree = TreeReader.parseTreeLine( line );
			String sentenceLine = Tree.getSentence( tree );
			outFile.write( "=======" + sentenceLine + "=====\n" );
			
			outFile.write( line + "\n" );
			String[] words = sentenceLine.trim().split( " " );
			
			/******************************************
			*	Phrase match.
			******************************************/

			Map<Pair<Integer, Integer>, Pair<List<Double>, List<TrieNode>>> span_phrases_map = phraseM.getAllSimilaryPhrases( sentenceLine, vec, 1 );
			
			for( Pair<Integer, Integer> span : span_phrases_map.keySet() ){
				int start = span.getFirst();
				int end = span.getSecond();
				
				String ngram = "";
				for( int i=start; i<end; i++ )
					ngram += words[i] + " ";
				ngram = ngram.trim();
				
				int order = end - start;
				
				//Calculate the matching rate.
				totalPhrases++;
				int count = 0;
				if( totalPhrasesByNgram.containsKey( order )){
					count = totalPhrasesByNgram.get( order );
				}
				totalPhrasesByNgram.put( order, count+1 );
				
				Pair<List<Double>, List<TrieNode>> phrases = span_phrases_map.get( span );
				List<TrieNode> matchPhrases = phrases.getSecond();
				List<Double> phrasesScores = phrases.getFirst();
				
				List<Tree<String>> subtrees = Tree.getAllSubtreesOnSpan( tree, start, end );
				int subtreeNum = subtrees.size();
				
				// The first tag on each span line judges the gold tree, and the second judges the
				// prediction. For example, "RIGHT: WRONG: " means the span is a gold constituent
				// but not a predicted one.
				if( subtreeNum == 1 ){
					outFile.write( "RIGHT: " );
					correctPhrases++;
					
					count = 0;
					if( correctPhrasesByNgram.containsKey( order ))
						count = correctPhrasesByNgram.get( order );
					correctPhrasesByNgram.put( order, count+1 );
				}
				else{
					outFile.write( "WRONG: " );
				}
				
				//Classify the prediction tree.
				if( Tree.getAllSubtreesOnSpan( predTree, start, end ).size() == 1 ){
					outFile.write( "RIGHT: " );
				}
				else{
					outFile.write( "WRONG: " );
				}
				
				outFile.write( "[" + start + ", " + end + "] " + ngram );
				for( int i = 0; i < matchPhrases.size(); i++ ){
					TrieNode curPhrase = matchPhrases.get(i);
					
					outFile.write( " | " + curPhrase.outputPhrase( phraseM.vocabulary ) + "," + phrasesScores.get(i) + "," + curPhrase.getType()  );
				}
				outFile.write( "\n" );
			}
			outFile.write( "\n\n" );
		}	
		inFile.close();	predInFile.close();	outFile.close();
		// Summary figures count gold constituency only. Prediction results appear only in the log.
		System.out.println( "Total\t" + totalPhrases  + "\t" + correctPhrases + "\t" + ((float)correctPhrases) / totalPhrases * 100 );
		
		for( Integer ngramOrder : totalPhrasesByNgram.keySet() ){
			int totalNgram = totalPhrasesByNgram.get( ngramOrder );
			int correctNgram = correctPhrasesByNgram.containsKey( ngramOrder ) ? correctPhrasesByNgram.get( ngramOrder ) : 0;
			System.out.println( ngramOrder + "-gram\t" + totalNgram  + "\t" + correctNgram + "\t" + ((float)correctNgram) / totalNgram * 100 );
		}
		
	}
	
	/*
	 * Evaluate the parsing performance of the model.
	 */
	public static void evaluateParsingPerformance( String goldPath, String predPath ) throws IOException{
		// The arguments go to Evaluater.evaluate with the prediction path first and the gold path
		// second.
		Measure m = Evaluater.evaluate( predPath, goldPath );
		System.out.println( m.toString() );
	}
	
	public static void main_StatisticsForTrainSet( String[] args ) throws IOException{
		String trainPath = "C:/user/document/2014-05-28SystemOpen/model/data/train.tree";
		String devPath = "C:/user/document/2014-05-28SystemOpen/model/data/dev.tree";
		int maxOrder = 8;
		int minOrder = 1;
	}

	
	/**
	 * Runs the phrase-matching evaluation with orders 1 to 8, training on the cross-domain
	 * training file and testing on its dev file.
	 */
	public static void main( String[] args ) throws IOException{
		String trainPath = "C:/user/document/2014-05-28SystemOpen/model/data/train.tree";
		String devPath = "C:/user/document/2014-05-28SystemOpen/model/data/dev.tree";
		String wordVecPath = "C:/user/document/2014-05-28SystemOpen/model/data/vectors.bin";
		int maxOrder = 8;
		int minOrder = 1;
		
		// These assignments replace the in-domain paths set above. The word vector path is left
		// unchanged.
		trainPath = "C:/user/document/2014-05-28SystemOpen/model/data/crossdomain/total.train.tree";
		devPath = "C:/user/document/2014-05-28SystemOpen/model/data/crossdomain/nw.dev.tree";
		
		
		String outPath = "C:/user/document/2014-12-18ForceDecoding/experiment/phraseMatch.log";
		
		// Builds the memory with non-constituent entries and writes the per-span log to outPath.
		// The overall and per-order rates are printed at the end.
		PhraseMatchStatistics.matchPhrasesForEachSentenceInTheTestSet( trainPath, devPath, wordVecPath, outPath, maxOrder, minOrder );
		
		System.out.println( "DONE!" );
	}
}
