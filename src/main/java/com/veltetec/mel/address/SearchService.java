/*
 * Builds the location search request URL and produces a SearchItem for each result. The query is
 * URL-encoded with the single-argument encoder, which uses the platform default charset. Paging
 * sends start and limit, 0 and 20 unless changed, and getInput replaces any earlier input.
 */
package com.veltetec.mel.address;

import java.net.URLEncoder;

import evvero.mobile.webservices.SdWebServiceBasic;
import evvero.mobile.webservices.SdWebServiceData;

public class SearchService extends SdWebServiceBasic<SearchService.Input> {

    @Override
    protected String getUrl() {
        String searchPart = "";

        if (input != null) {
            if (input.query != null)
                searchPart += "&q=" + URLEncoder.encode(input.query);

            searchPart += "&start=" + input.start + "&limit=" + input.limit;
        }

        String output = "http://www.evvero.com/api/?mode=search&act=location&profile=sd_mobile&country=sg&show_additional=0&output=xml" + searchPart;
        return output;
    }

    @Override
    protected SdWebServiceData createData() {
        return new SearchItem();
    }

    public Input getInput() {
        input = new Input();
        return input;
    }

    public class Input
    {
        public String query;
        public int start = 0;
        public int limit = 20;
    }
}
