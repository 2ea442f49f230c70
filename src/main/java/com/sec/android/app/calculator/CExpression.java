/*
 * Parses, checks and evaluates a calculator expression typed as text using ×, ÷, √, ^, !, %, π, e
 * and the words sin, cos, tan, log, ln and abs. checkInputExp copies the input into
 * infixStringExp, and checkingExpression rejects malformed text with a SyntaxException carrying a
 * message resource and a Cursor position. When enter is true, getToken splits the text into
 * infixTokenExp and infix2postfix reorders those tokens into postfixTokenExp. evaluateExp then
 * runs the postfix array on a stack, sending binary operators to evaluateByToken and one-operand
 * functions to evaluateByTokenOne, several of whose results pass through setRounds (10 decimal
 * places). infixStringExp is only ever appended to, so a second checkInputExp call adds to the
 * earlier text, and evaluateExp needs a prior checkInputExp call with enter true that returned
 * true.
 */
package com.sec.android.app.calculator;

import java.math.BigDecimal;
import java.util.Stack;

class CExpression {
    /**
     * Series coefficients summed by lgamma, which divides the i-th one by x + i + 1, so their
     * order must match the loop.
     */
    static final double[] GAMMA = {
        57.15623566586292,
        -59.59796035547549,
        14.136097974741746,
        -0.4919138160976202,
        3.399464998481189e-05,
        4.652362892704858e-05,
        -9.837447530487956e-05,
        0.0001580887032249125,
        -0.00021026444172410488,
        0.00021743961811521265,
        -0.0001643181065367639,
        8.441822398385275e-05,
        -2.6190838401581408e-05,
        3.6899182659531625e-06,
    };

    /**
     * FACT[k] holds (8k)!, up to index 21. factorial picks FACT[n >> 3] and multiplies in at most
     * seven further factors, so every integer from 0 to 170 needs no more than seven
     * multiplications.
     */
    static final double[] FACT = {
            1.0,                          /*  0! */
            40320.0,                      /*  8! */
            2.0922789888E13,              /* 16! */
            6.204484017332394E23,         /* 24! */
            2.631308369336935E35,
            8.159152832478977E47,
            1.2413915592536073E61,
            7.109985878048635E74,
            1.2688693218588417E89,
            6.1234458376886085E103,
            7.156945704626381E118,
            1.8548264225739844E134,
            9.916779348709496E149,
            1.0299016745145628E166,
            1.974506857221074E182,
            6.689502913449127E198,
            3.856204823625804E215,
            3.659042881952549E232,
            5.5502938327393044E249,
            1.3113358856834524E267,
            4.7147236359920616E284,
            2.5260757449731984E302
    };

    /**
     * Shifts x by 5.2421875 into x0 and adds GAMMA[i]/(x+1+i) to a base near 1, stepping x up once
     * per coefficient. It then combines the log of that sum with x0's log, weighted by x0 −
     * 4.7421875, which is the original x plus 0.5. factorial treats exp of the result as x! for
     * non-integers and large x.
     */
    public static final double lgamma(double x) {
        double x0 = x + 5.2421875;
        double sum = 0.9999999999999971;

        for (int i = 0; i < GAMMA.length; i++) {
            x += 1.0;
            sum += GAMMA[i] / x;
        }
        return ((0.9189385332046728 + Math.log(sum))
                + ((x0 - 4.7421875) * Math.log(x0)) - x0);
    }

    /**
     * Negative input gives NaN. Integers above 170 and every non-integer go through
     * exp(lgamma(x)), and Math.exp returns Infinity once that exponent is too large. Integers from
     * 0 to 170 use the FACT table.
     */
    public static final double factorial(double x) {
        /*
         * Checking for special cases
         */
        if (x < 0)
            return Double.NaN;
        else if (x > 170) /* means that the number is infinity */
            return Math.exp(lgamma(x));
        else if (Math.floor(x) != x) /* if x is not an integer, but any double */
            return Math.exp(lgamma(x));
        else {
            int n = (int)x;
            double r = x;

            // n & 7 is n mod 8 and n >> 3 is n / 8. For n = 11, case 3 multiplies r = 11 by 10 and
            // then by 9 to get 990, and case 1 returns FACT[1] = 40320 × 990 = 39916800, which is
            // 11!.
            switch (n & 0x7) {
                case 0:
                    /* exact multiple of 8: referenced value as is */
                    return FACT[n>>3];
                /* use straightforward multiplication method */
                case 7: x -= 1.0; r *= x;
                case 6: x -= 1.0; r *= x;
                case 5: x -= 1.0; r *= x;
                case 4: x -= 1.0; r *= x;
                case 3: x -= 1.0; r *= x;
                case 2: x -= 1.0; r *= x;
                case 1:
                    /* use referenced values */
                	return FACT[n>>3]*r;
                default:
                    return Math.exp(lgamma(x));
            }
        }
    }

    /**
     * True when a / π is a whole number in double arithmetic, 0 included; the trig helpers then
     * return an exact 0 instead of a small rounding residue.
     */
    private static final boolean isPiMultiple(double a){
        double b = (a / Math.PI);
        return  (b==Math.floor(b));
    }

    public static final double abs(double a) {
        return Math.abs(a);
    }

    /**
     * Takes degrees. An angle of 0 short-circuits to 0, as does any other angle whose radian value
     * divided by π lands exactly on an integer.
     */
    public static final double sin(double a) {
        return (isPiMultiple(Math.toRadians(a))) ? 0 : Math.sin(Math.toRadians(a));
    }

