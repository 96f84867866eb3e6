/*
 * Trains and applies a one-output sigmoid layer that scores each answer candidate of a question
 * from its feature vector, then ranks the question's candidates by that score. main fills the
 * option fields of an instance through args4j and loads question sets. It zeroes the feature
 * indexes that are not selected, then trains and serializes a model, ranks a test set into a text
 * report, or writes question/candidate text pairs. Training ranks each question with the current
 * parameters and then builds gradients from the scores stored on the candidates, so ranking must
 * come before every gradient step. Evaluation splits questions into contiguous slices over a
 * WorkQueue and relies on ranking reordering the list each question returns from
 * getAnswerCandidates.
 */
package renviza.watson.wea.competition4;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import renviza.datastructure.Counter;
import renviza.datastructure.SortAlgorithm;
import renviza.threads.WorkQueue;
import renviza.util.IOUtils;
import renviza.util.NumUtils;
import renviza.util.StrUtils;
import renviza.watson.math.DoubleMatrix;
import renviza.watson.math.DoubleVector;
import renviza.watson.math.nn.ActivationFunction;
import renviza.watson.math.nn.DoubleTensor;
import renviza.watson.math.nn.FullConnectionLayer;
import renviza.watson.wea.common.NewXmlIOUtils2SupportDependency;
import renviza.watson.wea.common.WEAAnswerCandidate;
import renviza.watson.wea.common.WEAQuestion;
import renviza.watson.wea.common.WEAQuestionSetReader;

/**
 * One class serves both as the serialized model and as the holder of the command-line option
 * fields, so a saved model also carries those fields at the values its instance had.
 */
public class WEAQALinearModel implements Serializable{
    /**
     * A fixed value keeps model files written by writeObjFile readable by readObjFile after
     * compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Null until initialize runs or the object is deserialized; score, calGradient and the train
     * methods all dereference it.
     */
    FullConnectionLayer model;
    /**
     * Width of the layer's input; main sets it from -inDimension, and the no-argument constructor
     * used only for option parsing keeps 10.
     */
    int inputDimension = 10;

    public WEAQALinearModel(){
    }

    public WEAQALinearModel(int dim){
        inputDimension = dim;
    }

    /**
     * Builds a fresh layer, discarding any previous parameters. The clock-based seed makes each
     * training run start from different weights, and SIGMOID keeps every score strictly between 0
     * and 1.
     */
    public void initialize(final boolean isAdaGrad){
        Random rnd = new Random();
        rnd.setSeed(System.currentTimeMillis());

        int inputSize = inputDimension;
        int outSize = 1;
        model = new FullConnectionLayer(inputSize, outSize, ActivationFunction.ActivationType.SIGMOID, isAdaGrad);
        model.initialize(rnd);

    }

    /**
     * Wraps the feature array in a tensor, runs it through the layer and reads the single output
     * at position (0, 0, 0).
     */
    public double score(final double[] fv){
        DoubleVector dv = new DoubleVector(fv);
        DoubleTensor inputTensor = new DoubleTensor(dv);
        DoubleTensor outputTensor = model.feedForward(inputTensor);
        return outputTensor.get(0, 0, 0);

    }

    /**
     * Scores every candidate, stores the score on it, and reorders the question's candidate list
     * through SortAlgorithm; evaluate and train read index 0 as the top-ranked candidate. This is
     * the version that evaluate calls from its worker threads, one question per call.
     */
    public List<WEAAnswerCandidate> rankOneQuestion(WEAQuestion question){
        List<WEAAnswerCandidate> candidates = question.getAnswerCandidates();
        // Shuffling first means the order before sorting never follows the input file, so
        // candidates with equal scores are not systematically favoured by position.
        NumUtils.shuffle(candidates);
        List<Double> scores = new ArrayList<Double>(candidates.size());
        for(WEAAnswerCandidate candidate : candidates){
            double score = score(candidate.getFeatureVector());
            scores.add(score);
            candidate.setScore(score);
        }
        SortAlgorithm.BubbleSort(scores, candidates);

        return candidates;
    }

