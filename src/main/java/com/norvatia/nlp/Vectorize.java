/*
 * Turns short texts into sentence vectors and uses them to label lines of email or HTML by their
 * nearest stored examples, to pick out the email body, and to group texts by similarity. Text is
 * cut into SentencePiece pieces, split into framed chunks, and mapped to ids by FullTokenizer.
 * Each chunk is embedded one at a time by DistilBertOnnxModel, and the chunk vectors are averaged
 * into one vector per text. A labelled reference set built by construct_fixed_set is searched by
 * cosine distance with a top-k vote. A second ONNX classifier marks each line as one of four
 * classes, and that decides which lines may set the status and which lines join the email text. A
 * constructor must load every model first, and its variable_threshold flag fixes which thresholds
 * get_config_for_predict_status hands to the predictors.
 */
package com.norvatia.nlp;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import com.github.google.sentencepiece.SentencePieceProcessor;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.nlp.HTMLParser.HTMLParserImplementation;
import com.norvatia.nlp.clustering.ClustertingExperiment;
import com.norvatia.nlp.clustering.DissimilarityMetric.CosineDistanceMeasure;
import com.norvatia.nlp.clustering.HierarchicalAgglomerativeClusterer;
import com.norvatia.nlp.clustering.agglomerationMethod.AgglomerationMethod;
import com.norvatia.nlp.clustering.agglomerationMethod.AverageLinkage;
import com.norvatia.nlp.clustering.agglomerationMethod.CentroidLinkage;
import com.norvatia.nlp.clustering.agglomerationMethod.CompleteLinkage;
import com.norvatia.nlp.clustering.agglomerationMethod.MedianLinkage;
import com.norvatia.nlp.clustering.agglomerationMethod.SingleLinkage;
import com.norvatia.nlp.clustering.agglomerationMethod.WeightedAverageLinkage;
import com.norvatia.nlp.clustering.dendogram.Dendrogram;
import com.norvatia.nlp.clustering.dendogram.DendrogramBuilder;
import com.norvatia.nlp.tokenizer.FullTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the tokenizers, both ONNX sessions and all thresholds, so one instance serves every call;
 * fields are only reassigned by the constructors, the setters and load_email_headers.
 */
public class Vectorize {
    /**
     * Maps each vocabulary line to its zero-based line number; FullTokenizer uses it to turn
     * pieces into ids.
     */
    private Map<String, Integer> vocab;
    private FullTokenizer fullTokenizer;
    /**
     * Largest number of SentencePiece pieces in one chunk before the <s> and </s> markers are
     * added, so a framed chunk holds at most 122 tokens.
     */
    private final static int MAXSEQLENGTH=120;
    /**
     * Default cosine-distance cutoff for the get_similar_sentence and getclusters overloads that
     * take no threshold.
     */
    private double cluster_threshold=0.3;
    /**
     * Cosine-distance cutoff for every query in fixed mode, and for queries of at least char_limit
     * characters in variable mode.
     */
    private double long_word_threshold=0.4;
    /**
     * Only read in variable mode, where it splits queries into short and long by character count.
     */
    private int char_limit;
    /**
     * Number of nearest reference rows that vote on a label in predict_status.
     */
    private int top_k_approve_deny=5;
    private double short_word_threshold;
    /**
     * Minimum classifier softmax score a content line needs in variable mode; fixed mode passes
     * 0.0 instead, which the predictors read as no score check.
     */
    private double content_threshold;
    /**
     * True selects the length-dependent thresholds; it must match the constructor used, or that
     * constructor throws.
     */
    private Boolean variable_threshold;
    /**
     * A reference row this close in cosine distance counts as the same sentence and ends the
     * search at once.
     */
    private final double exact_match_threshold=0.0001;
    private DistilBertOnnxModel onnxmodel ;
    private SentencePieceProcessor sentence_piece_tokenizer;
    private OrtEnvironment classifier_model_env;
    private OrtSession classifier_model_session;
    /**
     * Lower-cased, trimmed header lines; a text that equals one of them whole is skipped when
     * use_header_file is true. It stays empty when no header file is given.
     */
    private ArrayList<String> email_header_data;

    /**
     * Fixed-threshold setup with no header file. variable_threshold must be false; the header list
     * is left empty, so contains_header_file always returns false.
     */
    public Vectorize(String vocab_path, String model_path, String tokenizer, String email_classifier, Boolean variable_threshold) throws OrtException {
        this.variable_threshold=variable_threshold;
        if(this.variable_threshold.equals(false)){
            this.vocab = load(vocab_path);
            this.fullTokenizer = new FullTokenizer(this.vocab);
            this.onnxmodel = new DistilBertOnnxModel(model_path);
            this.sentence_piece_tokenizer = new SentencePieceProcessor();
            this.sentence_piece_tokenizer.load(tokenizer);
            this.classifier_model_env= OrtEnvironment.getEnvironment();
            this.classifier_model_session =classifier_model_env.createSession(email_classifier,new OrtSession.SessionOptions());
            this.email_header_data = new ArrayList<String>();
        }
        else {
            throw new IllegalArgumentException("variable_threshold is set to  \"" + variable_threshold + "\" but values for short_word_threshold, char_limit and content_threshold are not provided.");
        }
    }

