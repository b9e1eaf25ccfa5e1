/*
 * Evaluates calculator expressions written as plain strings with ×, ÷, + and -, doing the
 * arithmetic in BigDecimal. evaluate rewrites the string step by step. First it replaces the
 * leftmost two-operand multiplicative match with its result until none is left, then it does the
 * same for additive matches. The binary helpers return plain decimal strings, so each result fits
 * back into the patterns for the next step. Callers use the zero-divisor check and the display
 * formatting separately.
 */
package app.calc.engine

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.regex.Pattern

object Arithmetic {
    fun evaluate(input: String): String {
        var expression = input

        // Multiplication and division first, then addition and subtraction.
        while (expression.contains("÷") || expression.contains("×")) {
            expression = reduceMultiplicative(expression) ?: break
        }

        // A lone signed number such as "-5" still contains a minus, but the pattern needs two
        // operands, so the reducer returns null and the loop stops.
        while (expression.contains("-") || expression.contains("+")) {
            expression = reduceAdditive(expression) ?: break
        }

        return expression
    }

    private fun reduceMultiplicative(input: String): String? {
        // A leading minus counts as part of the first operand, so in "5-2×3" the match is "-2×3"
        // and its product "-6" replaces it, giving "5-6".
        val pattern = Pattern.compile("[-]?[\\d]+\\.?[\\d]*[×÷][-]?[\\d]+\\.?[\\d]*")
        val matcher = pattern.matcher(input)
        if (!matcher.find()) return null

        val operation = matcher.group(0) ?: ""
        var result = ""
        val pos1 = matcher.start(0)
        val pos2 = matcher.end(0)
        if (operation.contains("×")) {
            val operands = operation.split("×")
            result = multiply2(operands[0], operands[1])
            if (pos1 > 0 || pos2 < input.length - 1) {
                /* Partial calculation - update reduction */
                val pre = input.substring(0, pos1)
                val post = input.substring(pos2)
                // A plus keeps the operands apart when the product has no minus and follows a
                // digit: "5-2×-3" matches "-2×-3", the product is "6", and the string becomes
                // "5+6" rather than "56".
                result = pre + (if (pre.lastOrNull()?.isDigit() == true && !result.startsWith("-")) "+" else "") + result + post
            }
        } else if (operation.contains("÷")) {
            val operands = operation.split("÷")
            result = divide2(operands[0], operands[1])
            if (pos1 > 0 || pos2 < input.length - 1) {
                /* Partial calculation - update reduction */
                val pre = input.substring(0, pos1)
                val post = input.substring(pos2)
                result = pre + (if (pre.lastOrNull()?.isDigit() == true && !result.startsWith("-")) "+" else "") + result + post
            }
        }
        return result
    }

    private fun reduceAdditive(input: String): String? {
        val pattern = Pattern.compile("[-]?[\\d]+\\.?[\\d]*[+-][-]?[\\d]+\\.?[\\d]*")
        val matcher = pattern.matcher(input)
        if (!matcher.find()) return null

        val operation = matcher.group(0) ?: ""
        var result = ""
        val pos1 = matcher.start(0)
        val pos2 = matcher.end(0)
        if (operation.contains("+")) {
            val operands = operation.split("+")
            result = add2(operands[0], operands[1])
            if (pos1 > 0 || pos2 < input.length - 1) {
                /* Partial calculation - update reduction */
                val pre = input.substring(0, pos1)
                val post = input.substring(pos2)
                result = pre + result + post
            }
        } else if (operation.contains("-")) {
            // Splitting at the last minus keeps a leading minus with the first operand: "-5-3"
            // gives "-5" and "3", so the result is "-8".
            val pos = operation.lastIndexOf("-")
            val start = operation.substring(0, pos)
            val end = operation.substring(pos + 1)
            result = subtract2(start, end)
            if (pos1 > 0 || pos2 < input.length - 1) {
                /* Partial calculation - update reduction */
                val pre = input.substring(0, pos1)
                val post = input.substring(pos2)
                result = pre + result + post
            }
        }
        return result
    }

    fun multiply2(d1: String, d2: String): String {
        val result = BigDecimal(d1).multiply(BigDecimal(d2))
        // stripTrailingZeros turns 10×10 into 1E+2, and toPlainString turns it back into "100",
        // since exponent notation would not match the reduction patterns.
        return result.stripTrailingZeros().toPlainString()
    }

    fun add2(d1: String, d2: String): String {
        val result = BigDecimal(d1).add(BigDecimal(d2))
        return result.stripTrailingZeros().toPlainString()
    }

    fun subtract2(d1: String, d2: String): String {
        val result = BigDecimal(d1).subtract(BigDecimal(d2))
        return result.stripTrailingZeros().toPlainString()
    }

    fun divide2(d1: String, d2: String): String {
        // Quotients keep eight decimal places, rounded half up, then lose trailing zeros: 2÷3
        // gives "0.66666667" and 1÷4 gives "0.25".
        val result = BigDecimal(d1).divide(BigDecimal(d2), 8, RoundingMode.HALF_UP)
        return result.stripTrailingZeros().toPlainString()
    }

    fun formatResult(input: String): String {
        if (input.length == 0) return ""

        var formattedInput = input

        if (input.contains(".")) {
            val split = input.split(".")
            // BigDecimal("-0") formats as "0", so the sign is put back by hand and "-0.5" stays
            // "-0.5". Kotlin's split keeps an empty trailing part, so "12." keeps its dot while
            // the user is typing.
            formattedInput = (if (split[0] == "-0") "-" else "") + groupDigits(split[0])
            formattedInput += "." + split[1]
        } else {
            formattedInput = groupDigits(formattedInput)
        }
        return formattedInput
    }

    fun groupDigits(number: String): String {
        if (number.length == 0) return number

        // The grouping and separator characters follow the default locale, and at most eight
        // fraction digits are shown.
        val pattern = DecimalFormat("#,###.########")
        return pattern.format(BigDecimal(number))
    }

    fun hasDivisionByZero(input: String): Boolean {
        // The lookahead rejects divisors that go on with a nonzero digit or a decimal part: "5÷0"
        // and "5÷0." match, but "5÷0.5" does not.
        val pattern = Pattern.compile("[-]?[\\d]+\\.?[\\d]*[÷][-]?[0]+\\.?[0]*(?![\\d.])")
        val matcher = pattern.matcher(input)
        return matcher.find()
    }
}