    /**
     * Same result as rankOneQuestion, but the scoring of one question's candidates is split across
     * threads; train uses it because training handles questions one at a time.
     */
    public List<WEAAnswerCandidate> rankOneQuestionParallel(final WEAQuestion question, final int numThreads){
        final List<WEAAnswerCandidate> candidates = question.getAnswerCandidates();
        NumUtils.shuffle(candidates);
        // Slice length is the candidate count divided by the thread count, rounded up by
        // upperBound. For example, 10 candidates on 4 threads gives 3, so the slices are 0–3, 3–6,
        // 6–9 and 9–10.
        int batchSize =  NumUtils.upperBound((float)candidates.size() / numThreads);
        WorkQueue wq = new WorkQueue(numThreads);
        for(int i = 0; i < numThreads; i++){
            final int start = i * batchSize;
            int end = start + batchSize;
            // Clamping keeps the last slice inside the list. With 5 candidates on 4 threads the
            // size is 2, and thread 3 gets start 6 and end 5, so its loop runs zero times.
            if(end > candidates.size())
                end = candidates.size();
            final int fend = end;
            // Each task writes scores only to its own index range, so no two threads touch the
            // same candidate.
            wq.execute(new Runnable() {
                public void run() {
                    for (int k = start; k < fend; k++) {
                        WEAAnswerCandidate candidate = candidates.get(k);
                        double score = score(candidate.getFeatureVector());
                        candidate.setScore(score);
                    }
                }
            });
        }
        // Scores are copied back only after finishWork returns, so every task must have finished
        // by then.
        wq.finishWork();


        List<Double> scores = new ArrayList<Double>(candidates.size());
        for(WEAAnswerCandidate candidate : candidates){
            scores.add(candidate.getScore());
        }
        SortAlgorithm.BubbleSort(scores, candidates);
        return candidates;
    }

    /**
     * Ranks every question in parallel, prints per-domain and top-5 accuracy, and returns top-1
     * accuracy as a percentage. A null set returns 0.0. An empty set divides 0 by 0 in double
     * arithmetic and yields NaN.
     */
    public double evaluate(final List<WEAQuestion> devSet, int numThreads){
        if(devSet == null)
            return 0.0;

        // Questions are split into slices as in rankOneQuestionParallel; each task calls
        // rankOneQuestion on whole questions, so one thread owns each question's list.
        int miniBatch = NumUtils.upperBound( (float)devSet.size() / numThreads);
        WorkQueue wq = new WorkQueue(numThreads);
        for(int i = 0; i < numThreads; i++){
            final int start = i * miniBatch;
            int end = start + miniBatch;
            if( end > devSet.size()) end = devSet.size();
            final int fend = end;

            wq.execute(new Runnable() {
                public void run() {
                    for (int k = start; k < fend; k++) {
                        rankOneQuestion(devSet.get(k));
                    }
                }
            });
        }
        // The counting below rereads getAnswerCandidates() instead of the return value of
        // rankOneQuestion, so it depends on that method having reordered each question's list in
        // place.
        wq.finishWork();

        int total = devSet.size();
        int correct = 0;
        int top5Correct = 0;
        Counter<String> domainTotal = new Counter<String>();
        Counter<String> domainCorrect = new Counter<String>();
        for(WEAQuestion question : devSet){
            // Every question needs at least one candidate here; polarity "1" marks a correct
            // answer.
            WEAAnswerCandidate firstCandidate = question.getAnswerCandidates().get(0);
            String domain = question.getDomain();
            domainTotal.add(domain);
            if(firstCandidate.getPolarity().equals("1")){
                correct++;
                domainCorrect.add(domain);
            }
            // A question counts once for top-5 if any of its first five candidates, or all of them
            // when there are fewer than five, is correct.
            for(int i = 0; i < 5 && i < question.getAnswerCandidates().size(); i++){
                if(question.getAnswerCandidates().get(i).getPolarity().equals("1")) {
                    top5Correct++;
                    break;
                }
            }
        }

        for(String domain : domainTotal.keySet()){
            double dTotal = domainTotal.getCount(domain);
            double dCorrect = domainCorrect.getCount(domain);
            // Per-domain percentage, e.g. 3 correct out of 4 questions in a domain prints 75.0.
            double dAccuracy = dCorrect / dTotal * 100;
            System.out.println(domain+" accuracy: "+dAccuracy);
        }
        System.out.println("Top-5 accuracy: "+(double)top5Correct/total*100);
        return (double)correct / total * 100;
    }