    /**
     * Subtracts π/2 before the multiple-of-π test, so an angle such as 90 gives exactly 0 when
     * that subtraction cancels exactly.
     */
    public static final double cos(double a) {
        return (isPiMultiple(Math.toRadians(a) - (Math.PI / 2))) ? 0 : Math.cos(Math.toRadians(a));
    }

    /**
     * Angles with |a| mod 180 equal to 90, such as 90, 270 or −90, return positive Infinity from
     * 1/0.0 whatever their sign. Other exact multiples of π give 0, and everything else goes to
     * Math.tan in radians.
     */
    public static final double tan(double a) {
        return (Math.abs(a)%180.0==90.0) ? (+1)/0.0 : (isPiMultiple(Math.toRadians(a))) ? 0 : Math.tan(Math.toRadians(a));
    }

    /**
     * Turns a percent into a fraction: 50 gives 0.5.
     */
    public static final double persentage(double a) {
        return a/100.0;
    }

    /**
     * Position reported with each SyntaxException; checkingExpression and evaluateByTokenOne reset
     * it before their checks.
     */
    int Cursor;
    /**
     * Scratch value for numbers parsed by getToken; after evaluateExp it holds the final result.
     */
    private double value;
    /**
     * Expression text with spaces, commas and newlines removed; checkingExpression may append ')'
     * characters to close open brackets.
     */
    private StringBuilder infixStringExp;

    /**
     * Tokens in input order, and in postfix order in the next array. Both have 256 preallocated
     * slots, and infix2postfix and evaluateExp each read their array until they reach an EOS
     * token.
     */
    private CToken[] infixTokenExp;
    private CToken[] postfixTokenExp;

    /**
     * One SyntaxException reused for every error; set(...) fills in the message resource and the
     * position, and its result is thrown directly.
     */
    private SyntaxException exception;

    /**
     * Fills every slot of both token arrays with a new CToken, so a read past the tokens written
     * for an expression finds a preallocated token rather than null.
     */
    CExpression() {
        infixStringExp = new StringBuilder();
        infixTokenExp = new CToken[256]; // CToken Expression 저장할 크기
        postfixTokenExp = new CToken[256]; // CToken Expression 저장할 크기

        exception = new SyntaxException();
        Cursor = 0;
        value = 0.0;
        for (int i = 0; i < 256 ; i++) { //token 개수만큼 할당
            infixTokenExp[i] = new CToken();
            postfixTokenExp[i] = new CToken();
        }
    }

    /**
     * Applies a binary operator to two operands. Arithmetic goes through BigDecimal.valueOf, which
     * works from the shortest decimal text of each double, so 0.1 + 0.2 gives 0.3 rather than
     * 0.30000000000000004. An operator outside these cases yields −1.
     */
    private double evaluateByToken(CToken Op, CToken LeftToken, CToken RightToken) throws SyntaxException {
        double RightVal, LeftVal, rtnVal;

        LeftVal = LeftToken.getTokenValue();
        RightVal = RightToken.getTokenValue();

        BigDecimal a = BigDecimal.valueOf(LeftVal);
        BigDecimal b = BigDecimal.valueOf(RightVal);
        switch(Op.getTokenType()) {
            case MULTI :
                rtnVal = a.multiply(b).doubleValue();
                break;
            case DIVIDE :
                // Quotients keep 11 decimal places, rounded half-up: 1 ÷ 3 gives 0.33333333333. A
                // zero divisor throws ArithmeticException, which is not a SyntaxException, with
                // the message EventHandler.evaluate looks for (the JVM's BigDecimal says "/ by zero").
                if (b.signum() == 0)
                    throw new ArithmeticException("Division by zero");
                rtnVal = a.divide(b, 11, BigDecimal.ROUND_HALF_UP).doubleValue();
                break;
            case PLUS :
                rtnVal = a.add(b).doubleValue();
                break;
            case MINUS :
                rtnVal = a.subtract(b).doubleValue();
                break;

            // Powers stay in double arithmetic and follow Math.pow, which gives NaN for a negative
            // base with a fractional exponent.
            case SQUARE :
                rtnVal = Math.pow(LeftVal, RightVal);
                break;
            default :
                rtnVal = -1;
                break;
        }
        return rtnVal;
    }

