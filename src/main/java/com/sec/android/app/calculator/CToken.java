/*
 * Pairs a token kind with a double value; a token made with no arguments starts as EOS with value
 * 0.0, and both fields can be changed later through setters.
 */
package com.sec.android.app.calculator;

class CToken
{
	private token_type tokenId;
	private double tokenValue;
	
	CToken()
	{
		tokenId = token_type.EOS;
		tokenValue = 0.0;
	}
	
	CToken(token_type _tokenId, double _tokenValue)
	{
		tokenId = _tokenId;
		tokenValue = _tokenValue;
	}
	
	
	void setTokenType( token_type _tokenId)
	{
		tokenId = _tokenId;
	}
	
	
	void setTokenValue( double _tokenValue)
	{
		tokenValue = _tokenValue;
	}
	
	token_type getTokenType()
	{
		return tokenId;
	}
	
	double getTokenValue()
	{
		return tokenValue;
	}
	
	
}