    /**
     * Online training with one pair of updates per question. The current model ranks the question.
     * The first correct candidate from the top is pushed toward 1, and up to five incorrect
     * candidates ranked above it are pushed toward 0 with their gradients averaged. Questions with
     * no correct candidate cause no update. After each pass the parameters with the best accuracy
     * so far are snapshotted and restored at the end.
     */
    public void train(final List<WEAQuestion> trainSet, final List<WEAQuestion> devSet, final int Iter, final int numThreads,
                      final double alpha, final double beta, final boolean isAdaGrad)throws IOException{
        System.out.println("Start training!");
        // Training always starts from new random parameters, even if the model was loaded or
        // trained before.
        initialize(isAdaGrad);

        DoubleMatrix bestW = null;
        DoubleVector bestB = null;
        double bestAccuracy = 0.0;
        for(int iter = 0; iter < Iter; iter++){
            System.out.println("Iteration: " + iter);
            long startTime = System.currentTimeMillis();
            // Shuffles the caller's list in place, so trainSet's order changes for the caller too.
            NumUtils.shuffle(trainSet);
            int correct = 0;
            for(int i = 0; i < trainSet.size(); i++){
                if(i % 50 == 0)
                    System.out.print(i + " ");

                WEAQuestion trainQuestion = trainSet.get(i);
                List<WEAAnswerCandidate> candidates = rankOneQuestionParallel(trainQuestion, numThreads);
                if(candidates.get(0).getPolarity().equals("1")) correct++;

                int kbest = 5;
                WEAAnswerCandidate correctCandidate = null;

                List<WEAAnswerCandidate> inCorrectCandidates = new ArrayList<WEAAnswerCandidate>();

                // The scan stops at the first correct candidate, so only incorrect ones ranked
                // above it are collected. If the correct one is ranked first, the negative list
                // stays empty and only the positive update runs.
                for(WEAAnswerCandidate candidate : candidates){
                    String polarity = candidate.getPolarity();
                    if(polarity.equals("1") && correctCandidate == null){
                        correctCandidate = candidate;
                    }
                    if(polarity.equals("0") && inCorrectCandidates.size() < kbest && correctCandidate == null){
                       inCorrectCandidates.add(candidate);
                    }
                    if(correctCandidate != null) break;
                }

                if(correctCandidate != null) {
                    DoubleTensor gradient = null;

                    // Both updates use the scores stored during ranking, so the error for the
                    // incorrect candidates is computed from the parameters before the positive
                    // update.
                    DoubleTensor g = calGradient(correctCandidate, 1.0);
                    if (gradient == null) {
                        gradient = g;
                    }

                    if (gradient != null)
                        model.updateParameters(gradient, alpha, beta);

                    gradient = null;
                    for(WEAAnswerCandidate incorrectCandidate : inCorrectCandidates){
                        g = calGradient(incorrectCandidate, 0.0);
                        if (gradient == null) {
                            gradient = g;
                        } else {
                            gradient.inplaceAdd(g);
                        }
                    }
                    if (gradient != null) {
                        // Averages the summed gradients, e.g. three incorrect candidates are each
                        // weighted 1/3, so the step size does not grow with the number of
                        // negatives.
                        gradient.inplaceMultiply(1.0 / inCorrectCandidates.size());
                        model.updateParameters(gradient, alpha, beta);
                    }

                }

            }
            System.out.println();


            long endTime = System.currentTimeMillis();
            System.out.println("Train Time: " + (endTime - startTime)/1000.0);

            double trainAccuracy = (double) correct / trainSet.size() * 100;
            System.out.println("Train Accuracy: " + trainAccuracy +", total: "+ trainSet.size() + ", correct: " + correct);

            startTime = System.currentTimeMillis();
            double accuracy = evaluate(devSet, numThreads);
            endTime = System.currentTimeMillis();
            System.out.println("Evaluating Time: " + (endTime - startTime)/1000.0);
            System.out.println("Accuracy: " + accuracy);

            // Development accuracy decides the best model when a development set exists; otherwise
            // training accuracy does.
            double compareAccuracy = (devSet != null)? accuracy : trainAccuracy;
            // Strict comparison keeps the earliest of equal accuracies. Since bestAccuracy starts
            // at 0.0, a run that never rises above zero leaves bestW null and keeps the last
            // parameters.
            if(bestAccuracy < compareAccuracy){
                bestAccuracy = compareAccuracy;
                bestW = model.deepCopyW();
                bestB = model.deepCopyB();
            }

            //Run GC manually
            System.gc();
        }

        System.out.println("The best accuracy is " + bestAccuracy);
        // Copies the best snapshot back into the layer so the caller, and the file main writes,
        // get those parameters rather than the final pass's.
        if(bestW != null) {
            model.setW(bestW);
            model.setB(bestB);
        }
    }


