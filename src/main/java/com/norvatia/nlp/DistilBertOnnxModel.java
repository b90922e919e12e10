package com.norvatia.nlp;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs an ONNX sentence-embedding model over token id batches and returns one float vector per
 * input row.
 */
public class DistilBertOnnxModel {

    /**
     * To perform tasks on text starting from loading the your model and finally produce vectors from tokens to 
     * perform NLP tasks 
     */
    
    /**
     * 
     * constructor(String path) : Load the model to pre-defined environment 
     	ArrayList<ArrayList<Float>> getvectors(Map<String, ArrayList> Tokens) : produce the vectors for the model 
     	Inputs: Tokens in the form of array list 
     	Outputs: Vectros produce in the form of array list 
     	
    */
    
    // Environments to perform NLP Tasks 
    private OrtEnvironment env;
    private OrtSession.SessionOptions options;
    private OrtSession session;

    private final int vector_size = 384;
    
    // Constructor to load the model from the given path 
    public DistilBertOnnxModel(String model_path) throws OrtException{
        // The environment is shared across instances; only the session is bound to the given model
        // path.
        env = OrtEnvironment.getEnvironment();
        options = new OrtSession.SessionOptions();
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT);
        // One session is built here and reused by every getvectors call.
        session = env.createSession(model_path,options);
    }
    
    // get the array list of vectors of each sentence 
    public ArrayList<ArrayList<Float>> getvectors(Map<String,ArrayList> feature_lists) throws OrtException{
        ArrayList<ArrayList<Float>> vectors = new ArrayList<>();
        ArrayList<ArrayList<Integer>> inputs =  feature_lists.get("input_ids");
        ArrayList<ArrayList<Integer>> masks = feature_lists.get("attention_mask");

        // Every row must have the same length as the first row, and there must be at least one
        // row. For example, 2 sentences of 8 tokens give 16 slots and shape {2, 8}.
        int size = inputs.size()*inputs.get(0).size();
        LongBuffer sourcedata =  LongBuffer.allocate(size);
        LongBuffer sourcemask = LongBuffer.allocate(size);
        long[] dimension = {inputs.size(),inputs.get(0).size()};
        int index = 0;
        for (int i=0; i< inputs.size();i++){

            ArrayList<Integer> input = inputs.get(i);
            // Each mask row must line up with its input row; the mask is read at the same
            // positions.
            ArrayList<Integer> attention_mask = masks.get(i);
            for(int j=0;j< input.size();j++){
                // Absolute puts leave the buffer position at zero, so the whole buffer is still
                // readable when the tensor is built.
                sourcedata.put(index,input.get(j).intValue());
                sourcemask.put(index,attention_mask.get(j).intValue());
                index++;
            }
        }
        
        // send the choosen data to perfrom calculations of NLP 
        try(OnnxTensor input_ids = OnnxTensor.createTensor(env,sourcedata,dimension);
            OnnxTensor attention_mask = OnnxTensor.createTensor(env,sourcemask,dimension)) {
            Map<String,OnnxTensor> map = new HashMap<>();
            // These keys must match the model's input names.
            map.put("input_ids",input_ids);
            map.put("attention_mask",attention_mask);
            try(OrtSession.Result output = session.run(map)) {

                    // Only the first output is read, and it must be a 2-D float array with one row
                    // per input sentence or the cast fails.
                    float[][] out_temp =(float[][]) output.get(0).getValue();
                    for (int i=0;i<out_temp.length;i++){
                        ArrayList<Float> each_vector = new ArrayList<>();
                        for(int j=0;j<out_temp[i].length;j++){
                            each_vector.add(out_temp[i][j]);
                        }
                        vectors.add(each_vector);
                    }


            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        } catch (Exception e) {
            // Callers see every failure, including OrtException, as an unchecked RuntimeException.
            throw new RuntimeException(e);

        }
        finally {
            sourcedata.clear();
            sourcemask.clear();
        }
        
        // get the vectors 
        return vectors;

    }

}