    /**
     * Applies a one-operand function to the popped operand. The operand is first rounded to 10
     * decimal places, so an earlier 29.99999999999999 reaches sin as exactly 30.
     */
    private double evaluateByTokenOne(CToken Op, CToken LeftToken) throws SyntaxException {
        double LeftVal, rtnVal;

        LeftVal = setRounds(LeftToken.getTokenValue());

        // Every domain error raised below points at the end of the text, not at the function.
        Cursor = infixStringExp.length();
        switch(Op.getTokenType()){
            case SIN:
                // Trig results are rounded as well, so a raw value such as 0.49999999999999994
                // comes back as 0.5.
                rtnVal = setRounds(sin(LeftVal));
                break;
            case COS:
                rtnVal = setRounds(cos(LeftVal));
                break;
            case TAN:
                rtnVal = setRounds(tan(LeftVal));
                break;
            case LOG:
                // Zero and negatives are rejected, as log10 gives -Infinity or NaN for them.
                if(LeftVal<=0) {
                    throw exception.set(R.string.IDS_ERR_DOMAIN_ERROR,Cursor);
                }
                rtnVal = Math.log10(LeftVal);
                break;
            case ABS:
                rtnVal = abs(LeftVal);
                break;
            case LN:
                // Unlike the other cases, ln tests and uses the unrounded operand.
                if(LeftToken.getTokenValue() <= 0) {
                    throw exception.set(R.string.IDS_ERR_DOMAIN_ERROR, Cursor);
                }
                rtnVal = Math.log(LeftToken.getTokenValue());
                break;
            case ROOT:
                if(LeftVal < 0) {
                    throw exception.set(R.string.IDS_ERR_DOMAIN_ERROR, Cursor);
                }

                // The int round trip tests whether the rounded operand is whole. 2.5 truncates to
                // 2 and differs, so its root is rounded to 10 places; 4 passes, and Math.sqrt(4) =
                // 2 is returned as is. Operands above the int range also fail the test, because
                // the cast saturates.
                if(Double.parseDouble(String.valueOf((int)LeftVal)) != LeftVal)
                    rtnVal = setRounds(Math.sqrt(LeftToken.getTokenValue()));
                else
                    rtnVal = Math.sqrt(LeftToken.getTokenValue());

                break;
            case PERSENTAGE:
                rtnVal = persentage(LeftVal);
                break;
            case FACT:
                // Accepts the operand only when its Double.toString text ends in '0': 5.0 gives
                // "5.0" and goes to factorial, while 5.5 gives "5.5" and raises a domain error.
                String m1 = Double.toString(LeftVal);
                if(!m1.contains(".") || m1.charAt((m1.length() -1)) == '0') {
                    rtnVal = factorial(LeftVal);
                } else {
                    throw exception.set(R.string.IDS_ERR_DOMAIN_ERROR, Cursor);
                }
                break;
            case SIGN:
                // A SIGN token carries its multiplier, which getToken sets to −1, so this negates
                // the operand.
                rtnVal = LeftVal * Op.getTokenValue();
                break;
            default:
                rtnVal = -1;
                break;
        }
        return rtnVal;
    }

    /**
     * Default rounding keeps 10 digits after the decimal point.
     */
    private double setRounds(double val){
        return (setRounds(val, 10));
    }

    /**
     * Rounds half-up by editing the digit string of Double.toString(|val|). It removes the
     * mantissa's dot, cuts the digits at position round + (digits before the dot) after carrying,
     * puts the dot back and drops trailing zeros and a bare dot. It then restores any E exponent
     * and the sign and parses the text again. With round = 10, 3.14159265358979 becomes
     * 3.1415926536, and 1.23456789012345E20 becomes 1.2345678901E20.
     */
    private double setRounds(double val, int round){
        double result = abs(val);
        int exponent = 0;
        int dotBegin =0;
        String rounds = "";
        int startNum = round;

        // Double.toString uses plain notation for magnitudes from 10^-3 up to 10^7 and d.dddE±n
        // outside that range; the exponent text is kept in rounds and reattached unchanged.
        String s = Double.toString(result);
        StringBuffer buf = new StringBuffer(s);
        int epos = s.lastIndexOf('E'); // 지수

        if (epos != -1) {
            rounds = s.substring(epos + 1);
        }

        if(epos != -1){
            buf.setLength(epos);
        }

        int len = buf.length();

        // without a dot the position is the end of the mantissa
        dotBegin = len;
        for(int i = 0; i < len; i++){
            if(buf.charAt(i) == '.') {
                dotBegin = i;
                break;
            }
        }

        // exponent starts as the count of digits before the dot, so roundDigit indexes the
        // (round+1)-th digit after the dot.
        exponent += dotBegin;

        if (dotBegin < len) {
            buf.deleteCharAt(dotBegin);
            len--;
        }

        int roundDigit = startNum + exponent; //자릿수 (exponent이후 첫자리로부터 추출함)

        if(roundDigit < len)
        {
            // Carry example: 0.99999999999 has a '9' at the cut, so the run of nines turns to
            // zeros and the leading '0' becomes '1', giving 1. The branch that inserts '1' handles
            // digits that are all nines, moving the cut and the dot one place right.
            if(buf.charAt(roundDigit) >= '5'){

                int p = roundDigit - 1;
                while(p >= 0 && buf.charAt(p) == '9') {
                    buf.setCharAt(p, '0');
                    p--;
                }

                if(p >= 0) {
                    buf.setCharAt(p, (char)(buf.charAt(p) + 1));
                }
                else {
                    buf.insert(0, '1');
                    roundDigit++;
                    exponent++;
                }
            }
            // Cuts off everything from the deciding digit on.
            buf.setLength(roundDigit);
        }


        // In plain notation, zeros pad a short integer part and the dot goes back after exponent
        // digits; a larger exponent instead puts the dot after the first digit.
        if (exponent >= -5 && exponent <= 15){
            for(int i = len; i < exponent; i++) { // ex)00123.00
                buf.append('0'); // 지수이후로 format
            }


            for(int i = exponent; i <= 0; i++){
                buf.insert(0, '0');
            }
            buf.insert((exponent <= 0) ? 1 : exponent,'.');
        }
        else{
            exponent --;
            buf.insert(1, '.');
        }

        len = buf.length();

        // dotlen counts the digits after the dot; any beyond the tenth are set to '0' so that the
        // stripping below removes them.
        int dotlen = len - dotBegin - 1;

        if(dotlen > 10){
            dotlen = dotlen - 10;

            for(int i = 0; i < dotlen; i++){
                buf.setCharAt(dotBegin + 10 + i + 1, '0');
            }
        }

        int tail;
        // Strips trailing zeros and then a bare dot, so "0.3000000000" becomes "0.3" and
        // "30.0000000000" becomes "30".
        for( tail = (len - 1); (tail >= 0) && (buf.charAt(tail) == '0'); tail--) {
            buf.deleteCharAt(tail);
        }

        if(tail >= 0 && buf.charAt(tail) == '.') {
            buf.deleteCharAt(tail); // "." 삭제
        }

        if (rounds.length() > 0) {
            buf.append('E').append(rounds);
        }

        // The sign is added last because all the digit work was done on the absolute value.
        if (val < 0) {
            buf.insert(0, '-');
        }

        return Double.valueOf(buf.toString());
    }