    /**
     * Variant of train without best-model tracking. Per question it takes up to five correct
     * candidates anywhere in the ranking and up to fifteen incorrect candidates ranked above the
     * first correct one. It applies the averaged negative update first, then the averaged positive
     * update.
     */
    public void train1(final List<WEAQuestion> trainSet, final List<WEAQuestion> devSet, final int Iter, final int numThreads,
                      final double alpha, final double beta, final boolean isAdaGrad)throws IOException{
        System.out.println("Start training!");
        initialize(isAdaGrad);

        for(int iter = 0; iter < Iter; iter++){
            System.out.println("Iteration: " + iter);
            long startTime = System.currentTimeMillis();
            NumUtils.shuffle(trainSet);
            int correct = 0;
            int top5Correct = 0;
            for(int i = 0; i < trainSet.size(); i++){
                if(i % 50 == 0)
                    System.out.print(i + " ");

                WEAQuestion trainQuestion = trainSet.get(i);
                List<WEAAnswerCandidate> candidates = rankOneQuestionParallel(trainQuestion, numThreads);
                if(candidates.get(0).getPolarity().equals("1")) correct++;
                for(int j = 0; j < 5 && j < candidates.size(); j++){
                    if(candidates.get(j).getPolarity().equals("1")){
                        top5Correct++;
                        break;
                    }
                }

                int positiveKbest = 5;
                int negativeKbest = 15;

                List<WEAAnswerCandidate> correctCandidates = new ArrayList<WEAAnswerCandidate>(positiveKbest);

                List<WEAAnswerCandidate> inCorrectCandidates = new ArrayList<WEAAnswerCandidate>(negativeKbest);

                for(WEAAnswerCandidate candidate : candidates){
                    String polarity = candidate.getPolarity();
                    if(polarity.equals("1") && correctCandidates.size() < positiveKbest){
                        correctCandidates.add(candidate);
                    }
                    // The size-below-one test stops collecting negatives as soon as the first
                    // correct candidate has been seen.
                    if(polarity.equals("0") && inCorrectCandidates.size() < negativeKbest && correctCandidates.size() < 1){
                       inCorrectCandidates.add(candidate);
                    }
                    // Scanning ends once five correct candidates are found; otherwise it goes to
                    // the end of the list.
                    if(correctCandidates.size() >= positiveKbest) break;
                }


                if(!correctCandidates.isEmpty()) {
                    DoubleTensor gradient = null;

                    gradient = null;
                    for(WEAAnswerCandidate incorrectCandidate : inCorrectCandidates){
                        DoubleTensor g = calGradient(incorrectCandidate, 0.0);
                        if (gradient == null) {
                            gradient = g;
                        } else {
                            gradient.inplaceAdd(g);
                        }
                    }
                    if (gradient != null) {
                        gradient.inplaceMultiply(1.0 / inCorrectCandidates.size());
                        model.updateParameters(gradient, alpha, beta);
                    }


                    gradient = null;
                    for(WEAAnswerCandidate correctCandidate : correctCandidates){
                        DoubleTensor g = calGradient(correctCandidate, 1.0);
                        if (gradient == null) {
                            gradient = g;
                        } else {
                            gradient.inplaceAdd(g);
                        }
                    }
                    if (gradient != null) {
                        gradient.inplaceMultiply(1.0 / correctCandidates.size());
                        model.updateParameters(gradient, alpha, beta);
                    }

                }

            }
            System.out.println();


            long endTime = System.currentTimeMillis();
            System.out.println("Train Time: " + (endTime - startTime)/1000.0);

            double trainAccuracy = (double) correct / trainSet.size() * 100;
            double t5Accuracy = (double) top5Correct / trainSet.size() * 100;
            System.out.println("Train Top-1 Accuracy: " + trainAccuracy +", total: "+ trainSet.size() + ", correct: " + correct);
            System.out.println("Train Top-5 Accuracy: " + t5Accuracy);

            startTime = System.currentTimeMillis();
            double accuracy = evaluate(devSet, numThreads);
            endTime = System.currentTimeMillis();
            System.out.println("Evaluating Time: " + (endTime - startTime)/1000.0);
            System.out.println("Accuracy: " + accuracy);

            //Run GC manually
            System.gc();

        }

        // After all passes every weight and the bias are halved in place through getW and getB,
        // and the result is scored on the training set.
        model.getW().inplaceMultiply(0.5);
        model.getB().inplaceMultiply(0.5);
        double accuracy = evaluate(trainSet, numThreads);
        System.out.println("Accuracy: " + accuracy);
    }