    /**
     * Fixed-threshold setup that also loads header lines. variable_threshold must be false; a
     * header file that cannot be opened or read surfaces as a RuntimeException from
     * load_email_headers.
     */
    public Vectorize(String vocab_path, String model_path, String tokenizer, String email_classifier, String email_header_file_path, Boolean variable_threshold) throws OrtException,IOException{
        this.variable_threshold=variable_threshold;
        if(this.variable_threshold.equals(false)){
            this.vocab = load(vocab_path);
            this.fullTokenizer = new FullTokenizer(this.vocab);
            this.onnxmodel = new DistilBertOnnxModel(model_path);
            this.sentence_piece_tokenizer = new SentencePieceProcessor();
            this.sentence_piece_tokenizer.load(tokenizer);
            this.classifier_model_env= OrtEnvironment.getEnvironment();
            this.classifier_model_session =classifier_model_env.createSession(email_classifier,new OrtSession.SessionOptions());
            load_email_headers(email_header_file_path);
        }
        else {
            throw new IllegalArgumentException("variable_threshold is set to  \"" + variable_threshold + "\" but values for short_word_threshold, char_limit and content_threshold are not provided.");
        }
    }

    /**
     * Variable-threshold setup with a header file. variable_threshold must be true. The three
     * extra values are unboxed on assignment, and they are only read later by
     * get_config_for_predict_status.
     */
    public Vectorize(String vocab_path, String model_path, String tokenizer, String email_classifier,String email_header_file_path,Boolean variable_threshold,Double short_word_threshold, Integer char_limit, Double content_threshold) throws OrtException,IOException{
        this.variable_threshold=variable_threshold;
        if(this.variable_threshold.equals(true)){
            this.vocab = load(vocab_path);
            this.fullTokenizer = new FullTokenizer(this.vocab);
            this.onnxmodel = new DistilBertOnnxModel(model_path);
            this.sentence_piece_tokenizer = new SentencePieceProcessor();
            this.sentence_piece_tokenizer.load(tokenizer);
            this.classifier_model_env= OrtEnvironment.getEnvironment();
            this.classifier_model_session =classifier_model_env.createSession(email_classifier,new OrtSession.SessionOptions());
            load_email_headers(email_header_file_path);
            this.short_word_threshold=short_word_threshold ;
            this.content_threshold=content_threshold ;
            this.char_limit = char_limit;
        }
        else {
            throw new IllegalArgumentException("variable_threshold is set to  \"" + variable_threshold + "\" but values for short_word_threshold, char_limit and content_threshold are provided.");
        }
    }

    /**
     * Variable-threshold setup without a header file. variable_threshold must be true, and the
     * header list is left empty.
     */
    public Vectorize(String vocab_path, String model_path, String tokenizer, String email_classifier, Boolean variable_threshold,Double short_word_threshold, Integer char_limit, Double content_threshold) throws OrtException,IOException{
        this.variable_threshold=variable_threshold;
        if(this.variable_threshold.equals(true)){
            this.vocab = load(vocab_path);
            this.fullTokenizer = new FullTokenizer(this.vocab);
            this.onnxmodel = new DistilBertOnnxModel(model_path);
            this.sentence_piece_tokenizer = new SentencePieceProcessor();
            this.sentence_piece_tokenizer.load(tokenizer);
            this.classifier_model_env= OrtEnvironment.getEnvironment();
            this.classifier_model_session =classifier_model_env.createSession(email_classifier,new OrtSession.SessionOptions());
            this.short_word_threshold=short_word_threshold ;
            this.content_threshold=content_threshold ;
            this.email_header_data = new ArrayList<String>();
            this.char_limit = char_limit;
        }
        else {
            throw new IllegalArgumentException("variable_threshold is set to  \"" + variable_threshold + "\" but values for short_word_threshold, char_limit and content_threshold are provided.");
        }
    }

    /**
     * Changes the cutoff used in fixed mode and for long queries in variable mode; later calls
     * pick it up through get_config_for_predict_status.
     */
    public void set_long_word_threshold(Double long_word_threshold){
        this.long_word_threshold=long_word_threshold;
    }

    public void set_cluster_threshold(Double cluster_threshold){
        this.cluster_threshold=cluster_threshold;
    }

    /**
     * Changes how many nearest reference rows vote in predict_status; this is read on every call.
     */
    public void set_top_k_approve_deny(Integer top_k){
        this.top_k_approve_deny=top_k;
    }

    /**
     * Replaces the header list with the file's lines, trimmed and lower-cased to match the
     * normalisation in contains_header_file. Any failure while opening or reading is wrapped in a
     * RuntimeException; only a failure while closing is rethrown as IOException.
     */
    public void load_email_headers(String header_file_path) throws IOException {
        BufferedReader br = null;
        InputStreamReader isr = null;
        FileInputStream fis = null;
        this.email_header_data=new ArrayList<String>();
        try {
            fis = new FileInputStream(header_file_path);
            isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
            br = new BufferedReader(isr);
            String line = "";
            while ((line = br.readLine()) != null) {
                this.email_header_data.add(line.trim().toLowerCase());
            }
        }
        catch (Exception e) { throw new RuntimeException(e);}
        finally {
            // Closes the outermost reader first; each wrapper is checked for null because opening
            // can fail part-way.
            try { if (br != null) br.close(); if (isr != null) isr.close(); if (fis != null) fis.close();}
            catch (IOException e) { throw new IOException(e);}
        }
    }

