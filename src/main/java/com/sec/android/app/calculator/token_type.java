package com.sec.android.app.calculator;

/**
 * Token kinds. CExpression.infix2postfix ranks them through isp/icp by ordinal, so the order is
 * fixed: the parentheses, the one-operand tokens, '^', '×' '÷', '+' '−', then the markers.
 */
enum token_type
{
	LPARAM, RPARAM,
	ABS, PERSENTAGE, SIN, COS, TAN, LN, LOG, ROOT, FACT, SIGN,
	SQUARE,
	MULTI, DIVIDE,
	PLUS, MINUS,
	OPERAND, ENDMARKER, EOS
}
