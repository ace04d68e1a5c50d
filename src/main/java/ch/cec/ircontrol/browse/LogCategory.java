/*
 * Names the areas a log message belongs to, each with a display label and an integer code.
 * fromCode turns a code back into a category, and valuesSortedByLabel returns a copy ordered by
 * label.
 */
package ch.cec.ircontrol.browse;

import java.util.Arrays;
import java.util.Comparator;

public enum LogCategory
{
    NETWORK("Network", 1),
    GATEWAYCOMM("Gateway Communication", 2),
    FILESYSTEM("File System", 3),
    ACTION("Action", 4),
    CONFIGURATION("Configuration", 5),
    RENDERING("Page Rendering", 6),
    EVENT("Event Manager", 7),
    UI("User Interface", 8),
    WIDGET("Layout Control", 9),
    APPLICATION("IRControl Application", 10),
    REMOTEVIEW("Removeview", 11),
    SCHEDULEMANAGER("Schedule Manager", 12),
    THREADPOOL("Thread Pool", 13),
    CORE("IRControl Core", 14),
    OTHER("Other", 0);

    String label;
    int code;

    LogCategory(String label, int code)
    {
        this.label = label;
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public String getLabel()
    {
        return label;
    }

    /**
     * A linear scan over the constants; any code without a match, such as 99, returns OTHER, whose
     * own code is 0.
     */
    public static LogCategory fromCode(int code)
    {
        for (LogCategory item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return LogCategory.OTHER;
    }

    /**
     * values() returns a new array on each call, so sorting it leaves declaration order intact.
     * String.compareTo orders by character value, which puts "Action" before "Event Manager".
     */
    public static LogCategory[] valuesSortedByLabel()
    {
        LogCategory[] result = values();
        Arrays.sort(result, new Comparator<LogCategory>() {
            @Override
            public int compare(LogCategory logCategory, LogCategory other)
            {
                return logCategory.getLabel().compareTo(other.getLabel());
            }
        });
        return result;
    }
}
