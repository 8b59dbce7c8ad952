/*
 * Adds no members to SdSearchItem, serving only as a distinct subtype.
 */
package evvero.mobile.webservices.journeyplanner;

import evvero.mobile.webservices.search.SdSearchItem;

public class CurrentLocationItem extends SdSearchItem {

}
