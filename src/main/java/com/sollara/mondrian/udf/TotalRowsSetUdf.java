/*
 * Returns the TotalRows named set through the inherited function.
 */
package com.sollara.mondrian.udf;

public class TotalRowsSetUdf extends VisibleRowsSetUdf {
  @Override
  String getSetName() {
    return "TotalRows";
  }
  
}