    /**
     * Gives each line of the vocabulary file the id of its zero-based position. If a token appears
     * twice, the later line's index overwrites the earlier one in the map.
     */
    public Map<String, Integer> load(String vocab_path) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        try{
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(vocab_path)), "UTF-8"));
        String token = null;
        int index = 0;
        while ((token = br.readLine()) != null) {
            map.put(token, index);
            index++;
        }
        br.close();
        return map;
        }
        catch (Exception e) { throw new RuntimeException(e);}
    }

    /**
     * Splits every UTF-8 line on ';' into a list of fields, keeping the file's line order. For
     * example, "1;please approve" gives ["1", "please approve"]. String.split drops trailing empty
     * fields, so rows can differ in length.
     */
    public static ArrayList<ArrayList<String>> read_csv(String csv_file_location) throws IOException {
        BufferedReader br = null;
        InputStreamReader isr = null;
        FileInputStream fis = null;
        ArrayList<ArrayList<String>> csv_data = null;
        try {
            fis=new FileInputStream(csv_file_location);
            isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
            br = new BufferedReader(isr);
            String line = "";
            csv_data=new ArrayList<>();
            while ((line = br.readLine()) != null) {
                String[] csv_data_by_line=line.split(";");
                ArrayList<String> temp=new ArrayList<String>();
                for(int t=0;t<csv_data_by_line.length;t++){
                    temp.add(csv_data_by_line[t]);
                }
                csv_data.add(temp);
            }
        } catch (Exception e) { throw new RuntimeException(e);}
        finally {
            try { if (br != null) br.close(); if (isr != null) isr.close(); if (fis != null) fis.close();}
            catch (IOException e) { throw new IOException(e);}
        }
        return csv_data;
    }

    /**
     * Normalises a sentence in the same way for reference rows and for queries, so their
     * embeddings are comparable. Example: "Dont go." becomes " don't go." after the word pass,
     * loses its final '.', and is trimmed and lower-cased to "don't go". Empty input comes out as
     * the empty string.
     */
    public static String text_preprocessing(String text){
        ArrayList<String> text_list=new ArrayList<String>(Arrays.asList(text.split(" ")));
        // Keys are the replacement forms and values list the lower-cased words that map to them; a
        // word that matches no value is kept as it is.
        Map<String,ArrayList<String>> replace_values =new HashMap<String,ArrayList<String>>();
        ArrayList<String> dont_array=new ArrayList<String>();
        dont_array.add("dont");
        replace_values.put("don't",dont_array);
        String processed_text="";
        for(int i=0;i<text_list.size();i++){
            boolean added_sub_word=false;
            for (Map.Entry<String,ArrayList<String>> entry : replace_values.entrySet()){
                // Compares whole space-separated words only, so "dont." with its period, or
                // "dont," with a comma, is left unchanged.
                if (entry.getValue().contains(text_list.get(i).toLowerCase())) {
                    processed_text=processed_text+" "+entry.getKey();
                    added_sub_word=true;
                    break;
                }
            }
            if(added_sub_word==false){
                processed_text=processed_text+" "+text_list.get(i);
            }
        }
        // Only one trailing '.' is removed, and only after the words are joined; processed_text is
        // never empty here because every word adds a leading space.
        if(processed_text.substring(processed_text.length()-1).equals(".")){
            processed_text=processed_text.substring(0,processed_text.length()-1);
        }
        processed_text=processed_text.trim().toLowerCase();
        return processed_text;
    }

    /**
     * Builds the reference set that predict_status searches. Each CSV row becomes an entry keyed
     * by its row index, holding the row's embedding, its preprocessed text and its integer label.
     * Rows are embedded one at a time.
     */
    public HashMap construct_fixed_set(String csv_file_location) throws IOException, OrtException {
        HashMap<Integer,Map> fixed_set=new HashMap<>();
        ArrayList<ArrayList<String>> csv_data=read_csv(csv_file_location);
        for(int t=0;t<csv_data.size();t++){
            // Column 1 is the text; if the text itself contains ';', only the part before that ';'
            // is used.
            String text = text_preprocessing(csv_data.get(t).get(1));
            Map<String, Object> temp = new HashMap<String, Object>();
            ArrayList<String> sentence=new ArrayList<>();
            sentence.add(text);
            temp.put("vector",process(sentence).get(0));
            temp.put("sentence",text);
            // Column 0 must parse as an integer, or NumberFormatException stops the build.
            temp.put("label",Integer.parseInt(csv_data.get(t).get(0)));
            fixed_set.put(t,temp);
        }
        return fixed_set;
    }

    /**
     * Walks the parsed HTML line by line to find one status label and to collect the email text.
     * The first line whose similarity result is accepted fixes the label, and later lines never
     * change it. Only the first email_top_k non-blank, non-header lines are sent to the content
     * classifier, and only those lines can join the email. A line classified 3, or 1 once a label
     * is fixed, stops the walk and is itself left out of the email.
     */
    public Map predict_status_html(String html, HashMap fixed_set, Integer status_top_k, Integer email_top_k,Boolean use_header_file) throws OrtException, MLException {
        Map return_result = new HashMap();
        int status_counter=0;
        int email_counter=0;
        Integer predict_status_result_label=null;
        String email_string= "";
        // Defaults returned when no line is accepted: label -1, with null string and score.
        return_result.put("predicted_string",null);
        return_result.put("email","");
        return_result.put("confidence_score",null);
        return_result.put("label",-1);
        Map predict_status_result=null;
        String parsed_text = HTMLParserImplementation.parseHTML(html);
        boolean predicted_string_added_to_the_email=false;
        // Each loop resets the flag so a line is appended to the email at most once.
        for (String sentence : parsed_text.split("\n")){
            predicted_string_added_to_the_email=false;
            if(!sentence.trim().isEmpty()){
                // Header lines are skipped before embedding, so they never count toward either
                // counter.
                if(use_header_file){
                    if(contains_header_file(sentence)){
                        continue;
                    }
                }
                ArrayList<String> string_list=new ArrayList<String>();
                string_list.add(text_preprocessing(sentence.trim()));
                ArrayList<Float> emb=process(string_list).get(0);
                // The threshold is chosen from the preprocessed text's length, not from the raw
                // line.
                Map config = get_config_for_predict_status(string_list.get(0));
                Integer current_cosine_result = (Integer) return_result.get("label");
                // The similarity search runs only until a label is fixed. It still runs on lines
                // past email_top_k, so an exact match found after the classifier budget is used up
                // can still set the label.
                if(current_cosine_result.equals(-1)){
                    predict_status_result = predict_status(emb,fixed_set,(Integer) config.get("top_k"), (Double) config.get("cosine_threshold")); //{"label":-1,"confidence_score":null}
                    predict_status_result_label = (Integer)predict_status_result.get("label");
                    Boolean exact_match = (Boolean)predict_status_result.get("exact_match");
                    // An exact match sets the label without any classifier check and gives it
                    // confidence 1.0.
                    if(exact_match){
                        return_result.put("predicted_string",sentence.trim());
                        return_result.put("confidence_score",1.0);
                        return_result.put("label",predict_status_result_label);
                        predicted_string_added_to_the_email=true;
                        if(email_string.isEmpty()){
                            email_string=sentence.trim();
                        }
                        else {
                            email_string=email_string +"\n"+sentence.trim();
                        }
                        // Updating the local copy lets a class 1 line in this same iteration stop
                        // the walk.
                        current_cosine_result=predict_status_result_label;
                    }
                }
                if(email_counter<email_top_k) {
                    email_counter++;
                    Map classifier_model_output = predict_email_content(sentence);
                    Integer classifier_model_prediction = (Integer) classifier_model_output.get("prediction");
                    Boolean is_content=false;
                    // Class 2 always counts as content, and class 0 counts only when a header file
                    // is in use.
                    if(classifier_model_prediction.equals(2)){
                        is_content=true;
                    }
                    else if(use_header_file){
                        if(classifier_model_prediction.equals(0)){
                            is_content=true;
                        }
                    }
                    Double classifier_model_prediction_score = (Double) classifier_model_output.get("score");
                    Double content_threshold = (Double) config.get("content_threshold");
                    if (is_content) {
                        // Content lines may set the label only while no label is fixed, and at
                        // most status_top_k of them are tried; a tried line whose vote gave -1
                        // still uses up one try.
                        if (current_cosine_result.equals(-1)) { //only if its not exact match
                            if (status_counter < status_top_k) {
                                status_counter++;
                                // A content threshold of exactly 0.0, which fixed mode always
                                // gives, accepts any voted label without looking at the classifier
                                // score.
                                if (content_threshold.equals(0.0)) {
                                    if (!predict_status_result_label.equals(-1)) {
                                        return_result.put("label", predict_status_result_label);
                                        return_result.put("confidence_score", predict_status_result.get("confidence_score"));
                                        return_result.put("predicted_string", sentence.trim());
                                        predicted_string_added_to_the_email=true;
                                        if(email_string.isEmpty()){
                                            email_string=sentence.trim();
                                        }
                                        else {
                                            email_string=email_string +"\n"+sentence.trim();
                                        }
                                    }
                                } else {
                                    // A strict comparison here, whereas the single-query
                                    // predict_status accepts a score equal to the threshold.
                                    if (classifier_model_prediction_score > content_threshold) {
                                        if (!predict_status_result_label.equals(-1)) {
                                            return_result.put("label", predict_status_result_label);
                                            return_result.put("confidence_score", predict_status_result.get("confidence_score"));
                                            return_result.put("predicted_string", sentence.trim());
                                            predicted_string_added_to_the_email=true;
                                            if(email_string.isEmpty()){
                                                email_string=sentence.trim();
                                            }
                                            else {
                                                email_string=email_string +"\n"+sentence.trim();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (classifier_model_prediction.equals(3) || (classifier_model_prediction.equals(1) && !current_cosine_result.equals(-1))) {
                        // Ends the whole walk, so this line and every later line stay out of the
                        // email.
                        break;
                    }
                    // A line not already added as the predicted string joins the email: every
                    // classified line when headers were filtered out earlier, otherwise every line
                    // the classifier did not put in class 0.
                    if(!predicted_string_added_to_the_email) {
                        if(use_header_file){
                            if(email_string.isEmpty()){
                                email_string=sentence.trim();
                            }
                            else {
                                email_string=email_string +"\n"+sentence.trim();
                            }
                        }
                        else{
                            if(!classifier_model_prediction.equals(0)){
                                if(email_string.isEmpty()){
                                    email_string=sentence.trim();
                                }
                                else {
                                    email_string=email_string +"\n"+sentence.trim();
                                }
                            }
                        }
                    }
                }
            }
        }
        // Lines are joined with "\n" in document order, without any blank lines.
        return_result.put("email",email_string);
        return return_result;
    }

    /**
     * Defaults to at most 2 status tries among the first 10 classified lines.
     */
    public Map predict_status_html(String html, HashMap fixed_set,Boolean use_header_file) throws OrtException, MLException {
        return predict_status_html(html,fixed_set,2,10,use_header_file);
    }

    /**
     * Matches only the whole trimmed, lower-cased line against the stored header lines; a blank or
     * partial match returns false.
     */
    public Boolean contains_header_file(String text){
        if (!text.trim().isEmpty()) {
            if (this.email_header_data.contains(text.trim().toLowerCase())) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Builds the per-query thresholds for both predictors. In variable mode, with char_limit 20,
     * "thanks" (6 chars) gets short_word_threshold and a 25-char query gets long_word_threshold.
     * Fixed mode always uses long_word_threshold and a content threshold of 0.0. A variable-mode
     * content_threshold of exactly 0.0 is treated the same as fixed mode by the callers.
     */
    public Map get_config_for_predict_status(String query){
        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("top_k",this.top_k_approve_deny);
        if (this.variable_threshold) {
            if (query.length() < this.char_limit) {
                config.put("cosine_threshold", this.short_word_threshold);
            } else if (query.length() >= this.char_limit) {
                config.put("cosine_threshold", this.long_word_threshold);
            }
            config.put("content_threshold", this.content_threshold);
        }
        else{
            config.put("cosine_threshold", this.long_word_threshold);//cosine threshold
            config.put("content_threshold", 0.0);
        }
        return config;
    }

    /**
     * Finds the nearest reference rows within threshold and votes on their labels. The first row
     * within exact_match_threshold returns at once with exact_match true; which row that is
     * depends on HashMap iteration order. Other rows within threshold are sorted by ascending
     * distance, and the closest n vote. Example with n = 5 and votes {7:3, 4:2}: label 7 with
     * confidence 3/5 = 0.6. A tie between the two largest counts gives -1 with a null score.
     */
    public Map predict_status(ArrayList<Float> query_vector,HashMap fixed_set, Integer n,Double threshold) throws OrtException {
        double distance;
        Map return_map = new HashMap();
        return_map.put("exact_match",false);
        ArrayList<ArrayList<Object>> result_array = new ArrayList<ArrayList<Object>>();
        for (Object name: fixed_set.keySet()){
            Map each_record_hash_map = (HashMap) fixed_set.get(name);
            distance=getcosinedistance((ArrayList<Float>) each_record_hash_map.get("vector"),query_vector);
            // Rows farther than threshold never vote, so fewer than n votes, or none, are
            // possible.
            if(distance<=threshold){
                if(distance <= this.exact_match_threshold){
                    return_map.put("confidence_score",1.0);
                    return_map.put("exact_match",true);
                    return_map.put("label",each_record_hash_map.get("label"));
                    return return_map;
                }
                else {
                    ArrayList<Object> temp_result = new ArrayList<Object>();
                    temp_result.add(each_record_hash_map.get("label"));
                    temp_result.add(distance);
                    temp_result.add(each_record_hash_map.get("sentence"));
                    result_array.add(temp_result);
                }
            }
        }
        // Sorting by the Double distance at index 1 puts the closest candidates first for the
        // top-n cut.
        Collections.sort(result_array, new Comparator<ArrayList<Object>>() {
            @Override
            public int compare(ArrayList<Object> o1, ArrayList<Object> o2) {
                return  ((Double)o1.get(1)).compareTo((Double)o2.get(1));
            }
        });
        Map<Integer, Integer> count_map = new HashMap<Integer, Integer>();
        Integer temp_total=0;
        // The bitwise & on booleans evaluates both sides, which is harmless here because both are
        // plain comparisons.
        for(int t=0;t<n&t<result_array.size();t++){
            Integer temp_class = (Integer)result_array.get(t).get(0);
            if(count_map.containsKey(temp_class)){
                count_map.put(temp_class,count_map.get(temp_class)+1);
            }else{
                count_map.put(temp_class,1);
            }
            temp_total++;
        }
        // No row within threshold means no label.
        if(count_map.isEmpty()){
            return_map.put("label",-1);
            return_map.put("confidence_score",null);
            return return_map;
        }
        Integer max_key_1 = Collections.max(count_map.entrySet(), Map.Entry.comparingByValue()).getKey();
        Integer max_key_value_1=count_map.get(max_key_1);
        // Confidence is the winner's share of the votes actually cast, not of n.
        Double max_key_1_percentage = max_key_value_1/(Double.valueOf(temp_total));

        count_map.remove(max_key_1);
        // Only one label among the voters means a unanimous result, whose confidence is 1.0.
        if(count_map.isEmpty()){
            return_map.put("label",max_key_1);
            return_map.put("confidence_score",max_key_1_percentage);
            return return_map;
        }
        Integer max_key_2 = Collections.max(count_map.entrySet(), Map.Entry.comparingByValue()).getKey();
        Integer max_key_value_2=count_map.get(max_key_2);
        // Only the runner-up is compared, so a tie for first place always gives -1.
        if(max_key_value_1.equals(max_key_value_2)){ //if two classes has same number of occurrences
            return_map.put("label",-1);
            return_map.put("confidence_score",null);
        }
        else{
            return_map.put("label",max_key_1);
            return_map.put("confidence_score",max_key_1_percentage);
        }
        return return_map;
    }

    /**
     * Labels a single text. Blank text or a header line returns -1 without running either model.
     * An exact match is returned whatever the classifier says; otherwise the voted label is kept
     * only when the classifier accepts the text as content. The exact_match key is removed, so
     * callers see only label and confidence_score.
     */
    public Map predict_status(String query,HashMap fixed_set, Boolean use_header_file ) throws OrtException {
        query=query.trim();
        Map minus_one = new HashMap();
        minus_one.put("label",-1);
        minus_one.put("confidence_score",null);
        if(query.isEmpty()){
            return minus_one;
        }
        if(use_header_file){
            if(contains_header_file(query)){
                return minus_one;
            }
        }
        ArrayList<String> temp=new ArrayList<String>();
        temp.add(text_preprocessing(query));
        ArrayList<Float> query_vector = process(temp).get(0);
        Map config = get_config_for_predict_status(temp.get(0));
        // The classifier sees the trimmed raw query, while the similarity search uses the
        // preprocessed text.
        Map classifier_model_output=predict_email_content(query);
        Integer classifier_model_prediction = (Integer)classifier_model_output.get("prediction");
        Double classifier_model_prediction_score = (Double)classifier_model_output.get("score");
        Boolean is_content=false;
        if(classifier_model_prediction.equals(2)){
            is_content=true;
        }
        else if(use_header_file){
            if(classifier_model_prediction.equals(0)){
                is_content=true;
            }
        }
        Double content_threshold= (Double)config.get("content_threshold");
        // The config and this search must come after embedding, because both depend on the
        // preprocessed text.
        Map predict_status_result = predict_status(query_vector,fixed_set,(Integer) config.get("top_k"),(Double)config.get("cosine_threshold"));
        Boolean exact_match = (Boolean)predict_status_result.get("exact_match");
        predict_status_result.remove("exact_match");
        if(exact_match){
            return predict_status_result;
        }
        else{
            // In fixed mode any content line keeps the voted label, which may itself be -1; the
            // classifier score is not checked.
            if(content_threshold.equals(0.0)){
                if(!is_content){
                    return minus_one;
                }
            }
            else{
                if(is_content){
                    // Here a score equal to the threshold is enough.
                    if(classifier_model_prediction_score>=content_threshold){ // content threshold cosine threshold and ml output is valid
                        return predict_status_result;
                    }
                    else{
                        return minus_one;
                    }
                }
                else{
                    return minus_one;
                }
            }
        }
        return predict_status_result;
    }

    /**
     * Turns the classifier logits into probabilities that sum to 1; for example, logits {0, ln 3}
     * give {0.25, 0.75}.
     */
    public static double[] softmax(float[] input) {
        double[] result = new double[input.length];
        double sum = 0.0;
        for (int i = 0; i < input.length; i++) {
            sum += Math.exp(input[i]);
        }
        for (int i = 0; i < input.length; i++) {
            result[i] = Math.exp(input[i]) / sum;
        }
        return result;
    }

    /**
     * Classifies a line into one of four classes by the argmax of the softmax over the
     * classifier's output, and returns that class with its probability. Lines whose first three
     * characters are all non-alphanumeric are put in class 3 with score 1.0 without running any
     * model; lines shorter than three characters never take that path.
     */
    public Map predict_email_content(String query) throws OrtException {
        query=query.trim();
        Map<String, Object> result = new HashMap<String, Object>();
        Integer non_Alphanumeric=0;
        for(int i=0; i<3 & i<query.length();i++){
            if(!Character.isLetterOrDigit(query.charAt(i))){
                non_Alphanumeric= non_Alphanumeric+1;
            }
        }
        if(non_Alphanumeric==3){
            result.put("prediction", 3); //not any
            result.put("score", 1.0);
            return result;
        }
        ArrayList<String> temp=new ArrayList<String>();
        temp.add(query);
        // The classifier input is this instance's own sentence embedding, so the classifier
        // depends on the same tokenizer and model as the similarity search.
        ArrayList<Float> vector = process(temp).get(0);
        float[] vector_float_array=new float [vector.size()];
        int index = 0;
        for (Float i: vector){
            vector_float_array[index] = i;
            index++;
        }
        // The session is fed under the input name "input", and the first output is read as a flat
        // float array. try-with-resources closes the tensor and the result after use.
        try (OnnxTensor input_vector = OnnxTensor.createTensor(this.classifier_model_env, vector_float_array); OrtSession.Result results = this.classifier_model_session.run(Collections.singletonMap("input", input_vector))) {
            float[] output = (float[]) results.get(0).getValue();
            double[] softmax_score=softmax(output);
            double maxValue = softmax_score[0];
            int maxIndex = 0;
            // The strict > keeps the lower index when two probabilities are equal.
            for (int i = 1; i < softmax_score.length; i++) {
                if (softmax_score[i] > maxValue) {
                    maxValue = softmax_score[i];
                    maxIndex = i;
                }
            }
            result.put("prediction", maxIndex);
            result.put("score", maxValue);
            return result;
        }
    }

    /**
     * Returns one averaged embedding per input string, in input order. Each string is cut into
     * SentencePiece pieces and split into chunks of at most 120 pieces. Every chunk is framed and
     * mapped to ids, run through the model alone, and the chunk vectors of each string are
     * averaged. vector_lengths records how many chunks each string produced, so the flat vector
     * list can be regrouped. Example: pieces of lengths 250 and 30 give chunks 120, 120, 10 and
     * 30, so vector_lengths is [3, 1].
     */
    public ArrayList<ArrayList<Float>> process(ArrayList<String> query) throws OrtException {
        ArrayList<ArrayList<Integer>> inputs = new ArrayList<>();
        ArrayList<ArrayList<Integer>> temp = new ArrayList<>();
        ArrayList<ArrayList<Float>> vectors = new ArrayList<>();
        ArrayList<ArrayList<Float>> final_vectors = new ArrayList<>();
        ArrayList<Integer> vector_lengths = new ArrayList<>();
        // With a batch size of 1, the else branch below flushes the single held input before
        // adding the next one, so every chunk is embedded in its own model call.
        int batch_size = 1;
        ArrayList<String> tok_sent = new ArrayList<>();
        for(int i=0;i<query.size();i++){
            tok_sent=new ArrayList<>(this.sentence_piece_tokenizer.encodeAsPieces(query.get(i)));
            ArrayList<ArrayList<String>> splited_sentences = split_large_sentences(tok_sent);
            // Every string adds at least one chunk, even a string with no pieces, so no group
            // passed to average_vectors is empty.
            vector_lengths.add(splited_sentences.size());
            for (int j = 0; j < splited_sentences.size(); j++) {
                inputs.add(this.fullTokenizer.convertTokensToIds(splited_sentences.get(j)));
            }
        }
        for (int i = 0; i < inputs.size(); i++) {
            if (temp.size() < batch_size) {
                temp.add(inputs.get(i));
            } else {
                Map<String, ArrayList> feature_lists = batching(temp);
                ArrayList<ArrayList<Float>> batch_vectors = this.onnxmodel.getvectors(feature_lists);
                for (ArrayList<Float> batch_vector : batch_vectors) {
                    vectors.add(batch_vector);
                }
                temp = new ArrayList<>();
                temp.add(inputs.get(i));
            }
        }
        // Flushes the last held chunk, which the loop never sends to the model.
        if (temp.size() > 0) {
            Map<String, ArrayList> feature_lists = batching(temp);
            ArrayList<ArrayList<Float>> batch_vectors = this.onnxmodel.getvectors(feature_lists);
            for (ArrayList<Float> batch_vector : batch_vectors) {
                vectors.add(batch_vector);
            }
        }
        // Walks the flat vector list in the same order the chunks were appended, taking
        // vector_lengths[index] vectors for each string.
        int start = 0;
        int end;
        for (int index = 0; index < vector_lengths.size(); index++) {
            ArrayList<ArrayList<Float>> intermediate = new ArrayList<>();
            end = start + vector_lengths.get(index);
            for (int s = start; s < end; s++) {
                intermediate.add(vectors.get(s));
            }
            final_vectors.add(average_vectors(intermediate));
            start = end;
        }
        return final_vectors;
    }

    /**
     * Returns the positions of the vectors whose cosine distance to the query is at most
     * threshold, in ascending order.
     */
    public ArrayList<Integer> get_similar_sentence(ArrayList<ArrayList<Float>> list_of_sentences, ArrayList<Float> query_sentence,Double threshold) throws OrtException {
        ArrayList<Integer> result = new ArrayList<>();
        for(int index=0; index<list_of_sentences.size();index++){
            if(getcosinedistance(query_sentence,list_of_sentences.get(index))<=threshold){
                result.add(index);
            }
        }
        return result;
    }

    public ArrayList<Integer> get_similar_sentence(ArrayList<ArrayList<Float>> list_of_sentences, ArrayList<Float> query_sentence) throws OrtException {
        return get_similar_sentence(list_of_sentences,query_sentence,this.cluster_threshold);
    }

    /**
     * Embeds the candidates in one process call and the query in a second, then keeps, in input
     * order, the candidates within threshold. An exact duplicate of the query has distance near 0
     * and is always kept when threshold is 0 or more.
     */
    public ArrayList<String> get_similar_sentence(ArrayList<String> list_of_sentences, String query_sentence,Double threshold) throws OrtException {
        ArrayList<String> query_string_list = new ArrayList<>();
        query_string_list.add(query_sentence);
        ArrayList<String> result = new ArrayList<>();
        ArrayList<ArrayList<Float>> embeddings = process(list_of_sentences);
        ArrayList<Float> query_sentence_embedding = process(query_string_list).get(0);
        for(int index=0; index<list_of_sentences.size(); index++){
            if(getcosinedistance(query_sentence_embedding,embeddings.get(index))<=threshold){
                result.add(list_of_sentences.get(index));
            }
        }
        return result;
    }

    public ArrayList<String> get_similar_sentence(ArrayList<String> list_of_sentences, String query_sentence) throws OrtException {
        return get_similar_sentence(list_of_sentences,query_sentence, this.cluster_threshold);
    }

    /**
     * Pads or cuts each id list to the longest list in the batch, capped at 122, and builds a
     * matching attention mask of 1 for real ids and 0 for padding. It changes the given lists in
     * place. A list already at max_length is cut to max_length - 1 ids and then gets the id 2
     * appended. Example as process calls it: [a, b, c, d] becomes [a, b, c, 2] with mask [1, 1, 1,
     * 1].
     */
    public Map<String, ArrayList> batching(ArrayList<ArrayList<Integer>> inputs) {
        int max_length = 0;
        ArrayList<ArrayList<Integer>> masks = new ArrayList<>();
        for (int i=0;i<inputs.size();i++) {
            ArrayList<Integer> input = inputs.get(i);
            if (max_length < input.size()) {
                max_length = input.size();
            }
        }
        // The cap matches split_large_sentences: 120 pieces plus the <s> and </s> markers.
        if(max_length > MAXSEQLENGTH+2) {
            max_length = MAXSEQLENGTH+2; //Taking into account the additional tokens in the beginning and end
        }
        for (int i=0;i<inputs.size();i++) {
            ArrayList<Integer> input = inputs.get(i);
            ArrayList<Integer> mask = new ArrayList<>();
            int mask_i = 0;

            while (mask_i < input.size()) {
                mask.add(1);
                mask_i++;
            }
            // Padding is needed only when a batch holds lists of different lengths.
            if (input.size() < max_length) {
                int index = input.size();
                while (index < max_length) {
                    input.add(0);
                    mask.add(0);
                    index++;
                }
                masks.add(mask);
            } else {
                // Removes from index max_length - 1 until the list holds max_length - 1 ids; the
                // mask is cut in step so both stay the same length.
                int array_length = input.size();
                int index = max_length - 1;
                while (index < array_length) {
                    input.remove(max_length - 1);
                    mask.remove(max_length - 1);
                    index++;
                }
                // After the appended id and its mask entry, input and mask both hold exactly
                // max_length entries.
                input.add(input.size(), 2);
                mask.add(1);
                masks.add(mask);
            }
        }
        Map<String, ArrayList> feature_list = new HashMap<String, ArrayList>();
        feature_list.put("input_ids",inputs);
        feature_list.put("attention_mask",masks);
        return feature_list;
    }

    /**
     * Element-wise mean, with the dimension taken from the first vector. Example: [1, 3] and [3,
     * 5] give [2, 4]. An empty list throws IndexOutOfBoundsException.
     */
    public ArrayList<Float> average_vectors(ArrayList<ArrayList<Float>> vectors){
        ArrayList<Float> average_vector = new ArrayList<>();
        for (int i=0;i<vectors.get(0).size();i++){
            float average=0;
            for(int j =0;j<vectors.size();j++){
                average= average+ vectors.get(j).get(i);
            }
            average_vector.add(average/vectors.size());
        }
        return average_vector;
    }

    /**
     * Cuts a piece list into chunks of at most MAXSEQLENGTH pieces and frames each chunk with <s>
     * and </s>. A list of up to 120 pieces is framed in place and returned as the only chunk, so
     * the caller's list is changed. Example: 250 pieces give chunks of 120, 120 and 10, each 2
     * tokens longer once framed.
     */
    public ArrayList<ArrayList<String>> split_large_sentences(ArrayList<String> tokenized_sentences) {
        ArrayList<ArrayList<String>> splited_sentences = new ArrayList<>();
        if (tokenized_sentences.size() > MAXSEQLENGTH) {
            for (int i = 0; i < tokenized_sentences.size(); i+=MAXSEQLENGTH) {
                ArrayList<String> chunked_sentences = new ArrayList<>();
                // The last chunk ends at the list's end instead of overrunning it.
                int vector_boundary_index = (i+MAXSEQLENGTH>tokenized_sentences.size())?tokenized_sentences.size():i+MAXSEQLENGTH;
                for (int j = i; j < vector_boundary_index; j++) {
                    chunked_sentences.add(tokenized_sentences.get(j));
                }
                chunked_sentences.add(0, "<s>");
                chunked_sentences.add(chunked_sentences.size(), "</s>");
                splited_sentences.add(chunked_sentences);
            }
        } else {
            tokenized_sentences.add(0, "<s>");
            tokenized_sentences.add(tokenized_sentences.size(), "</s>");
            splited_sentences.add(tokenized_sentences);
        }
        return splited_sentences;
    }

    /**
     * Returns 1 minus cosine similarity, so 0 means the same direction and 2 the opposite
     * direction. The length is taken from vector1, and vector2 must be at least that long.
     * Example: [1, 0] and [0, 1] give 1.0.
     */
    public double getcosinedistance(ArrayList<Float> vector1,ArrayList<Float> vector2) {
        double[] vectorA=new double [vector1.size()];
        double[] vectorB=new double [vector1.size()];
        for(int i=0;i<vector1.size();i++){
            vectorA[i]=(vector1.get(i));
            vectorB[i]=(vector2.get(i));
        }
        double dotproduct = 0.0;
        double normA = 0.0;
        double normB = 0.0;
        for (int i = 0; i < vectorA.length; i++) {
            dotproduct += vectorA[i] * vectorB[i];
            normA += Math.pow(vectorA[i], 2);
            normB += Math.pow(vectorB[i], 2);
        }
        // The magnitudes of the vectors cancel out, so scaling either vector leaves the distance
        // unchanged.
        return 1.0-(dotproduct/ (Math.sqrt(normA)*Math.sqrt(normB)));
    }

    /**
     * Groups either raw strings or ready-made vectors by hierarchical agglomerative clustering
     * under cosine distance. Merging stops at threshold, and the dendrogram's cluster map is
     * returned. The list must not be empty, because its first element decides how all the elements
     * are treated.
     */
    public Map getclusters(ArrayList sentences, String linkagemethod, double threshold) throws OrtException {
        ArrayList<ArrayList<Float>> embeddings;
        // Only the first element's class is checked; if it is a String, the whole list is
        // embedded, otherwise every element is taken to already be an ArrayList<Float> vector.
        boolean string_type=sentences.get(0).getClass().equals("".getClass());
        if(string_type) {
            embeddings = process(sentences);
        }
        else{
            embeddings = sentences;
        }
        ClustertingExperiment exp = new ClustertingExperiment(embeddings);
        CosineDistanceMeasure metric = new CosineDistanceMeasure();
        AgglomerationMethod al = getagglomerationmethod(linkagemethod);
        // The builder is sized to the number of observations so that each leaf of the dendrogram
        // matches one input.
        DendrogramBuilder db = new DendrogramBuilder(exp.getNumberOfObservations());
        HierarchicalAgglomerativeClusterer clusterer = new HierarchicalAgglomerativeClusterer(exp, metric, al);
        // The threshold must be set before cluster runs, because clustering reads it while
        // merging.
        clusterer.setThreshold(threshold);
        clusterer.cluster(db);
        Dendrogram dendrogram = db.getDendrogram();
        return dendrogram.getclustersmap();
    }

    public Map getclusters(ArrayList sentences, String linkagemethod) throws OrtException {
        return getclusters(sentences,linkagemethod,this.cluster_threshold);
    }

    /**
     * Maps a linkage name to its merge rule by exact, case-sensitive match, so "average" in lower
     * case also falls through to the default.
     */
    public AgglomerationMethod getagglomerationmethod(String linkagemethod){
        AgglomerationMethod am;
        if(linkagemethod.equals("Average")){
            am = new AverageLinkage();
        }
        else if(linkagemethod.equals("Single")){
            am = new SingleLinkage();
        }
        else if(linkagemethod.equals("Complete")){
            am = new CompleteLinkage();
        }
        else if(linkagemethod.equals("Median")){
            am = new MedianLinkage();
        }
        else if(linkagemethod.equals("Centroid")){
            am = new CentroidLinkage();
        }
        else if(linkagemethod.equals("WeightedAverage")){
            am = new WeightedAverageLinkage();
        }
        else{
            // Any unrecognised name, including an empty one, falls back to average linkage instead
            // of failing.
            am = new AverageLinkage();
        }
        return am;
    }
}
