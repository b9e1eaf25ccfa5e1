/*
 * Holds the text of one token, either an operator symbol or a number being typed, and enforces the
 * input limits on it.
 */
package app.calc.engine

class Token(var text: String) {
    fun append(input: String): Boolean {
        if (text.length >= 16) return false

        val indexOfDecimal = text.indexOf(".")
        if (indexOfDecimal != -1) {
            // The count includes the dot: "1.1234567" gives 8 and still accepts a digit, while
            // "1.12345678" gives 9, so at most eight fraction digits fit.
            val fractionDigits = text.length - indexOfDecimal
            if (fractionDigits > 8) return false
        }

        text += input
        return true
    }

    fun deleteLast(): Boolean {
        text = if ((text.length == 0) || (text.length == 1)) {
            ""
        } else {
            text.substring(0, text.length - 1)
        }
        // Returning true tells Calculator.backspace to remove the emptied token.
        return text.isEmpty()
    }

    fun isOperator() = (text == "÷") || (text == "×") || (text == "-") || (text == "+")

    fun hasDecimal() = text.contains(".")

    fun getDisplayValue(): String {
        if (isOperator()) return text
        return Arithmetic.formatResult(this.text)
    }
}
