/*
 * Turns English text into a JSON dependency graph with CoreNLP and converts tab-separated question
 * and passage blocks into one JSON dataset. Each token becomes a graph node, and each enhanced++
 * dependency of its sentence becomes an edge. Multi-token named entities, or coreference mentions
 * in the mention-merging variant, are then folded into their first token. Repeated nodes are
 * folded into a single representative, and low-value leaves and duplicate edges are pruned.
 * Pruning only sets keep flags on nodes and edges, and putGraph serialises the kept ones under
 * compact ids. The transform methods run ProcessOneDocument on each question and passage, either
 * sequentially or in batches on worker threads.
 */
package renviza.watson.wea.factoid.process;

import edu.stanford.nlp.coref.CorefCoreAnnotations;
import edu.stanford.nlp.coref.data.CorefChain;
import edu.stanford.nlp.coref.data.Mention;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.pipeline.StanfordCoreNLP;
import edu.stanford.nlp.semgraph.SemanticGraph;
import edu.stanford.nlp.semgraph.SemanticGraphCoreAnnotations;
import edu.stanford.nlp.semgraph.SemanticGraphEdge;
import edu.stanford.nlp.util.CoreMap;
import edu.stanford.nlp.util.PropertiesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import renviza.datastructure.Pair;
import renviza.datastructure.Triple;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;

public class DependencyGraph {
	/**
	 * Punctuation and articles that ProcessOneDocument hides, but only when the token is a leaf,
	 * that is, never the source of a kept edge.
	 */
	public static Set<String> stopWords=new HashSet<String>(Arrays.asList("the","a","an",",",".","?",";","!"));
	
	/**
	 * Prints each maximal run of identical non-"O" labels in a whitespace-separated tag line as
	 * "start-end-label", with both ends inclusive. For example, "O PER PER O LOC" prints "1-2-PER"
	 * and "4-4-LOC".
	 */
	public static void collectAllEntities(String line){
		String[] NERs=line.split("\\s+");
		String prev_label="O";
		int cur_start=-1;
		List<Integer> chunk_starts=new ArrayList<Integer>();
		List<Integer> chunk_ends=new ArrayList<Integer>();
		for(int i=0;i<NERs.length;++i){
			String cur_label=NERs[i];
			// A change of label closes any open run, including a switch straight from one entity
			// tag to another, such as PER followed by LOC.
			if(!cur_label.equals(prev_label)){
				//the current position is a new label start point, save previous label
				if(cur_start!=-1){
					chunk_starts.add(cur_start);
					chunk_ends.add(i-1);
					cur_start=-1;
				}
				// Only a non-"O" label opens a run, so cur_start stays -1 while the scan is inside
				// "O" tokens.
				if(!cur_label.equals("O"))
					cur_start=i;
			}
			prev_label=cur_label;
		}
		//save the last label if it is not a single "O"
		if(cur_start!=-1){
			chunk_starts.add(cur_start);
			chunk_ends.add(NERs.length-1);
		}
		
		List<Triple<Integer,Integer,String>> triples=new ArrayList<Triple<Integer,Integer,String>>();
		for(int i=0;i<chunk_starts.size();++i){
			String curLabel=NERs[chunk_starts.get(i)];
			int start=chunk_starts.get(i);
			int end=chunk_ends.get(i);
			// Printing is the method's only output; nothing is returned.
			System.out.println(start+"-"+end+"-"+curLabel);
		}
	}
	
	/**
	 * Same run detection as the string version, read from each node's NER field. Returns triples
	 * of start index, inclusive end index and tag. The indices are positions in the given list,
	 * which are sentence-local when ProcessOneDocument passes one sentence's nodes.
	 */
	public static List<Triple<Integer,Integer,String>> collectAllEntities(List<graphNode> nodes){
		String prev_label="O";
		int cur_start=-1;
		List<Integer> chunk_starts=new ArrayList<Integer>();
		List<Integer> chunk_ends=new ArrayList<Integer>();
		for(int i=0;i<nodes.size();++i){
			// The tags are read before any merging, because ProcessOneDocument calls this before
			// it joins the NER strings of collapsed nodes.
			String cur_label=nodes.get(i).NER;
			if(!cur_label.equals(prev_label)){
				//the current position is a new label start point, save previous label
				if(cur_start!=-1){
					chunk_starts.add(cur_start);
					chunk_ends.add(i-1);
					cur_start=-1;
				}
				if(!cur_label.equals("O"))
					cur_start=i;
			}
			prev_label=cur_label;
		}
		//save the last label if it is not a single "O"
		if(cur_start!=-1){
			chunk_starts.add(cur_start);
			// A run still open at the end of the list closes at the last index. An empty list
			// yields no triples.
			chunk_ends.add(nodes.size()-1);
		}
		
		List<Triple<Integer,Integer,String>> triples=new ArrayList<Triple<Integer,Integer,String>>();
		for(int i=0;i<chunk_starts.size();++i){
			String curLabel=nodes.get(chunk_starts.get(i)).NER;
			int start=chunk_starts.get(i);
			int end=chunk_ends.get(i);
			// Example: tags O, ORG, ORG give the triple (1, 2, ORG).
			triples.add(new Triple<Integer,Integer,String>(start,end,curLabel));
		}
		return triples;
	}
	
