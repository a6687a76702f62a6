/* An analytics record. TraceUtil reads only the record class's own fields, so this type declares none. */
package com.draviza.sdk.analytics.model;

public interface Trace {
}