    /**
     * A '+' or '-' at n counts as a sign when it starts the text or follows anything other than a
     * digit, ')', '!', '%' or '.': the '-' in 3×-2 is a sign, but the one in 5-2 is not.
     */
    private boolean isSign(Int n,int abs_num){
        return (n.data == 0 || (!Cmyfunc.isDigit(infixStringExp.charAt(n.data - 1))
                && infixStringExp.charAt(n.data - 1) != ')' && infixStringExp.charAt(n.data - 1) != '!'
                && infixStringExp.charAt(n.data - 1) != '%' && infixStringExp.charAt(n.data - 1) != '.'));
    }

    /**
     * Reads one token starting at n.data and moves n.data past it; n is a mutable holder, so the
     * caller's position advances too. The tests run in a fixed order: 'e' is checked before the
     * letter run, so a lone e becomes the constant rather than part of a function name.
     */
    private CToken getToken(Int n, int abs_num) {
        CToken t = new CToken();
        while(Cmyfunc.isSpace(infixStringExp.charAt(n.data))){
            n.data++;
        }
        char c = infixStringExp.charAt(n.data);

        if(c == 'e') {
            t.setTokenType(token_type.OPERAND);
            t.setTokenValue(2.71828182845905);
            n.data++;
        } else if(c == 'π') {
            t.setTokenType(token_type.OPERAND);
            // π is stored rounded to 10 places, as 3.1415926536.
            t.setTokenValue(setRounds(3.14159265358979));
            n.data++;
        } else if(c == '-') {
            // A sign '-' absorbs the digits and dots after it, so 3×-2 yields one operand, −2.
            // With no digits following, as in ×-(, it yields a SIGN token with multiplier −1
            // instead.
            if(isSign(n,abs_num)) {
                int tmp = n.data + 1;
                while (tmp < infixStringExp.length() && (Cmyfunc.isDigit(infixStringExp.charAt(tmp)) || infixStringExp.charAt(tmp) == '.')) {
                    tmp++;
                }
                String sub = (infixStringExp.substring(n.data + 1, tmp)).replaceAll(",", "");

                if(sub.equals("")) {
                    t.setTokenType(token_type.SIGN);
                    t.setTokenValue(-1);
                    n.data = tmp;
                }else {
                    if(sub.equals("e")) {
                        value = -2.71828182845905;
                    } else if(sub.equals("π")) {
                        value = -3.14159265358979;
                    } else {
                        value = (Double.valueOf(sub));
                        value *= -1;
                    }
                    t.setTokenType(token_type.OPERAND);
                    t.setTokenValue(value);
                    n.data = tmp;
                }
            }else {
                t.setTokenType(token_type.MINUS);
                n.data++;
            }
        } else if(c == '+') {
            if(isSign(n,abs_num)) {
                int tmp = n.data + 1;
                while (tmp < infixStringExp.length() && (Cmyfunc.isDigit(infixStringExp.charAt(tmp)) || infixStringExp.charAt(tmp) == '.')) {
                    tmp++;
                }
                // A sign '+' with no digits after it yields ENDMARKER, which
                // transInfixStringExp2TokenExp drops, so 3×+(2) reads as 3×(2); with digits, 3×+2
                // yields the operand 2.
                if(tmp == n.data + 1) {
                    t.setTokenType(token_type.ENDMARKER);
                    n.data++;
                } else {
                    String sub = (infixStringExp.substring(n.data + 1, tmp)).replaceAll(",", "");
                    if(sub.equals("")) {
                        t.setTokenType(token_type.SIGN);
                        t.setTokenValue(-1);
                        n.data = tmp;
                    }else {
                        if(sub.equals("e")) {
                            value = 2.71828182845905;
                        } else if(sub.equals("π")) {
                            value = 3.14159265358979;
                        } else {
                            value = (Double.valueOf(sub));
                        }
                        t.setTokenType(token_type.OPERAND);
                        t.setTokenValue(value);
                        n.data = tmp;
                    }
                }
            }else {
                t.setTokenType(token_type.PLUS);
                n.data++;
            }
        } else if(Cmyfunc.isChar(c)) {
            // Reads the whole letter run to name the function, then moves n.data three places, or
            // two for ln. An unknown word puts n.data back and leaves the token type as the new
            // CToken had it.
            int tmp = n.data + 1;
            while (tmp < infixStringExp.length() && Cmyfunc.isChar(infixStringExp.charAt(tmp))) {
                tmp++;
            }
            String sub = (infixStringExp.substring(n.data, tmp)).replaceAll(",", "");

            n.data = n.data + 3;

            if (sub.equals("sin")) {
                t.setTokenType(token_type.SIN);
            } else if (sub.equals("cos")) {
                t.setTokenType(token_type.COS);
            } else if (sub.equals("tan")) {
                t.setTokenType(token_type.TAN);
            } else if (sub.equals("log")) {
                t.setTokenType(token_type.LOG);
            } else if (sub.equals("abs")) {
                t.setTokenType(token_type.ABS);
            } else if (sub.equals("ln")) {
                t.setTokenType(token_type.LN);
                n.data-- ;
            } else {
                n.data = n.data - 3;
            }
        } else if(c == ')') {
            t.setTokenType(token_type.RPARAM);
            n.data++;
        } else if(c == '(') {
            t.setTokenType(token_type.LPARAM);
            n.data++;
        } else if(!Cmyfunc.isToken(c)) {
            // A number runs over digits, dots, commas, 'E' and a '-' directly after 'E', so
            // 1,234.5 gives 1234.5 and 1.5E-3 gives 0.0015.
            int tmp = n.data + 1;
            while (tmp < infixStringExp.length() && (Cmyfunc.isDigit(infixStringExp.charAt(tmp)) || infixStringExp.charAt(tmp) == '.'
                    || infixStringExp.charAt(tmp) == 'E' || infixStringExp.charAt(tmp) == ',' || (infixStringExp.charAt(tmp) == '-'
                    && (infixStringExp.charAt(tmp - 1) == 'E')))) {
                tmp++;
            }
            String sub = (infixStringExp.substring(n.data, tmp)).replaceAll(",", "");
            value = (Double.valueOf(sub));
            t.setTokenType(token_type.OPERAND);
            t.setTokenValue(value);
            n.data = tmp;
        } else {
            // Each remaining operator character maps to one token and moves the position by one.
            switch (c) {
                case '\0':
                    t.setTokenType(token_type.EOS);
                    break;
                case '+':
                    t.setTokenType(token_type.PLUS);
                    break;
                case '-':
                    t.setTokenType(token_type.MINUS);
                    break;
                case '^':
                    t.setTokenType(token_type.SQUARE);
                    break;
                case '!':
                    t.setTokenType(token_type.FACT);
                    break;
                case '×':
                    t.setTokenType(token_type.MULTI);
                    break;
                case '÷':
                    t.setTokenType(token_type.DIVIDE);
                    break;
                case '√':
                    t.setTokenType(token_type.ROOT);
                    break;
                case '%':
                    t.setTokenType(token_type.PERSENTAGE);
                    break;
                default :
                    break;
            }
            n.data ++;
        }
        return t;
    }