    /**
     * Builds the layer's gradient for one candidate from its error, stored score minus target. For
     * example, a score of 0.8 gives -0.2 against target 1.0 and 0.8 against target 0.0. The stored
     * score must come from a ranking by the current model.
     */
    public DoubleTensor calGradient(WEAAnswerCandidate candidate, double target){
        double error = candidate.getScore() - target;
        double[] fv = candidate.getFeatureVector();
        DoubleTensor inputTensor = new DoubleTensor(new DoubleVector(fv));
        double[] errors = new double[1];
        errors[0] = error;
        DoubleTensor errorTensor = new DoubleTensor(new DoubleVector(errors));
        return model.calGradients(inputTensor, errorTensor);
    }

    /**
     * Zeroes, in place, every feature whose index is not in activatedFeatures, across all
     * candidates of all questions, working on question slices in parallel. A null or empty list
     * means no pruning rather than zeroing everything. Indexes at or beyond the listed range are
     * zeroed too.
     */
    public static void featurePruning(final List<WEAQuestion> questionSet, final List<Integer> activatedFeatures, final int numThreads){
        if(activatedFeatures == null || activatedFeatures.isEmpty()) return;
        int miniBatch = NumUtils.upperBound((float)questionSet.size() / numThreads);
        WorkQueue wq = new WorkQueue(numThreads);
        for(int i = 0; i < numThreads; i++){
            final int start = i * miniBatch;
            int end = start + miniBatch;
            if(end > questionSet.size()) end = questionSet.size();
            final int fend = end;
            wq.execute(new Runnable() {
                @Override
                public void run() {
                    for(int k = start; k < fend; k++){
                        List<WEAAnswerCandidate> candidates = questionSet.get(k).getAnswerCandidates();
                        for(WEAAnswerCandidate candidate : candidates){
                            double[] fv = candidate.getFeatureVector();
                            // zero every feature whose index is not listed
                            for(int index = 0; index < fv.length; index++){
                                if(!activatedFeatures.contains(index))
                                    fv[index] = 0.0;
                            }
                        }
                    }
                }
            });
        }
        wq.finishWork();
    }

    /**
     * Zeroes feature 1 when it equals exactly 0.6, and feature 5 when it equals exactly 0.6 or
     * 0.9, in every candidate. Each vector needs at least six entries.
     */
    public static void dispersionPruning(final List<WEAQuestion> questionSet, final int numThreads){
        int miniBatch = NumUtils.upperBound((float)questionSet.size() / numThreads);
        WorkQueue wq = new WorkQueue(numThreads);
        for(int i = 0; i < numThreads; i++){
            final int start = i * miniBatch;
            int end = start + miniBatch;
            if(end > questionSet.size()) end = questionSet.size();
            final int fend = end;
            wq.execute(new Runnable() {
                @Override
                public void run() {
                    for(int k = start; k < fend; k++){
                        List<WEAAnswerCandidate> candidates = questionSet.get(k).getAnswerCandidates();
                        for(WEAAnswerCandidate candidate : candidates){
                            double[] fv = candidate.getFeatureVector();
                            if(fv[1] == 0.6) fv[1] = 0.0;
                            if(fv[5] == 0.6) fv[5] = 0.0;
                            if(fv[5] == 0.9) fv[5] = 0.0;
                        }
                    }
                }
            });
        }
        wq.finishWork();
    }

