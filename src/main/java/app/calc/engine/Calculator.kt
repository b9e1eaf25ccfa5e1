/*
 * Keeps the calculator's input as a list of tokens that alternate between numbers and operators,
 * and turns key presses into edits of that list. Each edit that changes the list calls the
 * registered listener. The listener can then read getDisplayText for the grouped input or
 * buildExpression for the live result. buildExpression joins the token texts, screens for division
 * by zero and passes the string to Arithmetic.evaluate. collapseToResult folds the list into a
 * single token holding that result.
 */
package app.calc.engine

class Calculator {
    private val tokens by lazy { mutableListOf<Token>() }
    private var onChange: (() -> Unit)? = null

    fun inputDigit(digit: String) {
        if (tokens.isEmpty()) {
            tokens.add(Token(digit))
            notifyChanged()
            return
        }

        val last = tokens.last()
        if (last.isOperator()) {
            tokens.add(Token(digit))
            notifyChanged()
            return
        }

        // Token.append refuses a character past its length or fraction limits, and then no
        // notification is sent.
        val data = last.append(digit)
        if (data) {
            notifyChanged()
        }
    }

    fun collapseToResult() {
        // Uses the unformatted result because the token text must stay parseable, and BigDecimal
        // cannot read grouping separators.
        val result = buildExpression(false)
        tokens.clear()
        tokens.add(Token(result))
        notifyChanged()
    }

    fun inputOperator(operator: String) {
        if (tokens.isEmpty()) {
            // Only minus can start an expression, and it is stored as "0" then "-" so it has a
            // left operand; other operators are ignored here.
            if (operator == "-") {
                tokens.add(Token("0"))
                tokens.add(Token("-"))
                notifyChanged()
            }
            return
        }

        val last = tokens.last()
        if (last.isOperator()) {
            // Pressing an operator after another replaces it, so two operators never sit side by
            // side.
            last.text = operator
            notifyChanged()
            return
        }

        tokens.add(Token(operator))
        notifyChanged()
    }

    fun inputDecimal() {
        if (tokens.isEmpty()) {
            tokens.add(Token("0."))
            notifyChanged()
            return
        }

        val last = tokens.last()
        if (last.isOperator()) {
            tokens.add(Token("0."))
            notifyChanged()
            return
        }

        if (last.hasDecimal()) return

        last.append(".")
        notifyChanged()
    }

    fun clear2() {
        if (tokens.isEmpty()) {
            return
        }

        tokens.clear()
        notifyChanged()
    }

    fun backspace() {
        if (tokens.isEmpty()) return

        val last = tokens.last()
        val data = last.deleteLast()
        if (data) {
            // A token emptied by deleting its last character is dropped from the list.
            tokens.remove(last)
        }
        notifyChanged()
    }

    fun setOnChangeListener(listener: (() -> Unit)?) {
        this.onChange = listener
    }

    fun getDisplayText() = tokens.fold("") { acc, token -> acc + token.getDisplayValue() }

    fun buildExpression(format: Boolean = true): String {
        val tokensSize = tokens.size
        if (tokensSize <= 0) return ""

        var expression = ""
        for (i in 0 until tokensSize) {
            val token = tokens[i]
            // A trailing operator is left out, so "2+" evaluates as "2" while the next operand is
            // still pending.
            if ((i == tokensSize - 1) && token.isOperator()) {
                continue
            }
            expression += token.text
        }

        // A divisor made entirely of zeros, anywhere in the expression, is caught here. It yields an
        // empty result instead of reaching BigDecimal division, which throws on zero.
        if (Arithmetic.hasDivisionByZero(expression)) {
            return ""
        }

        val result = Arithmetic.evaluate(expression)
        if (format && result.isNotEmpty()) {
            return Arithmetic.groupDigits(result)
        }
        return result
    }

    private fun notifyChanged() {
        onChange?.invoke()
    }
}
