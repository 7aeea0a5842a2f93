/*
 * Builds, searches and maintains a per-portal index of text embeddings for approved, public
 * knowledge-base solutions. constructSolutionVectors fetches each portal's solutions through
 * getAllSolutions, splits keywords, title and plain-text description into overlapping chunks,
 * embeds each chunk with the shared Vectorize model and writes one nested map keyed by helpdesk id
 * to a Kryo file. search_chunks reads that file, embeds the query and returns the closest chunks
 * of the current thread's portal. modifySolutionVectorUsingChunks reads the same file, adds or
 * drops one solution's chunks and writes the file back. Search and modify depend on the file
 * written by construction.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.nlp.signatureremoval.HTMLParser;
import com.zlabs.ml.wrapper.util.KryoWrapper;
import com.zlabs.nlp.Vectorize;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared instance; the embedding model is loaded once and reused by construction, search
 * and modification.
 */
public class VectorSolutionSearch {

    private static final Logger LOGGER = Logger.getLogger(VectorSolutionSearch.class.getName());
    /**
     * Lazily created by the synchronized getInstance, so concurrent first calls build only one
     * model.
     */
    private static VectorSolutionSearch vectorSolutionSearch = null;
    /**
     * Embedding model used both to build chunk vectors and to embed search queries, so stored and
     * query vectors come from the same model.
     */
    private Vectorize vector = null;

    /**
     * All model and index paths are resolved under the server root directory when the instance is
     * created.
     */
    private final String zia_home_path = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";

    private final String multilingual_model_path = zia_home_path + File.separator + "multilingual_model";
    private final String vocab_path = multilingual_model_path + File.separator + "vocab.txt";
    private final String onnx_model_path = multilingual_model_path + File.separator + "model.onnx";
    private final String tokenizer_path = multilingual_model_path + File.separator + "tokenizer.model";
    private final String email_classifier_model_path = multilingual_model_path + File.separator + "classifier.onnx";

    /**
     * Base path of the saved index; the KryoWrapper read and write calls and the existence check
     * in constructSolutionVectors all start from this path.
     */
    private final String solutionVectorsPath = zia_home_path + File.separator + "bot" + File.separator + "solution_vectors";

    // Define the chunking parameters
    private final int chunkSize = 1000;  // Number of characters per chunk
    /**
     * Consecutive chunks start chunkSize minus overlap, that is 900 characters, apart, so each
     * chunk repeats the last 100 characters of the one before it.
     */
    private final int overlap = 100;     // Overlap between chunks

    /**
     * Creates the instance on first use; a failure while loading the model propagates to the
     * caller and leaves the field null, so a later call tries again.
     */
    public static synchronized VectorSolutionSearch getInstance() throws Exception {
        if (vectorSolutionSearch == null) {
            vectorSolutionSearch = new VectorSolutionSearch();
        }
        return vectorSolutionSearch;
    }

    private VectorSolutionSearch() throws  Exception{
        if (vector == null) {
            // Loads the vocabulary, ONNX model, tokenizer and classifier files from the
            // multilingual_model directory; the constructor throws if they cannot be loaded.
            vector = new Vectorize(vocab_path, onnx_model_path, tokenizer_path, email_classifier_model_path, false);
        }
    }

