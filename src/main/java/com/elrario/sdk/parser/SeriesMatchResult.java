/*
 * Marker subtype of IMatchResult with no members, implemented by TvSeriesMatch.
 */
package com.elrario.sdk.parser;

public interface SeriesMatchResult extends IMatchResult {

}
