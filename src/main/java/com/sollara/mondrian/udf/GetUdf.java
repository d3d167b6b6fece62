/*
 * Exposes the parent's property lookup unchanged under the MDX function name get.
 */
package com.sollara.mondrian.udf;

public class GetUdf extends GetPropertyUdf {
    public GetUdf() { }

    public String getName() {
        return "get";
    }
}