	/**
	 * Builds the graph with coreference. Each mention's tokens are collapsed onto its first token
	 * within the sentence. Then, for each coref chain, the other mention nodes are hidden and
	 * their edges are moved onto the representative mention's node. Returns token, tag and offset
	 * strings plus the graph.
	 */
	public static JSONObject ProcessOneDocument_MergeAllMentions(String text, StanfordCoreNLP pipeline){
		// Without a pipeline, a new one is built with the mention and coref annotators that the
		// mention and chain lookups below read.
		if(pipeline==null){
			Properties props = PropertiesUtils.asProperties(
					"annotators", "tokenize, ssplit, pos, lemma, ner, parse, depparse,mention,coref",
					"tokenize.language", "en",
					"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz");
			pipeline=new StanfordCoreNLP(props);
		}
		
		List<graphNode> graphNodes=new ArrayList<graphNode>();
		List<graphEdge> graphEdges=new ArrayList<graphEdge>();
		
		Annotation document=new Annotation(text);
		pipeline.annotate(document);
		
		// Links each coref mention id to the node its tokens were collapsed into, so that chains
		// found later can be resolved to nodes.
		Map<Integer, graphNode> mentionID_node_map=new TreeMap<Integer, graphNode>();
		
		// Node ids run from 0 across the whole document, so each id also equals the node's index
		// in graphNodes.
		int nodeID=-1;
		int wordID=0;
		List<String> words=new ArrayList<String>();
		List<String> POSs=new ArrayList<String>();
		List<String> NERs=new ArrayList<String>();
		List<String> positions=new ArrayList<String>();
		List<CoreMap> sentences=document.get(CoreAnnotations.SentencesAnnotation.class);
		for(int sentID=0;sentID<sentences.size();++sentID){
			CoreMap sentence=sentences.get(sentID);
			List<graphNode> curNodes=new ArrayList<graphNode>();
			for(CoreLabel token:sentence.get(CoreAnnotations.TokensAnnotation.class)){
				++nodeID;
				String word=token.get(CoreAnnotations.TextAnnotation.class);
				String pos=token.get(CoreAnnotations.PartOfSpeechAnnotation.class);
				String ne=token.get(CoreAnnotations.NamedEntityTagAnnotation.class);
				int start=token.beginPosition();
				int end=token.endPosition();
				words.add(word);
				POSs.add(pos);
				NERs.add(ne);
				// Each entry has the form "wordIndex-charBegin-charEnd"; the word index is
				// document-wide, and the offsets are character positions in the input text.
				positions.add(wordID+"-"+start+"-"+end);
				// The POS tag is passed twice. headWord, label and values are only set later, for
				// mention and merged nodes.
				graphNode curNode=new graphNode(nodeID,word,pos, ne,pos,start,end);
				curNodes.add(curNode);
				++wordID;
			}

			List<graphEdge> curEdges=new ArrayList<graphEdge>();
			
			// Uses the enhanced++ graph, whose edges may form a graph rather than a tree.
			SemanticGraph dependencies=sentence.get(SemanticGraphCoreAnnotations.EnhancedPlusPlusDependenciesAnnotation.class);
			for(SemanticGraphEdge edge:dependencies.edgeListSorted()){
				// The short name drops the relation's specific part, so these labels differ from
				// those of ProcessOneDocument, which uses toString.
				String relation=edge.getRelation().getShortName();
				// CoreNLP token indices are 1-based within the sentence, so subtracting 1 gives
				// the position in curNodes; that position is then mapped to the document-wide node
				// id.
				int fromWordID=edge.getSource().index()-1;
				int toWordID=edge.getTarget().index()-1;
				int fromNodeID=curNodes.get(fromWordID).id;
				int toNodeID=curNodes.get(toWordID).id;
				
				curEdges.add(new graphEdge(fromNodeID,toNodeID,relation));
			}
			
			for(Mention m:sentence.get(CorefCoreAnnotations.CorefMentionsAnnotation.class)){
				int startWordID=m.startIndex;
				// The mention's endIndex is exclusive, so subtracting 1 makes the loop bound below
				// inclusive.
				int endWordID=m.endIndex-1;
				String ner=m.nerString;
				String mentionType=m.mentionType.toString();
				String headString=m.headString;
				int mentionID=m.mentionID;
				List<Integer> nodeIDs=new ArrayList<Integer>();
				// The first token becomes the mention node: it takes the head string and the
				// mention type, and absorbs the later tokens.
				graphNode collapseNode=curNodes.get(startWordID);
				collapseNode.headWord=headString;
				collapseNode.label=mentionType;
				int collpaseNodeID=collapseNode.id;
				for(int i=startWordID+1;i<=endWordID;++i){
					graphNode curNode=curNodes.get(i);
					// A token already absorbed by an earlier mention stays with that mention and
					// is not merged a second time.
					if(curNode.keep==false)
						continue;
					//merge the collapse node
					collapseNode.word+=" "+curNode.word;
					collapseNode.POS+=" "+curNode.POS;
					collapseNode.NER+=" "+curNode.NER;
					collapseNode.end=curNode.end;
					curNode.keep=false;
					nodeIDs.add(curNode.id);
				}
				
				// Registered even for single-token mentions, so every mention in a chain has a
				// node to resolve to.
				mentionID_node_map.put(mentionID, collapseNode);
				
				if(!nodeIDs.isEmpty())
				{
					// Only edges of this sentence are scanned, since dependency edges never cross
					// sentences. Edges of the absorbed tokens now touch the mention node, and an
					// edge between two tokens of the same mention becomes a self-loop and is
					// dropped.
					for(graphEdge edge:curEdges){
						if(edge.keep==false)
							continue;
						int fromID=edge.fromID;
						int toID=edge.toID;
						if(nodeIDs.contains(fromID)){
							fromID=collpaseNodeID;
							edge.fromID=fromID;
						}
						if(nodeIDs.contains(toID)){
							toID=collpaseNodeID;
							edge.toID=toID;
						}
						if(fromID==toID)
							edge.keep=false;
					}
				}
			}
			
			graphNodes.addAll(curNodes);
			graphEdges.addAll(curEdges);
		}
		
		// The chains come from the whole document, so the rewiring below works across sentences,
		// unlike the per-sentence mention merge.
		Map<Integer, CorefChain> graph=document.get(CorefCoreAnnotations.CorefChainAnnotation.class);
		Set<Integer> representativeNodeIDs=new HashSet<Integer>();
		// Collected first, so that a node that represents one chain is never hidden while another
		// chain is processed.
		for(CorefChain cc:graph.values())
			representativeNodeIDs.add(mentionID_node_map.get(cc.getRepresentativeMention().mentionID).id);
		// Each chain keeps the representative mention's node. The other mention nodes are hidden
		// unless they represent a chain, and their edges anywhere in the document are redirected to it.
		for(CorefChain cc:graph.values()){
			CorefChain.CorefMention representativeMention=cc.getRepresentativeMention();
			int representativeMentionID=representativeMention.mentionID;
			graphNode representativeNode=mentionID_node_map.get(representativeMentionID);
			int representativeNodeID=representativeNode.id;
			// values lists every mention of the chain in textual order, the representative
			// included. For example, a chain of "Obama" at (0,5) and "he" at (20,22) gives ["Obama
			// (0,5)", "he (20,22)"].
			representativeNode.values=new ArrayList<String>();
			List<CorefChain.CorefMention> mentions=cc.getMentionsInTextualOrder();
			List<Integer> nodeIDs=new ArrayList<Integer>();
			for(CorefChain.CorefMention mention:mentions){
				int curMentionID=mention.mentionID;
				{
					graphNode curNode=mentionID_node_map.get(curMentionID);
					representativeNode.values.add(curNode.word+" ("+curNode.start+","+curNode.end+")");
					// The representative itself, and any node that represents some chain, stay
					// visible.
					if(representativeMentionID==curMentionID || representativeNodeIDs.contains(curNode.id))
						continue;
					curNode.keep=false;
					nodeIDs.add(curNode.id);
				}
			}
			
			if(!nodeIDs.isEmpty())
			{
				// Redirection scans every document edge, because mentions of a chain may lie in
				// different sentences.
				for(graphEdge edge:graphEdges){
					if(edge.keep==false)
						continue;
					int fromID=edge.fromID;
					int toID=edge.toID;
					if(nodeIDs.contains(fromID)){
						fromID=representativeNodeID;
						edge.fromID=fromID;
					}
					if(nodeIDs.contains(toID)){
						toID=representativeNodeID;
						edge.toID=toID;
					}
					if(fromID==toID)
						edge.keep=false;
				}
			}
		}
		
		//reorder the nodeIDs
		Map<Integer, Integer> old_new_nodeIDs=new TreeMap<Integer,Integer>();
		// Kept nodes get consecutive new ids in document order. For example, if node 2 of nodes 0
		// to 4 is hidden, the mapping is 0→0, 1→1, 3→2 and 4→3.
		for(graphNode curNode:graphNodes){
			if(curNode.keep==false)
				continue;
			// The map's size before insertion is the next free id.
			int newID=old_new_nodeIDs.keySet().size();
			int oldID=curNode.id;
			old_new_nodeIDs.put(oldID, newID);
		}
		
		JSONObject annotations=new JSONObject();
		// These token-level strings cover every token and ignore merging, so their indices match
		// the original word ids rather than the graph ids.
		annotations.put("toks", String.join(" ", words));
		annotations.put("POSs", String.join(" ", POSs));
		annotations.put("NERs", String.join(" ", NERs));
		annotations.put("positions", String.join(" ", positions));
		
		putGraph(annotations, graphNodes, graphEdges, old_new_nodeIDs);
		
		return annotations;
	}
	
