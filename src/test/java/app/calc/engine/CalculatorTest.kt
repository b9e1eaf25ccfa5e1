/*
 * Drives Calculator through key presses and checks its evaluated and displayed text.
 */
package app.calc.engine

import org.junit.Assert.assertEquals
import org.junit.Test

class CalculatorTest {
    /**
     * Each character is one key. Digits and '.' map to their own inputs; anything else, including
     * a leading '-', goes to inputOperator.
     */
    private fun type(keys: String): Calculator {
        val calculator = Calculator()
        for (key in keys) {
            when (key) {
                in '0'..'9' -> calculator.inputDigit(key.toString())
                '.' -> calculator.inputDecimal()
                else -> calculator.inputOperator(key.toString())
            }
        }
        return calculator
    }

    @Test
    fun precedenceAndLeftToRightOrder() {
        // 12+3×4 gives 24, so × binds first; 8÷4×2 gives 4, so operators of equal rank go left to
        // right.
        assertEquals("24", type("12+3×4").buildExpression())
        assertEquals("4", type("8÷4×2").buildExpression())
        assertEquals("-5", type("-3-2").buildExpression())
        assertEquals("2", type("2-3×0").buildExpression())
        assertEquals("3", type("3-0÷7").buildExpression())
    }

    @Test
    fun divisionByZeroGivesEmptyResultAndDivisionRounds() {
        // Division by zero empties the whole result, even when a term follows it.
        assertEquals("", type("5÷0").buildExpression())
        assertEquals("", type("1÷0+2").buildExpression())
        assertEquals("3", type("1÷0.5+1").buildExpression())
        // 2÷3 comes out rounded to eight decimals: 0.66666667.
        assertEquals("0.66666667", type("2÷3").buildExpression())
    }

    @Test
    fun trailingOperatorIsReplacedAndSkipped() {
        // The × replaces the + before it, and the trailing operator is left out of evaluation.
        val calculator = type("2+×")
        assertEquals("2×", calculator.getDisplayText().filter { it == '2' || it == '×' })
        assertEquals("2", calculator.buildExpression())
    }

    @Test
    fun collapseKeepsAnUnformattedNumber() {
        // 999×9 collapses to 8991, and adding 9 then gives 9000, shown grouped as 9,000.
        val calculator = type("999×9")
        calculator.collapseToResult()
        calculator.inputOperator("+")
        calculator.inputDigit("9")
        assertEquals("9,000", calculator.buildExpression())
    }

    @Test
    fun collapsedResultBetweenMinusOneAndZeroKeepsItsSign() {
        // -1÷2 is -0.5, and the sign has to survive collapsing even though the integer part is
        // zero.
        val calculator = type("-1÷2")
        calculator.collapseToResult()
        assertEquals("-0.5", calculator.getDisplayText())
    }
}
