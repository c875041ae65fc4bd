/*
 * Turns an XML response into a list of StackSite objects by streaming it through an XmlPullParser.
 * Each WorkOrderResults start tag creates a new object, and its end tag appends that object to the
 * result. Text events are held in curText, and on the end tag of a known child element that text
 * goes to the matching setter of the current object. A few fields get a label prefix or are
 * blanked for one date value. Tag names match case-insensitively, and a parse error stops parsing
 * and returns the objects finished so far.
 */
package com.melrivan.asonsvendorportal;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class SitesXmlPullParser {
    /**
     * Element names matched against getName(); KEY_Main is the element that wraps one work order.
     */
    private static final String KEY_Main = "WorkOrderResults";
	private static final String KEY_woID = "GldWoNum";
	private static final String KEY_Work = "WorkRequired";
	private static final String KEY_Client = "ClientName";
	private static final String KEY_Due = "DueDate";
	private static final String KEY_Lock = "LockBox";
	private static final String KEY_Key = "KeyCode";
	private static final String KEY_Start = "StartDate";
	private static final String KEY_Comp = "CompletionDate";
	private static final String KEY_End = "EndDate";
	private static final String KEY_Pics = "PicsArriveDate";	
	private static final String KEY_Comments = "Comments";	
	private static final String KEY_Street = "Street";
	private static final String KEY_City = "City";
	private static final String KEY_State = "State";
	private static final String KEY_Zip = "Zip";
	private static final String KEY_EnRoute = "EnRoute";
	private static final String KEY_Arrived = "Arrive";
	private static final String KEY_Departed = "Depart";
	private static final String KEY_Distance = "Distance";
	
    /**
     * An empty string yields an empty list, and so does null, because the StringReader constructor
     * throws and the catch below handles it.
     */
    static List<StackSite> getStackSitesFromFile(String stackSitesXML) {

        List<StackSite> stackSites = new ArrayList<StackSite>();
        StackSite curStackSite = null;
        String curText = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getName() returns the local name, so elements under a default or
            // prefixed namespace still match these keys.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(stackSitesXML));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // A second WorkOrderResults start before the first one closes replaces the
                        // current object, and the unfinished one is lost.
                        if (tagname.equalsIgnoreCase(KEY_Main)) {
                            curStackSite = new StackSite();
                            break;
                        }
                        // other start tags fall through and clear curText, so an empty element gives an empty value
                    case XmlPullParser.TEXT:
                        // getText() is null for a start tag, which is why the fallback yields "".
                        // Whitespace between elements also lands here, but the next start tag
                        // clears it.
                        curText = xpp.getText() != null ? xpp.getText() : "";
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase(KEY_Main)) {
                            // Only fields whose elements appeared inside this WorkOrderResults
                            // were set by this parser.
                            stackSites.add(curStackSite);
                        } else if (tagname.equalsIgnoreCase(KEY_Street)
                                && curStackSite != null) {
                             curStackSite.setStreet(curText);
					}	else if (tagname.equalsIgnoreCase(KEY_City)
                                && curStackSite != null) {
						curStackSite.setCity(curText);	
					}	else if (tagname.equalsIgnoreCase(KEY_State)
                                && curStackSite != null) {
  						curStackSite.setState(curText);	
					}	else if (tagname.equalsIgnoreCase(KEY_Zip)
                                && curStackSite != null) {
						curStackSite.setZip(curText);	
					}	else if (tagname.equalsIgnoreCase(KEY_woID)
                                && curStackSite != null) {
                                curStackSite.setwoID(curText);	
					}	else if (tagname.equalsIgnoreCase(KEY_Work)
                                && curStackSite != null) {
                                curStackSite.setWork(curText);	
					}	else if (tagname.equalsIgnoreCase(KEY_Client) 
                                && curStackSite != null) {
                                curStackSite.setClient(curText);	
					}	else if (tagname.equalsIgnoreCase(KEY_Due)
                                && curStackSite != null) {
                                // Stored with its label, so text X becomes "Due:X", and the
                                // adapter shows that as is.
                                curStackSite.setDue("Due:" + curText);	
					}	else if (tagname.equalsIgnoreCase(KEY_Lock)
                                && curStackSite != null) {
					        if (curText == null) {
								curStackSite.setLock("");
							} else {
								curStackSite.setLock(curText);	
							}
					}	else if (tagname.equalsIgnoreCase(KEY_Key)
                                && curStackSite != null) {
					        if (curText == null) {
								curStackSite.setKey("");
							} else {
								curStackSite.setKey(curText);	
							}
					}	else if (tagname.equalsIgnoreCase(KEY_Start)
                                && curStackSite != null) {
					        // This one specific date string is stored as an empty start date; any
					        // other text is copied unchanged. EndDate below follows the same rule.
					        if (curText == null || curText.equals("12/30/1899")) {
								curStackSite.setstartDate("");
							} else {
								curStackSite.setstartDate(curText);	
							}
					}	else if (tagname.equalsIgnoreCase(KEY_Comp)
                                && curStackSite != null) {
                                curStackSite.setComp(curText);	
					}	else if (tagname.equalsIgnoreCase(KEY_End)
                                && curStackSite != null) {
					        if (curText == null || curText.equals("12/30/1899")) {
								curStackSite.setendDate("");
							} else {
								curStackSite.setendDate(curText);	
							}
					}	else if (tagname.equalsIgnoreCase(KEY_Pics)
                                && curStackSite != null) {
                                 // The adapter adds " - " in front, so text X shows as " - Pics
                                 // Date:X".
                                 curStackSite.setPicsDate("Pics Date:" + curText);
					}	else if (tagname.equalsIgnoreCase(KEY_Comments)
                                && curStackSite != null) {
                                 curStackSite.setComments(curText);		 
					}	else if (tagname.equalsIgnoreCase(KEY_EnRoute)
                                && curStackSite != null) {
                                 curStackSite.setEnRoute(curText);	
					}	else if (tagname.equalsIgnoreCase(KEY_Arrived)
                                && curStackSite != null) {
                                 curStackSite.setArrived(curText);	
					}	else if (tagname.equalsIgnoreCase(KEY_Departed)
                                && curStackSite != null) {
                                 curStackSite.setDeparted(curText);	
					}	else if (tagname.equalsIgnoreCase(KEY_Distance)
                                && curStackSite != null) {
                                 curStackSite.setDistance(curText);
                             }	else {
                            // Any end tag not handled above clears curText, including enclosing
                            // response elements and fields seen with no current object.
                            curText = "";
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }

        } catch (Exception e) {
            // The list is returned as it stands, so a WorkOrderResults still open when the error
            // occurs is not included.
            e.printStackTrace();         
        }

        return stackSites;
    }
}