	/**
	 * Builds the graph without coreference. Runs of the same named-entity tag are collapsed per
	 * sentence. When mergeEntity is set, nodes with the same lowercase text are merged across the
	 * document. Stop-word leaves, leaf-only "case" edges and duplicate edges are then pruned
	 * before serialising.
	 */
	public static JSONObject ProcessOneDocument(String text, StanfordCoreNLP pipeline, boolean mergeEntity){
		if(pipeline==null){
			Properties props = PropertiesUtils.asProperties(
					"annotators", "tokenize, ssplit, pos, lemma, ner, parse, depparse",
					"tokenize.language", "en",
					"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz");
			pipeline=new StanfordCoreNLP(props);
		}
		
		List<graphNode> graphNodes=new ArrayList<graphNode>();
		List<graphEdge> graphEdges=new ArrayList<graphEdge>();
		
		Annotation document=new Annotation(text);
		pipeline.annotate(document);
		
		// Groups collapsed entity nodes by lowercase surface text; the TreeMap keeps the keys in
		// sorted order.
		Map<String, List<graphNode>> entity_nodes_map=new TreeMap<String, List<graphNode>>();
		
		int nodeID=-1;
		int wordID=0;
		List<String> words=new ArrayList<String>();
		List<String> POSs=new ArrayList<String>();
		List<String> NERs=new ArrayList<String>();
		List<String> positions=new ArrayList<String>();
		List<CoreMap> sentences=document.get(CoreAnnotations.SentencesAnnotation.class);
		for(int sentID=0;sentID<sentences.size();++sentID){
			CoreMap sentence=sentences.get(sentID);
			List<graphNode> curNodes=new ArrayList<graphNode>();
			for(CoreLabel token:sentence.get(CoreAnnotations.TokensAnnotation.class)){
				++nodeID;
				String word=token.get(CoreAnnotations.TextAnnotation.class);
				String pos=token.get(CoreAnnotations.PartOfSpeechAnnotation.class);
				String ne=token.get(CoreAnnotations.NamedEntityTagAnnotation.class);
				int start=token.beginPosition();
				int end=token.endPosition();
				words.add(word);
				POSs.add(pos);
				NERs.add(ne);
				positions.add(wordID+"-"+start+"-"+end);
				graphNode curNode=new graphNode(nodeID,word,pos, ne,pos,start,end);
				curNodes.add(curNode);
				++wordID;
			}

			List<graphEdge> curEdges=new ArrayList<graphEdge>();
			
			SemanticGraph dependencies=sentence.get(SemanticGraphCoreAnnotations.EnhancedPlusPlusDependenciesAnnotation.class);
			for(SemanticGraphEdge edge:dependencies.edgeListSorted()){
				// toString keeps the specific part of a relation, such as the preposition of
				// "nmod:of", so the labels carry more detail than in the coref variant.
				String relation=edge.getRelation().toString();
				int fromWordID=edge.getSource().index()-1;
				int toWordID=edge.getTarget().index()-1;
				int fromNodeID=curNodes.get(fromWordID).id;
				int toNodeID=curNodes.get(toWordID).id;
				
				curEdges.add(new graphEdge(fromNodeID,toNodeID,relation));
			}
			
			// Computed from the unmerged tags of this sentence; the indices are positions in
			// curNodes.
			List<Triple<Integer, Integer, String>> entities=collectAllEntities(curNodes);
			for(Triple<Integer, Integer, String> entity:entities){
				int startWordID=entity.getFirst();
				int endWordID=entity.getSecond();
				String ner=entity.getThird();
				List<Integer> nodeIDs=new ArrayList<Integer>();
				graphNode collapseNode=curNodes.get(startWordID);
				// An entity node is labelled with its tag, and single-token entities get the label
				// too.
				collapseNode.label=ner;
				int collpaseNodeID=collapseNode.id;
				for(int i=startWordID+1;i<=endWordID;++i){
					graphNode curNode=curNodes.get(i);
					if(curNode.keep==false)
						continue;
					//merge the collapse node
					collapseNode.word+=" "+curNode.word;
					collapseNode.POS+=" "+curNode.POS;
					collapseNode.NER+=" "+curNode.NER;
					collapseNode.end=curNode.end;
					curNode.keep=false;
					nodeIDs.add(curNode.id);
				}
				//collapse entity mentions with the same word
				List<graphNode> curEntityNodes=null;
				// The key is the merged text, so "New York" and "new york" share one list.
				String curKey=collapseNode.word.toLowerCase();
				if(entity_nodes_map.containsKey(curKey))
					curEntityNodes=entity_nodes_map.get(curKey);
				else
					curEntityNodes=new ArrayList<graphNode>();
				// Every entity occurrence is added, including those of a single token, whose
				// nodeIDs list stays empty.
				curEntityNodes.add(collapseNode);
				entity_nodes_map.put(curKey, curEntityNodes);
				
				if(!nodeIDs.isEmpty())
				{
					for(graphEdge edge:curEdges){
						if(edge.keep==false)
							continue;
						int fromID=edge.fromID;
						int toID=edge.toID;
						if(nodeIDs.contains(fromID)){
							fromID=collpaseNodeID;
							edge.fromID=fromID;
						}
						if(nodeIDs.contains(toID)){
							toID=collpaseNodeID;
							edge.toID=toID;
						}
						if(fromID==toID)
							edge.keep=false;
					}
				}
			}
			
			graphNodes.addAll(curNodes);
			graphEdges.addAll(curEdges);
		}
		
		// Adds any kept node, entity or not, whose text matches an entity key. Then, for each key
		// with two or more nodes, all of them are folded into one across the whole document.
		if(mergeEntity){
			for(graphNode curNode:graphNodes){
				if(curNode.keep==false)
					continue;
				//collapse entity words in the entity map
				String curKey=curNode.word.toLowerCase();
				if(!entity_nodes_map.containsKey(curKey))
					continue;
				List<graphNode> curEntityNodes=entity_nodes_map.get(curKey);
				// The membership check stops the entity nodes already in the list from being added
				// twice.
				if(!curEntityNodes.contains(curNode))
					curEntityNodes.add(curNode);
				entity_nodes_map.put(curKey, curEntityNodes);
			}
			// Keys are processed in sorted order, and each merge redirects all kept edges before
			// the next key.
			for(String key:entity_nodes_map.keySet()){
				List<graphNode> curEntityNodes=entity_nodes_map.get(key);
				//no need to merge those that have only one entity node
				if(curEntityNodes.size()<=1)
					continue;
				// Entity nodes were added sentence by sentence before this pass appended the plain
				// matches, so the representative is the earliest entity occurrence.
				graphNode representativeNode=curEntityNodes.get(0);//always collapse to the first given node
				int representativeNodeID=representativeNode.id;
				representativeNode.values=new ArrayList<String>();
				List<Integer> nodeIDs=new ArrayList<Integer>();
				for(graphNode curNode:curEntityNodes){
					representativeNode.values.add(curNode.word+" ("+curNode.start+","+curNode.end+")");
					if(curNode.id==representativeNodeID)
						continue;
					curNode.keep=false;
					nodeIDs.add(curNode.id);
				}
				
				if(!nodeIDs.isEmpty())
				{
					for(graphEdge edge:graphEdges){
						if(edge.keep==false)
							continue;
						int fromID=edge.fromID;
						int toID=edge.toID;
						if(nodeIDs.contains(fromID)){
							fromID=representativeNodeID;
							edge.fromID=fromID;
						}
						if(nodeIDs.contains(toID)){
							toID=representativeNodeID;
							edge.toID=toID;
						}
						if(fromID==toID)
							edge.keep=false;
					}
				}
			}
		}
		
		//collect all source nodes from edges
		Set<Integer> intermediateNodes=new TreeSet<Integer>();
		// A node that is the source of a kept edge has dependents; the stop-word and "case"
		// pruning below only removes nodes outside this set.
		for(graphEdge curEdge:graphEdges){
			if(curEdge.keep==false)
				continue;
			intermediateNodes.add(curEdge.fromID);
		}
		
		List<Integer> removedNodes=new ArrayList<Integer>();
		for(graphNode curNode:graphNodes){
			// Hidden nodes and nodes with dependents are skipped, so a stop word that governs
			// something stays.
			if(curNode.keep==false || intermediateNodes.contains(curNode.id))
				continue;
			String curWord=curNode.word.toLowerCase();
			if(stopWords.contains(curWord))
			{
				curNode.keep=false;
				removedNodes.add(curNode.id);
			}
		}
		
		for(graphEdge curEdge:graphEdges){
			if(curEdge.keep==false)
				continue;
			//if the toNode of one edge has been removed, this edge should be removed as well
			if(removedNodes.contains(curEdge.toID))
				curEdge.keep=false;
			// The check runs even for an edge just dropped because its target was removed; the
			// target is then hidden again and nothing else changes.
			if(curEdge.label.equals("case"))
			{
				//drop leaf nodes attached by a "case" relation together with the edge
				int curID=curEdge.toID;
				if(intermediateNodes.contains(curID))
					continue;
				// Indexing graphNodes by id works because node ids equal list positions, and node
				// ids are never renumbered before serialisation.
				graphNodes.get(curID).keep=false;
				curEdge.keep=false;
			}
		}
		
		//re-collect intermediate nodes
		intermediateNodes=new TreeSet<Integer>();
		// Rebuilt because the pruning above may have dropped edges, so some former sources may
		// have no kept edges left.
		for(graphEdge curEdge:graphEdges){
			if(curEdge.keep==false)
				continue;
			intermediateNodes.add(curEdge.fromID);
		}
		
		//collect all unique relation words and only keep the first edge and also the toNode
		Set<String> uniqueEdges=new TreeSet<String>();
		// Of leaf edges that share a source, a label and a lowercase target text, only the first
		// is kept; the later leaf node is hidden with its edge.
		for(graphEdge curEdge:graphEdges){
			if(curEdge.keep==false || intermediateNodes.contains(curEdge.toID))
				continue;
			graphNode curLeaf=graphNodes.get(curEdge.toID);
			// For example, two "amod" edges from node 7 to separate leaves reading "big" both give
			// "7-amod-big", so the second edge and its leaf are dropped.
			String curEdgeString=curEdge.fromID+"-"+curEdge.label+"-"+curLeaf.word.toLowerCase();
			if(uniqueEdges.contains(curEdgeString))
			{
				curLeaf.keep=false;
				curEdge.keep=false;
			}
			else
				uniqueEdges.add(curEdgeString);
		}
		
		uniqueEdges=new TreeSet<String>();
		// Drops exact repeats of source, label and target, which redirection onto a representative
		// can create.
		for(graphEdge curEdge:graphEdges){
			if(curEdge.keep==false)
				continue;
			String curEdgeString=curEdge.fromID+"-"+curEdge.label+"-"+curEdge.toID;
			if(uniqueEdges.contains(curEdgeString))
				curEdge.keep=false;
			else
				uniqueEdges.add(curEdgeString);
		}

		//reorder the nodeIDs
		Map<Integer, Integer> old_new_nodeIDs=new TreeMap<Integer,Integer>();
		for(graphNode curNode:graphNodes){
			if(curNode.keep==false)
				continue;
			int newID=old_new_nodeIDs.keySet().size();
			int oldID=curNode.id;
			old_new_nodeIDs.put(oldID, newID);
		}
		
		JSONObject annotations=new JSONObject();
		// Only this variant also stores the raw input text.
		annotations.put("raw_text", text);
		annotations.put("toks", String.join(" ", words));
		annotations.put("POSs", String.join(" ", POSs));
		annotations.put("NERs", String.join(" ", NERs));
		annotations.put("positions", String.join(" ", positions));
		putGraph(annotations, graphNodes, graphEdges, old_new_nodeIDs);
		
		return annotations;
	}
	
