/*
 * Holds one residual rule: a relative path and its related packages.
 */
package app.download.ui

class ResidualItem {
    var path: String = ""
     val packages: MutableList<String> by lazy { mutableListOf() }
}
