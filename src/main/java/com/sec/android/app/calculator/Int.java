package com.sec.android.app.calculator;

/**
 * A mutable int, through which the tokenizer hands on its scan position.
 */
class Int
{
	int data;
}
