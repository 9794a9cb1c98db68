/*
 * Names the three document usage counters; toString gives each one's column name, for example
 * OPEN_COUNT gives openCount.
 */
package com.seldavex.pdf.sd.statistics;

public enum CountType
{
    DOWN_COUNT("downCount"),
    OPEN_COUNT("openCount"),
    PRINT_COUNT("printCount");

    String columnName;

    CountType(String columnName)
    {
        this.columnName = columnName;
    }

    @Override
    public String toString()
    {
        return columnName;
    }
}