	/**
	 * Puts the kept nodes and edges into annotations as "nodes" and "links", under their new ids.
	 */
	public static void putGraph(JSONObject annotations, List<graphNode> graphNodes, List<graphEdge> graphEdges, Map<Integer, Integer> old_new_nodeIDs){
		JSONArray nodes=new JSONArray();
		for(graphNode curNode:graphNodes){
			if(curNode.keep==false)
				continue;
			JSONObject node=new JSONObject();
			int id=curNode.id;
			int newID=old_new_nodeIDs.get(id);
			node.put("id",newID);
			node.put("word", curNode.word);
			node.put("POS", curNode.POS);
			node.put("NER", curNode.NER);
			node.put("label", curNode.label);
			node.put("headWord", curNode.headWord);
			node.put("start", curNode.start);
			node.put("end", curNode.end);
			// Only representative nodes from a chain or entity merge carry values, so other nodes
			// have no "values" key.
			if(curNode.values!=null){
				JSONArray values=new JSONArray();
				for(String value:curNode.values){
					values.add(value);
				}
				node.put("values", values);
			}
			
			nodes.add(node);
		}
		
		JSONArray edges=new JSONArray();
		for(graphEdge curEdge:graphEdges){
			if(curEdge.keep==false)
				continue;
			JSONObject edge=new JSONObject();
			// Endpoints are translated through the same map, so link ids match the node ids
			// written above.
			edge.put("source", old_new_nodeIDs.get(curEdge.fromID));
			edge.put("target", old_new_nodeIDs.get(curEdge.toID));
			edge.put("label",curEdge.label);
			edge.put("type","dep");
			edges.add(edge);
		}
		
		annotations.put("nodes", nodes);
		annotations.put("links", edges);
	}
	
	
	/**
	 * Input is in blocks. Each block is a question line followed by passage lines and ends with an
	 * empty line. The whole result is held in memory and written once at the end; a write failure
	 * is printed and thrown.
	 */
	public static void transformTSV2JSON(String inpath, String outpath, StanfordCoreNLP pipeline) throws IOException{
		JSONArray questions=new JSONArray();
		
		BufferedReader inFile=IOUtils.build_UTF8_InputStream(inpath);
		String line="";
		try{
		while((line=inFile.readLine())!=null){
			JSONObject question=new JSONObject();
			String questionLine=line;
			
			String[] items=questionLine.split("\t");
			String questionTok=items[0];
			String questionRaw=items[1];
			String QID=items[2];
			String regex=items[3];
			
			question.put("qid", QID);
			question.put("text", questionRaw);
			question.put("regex", regex);
			// Called with mergeEntity true, so repeated entity texts are merged within each
			// document.
			question.put("annotations", ProcessOneDocument(questionRaw, pipeline, true));
			
			JSONArray passages=new JSONArray();
			int rank=0;
			// An empty line or the end of the file ends the block. A missing trailing empty line
			// still closes the last block, because the outer loop then reads null.
			while((line=inFile.readLine())!=null && !line.isEmpty()){
				String[] items1=line.split("\t");
				String judgement=items1[0];
				String passageTok=items1[1];
				String passageRaw=items1[2];
				String PID=items1[3];
				JSONObject passage=new JSONObject();
				passage.put("pid", PID);
				passage.put("judgement", judgement);
				passage.put("text", passageRaw);
				// Rank is the passage's 0-based position within its block.
				passage.put("rank", rank);
				passage.put("annotations", ProcessOneDocument(passageRaw, pipeline, true));
				
				passages.add(passage);
				++rank;
			}
			
			question.put("passages", passages);
			
			questions.add(question);
		}
		} finally {
		// The reader is closed even when a malformed line throws while the file is being parsed.
		inFile.close();
		}
		
		
		JSONObject dataset=new JSONObject();
		// The question array is wrapped in one top-level object before it is written.
		dataset.put("quesions", questions);
		
		try (BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath)) {
            file.write(dataset.toJSONString()); 
            file.flush();
 
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }

	}
	
	/**
	 * Parallel form of transformTSV2JSON. All blocks are read first, and the questions are split
	 * into contiguous batches on a work queue. Each question and each passage is annotated on its
	 * own.
	 */
	public static void transformTSV2JSONParallel_PassageIsolation(String inpath, String outpath) throws IOException{
		List<Pair<String, List<String>>> questionLines=new ArrayList<Pair<String, List<String>>>();
		
		BufferedReader inFile=IOUtils.build_UTF8_InputStream(inpath);
		String line="";
		// The same blocking rule as transformTSV2JSON, but lines are kept raw for the workers to
		// parse.
		while((line=inFile.readLine())!=null){
			String questionLine=line;
			List<String> passageLines=new ArrayList<String>();
			while((line=inFile.readLine())!=null && !line.isEmpty()){
				passageLines.add(line);
			}
			questionLines.add(new Pair<String,List<String>>(questionLine, passageLines));
		}
		
		inFile.close();

		// A single permit serialises appends to the shared questions array from all workers.
		final Semaphore semaphore=new Semaphore(1);
		int numThreads=Runtime.getRuntime().availableProcessors();
		//fixed thread count overrides the detected processor count
		numThreads=10;
		System.out.println("Current available processors: "+numThreads);
		// With 10 threads, the batch size is derived from the question count divided by 10.
		final int batchSize=NumUtils.upperBound(questionLines.size()/(float)numThreads);
		WorkQueue wq=new WorkQueue(numThreads);

		JSONArray questions=new JSONArray();
		for(int i=0;i<numThreads;++i){
			// Batch i covers indices start up to fend, exclusive. For example, with a batch size
			// of 3 and 23 questions, batch 7 covers 21 and 22, and batches 8 and 9 start at 24 or
			// later and are skipped.
			final int start=i*batchSize;
			if(start<questionLines.size()){
				int end=start+batchSize;
				if(end>questionLines.size())
					end=questionLines.size();
				final int fend=end;
				final int curBatch=i;

				wq.execute(new Runnable() {
					@Override
					public void run(){
						// Each task builds its own pipeline, so no pipeline object is shared
						// between threads.
						Properties props = PropertiesUtils.asProperties(
								"annotators", "tokenize, ssplit, pos, lemma, ner, parse, depparse,mention,coref",
								"tokenize.language", "en",
								"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz");
						StanfordCoreNLP pipeline=new StanfordCoreNLP(props);
						List<JSONObject> curQuestions=new ArrayList<JSONObject>();
						for(int j=start;j<fend;++j){
							Pair<String, List<String>> pair=questionLines.get(j);
							JSONObject question=new JSONObject();
							String questionLine=pair.getFirst();
							
							String[] items=questionLine.split("\t");
							String questionTok=items[0];
							String questionRaw=items[1];
							String QID=items[2];
							String regex=items[3];
							
							question.put("qid", QID);
							question.put("text", questionRaw);
							question.put("regex", regex);
							question.put("annotations", ProcessOneDocument(questionRaw, pipeline, true));
							
							JSONArray passages=new JSONArray();
							List<String> passageLines=pair.getSecond();
							// The rank is the passage's index in its block, the same as in the
							// sequential version.
							for(int rank=0;rank<passageLines.size();++rank){
								String[] items1=passageLines.get(rank).split("\t");
								String judgement=items1[0];
								String passageTok=items1[1];
								String passageRaw=items1[2];
								String PID=items1[3];
								JSONObject passage=new JSONObject();
								passage.put("pid", PID);
								passage.put("judgement", judgement);
								passage.put("text", passageRaw);
								passage.put("rank", rank);
								passage.put("annotations", ProcessOneDocument(passageRaw, pipeline, true));
								
								passages.add(passage);
							}
							
							question.put("passages", passages);
							
							curQuestions.add(question);
						}
						
						// Results are built in a local list first, so the lock is held only to
						// append them. The order of questions in the output follows the order in
						// which batches finish.
						try {
							semaphore.acquire();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						for(JSONObject question:curQuestions){
							questions.add(question);
						}
						
						semaphore.release();
					}
				});
			}
		}
		
		// questions is only read after finishWork, so the write expects every batch to have been
		// appended by then.
		wq.finishWork();
		
		JSONObject dataset=new JSONObject();
		dataset.put("quesions", questions);
		
		try (BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath)) {
            file.write(dataset.toJSONString()); 
            file.flush();
 
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
	}
	
	/**
	 * Like the passage-isolating version, but it keeps at most kbest passages per question, using
	 * a pipeline without coref. The passages are annotated together, as one document, instead of
	 * one at a time.
	 */
	public static void transformTSV2JSONParallel(String inpath, String outpath, int kbest) throws IOException{
		List<Pair<String, List<String>>> questionLines=new ArrayList<Pair<String, List<String>>>();
		
		BufferedReader inFile=IOUtils.build_UTF8_InputStream(inpath);
		String line="";
		while((line=inFile.readLine())!=null){
			String questionLine=line;
			List<String> passageLines=new ArrayList<String>();
			while((line=inFile.readLine())!=null && !line.isEmpty()){
				passageLines.add(line);
			}
			questionLines.add(new Pair<String,List<String>>(questionLine, passageLines));
		}
		
		inFile.close();

		final Semaphore semaphore=new Semaphore(1);
		int numThreads=Runtime.getRuntime().availableProcessors();
		//fixed thread count overrides the detected processor count
		numThreads=10;
		System.out.println("Current available processors: "+numThreads);
		final int batchSize=NumUtils.upperBound(questionLines.size()/(float)numThreads);
		WorkQueue wq=new WorkQueue(numThreads);

		JSONArray questions=new JSONArray();
		for(int i=0;i<numThreads;++i){
			final int start=i*batchSize;
			if(start<questionLines.size()){
				int end=start+batchSize;
				if(end>questionLines.size())
					end=questionLines.size();
				final int fend=end;
				final int curBatch=i;

				wq.execute(new Runnable() {
					@Override
					public void run(){
						Properties props = PropertiesUtils.asProperties(
								"annotators", "tokenize, ssplit, pos, lemma, ner, parse, depparse",
								"tokenize.language", "en",
								"depparse.model", "edu/stanford/nlp/models/parser/nndep/english_UD.gz");
						StanfordCoreNLP pipeline=new StanfordCoreNLP(props);
						List<JSONObject> curQuestions=new ArrayList<JSONObject>();
						for(int j=start;j<fend;++j){
							Pair<String, List<String>> pair=questionLines.get(j);
							JSONObject question=new JSONObject();
							String questionLine=pair.getFirst();
							
							String[] items=questionLine.split("\t");
							String questionTok=items[0];
							String questionRaw=items[1];
							String QID=items[2];
							String regex=items[3];
							
							question.put("qid", QID);
							question.put("text", questionRaw);
							question.put("regex", regex);
							question.put("annotations", ProcessOneDocument(questionRaw, pipeline, true));
							
							JSONArray passages=new JSONArray();
							List<String> passageLines=pair.getSecond();
							List<String> toProcessText=new ArrayList<String>();
							// For example, with kbest 5 and passages whose texts are A, B, A and
							// C, the four entries get ranks 0 to 3, but only A, B and C are
							// annotated.
							for(int rank=0;rank<kbest;++rank){
								if(rank>=passageLines.size())
									break;
								String[] items1=passageLines.get(rank).split("\t");
								String judgement=items1[0];
								String passageTok=items1[1];
								String passageRaw=items1[2];
								String PID=items1[3];
								JSONObject passage=new JSONObject();
								passage.put("pid", PID);
								passage.put("judgement", judgement);
								passage.put("text", passageRaw);
								passage.put("rank", rank);
								passages.add(passage);
								
								//collect distinct passage texts for a single annotation pass
								if(toProcessText.contains(passageRaw))
									continue;
								else
									toProcessText.add(passageRaw);
							}
							
							question.put("passages", passages);
							// The distinct texts are joined with newlines and annotated as one
							// document. Node ids therefore span all of them, and character offsets
							// refer to the joined string: for texts "A b." and "C d.", the second
							// starts at offset 5.
							question.put("passage_annotations", ProcessOneDocument(String.join("\n", toProcessText), pipeline, true));
							
							curQuestions.add(question);
						}
						
						try {
							semaphore.acquire();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						for(JSONObject question:curQuestions){
							questions.add(question);
						}
						
						semaphore.release();
					}
				});
			}
		}
		
		wq.finishWork();
		
		JSONObject dataset=new JSONObject();
		dataset.put("quesions", questions);
		
		try (BufferedWriter file = IOUtils.build_UTF8_OutputStream(outpath)) {
            file.write(dataset.toJSONString()); 
            file.flush();
 
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        }
	}
	

	/**
	 * Runs the batched conversion, with up to five passages per question, for each listed dataset
	 * and split.
	 */
	public static void main(String[] args) throws IOException {
		int kbest=5;
		
		String[] datasets={"en_wiki"};
		String[] types={"dev"};
		
		for(String dataset:datasets){
			for(String type:types){
				// Input and output paths are built from the dataset and split names; the output
				// goes to a sibling folder as JSON.
				String inpath="/u/someuser/workdir/sentence_match/"+dataset+"/ranklist/"+type+".tsv.ranklist.with_raw";
				String outpath="/u/someuser/workdir/sentence_match/"+dataset+"/factoid/"+type+".json";
				System.out.println(inpath);
				transformTSV2JSONParallel(inpath, outpath, kbest);
			}
		}
		
		System.out.println("DONE!");
	}

}
