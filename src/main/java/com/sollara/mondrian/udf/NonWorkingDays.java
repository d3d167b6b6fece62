/*
 * Parses a text list of non-working days in the constructor into weekday numbers
 * (Calendar.DAY_OF_WEEK values) and extra dates. Tokens are split on commas or spaces: digit
 * tokens name weekdays, and other tokens are parsed as dates by DateUtils. Extra dates that fall
 * on a non-working weekday are then removed and the rest sorted. If all seven weekdays are listed,
 * both lists become null and all() returns true. parseWithCache reuses instances through a
 * caller-owned map.
 */
package com.sollara.mondrian.udf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class NonWorkingDays {
    /**
     * Distinct DAY_OF_WEEK values; null when all seven days are non-working.
     */
    ArrayList<Integer> nonWorkingWeekdays = new ArrayList<>();
    /**
     * Distinct extra dates, none on a non-working weekday, sorted ascending; null together with
     * the weekday list.
     */
    ArrayList<Date> additionalNonWorkingDays = new ArrayList<>();

    public NonWorkingDays(String nonWorkingDaysString) {
        // A null string means digits 6 and 7, which the weekday mapping turns into Saturday and
        // Sunday.
        parse(nonWorkingDaysString == null ? "67" : nonWorkingDaysString);
    }

    public ArrayList<Integer> getNonWorkingWeekdays() {
        return nonWorkingWeekdays;
    }

    public ArrayList<Date> getAdditionalNonWorkingDays() {
        return additionalNonWorkingDays;
    }

    /**
     * True when every weekday is non-working; both getters then return null.
     */
    public boolean all() {
        return nonWorkingWeekdays == null;
    }

    private void parse(String nonWorkingDaysString) {
        Calendar calendar = Calendar.getInstance();

        // Each character of a digit token counts on its own, so "67", "6,7" and "6 7" are
        // equivalent.
        final String[] nonWorkingDays = nonWorkingDaysString.split(",| ");
        for (String nonWorkingDay: nonWorkingDays) {
            if (nonWorkingDay.matches("\\d+")) {
                // Digits are ISO weekdays (1 = Monday, 7 = Sunday),
                // mapped to Calendar.DAY_OF_WEEK values.
                for (char dayChar: nonWorkingDay.toCharArray()) {
                    // For example, '1' gives 1 % 7 + 1 = 2 (Calendar.MONDAY) and '7' gives 0 + 1 =
                    // 1 (Calendar.SUNDAY); '0' also maps to Sunday, '8' to Monday and '9' to
                    // Tuesday.
                    int weekday = (dayChar-'0') % 7 + 1;
                    if (!nonWorkingWeekdays.contains(weekday)) {
                        nonWorkingWeekdays.add(weekday);
                    }
                }
            } else {
                // Tokens that DateUtils returns null for are ignored; the duplicate check uses
                // Date.equals, so only identical instants are merged.
                Date parsedDate = DateUtils.parseDate(nonWorkingDay);
                if (parsedDate != null) {
                    if (!additionalNonWorkingDays.contains(parsedDate)) {
                        additionalNonWorkingDays.add(parsedDate);
                    }
                }
            }
        }

        // The list holds distinct values 1 to 7, so its size reaches 7 only when every day
        // appears, as in "1234567" or "0123456".
        if (nonWorkingWeekdays.size() >= 7) { // all days are non-working
            this.nonWorkingWeekdays = null;
            this.additionalNonWorkingDays = null;
        } else if (additionalNonWorkingDays.size() > 0) {
            // Iterating backwards keeps indexes not yet visited valid after a removal; the weekday
            // is taken in the default time zone of Calendar.getInstance().
            for (int i = additionalNonWorkingDays.size() - 1; i >= 0; --i) {

                calendar.setTime(additionalNonWorkingDays.get(i));

                if (nonWorkingWeekdays.contains(calendar.get(Calendar.DAY_OF_WEEK))) {
                    additionalNonWorkingDays.remove(i);
                }
            }

            Collections.sort(additionalNonWorkingDays, new Comparator<Date>() {
                public int compare(final Date d1, final Date d2) {
                    return d1.compareTo(d2);
                }
            });
        }

    }

    /**
     * Returns the cached instance for the exact string, or parses one and stores it on a miss. A
     * null string works only if the map accepts null keys. Instances are shared, so callers must
     * not change the returned lists.
     */
    public static NonWorkingDays parseWithCache(String nonWorkingDaysString, Map<String, NonWorkingDays> nonWorkingDaysCache) {
        NonWorkingDays nonWorkingDays;
        if (nonWorkingDaysCache.containsKey(nonWorkingDaysString)) {
            nonWorkingDays = nonWorkingDaysCache.get(nonWorkingDaysString);
        } else {
            nonWorkingDays = new NonWorkingDays(nonWorkingDaysString);
            nonWorkingDaysCache.put(nonWorkingDaysString, nonWorkingDays);
        }

        return nonWorkingDays;
    }
}
