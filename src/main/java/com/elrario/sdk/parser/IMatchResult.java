/*
 * Shared type that lets MatchProvider hold any result and ask its EMatchType.
 */
package com.elrario.sdk.parser;

public interface IMatchResult
{
	public EMatchType getType();
}
