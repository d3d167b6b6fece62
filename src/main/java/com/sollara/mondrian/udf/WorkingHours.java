/*
 * Parses a working-hours range such as "9-17" or "9:30AM - 5PM" into fractional start and end
 * hours of the day, with a null string meaning 9 to 17.
 */
package com.sollara.mondrian.udf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorkingHours {
  double startHour;
  double endHour;

  static Pattern TIME = Pattern.compile("\\A(\\d{1,2})(:(\\d{2}))?(AM|PM)?\\z", Pattern.CASE_INSENSITIVE);
  static Pattern WORK_DAY_HOURS = Pattern.compile("\\A((\\w|:)+)\\s*-\\s*((\\w|:)+)\\z", Pattern.CASE_INSENSITIVE);

  public WorkingHours(String workingHoursString) {
    parse(workingHoursString == null ? "9-17" : workingHoursString);
  }

  public double getHoursPerDay() {
    // An end not after the start, such as "22-6", counts as 0 hours.
    if (endHour > startHour) {
      return endHour - startHour;
    }
    return 0;
  }

  public double getStartHour() {
    return startHour;
  }

  public double getEndHour() {
    return endHour;
  }

  private void parse(String workingHoursString) {
    Matcher m = WORK_DAY_HOURS.matcher(workingHoursString);
    if (m.matches()) {
      startHour = parseTime(m.group(1));
      endHour = parseTime(m.group(3));
    }
    else {
      // Text that is not a range gives 0 to 0.
      startHour = 0;
      endHour = 0;
    }
  }

  private double parseTime(String timeString) {
    int hour = 0;
    int minute = 0;
    Matcher m = TIME.matcher(timeString);
    if (m.matches()) {
      hour = Integer.parseInt(m.group(1));
      minute = m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;

      // 12AM becomes hour 0, 12PM stays 12, and 5PM becomes 17; without a suffix the hour is taken
      // as 24-hour.
      Boolean am = m.group(4) != null && m.group(4).equalsIgnoreCase("AM");
      Boolean pm = m.group(4) != null && m.group(4).equalsIgnoreCase("PM");

      if (am) {
        if (hour == 12) {
          hour = 0;
        }
      } else if (pm) {
        if (hour != 12) {
          hour = hour + 12;
        }
      }
    }
    // Minutes become a fraction, so "9:30" gives 9.5; a part that does not match gives 0.
    return hour + minute / 60.0;
  }
}