    /**
     * Ranks the test set through evaluate, then reorders the questions by line number and writes a
     * UTF-8 report. The report begins with top-1 accuracy and lists each question's header
     * followed by its candidates in ranked order.
     */
    public void rank(List<WEAQuestion> testSet, String outpath, final int numThreads) throws IOException{
        double accuracy = evaluate(testSet, numThreads);

        List<Double> ranks = new ArrayList<Double>(testSet.size());
        for(WEAQuestion question : testSet){
            double rank = question.getLineNum();
            ranks.add(rank);
        }

        // Sorts the caller's testSet list itself, with line numbers as the keys and false as the
        // third argument to SortAlgorithm.
        SortAlgorithm.BubbleSort(ranks, testSet, false);

        BufferedWriter outFile = IOUtils.build_UTF8_OutputStream(outpath);
        outFile.write("Top-one accuracy: " + accuracy +"\n\n");
        for(WEAQuestion question : testSet) {

            outFile.write("======================================\n");
            outFile.write("lineNum: " + question.getLineNum() + "\n");
            outFile.write("domain: " + question.getDomain() + "\n");
            outFile.write("QID: " + question.getQID() + "\n");
            outFile.write("QuestionText: " + question.getQuestionText() + "\n");
            outFile.write("PAUTIDs: " + StrUtils.List2String(question.getPAUTIDs()) + "\n");
            outFile.write("======================================\n");

            List<WEAAnswerCandidate> candidates = question.getAnswerCandidates();

            int numOfCandidates = 0;
            boolean findCorrect = false;
            for (WEAAnswerCandidate candidate : candidates) {

                outFile.write("candidate rank: " + numOfCandidates + "\n");
                outFile.write("score: " + candidate.getScore() + "\n");
                outFile.write("relevant QID: " + candidate.getQID() + "\n");
                outFile.write("relevant quetionsText: " + candidate.getQuestionText() + "\n");
                outFile.write("Polarity: " + candidate.getPolarity() + "\n");
                outFile.write("PAUTID: " + candidate.getPAUTID() + "\n");
                outFile.write("PAUTitle: " + candidate.getPAUTitle() + "\n");
                outFile.write("PAUContent: " + candidate.getPAUContent() + "\n");
                outFile.write("======Alignments======\n" + candidate.getAlignment() + "\n\n");


                numOfCandidates++;
                if(candidate.getPolarity().equals("1")) findCorrect = true;
                // Writing stops once more than ten candidates are written and a correct one has
                // been seen. For example, a correct candidate at rank 3 gives ranks 0–10, one at
                // rank 14 gives ranks 0–14, and with no correct candidate every candidate is
                // written.
                if (numOfCandidates > 10 && findCorrect) break;
            }

        }
        outFile.close();
    }

    /**
     * A null domain returns the input list itself. One of three accepted names returns a new list
     * of the questions whose getDomain matches exactly. Any other name throws a RuntimeException.
     */
    public static List<WEAQuestion> extractDomainQuestions(List<WEAQuestion> questions, String domain){
        if(domain == null)
            return questions;
        List<WEAQuestion> domainQuestions = new ArrayList<WEAQuestion>();
        if(domain.equals("usaa") || domain.equals("jewel") || domain.equals("allstate")){
            for(WEAQuestion question : questions){
                if(question.getDomain().equals(domain))
                    domainQuestions.add(question);
            }
        }
        else
        {
             throw new RuntimeException("Unsupported domain: " + domain);
        }

        return domainQuestions;

    }

    /**
     * Ranks the questions through evaluate, then writes four line-aligned files under the outpath
     * directory. The .src files take the question text and the .tgt files the candidate text,
     * split into positive and negative files by polarity. Each line of a .src file pairs with the
     * same line of its .tgt file.
     */
    public void generateSamplesForAbe(List<WEAQuestion> testSet, String outpath, int numThreads) throws IOException {
        evaluate(testSet, numThreads);

        BufferedWriter positiveSrcOutFile = IOUtils.build_UTF8_OutputStream(outpath+"/positive.src");
        BufferedWriter positiveTgtOutFile = IOUtils.build_UTF8_OutputStream(outpath+"/positive.tgt");
        BufferedWriter negativeSrcOutFile = IOUtils.build_UTF8_OutputStream(outpath+"/negative.src");
        BufferedWriter negativeTgtOutFile = IOUtils.build_UTF8_OutputStream(outpath+"/negative.tgt");

        for(WEAQuestion question : testSet) {
            String questionText = StrUtils.concatenate(question.getQuestionText());

            List<WEAAnswerCandidate> candidates = question.getAnswerCandidates();
            List<String> negativeSamples = new ArrayList<String>(100);
            List<String> positiveSamples = new ArrayList<String>();
            for (WEAAnswerCandidate candidate : candidates) {
                String candidateText = StrUtils.concatenate(candidate.getQuestionText());
                // A candidate whose question text is "none" uses its title instead, keeping only
                // what follows the last colon. For example, "A: B" becomes " B" with the leading
                // space kept.
                if(candidateText.equals("none")){
                    candidateText =  StrUtils.concatenate(candidate.getPAUTitle());
                    if(candidateText.contains(":"))
                    {
                        candidateText = candidateText.substring(candidateText.lastIndexOf(":") + 1);
                    }
                }

                // Duplicates are dropped per question only, because both lists are rebuilt for
                // each question.
                if(candidate.getPolarity().equals("1")){
                    if(!positiveSamples.contains(candidateText)){

                        positiveSamples.add(candidateText);
                        positiveSrcOutFile.write(questionText+"\n");
                        positiveTgtOutFile.write(candidateText+"\n");
                    }

                }
                else{
                    // New negatives are accepted while the list holds 100 or fewer, so at most 101
                    // distinct negatives per question are written. They are taken in ranked order.
                    if(negativeSamples.size() <= 100) {

                        if (!negativeSamples.contains(candidateText)){
                            negativeSamples.add(candidateText);

                            negativeSrcOutFile.write(questionText+"\n");
                            negativeTgtOutFile.write(candidateText+"\n");

                        }
                    }
                }
            }

        }



        positiveSrcOutFile.close();
        positiveTgtOutFile.close();
        negativeSrcOutFile.close();
        negativeTgtOutFile.close();

    }



