/*
 * Turns an XML string into a list of StackCounts, one for each SubTotal element. Each entry's
 * order type comes from the text of its Title element and its count from the text of its Number
 * element. Parsing is one pass over pull-parser events, keeping the most recent element's text
 * between events.
 */
package com.melrivan.asonsvendorportal;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class CountXmlPullParser {

    //keys
    static final String KEY_WOCatCount = "Number";
    static final String KEY_WOCategory = "Title";
    static final String KEY_Main = "SubTotal";

    /**
     * If parsing fails, the error is printed and the entries finished before the failure are still
     * returned; the returned list is never null.
     */
    static ArrayList<StackCounts> getStackCountsFromFile(String stackCountsXML)
    {
        ArrayList<StackCounts> stackCounts = new ArrayList<>();
        int eventType;
        String curText = "";
        StackCounts curStackCount = null;
        try{
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(stackCountsXML));
            eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Clearing the text at every start tag makes an empty element such as
                        // <Title/> give "" rather than text left over from an earlier element.
                        curText = "";
                        if (tagname.equalsIgnoreCase(KEY_Main)) {
                            curStackCount = new StackCounts();
                        }
                        break;

                    case XmlPullParser.TEXT:
                        curText = xpp.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase(KEY_Main)) {
                            stackCounts.add(curStackCount);
                        } else if (tagname.equalsIgnoreCase(KEY_WOCategory)) {
                            // A Title or Number that appears before the first SubTotal has no
                            // object to fill and is skipped.
                            if(curStackCount != null) {
                                curStackCount.setOrderType(curText);
                            }
                        } else if (tagname.equalsIgnoreCase(KEY_WOCatCount)) {
                            if(curStackCount != null) {
                                curStackCount.setOrderCount(curText);
                            }
                        }
                        break;

                    default:
                        break;
                }

                eventType = xpp.next();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return stackCounts;
    }
}