    /**
     * Scans the text once, tracking rear, the last significant character, together with per-number
     * counters: at most 15 digits, one dot and at most 10 digits after it. Most problems set a
     * flag and stop the scan, and the flags are reported afterwards in a fixed priority regardless
     * of where they occurred. Unclosed '(' are closed by appending ')', but only after the earlier
     * checks pass.
     */
    private void checkingExpression(boolean enter) throws SyntaxException {

        String s = infixStringExp.toString();
        char rear = 0;
        int param_num = 0;
        int numMax = 0;
        int comMax = 0;
        int dot_num = 0;
        int opMax = 0;

        int opCount = 0;
        boolean misplacedFactorial = false;
        boolean closeAfterDivide = false;
        boolean syntaxError = false;
        boolean tooManyDigits = false;
        boolean tooManyDecimals = false;
        boolean missingOperator = false;
        boolean misplacedOperator = false;
        boolean squareOfNonNumber = false;
        boolean powerOfNonNumber = false;
        boolean incompleteExpression = false;
        boolean comflag = false;
        boolean numflag = false;
        // Errors default to the end of the text; later branches move Cursor to the offending
        // character.
        Cursor = s.length();
        for (int i = 0; i < s.length(); i++) {
            if ((Cmyfunc.isCharSet(s.charAt(i))) == false) {
                syntaxError = true;
                break;
            }
            if ((Cmyfunc.isDigit(s.charAt(i))) || (s.charAt(i) == '.')) {
                if ((i == s.length() - 1) && (s.charAt(i) == 'E')) {
                    throw exception.set(R.string.IDS_ERR_SYNTAX_ERROR, i);
                }
                numMax++;
                numflag = true;
                // The 16th digit of one number stops the scan. A dot is counted here and taken
                // back just below, so 123.4 counts four digits.
                if (numMax > 15 && s.charAt(i) != '.') {
                    tooManyDigits = true;
                    break;
                }
                if (s.charAt(i) == '.') {
                    numMax--;
                    dot_num++;
                    if (dot_num > 1 || (s.equals("."))) {
                        syntaxError = true;
                        break;
                    }
                }
                // comflag turns on at the first character after a dot and counts every following
                // number character, so 1.12345678901, with 11 decimals, fails at its last digit.
                if (((rear) == '.')) {
                    comflag = true;
                    if ((s.charAt(i) == 'e') || (s.charAt(i) == 'π')) {
                        syntaxError = true;
                        break;
                    }
                }
                // An 'e' right after a digit, as in 2e, needs an explicit operator.
                if (s.charAt(i) == 'e') {
                    if (Cmyfunc.isDigit(rear)) {
                        syntaxError = true;
                        break;
                    }
                    comflag = false;
                    comMax = 0;
                }

                // An exponent 'E' must follow a plain digit; the decimals counter restarts after
                // it.
                if (s.charAt(i) == 'E') {
                    if(!Cmyfunc.isOnlyDigit(rear)) {
                        throw exception.set(R.string.IDS_ERR_SYNTAX_ERROR, i - 1);
                    }
                    comflag = false;
                    comMax = 0;
                }

                // A digit directly after e, !, % or π, as in 5!3, lacks an operator.
                if ((Cmyfunc.isDigit(s.charAt(i)))
                        && ((rear == 'e') || (rear == '!') || (rear == '%') || (rear == 'π'))) {
                    missingOperator = true;
                    break;
                }

                rear = s.charAt(i);
                if (comflag == true) {
                    comMax++;
                }
                if (comMax > 10) {
                    tooManyDecimals = true;
                    break;
                }

            } else
            {
                // Any non-number character ends the current number, so its counters restart.
                dot_num = 0;
                comflag = false;
                numMax = 0;
                comMax = 0;
                if (s.charAt(i) == '(') {
                    param_num++;
                    // 2(3) and )( lack an operator; a dot right before '(' gets its own message.
                    if ((Cmyfunc.isDigit(rear)) || (rear == ')') || (rear == '!')) {
                        missingOperator = true;
                        break;
                    }
                    if (rear == '.') {
                        throw exception.set(R.string.IDS_ERR_LEADING_ZERO, i);
                    }
                }
                else if (s.charAt(i) == ')') {
                    comflag = false;
                    param_num--;
                    if ((Cmyfunc.isDigit(rear)) || (rear == '!') || (rear == '%') || (rear == ')') || (rear == '.')) {
                        // a valid ')' leaves rear unchanged
                        continue;
                    } else if ((rear == '(') || (Cmyfunc.isOprator(rear))) {
                        misplacedOperator = true;
                        break;
                    } else if(rear == '÷') {
                        closeAfterDivide = true;
                        break;
                    } else {
                        syntaxError = true;
                        break;
                    }

                } else if (s.charAt(i) == '-') {
                    comflag = false;
                    comMax = 0;

                    opMax++;
                    opCount = i;

                    // A minus right after √ or √( would take the root of a negative number and is
                    // reported at once as a domain error.
                    if ((i > 0 && rear == '√') || (i > 1 && rear == '(' && s.charAt(i-2) == '√')) {
                        throw exception.set(R.string.IDS_ERR_DOMAIN_ERROR, Cursor);
                    }

                    // While typing (enter false), a minus right after log or log( is rejected. In
                    // log(- at i = 4, the search from i − 4 = 0 finds log at 0 with rear '('. In
                    // log- at i = 3, it finds log at i − 3 with rear 'g'.
                    if (!enter && s.contains("log")) {
                        int s_num = 0;
                        if(i-3>0) {
                            s_num= i-4;
                        }
                        int log = s.indexOf("log", s_num);
                        if ((rear == '(' && log == i - 4)
                                || (rear == 'g' && log == i - 3)) {
                            throw exception.set(R.string.IDS_ERR_DOMAIN_ERROR, Cursor);
                        }
                    }

                } else if (Cmyfunc.isChar(s.charAt(i))) {
                    // A function name must be one of six words. The scan jumps to the name's last
                    // letter, so rear becomes that letter ('g' for log), and the name counts as
                    // one operator.
                    int tmp = i;
                    while(tmp < s.length() && Cmyfunc.isChar(s.charAt(tmp))) {
                        tmp++;
                    }

                    String sub = s.substring(i, tmp);
                    if(!sub.equals("sin") && !sub.equals("cos") && !sub.equals("tan")
                            && !sub.equals("log") && !sub.equals("ln") && !sub.equals("abs")) {
                        throw exception.set(R.string.IDS_ERR_SYNTAX_ERROR, i);
                    }
                    comflag = false;
                    opMax++;
                    comMax = 0;
                    i += sub.length() -1 ;
                    opCount = i;

                } else if (Cmyfunc.isToken(s.charAt(i))) {
                    comflag = false;
                    // An operator right after 'E', as in 2E+, leaves the exponent empty.
                    if (rear == 'E') {
                        throw exception.set(R.string.IDS_ERR_SYNTAX_ERROR, i-1);
                    }
                    else if ((rear == '.') && (!Cmyfunc.isOpByTwo(s.charAt(i)))) {
                        throw exception.set(R.string.IDS_ERR_SYNTAX_ERROR, i-1);
                    }
                    else if (s.charAt(i) == '^') {
                        // A '^' after a digit is accepted at once; continue skips both the
                        // operator checks and the operator count.
                        if (Cmyfunc.isDigit(rear)) {
                            rear = s.charAt(i);
                            continue;
                        }
                        else if(rear ==0){
                            throw exception.set(R.string.IDS_ERR_SYNTAX_ERROR, i-1);
                        }
                        else if(rear != 'e'
                                && !Cmyfunc.isDigit(rear)
                                && (infixStringExp.length() <= (i+1) || s.charAt(i+1) =='(')) {
                            if((i+2)>=s.length()){
                                powerOfNonNumber = true;
                            } else if(s.charAt((i+2)) == '2') {
                                squareOfNonNumber = true;
                            }
                        }
                    }
                    else if (s.charAt(i) =='!'
                            &&  (Cmyfunc.isOprator(rear) || rear== '(' || s.length()==1)) {
                        misplacedFactorial = true;
                        Cursor=(i-1);
                        break;
                    }
                    else if (s.charAt(i) == '%') {
                        // A '%' needs a digit, ')', π or dot before it and only an operator or ')'
                        // after it.
                        if (!Cmyfunc.isDigit(rear) && rear != ')' && rear != 'π' && rear != '.') {
                            throw exception.set(R.string.IDS_ERR_SYNTAX_ERROR, i-1);
                        }
                        else if((i+1) < s.length() && (!Cmyfunc.isOprator(s.charAt(i + 1))) && s.charAt(i + 1) != ')' ){
                            throw exception.set(R.string.IDS_ERR_SYNTAX_ERROR,i);
                        }
                    }
                    else if (s.charAt(i) == '√') {
                        // 2√9 and )√ lack an operator before the root.
                        if ((rear == ')') || Cmyfunc.isDigit(rear)) {
                            missingOperator = true;
                            Cursor = i -1;
                            break;
                        }
                    }
                    if (s.charAt(i) != '!') {
                        numMax = 0;
                        Cursor = i;
                    }
                    if (((Cmyfunc.isOprator(s.charAt(i))) == true)) {

                        // For binary operators, only + or − may follow '(', nothing may follow √
                        // or ^, and an operator after another operator or after a function letter
                        // other than e is misplaced.
                        switch (rear) {
                            case '(':
                                if (s.charAt(i) != '+' && s.charAt(i) != '-') {
                                    Cursor = i - 1;
                                    misplacedOperator = true;
                                }
                                break;
                            case '√':
                            case '^':        // ^, √ 뒤에 연산자가 올 수 없음.
                                Cursor = i-1;
                                misplacedOperator = true;
                                break;
                            default:
                                if (Cmyfunc.isOprator(rear) || (Cmyfunc.isChar(rear) == true && rear != 'e')) {
                                    Cursor = i-1;
                                    misplacedOperator = true;
                                }
                                break;
                        }
                    }
                    comflag = false;
                    opMax++;
                    opCount = i;
                    comMax = 0;
                }
                rear = s.charAt(i);
            }
        }
        // Checked in priority order; a negative bracket count means the text has more ')' than
        // '('.
        if (syntaxError || param_num < 0) {
            throw exception.set(R.string.IDS_ERR_SYNTAX_ERROR,Cursor);
        }
        if (tooManyDigits) {
            throw exception.set(R.string.IDS_ERR_TOO_MANY_DIGITS,Cursor);
        }
        if (tooManyDecimals) {
            throw exception.set(R.string.IDS_ERR_INVALID_COMMA_INPUT,Cursor);
        }
        // More than 20 operators and functions in total; Cursor moves to the last one counted.
        if (opMax > 20) {
            Cursor = opCount;
            throw exception.set(R.string.IDS_ERR_OPERATOR_RANGE_OVER,Cursor);
        }

        if (misplacedFactorial) {
            throw exception.set(R.string.IDS_ERR_INVALID_FACTORIAL_INPUT,Cursor);
        }
        if(squareOfNonNumber) {
            throw exception.set(R.string.IDS_ERR_INVALID_FACTORIAL_INPUT,Cursor);
        }
        if(powerOfNonNumber) {
            throw exception.set(R.string.IDS_ERR_INVALID_FACTORIAL_INPUT,Cursor);
        }
        // Text with no number is a syntax error when opCount is still 0 and rear is not '('. This
        // also catches empty input before the checks below read its last character.
        if (!numflag) {
            if(opCount == 0 && rear !='('){
                throw exception.set(R.string.IDS_ERR_SYNTAX_ERROR,Cursor);
            }
        }
        if (misplacedOperator) {
            throw exception.set(R.string.IDS_ERR_SYNTAX_ERROR,Cursor);
        }

        // Open brackets are closed here, so (2+3 is evaluated as (2+3). s still holds the unclosed
        // text for the checks that follow.
        for (int clearparam = param_num; clearparam > 0; clearparam--) {
            infixStringExp.append(")");
        }
        if (missingOperator) {
            throw exception.set(R.string.IDS_ERR_SYNTAX_ERROR,Cursor);
        }

        // On enter, a trailing operator is a syntax error. While typing, a trailing operator or
        // '-' gives IDS_ERR_EXPRESSION_DELIMITER instead.
        if (enter == true) {
            if (Cmyfunc.isOprator(s.charAt(s.length() - 1)) == true) {
                throw exception.set(R.string.IDS_ERR_SYNTAX_ERROR,Cursor);
            }
        } else {
            if (incompleteExpression) {
                throw exception.set(R.string.IDS_ERR_EXPRESSION_DELIMITER,Cursor);
            } else {
                if ((Cmyfunc.isOprator(s.charAt(s.length() - 1)) == true) || (s.charAt(s.length() - 1) == '-')) {
                    throw exception.set(R.string.IDS_ERR_EXPRESSION_DELIMITER,Cursor);
                }
            }
        }
        if (closeAfterDivide) {
            throw exception.set(R.string.IDS_ERR_INVALID_FACTORIAL_INPUT,Cursor);
        }
    }