    /**
     * Selects the branch in main: "train", "test" or "generateSamplesForReviewer"; any other value
     * only prints DONE.
     */
    @Option(name = "-mode")
    String mode = "train";
    @Option(name = "-train")
    String trainPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/search/spj/output/train/train.fv";
    /**
     * Like -devFold and -testFold, -1 reads one XML file through WEAQuestionSetReader, and any
     * other value is passed as the file count to readQuestionsFromSeveralXMLFiles.
     */
    @Option(name = "-trainFold")
    public int trainFold = 30;
    @Option(name = "-dev")
    String devPath = null;
    @Option(name = "-devFold")
    public int devFold = 20;
    @Option(name = "-numThreads")
    public int numThreads = 0;
    @Option(name = "-alpha")
    public double alpha = 0.1;
    @Option(name = "-beta")
    public double beta = 0.00001;
    @Option(name = "-Iter")
    public int iterations = 20;
    @Option(name = "-isAdaGrad")
    public boolean isAdaGrad = true;
    @Option(name = "-model")
    public String modelPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/linearModel/model.gz";
    @Option(name = "-in")
    String testInPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/search/spj/output/dev/dev.fv";
    @Option(name = "-testFold")
    public int testFold = 20;
    @Option(name = "-out")
    public String outPath = "/nls/p/1193/ws/ws/watson/wea_data/competition4/IR/linearModel/rank.out";
    @Option(name = "-domain")
    public String domain = null;
    /**
     * Sets both the layer width and the range 0 to inDimension-1 from which main builds the kept
     * feature indexes.
     */
    @Option(name = "-inDimension")
    public int inDimension = 22;
    /**
     * Names a feature subset: "all", "wordvec", "vec", "MEAligner" or "word"; matched
     * case-sensitively in main.
     */
    @Option(name = "-feature")
    public String featureSet = "all";