    /**
     * Builds the index for every configured portal only when no saved file exists yet; changes
     * made after that go through modifySolutionVectorUsingChunks.
     */
    public void constructSolutionVectors() throws Exception {

        // The existence check uses the path with the .kryo.sz suffix, while the write below passes
        // the bare path to KryoWrapper.
        File file = new File(solutionVectorsPath + ".kryo.sz");

        // Check if the file already exists
        if (file.exists()) {
            LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: Solution vectors file already exists. So, no need to construct the vectors again.");
            return;
        }
        // Outer key is the helpdesk id; inner map goes from chunk id such as 42_chunk_1 to a map
        // holding the chunk text and its embedding.
        HashMap<Long, HashMap<String, Map>> portalBasedSolutionVectors = new HashMap();

        Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
        // The caller's helpdesk is saved so the finally block can put it back after the loop has
        // switched portals.
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();

        try {
            // Let's construct for all the available portals
            for (Object helpdeskid : helpdeskDetails.keySet()) {

                Long helpdeskIdL = (Long) helpdeskid;

                // Switches the thread-local helpdesk to this portal before getAllSolutions runs,
                // so the list call that follows is made with this portal set.
                MDHThreadLocal.setHelpdeskId(helpdeskIdL);

                JSONArray solutions = getAllSolutions();

                long startTime = System.currentTimeMillis();

                HashMap<String, Map> solutionVectors = new HashMap();

                // Vectorize the queries from solutions
                for (int i = 0; i < solutions.length(); i++) {
                    JSONObject solution = solutions.getJSONObject(i);

                    String id = solution.getString("id");
                    String title = solution.getString("title");
                    String description = solution.getString("description");
                    // remove HTML tags since it's not adding any value
                    try {
                        // Only the HTML-stripped text is embedded; if parsing fails the raw
                        // description is kept and the solution is still indexed.
                        description = HTMLParser.parseHTML(description);
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: Could not parse HTML so moving with un-parsed description", e);
                    }
                    String keywords = solution.optString("keywords", "");
                    // Keywords come first and a missing keywords field becomes an empty string, so
                    // the query is never empty and always yields at least one chunk.
                    String query = keywords + " " + title + " " + description;

                    // go through the characters in query and take chunks of 1000 char each with 100 char overlapping between chunks
                    int chunkno = 1;
                    // For a 2500-character query the starts are 0, 900 and 1800 and the ends are
                    // 1000, 1900 and 2500, giving three chunks numbered 1 to 3.
                    for (int start = 0; start < query.length(); start += chunkSize - overlap) {
                        // taking chunks to vectorize 
                        ArrayList<String> toBeVectorizedSolution = new ArrayList();
                        int end = Math.min(start + chunkSize, query.length());
                        String chunk = query.substring(start, end);
                        toBeVectorizedSolution.add(chunk);

                        // taking id for each chunk 
                        String chunkid = id + "_chunk_" + chunkno;
                        chunkno++;

                        // Each chunk is embedded on its own as a one-element batch, and the first
                        // result is its vector.
                        ArrayList<Float> embedding = (ArrayList<Float>) vector.process(toBeVectorizedSolution).get(0);

                        Map chunkData = new HashMap();
                        chunkData.put("chunk", chunk);
                        chunkData.put("embedding", embedding);

                        solutionVectors.put(chunkid, chunkData); // storing chunks and respected vectorized embedding with chunk id and solution id
                        // Stops once a chunk reaches the end of the text; a 1000-character query
                        // gives exactly one chunk instead of an extra overlap-only tail.
                        if (end == query.length()) {
                            break;
                        }
                    }

                }

                // A portal with no matching solutions still gets an empty inner map, so
                // search_chunks returns an empty list for it.
                portalBasedSolutionVectors.put(helpdeskIdL, solutionVectors);

                long endTime = System.currentTimeMillis();
                LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: For portal {0}, Time taken to vectorize {1} solutions: {2} ms", new Object[]{helpdeskIdL, solutions.length(), (endTime - startTime)});
            }

            // Save the solution vectors of all portals to the kryo file
            LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: Going to save the solution vectors to kryo file...");
            // The file is written only after every portal has been processed; an exception in any
            // portal means nothing is saved.
            KryoWrapper.objectToFile(solutionVectorsPath, portalBasedSolutionVectors);
            LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: Successfully saved the solution vectors to kryo file!");

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ZIA_Vector_Solution_Search:: Error in creating solution vectors", e);
            throw e;
        } finally {
            // Restores the caller's helpdesk on both success and failure.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
        }
    }

