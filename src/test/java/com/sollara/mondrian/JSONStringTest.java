package com.sollara.mondrian;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;

public class JSONStringTest {
  @Test
  public void writesValuesAsJson() {
    JSONString object = JSONString.newObject()
        .set("text", "a \"q\" \\ \n\u0001")
        .set("replaced", 1)
        .setNotNull("absent", null)
        .set("nested", JSONString.newArray().add(true).add(null).add(new JSONString("null")))
        .set("day", new GregorianCalendar(2024, 0, 5).getTime())
        .set("time", new GregorianCalendar(2024, 0, 5, 13, 30, 15).getTime())
        .set("numbers", new JSONString(Arrays.asList(JSONString.newArray().add(1.5).add(Double.NaN).add(Double.POSITIVE_INFINITY))))
        .set("replaced", "two");
    assertEquals("{\"text\":\"a \\\"q\\\" \\\\ \\n\\u0001\",\"replaced\":\"two\",\"nested\":[true,null,null],"
        + "\"day\":\"2024-01-05\",\"time\":\"2024-01-05 13:30:15\",\"numbers\":[[1.5,null,null]]}", object.toString());
  }
}