    /**
     * The instance created here exists only to receive parsed options; models are separate
     * instances built or loaded in each branch.
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException {
        WEAQALinearModel options = new WEAQALinearModel();
        CmdLineParser cmdParser = new CmdLineParser(options);

        try {
            // A parse error prints the usage text and exits with status -1.
            cmdParser.parseArgument(args);
        } catch (CmdLineException e) {
            e.printStackTrace();

            System.out.println("---------------WEA QA Linear Model---------------");
            System.out.println("Usages:");
            cmdParser.printUsage(System.out);
            System.out.println("----------------------------------------------------------------------");

            System.exit(-1);
        }

        String name = ManagementFactory.getRuntimeMXBean().getName();
        System.out.println(name);

        for(int i = 0; i < args.length; i++){
            System.out.print(args[i] + " ");
        }
        System.out.println();

        // A -numThreads value above zero is used as given; otherwise the processor count is used.
        if(options.numThreads <= 0)
            options.numThreads = Runtime.getRuntime().availableProcessors();
        System.out.println("Current available processors: "+options.numThreads);

        // Indexes in this list are ignored: featurePruning is given every other index and zeroes these. A featureSet
        // name not matched below leaves the list null, and no pruning is done.
        List<Integer> ignoreIndexes = null;
        if(options.featureSet.equals("all")) {
            System.out.println("Using all feature vector");
            ignoreIndexes = Arrays.asList(7, 9);
        }
        else if(options.featureSet.equals("wordvec")) {
            System.out.println("Using features from vector-based word aligner");
            ignoreIndexes = Arrays.asList(7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21);
        }
        else if(options.featureSet.equals("vec")) {
            System.out.println("Using features from vector-based word aligner and dependency aligner");
            ignoreIndexes = Arrays.asList(7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21);
        }
        else if(options.featureSet.equals("MEAligner")) {
            System.out.println("Using features from MEAligner");
            ignoreIndexes = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8,9,10,11,12,13,14,15);
        }
        else if(options.featureSet.equals("word")) {
            System.out.println("Using features from vector-based word aligner and MEAligner");
            ignoreIndexes = Arrays.asList(7, 9, 10, 11, 12, 13, 14, 15);
        }

        List<Integer> activatedIndexes = null;
        if(ignoreIndexes != null){
            activatedIndexes = new ArrayList<Integer>();
            // Kept indexes are every index below inDimension not in the ignore list. With the
            // default of 22 and "all", that is 0–6, 8 and 10–21.
            for(int index = 0; index < options.inDimension; index++){
                if(!ignoreIndexes.contains(index))
                    activatedIndexes.add(index);
            }
        }

        if(options.mode.equals("train")){
            System.out.println("Reading train set ... ");
            List<WEAQuestion> trainSet = null;
            if(options.trainFold == -1)
                trainSet = WEAQuestionSetReader.readQuestionsFromXMLFile(options.trainPath);
            else
                trainSet = NewXmlIOUtils2SupportDependency.readQuestionsFromSeveralXMLFiles(options.trainPath,
                        options.trainFold);
            // With -domain unset, the whole set passes through unchanged.
            trainSet = extractDomainQuestions(trainSet, options.domain);
            System.out.println("DONE!");


            System.out.println("Reading dev set ... ");
            List<WEAQuestion> devSet = null;
            if(options.devPath != null){
                if(options.devFold == -1)
                    devSet = WEAQuestionSetReader.readQuestionsFromXMLFile(options.devPath);
                else
                    devSet = NewXmlIOUtils2SupportDependency.readQuestionsFromSeveralXMLFiles(options.devPath,
                            options.devFold);

            }
            if(devSet != null)
                devSet = extractDomainQuestions(devSet, options.domain);
            System.out.println("DONE!");


            // Both sets are pruned before training, so the stored model has seen zeros at the
            // ignored indexes.
            featurePruning(trainSet, activatedIndexes, options.numThreads);
            if(devSet != null)
                featurePruning(devSet, activatedIndexes, options.numThreads);

            // Uses the -inDimension value so the layer width matches the feature vectors; the
            // parser-filled options instance is not trained.
            WEAQALinearModel model = new WEAQALinearModel(options.inDimension);
            model.train(trainSet, devSet, options.iterations, options.numThreads, options.alpha, options.beta, options.isAdaGrad);

            System.out.print("Writing model to " + options.modelPath + "...");
            IOUtils.writeObjFile(options.modelPath, model);
            System.out.println("DONE!");

        }
        else if (options.mode.equals("test")){

            System.out.print("Loading model from " + options.modelPath + "...");
            // Test mode does not apply the domain filter, but prunes the features that training
            // pruned, so -feature and -inDimension must match the training run.
            WEAQALinearModel model = (WEAQALinearModel) IOUtils.readObjFile(options.modelPath);
            System.out.println("DONE!");

            List<WEAQuestion> testSet = null;
            if(options.testFold == -1)
                testSet = WEAQuestionSetReader.readQuestionsFromXMLFile(options.testInPath);
            else
                testSet = NewXmlIOUtils2SupportDependency.readQuestionsFromSeveralXMLFiles(options.testInPath,
                    options.testFold);
            featurePruning(testSet, activatedIndexes, options.numThreads);

            // Overwrites the file at -out with the ranking report.
            model.rank(testSet, options.outPath, options.numThreads);
        }
        else if(options.mode.equals("generateSamplesForReviewer")){

            System.out.print("Loading model from " + options.modelPath + "...");
            WEAQALinearModel model = (WEAQALinearModel) IOUtils.readObjFile(options.modelPath);
            System.out.println("DONE!");

            List<WEAQuestion> testSet = null;
            if(options.testFold == -1)
                testSet = WEAQuestionSetReader.readQuestionsFromXMLFile(options.testInPath);
            else
                testSet = NewXmlIOUtils2SupportDependency.readQuestionsFromSeveralXMLFiles(options.testInPath,
                        options.testFold);
            featurePruning(testSet, activatedIndexes, options.numThreads);

            // Here -out is read as a directory that receives the four sample files.
            model.generateSamplesForAbe(testSet, options.outPath, options.numThreads);
        }
        System.out.println("DONE!");
    }



}