    /**
     * Converts infixTokenExp to postfix using an operator stack seeded with an EOS sentinel.
     * Operands go straight to output. ')' pops to output down to the matching '(' and drops both
     * brackets. Any other token first pops every stacked token whose in-stack priority isp is at
     * least its incoming priority icp.
     */
    private void infix2postfix() {
        int infix_n = 0;
        int postfix_n = 0;
        CToken t;
        CToken t1 = new CToken();
        Stack<CToken> tokenStack = new Stack<CToken>();

        // Both tables are indexed by token_type ordinal and differ only at index 0. That ordinal
        // enters with the top priority, 21, but sits on the stack with 0, so it is always pushed
        // and no incoming token pops it. Elsewhere the values match, so an equal-priority stacked
        // operator is popped first, giving left-to-right order: 8-3-2 becomes 8 3 - 2 -.
        int isp[] = { 0, 20, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18 ,
                17, 16, 16, 15, 15, 14, 13, 0 };
        int icp[] = { 21, 20, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18,
                17, 16, 16, 15, 15, 14, 13, 0 };

        t1.setTokenType(token_type.EOS);
        tokenStack.push(t1);              // push EOS into stack
        t = infixTokenExp[infix_n++];
        while (t.getTokenType() != token_type.EOS) {
            switch (t.getTokenType()) {
                case OPERAND:
                    postfixTokenExp[postfix_n++] = t;
                    break;
                case RPARAM:
                    t1 = tokenStack.pop();
                    while(t1.getTokenType() != token_type.LPARAM) {
                        postfixTokenExp[postfix_n++] = t1;
                        t1 = tokenStack.pop();
                    }
                    break;
                default:
                    // The popped token that fails the test is pushed back before t, so it stays on
                    // the stack.
                    t1 = tokenStack.pop();
                    while (isp[t1.getTokenType().ordinal()] >= icp[t.getTokenType().ordinal()]) {
                        postfixTokenExp[postfix_n++] = t1;
                        t1 = tokenStack.pop();
                    }
                    tokenStack.push(t1);
                    tokenStack.push(t);
                    break;
            }
            t = infixTokenExp[infix_n++];
        }
        // Flushes the remaining operators until the EOS sentinel comes off.
        while(!tokenStack.empty()) {
            t1 = tokenStack.pop();
            if (t1.getTokenType() == token_type.EOS) {
                break;
            }
            postfixTokenExp[postfix_n++] = t1;
        }
    }

