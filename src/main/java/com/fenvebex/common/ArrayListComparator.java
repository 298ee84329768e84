package com.fenvebex.common;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Orders a mixed list of SectionItem headers and message HashMaps. Anything it cannot order
 * compares as 0.
 */
public class ArrayListComparator implements Comparator<Object> {

    /**
     * Messages with status "new" sort first. A missing status throws, which is caught and treated
     * as equal.
     */
    public int CompareHashMap(HashMap<String, Object> o1, HashMap<String, Object> o2) {

        try {
            // Sort by Unreaded messages
            if (o1.get("status").toString().equals("new") && !o2.get("status").toString().equals("new"))
                return -1;
            if (!o1.get("status").toString().equals("new") && o2.get("status").toString().equals("new"))
                return 1;
        } catch (Exception ex) {
            com.fenvebex.common.CommonBase.DebugLog(null, ex);
        }

        return 0;
    }

    public int CompareSections(SectionItem o1, SectionItem o2) {
        return 0;
    }

    /**
     * A NEW section sorts after this message. For a TODAY section, the message sorts before it
     * when newmessagecount > 0 and after it otherwise.
     */
    public int CompareMixed(HashMap<String, Object> o1, SectionItem o2) {
        try {

            SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            curFormater.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Only validates the date; an unparseable date falls through to 0
            curFormater.parse(o1.get("message_at").toString());

            // If section new
            if (o2.SortOrder == SectionItem.ConverationsSections.NEW)
                return 1;

            if (o2.SortOrder == SectionItem.ConverationsSections.TODAY) {
                return Integer.parseInt(o1.get("newmessagecount").toString()) > 0 ? -1 : 1;
            }
        } catch (Exception ex) {
            com.fenvebex.common.CommonBase.DebugLog(null, ex);
        }

        return 0;
    }

    /**
     * This mirrors the other overload with the signs flipped, so swapping the arguments reverses
     * the result.
     */
    public int CompareMixed(SectionItem o1, HashMap<String, Object> o2) {
        try {
            SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            curFormater.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Only validates the date; an unparseable date falls through to 0
            curFormater.parse(o2.get("message_at").toString());

            // If section new
            if (o1.SortOrder == SectionItem.ConverationsSections.NEW) {
                return -1;
            }

            if (o1.SortOrder == SectionItem.ConverationsSections.TODAY)
                return Integer.parseInt(o2.get("newmessagecount").toString()) > 0 ? 1 : -1;
        } catch (Exception ex) {
            com.fenvebex.common.CommonBase.DebugLog(null, ex);
        }

        return 0;
    }

    @Override
    public int compare(Object left, Object right) {
        try {
            // Matching uses exact classes, so a HashMap subclass such as LinkedHashMap matches
            // nothing here and compares as 0.
            if (left.getClass() == SectionItem.class && right.getClass() == SectionItem.class)
                return CompareSections((SectionItem) left, (SectionItem) right);

            if (left.getClass() == HashMap.class && right.getClass() == HashMap.class)
                return CompareHashMap((HashMap<String, Object>) left, (HashMap<String, Object>) right);

            if (left.getClass() == SectionItem.class && right.getClass() == HashMap.class)
                return CompareMixed((SectionItem) left, (HashMap<String, Object>) right);
            if (left.getClass() == HashMap.class && right.getClass() == SectionItem.class)
                return CompareMixed((HashMap<String, Object>) left, (SectionItem) right);
        } catch (Exception ex) {
            com.fenvebex.common.CommonBase.DebugLog(null, ex);
        }

        return 0;
    }
}
