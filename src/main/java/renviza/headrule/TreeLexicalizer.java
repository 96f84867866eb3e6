/*
 * Turns constituency trees into head-annotated trees through the head rules wrapped by
 * Phrase2Dependency. lexicalize converts a single tree as given. readHeadTrees loads a whole file
 * and also head-binarizes each result.
 */
package renviza.headrule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import renviza.constituent.Tree;
import renviza.constituent.TreeBinarizer;
import renviza.constituent.TreeReader;
import renviza.dependency.Phrase2Dependency;

public class TreeLexicalizer {

    Phrase2Dependency transformer;

    public TreeLexicalizer(String headrulepath) throws IOException {
        transformer = new Phrase2Dependency(headrulepath);
    }

    public Tree<HeadNode> lexicalize(Tree<String> tree) {
        return transformer.change2HeadTree(tree);
    }

    public static List<Tree<HeadNode>> readHeadTrees(String treePath, String headrulepath) throws IOException {
        List<Tree<String>> trees = TreeReader.loadSingleFile(treePath);
        Phrase2Dependency transformer = new Phrase2Dependency(headrulepath);
        List<Tree<HeadNode>> headTrees = new ArrayList<>(trees.size());
        for (Tree<String> tree : trees) {
            // The outermost node is dropped: only its first child is converted, and any further
            // children are ignored.
            tree = tree.getChildren().get(0);
            Tree<HeadNode> headedTree = transformer.change2HeadTree(tree);
            headedTree = TreeBinarizer.headBinarize(headedTree);
            headTrees.add(headedTree);
        }
        return headTrees;
    }
}