    /**
     * Tokenizes all of infixStringExp into infixTokenExp from index 0, skipping ENDMARKER tokens.
     * More than 256 tokens would index past the array; checkInputExp turns the resulting exception
     * into false.
     */
    public void transInfixStringExp2TokenExp() {
        Int n = new Int();
        int loc;
        CToken t = new CToken();

        loc = 0;
        n.data = 0;
        int abs_num = 0;

        while(n.data < this.infixStringExp.length()){
            t = getToken(n,abs_num);

            // If a call leaves the position at 0 and Cmyfunc.getmOrigin() is non-empty, the
            // token's value is replaced by Double.valueOf(Cmyfunc.getmTrans()).
            if(n.data == 0 && Cmyfunc.getmOrigin().length() >0) {
                t.setTokenValue(Double.valueOf(Cmyfunc.getmTrans()));
            }
            if(t.getTokenType()!=token_type.ENDMARKER) {
                this.infixTokenExp[loc] = t;
                loc ++;
            }
        }
    }

    /**
     * Appends tmp to infixStringExp without spaces, commas or newlines, inserting '0' before a '-'
     * that starts the text or follows '(', so -5 becomes 0-5 and (-2) becomes (0-2). It then
     * validates, throwing SyntaxException on bad input. With enter true it also tokenizes and
     * converts to postfix, returning false if either step throws.
     */
    public boolean checkInputExp(StringBuilder tmp, boolean enter) throws SyntaxException {

        for(int i = 0; i<tmp.length(); i++) {
            if(tmp.charAt(i) != '\n') {
                if(tmp.charAt(i) != ' ') {
                    if (tmp.charAt(i) != ',') {
                        if (tmp.charAt(i) == '-' && (i == 0 || i != 0 && tmp.charAt(i - 1) == '(')) {
                            this.infixStringExp.append('0');
                        }
                        this.infixStringExp.append(tmp.charAt(i));

                    }
                }
            } else {
                this.infixStringExp.append("");
            }
        }

        checkingExpression(enter);

        if(enter == true) {
            try {
                this.transInfixStringExp2TokenExp();
                this.infix2postfix();
            } catch(Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Evaluates postfixTokenExp with an operand stack above an EOS sentinel: operands are pushed,
     * a one-operand function replaces the top value, and a binary operator combines the top two.
     * For 8 3 - 2 -, 8 − 3 = 5 and then 5 − 2 = 3, which is stored in value and returned as "3.0".
     * Domain errors surface as SyntaxException, and division by zero as ArithmeticException.
     */
    public String evaluateExp() throws SyntaxException {
        int n = 0;
        Stack<CToken> tokenStack = new Stack<CToken>();
        CToken t = new CToken();
        CToken t1 = new CToken();
        double val;

        t.setTokenType(token_type.EOS);
        tokenStack.push(t);

        t = this.postfixTokenExp[n];
        n++;
        while(t.getTokenType() != token_type.EOS) {
            CToken rightToken, leftToken;
            switch ( t.getTokenType() ) {
                case ABS:
                case PERSENTAGE:
                case SIN:
                case COS:
                case TAN:
                case LN:
                case LOG:
                case ROOT:
                case FACT:
                case SIGN:
                    t1 = tokenStack.pop();
                    val = evaluateByTokenOne(t, t1);
                    tokenStack.push(new CToken(token_type.OPERAND, val));
                    break;
                case OPERAND:
                    tokenStack.push(t);
                    break;
                default :
                    // The first pop is the right operand, which matters for −, ÷ and ^.
                    rightToken = tokenStack.pop();
                    leftToken = tokenStack.pop();
                    val = evaluateByToken(t, leftToken, rightToken);
                    tokenStack.push(new CToken(token_type.OPERAND, val));
                    break;
            }
            t = this.postfixTokenExp[n];
            n ++;
        }
        t1 = tokenStack.pop();
        this.value = t1.getTokenValue();
        return Double.toString(value);
    }
}
