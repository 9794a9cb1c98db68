/*
 * Base for statistics services whose rows are keyed by year, month, date and hour.
 * fillUpNonExistentTime turns a sparse, time-ordered query result into one row per period step
 * from start to end. Steps with no data get blank rows built by the subclass's newInstance.
 */
package com.seldavex.pdf.sd.statistics;

import com.seldavex.pdf.sd.statistics.common.HourlyStatistics;
import com.seldavex.pdf.sd.statistics.common.StatisticsPeriodUnit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public abstract class HourlyStatisticsService<T extends HourlyStatistics<T>> extends StatisticsService
{
    /**
     * Must return a new blank row on every call, because each gap gets its own object in the
     * result.
     */
    abstract T newInstance();

    /**
     * Example, HOURLY from 10:00 to 14:00 with one stored row at 12:00: 10:00 blank, 11:00 blank,
     * the 12:00 row, 13:00 blank. The input must be in time order, with start and timestamps on
     * unit boundaries, so that the cursor meets each timestamp exactly.
     */
    protected List<T> fillUpNonExistentTime(Date startDate, Date endDate, StatisticsPeriodUnit periodUnit, List<T> list)
    {
        List<T> results = new ArrayList<>();

        Calendar current = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();

        current.setTime(startDate);
        endCalendar.setTime(endDate);

        // Both steps share and advance the same cursor, so the tail fill starts one step after the
        // last stored row.
        fillUpFromStartToLastStatistics(periodUnit, list, current, results);
        fillUp(periodUnit, current, endCalendar, results);

        return results;
    }

    private void fillUp(StatisticsPeriodUnit periodUnit, Calendar current, Calendar endCalendar, List<T> results)
    {
        // The end is exclusive: a step equal to endCalendar is not added.
        while (current.compareTo(endCalendar) < 0) {
            T empty = buildEmptyStatistics(periodUnit, current);
            results.add(empty);
            current.add(periodUnit.getCalendarField(), 1);
        }
    }

    private void fillUpFromStartToLastStatistics(StatisticsPeriodUnit periodUnit, List<T> list,
            Calendar current, List<T> results)
    {
        for (T t : list) {
            Calendar calendar = Calendar.getInstance();
            t.time();
            calendar.setTime(t.getTimestamp());
            fillUp(periodUnit, current, calendar, results);

            results.add(t);
            // Steps past the stored row so it is not added a second time as a blank.
            current.add(periodUnit.getCalendarField(), 1);
        }
    }

    private T buildEmptyStatistics(StatisticsPeriodUnit periodUnit, Calendar current)
    {
        T empty = newInstance();
        // cases fall through so a finer unit also fills every coarser field
        switch (periodUnit) {
            case HOURLY: {
                empty.hour(current.get(Calendar.HOUR_OF_DAY));
            }
            case DAILY: {
                empty.date(current.get(Calendar.DAY_OF_MONTH));
            }
            case MONTHLY: {
                // Calendar.MONTH counts from 0, so January is stored as 1.
                empty.month(current.get(Calendar.MONTH) + 1);
            }
            case YEARLY: {
                empty.year(current.get(Calendar.YEAR));
                break;
            }
        }
        return empty;
    }
}
