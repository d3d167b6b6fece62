/*
 * Returns the TotalColumns named set through the inherited function.
 */
package com.sollara.mondrian.udf;

public class TotalColumnsSetUdf extends VisibleRowsSetUdf {
  @Override
  String getSetName() {
    return "TotalColumns";
  }
  
}
