/*
 * Fetches search suggestions for a typed query from the Google suggest endpoint as XML and passes
 * the parsed list to a SuggestionCallback. fetchSuggestions URL-encodes the query and queues a
 * Volley GET tagged with RequestQueueHolder.suggestionCacheKey. The response listener parses the
 * reply and calls back. Request errors and empty queries only log and hide the progress indicator.
 */
package com.dalrelix.colorseverywhere.model;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrelix.colorseverywhere.login.GuiManager;
import com.dalrelix.colorseverywhere.login.RequestQueueHolder;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SuggestionsFetcher {
    /**
     * The single %s takes the encoded query. output=toolbar selects the XML form that
     * parseSuggestions reads.
     */
    private String url = "http://suggestqueries.google.com/complete/search?ds=yt&output=toolbar&hl=en-US&q=%s";
    private SuggestionCallback callback;

    public SuggestionsFetcher(SuggestionCallback callback){
        this.callback = callback;
    }

    public void fetchSuggestions(String query){
        if(AndroidUtils.isNotEmpty(query)) {
            try {
                query = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                ErrorLogger.log(e);
            }
            String url = String.format(this.url, query);
            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ArrayList<String> suggestions = parseSuggestions(response);

                            // If we have suggestions lets send them back to be shown
                            if (suggestions != null && callback != null){
                                callback.onSuggestions(suggestions);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ErrorLogger.logMessage(error.getMessage());
                    GuiManager.getInstance().hideProgress();
                }
            });

            // Add the request to the RequestQueue.
            stringRequest.setTag(RequestQueueHolder.suggestionCacheKey);
            // The tag set just above lets requests on the shared Volley queue be selected by that
            // key.
            RequestQueueHolder.requestQueue.add(stringRequest);
        }else{
            GuiManager.getInstance().hideProgress();
        }
    }

    private ArrayList<String> parseSuggestions(String xml){
        ArrayList<String> suggestions = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // refuse DOCTYPE declarations where the parser supports it
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) { }
            Document suggestionsDoc = factory.newDocumentBuilder().
                    parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
            // Elements are matched by the same key used as the request tag. Each one's suggestion
            // text is the value of the first attribute on its first child node.
            NodeList suggestionsList = suggestionsDoc.getElementsByTagName(RequestQueueHolder.suggestionCacheKey);
            for(int i = 0; i < suggestionsList.getLength(); i++){
                suggestions.add(suggestionsList.item(i).getChildNodes().item(0).getAttributes().item(0).getNodeValue());
            }
        }catch (Exception ex){
            // A parse error is logged and the items collected so far are returned, so the result
            // is never null.
            ErrorLogger.log(ex);
        }

        return suggestions;
    }

    /**
     * The caller implements this to receive each list parsed from a successful response.
     */
    public interface SuggestionCallback{
        void onSuggestions(ArrayList<String> suggestions);
    }
}
