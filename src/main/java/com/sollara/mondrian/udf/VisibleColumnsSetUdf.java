/*
 * Returns the VisibleColumns named set through the inherited function.
 */
package com.sollara.mondrian.udf;

public class VisibleColumnsSetUdf extends VisibleRowsSetUdf {
  @Override
  String getSetName() {
    return "VisibleColumns";
  }
  
}