    // Function to retrieve solutions
    public JSONArray getAllSolutions() throws Exception {
        // Collects solutions across pages by advancing start_index through a list API call.
        JSONArray solutionArray = new JSONArray();
        // List indexes start at 1, so successive pages start at 1, 5001, 10001 and so on.
        long startIndex = 1;
        boolean hasMoreRows;

        do {
            // Construct fields_required JSONArray
            JSONArray fieldsReq = new JSONArray();
            fieldsReq.put("id");
            fieldsReq.put("title");
            fieldsReq.put("description");
            fieldsReq.put("keywords");

            // Construct search_criteria JSONArray
            JSONArray search_criteria = new JSONArray();

            JSONObject approvedCriteria = new JSONObject();
            approvedCriteria.put("field", "approval_status");
            approvedCriteria.put("condition", "=");
            // Only solutions whose approval status matches the id of the status named Approved,
            // and which are public, are fetched.
            approvedCriteria.put("value", SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved").toString());
            approvedCriteria.put("logical_operator", "and");

            JSONObject publicCriteria = new JSONObject();
            publicCriteria.put("field", "is_public");
            publicCriteria.put("condition", "=");
            publicCriteria.put("value", "true");
            publicCriteria.put("logical_operator", "and");

            search_criteria.put(approvedCriteria).put(publicCriteria);

            // Construct list_info JSONObject
            JSONObject listInfo = new JSONObject();
            // Matches the 5000 step added to startIndex after each page.
            listInfo.put("row_count", 5000);
            listInfo.put("get_total_count", true);
            listInfo.put("start_index", startIndex);

            listInfo.put("fields_required", fieldsReq);
            listInfo.put("search_criteria", search_criteria);
            
            HashMap transientObj = new HashMap();
            // Passed as transient data to the list call.
            transientObj.put("fromZia", true);

            Entity entity = Entity.getByName("solution");
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(entity.getName(), new JSONObject().put("list_info", listInfo), null, entity.getPath(),
                    entity.getPluralName(), null, Boolean.TRUE, Boolean.FALSE, null, null, transientObj, Boolean.TRUE, Boolean.FALSE);

            // response_status may come back as an array or as a single object, so both shapes are
            // read for status_code.
            Object statusObj = apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
            long status_code;
            if (statusObj instanceof JSONArray) {
                status_code = ((JSONArray) statusObj).getJSONObject(0).getLong("status_code");
            } else {
                status_code = ((JSONObject) statusObj).getLong("status_code");
            }
            JSONObject apiResponse = apiRequest.er.getResultJSON(EntityOperation.GET);

            // Rows are appended only on status code 2000; a page with another status adds nothing,
            // but paging still follows has_more_rows.
            if (status_code == 2000) {
                solutionArray.putAll(apiResponse.optJSONArray(apiRequest.entity.getPluralName()));
            }

            startIndex += 5000;
            hasMoreRows = apiResponse.optJSONObject("list_info").getBoolean("has_more_rows");
        } while (hasMoreRows);

        return solutionArray;
    }

    /**
     * Returns up to topK chunks of the current portal whose cosine distance to the query is at or
     * below threshold, closest first.
     */
    public List<JSONObject> search_chunks(String query, double threshold, int topK) throws Exception {
        // Load the entire HashMap
        HashMap<Long, HashMap<String, Map>> portalBasedSolutionVectors = KryoWrapper.fileToObject(solutionVectorsPath, HashMap.class);

        // Unlike modification, search takes the portal from the thread-local helpdesk rather than
        // from an argument.
        Long currentPortal = MDHThreadLocal.getHelpdesk();

        // Get the solutionVectorsInCurrentPortal
        HashMap<String, Map> solutionVectorsInCurrentPortal = portalBasedSolutionVectors.get(currentPortal);

        // A portal missing from the saved index gets an empty result rather than an error.
        if (solutionVectorsInCurrentPortal == null) {
            return new ArrayList<>();
        }

        // Vectorize query
        ArrayList<String> queryTemp = new ArrayList();
        queryTemp.add(query);
        // Embeds the whole query as one piece; only stored solutions are chunked.
        ArrayList<Float> queryVector = (ArrayList<Float>) vector.process(queryTemp).get(0);

        // Convert HashMap to list of elements
        List<JSONObject> similarChunks = new ArrayList<>();

        for (String id : solutionVectorsInCurrentPortal.keySet()) {
            Map datamap = solutionVectorsInCurrentPortal.get(id);

            ArrayList<Float> data_embedding = (ArrayList<Float>) datamap.get("embedding");
            String data_chunk = (String) datamap.get("chunk");

            // Calculate the score for each element
            double score = vector.getcosinedistance(queryVector, data_embedding);

            // Lower scores mean closer matches, so chunks above threshold are dropped; with
            // threshold 0.3 and scores 0.1, 0.25 and 0.4, two chunks are kept.
            if (score <= threshold) {
                // Create a JSONObject for each element
                JSONObject chunkInfo = new JSONObject();
                chunkInfo.put("id", id);
                chunkInfo.put("chunk", data_chunk);
                chunkInfo.put("score", score);

                // Add JSONObject to the list
                similarChunks.add(chunkInfo);
            }
        }
        // Sort the list based on score in ascending order and limit to topK
        similarChunks.sort(Comparator.comparingDouble(o -> o.getDouble("score")));

        // Keeps the lowest scores; with scores 0.1 and 0.25 and topK 1 only the 0.1 chunk is
        // returned. The result is a subList view of the sorted list.
        List<JSONObject> topKSimilarChunks = similarChunks.subList(0, Math.min(topK, similarChunks.size()));
        LOGGER.log(Level.FINE, "Similar chunks :: " + topKSimilarChunks);
        return topKSimilarChunks;
    }
    
    /**
     * Synchronized so concurrent calls on the single instance do not interleave their read, change
     * and rewrite of the shared file.
     */
    @SuppressWarnings("unchecked")
    public synchronized void modifySolutionVectorUsingChunks(String id, String operation, String query, Long portalId) throws Exception {
        // Loads the whole index for every portal, changes one portal's entries and writes it all
        // back.
        HashMap<Long, HashMap<String, HashMap<String, ArrayList>>> portalBasedSolutionVectors = KryoWrapper.fileToObject(solutionVectorsPath, HashMap.class);

        // The file is rewritten only when this flag is set, so an unknown operation or a DELETE
        // that matches nothing leaves it untouched.
        boolean isModified = false; 

        switch (operation) {
            case "ADD" :
            {
                int chunkno = 1;
                // Uses the same chunk size, overlap and chunk ids as constructSolutionVectors, so
                // an ADD overwrites chunk ids 1 to n of an already indexed solution with the new
                // text.
                for (int start = 0; start < query.length(); start += chunkSize - overlap) {
                    // taking chunks to vectorize 
                    ArrayList<String> queryToVectorize = new ArrayList();
                    int end = Math.min(start + chunkSize, query.length());
                    String chunk = query.substring(start, end);
                    queryToVectorize.add(chunk);

                    // taking id for each chunk 
                    String chunkid = id + "_chunk_" + chunkno;
                    chunkno++;

                    ArrayList<Float> vectorizedQuery = (ArrayList<Float>) vector.process(queryToVectorize).get(0);

                    HashMap chunkData = new HashMap<String, ArrayList<ArrayList>>();
                    chunkData.put("chunk", chunk);
                    chunkData.put("embedding", vectorizedQuery);

                    // Creates the inner map for a portal that is not yet in the index.
                    portalBasedSolutionVectors.computeIfAbsent(portalId, k -> new HashMap<>());
                    portalBasedSolutionVectors.get(portalId).put(chunkid, chunkData); // storing chunks and respected vectorized embedding with chunk id and solution id

                    isModified = true;

                    if (end == query.length()) {
                        break;
                    }
                }
                LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: added the solution vector for solution id {0} in portal {1}", new Object[]{id, portalId});
                break;
            }

            case "DELETE" :
            {
                // Deleting from a portal absent from the index does nothing.
                HashMap<String, HashMap<String, ArrayList>> portalVectors = portalBasedSolutionVectors.get(portalId);
                if (portalVectors != null) {
                    // Hold on to the keys to be removed
                    ArrayList<String> keysToRemove = new ArrayList();

                    for (String key : portalVectors.keySet()) {
                        // The _chunk_ suffix in the prefix keeps id 12 from matching keys of id
                        // 123, such as 123_chunk_1.
                        if (key.startsWith(id + "_chunk_")) {
                            keysToRemove.add(key);
                        }
                    }

                    // Looping through the keysToRemove arraylist to avoid concurrent modification exception
                    for (String key : keysToRemove) {
                        LOGGER.log(Level.FINE, "ZIA_Vector_Solution_Search:: Going to delete the key: {0}", new Object[]{key});
                        // Keys are removed after the scan finishes so the key set is not changed
                        // while it is being iterated.
                        portalVectors.remove(key);
                        isModified = true;
                    }

                    if (isModified) {
                        LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: Deleted the solution vectors for solution id {0} in portal {1}", new Object[]{id, portalId});
                    }
                } 
                break;
            }

            // Operations other than ADD and DELETE are ignored and leave the file as it was.
            default:
                break;
        }

        // If modified then save it to kryo file
        if (isModified) {
            // Persists the whole updated index, including the unchanged portals.
            KryoWrapper.objectToFile(solutionVectorsPath, portalBasedSolutionVectors);
            LOGGER.log(Level.INFO, "ZIA_Vector_Solution_Search:: Saved the solution vectors to kryo file after modifying the solution vector");
        }
    }
}
